/*
 * Draws one filled circle marking the current item among mSize equal slots across the view's
 * width. Each setter clamps its input, stores it and invalidates. setIndex either snaps mPosition
 * to the slot centre or lets mPositionAnimator slide it there. onDraw reads only mPosition,
 * mRadius and mPaint.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evtevia.utils.Log;

public class ActivityIndicator extends View {
    private final static String TAG = "com.evtevia.thermostatpt32wifi.widget.ActivityIndicator";

    /**
     * The slot count is at least 1, so the position formula never divides by zero.
     */
    private int mSize;
    private int mIndex;
    private float mRadius;
    private int mColor;
    private Paint mPaint;

    /**
     * The circle's horizontal centre as a fraction of the width. Outside an animation it is a slot
     * centre.
     */
    private float mPosition;
    private ValueAnimator mPositionAnimator;

    public ActivityIndicator(Context context) {
        super(context);
        setup();
    }

    public ActivityIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ActivityIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        Log.d(TAG, "setSize()");
        mSize = Math.max(size, 1);

        // adjust index according to size
        mIndex = Math.max(Math.min(mIndex, mSize - 1), 0);
        // (index + 1)/size - 0.5/size is the centre of the slot. For example, size 4 and index 1
        // give 0.375. A smaller size also pulls the index in, with no animation.
        mPosition = (float) (mIndex + 1) / (float) mSize - 0.5f / (float) mSize;

        invalidate();
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index, boolean animate) {
        Log.d(TAG, "setIndex()");

        // make sure index is in range <0, size-1>
        mIndex = Math.max(Math.min(index, mSize - 1), 0);

        if(animate) {
            animateToIndex();
        } else {
            mPosition = (float) (mIndex + 1) / (float) mSize - 0.5f / (float) mSize;
        }

        invalidate();
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float radius) {
        Log.d(TAG, "setRadius()");
        mRadius = Math.max(radius, 0f);
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        Log.d(TAG, "setColor()");
        mColor = color;
        mPaint.setColor(mColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle's centre is one radius down, so it touches the top edge. Width 400 at
        // position 0.375 puts the centre at x 150.
        canvas.drawCircle(getWidth()*mPosition, mRadius, mRadius, mPaint);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    private void setup() {
        Log.d(TAG, "setup()");

        mSize = 1;
        mIndex = 0;
        mRadius = 10f;
        mColor = Color.parseColor("#ffffff");
        mPosition = 0.5f;

        mPositionAnimator = new ValueAnimator();
        // A 300 ms slide that eases at both ends. Each frame writes mPosition and redraws.
        mPositionAnimator.setDuration(300);
        mPositionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mPositionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPosition = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(mColor);

        invalidate();
    }

    private void animateToIndex() {
        Log.d(TAG, "animateToIndex()");

        // Read before end(), because end() jumps mPosition to the old target through the update
        // listener. A new slide therefore starts from wherever the circle was mid-animation.
        float startPos = mPosition;

        if (mPositionAnimator.isStarted()) {
            mPositionAnimator.end();
        }

        float endPos = (float) (mIndex + 1) / (float) mSize - 0.5f / (float) mSize;

        mPositionAnimator.setFloatValues(startPos, endPos);
        mPositionAnimator.start();
    }
}
