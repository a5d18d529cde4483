/*
 * Lays text items around a ring and lets the user turn it by dragging, or pick an item by tapping
 * it. Touch input becomes a rotation angle in mPosition through updatePosition. On release the new
 * mSelectedItem comes either from the tapped item or from the item nearest that angle.
 * animateToSelectedItem then eases mPosition to mSelectedItem * mItemsDistance. onDraw places each
 * entry of mParceledTexts, which setItems fills index-aligned with mItems. mHalfSize is zero until
 * the first layout, so all geometry collapses to the top-left corner before then.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evtevia.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextRoundPicker extends View {
    private static final String TAG = "com.evtevia.thermostatpt32wifi.widget.TextRoundPicker";
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    /**
     * Fraction of the ring thickness used both as the base height of one-line text and as the tap
     * radius in isSelect.
     */
    private static final float TEXT_SIZE = 0.3f;

    private List<String> mItems;
    /**
     * Angle in radians between neighbouring items, defaulting to a sixteenth of a turn.
     */
    private float mItemsDistance;
    /**
     * Ring thickness as a fraction of mHalfSize, kept in [0, 1] by setPickerWidth.
     */
    private float mPickerWidth;
    private boolean mDrawJustBottom;
    private int mNormalColor;
    private int mSelectedColor;

    private int mSelectedItem;

    /**
     * Holds the wrapped lines of each item at the same index as mItems, and is rebuilt only in
     * setItems.
     */
    private List<List<String>> mParceledTexts;
    private Paint mTextPaint;

    /**
     * Half of the smaller view side, so the ring is centred at (mHalfSize, mHalfSize).
     */
    private float mHalfSize;
    /**
     * Ring rotation in radians: item i rests at the bottom when this equals i * mItemsDistance.
     */
    private float mPosition;
    private ValueAnimator mPositionAnimator;

    private boolean mIsDragging;
    /**
     * Finger angle at ACTION_DOWN, so dragging rotates relative to where the touch began rather
     * than jumping to the finger.
     */
    private float mDragStartAngle;
    private PointF mDragStartPoint;
    private OnPickerChangeListener mOnPickerChangeListener;

    public TextRoundPicker(Context context) {
        super(context);
        setup();
    }

    public TextRoundPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TextRoundPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        boolean eventHandled = false;

        if (action == MotionEvent.ACTION_DOWN && isOnPicker(x, y)) {
            mIsDragging = true;
            float deltaX = mHalfSize - x;
            float deltaY = mHalfSize - y;
            // With arguments (deltaX, deltaY), a touch straight above the centre gives angle 0;
            // adding a full turn before the modulo maps negative results into [0, 2π).
            mDragStartAngle = (float) ((Math.atan2(deltaX, deltaY) + TWO_PI) % TWO_PI);
            mDragStartPoint.set(x, y);
            // Ending the animator stops its update listener from overwriting mPosition while the
            // finger drags.
            if (mPositionAnimator.isStarted()) {
                mPositionAnimator.end();
            }
            // At down the current angle equals mDragStartAngle, so this snaps mPosition to the
            // selected item's rest angle.
            updatePosition(x, y);
            if (mOnPickerChangeListener != null) {
                mOnPickerChangeListener.onStartTrackingTouch(this);
            }
            eventHandled = true;
        } else if (action == MotionEvent.ACTION_MOVE && mIsDragging) {
            updatePosition(x, y);
            eventHandled = true;
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mIsDragging) {
            mIsDragging = false;
            updatePosition(x, y);
            int oldSelectedItem = mSelectedItem;
            // A release within touch slop of the down point counts as a tap, so selection follows
            // the tapped text; a miss returns -1 and keeps the old selection.
            if(isClick(mDragStartPoint.x, mDragStartPoint.y, x, y)) {
                int selectedItem = getNearestItem(x, y);
                if(selectedItem != -1) {
                    mSelectedItem = selectedItem;
                }
            } else {
                // A real drag selects whichever item the final rotation is closest to.
                mSelectedItem = getNearestItem();
            }
            if (oldSelectedItem != mSelectedItem && mOnPickerChangeListener != null) {
                mOnPickerChangeListener.onSelectedItemChanged(this, mSelectedItem, true);
            }
            if (mOnPickerChangeListener != null) {
                mOnPickerChangeListener.onStopTrackingTouch(this);
            }
            // Runs even when the selection is unchanged, so the ring always settles exactly on an
            // item.
            animateToSelectedItem();
            eventHandled = true;
        }

        return eventHandled;
    }

    public List<String> getItems() {
        return mItems;
    }

    public void setItems(List<String> items) {
        Log.d(TAG, "setItems()");
        if (items != null) {
            mItems.clear();
            mItems.addAll(items);
            mParceledTexts.clear();
            for (String item : mItems) {
                mParceledTexts.add(parcelText(item));
            }
            int oldSelectedItem = mSelectedItem;
            // Clamps into the new range, for example index 7 with 5 items becomes 4; an empty list
            // gives min(7, -1) = -1 and then 0.
            mSelectedItem = Math.max(Math.min(mSelectedItem, mItems.size() - 1), 0);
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
        // Float.MIN_VALUE is the smallest positive float, which keeps the divisor in
        // getNearestItem above zero.
        mItemsDistance = Math.max(itemsDistance, Float.MIN_VALUE);
        animateToSelectedItem();
        invalidate();
    }

    public float getPickerWidth() {
        return mPickerWidth;
    }

    public void setPickerWidth(float pickerWidth) {
        Log.d(TAG, "setPickerWidth()");
        mPickerWidth = Math.max(Math.min(pickerWidth, 1), 0);
        invalidate();
    }

    public boolean getDrawJustBottom() {
        return mDrawJustBottom;
    }

    public void setDrawJustBottom(boolean drawJustBottom) {
        Log.d(TAG, "setDrawJustBottom()");
        mDrawJustBottom = drawJustBottom;
        invalidate();
    }

    public int getNormalColor() {
        return mNormalColor;
    }

    public void setNormalColor(int normalColor) {
        Log.d(TAG, "setNormalColor()");
        mNormalColor = normalColor;
        invalidate();
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        Log.d(TAG, "setSelectedColor()");
        mSelectedColor = selectedColor;
        invalidate();
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        Log.d(TAG, "setSelectedItem()");
        int oldSelectedItem = mSelectedItem;
        // Same clamp as in setItems, so an empty list forces index 0.
        mSelectedItem = Math.max(Math.min(selectedItem, mItems.size() - 1), 0);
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

        for (int i = 0; i < mParceledTexts.size(); i++) {
            PointF point = getItemPosition(i);
            // Screen y grows downward, so this keeps only items whose centre is on or below the
            // ring's centre.
            if (!mDrawJustBottom || point.y >= mHalfSize) {
                List<String> texts = mParceledTexts.get(i);

                float textSize = mHalfSize * mPickerWidth * TEXT_SIZE / (1 + TEXT_SIZE * (texts.size() - 1));
                mTextPaint.setTextSize(textSize);
                // The highlight follows the live rotation, so it moves during a drag before
                // mSelectedItem changes.
                mTextPaint.setColor(i == getNearestItem() ? mSelectedColor : mNormalColor);

                for(int k=0; k<texts.size(); k++) {
                    String s = texts.get(k);
                    // Lines are spaced 1.2 text sizes apart and the block is centred on the item
                    // point, each baseline sitting 0.92 text sizes below its line's top.
                    float offsetY = -(texts.size() * 1.2f * textSize / 2.0f) + k * 1.2f * textSize + 0.92f * textSize;
                    canvas.drawText(s, point.x, point.y + offsetY, mTextPaint);
                }
            }
        }
    }

    private void setup() {
        Log.d(TAG, "setup()");
        mItems = new ArrayList<>();
        mItemsDistance = TWO_PI / 16;
        mPickerWidth = 0.3f;
        mDrawJustBottom = false;
        mNormalColor = Color.parseColor("#ccffffff");
        mSelectedColor = Color.parseColor("#ffffffff");
        mSelectedItem = 0;

        mParceledTexts = new ArrayList<>();
        mHalfSize = 0;
        mPosition = 0;

        mIsDragging = false;
        mDragStartAngle = 0;
        mDragStartPoint = new PointF();
        mOnPickerChangeListener = null;

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setColor(mNormalColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mPositionAnimator = new ValueAnimator();
        mPositionAnimator.setDuration(300);
        mPositionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Each animation frame writes the interpolated angle into mPosition and redraws.
        mPositionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPosition = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                // Uses the smaller side, so in a non-square view the ring fills the top-left
                // square.
                mHalfSize = Math.min(right - left, bottom - top) / 2.0f;
                invalidate();
            }
        });
        invalidate();
    }

    private PointF getItemPosition(int item) {
        // Puts item centres halfway through the ring band.
        float radius = mHalfSize - mHalfSize * mPickerWidth / 2;
        // π/2 points straight down in screen coordinates, and each later index steps back by
        // mItemsDistance.
        float angle = (float) Math.PI / 2 - mItemsDistance * item + mPosition;
        return new PointF(
                (float) (mHalfSize + radius * Math.cos(angle)),
                (float) (mHalfSize + radius * Math.sin(angle))
        );
    }

    private void updatePosition(float x, float y) {
        float deltaX = mHalfSize - x;
        float deltaY = mHalfSize - y;
        float angle = (float) ((Math.atan2(deltaX, deltaY) + TWO_PI) % TWO_PI);
        // Finger rotation since down added to the selected item's rest angle; with spacing π/8,
        // item 2 selected and the finger angle down by π/8, mPosition is 3π/8, nearest item 3.
        mPosition = (mDragStartAngle - angle + mSelectedItem * mItemsDistance + TWO_PI) % TWO_PI;
        invalidate();
    }

    private int getNearestItem() {
        // Java's % keeps the sign, so adding a full turn first brings negative animation start
        // values into range.
        float position = (mPosition + TWO_PI) % TWO_PI;
        float item = position / mItemsDistance;

        // Past the last item's half-step the angle is in the empty arc; with 16 slots and 5 items,
        // slot 12 gives right 4 and left 8 and so picks 0, while slot 6 gives right 10 and left 2
        // and so picks 4.
        if (item >= mItems.size() - 0.5f && !mItems.isEmpty()) {
            float right = TWO_PI / mItemsDistance - item;
            float left = item - mItems.size() + 1;
            item = right > left ? mItems.size() - 1 : 0;
        }
        return Math.round(item);
    }

    /**
     * Returns the first item whose centre lies within the tap radius of the touch, or -1.
     */
    private int getNearestItem(float x, float y) {
        for(int i=0; i<mItems.size(); ++i) {
            PointF pointF = getItemPosition(i);
            if(isSelect(pointF.x, pointF.y, x, y)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isOnPicker(float x, float y) {
        Log.d(TAG, "isOnPicker()");
        // Touches count anywhere in the band from mHalfSize minus the full thickness out to
        // mHalfSize.
        float full = mHalfSize * mPickerWidth;
        float innerRadius = mHalfSize - full;
        float outerRadius = mHalfSize;
        float pointX = Math.abs(x - mHalfSize);
        float pointY = Math.abs(y - mHalfSize);
        float distance = (float) Math.sqrt(pointX * pointX + pointY * pointY);
        return distance >= innerRadius && distance <= outerRadius;
    }

    private boolean isClick(float x1, float y1, float x2, float y2) {
        Log.d(TAG, "isClick()");
        float deltaX = Math.abs(x1 - x2);
        float deltaY = Math.abs(y1 - y2);
        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // Touch slop comes scaled for the screen density.
        float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return distance < touchSlop;
    }

    private boolean isSelect(float x, float y, float pointX, float pointY) {
        Log.d(TAG, "isSelect()");
        float deltaX = Math.abs(x - pointX);
        float deltaY = Math.abs(y - pointY);
        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        return distance < mHalfSize * mPickerWidth * TEXT_SIZE;
    }

    private void animateToSelectedItem() {
        Log.d(TAG, "animateToSelectedItem()");
        float currentPosition = mPosition;

        if (mPositionAnimator.isStarted()) {
            mPositionAnimator.end();
        }

        float end = mSelectedItem * mItemsDistance;
        // Shifting the start by a full turn when the ends are over half a turn apart makes the
        // animation take the short way; from 15π/8 to 0 it starts at -π/8.
        if (currentPosition - end > Math.PI) {
            currentPosition -= TWO_PI;
        } else if (end - currentPosition > Math.PI) {
            currentPosition += TWO_PI;
        }

        mPositionAnimator.setFloatValues(currentPosition, end);
        mPositionAnimator.start();
    }

    private List<String> parcelText(String text) {
        // Starts at 7 characters and 2 lines and widens both until the text fits; "Living room
        // heating" gives 3 lines at 7, so it retries at 9 and fits as "Living", "room", "heating".
        int maxLength = 5;
        int maxLines = 1;
        List<String> result;

        // Each extra allowed line also widens the line limit by two characters.
        do {
            maxLines += 1;
            maxLength += 2;
            result = parcelText(text, maxLength);
        } while (result.size() > maxLines);

        return result;
    }

    private List<String> parcelText(String text, int max) {
        List<String> result = new ArrayList<>();
        String string = text.trim();

        // Text within the limit stays one line; only this single line comes as an immutable list.
        if(string.length() <= max) {
            result = Collections.singletonList(string);
        } else {
            while(!string.isEmpty()) {
                int maxIndex = Math.min(max - 1, string.length() - 1);
                // The rest that fits on a line is kept whole.
                int index = (string.length() <= max) ? string.length() : maxIndex;
                // Walks back from the limit to the last whitespace, so words are not split when a
                // break exists.
                while (index > 0 && index < string.length() && !Character.isWhitespace(string.charAt(index))) {
                    index--;
                }

                // No whitespace to wrap at, so cut the word hard.
                if (index == 0) {
                    // Takes exactly max characters.
                    index = maxIndex + 1;
                }
                result.add(string.substring(0, index));
                // Trimming drops the whitespace the line broke at, so the next line never starts
                // with a space.
                string = string.substring(index, string.length()).trim();
            }
        }

        return result;
    }

    public interface OnPickerChangeListener {
        /**
         * fromUser is true only for a selection made on touch release; setter-driven changes pass
         * false.
         */
        void onSelectedItemChanged(TextRoundPicker picker, int selectedItem, boolean fromUser);
        void onStartTrackingTouch(TextRoundPicker picker);
        void onStopTrackingTouch(TextRoundPicker picker);
    }
}
