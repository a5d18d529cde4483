/*
 * Makes bitmaps of a requested size, either from a resource that is decoded with subsampling and
 * stretched as a nine-patch, or from any Drawable. Both paths catch an OutOfMemoryError while
 * building the output bitmap and return null, so callers must expect null.
 */
package com.evtevia.utils.utils;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.evtevia.utils.Log;

public class DrawableUtils {

    private static final String TAG = DrawableUtils.class.getName();

    @TargetApi(10)
    public static Bitmap drawableToBitmap(Resources resources, int resourceId, int width, int height) {
        // The first decode, with inJustDecodeBounds set, only fills outWidth and outHeight without
        // allocating pixels; those values feed calculateSampleSize before the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);
        // set decode flag
        options.inJustDecodeBounds = false;
        options.inSampleSize = DrawableUtils.calculateSampleSize(options, width, height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
            options.inPreferQualityOverSpeed = true;

        Bitmap inBitmap = BitmapFactory.decodeResource(resources, resourceId, options);
        // The decoded bitmap is wrapped as a NinePatch with its own chunk and drawn stretched over
        // the whole width by height target.
        NinePatch patch = new NinePatch(inBitmap, inBitmap.getNinePatchChunk(), null);
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap outBitmap;
        try {
            outBitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(outBitmap);
            patch.draw(canvas, new Rect(0, 0, width, height));
        } catch (OutOfMemoryError exception) {
            Log.e(TAG, "drawableToBitmap(): failed to create output bitmap", exception);
            return null;
        }

        return outBitmap;
    }

    /**
     * A BitmapDrawable hands back its own backing bitmap unchanged and ignores width and height.
     * Any other drawable is drawn into a new ARGB_8888 bitmap of that size, with bounds set to
     * fill it.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap outBitmap;
        if (drawable instanceof BitmapDrawable) {
            outBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {

            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            try {
                outBitmap = Bitmap.createBitmap(width, height, config);
                Canvas canvas = new Canvas(outBitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.setFilterBitmap(true);
                drawable.setDither(true);
                drawable.draw(canvas);
            } catch (OutOfMemoryError exception) {
                Log.e(TAG, "drawableToBitmap(): failed to create output bitmap", exception);
                return null;
            }
        }
        return outBitmap;
    }

    /**
     * Returns the decode divisor: 1 when the image fits the request in both dimensions, otherwise
     * the smaller of the two rounded ratios. For a 1000 by 600 image and a 200 by 200 request,
     * width gives 5 and height gives 3, so 3 is used and keeps more detail than 5 would.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;

        if (height > requestedHeight || width > requestedWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) requestedHeight);
            final int widthRatio = Math.round((float) width / (float) requestedWidth);

            // Choose the smallest ratio as inSampleSize value
            sampleSize = Math.min(heightRatio, widthRatio);
        }

        return sampleSize;
    }
}
