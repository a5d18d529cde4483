/*
 * Draws a filled disc, translucent by default. The disc's rightmost point sits on the view's right
 * edge and its arc meets the top and bottom ends of the left edge. Each frame, renderBitmap paints
 * the part of the activity background behind this view into an offscreen bitmap, clears everything
 * outside the circle, and draws the disc inset by the border width. That leaves a ring of
 * background framing the disc. The layout listener recomputes the shared bounds, path and bitmap
 * on every layout change, and onTouchEvent consumes only touches inside the inset disc.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evtevia.thermostatpt32wifi.utils.LayoutUtils;
import com.evtevia.utils.Log;

public class CircleClipView extends View {
    private final static String TAG = "com.evtevia.thermostatpt32wifi.widget.CircleClipView";

    /**
     * The same drawable is the root view's background. This view is its callback, so the
     * drawable's invalidations arrive at invalidateDrawable here.
     */
    private Drawable mActivityBackground;
    private int mCircleColor;
    private int mBorderWidth;

    /**
     * The root view's area expressed in this view's coordinates, so the background drawn there
     * lines up with the root's copy.
     */
    private Rect mActivityBounds;
    /**
     * After layout this holds the inset disc used for drawing and hit testing.
     */
    private RectF mCircleBounds;
    private Path mClipPath;
    private Bitmap mBitmap;

    private Paint mBackgroundPaint;
    private Paint mCirclePaint;

    private View.OnLayoutChangeListener mOnLayoutChangeListener;

    public CircleClipView(Context context) {
        super(context);
        setup();
    }

    public CircleClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CircleClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public Drawable getActivityBackground() {
        return mActivityBackground;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // circle center
        float xc = mCircleBounds.left + mCircleBounds.width() / 2.0f;
        float yc = mCircleBounds.top + mCircleBounds.height() / 2.0f;

        float radius = (float) Math.sqrt((xc - x)*(xc - x) + (yc - y)*(yc - y));

        // Before the first layout the bounds are empty and the radius is 0, so nothing is
        // consumed. Touches outside the disc return false and are left for other views.
        return radius < (mCircleBounds.width() / 2.0f);
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable dr) {
        // redraw this view and the root view whenever the background drawable changes
        super.invalidateDrawable(dr);
        invalidate();
        getRootView().invalidate();
    }

    public void setActivityBackground(Drawable activityBackground) {
        Log.d(TAG, "setActivityBackground()");
        mActivityBackground = activityBackground;
        // setBackground makes the root the drawable's callback. setCallback(this) then replaces
        // it, which is why invalidateDrawable also invalidates the root.
        getRootView().setBackground(mActivityBackground);

        mActivityBackground.setCallback(this);
        invalidate();
        getRootView().invalidate();
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColor(int circleColor) {
        Log.d(TAG, "setCircleColor()");
        mCircleColor = circleColor;
        mCirclePaint.setColor(mCircleColor);
        invalidate();
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        Log.d(TAG, "setBorderWidth()");
        // The inset is applied only in the layout listener, so a new width takes effect at the
        // next layout change.
        mBorderWidth = Math.max(borderWidth, 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw()");

        super.onDraw(canvas);
        renderBitmap();
        // mBitmap is created by the layout listener, so this draw expects a layout to have
        // happened first.
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    private void setup() {
        Log.d(TAG, "setup()");

        mActivityBackground = null;
        mCircleColor = Color.parseColor("#7fffffff");
        mBorderWidth = 10;

        mActivityBounds = new Rect();
        mCircleBounds = new RectF();
        mClipPath = new Path();
        mBitmap = null;

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setDither(true);
        mBackgroundPaint.setColor(Color.parseColor("#ff000000"));
        // clear the clip area so the drawable below shows through
        mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setDither(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;

                int al = LayoutUtils.getActivityLeft(view);
                int at = LayoutUtils.getActivityTop(view);
                int ar = LayoutUtils.getActivityRight(view);
                int ab = LayoutUtils.getActivityBottom(view);

                // For example, a view 50 wide, 30 from the root's left and 20 from its right,
                // gives left -30 and right 70.
                mActivityBounds.set(-al, -at, ar + width, ab + height);

                // radius of the circle whose chord is the view height and whose
                // sagitta is the view width: r = height^2/(8*width) + width/2
                float circleRadius = height*height/(8.0f*(float) Math.max(width, 1)) + width/2.0f;
                // For example, width 100 and height 400 give radius 250 and bounds (-400, -50,
                // 100, 450). At x 0 the centre (at -150) is 150 away, so the half chord is 200,
                // which is half the height.
                mCircleBounds.set(width - 2.0f*circleRadius, height/2.0f - circleRadius,
                        width, height/2.0f + circleRadius);

                mClipPath.reset();
                mClipPath.addRect(new RectF(0, 0, width, height), Path.Direction.CW);
                // Path's default winding fill cancels inside the oval because the two directions
                // are opposite. The path is therefore the rectangle with the circle cut out.
                mClipPath.addOval(mCircleBounds, Path.Direction.CCW);

                // shrink the circle size to make space for border
                mCircleBounds.left += mBorderWidth;
                mCircleBounds.top += mBorderWidth;
                mCircleBounds.right -= mBorderWidth;
                mCircleBounds.bottom -= mBorderWidth;

                // The bitmap is recreated at the new size on every layout change, at least 1 by 1,
                // since createBitmap rejects zero sizes.
                mBitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            }
        };

        // Removing first keeps the listener from being registered twice.
        removeOnLayoutChangeListener(mOnLayoutChangeListener);
        addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    private void renderBitmap() {
        Log.d(TAG, "renderBitmap()");

        // reset bitmap drawing area
        mBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mBitmap);

        // draw activity background below this object
        if(mActivityBackground != null) {
            // The callback is detached while the bounds are swapped. Any invalidation from
            // setBounds then does not reach invalidateDrawable and schedule another redraw from
            // inside onDraw. Bounds and callback are restored afterwards, so the root draws its
            // copy unchanged.
            Drawable.Callback originalCallback = mActivityBackground.getCallback();
            mActivityBackground.setCallback(null);

            Rect currentBackgroundBounds = new Rect(mActivityBackground.getBounds());
            mActivityBackground.setBounds(mActivityBounds);
            mActivityBackground.draw(canvas);

            mActivityBackground.setBounds(currentBackgroundBounds);
            mActivityBackground.setCallback(originalCallback);
        }

        // Outside the circle the bitmap returns to transparent. Inside, the background copy stays
        // and the disc covers it except for a ring mBorderWidth wide.
        canvas.drawPath(mClipPath, mBackgroundPaint);
        canvas.drawOval(mCircleBounds, mCirclePaint);
    }
}
