/*
 * Shows a list of bitmaps spaced evenly around a ring and lets the user select one by dragging the
 * ring round or by tapping an item. A single rotation angle, mPosition, drives drawing. Each
 * item's angle comes from its index plus that rotation, and an item sits at the bottom of the ring
 * when the rotation equals its index times the item spacing. Touch handling turns finger angles
 * into rotation, picks an item on release and then animates the rotation to that item's resting
 * angle; the setters reuse the same snap animation. The ring's size comes from the layout
 * listener, so positions and image sizes are zero until the view is laid out.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evtevia.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ImageRoundPicker extends View {
    private static final String TAG = ImageRoundPicker.class.getName();
    private static final float TWO_PI = (float)(Math.PI * 2);

    private static final float IMAGE_SIZE = 0.4f;

    /**
     * Parallel lists: index i holds the plain and the highlighted image of the same item, and
     * setItems only accepts lists of equal size.
     */
    private List<Bitmap> mNormalItems;
    private List<Bitmap> mSelectedItems;
    /**
     * Angle in radians between neighbouring items; the default of PI/8 fits 16 items in a full
     * turn.
     */
    private float mItemsDistance;
    /**
     * Width of the ring band as a fraction of the radius, clamped to 0..1.
     */
    private float mPickerWidth;
    private int mSelectedItem;

    private RectF mImageBounds;
    /**
     * Height every bitmap is scaled to; e.g. radius 200 and width 0.3 give a 60 px band and 200 *
     * 0.3 * 0.4 = 24 px images.
     */
    private float mImageHeight;
    /**
     * Half the smaller side of the view; the ring is centred at (mHalfSize, mHalfSize), so in a
     * non-square view it sits in the top-left square.
     */
    private float mHalfSize;

    /**
     * Current rotation in radians; it can leave 0..2 PI while animating, and the code that reads
     * it normalises it.
     */
    private float mPosition;
    private boolean mIsDragging;
    /**
     * Finger angle at the press; only differences from it are used, so the axis that angle()
     * measures from cancels out.
     */
    private float mDragStartAngle;
    private PointF mDragStartPoint;
    private OnPickerChangeListener mOnPickerChangeListener;

    private Paint mImagePaint;

    private ValueAnimator mPositionAnimator;

    public ImageRoundPicker(Context context) {
        super(context);
        setup();
    }

    public ImageRoundPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ImageRoundPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean result = true;

        final float x = event.getX();
        final float y = event.getY();

        final int action = event.getAction();

        // A press outside the ring band returns false, so the view gets no further events of that
        // gesture.
        if (action == MotionEvent.ACTION_DOWN && isOnPicker(x, y)) {
            mIsDragging = true;

            mDragStartAngle = angle(mHalfSize - x, mHalfSize - y);
            mDragStartPoint.set(x, y);

            // Ending the animator jumps the rotation to its target first, so the drag starts from
            // the selected item's resting angle.
            if (mPositionAnimator.isStarted()) {
                mPositionAnimator.end();
            }

            // With the finger still at the start angle, this sets the rotation to mSelectedItem *
            // mItemsDistance.
            updatePosition(x, y);

            if (mOnPickerChangeListener != null) {
                mOnPickerChangeListener.onStartTrackingTouch(this);
            }
        } else if (action == MotionEvent.ACTION_MOVE && mIsDragging) {
            updatePosition(x, y);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mIsDragging) {
            mIsDragging = false;

            updatePosition(x, y);

            int oldSelectedItem = mSelectedItem;

            // Movement under the touch slop counts as a tap, which selects the tapped item and
            // keeps the selection if no item was hit; a real drag selects whichever item the
            // rotation is nearest.
            if (isClick(mDragStartPoint.x, mDragStartPoint.y, x, y)) {
                int nearestItem = getNearestItem(x, y);
                if (nearestItem != -1) {
                    mSelectedItem = nearestItem;
                }
            } else {
                mSelectedItem = getNearestItem();
            }

            // The listener hears of the change before the stop callback and before the snap
            // animation starts.
            if (oldSelectedItem != mSelectedItem && mOnPickerChangeListener != null) {
                mOnPickerChangeListener.onSelectedItemChanged(this, mSelectedItem, true);
            }

            if (mOnPickerChangeListener != null) {
                mOnPickerChangeListener.onStopTrackingTouch(this);
            }

            // Snaps from the released rotation to the selected item's resting angle.
            animateToSelectedItem();
        } else {
            result = false;
        }

        return result;
    }

    public List<Bitmap> getNormalItems() {
        return mNormalItems;
    }

    public List<Bitmap> getSelectedItems() {
        return mSelectedItems;
    }

    public void setItems(List<Bitmap> normalItems, List<Bitmap> selectedItems) {
        Log.d(TAG, "setItems()");

        // Lists that are null or differ in size are ignored, and nothing changes.
        if (normalItems != null && selectedItems != null && normalItems.size() == selectedItems.size()) {
            mNormalItems.clear();
            mSelectedItems.clear();

            mNormalItems.addAll(normalItems);
            mSelectedItems.addAll(selectedItems);

            int oldSelectedItem = mSelectedItem;

            // Clamps the old selection into the new range; an empty list gives min(..., -1) = -1,
            // then max 0, so the selection becomes 0.
            mSelectedItem = Math.max(Math.min(mSelectedItem, mNormalItems.size() - 1), 0);

            if (oldSelectedItem != mSelectedItem && mOnPickerChangeListener != null) {
                mOnPickerChangeListener.onSelectedItemChanged(this, mSelectedItem, false);
            }

            animateToSelectedItem();

            invalidate();
        }
    }

    public float getItemsDistance() {
        return mItemsDistance;
    }

    public void setItemsDistance(float itemsDistance) {
        Log.d(TAG, "setItemsDistance()");

        // Float.MIN_VALUE is the smallest positive float, so the spacing stays above zero for the
        // divisions in getNearestItem.
        mItemsDistance = Math.max(itemsDistance, Float.MIN_VALUE);
        animateToSelectedItem();
        invalidate();
    }

    public float getPickerWidth() {
        return mPickerWidth;
    }

    public void setPickerWidth(float pickerWidth) {
        Log.d(TAG, "setPickerWidth()");

        mPickerWidth = Math.max(Math.min(pickerWidth, 1f), 0);
        // Before layout mHalfSize is 0, so this gives 0 until the layout listener recomputes it.
        mImageHeight = mHalfSize * mPickerWidth * IMAGE_SIZE;

        invalidate();
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        Log.d(TAG, "setSelectedItem()");

        int oldSelectedItem = mSelectedItem;

        mSelectedItem = Math.max(Math.min(selectedItem, mNormalItems.size() - 1), 0);

        if (oldSelectedItem != mSelectedItem && mOnPickerChangeListener != null) {
            mOnPickerChangeListener.onSelectedItemChanged(this, mSelectedItem, false);
        }

        animateToSelectedItem();
        invalidate();
    }

    public void setOnPickerChangeListener(OnPickerChangeListener l) {
        mOnPickerChangeListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < mNormalItems.size(); i++) {
            Bitmap bitmap;

            // The highlight follows the item nearest the current rotation, not mSelectedItem, so
            // it moves during a drag and during the animation.
            if (i == getNearestItem()) {
                bitmap = mSelectedItems.get(i);
            } else {
                bitmap = mNormalItems.get(i);
            }

            // Scales to a fixed height and keeps the bitmap's aspect ratio.
            float scaleFactor = mImageHeight / bitmap.getHeight();

            float halfWidth = bitmap.getWidth() * scaleFactor / 2;
            float halfHeight = bitmap.getHeight() * scaleFactor / 2;

            PointF position = getItemPosition(i);

            mImageBounds.set(position.x - halfWidth, position.y - halfHeight, position.x + halfWidth, position.y + halfHeight);

            canvas.drawBitmap(bitmap, null, mImageBounds, mImagePaint);
        }
    }

    private void setup() {
        Log.d(TAG, "setup()");

        mNormalItems = new ArrayList<>();
        mSelectedItems = new ArrayList<>();
        mItemsDistance = (float)(Math.PI  / 8);
        mPickerWidth = 0.3f;
        mSelectedItem = 0;

        mImageBounds = new RectF();
        mImageHeight = 0;
        mHalfSize = 0;

        mPosition = 0;
        mIsDragging = false;
        mDragStartAngle = 0;
        mDragStartPoint = new PointF();
        mOnPickerChangeListener = null;

        mImagePaint = new Paint();
        mImagePaint.setAntiAlias(true);
        mImagePaint.setDither(true);
        mImagePaint.setFilterBitmap(true);

        mPositionAnimator = new ValueAnimator();
        // Every snap to an item takes 300 ms and eases in and out.
        mPositionAnimator.setDuration(300L);
        mPositionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        mPositionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animation writes the rotation here, and each frame redraws.
                mPosition = (float)animation.getAnimatedValue();

                invalidate();
            }
        });

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Uses the smaller side so the ring fits; padding is not taken into account.
                mHalfSize = Math.min(right - left, bottom - top) / 2f;
                mImageHeight = mHalfSize * mPickerWidth * IMAGE_SIZE;

                invalidate();
            }
        });

        invalidate();
    }

    /** Returns the angle of the given offset, normalized to the range [0, 2 PI). */
    private static float angle(float dx, float dy) {
        // atan2 returns (-PI, PI]; adding 2 PI and taking the remainder maps e.g. -PI/2 to 3 PI/2.
        return (float)((Math.atan2(dx, dy) + TWO_PI) % TWO_PI);
    }

    private PointF getItemPosition(int item) {
        // Radius of the middle of the band: with radius 200 and width 0.3 the band spans 140..200
        // and items sit at 200 - 30 = 170.
        float distance = mHalfSize - mHalfSize * mPickerWidth / 2;
        float startAngle = (float)(Math.PI / 2);
        // Item 0 sits at PI/2, the bottom in screen coordinates where y points down, and each
        // later item is one spacing further round; adding the rotation turns the whole ring.
        float itemAngle = startAngle - mItemsDistance * item + mPosition;

        return new PointF(
                (float)(mHalfSize + distance * Math.cos(itemAngle)),
                (float)(mHalfSize + distance * Math.sin(itemAngle))
        );
    }

    private void updatePosition(float x, float y) {
        float newAngle = angle(mHalfSize - x, mHalfSize - y);
        // Rotation is the selected item's resting angle plus how far the finger has turned since
        // the press, wrapped into 0..2 PI.
        mPosition = (mDragStartAngle - newAngle + mSelectedItem * mItemsDistance + TWO_PI) % TWO_PI;

        invalidate();
    }

    private int getNearestItem() {
        float currentPosition = (mPosition + TWO_PI) % TWO_PI;
        // Fractional index; e.g. spacing PI/8 and rotation PI/2 give 4.0.
        float itemIndex = currentPosition / mItemsDistance;

        // More than half a step past the last item, the rotation is in the empty arc, so it goes
        // to whichever of the last item and item 0 is closer round the circle. With 16 slots and 5
        // items, index 8 gives 16 - 8 = 8 > 8 - 4 = 4, so item 4; index 13 gives 3 < 9, so item 0.
        if (itemIndex >= mNormalItems.size() - 0.5f && !mNormalItems.isEmpty()) {
            if (TWO_PI / mItemsDistance - itemIndex > itemIndex - mNormalItems.size() + 1) {
                itemIndex = mNormalItems.size() - 1;
            } else {
                itemIndex = 0;
            }
        }

        return Math.round(itemIndex);
    }

    /**
     * Returns the first item whose centre lies within the tap radius of the point, or -1 when none
     * does.
     */
    private int getNearestItem(float x, float y) {
        int result = -1;

        for (int i = 0; i < mNormalItems.size(); i++) {
            PointF itemPosition = getItemPosition(i);

            if (isSelect(itemPosition.x, itemPosition.y, x, y)) {
                result = i;
                break;
            }
        }

        return result;
    }

    private boolean isOnPicker(float x, float y) {
        Log.d(TAG, "isOnPicker()");

        // Inner radius of the band; e.g. radius 200 and width 0.3 accept touches 140..200 px from
        // the centre.
        float pickerStart = mHalfSize - mHalfSize * mPickerWidth;

        float xDist = Math.abs(x - mHalfSize);
        float yDist = Math.abs(y - mHalfSize);
        float distance = (float)Math.sqrt(xDist * xDist + yDist * yDist);

        return distance >= pickerStart && distance <= mHalfSize;
    }

    private boolean isClick(float x1, float y1, float x2, float y2) {
        Log.d(TAG, "isClick()");

        float xDist = Math.abs(x1 - x2);
        float yDist = Math.abs(y1 - y2);
        float distance = (float)Math.sqrt(xDist * xDist + yDist * yDist);

        // Compares with the platform's touch slop scaled for screen density.
        return distance < ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private boolean isSelect(float x1, float y1, float x2, float y2) {
        Log.d(TAG, "isSelect()");

        float xDist = Math.abs(x1 - x2);
        float yDist = Math.abs(y1 - y2);
        float distance = (float)Math.sqrt(xDist * xDist + yDist * yDist);

        // Tap radius is 0.3 of the band width, e.g. 18 px for a 60 px band.
        return distance < mPickerWidth * mHalfSize * 0.3f;
    }

    private void animateToSelectedItem() {
        Log.d(TAG, "animateToSelectedItem()");

        // Captured before end(), which would jump the rotation to the old target, so the snap
        // starts from where the ring is drawn now.
        float currentPosition = mPosition;

        if (mPositionAnimator.isStarted()) {
            mPositionAnimator.end();
        }

        float newPosition = mItemsDistance * mSelectedItem;

        // Takes the short way round: e.g. from 6.0 to 0 the gap exceeds PI, so the animation
        // starts at 6.0 - 2 PI ≈ -0.28 and turns forward 0.28 rad.
        if (currentPosition - newPosition > Math.PI) {
            currentPosition -= TWO_PI;
        } else if (newPosition - currentPosition > Math.PI) {
            currentPosition += TWO_PI;
        }

        mPositionAnimator.setFloatValues(currentPosition, newPosition);
        mPositionAnimator.start();
    }

    /**
     * Receives drag start and stop and every selection change; fromUser is true for touch changes
     * and false for setter changes.
     */
    public interface OnPickerChangeListener {
        void onStartTrackingTouch(ImageRoundPicker picker);

        void onStopTrackingTouch(ImageRoundPicker picker);

        void onSelectedItemChanged(ImageRoundPicker picker, int selectedItem, boolean fromUser);
    }
}
