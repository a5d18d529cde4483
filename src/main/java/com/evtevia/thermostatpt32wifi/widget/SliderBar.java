/*
 * Implements a two-axis slider. The base seek bar's progress runs horizontally, while an integer
 * position, mapped linearly from a min..max range onto the view's height, moves the whole bar
 * vertically. onTouchEvent decides which axes a gesture drags and passes coordinates to
 * trackTouchEvent, which turns them into a 0..1 fraction and calls setProgress or setPosition.
 * Position changes are clamped and then go through onPositionChanged, which calls update() and
 * notifies the listener. updateBackground, updateThumb and updateHint place the bar, the thumb and
 * an optional value popup from the relative position and progress; the first two return early
 * while the view has no size.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.MathUtils;

public class SliderBar extends CustomSeekBar {

    private static final String TAG = "com.evtevia.pockethome.widget.SliderBar";

    /**
     * Pixels per density-independent pixel, measured from the horizontal DPI at the end of setup
     * and 1.0 until then. It is only used to nudge the bar by half a dp in updateBackground.
     */
    private float mOneDp = 1.0f;

    /**
     * Bar thickness in pixels. -1 means unset, so the first background drawable that is set
     * supplies its intrinsic height.
     */
    private int mHeight;
    /**
     * Touch-down coordinates, used to measure how far a move has travelled against the touch slop.
     */
    private float mTouchDownX;
    private float mTouchDownY;
    /**
     * Hit-test results from ACTION_DOWN, cleared on up or cancel. They decide which kind of drag a
     * later move may start.
     */
    private boolean mIsThumbHit;
    private boolean mIsProgressBarHit;
    /**
     * Active drag axes: horizontal drags change progress and vertical drags change position. A
     * thumb drag sets both.
     */
    private boolean mIsDraggingHorizontal;
    private boolean mIsDraggingVertical;
    /**
     * When true, min/max stop clamping the position, though the limit pair still does. A position
     * outside min..max hides the slider in onDraw.
     */
    private boolean mAllowOutlying;
    private boolean mThumbVisible;

    /**
     * mMinPosition..mMaxPosition is the range mapped onto the height. The limit pair is a second
     * clamp that setPosition applies whenever it changes the value, whatever mAllowOutlying says.
     */
    private int mPosition;
    private int mMinPosition;
    private int mMaxPosition;
    private int mLimitMinPosition;
    private int mLimitMaxPosition;

    private HintPopupWindow mValueHintPopupWindow;

    private ValueFormatter mPositionFormatter;

    private OnValuesChangedListener mOnValuesChangedListener;

    public SliderBar(Context context) {
        this(context, null, android.R.style.Widget_ProgressBar);
    }

    public SliderBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Widget_ProgressBar);
    }

    public SliderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mHeight = -1;
        mThumbVisible = true;
        mTouchDownX = 0.0f;
        mTouchDownY = 0.0f;
        mIsThumbHit = false;
        mIsProgressBarHit = true;
        mAllowOutlying = false;
        mIsDraggingHorizontal = false;
        mIsDraggingVertical = false;
        mMinPosition = Integer.MIN_VALUE;
        mMaxPosition = Integer.MAX_VALUE;
        mLimitMinPosition = Integer.MIN_VALUE;
        mLimitMaxPosition = Integer.MAX_VALUE;

        setup(context, attrs);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        super.setBackgroundDrawable(drawable);

        // Only adopts the drawable's height while mHeight is still unset, so an explicit slider
        // height survives later background changes.
        if (drawable != null && mHeight < 0) {
            mHeight = drawable.getIntrinsicHeight();
        }
    }

    @Override
    public void setBackgroundDrawable(int resId) {
        super.setBackgroundDrawable(resId);

        Drawable drawable = getBackgroundDrawable();
        if (drawable != null && mHeight < 0) {
            mHeight = drawable.getIntrinsicHeight();
        }
    }

    /**
     * Replaces any earlier popup; updateHint places it beside the bar's left edge.
     */
    public void setValueHintDrawable(int resId) {
        mValueHintPopupWindow = new HintPopupWindow(this, resId, HintPopupWindow.HORIZONTAL_LEFT);
    }

    /**
     * Keeps min <= max by pushing max up, and pulls the position into range unless outlying is
     * allowed. Example: range 0..100 with position 5, then setMinPosition(20), leaves position 20.
     * The listener is not notified.
     */
    public void setMinPosition(int minPosition) {
        if (minPosition != mMinPosition) {
            mMinPosition = minPosition;
            if (mMinPosition > mMaxPosition) {
                mMaxPosition = mMinPosition;
            }
            if (mPosition < mMinPosition && !mAllowOutlying) {
                mPosition = mMinPosition;
            }
            update();
        }
    }

    public int getMinPosition() {
        return mMinPosition;
    }

    /**
     * Mirror of setMinPosition: pulls min down to stay ordered and lowers the position to the new
     * max unless outlying is allowed.
     */
    public void setMaxPosition(int maxPosition) {
        if (maxPosition != mMaxPosition) {
            mMaxPosition = maxPosition;
            if (mMaxPosition < mMinPosition) {
                mMinPosition = mMaxPosition;
            }
            if (mPosition > mMaxPosition && !mAllowOutlying) {
                mPosition = mMaxPosition;
            }
            update();
        }
    }

    public int getMaxPosition() {
        return mMaxPosition;
    }

    /**
     * Keeps the limit pair ordered and clamps the position to the new limit. It calls update()
     * only when the position moved, and never notifies the listener.
     */
    public void setLimitMinPosition(int minPosition) {
        if (minPosition != mLimitMinPosition) {
            mLimitMinPosition = minPosition;
            if (mLimitMinPosition > mLimitMaxPosition) {
                mLimitMaxPosition = mLimitMinPosition;
            }
            if (mPosition < mLimitMinPosition) {
                mPosition = mLimitMinPosition;
                update();
            }
        }
    }

    public int getLimitMinPosition() {
        return mLimitMinPosition;
    }

    public void setLimitMaxPosition(int maxPosition) {
        if (maxPosition != mLimitMaxPosition) {
            mLimitMaxPosition = maxPosition;
            if (mLimitMaxPosition < mLimitMinPosition) {
                mLimitMinPosition = mLimitMaxPosition;
            }
            if (mPosition > mLimitMaxPosition) {
                mPosition = mLimitMaxPosition;
                update();
            }
        }
    }

    public int getLimitMaxPosition() {
        return mLimitMaxPosition;
    }

    /**
     * Applies the min/max clamp unless outlying is allowed, then always the limit clamp. Example:
     * range 0..100 and limits 10..90; setPosition(150) stores 90 either way, passing through 100
     * first when outlying is off. The change test runs on the raw argument, so a call that clamps
     * back to the current value still reaches onPositionChanged.
     */
    public void setPosition(int position) {
        if (position != mPosition) {
            mPosition = position;
            if (!mAllowOutlying) {
                mPosition = MathUtils.clamp(mPosition, mMinPosition, mMaxPosition);
            }
            mPosition = MathUtils.clamp(mPosition, mLimitMinPosition, mLimitMaxPosition);
            onPositionChanged();
        }
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Takes effect at once, unlike the background-drawable path, which only fills an unset height.
     */
    public void setSliderHeight(int height) {
        mHeight = height;
        update();
    }

    public int getSliderHeight() {
        return mHeight;
    }

    /**
     * Hiding collapses the thumb bounds to an empty rect; showing recomputes them.
     */
    public void setThumbVisible(boolean visible) {
        mThumbVisible = visible;
        updateThumb();
    }

    public void setOnValuesChangedListener(OnValuesChangedListener listener) {
        mOnValuesChangedListener = listener;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mPositionFormatter = formatter;
    }

    public void setAllowOutlying(boolean allow) {
        mAllowOutlying = allow;
    }

    /**
     * When disabled, any drag ends and the event counts as handled only if a drag was in progress.
     * When enabled with both background and thumb drawables, every event is handled except a down
     * that misses both. Without those drawables, nothing is handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (!isEnabled()) {
            handled = mIsDraggingHorizontal || mIsDraggingVertical;
            mIsDraggingHorizontal = false;
            mIsDraggingVertical = false;
        } else {

            Drawable background_drawable = getBackgroundDrawable();
            if (background_drawable != null && mThumbDrawable != null) {
                handled = true;
                // Drawable bounds are relative to the padded area, so they are shifted by the
                // padding before being compared with event coordinates.
                Rect thumb_rectangle = new Rect(mThumbDrawable.getBounds());
                thumb_rectangle.offset(getPaddingLeft(), getPaddingTop());
                Rect progress_bar_rectangle = new Rect(background_drawable.getBounds());
                progress_bar_rectangle.offset(getPaddingLeft(), getPaddingTop());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();
                        mIsThumbHit = thumb_rectangle.contains(Math.round(mTouchDownX), Math.round(mTouchDownY));
                        mIsProgressBarHit = progress_bar_rectangle.contains(Math.round(mTouchDownX), Math.round(mTouchDownY));
                        // A down outside both rectangles returns false, so the view gets no
                        // further events from that gesture. On a hit, the drag flags are normally
                        // still false from the last up or cancel, so trackTouchEvent moves nothing
                        // yet.
                        if (mIsThumbHit || mIsProgressBarHit) {
                            invalidate(thumb_rectangle);
                            invalidate(progress_bar_rectangle);
                            trackTouchEvent(event);
                        } else {
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mIsDraggingHorizontal || mIsDraggingVertical) {
                            invalidate(thumb_rectangle);
                            invalidate(progress_bar_rectangle);
                            trackTouchEvent(event);
                        } else {
                            // A drag starts only once movement passes the touch slop. A thumb
                            // press needs horizontal travel and then drags both axes; a bar press
                            // needs vertical travel and drags the position only.
                            if (mIsThumbHit) {
                                if (Math.abs(event.getX() - mTouchDownX) > mScaledTouchSlop) {
                                    mIsDraggingHorizontal = true;
                                    mIsDraggingVertical = true;
                                    setPressed(true);
                                    attemptClaimDrag();
                                    invalidate(thumb_rectangle);
                                    invalidate(progress_bar_rectangle);
                                    trackTouchEvent(event);
                                }
                            } else {
                                if (mIsProgressBarHit && Math.abs(event.getY() - mTouchDownY) > mScaledTouchSlop) {
                                    mIsDraggingVertical = true;
                                    setPressed(true);
                                    attemptClaimDrag();
                                    invalidate(thumb_rectangle);
                                    invalidate(progress_bar_rectangle);
                                    trackTouchEvent(event);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mIsThumbHit = false;
                        mIsProgressBarHit = false;
                        // Up applies the final coordinates before ending the drag. Cancel below
                        // ends it without tracking, leaving the values from the last move.
                        if (mIsDraggingHorizontal || mIsDraggingVertical) {
                            trackTouchEvent(event);
                            mIsDraggingHorizontal = false;
                            mIsDraggingVertical = false;
                            setPressed(false);
                        }
                        invalidate(thumb_rectangle);
                        invalidate(progress_bar_rectangle);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mIsThumbHit = false;
                        mIsProgressBarHit = false;
                        if (mIsDraggingHorizontal || mIsDraggingVertical) {
                            mIsDraggingHorizontal = false;
                            mIsDraggingVertical = false;
                            setPressed(false);
                        }
                        invalidate(thumb_rectangle);
                        invalidate(progress_bar_rectangle);
                        break;
                    default:
                        break;
                }
                // Runs for every handled action, including moves that stay inside the slop.
                onPostTouchEvent(event);
            }
        }
        return handled;
    }

    /**
     * Maps the position onto 0..1 of the range. Example: range 0..200 and position 50 give 0.25.
     * An empty or inverted range gives 0, and an outlying position gives a value outside 0..1.
     */
    protected float getRelativePosition() {
        float result;
        if (mMaxPosition > mMinPosition) {
            result = (float) (mPosition - mMinPosition) / (mMaxPosition - mMinPosition);
        } else {
            result = 0.0f;
        }
        return result;
    }

    protected float getRelativePosition(int position) {
        float result;
        if (mMaxPosition > mMinPosition) {
            result = (float) (position - mMinPosition) / (mMaxPosition - mMinPosition);
        } else {
            result = 0.0f;
        }
        return result;
    }

    /**
     * Converts the fraction to an integer and passes it through the clamping int setter.
     */
    protected void setPosition(float relative_position) {
        int position = getPosition(relative_position);
        setPosition(position);
    }

    /**
     * Inverse of getRelativePosition, rounded to the nearest integer: range 0..30 and 0.4 give 12.
     */
    protected int getPosition(float relative_position) {
        return mMinPosition + Math.round((mMaxPosition - mMinPosition) * relative_position);
    }

    /**
     * Reports the clamped stored value, not the requested one.
     */
    protected void onPositionChanged() {
        update();
        if (mOnValuesChangedListener != null) {
            mOnValuesChangedListener.onPositionChanged(getPosition());
        }
    }

    @Override
    protected void onProgressChanged() {
        super.onProgressChanged();
        if (mOnValuesChangedListener != null) {
            mOnValuesChangedListener.onProgressChanged(getProgress());
        }
    }

    /**
     * Bar and thumb bounds depend on the view size, so they are recomputed on every resize.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        update();
    }

    /**
     * Measures from the suggested minimum size and the parent's specs alone, without the base
     * class's measuring.
     */
    @Override
    protected void onMeasure(int width, int height) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), width),
                getDefaultSize(getSuggestedMinimumHeight(), height));
    }

    /**
     * Nothing is drawn while the position lies outside min..max, as when outlying is allowed.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mPosition >= mMinPosition && mPosition <= mMaxPosition) {
            super.onDraw(canvas);
        }
    }

    /**
     * Overridden with an empty body, so the base class's progress layout does not run for this
     * view.
     */
    @Override
    protected void updateProgress() {
    }

    /**
     * Sets the background's bounds as the bar. Its vertical centre follows the relative position
     * down the padded height, its left edge sits at the thumb offset, and its right edge grows
     * with progress.
     */
    @Override
    protected void updateBackground() {

        Drawable background_drawable = getBackgroundDrawable();

        if (background_drawable == null) {
            return;
        }

        int dWidth = getWidth();
        int dHeight = getHeight();
        if (dWidth <= 0 || dHeight <= 0) {
            return;
        }

        int top_padding = getPaddingTop();
        int bottom_padding = getPaddingBottom();
        int left_padding = getPaddingLeft();
        int right_padding = getPaddingRight();
        int thumb_offset = getThumbOffset();

        dWidth = dWidth - (left_padding + right_padding);
        dHeight = dHeight - (top_padding + bottom_padding);

        float position = getRelativePosition();
        int top = (int) (dHeight * position);
        // left and right first hold the padding-plus-offset margins; right is then reused for the
        // bar's end.
        int left = left_padding + thumb_offset;
        int right = right_padding + thumb_offset;
        float relative_progress = getRelativeProgress();
        // Example: width 200, no padding, thumb offset 10 and progress 0.5 give right = round(180
        // * 0.5 + 10) = 100, so the bar spans 10..100.
        right = Math.round((getWidth() - left - right) * relative_progress + thumb_offset);

        // Integer division: a scale of 2.0 gives a 1-pixel offset, and a scale of 1.0 gives 0.
        int offset = Math.round(mOneDp) / 2;
        Rect rectangle = new Rect(thumb_offset, top - mHeight / 2 + offset, right, top + mHeight / 2 + offset);
        background_drawable.setBounds(rectangle);
    }

    /**
     * Centres a square thumb at the progress x and position y, in padded coordinates. Its side is
     * the larger of its intrinsic height and the bar height. Example: padded width 200, offset 10
     * and progress 0.5 give x = 180 * 0.5 + 10 = 100.
     */
    @Override
    protected void updateThumb() {

        if (mThumbDrawable == null) {
            return;
        }

        if (mThumbVisible) {

            int dWidth = getWidth();
            int dHeight = getHeight();
            if (dWidth <= 0 || dHeight <= 0) {
                return;
            }

            int top_padding = getPaddingTop();
            int bottom_padding = getPaddingBottom();
            int left_padding = getPaddingLeft();
            int right_padding = getPaddingRight();

            dWidth = dWidth - (left_padding + right_padding);
            dHeight = dHeight - (top_padding + bottom_padding);

            float position = getRelativePosition();
            int top = (int) (dHeight * position);
            int thumb_size = Math.max(mThumbDrawable.getIntrinsicHeight(), mHeight);
            int thumb_offset = getThumbOffset();
            float relative_progress = getRelativeProgress();
            int left = (int) ((dWidth - thumb_offset * 2) * relative_progress) + thumb_offset;
            Rect rectangle = new Rect(left - thumb_size / 2, top - thumb_size / 2,
                    left + thumb_size / 2, top + thumb_size / 2);
            mThumbDrawable.setBounds(rectangle);
            invalidate(rectangle);
        } else {
            mThumbDrawable.setBounds(new Rect(0, 0, 0, 0));
            invalidate();
        }
    }

    /**
     * The base hint appears only with a visible thumb. The value popup, if set, is placed at the
     * bar's left edge, vertically centred, showing the formatter's text or the plain decimal
     * position.
     */
    @Override
    protected void updateHint() {

        if (mThumbVisible) {
            super.updateHint();
        }

        if (mValueHintPopupWindow == null) {
            return;
        }

        Rect rectangle = new Rect();
        Drawable background_drawable = getBackgroundDrawable();
        if (background_drawable != null) {
            rectangle = background_drawable.getBounds();
        }
        int x = getPaddingLeft() + rectangle.left;
        int y = getPaddingTop() + rectangle.top + (rectangle.height() >> 1);
        String text;
        int position = getPosition();
        if (mPositionFormatter != null) {
            text = mPositionFormatter.format(position);
        } else {
            text = Integer.toString(position);
        }

        // The popup is opened once and afterwards moved and relabelled in place.
        if (!mValueHintPopupWindow.isShowing()) {
            mValueHintPopupWindow.show(x, y, text);
        } else {
            mValueHintPopupWindow.update(x, y, text);
        }
    }

    /**
     * An IllegalArgumentException from dismissing the popup is logged and not rethrown to the
     * caller.
     */
    @Override
    protected void hideHintsInternal() {
        super.hideHintsInternal();
        try {
            if (mValueHintPopupWindow != null) {
                mValueHintPopupWindow.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "hideHintsInternal(): failed to hide hint", e);
        }
    }

    /**
     * The default height is the tallest intrinsic height among the progress, background and thumb
     * drawables.
     */
    private void setup(Context context, AttributeSet attrs) {

        int default_height = 0;
        Drawable progress_drawable = getProgressDrawable();
        if (progress_drawable != null) {
            default_height = progress_drawable.getIntrinsicHeight();
        }
        Drawable background_drawable = getBackgroundDrawable();
        if (background_drawable != null) {
            default_height = Math.max(default_height, background_drawable.getIntrinsicHeight());
        }
        if (mThumbDrawable != null) {
            default_height = Math.max(default_height, mThumbDrawable.getIntrinsicHeight());
        }

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AndroidRedefined);
        if (array == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        } else {
            // The slider height is read from the android:textSize attribute, falling back to that
            // default height.
            setSliderHeight(array.getDimensionPixelSize(R.styleable.AndroidRedefined_android_textSize, default_height));
            array.recycle();
        }

        array = context.obtainStyledAttributes(attrs, R.styleable.PocketHome);
        if (array == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        } else {
            int resource;

            resource = array.getResourceId(R.styleable.PocketHome_valueHintSrc, -1);
            if (resource != -1) {
                setValueHintDrawable(resource);
            }

            // Min is set before max, and both before the position, so the position is clamped to
            // the final range. The defaults are 0, 100 and 50.
            setMinPosition(array.getInt(R.styleable.PocketHome_minPosition, 0));
            setMaxPosition(array.getInt(R.styleable.PocketHome_maxPosition, 100));
            setPosition(array.getInt(R.styleable.PocketHome_position, 50));

            array.recycle();
        }

        // Computed last, so any bar bounds worked out by the setters above still use 1.0.
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        mOneDp = displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Horizontally, x within the track (minus the padding and the thumb offset at each end)
     * becomes progress 0..1. Example: width 220, no padding and offset 10 give a 200 track, and x
     * 60 gives 50/200 = 0.25. Touches outside the track clamp to 0 or 1.
     */
    private void trackTouchEvent(MotionEvent event) {

        if (mIsDraggingHorizontal) {
            int left_padding = getPaddingLeft();
            int right_padding = getPaddingRight();
            int dWidth = getWidth();
            dWidth = dWidth - left_padding - right_padding - getThumbOffset() * 2;
            int x = (int) event.getX();
            x = x - left_padding - getThumbOffset();
            float progress;
            if (x < 0) {
                progress = 0.0f;
            } else if (x > dWidth) {
                progress = 1.0f;
            } else {
                progress = (float) x / (float) dWidth;
            }
            setProgress(progress);
        }

        // Vertically, y over the padded height becomes a fraction and then an integer position.
        // Example: height 100, y 40 and range 0..30 give 0.4 and position 12.
        if (mIsDraggingVertical) {
            int top_padding = getPaddingTop();
            int bottom_padding = getPaddingBottom();
            int dHeight = getHeight();
            dHeight = dHeight - top_padding - bottom_padding;
            int y = (int) event.getY();
            y = y - top_padding;
            float position;
            if (y < 0) {
                position = 0;
            } else if (y > dHeight) {
                position = 1;
            } else {
                position = (float) y / (float) dHeight;
            }
            setPosition(position);
        }
    }

    /**
     * Moves progress one unit towards the tapped point instead of jumping to it. The tap's
     * progress is compared with the current progress to pick the direction.
     */
    private void trackTapEvent(MotionEvent event) {

        int left_padding = getPaddingLeft();
        int right_padding = getPaddingRight();
        int dWidth = getWidth();
        dWidth = dWidth - left_padding - right_padding - getThumbOffset() * 2;
        int x = (int) event.getX();
        x = x - left_padding - getThumbOffset();
        float progress;
        if (x < 0) {
            progress = 0.0f;
        } else if (x > dWidth) {
            progress = 1.0f;
        } else {
            progress = (float) x / (float) dWidth;
        }

        boolean increase = getProgress(progress) > getProgress();
        setProgress(getRelativeProgress((increase ? 1 : -1) + getProgress()));
    }

    /**
     * Receives progress as the base class reports it, and the position after clamping.
     */
    public interface OnValuesChangedListener {
        void onProgressChanged(int progress);

        void onPositionChanged(int position);
    }
}
