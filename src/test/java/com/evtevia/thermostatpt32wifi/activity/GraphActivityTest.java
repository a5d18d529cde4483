/*
 * Tests the graph screen's temperature statistics. Records are fetched from a ThermostatStandIn,
 * stored through DatabaseHelper, filtered by TemperatureLog at an hourly interval, and drawn by
 * GraphView as a real-temperature series and a set-temperature series. The tests compare what is
 * stored with the device's records and what is drawn with the filtered log. They check that a
 * later fetch asks only for the newer records, and that a stored record reaches the database file.
 * A Host is created for each test instance, and tearDown disconnects and closes any device a test
 * started.
 */
package com.evtevia.thermostatpt32wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.evtevia.elektrobockprotocol.model.RealTemperatureRecord;
import com.evtevia.elektrobockprotocol.model.SetTemperatureRecord;
import com.evtevia.elektrobockprotocol.model.TemperatureRecord;
import com.evtevia.thermostatpt32wifi.Host;
import com.evtevia.thermostatpt32wifi.R;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.database.DatabaseHelper;
import com.evtevia.thermostatpt32wifi.database.TemperatureStatisticsTable;
import com.evtevia.thermostatpt32wifi.model.TemperatureLog;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.MyLineGraphSeries;
import com.jjoe64.graphview.series.Series;

import device.ThermostatStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** J7: the device's temperature statistics fetched, stored, filtered and drawn as two lines. */
@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {
    private static final long TIMEOUT = 60_000;
    /**
     * Milliseconds in one hour and in 7 days, the span of records the app keeps.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private static final long WEEK = 7 * 24 * HOUR;

    /**
     * JUnit builds a new instance for every test, so each test gets its own Host.
     */
    private final Host mHost = new Host();
    private final DatabaseHelper mDatabase = ThermostatPT32WiFi.getDatabase();
    private ThermostatStandIn mDevice;

    @After
    public void tearDown() throws Exception {
        mHost.disconnect();
        if (mDevice != null) {
            mDevice.close();
        }
    }

    @Test
    public void recordsOfTheLastWeekAreStoredAndDrawnAsRealAndSetTemperature() throws Exception {
        long now = System.currentTimeMillis();
        mDevice = ThermostatStandIn.start(0, "elbock");
        mDevice.addRecord(now - WEEK - HOUR, 44, 25.5f);    // older than a week: dropped
        mDevice.addRecord(now + HOUR, 44, 25.5f);           // in the future: dropped
        mHost.connect(Robolectric.buildActivity(SettingsActivity.class).setup().get(), mDevice);

        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        assertEquals(View.VISIBLE, graph.findViewById(R.id.graph_radio_button).getVisibility());
        GraphView view = (GraphView) graph.findViewById(R.id.graph);
        List<Series> series = view.getSeries();
        // The wait ends only when storage, both series and the filtered real line all agree in
        // size, since the fetch and the drawing finish at different times.
        assertTrue(mHost.waitFor(() -> stored().size() == kept(now).size() && series.size() == 2
                && points(series.get(0)).size() == new TemperatureLog(stored(), 3600000).getFilteredRealTemperatures().size(), TIMEOUT));

        assertStoredAreTheDevices(kept(now));
        // 3600000 ms = one hour, the same interval the screen is checked against.
        TemperatureLog log = new TemperatureLog(stored(), 3600000);
        List<DataPointInterface> reals = points(series.get(0));
        List<DataPointInterface> sets = points(series.get(1));
        assertEquals(log.getFilteredSetTemperatures().size(), sets.size());
        // At least 3 × 24 = 72 hourly points, i.e. three days of real temperatures.
        assertTrue(reals.size() >= 3 * 24);
        for (int i = 0; i < reals.size(); i++) {
            RealTemperatureRecord real = log.getFilteredRealTemperatures().get(i);
            assertEquals(real.timestamp, reals.get(i).getX(), 0);
            assertEquals(real.temperature, reals.get(i).getY(), 0.001);
        }
        for (int i = 0; i < sets.size(); i++) {
            SetTemperatureRecord set = log.getFilteredSetTemperatures().get(i);
            assertEquals(set.timestamp, sets.get(i).getX(), 0);
            // Set values are drawn at half their stored value; for example, 44 is drawn at 22.0.
            assertEquals(set.temperature * 0.5, sets.get(i).getY(), 0.001);
        }

        // the set line leaves the axis by a vertical step up to its first value
        List<RectF> lines = lines(view, series.get(1));
        assertEquals(lines.get(0).right, lines.get(1).left, 0);
        assertEquals(lines.get(0).right, lines.get(1).right, 0);
        assertEquals(lines.get(0).bottom, lines.get(1).bottom, 0);
    }

    @Test
    public void aLogGivenANewIntervalFiltersTheRecordsWithIt() {
        List<TemperatureRecord> records = new ArrayList<>();
        // 48 records every half hour cover 24 hours.
        for (int i = 0; i < 48; i++) {
            records.add(new TemperatureRecord(21.5f, 44, i * HOUR / 2));
        }
        TemperatureLog log = new TemperatureLog(records, 3600000);

        // A new interval of 2 h (7200000 ms) must replace the first one; neighbouring filtered
        // points are then 2 h apart.
        log.setLog(records, 7200000);
        List<RealTemperatureRecord> reals = log.getFilteredRealTemperatures();
        assertEquals(2 * HOUR, reals.get(1).timestamp - reals.get(0).timestamp);
    }

    @Test
    public void theDatabaseFileHoldsTheStoredRecords() {
        assertTrue(mDatabase.setTemperatureStatistics(List.of(new TemperatureRecord(21.5f, 44, System.currentTimeMillis()))));

        // Opening the file read-only through a separate connection shows that the row reached the
        // database file itself.
        try (SQLiteDatabase file = SQLiteDatabase.openDatabase(mDatabase.getDatabaseFile().getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(1, DatabaseUtils.queryNumEntries(file, TemperatureStatisticsTable.TABLE_NAME));
        }
    }

    @Test
    public void aLaterFetchAsksOnlyForTheRecordsNewerThanTheLastStored() throws Exception {
        mDevice = ThermostatStandIn.start(0, "elbock");
        mHost.connect(Robolectric.buildActivity(SettingsActivity.class).setup().get(), mDevice);
        // an earlier fetch stored all but the newest 30 records
        List<ThermostatStandIn.Record> held = mDevice.getRecords();
        List<TemperatureRecord> earlier = new ArrayList<>();
        // Stores all but the device's newest 30 records, as an earlier fetch would have left them.
        for (ThermostatStandIn.Record record : held.subList(0, held.size() - 30)) {
            earlier.add(new TemperatureRecord(record.roomTemperature(), record.setTemperature(), record.time()));
        }
        assertTrue(mDatabase.setTemperatureStatistics(earlier));

        Robolectric.buildActivity(GraphActivity.class).setup();
        // Done once the newest stored timestamp has reached the device's newest record.
        assertTrue(mHost.waitFor(() -> last(stored()) >= held.get(held.size() - 1).time(), TIMEOUT));

        List<byte[]> requests = mDevice.getRequests("GetTemperatureStatistics");
        assertTrue(requests.size() > 0);
        for (byte[] request : requests) {
            // The count is the request's bytes 3 to 5, read as a big-endian 24-bit number; for
            // example, 00 00 1E gives 30.
            int count = ((request[3] & 0xFF) << 16) | ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
            // 30, or 31 when the device took a record in the meantime
            assertTrue("asked for " + count, count == 30 || count == 31);
        }
        List<ThermostatStandIn.Record> device = mDevice.getRecords();
        // Compares only the device records up to the last stored time, since the device may have
        // added records after the fetch.
        assertStoredAreTheDevices(device.subList(0, (int) device.stream().filter(r -> r.time() <= last(stored())).count()));
    }

    /** Every record stored, future ones included. */
    private List<TemperatureRecord> stored() {
        // Long.MAX_VALUE as the upper bound leaves no record out.
        return mDatabase.getTemperatureStatistics(Long.MAX_VALUE);
    }

    private static long last(List<TemperatureRecord> records) {
        // 0 for an empty list, so any device record counts as newer.
        return records.isEmpty() ? 0 : records.get(records.size() - 1).getTimestamp();
    }

    /** the device's records that are neither older than a week nor in the future */
    private List<ThermostatStandIn.Record> kept(long now) {
        List<ThermostatStandIn.Record> kept = new ArrayList<>(mDevice.getRecords());
        // Cut-offs: a week before now, and half an hour after now, so the record an hour in the
        // future is dropped.
        kept.removeIf(record -> record.time() < now - WEEK || record.time() > now + HOUR / 2);
        return kept;
    }

    private void assertStoredAreTheDevices(List<ThermostatStandIn.Record> expected) {
        List<TemperatureRecord> stored = stored();
        assertEquals(expected.size(), stored.size());
        for (int i = 0; i < stored.size(); i++) {
            assertEquals(expected.get(i).time(), stored.get(i).getTimestamp());
            assertEquals(expected.get(i).setTemperature(), stored.get(i).getSetTemperature());
            assertEquals(expected.get(i).roomTemperature(), stored.get(i).getRealTemperature(), 0.01);
        }
    }

    /** The bounds of each line that the series draws. */
    private static List<RectF> lines(GraphView view, Series series) {
        List<RectF> lines = new ArrayList<>();
        ((MyLineGraphSeries<?>) series).draw(view, new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                lines.add(bounds);
            }
        }, false);
        return lines;
    }

    private static List<DataPointInterface> points(Series series) {
        List<DataPointInterface> points = new ArrayList<>();
        // An infinite x range returns every point in the series.
        Iterator<DataPointInterface> values = series.getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        values.forEachRemaining(points::add);
        return points;
    }
}
