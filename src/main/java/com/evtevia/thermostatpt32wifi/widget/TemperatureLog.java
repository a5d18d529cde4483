/*
 * Keeps a copy of temperature log records and a min/max temperature range, which defaults to 0 to
 * 50, and draws from an offscreen bitmap. The bitmap is rebuilt at the new size on every layout
 * change and copied to the screen in onDraw, while the setters only store values and request a
 * redraw.
 */
package com.evtevia.thermostatpt32wifi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evtevia.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class TemperatureLog extends View {
    private static final String TAG = "com.evtevia.thermostatpt32wifi.widget.TemperatureLog";

    /**
     * One log entry: a timestamp plus the set and measured temperatures as ints.
     */
    public static class LogRecord {
        public long mTimestamp;
        public int mSetTemperature;
        public int mRealTemperature;
    }

    private List<LogRecord> mLog;
    private int mMinTemperature;
    private int mMaxTemperature;

    private Bitmap mGraphBitmap;

    public TemperatureLog(Context context) {
        super(context);
        setup();
    }

    public TemperatureLog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TemperatureLog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public List<LogRecord> getLog() {
        return mLog;
    }

    public void setLog(List<LogRecord> log) {
        Log.d(TAG, "setLog()");
        // A null list is ignored and the current records are kept. Otherwise the records are
        // copied into the view's own list, so later changes to the caller's list do not affect it.
        if (log != null) {
            mLog.clear();
            mLog.addAll(log);
            invalidate();
        }
    }

    public int getMinTemperature() {
        return mMinTemperature;
    }

    public void setMinTemperature(int minTemperature) {
        Log.d(TAG, "setMinTemperature()");
        mMinTemperature = minTemperature;
        invalidate();
    }

    public int getMaxTemperature() {
        return mMaxTemperature;
    }

    public void setMaxTemperature(int maxTemperature) {
        Log.d(TAG, "setMaxTemperature()");
        mMaxTemperature = maxTemperature;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw()");
        super.onDraw(canvas);
        // Copies the bitmap built in createGraphBitmap at the view origin without scaling.
        canvas.drawBitmap(mGraphBitmap, 0, 0, null);
    }

    private void setup() {
        Log.d(TAG, "setup");
        mLog = new ArrayList<>();
        mMinTemperature = 0;
        mMaxTemperature = 50;
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Right minus left and bottom minus top give the new width and height, so the
                // bitmap matches the laid-out size.
                createGraphBitmap(right - left, bottom - top);
                invalidate();
            }
        });
    }

    public void createGraphBitmap(int width, int height) {
        Log.d(TAG, "createGraphBitmap");
        // Each dimension is raised to at least 1 because Bitmap.createBitmap rejects a zero width
        // or height.
        mGraphBitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mGraphBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        // Draws a filled circle of radius 100 px at the bitmap centre, for example at (200, 150)
        // for a 400×300 view.
        canvas.drawCircle((float)width/2, (float)height/2, 100, paint);
    }
}
