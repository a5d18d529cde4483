/*
 * Draws one day of a switched output's on/off program as two filled shapes over the time axis
 * supplied by ProgramDayGraphView, and when enabled it marks the current time of day. setSegments
 * stores the program and day index and calls updateGraph. updateGraph rebuilds an "on" path from
 * the day's segments and an "off" path from the gaps between them, using the end states of the
 * previous and current day for the strips before the first and after the last segment.
 * preRenderGraph renders the two fill drawables into bitmaps the size of the graph canvas, and
 * drawGraph paints each path with a bitmap shader scaled onto that canvas. A java.util.Timer runs
 * only while the view is attached and current time is enabled, and it posts a refresh to the UI
 * thread every ten seconds.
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
import android.util.AttributeSet;

import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.DrawableUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SwitchedOutputProgramDayGraphView extends ProgramDayGraphView {
    private static final String TAG = "com.evtevia.pockethome.widget.SwitchedOutputProgramDayGraphView";

    /**
     * Period of the current-time refresh timer in milliseconds, which is ten seconds.
     */
    private static final int UPDATE_INTERVAL = 10000;

    protected SwitchedOutputProgram mProgram;
    /**
     * Day index into mProgram.days. The previous day is taken as (mDay + 6) % 7, so indices wrap
     * over 0 to 6, and the timer task treats 0 as Monday.
     */
    protected int mDay;

    /**
     * Drawable resource ID for the "on" fill. A value of 0 means none, in which case
     * preRenderGraph builds no on bitmap and drawGraph paints no on area.
     */
    protected int mOnFillDrawable;
    protected Bitmap mOnFillBitmap;
    private Shader mOnFillShader;
    private Path mOnGraphPath;

    protected int mOffFillDrawable;
    protected Bitmap mOffFillBitmap;
    private Shader mOffFillShader;
    private Path mOffGraphPath;

    /**
     * Shared by both fill passes in drawGraph. Only its shader is swapped between the on and off
     * paths, so the anti-alias, filter and dither flags set in setup apply to both.
     */
    private final Paint mFillPaint = new Paint();
    private final Matrix mFillMatrix = new Matrix();

    /**
     * The current time is shown only when this flag and mIsAttachedToWindow are both true, and the
     * two are checked together in setCurrentTimeEnabled and onAttachedToWindow.
     */
    private boolean mIsCurrentTimeEnabled;
    private boolean mIsAttachedToWindow;
    private Timer mUpdateTimer;

    public SwitchedOutputProgramDayGraphView(Context context) {
        this(context, null, android.R.style.Widget);
    }

    public SwitchedOutputProgramDayGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Widget);
    }

    public SwitchedOutputProgramDayGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    /**
     * The paths are built at once if the view already has a size and a program with days;
     * otherwise updateGraph only invalidates.
     */
    public void setSegments(SwitchedOutputProgram switchedOutputProgram, int day) {
        mProgram = switchedOutputProgram;
        mDay = day;

        updateGraph();
    }

    public void setOnFillDrawable(int onFillDrawable) {
        mOnFillDrawable = onFillDrawable;

        // Re-enters onSizeChanged with the current width and height, so the new resource ID is
        // handled as if the view had been resized.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public int getOnFillDrawable() {
        return mOnFillDrawable;
    }

    public void setOffFillDrawable(int offFillDrawable) {
        mOffFillDrawable = offFillDrawable;

        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public int getOffFillDrawable() {
        return mOffFillDrawable;
    }

    public boolean isCurrentTimeEnabled() {
        return mIsCurrentTimeEnabled;
    }

    public void setCurrentTimeEnabled(boolean currentTimeEnabled) {
        mIsCurrentTimeEnabled = currentTimeEnabled;

        // Any running timer is stopped first, so toggling the flag repeatedly never leaves two
        // timers posting updates. A new timer starts only if the view is attached; otherwise
        // onAttachedToWindow starts it later.
        stopUpdates();
        if (mIsCurrentTimeEnabled) {
            if (mIsAttachedToWindow) {
                startUpdates();
            }
        } else {
            // Disabling also hides the marker at once, since no further timer ticks will arrive to
            // update it.
            setCurrentTimeShown(false);
        }
    }

    protected void startUpdates() {
        mUpdateTimer = new Timer();
        // A zero initial delay makes the first tick run immediately, so the marker appears without
        // waiting ten seconds. Fixed-rate scheduling then repeats every UPDATE_INTERVAL ms on the
        // timer's own thread.
        mUpdateTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0L, UPDATE_INTERVAL);
    }

    protected void stopUpdates() {
        if (mUpdateTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // startUpdates always creates a fresh one. The purge call drops the cancelled task
            // from the queue.
            mUpdateTimer.cancel();
            mUpdateTimer.purge();
            mUpdateTimer = null;
        }
    }

    @Override
    protected void updateGraph() {
        // Without a program, day data or a laid-out size there is nothing to map onto pixels. In
        // that case the previous paths are kept as they are and only a redraw is requested.
        if (mProgram == null || mProgram.days == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }

        // Both paths come from the same day's segments and together cover the span from mMinTime
        // to mMaxTime. The on path covers each segment and the off path covers the gaps and outer
        // strips.
        mOnGraphPath = getOnGraphPath();
        mOffGraphPath = getOffGraphPath();

        invalidate();
    }

    @Override
    protected void preRenderGraph(Rect canvasSize) {
        Resources res = getResources();

        // Each fill is re-rendered at the current canvas size, and the previous bitmap is recycled
        // first to free its pixel memory before a full-canvas replacement is allocated. A zero
        // resource ID leaves any old bitmap and shader in place.
        if (mOnFillDrawable != 0) {
            if (mOnFillBitmap != null) {
                mOnFillBitmap.recycle();
                mOnFillBitmap = null;
            }
            mOnFillBitmap = DrawableUtils.drawableToBitmap(res, mOnFillDrawable, canvasSize.width(), canvasSize.height());
            // CLAMP stretches the bitmap's edge pixels over any area outside it instead of tiling
            // the image.
            mOnFillShader = new BitmapShader(mOnFillBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }

        if (mOffFillDrawable != 0) {
            if (mOffFillBitmap != null) {
                mOffFillBitmap.recycle();
                mOffFillBitmap = null;
            }
            mOffFillBitmap = DrawableUtils.drawableToBitmap(res, mOffFillDrawable, canvasSize.width(), canvasSize.height());
            mOffFillShader = new BitmapShader(mOffFillBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void drawGraph(Rect canvasSize, Canvas canvas) {
        // The on fill is drawn only when the bitmap, its shader and the path all exist, so nothing
        // is painted until both preRenderGraph and updateGraph have produced them.
        if (mOnFillBitmap != null && mOnFillShader != null && mOnGraphPath != null) {
            canvas.getMatrix(mFillMatrix);
            mFillMatrix.invert(mFillMatrix);
            // The shader matrix maps bitmap pixels onto the graph canvas rectangle: it scales by
            // canvas size over bitmap size, then translates to the rectangle's top-left corner.
            // For example, a 300×100 bitmap on a 600×200 canvas at (10, 20) gives scale 2 and
            // offset (10, 20).
            float xScale = (float) canvasSize.width() / (float) mOnFillBitmap.getWidth();
            float yScale = (float) canvasSize.height() / (float) mOnFillBitmap.getHeight();
            mFillMatrix.setScale(xScale, yScale);
            mFillMatrix.postTranslate(canvasSize.left, canvasSize.top);
            mOnFillShader.setLocalMatrix(mFillMatrix);

            mFillPaint.setShader(mOnFillShader);
            canvas.drawPath(mOnGraphPath, mFillPaint);
        }

        // The off fill is painted after the on fill with the same paint and matrix objects. Each
        // pass sets its own shader and local matrix before drawing.
        if (mOffFillBitmap != null && mOffFillShader != null && mOffGraphPath != null) {
            canvas.getMatrix(mFillMatrix);
            mFillMatrix.invert(mFillMatrix);
            float xScale = (float) canvasSize.width() / (float) mOffFillBitmap.getWidth();
            float yScale = (float) canvasSize.height() / (float) mOffFillBitmap.getHeight();
            mFillMatrix.setScale(xScale, yScale);
            mFillMatrix.postTranslate(canvasSize.left, canvasSize.top);
            mOffFillShader.setLocalMatrix(mFillMatrix);

            mFillPaint.setShader(mOffFillShader);
            canvas.drawPath(mOffGraphPath, mFillPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Recorded so that setCurrentTimeEnabled can tell whether it may start the timer
        // immediately.
        mIsAttachedToWindow = true;

        // Stopping before starting keeps at most one timer alive if the view is attached again
        // while a timer still exists.
        stopUpdates();
        if (mIsCurrentTimeEnabled) {
            startUpdates();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mIsAttachedToWindow = false;

        // Stopping on detach means no ticks post to a view that is off screen. The timer restarts
        // on the next attach if current time is still enabled.
        stopUpdates();
    }

    private void setup(Context context, AttributeSet attrs) {
        // Reads the onFillSrc and offFillSrc attributes. A missing attribute yields resource ID 0
        // and leaves that fill unset, and the TypedArray is recycled once both are read.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PocketHome);
        if (arr == null) {
            Log.e(TAG, "setup(): failed to obtain styled attributes");
        } else {
            int onFillDrawable = arr.getResourceId(R.styleable.PocketHome_onFillSrc, 0);
            if (onFillDrawable != 0) {
                setOnFillDrawable(onFillDrawable);
            }

            int offFillDrawable = arr.getResourceId(R.styleable.PocketHome_offFillSrc, 0);
            if (offFillDrawable != 0) {
                setOffFillDrawable(offFillDrawable);
            }
            arr.recycle();
        }

        // Smooths path edges and bitmap sampling when the scaled fill bitmaps are drawn.
        mFillPaint.setAntiAlias(true);
        mFillPaint.setFilterBitmap(true);
        mFillPaint.setDither(true);
    }

    private Path getOnGraphPath() {
        Path graphPath = new Path();

        // These are the segments of the selected day, each an on interval from onTime to offTime
        // in the same units as mMinTime and mMaxTime. An empty list yields an empty path whatever
        // the end states are.
        List<SwitchedOutputProgram.Segment> segments = mProgram.days.get(mDay);
        if (segments.size() == 0) {
            return graphPath;
        }

        boolean dayEndState = mProgram.getDayEndState(mDay);
        // This is the end state of the day before. For mDay 0 the index is (0 + 6) % 7 = 6, so the
        // first day wraps to the last.
        boolean prevDayEndState = mProgram.getDayEndState((mDay + 6) % 7);

        Rect bounds = getGraphBounds();
        switch (mOrientation) {
            case HORIZONTAL: {
                // Pixels per time unit along the width. For example, a 288 px wide graph with
                // mMinTime 0 and mMaxTime 144 gives 2 px per unit, so a segment from 36 to 54
                // covers x from left + 72 to left + 108.
                float timeBarSize = (float) bounds.width() / (float) (mMaxTime - mMinTime);

                // The leading and trailing strips are added only on the first and last iteration.
                // With a single segment, both can be added in the same pass.
                for (int i = 0; i < segments.size(); i++) {
                    SwitchedOutputProgram.Segment segment = segments.get(i);

                    // If first in day and previous day ended in on state,
                    // draw on area from the start of the graph till start of first segment
                    if (i == 0 && prevDayEndState) {
                        int l = bounds.left;
                        int t = bounds.top;
                        int r = bounds.left + Math.round(Math.min(segment.onTime - mMinTime, mMaxTime) * timeBarSize);
                        int b = bounds.bottom;

                        // Zero-width rectangles are skipped, such as when the first segment starts
                        // exactly at the graph start.
                        if (l != r) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    }

                    // If last segment in day and that day ended in on state,
                    // draw on area from the end of the last segment till end of the graph
                    if (i == segments.size() - 1 && dayEndState) {
                        int l = bounds.left + Math.round(Math.max(segment.offTime - mMinTime, 0) * timeBarSize);
                        int t = bounds.top;
                        int r = bounds.right;
                        int b = bounds.bottom;

                        if (l != r) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    }

                    // Draw rect from current segment
                    int l = bounds.left + Math.round(Math.max(segment.onTime - mMinTime, 0) * timeBarSize);
                    int t = bounds.top;
                    int r = bounds.left + Math.round(Math.max(segment.offTime - mMinTime, 0) * timeBarSize);
                    int b = bounds.bottom;

                    if (l != r) {
                        graphPath.addRect(l, t, r, b, Path.Direction.CW);
                    }
                }
                break;
            }
            default: {
                // Vertical layout uses the same mapping as the horizontal case, but time runs down
                // the height from bounds.top and every rectangle spans the full width.
                float timeBarSize = (float) bounds.height() / (float) (mMaxTime - mMinTime);

                for (int i = 0; i < segments.size(); i++) {
                    SwitchedOutputProgram.Segment segment = segments.get(i);

                    // If first in day and previous day ended in on state,
                    // draw on area from the start of the graph till start of first segment
                    if (i == 0 && prevDayEndState) {
                        int l = bounds.left;
                        int t = bounds.top;
                        int r = bounds.right;
                        int b = bounds.top + Math.round(Math.min(segment.onTime - mMinTime, mMaxTime) * timeBarSize);

                        // Here a zero-height rectangle is the empty case, so the comparison is on
                        // t and b.
                        if (t != b) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    }

                    // If last segment in day and that day ended in on state,
                    // draw on area from the end of the last segment till end of the graph
                    if (i == segments.size() - 1 && dayEndState) {
                        int l = bounds.left;
                        int t = bounds.top + Math.round(Math.max(segment.offTime - mMinTime, 0) * timeBarSize);
                        int r = bounds.right;
                        int b = bounds.bottom;

                        if (t != b) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    }

                    // Draw rect from current segment
                    int l = bounds.left;
                    int t = bounds.top + Math.round(Math.max(segment.onTime - mMinTime, 0) * timeBarSize);
                    int r = bounds.right;
                    int b = bounds.top + Math.round(Math.min(segment.offTime - mMinTime, mMaxTime) * timeBarSize);

                    if (t != b) {
                        graphPath.addRect(l, t, r, b, Path.Direction.CW);
                    }
                }
                break;
            }
        }

        return graphPath;
    }

    private Path getOffGraphPath() {
        Path graphPath = new Path();

        // Builds the complement of the on path from three parts: the strip before the first
        // segment when the previous day ended off, the gaps between consecutive segments, and the
        // strip after the last segment when this day ends off.
        List<SwitchedOutputProgram.Segment> segments = mProgram.days.get(mDay);
        if (segments.size() == 0) {
            return graphPath;
        }

        boolean dayEndState = mProgram.getDayEndState(mDay);
        boolean prevDayEndState = mProgram.getDayEndState((mDay + 6) % 7);

        Rect bounds = getGraphBounds();
        switch (mOrientation) {
            case HORIZONTAL: {
                float timeBarSize = (float) bounds.width() / (float) (mMaxTime - mMinTime);

                for (int i = 0; i < segments.size(); i++) {
                    SwitchedOutputProgram.Segment segment = segments.get(i);

                    // If first in day and previous day ended in off state,
                    // draw off area from the start of the graph till start of first segment
                    if (i == 0 && !prevDayEndState) {
                        int l = bounds.left;
                        int t = bounds.top;
                        int r = bounds.left + Math.round(Math.min(segment.onTime - mMinTime, mMaxTime) * timeBarSize);
                        int b = bounds.bottom;

                        if (l != r) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    }

                    // For every segment but the last, the off area runs from its offTime to the
                    // next segment's onTime. Only the last segment can add the trailing strip, and
                    // only when the day ends off.
                    if (i < (segments.size() - 1)) {
                        // Draw rect from end of current segment till next segment
                        SwitchedOutputProgram.Segment nextSegment = segments.get(i + 1);

                        int l = bounds.left + Math.round(Math.max(segment.offTime - mMinTime, 0) * timeBarSize);
                        int t = bounds.top;
                        int r = bounds.left + Math.round(Math.min(nextSegment.onTime - mMinTime, mMaxTime) * timeBarSize);
                        int b = bounds.bottom;

                        if (l != r) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    } else if (!dayEndState) {
                        // Draw rect from the end of the segment till the end of the graph,
                        // if current state of day ends in off and segment is last
                        int l = bounds.left + Math.round(Math.max(segment.offTime - mMinTime, 0) * timeBarSize);
                        int t = bounds.top;
                        int r = bounds.right;
                        int b = bounds.bottom;

                        if (l != r) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    }
                }
                break;
            }
            default: {
                // Vertical variant of the same three off-area cases, measured along the height.
                float timeBarSize = (float) bounds.height() / (float) (mMaxTime - mMinTime);

                for (int i = 0; i < segments.size(); i++) {
                    SwitchedOutputProgram.Segment segment = segments.get(i);

                    // If first in day and previous day ended in off state,
                    // draw off area from the start of the graph till start of first segment
                    if (i == 0 && !prevDayEndState) {
                        int l = bounds.left;
                        int t = bounds.top;
                        int r = bounds.right;
                        int b = bounds.top + Math.round(Math.min(segment.onTime - mMinTime, mMaxTime) * timeBarSize);

                        if (t != b) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    }

                    if (i < segments.size() - 1) {
                        // Draw rect from end of current segment till next segment
                        SwitchedOutputProgram.Segment nextSegment = segments.get(i + 1);

                        int l = bounds.left;
                        int t = bounds.top + Math.round(Math.max(segment.offTime - mMinTime, 0) * timeBarSize);
                        int r = bounds.right;
                        int b = bounds.top + Math.round(Math.min(nextSegment.onTime - mMinTime, mMaxTime) * timeBarSize);

                        if (t != b) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    } else if (!dayEndState) {
                        // Draw rect from the end of the segment till the end of the graph,
                        // if current state of day ends in off and segment is last
                        int l = bounds.left;
                        int t = bounds.top + Math.round(Math.max(segment.offTime - mMinTime, 0) * timeBarSize);
                        int r = bounds.right;
                        int b = bounds.bottom;

                        if (t != b) {
                            graphPath.addRect(l, t, r, b, Path.Direction.CW);
                        }
                    }
                }
                break;
            }
        }

        return graphPath;
    }

    /**
     * Runs on the Timer's background thread. Its work is posted to the view, so the calendar
     * reading and marker updates happen on the UI thread.
     */
    private class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    // Converts Calendar's numbering, where Sunday is 1 and Saturday is 7, into the
                    // program's day index. Monday (2) gives (2 + 5) % 7 = 0 and Sunday (1) gives
                    // 6, and the marker is shown only when the displayed day is today.
                    int dayType = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    if (mDay == dayType) {
                        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                        int currentMinute = calendar.get(Calendar.MINUTE);
                        int currentSecond = calendar.get(Calendar.SECOND);
                        // Time of day in 10-minute units
                        float currentTime = currentHour * 6.0f +
                                currentMinute * 0.1f +
                                currentSecond * 0.0016667f;
                        // The factor 0.0016667 is about 1/600, one second in 10-minute units. For
                        // example, 13:30:00 gives 13 × 6 + 30 × 0.1 = 81.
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
