/*
 * Shows the thermostat's temperature history as a graph, with the measured temperature as a filled
 * gradient area and the set temperature as a thin white line, drawn in a GraphView that is rotated
 * 90 degrees. loadContent first draws whatever the database already holds, then asks the
 * connection for fresh statistics; the broadcast receiver toggles the loading state and redraws
 * when new statistics arrive. loadGraph reads the database on a background thread, stores the
 * resulting TemperatureLog in mLog and hands data points to updateGraph, which replaces the series
 * data and sets the axis bounds. setupGraph needs the measured container size, so it runs from a
 * one-shot global layout listener; its touch listener shows a line and a readout for the touched
 * point, and mHandler hides them five seconds later.
 */
package com.evtevia.thermostatpt32wifi.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.MyLineGraphSeries;
import com.evtevia.elektrobockprotocol.model.RealTemperatureRecord;
import com.evtevia.elektrobockprotocol.model.SetTemperatureRecord;
import com.evtevia.elektrobockprotocol.model.TemperatureRecord;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.model.RealTemperatureDataPoint;
import com.evtevia.thermostatpt32wifi.model.SetTemperatureDataPoint;
import com.evtevia.thermostatpt32wifi.model.TemperatureLog;
import com.evtevia.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GraphActivity extends BaseActivity {
    private static final String TAG = GraphActivity.class.getCanonicalName();

    /**
     * Its measured width and height size the rotated graph in setupGraph.
     */
    private ViewGroup mGraphContainer;
    private GraphView mGraphView;
    private FrameLayout mTouchLine;
    private TextView mBodText;

    /**
     * Null until the first loadGraph task finishes; the label count and the touch readout both
     * read it.
     */
    private TemperatureLog mLog;

    /**
     * Created once and reused: setupGraph re-adds these two series to the view, and updateGraph
     * swaps their data through resetData.
     */
    private final MyLineGraphSeries<RealTemperatureDataPoint> mRealTemperatureSeries
            = new MyLineGraphSeries<>();
    private final MyLineGraphSeries<SetTemperatureDataPoint> mSetTemperatureSeries
            = new MyLineGraphSeries<>();

    /**
     * Start inverted so any real reading replaces them; updateGraph recomputes both from the data
     * with a 3 degree margin.
     */
    private double mMinTemperature = 100.0;
    private double mMaxTemperature = 0.0;
    /**
     * First and last timestamps of the plotted data, set by updateGraph and used as the X bounds.
     */
    private double mMinTimestamp;
    private double mMaxTimestamp;

    /**
     * Created on the thread that builds the activity, so mHideTouchLine runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    //hides the touch line and its text, posted 5 seconds after a touch
    private Runnable mHideTouchLine = new Runnable() {
        @Override
        public void run() {
            mTouchLine.setVisibility(View.GONE);
            mBodText.setVisibility(View.GONE);
        }
    };

    /**
     * Class for listening broadcasts from thermostat connection
     */
    private class BroadcastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver.onReceive(): action: " + action);
            // Only the three actions added in registerBroadcasts reach this receiver; anything
            // else is logged and ignored.
            switch (action) {
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_GET_TEMPERATURE_STATISTICS_STARTED":
                    setLoading(true);
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_GET_TEMPERATURE_STATISTICS_FINISHED":
                    setLoading(false);
                    break;
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_TEMPERATURE_STATISTICS":
                    // The statistics are re-read from the database instead of from the intent.
                    loadGraph();
                    break;
                default:
                    Log.w(TAG, "onReceive(): received unknown broadcast: " + action);
                    break;
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver();

    public static Intent newIntent(Context context) {
        Log.d(TAG, "newIntent()");
        Intent intent = new Intent(context, GraphActivity.class);
        // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
        // stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    public static void start(Context context) {
        Log.d(TAG, "start()");
        Intent intent = newIntent(context);
        context.startActivity(intent);
    }

    @Override
    public void setupLayout() {
        Log.d(TAG, "setupLayout()");
        super.setupLayout();

        mGraphContainer = (ViewGroup) findViewById(R.id.graph_container);
        mGraphView = (GraphView) findViewById(R.id.graph);
        mTouchLine = (FrameLayout) findViewById(R.id.textViews);
        mBodText = (TextView) findViewById(R.id.bodText);
        // Both stay hidden until the first touch on a data point.
        mBodText.setVisibility(View.INVISIBLE);
        mTouchLine.setVisibility(View.INVISIBLE);

        // Width and height are 0 before the first layout pass, so setupGraph waits for it;
        // removing the listener inside the callback makes it run once per registration.
        mGraphContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        setupGraph();
                        mGraphContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    @Override
    public void updateLayout() {
        Log.d(TAG, "updateLayout()");
        super.updateLayout();

        // Registers the same one-shot listener, so the graph is sized again after the next layout
        // pass.
        mGraphContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        setupGraph();
                        mGraphContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    @Override
    public void loadContent() {
        Log.d(TAG, "loadContent()");
        super.loadContent();

        // Stored data is drawn at once; the fetch started on the next line later sends
        // BROADCAST_TEMPERATURE_STATISTICS, which runs loadGraph again with the new records.
        loadGraph();
        mConnection.getTemperatureStatistics();
        updateLayout();
    }

    @Override
    protected void registerBroadcasts() {
        Log.d(TAG, "registerBroadcasts()");
        super.registerBroadcasts();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_GET_TEMPERATURE_STATISTICS_STARTED");
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_GET_TEMPERATURE_STATISTICS_FINISHED");
        intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_TEMPERATURE_STATISTICS");
        // The same mReceiver instance must be passed to unregisterReceiver in
        // unregisterBroadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void unregisterBroadcasts() {
        Log.d(TAG, "unregisterBroadcasts()");
        super.unregisterBroadcasts();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        setActivityIndex(3);
        setLayoutResource(R.layout.graph_activity);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        mAnalytics.sendView(R.string.fa_screen_graph);
    }

    /**
     * Styles both series, lays out the rotated graph and installs the touch readout; it may run
     * more than once, once per layout listener.
     */
    private void setupGraph() {
        final int width = mGraphContainer.getWidth();
        final int height = mGraphContainer.getHeight();
        Log.d(TAG, "setupGraph(): width: " + width + ", height: " + height);

        Paint seriesPaint = new Paint();
        seriesPaint.setColor(Color.parseColor("#80ffffff"));
        mRealTemperatureSeries.setCustomPaint(seriesPaint);
        // Zero thickness plus drawBackground draws the real temperature as a filled area with a
        // gradient from half-transparent to mostly transparent white, without an outline.
        mRealTemperatureSeries.setThickness(0);
        mRealTemperatureSeries.setDrawBackground(true);
        mRealTemperatureSeries.setupGradient(Color.parseColor("#80ffffff"), Color.parseColor("#1affffff"));

        Paint setPaint = new Paint();
        final float density = 1.0f * getResources().getDisplayMetrics().density;
        setPaint.setStyle(Paint.Style.STROKE);
        setPaint.setStrokeWidth(1.0f);
        setPaint.setColor(Color.WHITE);
        mSetTemperatureSeries.setColor(Color.WHITE);
        // Display density gives one density-independent pixel of line width; the int cast
        // truncates, e.g. density 2.0 gives 2 px and 1.5 gives 1 px.
        mSetTemperatureSeries.setThickness((int) density);

        // Clearing first keeps repeated setupGraph calls from adding the same series twice.
        mGraphView.removeAllSeries();
        mGraphView.addSeries(mRealTemperatureSeries);
        mGraphView.addSeries(mSetTemperatureSeries);
        // Width and height are swapped and the view is then rotated, so the time axis runs along
        // the container's height.
        mGraphView.setLayoutParams(new LinearLayout.LayoutParams(height, width));
        mGraphView.setRotation(90f);
        GridLabelRenderer renderer = mGraphView.getGridLabelRenderer();
        renderer.setHighlightZeroLines(true);
        renderer.setHorizontalLabelsVisible(true);
        final int minNumHorizontalLabels = 7;
        // At most seven labels, fewer when the log covers few one-day intervals: 3 intervals give
        // 3 + 1 = 4 labels.
        renderer.setNumHorizontalLabels(
                mLog != null
                        ? Math.min(minNumHorizontalLabels, mLog.getNumIntervals(86400000)+1)
                        : minNumHorizontalLabels);
        renderer.setLabelFormatter(new DateAsXAxisLabelFormatter(this));
        Viewport viewport = mGraphView.getViewport();
        // Manual bounds keep the values set in updateGraph instead of letting the view autoscale.
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        mGraphView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The left padding equals the gap below the plotting area, which after the 90
                // degree rotation sits at the overlay's left edge.
                mTouchLine.setPadding(mGraphView.getHeight() - (mGraphView.getGraphContentTop() + mGraphView.getGraphContentHeight()), 0, 0, 0);
                float y = motionEvent.getY();
                float x = motionEvent.getX();
                RealTemperatureRecord record = mRealTemperatureSeries.findDataPoint(x, y);
                // Touch coordinates are in the graph's own unrotated frame; a point counts only if
                // x lies within the plotting area, with 4 px of slack on the left.
                if (record != null
                        && x >= mGraphView.getGraphContentLeft() - 4
                        && x <= mGraphView.getGraphContentWidth() + mGraphView.getGraphContentLeft()) {
                    // Each accepted touch restarts the five second hide timer.
                    mHandler.removeCallbacks(mHideTouchLine);
                    mHandler.postDelayed(mHideTouchLine, 5000);
                    mTouchLine.setX(0.0f);
                    // The graph's x becomes screen y after rotation, shifted by margin_huge and 4
                    // px: x = 300 with a 32 px margin gives y = 272.
                    mTouchLine.setY(4 + Math.round(x - getResources().getDimension(R.dimen.margin_huge)));
                    mTouchLine.setVisibility(View.VISIBLE);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(record.timestamp);
                    final int month = calendar.get(Calendar.MONTH);
                    final int day = calendar.get(Calendar.DATE);
                    // HOUR is the 12-hour field and MONTH is zero-based; these values only feed
                    // the debug log, while the visible text uses sdf.
                    final int hour = calendar.get(Calendar.HOUR);
                    final int minute = calendar.get(Calendar.MINUTE);

                    SimpleDateFormat sdf = new SimpleDateFormat("d.M 'v' H:mm", Locale.getDefault());
                    float realTemp = mLog.getRealTemperature(record.timestamp);
                    int setTemp = mLog.getSetTemperature(record.timestamp);

                    mBodText.setVisibility(View.VISIBLE);
                    // Set temperatures are in half-degree units: 41 is shown as 20.5 degrees, and
                    // values of 4 or less (2 degrees) show " - ", as do real values of 2 or less.
                    String realTempValue = realTemp > 2 ? String.format(Locale.getDefault(), "%.1f", realTemp) + "\u00B0" : " - ";
                    String setTempValue = setTemp > 4 ? String.format(Locale.getDefault(), "%.1f", setTemp / 2f) + "\u00B0" : " - ";
                    final String text
                            = sdf.format(calendar.getTime())
                            + "\n" + getString(R.string.real_temperature_text, realTempValue)
                            + "\n" + getString(R.string.set_temperature_text, setTempValue);
                    // Uses the container width captured when setupGraph ran.
                    mBodText.setX(width / 3);
                    mBodText.setY(0f);
                    mBodText.setText(text);

                    Log.d(TAG, "onGraphViewTouch() timestamp: " + day + "." + month + ". " + hour + ":" + minute
                            + ", realTemperature: " + mLog.getRealTemperature(record.timestamp)
                            + ", setTemperature: " + mLog.getSetTemperature(record.timestamp) * 0.5f);
                }
                // Returning false leaves the touch unconsumed, so the graph view still receives
                // it.
                return false;
            }
        });
    }

    private void loadGraph() {
        Log.d(TAG, "loadGraph()");
        // The database read runs in doInBackground; the task's fields carry the results to
        // onPostExecute on the UI thread, and separate calls each apply their results in the order
        // they finish.
        new AsyncTask<Void, Void, Void>() {
            private RealTemperatureDataPoint[] mRealTemperatures;
            private SetTemperatureDataPoint[] mSetTemperatures;
            private TemperatureLog mTemperatureLog;

            @Override
            protected Void doInBackground(final Void... voids) {
                Log.d(TAG, "LoadGraphTask.doInBackground()");
                final long now = Calendar.getInstance().getTimeInMillis();
                List<TemperatureRecord> records = mDatabase.getTemperatureStatistics(now);
                // A null result is only logged; it still goes to TemperatureLog.
                if (records == null)
                    Log.e(TAG, "LoadGraphTask.doInBackground(): failed to get temperature statistics records");

                // One hour in milliseconds.
                mTemperatureLog = new TemperatureLog(records, 3600000);

                List<RealTemperatureRecord> reals = mTemperatureLog.getFilteredRealTemperatures();
                List<SetTemperatureRecord> sets = mTemperatureLog.getFilteredSetTemperatures();

                mRealTemperatures = new RealTemperatureDataPoint[reals.size()];
                for (int i = 0; i < reals.size(); i++)
                    mRealTemperatures[i] = new RealTemperatureDataPoint(reals.get(i));

                mSetTemperatures = new SetTemperatureDataPoint[sets.size()];
                for (int i = 0; i < sets.size(); i++)
                    mSetTemperatures[i] = new SetTemperatureDataPoint(sets.get(i));
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                // mLog is set before updateGraph because updateGraph reads it for the label count.
                mLog = mTemperatureLog;
                updateGraph(mRealTemperatures, mSetTemperatures);
            }
        }.execute();
    }

    /**
     * Both series get the new data even when an array is empty; with either one empty the method
     * returns and earlier bounds stay in place.
     */
    private void updateGraph(RealTemperatureDataPoint[] reals, SetTemperatureDataPoint[] sets) {
        Log.d(TAG, "updateGraph()");
        mRealTemperatureSeries.resetData(reals);
        mSetTemperatureSeries.resetData(sets);

        if (sets.length == 0 || reals.length == 0)
            return;

        // First and last elements are taken as the extremes, so both arrays must be in ascending
        // timestamp order.
        mMinTimestamp = Math.min(reals[0].timestamp, sets[0].timestamp);
        mMaxTimestamp = Math.max(reals[reals.length-1].timestamp, sets[sets.length-1].timestamp);

        // Set values are halved to degrees before comparison; readings spanning 18 to 24 degrees
        // end up as 15 and 27 after the margin below.
        mMinTemperature = mMaxTemperature = reals[0].temperature;

        for(final RealTemperatureRecord real : reals) {
            mMinTemperature = Math.min(mMinTemperature, real.temperature);
            mMaxTemperature = Math.max(mMaxTemperature, real.temperature);
        }

        for(final SetTemperatureRecord set : sets) {
            mMinTemperature = Math.min(mMinTemperature, set.temperature * 0.5f);
            mMaxTemperature = Math.max(mMaxTemperature, set.temperature * 0.5f);
        }

        mMaxTemperature += 3.0;
        mMinTemperature -= 3.0;

        //fixed Y bounds, independent of the measured temperatures
        double minYValue = 2.0;
        double maxYValue = 39.0;

        double minXValue = mMinTimestamp;
        double maxXValue = mMaxTimestamp;

        Viewport viewport = mGraphView.getViewport();
        // The same bounds are applied to the viewport and to each series, so the drawn data and
        // the axes share one scale.
        viewport.setMinX(minXValue);
        viewport.setMaxX(maxXValue);
        viewport.setMinY(minYValue);
        viewport.setMaxY(maxYValue);

        GridLabelRenderer renderer = mGraphView.getGridLabelRenderer();
        final int minNumHorizontalLabels = 7;
        // Same label rule as in setupGraph, now with the freshly assigned mLog.
        renderer.setNumHorizontalLabels(
                mLog != null
                        ? Math.min(minNumHorizontalLabels, mLog.getNumIntervals(86400000)+1)
                        : minNumHorizontalLabels);

        mRealTemperatureSeries.setMinX(minXValue);
        mRealTemperatureSeries.setMaxX(maxXValue);
        mRealTemperatureSeries.setMinY(minYValue);
        mRealTemperatureSeries.setMaxY(maxYValue);

        mSetTemperatureSeries.setMinX(minXValue);
        mSetTemperatureSeries.setMaxX(maxXValue);
        mSetTemperatureSeries.setMinY(minYValue);
        mSetTemperatureSeries.setMaxY(maxYValue);
    }

    /**
     * Builds 3600 + 1440 = 5040 synthetic records two minutes apart from the current time onward,
     * then runs the same log and updateGraph steps synchronously on the calling thread.
     */
    private void createTestData() {
        Log.d(TAG, "createTestData()");
        final long long4weeks = System.currentTimeMillis();

        final List<TemperatureRecord> testRecords = new ArrayList<>();
        int logs = 3600+(2*24*30);
        int setTemp = 20*2;
        for(int i=0; i<logs; i++) {

            // Random real values in 20 ± 50, i.e. -30 to 70 degrees.
            float real = (float) (20.0+(Math.random()*100.0-50.0));
            // About a 0.42% chance per record of a new set point between 5 and 35 degrees, stored
            // doubled; it starts at 40, i.e. 20 degrees.
            if(Math.random() < 0.0042)
                setTemp = ((int)Math.round(Math.random() * 30.0 - 15.0) + 20) * 2;

            TemperatureRecord record = new TemperatureRecord(
                    real,
                    setTemp,
                    long4weeks+120000*i
            );
            testRecords.add(record);
        }

        // Replaces mLog directly, as loadGraph's onPostExecute does.
        mLog = new TemperatureLog(testRecords, 3600000);

        List<RealTemperatureRecord> reals = mLog.getFilteredRealTemperatures();
        List<SetTemperatureRecord> sets = mLog.getFilteredSetTemperatures();

        RealTemperatureDataPoint[] realsDataPoints = new RealTemperatureDataPoint[reals.size()];
        for(int i=0; i < reals.size(); i++)
            realsDataPoints[i] = new RealTemperatureDataPoint(reals.get(i));

        SetTemperatureDataPoint[] setsDataPoints = new SetTemperatureDataPoint[sets.size()];
        for(int i=0; i < sets.size(); i++)
            setsDataPoints[i] = new SetTemperatureDataPoint(sets.get(i));

        updateGraph(realsDataPoints, setsDataPoints);
    }
}
