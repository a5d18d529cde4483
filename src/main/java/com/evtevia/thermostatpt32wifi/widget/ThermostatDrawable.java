/*
 * Paints a background of two concentric discs: an outer ring, made by cutting a middle disc out of
 * an outer one, and a separate inner disc. The centre and radii are fractions of the drawable's
 * height. The shapes are rendered into two bitmaps whenever the bounds change, so draw only copies
 * those bitmaps. The ring can fade in and out: setOuterVisible starts an animator whose frames set
 * the ring bitmap's alpha and invalidate the drawable.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evtevia.utils.Log;

public class ThermostatDrawable extends Drawable {

    private final static String TAG = "com.evtevia.thermostatpt32wifi.widget.ThermostatDrawable";

    /**
     * Vertical centre as a fraction of bounds height; the horizontal centre is always half the
     * width.
     */
    private float mVerticalCenter;
    /**
     * Radii are fractions of bounds height. A middle radius below the outer one leaves a ring,
     * because the middle disc is erased from the outer disc.
     */
    private float mOuterRadius;
    private float mMiddleRadius;
    private float mInnerRadius;

    private int mOuterColor;
    private int mInnerColor;

    private boolean mIsOuterVisible;
    private float mOuterVisibility;

    private Bitmap mOuterBitmap;
    private Bitmap mInnerBitmap;

    private RectF mOuterRectF;
    private RectF mMiddleRectF;
    private RectF mInnerRectF;

    private Paint mOuterPaint;
    private Paint mMiddlePaint;
    private Paint mInnerPaint;
    private Paint mBitmapPaint;

    private ValueAnimator mOuterVisibilityAnimator;

    public ThermostatDrawable(float verticalCenter, float outerRadius,
                              float middleRadius, float innerRadius,
                              int outerColor, int innerColor) {

        mVerticalCenter = verticalCenter;

        mOuterRadius = outerRadius;
        mMiddleRadius = middleRadius;
        mInnerRadius = innerRadius;

        mOuterColor = outerColor;
        mInnerColor = innerColor;

        mIsOuterVisible = true;
        mOuterVisibility = 1.0f;

        mOuterRectF = new RectF();
        mMiddleRectF = new RectF();
        mInnerRectF = new RectF();

        mOuterPaint = new Paint();
        mOuterPaint.setAntiAlias(true);
        mOuterPaint.setDither(true);
        mOuterPaint.setColor(mOuterColor);

        mMiddlePaint = new Paint();
        mMiddlePaint.setAntiAlias(true);
        mMiddlePaint.setDither(true);
        mMiddlePaint.setColor(Color.parseColor("#ff000000"));
        // DST_OUT removes destination pixels by the source's alpha, so this opaque paint punches a
        // hole and its colour channels never show.
        mMiddlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mInnerPaint = new Paint();
        mInnerPaint.setAntiAlias(true);
        mInnerPaint.setDither(true);
        mInnerPaint.setColor(mInnerColor);

        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setDither(true);
        mBitmapPaint.setFilterBitmap(true);

        // Initialization of outer circle visibility animator
        mOuterVisibilityAnimator = new ValueAnimator();
        mOuterVisibilityAnimator.setDuration(300);
        mOuterVisibilityAnimator.setInterpolator(
                new AccelerateDecelerateInterpolator());
        mOuterVisibilityAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mOuterVisibility = (float) animation.getAnimatedValue();
                        invalidateSelf();
                    }
                }
        );
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Relies on onBoundsChange having created both bitmaps. The ring's alpha follows the fade
        // (visibility 0.5 gives round(127.5) = 128), and the inner disc is always drawn fully
        // opaque over it.
        mBitmapPaint.setAlpha(Math.round(mOuterVisibility / 1.0f * 255));
        canvas.drawBitmap(mOuterBitmap, bounds.left, bounds.top, mBitmapPaint);
        mBitmapPaint.setAlpha(255);
        canvas.drawBitmap(mInnerBitmap, bounds.left, bounds.top, mBitmapPaint);
    }

    public void setAntiAlias(boolean aa) {
        Log.d(TAG, "setAntiAlias()");
        // Shape paints act only when drawBackgroundBitmaps renders, which happens on a bounds
        // change, so their new settings reach the bitmaps from then on; the bitmap paint acts on
        // the next draw.
        mOuterPaint.setAntiAlias(aa);
        mMiddlePaint.setAntiAlias(aa);
        mInnerPaint.setAntiAlias(aa);
        mBitmapPaint.setAntiAlias(aa);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        Log.d(TAG, "setDither()");
        super.setDither(dither);
        mOuterPaint.setDither(dither);
        mMiddlePaint.setDither(dither);
        mInnerPaint.setDither(dither);
        mBitmapPaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        Log.d(TAG, "setAlpha()");
        // The bitmap paint's alpha set here is replaced in draw, which sets alpha separately for
        // each bitmap.
        mOuterPaint.setAlpha(alpha);
        mMiddlePaint.setAlpha(alpha);
        mInnerPaint.setAlpha(alpha);
        mBitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        Log.d(TAG, "setColorFilter()");
        mOuterPaint.setColorFilter(cf);
        mMiddlePaint.setColorFilter(cf);
        mInnerPaint.setColorFilter(cf);
        mBitmapPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Transparent areas surround and sit between the discs, so the result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    public boolean isOuterVisible() {
        return mIsOuterVisible;
    }

    public void setOuterVisible(boolean outerVisible) {
        Log.d(TAG, "setOuterVisible()");
        mIsOuterVisible = outerVisible;
        animateOuterVisibility();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        Log.d(TAG, "onBoundsChange()");
        super.onBoundsChange(bounds);
        // Bitmap.createBitmap rejects zero sizes, so empty bounds get 1×1 bitmaps. Both bitmaps
        // match the bounds and are drawn at their top-left corner.
        mOuterBitmap = Bitmap.createBitmap(Math.max(bounds.width(), 1), Math.max(bounds.height(), 1), Bitmap.Config.ARGB_8888);
        mInnerBitmap = Bitmap.createBitmap(Math.max(bounds.width(), 1), Math.max(bounds.height(), 1), Bitmap.Config.ARGB_8888);
        drawBackgroundBitmaps();
    }

    private void drawBackgroundBitmaps() {
        Log.d(TAG, "drawBackgroundBitmaps()");
        Rect bounds = getBounds();
        float centerX = bounds.width() * 0.5f;
        // With height 400, width 300, a vertical centre of 0.5 and an inner radius of 0.25, the
        // centre is (150, 200), the radius 100 and the rect runs from (50, 100) to (250, 300),
        // rounded to whole pixels.
        float centerY = bounds.height() * mVerticalCenter;
        float radius;
        int left, top, right, bottom;

        radius = (float)bounds.height() * mInnerRadius;
        left = Math.round(centerX - radius);
        right = Math.round(centerX + radius);
        top = Math.round(centerY - radius);
        bottom = Math.round(centerY + radius);
        mInnerRectF.set(left, top, right, bottom);

        radius = (float)bounds.height() * mMiddleRadius;
        left = Math.round(centerX - radius);
        right = Math.round(centerX + radius);
        top = Math.round(centerY - radius);
        bottom = Math.round(centerY + radius);
        mMiddleRectF.set(left, top, right, bottom);

        radius = (float)bounds.height() * mOuterRadius;
        left = Math.round(centerX - radius);
        right = Math.round(centerX + radius);
        top = Math.round(centerY - radius);
        bottom = Math.round(centerY + radius);
        mOuterRectF.set(left, top, right, bottom);

        // Draw outer bitmap
        Canvas outerBitmapCanvas = new Canvas(mOuterBitmap);
        // Starts from fully transparent pixels, then draws the outer disc and erases the middle
        // disc from it, leaving the ring.
        outerBitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        outerBitmapCanvas.drawOval(mOuterRectF, mOuterPaint);
        outerBitmapCanvas.drawOval(mMiddleRectF, mMiddlePaint);

        // Draw inner bitmap
        Canvas innerBitmapCanvas = new Canvas(mInnerBitmap);
        innerBitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        innerBitmapCanvas.drawOval(mInnerRectF, mInnerPaint);
    }

    private void animateOuterVisibility() {
        Log.d(TAG, "animateOuterVisibility()");

        float currentOuterVisibility = mOuterVisibility;
        // Captured before end(), because end() fires the update listener with the old target,
        // which would make the new fade start from there.
        if(mOuterVisibilityAnimator.isStarted()) {
            mOuterVisibilityAnimator.end();
        }

        float newOuterVisibility = isOuterVisible() ? 1.0f : 0.0f;

        mOuterVisibilityAnimator.setFloatValues(currentOuterVisibility, newOuterVisibility);
        mOuterVisibilityAnimator.start();
    }
}
