/*
 * Draws a circular thermostat dial as a ring with a gap at the bottom and a round handle, and
 * turns drags of that handle into an integer temperature kept between a minimum and a maximum. The
 * temperature and the handle's fractional position mPosition are the shared state. Setters and
 * touch release convert the temperature into a position and animate toward it. Touch moves convert
 * the touch angle back into a position and a rounded temperature. onDraw reads mPosition and
 * mHandleVisibility, which two value animators update before calling invalidate(). A registered
 * listener hears when dragging starts and stops, and hears each temperature change flagged by
 * whether a user touch caused it.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evtevia.thermostatpt32wifi.utils.BackgroundUtils;
import com.evtevia.utils.Log;

public class ThermostatControl extends View {

    private final static String TAG = "com.evtevia.thermostatpt32wifi.widget.ThermostatControl";

    private int mMin;
    private int mMax;
    private int mTemperature;

    private int mPrimaryColor;
    private int mSecondaryColor;

    /**
     * Half-width of the bottom gap, stored in radians. The setter takes degrees clamped to 0..89
     * and the getter converts back, so the gap spans twice this angle; for example, 45 gives a 90°
     * gap.
     */
    private float mBottomSectorAngle;
    private int mBorderWidth;

    private int mHandleSize;

    private boolean mIsHandleVisible;
    private boolean mIsDragging;

    /**
     * Handle place along the arc as a fraction: 0 at the left edge of the gap, 0.5 at the top and
     * 1 at the right edge. Drags and the position animator write it; drawing and hit testing read
     * it.
     */
    private float mPosition;
    /**
     * Handle opacity factor from 0 to 1, driven by the visibility animator rather than set
     * directly.
     */
    private float mHandleVisibility;

    /**
     * Primary colour with alpha zero, kept in step by setPrimaryColor so the handle can fade
     * toward it.
     */
    private int mTransparentPrimaryColor;

    private RectF mBorderOval;

    private Paint mPaint;

    private ValueAnimator mPositionAnimator;
    private ValueAnimator mHandleVisibilityAnimator;

    private OnThermostatChangeListener mOnThermostatChangeListener;

    public ThermostatControl(Context context) {
        super(context);
        setup();
    }

    public ThermostatControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ThermostatControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Stays false for unhandled events, notably an ACTION_DOWN off the handle or while the
        // handle is hidden, so the view does not receive the rest of that gesture.
        boolean retVal = true;

        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN &&
                isOnHandle(event.getX(), event.getY()) && mIsHandleVisible) {
            mIsDragging = true;
            // Ends a running snap animation first; otherwise its update callbacks would keep
            // overwriting mPosition with animated values during the drag.
            if(mPositionAnimator.isStarted()) {
                mPositionAnimator.end();
            }
            updatePosition(event.getX(), event.getY());
            if(mOnThermostatChangeListener != null) {
                mOnThermostatChangeListener.onStartTrackingTouch(this);
            }
        } else if(action == MotionEvent.ACTION_MOVE && mIsDragging) {
            updatePosition(event.getX(), event.getY());
        } else if((action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_UP) && mIsDragging) {
            mIsDragging = false;
            // Applies the final touch point before the listener is told tracking stopped, so the
            // listener sees the last temperature.
            updatePosition(event.getX(), event.getY());
            if(mOnThermostatChangeListener != null) {
                mOnThermostatChangeListener.onStopTrackingTouch(this);
            }
            // The drag leaves the handle at an arbitrary fraction; animating to the rounded
            // temperature snaps it onto that value's exact place on the arc.
            animateToTemperature();
        } else {
            retVal = false;
        }

        return retVal;
    }

    public int getMin() {
        return mMin;
    }

    public void setMin(int min) {
        Log.d(TAG, "setMin()");
        int prevTemperature;
        // Keeps min from exceeding max and raises the temperature to the new floor if it fell
        // below. The listener hears only an actual change, flagged as not from the user.
        mMin = Math.min(min, mMax);
        prevTemperature = mTemperature;
        mTemperature = Math.max(mTemperature, mMin);
        if(prevTemperature != mTemperature && mOnThermostatChangeListener != null) {
            mOnThermostatChangeListener.onTemperatureChanged(this, mMin, mMax, mTemperature, false);
        }
        // Re-animates even when the temperature is unchanged, because the same value sits at a
        // different fraction once the range changes.
        animateToTemperature();
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        Log.d(TAG, "setMax()");
        int prevTemperature;
        // Mirror of setMin: max cannot go below min, and the temperature is lowered to the new
        // ceiling if needed.
        mMax = Math.max(max, mMin);
        prevTemperature = mTemperature;
        mTemperature = Math.min(mTemperature, mMax);
        if(prevTemperature != mTemperature && mOnThermostatChangeListener != null) {
            mOnThermostatChangeListener.onTemperatureChanged(this, mMin, mMax, mTemperature, false);
        }
        animateToTemperature();
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int temperature) {
        Log.d(TAG, "setTemperature()");
        int prevTemperature = mTemperature;
        // Clamps into [min, max]; for example, 150 with a range of 0..100 becomes 100.
        mTemperature = Math.min(Math.max(temperature, mMin), mMax);
        if(prevTemperature != mTemperature && mOnThermostatChangeListener != null) {
            mOnThermostatChangeListener.onTemperatureChanged(this, mMin, mMax, mTemperature, false);
        }
        animateToTemperature();
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        Log.d(TAG, "setPrimaryColor()");
        mPrimaryColor = primaryColor;
        mTransparentPrimaryColor = Color.argb(
                0,
                Color.red(mPrimaryColor),
                Color.green(mPrimaryColor),
                Color.blue(mPrimaryColor));
        invalidate();
    }

    public int getSecondaryColor() {
        return mSecondaryColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        Log.d(TAG, "setSecondaryColor()");
        mSecondaryColor = secondaryColor;
        invalidate();
    }

    public float getBottomSectorAngle() {
        return (float)Math.toDegrees(mBottomSectorAngle);
    }

    public void setBottomSectorAngle(int bottomSectorAngle) {
        Log.d(TAG, "setBottomSectorAngle()");
        // Takes degrees, clamped to 0..89 so the arc always covers more than half the circle (120
        // becomes 89). Stores radians for the trigonometry in getHandlePosition and
        // updatePosition.
        mBottomSectorAngle = (float)Math.toRadians(Math.min(Math.max(bottomSectorAngle, 0), 89));
        invalidate();
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        Log.d(TAG, "setBorderWidth()");
        // Border width and handle size are both kept at least 1 pixel.
        mBorderWidth = Math.max(borderWidth, 1);
        mPaint.setStrokeWidth(mBorderWidth);
        invalidate();
    }

    public int getHandleSize() {
        return mHandleSize;
    }

    public void setHandleSize(int handleSize) {
        Log.d(TAG, "setHandleSize()");
        mHandleSize = Math.max(handleSize, 1);
        invalidate();
    }

    public boolean isHandleVisible() {
        return mIsHandleVisible;
    }

    public void setHandleVisible(boolean handleVisible) {
        Log.d(TAG, "setHandleVisible()");
        mIsHandleVisible = handleVisible;
        // Only starts the fade; onTouchEvent tests the flag, not the animated value, so drags are
        // refused at once when hidden.
        animateHandleVisibility();
    }

    public void setOnThermostatChangeListener(OnThermostatChangeListener l) {
        mOnThermostatChangeListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PointF handlePosition = null;
        int handleColor;
        // The dial fits in a square anchored at the top-left corner and sized by the shorter side.
        // getHandlePosition and updatePosition use the same square, so drawing and touch agree.
        float squareSize = Math.min(getWidth(), getHeight());
        // Half the handle is used to inset the ring, so the handle circle, centred on the ring,
        // stays inside the square.
        float halfHandle = ((float)mHandleSize) / 2.0f;
        float arcStart, arcSweep;

        // Calculation outer oval
        mBorderOval.set(halfHandle, halfHandle, squareSize - halfHandle, squareSize - halfHandle);

        // Calculation arcs
        float bottomSectorDegrees = (float)Math.toDegrees(mBottomSectorAngle);
        // Canvas arc angles run clockwise from 3 o'clock, so 90° points straight down. The main
        // arc begins past the gap's left half and sweeps over the top; a 45° half-gap gives start
        // 135° and sweep 270°.
        arcStart = 90.0f + bottomSectorDegrees;
        arcSweep = 360.0f - 2.0f * bottomSectorDegrees;

        // Drawing first arc
        mPaint.setColor(mPrimaryColor);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(mBorderOval, arcStart, arcSweep, false, mPaint);

        // Drawing second arc
        arcStart = 90.0f - bottomSectorDegrees;
        // The second arc fills only the gap, from 45° to 135° in that example, in the secondary
        // colour.
        arcSweep = 2.0f * bottomSectorDegrees;
        mPaint.setColor(mSecondaryColor);
        canvas.drawArc(mBorderOval, arcStart, arcSweep, false, mPaint);

        // Drawing handle
        handlePosition = getHandlePosition();
        // mHandleVisibility is the blend factor between the opaque primary colour and its
        // transparent copy, so the handle fades as the visibility animator runs.
        handleColor = BackgroundUtils.mixTwoColors(mPrimaryColor, mTransparentPrimaryColor, mHandleVisibility);
        mPaint.setColor(handleColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(handlePosition.x, handlePosition.y, halfHandle, mPaint);
    }

    private void setup() {
        Log.d(TAG, "setup()");

        mMin = 0;
        mMax = 100;

        mTemperature = mMin;

        mPrimaryColor = Color.parseColor("#ffffffff");
        mSecondaryColor = Color.parseColor("#33ffffff");

        mBottomSectorAngle = (float)Math.toRadians(45);
        mBorderWidth = 5;

        mHandleSize = 50;

        mIsHandleVisible = true;

        mPosition = 0.0f;
        mHandleVisibility = 1.0f;

        mTransparentPrimaryColor = Color.parseColor("#00ffffff");

        mBorderOval = new RectF();

        mIsDragging = false;

        mOnThermostatChangeListener = null;

        // Initialization of position animator
        mPositionAnimator = new ValueAnimator();
        mPositionAnimator.setDuration(100);
        mPositionAnimator.setInterpolator(
                new AccelerateDecelerateInterpolator());
        mPositionAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener () {
                    @Override
                    public void onAnimationUpdate (ValueAnimator animation) {
                        // Each frame writes the animated fraction into mPosition and redraws; this
                        // is how setters and touch release move the handle.
                        mPosition = (float)animation.getAnimatedValue();
                        invalidate();
                    }
                }
        );

        // Initialization of handle visibility animator
        mHandleVisibilityAnimator = new ValueAnimator();
        mHandleVisibilityAnimator.setDuration(300);
        mHandleVisibilityAnimator.setInterpolator(
                new AccelerateDecelerateInterpolator());
        mHandleVisibilityAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener () {
                    @Override
                    public void onAnimationUpdate (ValueAnimator animation) {
                        mHandleVisibility = (float)animation.getAnimatedValue();
                        invalidate();
                    }
                }
        );

        // Initialization of main paint
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBorderWidth);

        invalidate();
    }

    private PointF getHandlePosition() {
        // Maps mPosition to a point on a ring whose radius is halfSize minus half the handle. With
        // x = c − r·cos and y = c − r·sin, the angle π/2 is the top, and position 0 sits at 3π/2
        // plus the half-gap, increasing clockwise on screen. With a 45° half-gap, 0 lands
        // bottom-left, 0.5 at the top and 1 bottom-right.
        float halfSize = Math.min(getWidth(), getHeight()) / 2.0f;
        float radius = halfSize - ((float)mHandleSize / 2.0f);
        float sectorStartAngle =  (float)(3.0 * Math.PI / 2.0 + mBottomSectorAngle);
        float sectorAngle = (float)(2.0 * Math.PI - 2.0 * mBottomSectorAngle);
        float positionAngle = sectorStartAngle + sectorAngle * mPosition;
        float x = (float)(halfSize - radius * Math.cos(positionAngle));
        float y = (float)(halfSize - radius * Math.sin(positionAngle));
        return new PointF(x, y);
    }
    
    private boolean isOnHandle(float x, float y) {
        boolean retVal = true;
        PointF handlePosition = getHandlePosition();
        float dx = Math.abs(x - handlePosition.x);
        float dy = Math.abs(y - handlePosition.y);
        // An exact hit skips the square root. Touches count within 0.7 × handle size of the handle
        // centre, wider than the drawn radius of 0.5 ×; for a 50 px handle that is 35 px against
        // 25 px.
        if(dx != 0 || dy != 0) {
            float distance = (float)Math.sqrt(dx * dx + dy * dy);
            retVal = distance <= mHandleSize * 0.7f;
        }
        return retVal;
    }

    private void updatePosition(float x, float y) {
        float PI = (float)Math.PI;
        float TwoPI = 2.0f * PI;

        float halfSize = Math.min(getWidth(), getHeight()) / 2.0f;
        float sectorAngle = (float)(2.0 * Math.PI - 2.0 * mBottomSectorAngle);
        float sectorStartAngle = (float)((3.0 * Math.PI / 2.0 + mBottomSectorAngle) % TwoPI);
        float sectorEndAngle = (float)((3.0 * Math.PI / 2.0 - mBottomSectorAngle) % TwoPI);
        // atan2 of (dx, −dy) gives the clockwise angle from straight up, in −π..π. Adding 5π/2 and
        // reducing mod 2π puts it on getHandlePosition's scale: the top becomes π/2 and the
        // bottom-left 45° diagonal becomes 7π/4.
        float positionAngle = (float)((Math.atan2( x - halfSize, halfSize - y) + 5.0 * Math.PI / 2.0) % TwoPI);

        // Touches inside the bottom gap are ignored
        if(positionAngle > sectorEndAngle && positionAngle < sectorStartAngle) {
            // Leaves mPosition and the temperature at their last values, so dragging through the
            // gap holds the handle at whichever end it last reached.
            return;
        }

        // Calculate new position
        if(positionAngle >= sectorStartAngle && positionAngle < TwoPI) {
            // Angles from the sector start up to 2π are measured directly; smaller ones have
            // wrapped past zero and need 2π added. With a 45° half-gap, the top (π/2) gives π/2 −
            // 7π/4 + 2π = 3π/4, and 3π/4 ÷ 3π/2 = 0.5.
            positionAngle -= sectorStartAngle;
        } else {
            positionAngle = positionAngle - sectorStartAngle + TwoPI;
        }
        mPosition = positionAngle / sectorAngle;

        int prevTemperature = mTemperature;
        // Rounds to the nearest whole value in range, so 0.5 over 0..100 gives 50; mPosition keeps
        // the unrounded fraction until release.
        mTemperature = Math.round(
                mPosition * (float)(mMax - mMin) + (float)mMin);

        if(prevTemperature != mTemperature && mOnThermostatChangeListener != null) {
            mOnThermostatChangeListener.onTemperatureChanged(this, mMin, mMax, mTemperature, true);
        }

        invalidate();
    }

    private void animateToTemperature() {
        Log.d(TAG, "animateToTemperature()");

        // Read before end(), because end() jumps the value to the old target and fires the update
        // listener. Reading it later would make the new glide start from that target instead of
        // where the handle is shown.
        float currentPosition = mPosition;
        if(mPositionAnimator.isStarted()) {
            mPositionAnimator.end();
        }

        // An empty range has no meaningful fraction, so the handle is centred at the top;
        // otherwise 25 in 0..100 gives 0.25.
        float newPosition = mMin != mMax ? ((float)(mTemperature - mMin) / (float)(mMax - mMin)) : 0.5f;

        mPositionAnimator.setFloatValues(currentPosition, newPosition);
        mPositionAnimator.start();
    }

    private void animateHandleVisibility() {
        Log.d(TAG, "animateHandleVisibility()");

        // Same capture-before-end order as animateToTemperature, so a reversed fade starts from
        // the current opacity.
        float currentHandleVisibility = mHandleVisibility;
        if(mHandleVisibilityAnimator.isStarted()) {
            mHandleVisibilityAnimator.end();
        }

        float newHandleVisibility = mIsHandleVisible ? 1.0f : 0.0f;

        mHandleVisibilityAnimator.setFloatValues(currentHandleVisibility, newHandleVisibility);
        mHandleVisibilityAnimator.start();
    }

    /**
     * Callbacks for a host. fromUser is true only for changes made by dragging the handle.
     */
    public interface OnThermostatChangeListener {
        void onTemperatureChanged(
                ThermostatControl thermostatControl, int min, int max, int temperature, boolean fromUser);
        void onStartTrackingTouch(ThermostatControl thermostatControl);
        void onStopTrackingTouch(ThermostatControl thermostatControl);
    }
}
