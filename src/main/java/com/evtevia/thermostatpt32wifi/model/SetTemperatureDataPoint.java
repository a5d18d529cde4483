/*
 * Copies a set temperature record into a graph data point keyed by timestamp, scaling the stored
 * value for plotting.
 */
package com.evtevia.thermostatpt32wifi.model;

import com.jjoe64.graphview.series.DataPointInterface;
import com.evtevia.elektrobockprotocol.model.SetTemperatureRecord;

/** class wrapper for set temperature record
 */
public class SetTemperatureDataPoint extends SetTemperatureRecord implements DataPointInterface {

    public SetTemperatureDataPoint(SetTemperatureRecord record) {

        super(record.temperature, record.timestamp);
    }

    @Override
    public double getX() {

        return timestamp;
    }

    @Override
    public double getY() {

        // Halves the stored value, so 43 plots as 21.5. With TemperatureLog's clamp of 4 to 78,
        // this gives 2 to 39, the same range as real temperatures.
        return temperature * 0.5f;
    }
}
