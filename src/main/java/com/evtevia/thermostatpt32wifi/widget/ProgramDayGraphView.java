/*
 * Abstract base for views that plot something over a time range [mMinTime, mMaxTime] laid out
 * along a horizontal or vertical axis. Subclasses supply three hooks: updateGraph runs after any
 * setting or size change, preRenderGraph runs when the view has a non-zero size, and drawGraph
 * runs inside onDraw. onSizeChanged derives the drawing bounds from the view's padding. onDraw
 * then stacks the background drawable, the subclass graph, an optional current-time line and the
 * foreground drawable, in that order. Settings are read from XML attributes in the constructor, so
 * updateGraph already runs there, before any subclass field initialisers and before a real size
 * exists.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.MathUtils;

public abstract class ProgramDayGraphView extends View {

    private static final String TAG = "com.evtevia.pockethome.widget.ProgramDayGraphView";

    /**
     * Order must stay HORIZONTAL, VERTICAL: setup indexes values() with the android:orientation
     * attribute, whose values are 0 for horizontal and 1 for vertical.
     */
    public enum Orientation { HORIZONTAL, VERTICAL }

    protected int mMinTime;
    protected int mMaxTime;
    protected Orientation mOrientation;
    /**
     * Time of the marker line, in the same units as mMinTime and mMaxTime.
     */
    private float mCurrentTime;
    private boolean mIsCurrentTimeShown;

    protected Drawable mBackgroundDrawable;
    protected Drawable mForegroundDrawable;
    private Rect mGraphPadding;
    /**
     * View area inside the view's padding; null until the first onSizeChanged call, which the
     * drawable setters also trigger.
     */
    private Rect mBounds;

    private final Paint mCurrentTimePaint = new Paint();

    public ProgramDayGraphView(Context context) {
        this(context, null, android.R.style.Widget);
    }

    public ProgramDayGraphView(Context context, AttributeSet attributes) {
        this(context, attributes, android.R.style.Widget);
    }

    public ProgramDayGraphView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);

        setup(context, attributes);
    }

    public void setMinTime(final int min) {
        mMinTime = min;

        updateGraph();
    }

    public int getMinTimeValue() {
        return mMinTime;
    }

    public void setMaxTime(final int max) {
        mMaxTime = max;

        updateGraph();
    }

    public int getMaxTime() {
        return mMaxTime;
    }

    public void setOrientation(final Orientation orientation) {
        mOrientation = orientation;

        updateGraph();
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public float getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(float currentTime) {
        mCurrentTime = currentTime;
        invalidate();
    }

    public void setCurrentTimeShown(boolean isCurrentTimeShown) {
        mIsCurrentTimeShown = isCurrentTimeShown;
        invalidate();
    }

    public boolean isCurrentTimeShown() {
        return mIsCurrentTimeShown;
    }

    public void setBackgroundDrawable(int resourceId) {
        Resources resources = getResources();
        if (resources != null) {
            mBackgroundDrawable = resources.getDrawable(resourceId);
        }

        // Reruns the size logic with the current size so the new drawable gets its bounds; the old
        // size passed here is not used.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public Drawable getBackgroundDrawable() {
        return mBackgroundDrawable;
    }

    public void setForegroundDrawable(int resourceId) {
        Resources resources = getResources();
        if (resources != null) {
            mForegroundDrawable = resources.getDrawable(resourceId);
        }

        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public Drawable getForegroundDrawable() {
        return mForegroundDrawable;
    }

    public void setGraphPadding(int left, int top, int right, int bottom) {
        setGraphPadding(new Rect(left, top, right, bottom));
    }

    public void setGraphPadding(final Rect padding) {
        mGraphPadding = padding;

        updateGraph();
    }

    protected Rect getBounds() {
        return mBounds;
    }

    /**
     * mBounds inset by the graph padding, returned as a new Rect so callers may change it.
     */
    protected Rect getGraphBounds() {
        Rect result = new Rect(mBounds);
        result.left += mGraphPadding.left;
        result.top += mGraphPadding.top;
        result.right -= mGraphPadding.right;
        result.bottom -= mGraphPadding.bottom;

        return result;
    }

    protected float getOffsetForTime(final Rect bounds, final float time) {
        float pixelsPerTime = 1;
        int timeRange = mMaxTime - mMinTime;

        switch (mOrientation) {
            case HORIZONTAL:
                // E.g. a 240 px wide graph over 0..1440 gives 1/6 px per unit, so time 720 lands
                // at 120 px.
                pixelsPerTime = ((float)bounds.width()) / timeRange;
                break;
            case VERTICAL:
                pixelsPerTime = ((float)bounds.height()) / timeRange;
                break;
            default:
                break;
        }

        // Times before mMinTime map to 0 and times after mMaxTime map to the far edge.
        return MathUtils.clamp(time - mMinTime, 0.0f, timeRange) * pixelsPerTime;
    }

    /**
     * Called after each setter and each size change, including from the constructor while mBounds
     * may still be null.
     */
    protected abstract void updateGraph();

    protected abstract void preRenderGraph(final Rect bounds);

    protected abstract void drawGraph(final Rect bounds, final Canvas canvas);

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        int left = getPaddingLeft();
        int right = getPaddingRight();

        // Uses getWidth() and getHeight() rather than the arguments, so the calls from the
        // drawable setters work too.
        mBounds = new Rect(left, top, getWidth() - right, getHeight() - bottom);

        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.setBounds(mBounds);
        }

        // A zero size, as when the drawable setters run before layout, skips pre-rendering.
        if (width != 0 && height != 0) {
            preRenderGraph(mBounds);
        }

        if (mForegroundDrawable != null) {
            mForegroundDrawable.setBounds(mBounds);
        }

        updateGraph();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Save and restore undo any clip or transform that drawGraph leaves on the canvas.
        canvas.save();

        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.draw(canvas);
        }

        drawGraph(mBounds, canvas);

        if (mIsCurrentTimeShown) {
            drawCurrentTime(canvas);
        }

        if (mForegroundDrawable != null) {
            // Replaces the bounds set in onSizeChanged, so the foreground covers only the area
            // inside the graph padding while the background fills mBounds.
            mForegroundDrawable.setBounds(getGraphBounds());

            mForegroundDrawable.draw(canvas);
        }

        canvas.restore();
    }

    private void setup(Context context, AttributeSet attributes) {
        mGraphPadding = new Rect();

        TypedArray array = context.obtainStyledAttributes(attributes, R.styleable.AndroidRedefined);
        if (array == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        } else {
            // A missing attribute falls back to VERTICAL.
            Orientation orientation = Orientation.values()[array.getInt(R.styleable.AndroidRedefined_android_orientation, Orientation.VERTICAL.ordinal())];

            setOrientation(orientation);

            array.recycle();
        }

        int minTime = 0;
        int maxTime = 100;

        int graphPaddingLeft = 0;
        int graphPaddingTop = 0;
        int graphPaddingRight = 0;
        int graphPaddingBottom = 0;

        array = context.obtainStyledAttributes(attributes, R.styleable.PocketHome);
        if (array == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        } else {
            // -1 marks a missing attribute; the foreground is set only when one is given.
            int resource = array.getResourceId(R.styleable.PocketHome_foreground, -1);
            if (resource != -1) {
                setForegroundDrawable(resource);
            }

            // Defaults are 0..100 with no graph padding when attributes are missing.
            minTime = array.getInt(R.styleable.PocketHome_min, 0);
            maxTime = array.getInt(R.styleable.PocketHome_max, 100);

            graphPaddingLeft = array.getDimensionPixelSize(R.styleable.PocketHome_graphPaddingLeft, 0);
            graphPaddingTop = array.getDimensionPixelSize(R.styleable.PocketHome_graphPaddingTop, 0);
            graphPaddingRight = array.getDimensionPixelSize(R.styleable.PocketHome_graphPaddingRight, 0);
            graphPaddingBottom = array.getDimensionPixelSize(R.styleable.PocketHome_graphPaddingBottom, 0);

            array.recycle();
        }

        // Each setter calls updateGraph, so a subclass sees the new minimum before the new
        // maximum.
        setMinTime(minTime);
        setMaxTime(maxTime);

        setGraphPadding(graphPaddingLeft, graphPaddingTop, graphPaddingRight, graphPaddingBottom);

        Resources resources = context.getResources();
        int currentTimeLineWidth = resources.getDimensionPixelSize(R.dimen.current_time_line_width);

        mCurrentTimePaint.setColor(resources.getColor(R.color.current_time_line));
        mCurrentTimePaint.setStrokeWidth(currentTimeLineWidth);
    }

    private void drawCurrentTime(Canvas canvas) {
        Rect bounds = getGraphBounds();
        // Offset is rounded to whole pixels.
        int offset = Math.round(getOffsetForTime(bounds, mCurrentTime));

        // Horizontal graphs run time along x, so the marker is a vertical line; vertical graphs
        // get a horizontal line at the offset.
        switch (mOrientation) {
            case HORIZONTAL:
                canvas.drawLine(bounds.left + offset, bounds.top, bounds.left + offset, bounds.bottom, mCurrentTimePaint);
                break;
            case VERTICAL:
                canvas.drawLine(bounds.left, bounds.top + offset, bounds.right, bounds.top + offset, mCurrentTimePaint);
                break;
            default:
                break;
        }
    }
}
