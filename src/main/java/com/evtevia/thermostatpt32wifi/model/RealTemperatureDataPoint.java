/*
 * Copies a real temperature record into a graph data point whose X is the timestamp and whose Y is
 * the temperature unchanged, so filtered log records can be plotted directly.
 */
package com.evtevia.thermostatpt32wifi.model;

import com.jjoe64.graphview.series.DataPointInterface;
import com.evtevia.elektrobockprotocol.model.RealTemperatureRecord;

/** class wrapper for real temperature record
 */
public class RealTemperatureDataPoint extends RealTemperatureRecord implements DataPointInterface {

    public RealTemperatureDataPoint(RealTemperatureRecord record) {

        super(record.temperature, record.timestamp);
    }

    @Override
    public double getX() {

        return timestamp;
    }

    @Override
    public double getY() {

        return temperature;
    }
}
