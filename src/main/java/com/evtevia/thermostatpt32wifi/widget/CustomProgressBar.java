/*
 * A horizontal progress bar view that draws a background drawable and, over it, a progress
 * drawable clipped from the left in proportion to the value's position between mMin and mMax.
 * Every value change goes through update(), which sets the clip level and invalidates the view.
 * onProgressChanged() then notifies the listener. setup() reads drawables and the initial range
 * from XML attributes when the view is built. Drawable bounds are set in onSizeChanged(), and the
 * drawables are painted at the padded origin in onDraw().
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.AndroidUtils;
import com.evtevia.utils.utils.MathUtils;

public class CustomProgressBar extends View {
    private static final String TAG = "com.evtevia.pockethome.widget.CustomProgressBar";

    protected final boolean mAllowOutlying;
    protected final Resources mResources;

    protected int mMin = 0;
    protected int mMax = 100;
    protected int mProgress = 50;

    protected OnProgressChangedListener mOnProgressChangedListener;
    /**
     * Kept so subclasses can invoke the click listener themselves; CustomSeekBar calls it on touch
     * down because its onTouchEvent never reaches View's own click handling.
     */
    protected View.OnClickListener mOnClickListener;

    private Drawable mBackgroundDrawable;
    /**
     * Wraps the progress image so its level (0 to 10000) controls how much of it, counted from the
     * left edge, is visible.
     */
    private ClipDrawable mProgressDrawable;

    public CustomProgressBar(Context context) {
        this(context, null, android.R.style.Widget_SeekBar);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Widget_ProgressBar);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mAllowOutlying = false;
        mResources = context.getResources();

        // Starting from the widest range lets setup() call setMin and then setMax with any XML
        // values without one clamping the other, e.g. min 200 and max 300 are both kept as given.
        mMin = Integer.MIN_VALUE;
        mMax = Integer.MAX_VALUE;

        setup(context, attrs);
    }

    public void setMin(int min) {
        if(min != mMin) {
            mMin = min;

            // Keeps mMin <= mMax: a minimum above the maximum drags the maximum up to it, and the
            // progress is pulled into range.
            if (min > mMax)
                mMax = mMin;

            if(mProgress < mMin)
                mProgress = mMin;

            update();
        }
    }

    public int getMin() {
        return mMin;
    }

    public void setMax(int max) {
        if(max != mMax) {
            mMax = max;

            if (max < mMin)
                mMin = mMax;

            if(mProgress > mMax)
                mProgress = mMax;

            update();
        }
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        // The check uses the raw argument, so with max 100 and progress already 100,
        // setProgress(150) still fires onProgressChanged after clamping back to 100.
        if(progress != this.mProgress) {
            this.mProgress = progress;
            this.mProgress = MathUtils.clamp(this.mProgress, mMin, mMax);

            onProgressChanged();
        }
    }

    public int getProgress() {
        return this.mProgress;
    }

    public void setBackgroundDrawable(int resId) {
        final Resources resources = getResources();

        // A resource id of -1 leaves the previous background in place, unlike setProgressDrawable,
        // which clears its drawable.
        if (resources != null && resId != -1)
            mBackgroundDrawable = resources.getDrawable(resId);

        // onSizeChanged is rerun with the current size so the newly loaded drawable gets bounds;
        // otherwise it would have none until the next layout change.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        update();
    }

    public void setProgressDrawable(int resId) {
        if (resId != -1) {
            final Resources resources = getResources();
            if (resources != null)
                mProgressDrawable = new ClipDrawable(resources.getDrawable(resId), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        } else {
            mProgressDrawable = null;
        }

        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        update();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener onProgressChangedListener) {
        mOnProgressChangedListener = onProgressChangedListener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;

        super.setOnClickListener(onClickListener);
    }

    protected ClipDrawable getProgressDrawable() {
        return mProgressDrawable;
    }

    protected Drawable getBackgroundDrawable() {
        return mBackgroundDrawable;
    }

    protected float getRelativeProgress() {
        // Maps the value to 0..1, e.g. min 10, max 30, progress 15 gives 5/20 = 0.25; an empty
        // range (max equal to min) yields 0 instead of dividing by zero.
        return mMax > mMin ? (float) (mProgress - mMin) / (mMax - mMin) : 0;
    }

    protected float getRelativeProgress(int progress) {
        return mMax > mMin ? (float) (progress - mMin) / (mMax - mMin) : 0;
    }

    protected void setProgress(float relativeProgress) {
        int progress = getProgress(relativeProgress);

        setProgress(progress);
    }

    protected int getProgress(float relativeProgress) {
        // Inverse of getRelativeProgress with rounding, e.g. min 10, max 30, relative 0.26 gives
        // 10 + round(5.2) = 15.
        return mMin + Math.round((mMax - mMin) * relativeProgress);
    }

    protected void onProgressChanged() {
        // The drawable level is refreshed before the listener runs, so a listener reading the view
        // sees the new state.
        update();

        if(mOnProgressChangedListener != null) {
            mOnProgressChangedListener.onProgressChanged(getProgress());
        }
    }

    protected void update() {
        updateProgress();

        invalidate();
    }

    protected void updateProgress() {
        if(mProgressDrawable != null) {
            // ClipDrawable levels run from 0 to 10000, so relative progress 0.25 gives level 2500
            // and shows the left quarter.
            int level = (int) Math.floor(getRelativeProgress() * 10000f);

            mProgressDrawable.setLevel(level);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        if(mBackgroundDrawable != null) {
            // Bounds start at 0,0 and exclude padding because onDraw translates the canvas by the
            // left and top padding before drawing.
            mBackgroundDrawable.setBounds(0, 0, w - paddingLeft - paddingRight, h - paddingTop
                    - paddingBottom);
        }

        if(mProgressDrawable != null) {
            mProgressDrawable.setBounds(0, 0, w - paddingLeft - paddingRight, h - paddingTop
                    - paddingBottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());

        if (mBackgroundDrawable != null)
            mBackgroundDrawable.draw(canvas);

        if (mProgressDrawable != null)
            mProgressDrawable.draw(canvas);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable progressDrawable = getProgressDrawable();
        Drawable backgroundDrawable = getBackgroundDrawable();

        int dw = 0;
        int dh = 0;

        // The desired content size is the larger intrinsic size of the two drawables, before
        // padding is added.
        if (progressDrawable != null) {
            dw = progressDrawable.getIntrinsicWidth();
            dh = progressDrawable.getIntrinsicHeight();
        }

        if (backgroundDrawable != null) {
            dw = Math.max(dw, backgroundDrawable.getIntrinsicWidth());
            dh = Math.max(dh, backgroundDrawable.getIntrinsicHeight());
        }

        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();

        int measuredWidth = AndroidUtils.resolveSizeAndState(dw, widthMeasureSpec, 0);
        int measuredHeight = AndroidUtils.resolveSizeAndState(dh, heightMeasureSpec, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private void setup(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PocketHome);

        if (a == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");

            return;
        }

        // An id of 0 means the attribute is absent, so the drawable stays unset.
        int resId = a.getResourceId(R.styleable.PocketHome_backgroundSrc, 0);
        if (resId != 0)
            setBackgroundDrawable(resId);

        resId = a.getResourceId(R.styleable.PocketHome_progressSrc, 0);
        if (resId != 0)
            setProgressDrawable(resId);

        // Min is applied before max and progress so each later setter clamps against the bounds
        // already read.
        int min = a.getInt(R.styleable.PocketHome_min, 0);
        setMin(min);

        int max = a.getInt(R.styleable.PocketHome_max, 100);
        setMax(max);

        int progress = a.getInt(R.styleable.PocketHome_progress, 50);
        setProgress(progress);

        a.recycle();
    }

    /**
     * onProgressChanged fires on every value change from onProgressChanged();
     * onProgressChangeFinished is only called by CustomSeekBar when a touch gesture ends.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);

        void onProgressChangeFinished(int progress);
    }
}
