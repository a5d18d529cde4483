/*
 * Keeps a weekly TemperatureProgram and a selected day index, and draws that day as a step graph:
 * each segment becomes a rectangle whose length follows its time span and whose height follows its
 * temperature. The setters for program, day and temperature range all call updateGraph, which
 * rebuilds the cached path. preRenderGraph renders the fill drawable into a bitmap at graph size,
 * and drawGraph paints the path with that bitmap through a shader, so the fill shows only inside
 * the steps. While the view is attached and current time is enabled, a Timer fires every 2 s and
 * posts to the UI thread to update the superclass's current-time marker.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.MathUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TemperatureProgramDayGraphView extends ProgramDayGraphView {
    private static final String TAG = "com.evtevia.pockethome.widget.TemperatureProgramDayGraphView";

    /**
     * Timer period, in milliseconds, between current-time updates.
     */
    private static final int UPDATE_INTERVAL = 2000;

    protected TemperatureProgram mProgram;

    /**
     * Day index into mProgram.days; the timer task compares it with today, mapped so that Monday
     * is 0 and Sunday is 6.
     */
    protected int mDay;

    protected int mMinTemperature;

    protected int mMaxTemperature;

    /**
     * Resource id of the fill drawable; preRenderGraph skips its work only when this is -1.
     */
    protected int mFillDrawable;

    private boolean mIsCurrentTimeEnabled;

    /**
     * Tracks attachment, so setCurrentTimeEnabled starts the timer only while the view is
     * attached.
     */
    private boolean mIsAttachedToWindow;

    protected Bitmap mFillBitmap;

    private final Paint mFillPaint = new Paint();

    /**
     * Cached step-graph path from getGraphPath; drawGraph draws nothing while it is null.
     */
    private Path mGraphPath;

    private final Matrix mFillMatrix = new Matrix();

    private BitmapShader mFillShader;

    private Timer mUpdateTimer;

    public TemperatureProgramDayGraphView(Context context) {
        this(context, null, android.R.style.Widget);
    }

    public TemperatureProgramDayGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Widget);
    }

    public TemperatureProgramDayGraphView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        setup(context, attrs);
    }

    public void setMinTemperature(int min) {
        mMinTemperature = min;

        updateGraph();
    }

    public int getMinTemperature() {
        return mMinTemperature;
    }

    public void setMaxTemperature(int max) {
        mMaxTemperature = max;

        updateGraph();
    }

    public int getMaxTemperature() {
        return mMaxTemperature;
    }

    public void setSegments(TemperatureProgram program, int day) {
        mProgram = program;
        mDay = day;

        updateGraph();
    }

    /**
     * Calls onSizeChanged with the current size and an old size of 0x0, so the size-dependent work
     * is repeated for the new drawable without waiting for a real resize.
     */
    public void setFillDrawable(int drawableId) {
        mFillDrawable = drawableId;

        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public int getFillDrawable() {
        return mFillDrawable;
    }

    public boolean isCurrentTimeEnabled() {
        return mIsCurrentTimeEnabled;
    }

    /**
     * Stops any running timer first, so enabling twice never leaves two timers. Disabling also
     * hides the marker; enabling before attachment leaves the start to onAttachedToWindow.
     */
    public void setCurrentTimeEnabled(boolean enabled) {
        mIsCurrentTimeEnabled = enabled;

        stopUpdates();

        if(mIsCurrentTimeEnabled) {
            if(mIsAttachedToWindow) {
                startUpdates();
            }
        } else {
            setCurrentTimeShown(false);
        }
    }

    /**
     * Maps a temperature to a pixel distance along the temperature axis: the height in horizontal
     * orientation, the width in vertical, and 1 px per degree for any other orientation. The value
     * is first clamped to the range. For example, min 5 and max 35 over 300 px give 10 px per
     * degree, so 20 degrees maps to 150 and 40 degrees to 300.
     */
    protected int getOffsetForTemperature(Rect bounds, int t) {
        int range = mMaxTemperature - mMinTemperature;
        float pixelsPerDegree = 1;

        switch(mOrientation) {
            case HORIZONTAL:
                pixelsPerDegree = bounds.height() / (float) range;
            break;
            case VERTICAL:
                pixelsPerDegree = bounds.width() / (float) range;
            break;
        }

        return Math.round(MathUtils.clamp(t - mMinTemperature, 0, range) * pixelsPerDegree);
    }

    protected void startUpdates() {
        // Creates a new Timer on each call, with the first run immediate (delay 0); every caller
        // stops the previous timer first.
        mUpdateTimer = new Timer();
        mUpdateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, UPDATE_INTERVAL);
    }

    protected void stopUpdates() {
        if(mUpdateTimer != null) {
            // cancel ends the timer, purge drops cancelled tasks, and setting the field to null
            // makes a second call do nothing.
            mUpdateTimer.cancel();
            mUpdateTimer.purge();
            mUpdateTimer = null;
        }
    }

    @Override
    protected void updateGraph() {
        // The path needs the program's days and a measured size; otherwise the previous path is
        // kept and only a redraw is requested.
        if(mProgram != null && mProgram.days != null) {
            if(getWidth() != 0 && getHeight() != 0) {
                mGraphPath = getGraphPath();
            }
        }

        invalidate();
    }

    @Override
    protected void preRenderGraph(Rect graphBounds) {
        // Recycles the old bitmap before a new one replaces it, freeing its pixel memory at once.
        if(mFillDrawable != -1) {
            if(mFillBitmap != null) {
                mFillBitmap.recycle();
                mFillBitmap = null;
            }

            Drawable fill = null;
            // A resource id that can't be found leaves fill null, so the bitmap created below
            // stays fully transparent.
            try {
                fill = getResources().getDrawable(mFillDrawable);
            } catch (Resources.NotFoundException nfe) {
            }

            mFillBitmap = Bitmap.createBitmap(
                    graphBounds.width(), graphBounds.height(), Bitmap.Config.ARGB_8888);
            if(fill != null) {
                Canvas canvas = new Canvas(mFillBitmap);

                fill.setBounds(0, 0, graphBounds.width(), graphBounds.height());
                fill.draw(canvas);
            }

            // CLAMP repeats the edge pixels outside the bitmap instead of tiling it.
            mFillShader = new BitmapShader(mFillBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void drawGraph(Rect graphBounds, Canvas canvas) {
        if(mFillBitmap != null && mFillShader != null && mGraphPath != null) {
            canvas.getMatrix(mFillMatrix);
            mFillMatrix.invert(mFillMatrix);

            // The bitmap was made at graph size, so the scale is 1 unless the bounds have changed
            // since. For example, a 200x100 bitmap under 400x100 bounds gives sx 2 and sy 1.
            float sx = graphBounds.width() / (float) mFillBitmap.getWidth();
            float sy = graphBounds.height() / (float) mFillBitmap.getHeight();

            mFillMatrix.setScale(sx, sy);
            // Moves the bitmap's origin to the graph's top-left corner so that it lines up with
            // the path.
            mFillMatrix.postTranslate(graphBounds.left, graphBounds.top);
            mFillShader.setLocalMatrix(mFillMatrix);

            mFillPaint.setShader(mFillShader);

            canvas.drawPath(mGraphPath, mFillPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mIsAttachedToWindow = true;

        // Clears any leftover timer before starting one, so re-attaching never doubles the
        // updates.
        stopUpdates();
        if(mIsCurrentTimeEnabled) {
            startUpdates();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mIsAttachedToWindow = false;

        // The timer task posts to this view, so it must not run after the view is detached.
        stopUpdates();
    }

    private void setup(Context context, AttributeSet attrs) {
        TypedArray ta;
        int fillDrawableId;

        ta = context.obtainStyledAttributes(attrs, R.styleable.PocketHome);
        if(ta == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        } else {

            // Each setter below triggers its own rebuild; during construction the size is still 0,
            // so no path is built yet.
            fillDrawableId = ta.getResourceId(R.styleable.PocketHome_fillSrc, 0);
            if(fillDrawableId != 0) {
                setFillDrawable(fillDrawableId);
            }

            // The range defaults to 0 and 100 when the attributes are missing.
            setMinTemperature(ta.getInt(R.styleable.PocketHome_min, 0));
            setMaxTemperature(ta.getInt(R.styleable.PocketHome_max, 100));

            ta.recycle();
        }

        // Anti-aliased edges, plus filtered and dithered sampling when drawGraph's matrix scales
        // the fill bitmap.
        mFillPaint.setAntiAlias(true);
        mFillPaint.setFilterBitmap(true);
        mFillPaint.setDither(true);
    }

    /**
     * Builds one rectangle per stretch of the day at a constant temperature; an empty day gives an
     * empty path.
     */
    private Path getGraphPath() {
        Path path = new Path();
        TemperatureProgram.Segment segment;
        TemperatureProgram.Segment next;

        List<TemperatureProgram.Segment> day = mProgram.days.get(mDay);
        if(day.size() == 0) {
            return path;
        }

        Rect b = getGraphBounds();
        // The stretch before the first segment keeps the previous day's final temperature; (mDay +
        // 6) % 7 wraps around, so day 0 takes day 6.
        int lastTemperature = mProgram.getDayEndTemperature((mDay + 6) % 7);
        int x;
        int y;
        int x2;
        int y2;
        int left = b.left;
        int top;
        int bottom;

        switch(mOrientation) {
            // In horizontal orientation, time runs left to right and temperature rises from the
            // bottom, so each rectangle stands on b.bottom.
            case HORIZONTAL:
                y = b.bottom - getOffsetForTemperature(b, lastTemperature);
                x = b.left + Math.round(getOffsetForTime(b, day.get(0).time));
                bottom = b.bottom;

                //add first part of graph (from start of the day to the first segment)
                if(left != x && y != bottom) {
                    path.addRect(left, y, x, bottom, Path.Direction.CW);
                }

                for(int i = 0; i < day.size(); i++) {
                    segment = day.get(i);
                    next = i < day.size() - 1 ? day.get(i + 1) : null;
                    int fromTime = segment.time;
                    // The last segment runs to the end of the time axis, mMaxTime.
                    int toTime = (next != null) ? next.time : mMaxTime;

                    // Clamping keeps out-of-range times at the graph edges; a segment lying wholly
                    // outside collapses to zero length and is skipped.
                    fromTime = MathUtils.clamp(fromTime, mMinTime, mMaxTime);
                    toTime = MathUtils.clamp(toTime, mMinTime, mMaxTime);

                    if(fromTime != toTime) {
                        x = b.left + Math.round(getOffsetForTime(b, fromTime));
                        y = b.bottom - getOffsetForTemperature(b, segment.temperature);
                        x2 = b.left + Math.round(getOffsetForTime(b, toTime));
                        y2 = b.bottom;

                        //add next part of graph
                        if (x != x2 && y != y2) {
                            path.addRect(x, y, x2, y2, Path.Direction.CW);
                        }
                    }
                }
            break;
            // In vertical orientation, time runs downward from b.top and temperature grows
            // rightward, so each rectangle starts at b.left.
            case VERTICAL:
            default:
                left = b.left;
                top = b.top;
                x = b.left + getOffsetForTemperature(b, lastTemperature);
                y = b.top + Math.round(getOffsetForTime(b, day.get(0).time));

                //add first part of graph (from start of the day to the first segment)
                if(left != x && top != y) {
                    path.addRect(left, top, x, y, Path.Direction.CW);
                }

                for(int i = 0; i < day.size(); i++) {
                    segment = day.get(i);
                    next = i < day.size() - 1 ? day.get(i + 1) : null;
                    int fromTime = segment.time;
                    int toTime = (next != null) ? next.time : mMaxTime;

                    fromTime = MathUtils.clamp(fromTime, mMinTime, mMaxTime);
                    toTime = MathUtils.clamp(toTime, mMinTime, mMaxTime);

                    if(fromTime != toTime) {
                        x = b.left;
                        y = b.top + Math.round(getOffsetForTime(b, fromTime));
                        x2 = b.left + getOffsetForTemperature(b, segment.temperature);
                        y2 = b.top + Math.round(getOffsetForTime(b, toTime));

                        // Skips degenerate rectangles, such as one for a temperature at or below
                        // the minimum, whose offset is 0.
                        if(x != x2 && y != y2) {
                            path.addRect(x, y, x2, y2, Path.Direction.CW);
                        }
                    }
                }
            break;
        }

        return path;
    }

    /**
     * Runs on the Timer thread and only posts, so the calendar read and the view updates happen on
     * the UI thread.
     */
    private class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    Calendar c = Calendar.getInstance();

                    // Calendar's DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so adding 5 modulo
                    // 7 gives Monday 0 through Sunday 6.
                    int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    if(mDay == day) {
                        int hour = c.get(Calendar.HOUR_OF_DAY);
                        int minute = c.get(Calendar.MINUTE);
                        int second = c.get(Calendar.SECOND);

                        // Time in units of 6 per hour, one per 10 minutes; for example, 14:30:00
                        // gives 84 + 3 = 87.
                        float currentTime = hour * 6 + minute * 0.1f + second * (0.1f / 60);

                        setCurrentTime(currentTime);
                        setCurrentTimeShown(true);
                    } else {
                        setCurrentTimeShown(false);
                    }
                }
            });
        }
    }
}
