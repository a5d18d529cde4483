/*
 * Draws a day temperature-program graph through its superclass and adds scale marks and a
 * current-time marker on top of it. onDraw first lets the superclass paint the graph. Then,
 * depending on orientation, it places dot drawables along the left and bottom edges (horizontal)
 * or short dashes above and left of the graph bounds (vertical), one per tick step. The tick steps
 * come from getOptimalDivision and getOptimalTimeDivision, which turn the screen density read in
 * setup into a step spaced about half a centimetre apart, before MathUtils aligns it to the
 * alignment arrays.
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
import android.view.Display;
import android.view.WindowManager;

import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.MathUtils;

public class TemperatureProgramDayConfigurationView extends TemperatureProgramDayGraphView {
    @SuppressWarnings("unused")
    private final static String TAG = "com.evtevia.pockethome.widget.TemperatureProgramDayConfigurationView";

    /**
     * Target number of scale marks per centimetre; the division methods aim for half a centimetre
     * of pixels between marks.
     */
    private static final int DOTS_PER_CM = 2;

    /**
     * Marker drawn at each tick in horizontal orientation; while it is null, horizontal ticks are
     * skipped.
     */
    private Drawable mDotDrawable;

    /**
     * Pixel height of the base of each current-time triangle, read from resources in setup.
     */
    private int mCurrentTimeArrowHeight;

    /**
     * Pixels per centimetre from densityDpi divided by 2.54 cm per inch, e.g. 254 dpi gives 100 px
     * per cm.
     */
    private float mPixelsPerCm;

    /**
     * Candidate step sizes, in degrees, handed to MathUtils.alignToValuesUp when choosing the
     * temperature tick step.
     */
    private int[] mTemperatureScaleAlignment = {1, 2, 4};

    /**
     * Candidate time step sizes handed to MathUtils.alignToValues6Up; the superclass's timer
     * counts 6 time units per hour, so 6 is one hour.
     */
    private int[] mTimeScaleAlignment = {1, 3, 6};

    private final Paint mCurrentTimePaint = new Paint();

    private final Paint mDashPaint = new Paint();

    /**
     * Pixels per density-independent pixel; it stays 1 until setup computes it from the display's
     * xdpi.
     */
    private float mOneDp = 1;

    public TemperatureProgramDayConfigurationView(Context context) {
        this(context, null, android.R.style.Widget);
    }

    public TemperatureProgramDayConfigurationView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Widget);
    }

    /**
     * Every constructor ends here. The superclass constructor runs its own setup first; this
     * class's field initialisers then run before this setup.
     */
    public TemperatureProgramDayConfigurationView(Context context,
            AttributeSet attrs, int style) {

        super(context, attrs, style);

        setup(context, attrs);
    }

    public Drawable getDotDrawable() {
        return mDotDrawable;
    }

    /**
     * Looks the drawable up at once; if getResources() returns null, the previous drawable stays
     * in place.
     */
    public void setDotDrawable(int drawableId) {
        Resources r = getResources();
        if(r != null) {
            mDotDrawable = r.getDrawable(drawableId);
        }
    }

    /**
     * Keeps the array as given, without a copy, so later edits to it show on a later redraw;
     * invalidate asks for a redraw now.
     */
    public void setTemperatureScaleAlignment(int[] values) {
        mTemperatureScaleAlignment = values;

        invalidate();
    }

    public void setTimeScaleAlignment(int[] values) {
        mTimeScaleAlignment = values;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass paints the graph first, so the marks end up on top of it.
        super.onDraw(canvas);

        int minT = getMinTemperature();
        int maxT = getMaxTemperature();
        int minTime = getMinTimeValue();
        int maxTime = getMaxTime();

        Drawable dot = getDotDrawable();
        int dotWidth = (dot != null) ? dot.getIntrinsicWidth() : 0;
        int dotHeight = (dot != null) ? dot.getIntrinsicHeight() : 0;
        int height = getHeight();

        Rect b = getGraphBounds();

        switch(getOrientation()) {
            case HORIZONTAL: {
                // Skips an empty or inverted range, which would give zero or negative pixels per
                // degree.
                if(dot != null && minT < maxT) {
                    int division = getOptimalDivision(minT, maxT,
                            b.height(), mTemperatureScaleAlignment);
                    // Temperature grows upward. For example, minT 10, maxT 30 and a 200 px tall
                    // graph give 10 px per degree, so the 20 degree dot is centred 100 px above
                    // b.bottom.
                    float pixelsPerDegree = b.height() / (float) (maxT - minT);

                    int min = MathUtils.alignConstUp(division, (int) Math.ceil(minT));
                    for(int i = min; i <= maxT; i += division) {
                        int y = b.bottom - Math.round((i - minT) * pixelsPerDegree);

                        // Dots sit at the view's left edge, x 0..dotWidth, vertically centred on
                        // the tick; >> 1 halves the size.
                        dot.setBounds(0, y - (dotHeight >> 1),
                                dotWidth, y + (dotHeight  >> 1));
                        dot.draw(canvas);
                    }
                }

                if(dot != null && minTime < maxTime) {
                    int division = getOptimalTimeDivision(minTime, maxTime,
                            b.width(), mTimeScaleAlignment);
                    float pixelsPerHour = b.width() / (float) (maxTime - minTime);

                    int min = MathUtils.alignConstUp(division, (int) Math.ceil(minTime));
                    for(int j = min; j <= maxTime; j += division) {
                        int x = b.left + Math.round((j - minTime) * pixelsPerHour);

                        // Time dots sit on the bottom edge of the whole view, not of the graph,
                        // and are horizontally centred on the tick.
                        dot.setBounds(x - (dotWidth >> 1), height - dotHeight,
                                        x + (dotWidth >> 1), height);
                        dot.draw(canvas);
                    }
                }
            }
            break;
            default: {
                // In vertical orientation, temperature runs left to right along the width and time
                // runs downward along the height, matching the superclass's getGraphPath.
                if(minT < maxT) {
                    int division = getOptimalDivision(minT, maxT,
                            b.width(), mTemperatureScaleAlignment);
                    float pixelsPerDegree = b.width() / (float) (maxT - minT);

                    int min = MathUtils.alignConstUp(division, (int) Math.ceil(minT));
                    for(int i = min; i <= maxT; i += division) {
                        int x = b.left + Math.round((i - minT) * pixelsPerDegree);
                        // Each temperature tick is a 2 dp dash ending at the graph's top edge,
                        // shifted right by half the stroke width.
                        int y = b.top - Math.round(2 * mOneDp);

                        canvas.drawLine(x + (Math.round(mDashPaint.getStrokeWidth()) / 2),
                                        y,
                                        x + (Math.round(mDashPaint.getStrokeWidth()) / 2),
                                        b.top,
                                        mDashPaint);
                    }
                }

                if(minTime < maxTime) {
                    int division = getOptimalTimeDivision(minTime, maxTime,
                            b.height(), mTimeScaleAlignment);
                    float pixelsPerHour = b.height() / (float) (maxTime - minTime);

                    int min = MathUtils.alignConstUp(division, (int) Math.ceil(minTime));
                    for(int j = min; j <= maxTime; j += division) {
                        int y = b.top + Math.round((j - minTime) * pixelsPerHour);
                        // Time ticks are 6 dp dashes ending at the graph's left edge, shifted down
                        // by half the stroke width.
                        int x = b.left - Math.round(6 * mOneDp);
                        canvas.drawLine(x,
                                        y + (Math.round(mDashPaint.getStrokeWidth()) / 2),
                                        b.left,
                                        y + (Math.round(mDashPaint.getStrokeWidth()) / 2),
                                        mDashPaint);
                    }
                }
            }
            break;
        }

        // The superclass's timer task turns this flag on only while the displayed day is today.
        if(isCurrentTimeShown()) {
            drawCurrentTime(canvas);
        }
    }

    private void setup(Context context, AttributeSet attrs) {
        TypedArray ta;
        Resources r;
        int dotDrawableId;

        ta = context.obtainStyledAttributes(attrs, R.styleable.PocketHome);
        if(ta == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        } else {
            r = getResources();
            dotDrawableId = ta.getResourceId(R.styleable.PocketHome_dotSrc, 0);

            // A zero resource id means the dotSrc attribute was absent, so no dot is set.
            if(r != null && dotDrawableId != 0) {
                setDotDrawable(dotDrawableId);
            }

            // Recycles the TypedArray so the attribute storage can be reused.
            ta.recycle();
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        mPixelsPerCm = dm.densityDpi / 2.54f;

        Resources res = context.getResources();
        int currentTimeLineWidth = res.getDimensionPixelSize(R.dimen.current_time_line_width);
        mCurrentTimePaint.setColor(res.getColor(R.color.current_time_line));
        mCurrentTimePaint.setStrokeWidth(currentTimeLineWidth);
        mCurrentTimePaint.setStyle(Paint.Style.FILL);

        mCurrentTimeArrowHeight = res.getDimensionPixelSize(R.dimen.current_time_arrow_height);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Physical x density over the 160 dpi baseline, e.g. xdpi 320 gives 2 pixels per dp.
        mOneDp = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;

        mDashPaint.setColor(res.getColor(com.evtevia.thermostatpt32wifi.R.color.graph_foreground_border));
        // A 1 dp dash stroke rounded to whole pixels; onDraw offsets dashes by half of this width.
        mDashPaint.setStrokeWidth(Math.round(1 * mOneDp));
    }

    /**
     * Picks the temperature tick step as the span times the wanted pixel spacing per mark divided
     * by the available pixels. For example, a span of 30 at 100 px per cm (50 px per mark) over
     * 600 px gives round(2.5) = 3, which MathUtils then aligns to baseValues. A zero span returns
     * 1.
     */
    private int getOptimalDivision(int min, int max, int length, int[] baseValues) {
        int diff = max - min;
        int result = 1;

        if(diff != 0) {
            float pixelsPerDot = mPixelsPerCm / DOTS_PER_CM;

            result = Math.round(diff * pixelsPerDot / length);
            result = MathUtils.alignToValuesUp(result, baseValues);
            // Never below 1, because the draw loops add this step each pass and a step of 0 would
            // never end.
            result = Math.max(result, 1);
        }

        return result;
    }

    /**
     * Same estimate as getOptimalDivision, but aligned with MathUtils.alignToValues6Up for the
     * time axis.
     */
    private int getOptimalTimeDivision(int min, int max, int length, int[] baseValues) {
        int diff = max - min;
        int result = 1;

        if(diff != 0) {
            float pixelsPerDot = mPixelsPerCm / DOTS_PER_CM;

            result = Math.round(diff * pixelsPerDot / length);
            result = MathUtils.alignToValues6Up(result, baseValues);
            result = Math.max(result, 1);
        }

        return result;
    }

    /**
     * Marks the current time with two filled triangles pointing inward from the view's left and
     * right edges to the graph edges, at the current time's offset; other orientations draw
     * nothing.
     */
    private void drawCurrentTime(Canvas canvas) {
        Rect b = getBounds();
        Rect graph = getGraphBounds();
        int offset = Math.round(getOffsetForTime(graph, getCurrentTime()));

        switch(mOrientation) {
            case VERTICAL: {
                int linePos = graph.top + offset;

                drawTriangle(canvas,
                        b.left, linePos, graph.left, linePos, mCurrentTimeArrowHeight);
                drawTriangle(canvas,
                        b.right, linePos, graph.right, linePos, mCurrentTimeArrowHeight);
            }
            break;
            default:
        }
    }

    /**
     * Builds a closed triangle with its tip at (x2, y2) and a vertical base of height h at x1,
     * centred on y1, filled with the current-time paint.
     */
    private void drawTriangle(Canvas canvas, int x1, int y1, int x2, int y2, int h) {
        Path p = new Path();
        p.moveTo(x2, y2);
        p.lineTo(x1, y1 - (h >> 1));
        p.lineTo(x1, y1 + (h >> 1));
        p.lineTo(x2, y2);
        canvas.drawPath(p, mCurrentTimePaint);
    }
}
