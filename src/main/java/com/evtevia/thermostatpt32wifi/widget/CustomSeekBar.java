/*
 * A seek bar built on the progress bar that adds a draggable thumb drawable and a popup hint
 * showing the current value. onTouchEvent turns horizontal drags past a small slop into absolute
 * positions and turns taps into one-step moves toward the tap. It then calls onPostTouchEvent,
 * which fires the click listener, repositions the hint and schedules its hiding. update() is
 * extended to recompute the thumb bounds alongside the clip level, and both depend on the view
 * width and the thumb offset. The thumb offset reserves room at each end so the thumb center stays
 * inside the padded area.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.AndroidUtils;

public class CustomSeekBar extends CustomProgressBar {
    private static final String TAG = "com.evtevia.pockethome.widget.CustomSeekBar";
    /**
     * Milliseconds the hint stays visible after the finger is lifted or the gesture is cancelled.
     */
    public static final int HINT_HIDE_DELAY = 2000;

    protected HintPopupWindow mHintPopupWindow;

    protected Drawable mThumbDrawable;
    protected ValueFormatter mFormatter;

    protected int mThumbDrawableOffset = 0;
    /**
     * Set in setup() to half the system touch slop, so a drag starts after a shorter horizontal
     * move than the platform default.
     */
    protected int mScaledTouchSlop = 0;
    private float mTouchDownX = 0;
    /**
     * True from the first move past the slop until the gesture ends; while set, moves map directly
     * to a position.
     */
    private boolean mIsDragging = false;
    private Runnable mHideHintRunnable;

    public CustomSeekBar(Context context) {
        this(context, null, android.R.style.Widget_SeekBar);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Widget_SeekBar);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup(context, attrs);
    }

    public void setThumbOffset(int thumbOffset) {
        if(mThumbDrawableOffset != thumbOffset) {
            mThumbDrawableOffset = thumbOffset;

            // Both the clip level and the thumb position depend on the offset, so both are
            // recomputed.
            updateProgress();
            updateThumb();
        }
    }

    public int getThumbOffset() {
        return this.mThumbDrawableOffset;
    }

    public void setThumbResource(int resId) {
        mThumbDrawable = (resId != -1) ? mResources.getDrawable(resId) : null;
        if(mThumbDrawable != null) {
            // Defaults the offset to half the thumb width, so the thumb center can reach each end
            // without its body leaving the content area.
            mThumbDrawableOffset = mThumbDrawable.getIntrinsicWidth() / 2;
        }

        updateProgress();
        updateThumb();
    }

    public void setHintResource(int resId) {
        mHintPopupWindow = new HintPopupWindow(this, resId, HintPopupWindow.VERTICAL_ABOVE);
    }

    public ValueFormatter getFormatter() {
        return mFormatter;
    }

    public void setFormatter(ValueFormatter formatter) {
        mFormatter = formatter;
    }

    public void hideHints(int delayMillis) {
        // Any pending delayed hide is cancelled first, so only the latest request takes effect; a
        // delay of 0 dismisses at once.
        if(mHideHintRunnable != null)
            removeCallbacks(mHideHintRunnable);

        if(delayMillis != 0) {
            mHideHintRunnable = new Runnable() {
                @Override
                public void run() {
                    hideHintsInternal();
                }
            };

            postDelayed(mHideHintRunnable, delayMillis);
        } else {
            hideHintsInternal();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled bar pass touches on to other views.
        if(!isEnabled())
            return false;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                if(mIsDragging) {
                    trackTouchEvent(event);
                } else {
                    final float x = event.getX();

                    // Only horizontal distance from the down position counts toward starting a
                    // drag.
                    if(Math.abs(x - mTouchDownX) > mScaledTouchSlop) {
                        mIsDragging = true;
                        setPressed(true);
                        // From here the parent may no longer steal the gesture, e.g. to scroll.
                        attemptClaimDrag();

                        trackTouchEvent(event);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                if(mIsDragging) {
                    trackTouchEvent(event);
                    mIsDragging = false;
                    setPressed(false);

                    if(mOnProgressChangedListener != null)
                        mOnProgressChangedListener.onProgressChangeFinished(getProgress());
                } else {
                    // A release without a drag counts as a tap and moves the value by a single
                    // step instead of jumping to the finger.
                    mIsDragging = true;
                    trackTapEvent(event);
                    mIsDragging = false;

                    if(mOnProgressChangedListener != null)
                        mOnProgressChangedListener.onProgressChangeFinished(getProgress());
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag ends without notifying onProgressChangeFinished.
                if(mIsDragging) {
                    mIsDragging = false;
                    setPressed(false);
                }

                break;
        }

        onPostTouchEvent(event);

        // Every event is consumed, which is why the click listener is fired from onPostTouchEvent
        // rather than by View.
        return true;
    }

    @Override
    protected void update() {
        updateBackground();
        updateProgress();
        updateThumb();

        invalidate();
    }

    @Override
    protected void updateProgress() {
        final ClipDrawable progressDrawable = getProgressDrawable();

        if(progressDrawable != null) {
            // With width 200 and offset 20, offset is 0.1, so progress 0.5 gives floor((0.5/1.1 +
            // 0.05) * 10000) = 5045; progress 0 gives 500 and progress 1 gives 9590.
            float offset = (float) mThumbDrawableOffset / getWidth();
            float progress = getRelativeProgress();

            // Shift the clip level so the filled part ends under the thumb center
            int level = (int) Math.floor((progress / (1f + offset)
                    + offset / 2f) * 10000f);

            progressDrawable.setLevel(level);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Level and thumb bounds depend on the width, so they are recomputed after the base class
        // sets the drawable bounds.
        update();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        onDrawControls(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable progressDrawable = getProgressDrawable();
        Drawable backgroundDrawable = getBackgroundDrawable();

        int dw = 0;
        // The height is at least the thumb's intrinsic height; the thumb does not widen the
        // measured width.
        int dh = (mThumbDrawable == null) ? 0 : mThumbDrawable.getIntrinsicHeight();

        if(progressDrawable != null) {
            dw = Math.max(dw, progressDrawable.getIntrinsicWidth());
            dh = Math.max(dh, progressDrawable.getIntrinsicHeight());
        }

        if(backgroundDrawable != null) {
            dw = Math.max(dw, backgroundDrawable.getIntrinsicWidth());
            dh = Math.max(dh, backgroundDrawable.getIntrinsicHeight());
        }

        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();

        int measuredWidth = AndroidUtils.resolveSizeAndState(dw, widthMeasureSpec, 0);
        int measuredHeight = AndroidUtils.resolveSizeAndState(dh, heightMeasureSpec, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dismisses the hint immediately so the popup does not remain after the view leaves its
        // window.
        hideHints(0);
    }

    protected void onDrawControls(Canvas canvas) {
        // The thumb is hidden while the bar is disabled.
        if(mThumbDrawable == null || !isEnabled())
            return;

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());

        mThumbDrawable.draw(canvas);

        canvas.restore();
    }

    protected void onPostTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Fired on touch down, before any value change from this gesture.
                if(mOnClickListener != null)
                    mOnClickListener.onClick(this);

                updateHint();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                updateHint();
                hideHints(HINT_HIDE_DELAY);
                break;

            case MotionEvent.ACTION_MOVE:
                updateHint();
                break;
        }
    }

    /**
     * Empty here; update() runs it before recomputing progress and thumb.
     */
    protected void updateBackground() {

    }

    protected void updateThumb() {
        if(mThumbDrawable == null)
            return;

        final int width = getWidth();
        final int height = getHeight();

        // Before layout the size is 0, so the bounds wait for the update() that onSizeChanged
        // triggers.
        if ((width <= 0) || (height <= 0))
            return;

        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        int thumbHeight = height - paddingTop - paddingBottom;
        // The thumb is a square whose side is the larger of its intrinsic height and the content
        // height.
        thumbHeight = Math.max(mThumbDrawable.getIntrinsicHeight(), thumbHeight);

        int halfThumbHeight = thumbHeight >> 1;

        final int offset = getThumbOffset();
        final int rangeWidth = width - paddingLeft - paddingRight - offset * 2;
        final float relativeProgress = getRelativeProgress();
        // With width 200, no padding, offset 20 and relative progress 0.5, rangeWidth is 160 and
        // the center x is 80 + 20 = 100, in padded coordinates.
        final int x = (int) (rangeWidth * relativeProgress) + offset;
        final int y = (height - paddingTop - paddingBottom) / 2;

        Rect bounds = new Rect(x - halfThumbHeight, y - halfThumbHeight, x + halfThumbHeight, y + halfThumbHeight);

        mThumbDrawable.setBounds(bounds);
    }

    protected void updateHint() {
        updateHint(this, mHintPopupWindow, mThumbDrawable, mFormatter, getProgress());
    }

    protected void hideHintsInternal() {
        try {
            if(mHintPopupWindow != null)
                mHintPopupWindow.dismiss();
        } catch(IllegalArgumentException ex) {
            Log.e(TAG, "hideHintsInternal(): failed to hide hint", ex);
        }
    }

    protected void attemptClaimDrag() {
        final ViewParent parent = getParent();

        if(parent != null)
            parent.requestDisallowInterceptTouchEvent(true);
    }

    protected static void updateHint(View view, HintPopupWindow hintPopupWindow, Drawable thumbDrawable, ValueFormatter formatter, int progress) {
        if(hintPopupWindow == null || thumbDrawable == null)
            return;

        final Rect bounds = thumbDrawable.getBounds();

        // Thumb bounds are relative to the padded origin, so padding is added to anchor the hint
        // at the top center of the thumb in view coordinates.
        final int hintX = view.getPaddingLeft() + bounds.left + (bounds.width() >> 1);
        final int hintY = view.getPaddingTop() + bounds.top;

        // Without a formatter the value is shown as a plain decimal integer.
        final String text = (formatter != null) ? formatter.format(progress) : Integer.toString(progress);

        // The first call shows the popup; later calls only move it and change its text.
        if(!hintPopupWindow.isShowing())
            hintPopupWindow.show(hintX, hintY, text);
        else
            hintPopupWindow.update(hintX, hintY, text);
    }

    private void setup(Context context, AttributeSet attrs) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Later compared against horizontal movement in onTouchEvent.
        mScaledTouchSlop = configuration.getScaledTouchSlop() / 2;

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PocketHome);

        if (a == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");

            return;
        }

        // The thumb is loaded before the offset is read, because setThumbResource overwrites the
        // offset with half the thumb width.
        int resId = a.getResourceId(R.styleable.PocketHome_thumbSrc, 0);
        if (resId != 0)
            setThumbResource(resId);

        resId = a.getResourceId(R.styleable.PocketHome_hintSrc, 0);
        if (resId != 0)
            setHintResource(resId);

        // The thumb-based offset is the default, so the attribute overrides it only when given as
        // a nonzero size.
        int offset = a.getDimensionPixelSize(R.styleable.PocketHome_thumbOffset, getThumbOffset());
        if (offset != 0)
            setThumbOffset(offset);

        a.recycle();
    }

    private void trackTouchEvent(MotionEvent event) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        final int width = getWidth();
        // Touches are measured over the range between the two end offsets, e.g. width 200, no
        // padding and offset 20 give rangeWidth 160, and a touch at x 110 maps to 90/160 = 0.5625.
        final int rangeWidth = width - paddingLeft - paddingRight - mThumbDrawableOffset * 2;
        final int x = (int) event.getX() - paddingLeft - mThumbDrawableOffset;

        float relativeProgress;
        // Touches left of or beyond the range clamp to 0 or 1, so dragging past either end pins
        // the value at min or max.
        if (x < 0) {
            relativeProgress = 0;
        } else if (x > rangeWidth) {
            relativeProgress = 1;
        } else {
            relativeProgress = (float) x / rangeWidth;
        }

        setProgress(relativeProgress);

        updateHint();
    }

    // A tap moves the value by one step towards the tapped position
    private void trackTapEvent(MotionEvent event) {
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        final int width = getWidth();
        final int rangeWidth = width - paddingLeft - paddingRight - mThumbDrawableOffset * 2;
        final int x = (int) event.getX() - paddingLeft - mThumbDrawableOffset;

        float relativeProgress;
        if (x < 0) {
            relativeProgress = 0;
        } else if (x > rangeWidth) {
            relativeProgress = 1;
        } else {
            relativeProgress = (float) x / rangeWidth;
        }

        // Only the direction of the tap matters: with range 0 to 100 and progress 40, a tap at
        // relative 0.8 (value 80) gives step +1, so the value becomes 41.
        final int step = Integer.signum(getProgress(relativeProgress) - getProgress());

        final int progress = getProgress() + step;

        // The stepped value goes back through relative form; getProgress(float) rounds it back to
        // the same integer before setProgress clamps it.
        relativeProgress = getRelativeProgress(progress);

        setProgress(relativeProgress);
    }
}
