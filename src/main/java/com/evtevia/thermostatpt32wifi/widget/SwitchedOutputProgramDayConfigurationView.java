/*
 * Draws a day graph through the superclass, then overlays a row of dot markers along the time axis
 * and, when the current time is shown, triangle markers at it. Dot spacing comes from
 * getOptimalDivision, which aims at two dots per physical centimetre and rounds the time step up
 * using mTimeScaleAlignment. Screen density, the marker paint and the arrow height are read once
 * in setup; the dot drawable comes from a layout attribute or from setDotDrawable.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.MathUtils;

public class SwitchedOutputProgramDayConfigurationView extends SwitchedOutputProgramDayGraphView {

    private static final String TAG = "com.evtevia.pockethome.widget.SwitchedOutputProgramDayConfigurationView";
    /**
     * Target dot density along the axis: one dot per half centimetre.
     */
    private static final int DOTS_PER_CM = 2;

    /**
     * Physical pixels per centimetre, from densityDpi; for example, 160 dpi gives about 63.
     */
    private float mPixelsPerCm;
    private Drawable mDotDrawable;
    private int mCurrentTimeArrowHeight;
    /**
     * Candidate step values passed to MathUtils.alignToValuesUp when rounding the dot step.
     */
    private int[] mTimeScaleAlignment = new int[] { 1, 2, 5 };
    /**
     * Fill paint shared by every current-time triangle.
     */
    private final Paint mCurrentTimePaint = new Paint();

    public SwitchedOutputProgramDayConfigurationView(Context context) {
        this(context, null, android.R.style.Widget);
    }

    public SwitchedOutputProgramDayConfigurationView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Widget);
    }

    public SwitchedOutputProgramDayConfigurationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    public Drawable getDotDrawable() {
        return mDotDrawable;
    }

    public void setDotDrawable(int resId) {
        Resources resources = getResources();
        if (resources != null) {
            mDotDrawable = resources.getDrawable(resId);
        }
    }

    /**
     * Redraws because dot spacing depends on the alignment; the array reference is stored as
     * given.
     */
    public void setTimeScaleAlignment(int[] alignment) {
        mTimeScaleAlignment = alignment;
        invalidate();
    }

    /**
     * Skips the dots when the time range is empty or no dot drawable is set. Horizontal dots sit
     * on the bottom edge and vertical dots on the left edge; any other orientation is drawn as
     * vertical.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int min = getMinTimeValue();
        int max = getMaxTime();

        Drawable dot_drawable = getDotDrawable();
        int dot_width = (dot_drawable != null) ? dot_drawable.getIntrinsicWidth() : 0;
        int dot_height = (dot_drawable != null) ? dot_drawable.getIntrinsicHeight() : 0;

        Rect rectangle = new Rect();

        int height = getHeight();

        Rect bounds = getGraphBounds();

        switch (getOrientation()) {
            case HORIZONTAL: {
                if (min >= max || dot_drawable == null) {
                    break;
                }

                int delta = getOptimalDivision(min, max, bounds.width(), mTimeScaleAlignment);

                float relative_time;
                // Pixels per time unit. Example: graph width 720 and range 0..1440 give 0.5, so
                // with left 20 the dot for time 100 lands at x = 70.
                float relative_time_step = (float) bounds.width() / (max - min);
                int x, first_x = bounds.left;

                // The first dot time is aligned against the step with MathUtils.alignConstUp, and
                // each later dot is one step further, up to max.
                int from = (int) Math.ceil(min);
                from = MathUtils.alignConstUp(delta, from);
                for (int time = from; time <= max; time += delta) {
                    relative_time = time - min;
                    x = first_x + Math.round(relative_time * relative_time_step);
                    rectangle.left = x - (dot_width >> 1);
                    rectangle.top = height - dot_height;
                    rectangle.right = x + (dot_width >> 1);
                    rectangle.bottom = height;
                    dot_drawable.setBounds(rectangle);
                    dot_drawable.draw(canvas);
                }

                break;
            }
            default:
            case VERTICAL: {
                if (min >= max || dot_drawable == null) {
                    break;
                }

                int delta = getOptimalDivision(min, max, bounds.height(), mTimeScaleAlignment);

                float relative_time;
                float relative_time_step = (float) bounds.height() / (max - min);
                int y, first_y = bounds.top;

                int from = (int) Math.ceil(min);
                from = MathUtils.alignConstUp(delta, from);
                for (int time = from; time <= max; time += delta) {
                    relative_time = time - min;
                    y = first_y + Math.round(relative_time * relative_time_step);
                    rectangle.left = 0;
                    rectangle.top = y - (dot_height >> 1);
                    rectangle.right = dot_width;
                    rectangle.bottom = y + (dot_height >> 1);
                    dot_drawable.setBounds(rectangle);
                    dot_drawable.draw(canvas);
                }

                break;
            }
        }

        if (isCurrentTimeShown()) {
            drawCurrentTime(canvas);
        }
    }

    private void setup(Context context, AttributeSet attrs) {

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PocketHome);
        if (array == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        } else {
            Resources resources = getResources();
            // 0 means dotSrc is absent, which leaves no dot drawable.
            int resource = array.getResourceId(R.styleable.PocketHome_dotSrc, 0);
            if (resources != null && resource != 0) {
                setDotDrawable(resource);
            }
            array.recycle();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager window_manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        window_manager.getDefaultDisplay().getMetrics(metrics);

        mPixelsPerCm = (float) metrics.densityDpi / 2.54f;

        Resources resources = context.getResources();
        int line_width = resources.getDimensionPixelSize(R.dimen.current_time_line_width);
        mCurrentTimePaint.setColor(resources.getColor(R.color.current_time_line));
        mCurrentTimePaint.setStrokeWidth(line_width);
        mCurrentTimePaint.setStyle(Paint.Style.FILL);

        mCurrentTimeArrowHeight = resources.getDimensionPixelSize(R.dimen.current_time_arrow_height);
    }

    /**
     * Turns a time range and a pixel length into a step: count = round(range * pixels per dot /
     * length). Example: 100 px/cm gives 50 px per dot, and a range of 1440 over 720 px gives 100.
     * That count is then aligned up by the alignment values and kept at least 1. An empty range
     * gives 1.
     */
    private int getOptimalDivision(int min, int max, int width, int[] alignment) {
        int delta;
        int size = max - min;
        if (size == 0) {
            delta = 1;
        } else {
            float pixels_per_dot = mPixelsPerCm / DOTS_PER_CM;
            int count = Math.round(size * pixels_per_dot / width);
            delta = MathUtils.alignToValuesUp(count, alignment);
            delta = Math.max(delta, 1);
        }
        return delta;
    }

    /**
     * Only vertical graphs mark the current time. Two triangles sit at the current time's offset,
     * each pointing from the outer bounds inward to the graph's edge.
     */
    private void drawCurrentTime(Canvas canvas) {
        Rect bounds = getBounds();
        Rect graph_bounds = getGraphBounds();
        int offset = Math.round(getOffsetForTime(graph_bounds, getCurrentTime()));

        switch (mOrientation) {
            case VERTICAL: {
                int y = graph_bounds.top + offset;
                drawTriangle(canvas, bounds.left, y, graph_bounds.left, y, mCurrentTimeArrowHeight);
                drawTriangle(canvas, bounds.right, y, graph_bounds.right, y, mCurrentTimeArrowHeight);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills a triangle with its tip at (to_x, to_y) and a vertical base at from_x, spanning
     * height/2 above and below from_y. Height 10 gives a base from y - 5 to y + 5.
     */
    private void drawTriangle(Canvas canvas, int from_x, int from_y, int to_x, int to_y, int height) {
        Path path = new Path();
        path.moveTo(to_x, to_y);
        path.lineTo(from_x, from_y - (height >> 1));
        path.lineTo(from_x, from_y + (height >> 1));
        path.lineTo(to_x, to_y);
        canvas.drawPath(path, mCurrentTimePaint);
    }
}
