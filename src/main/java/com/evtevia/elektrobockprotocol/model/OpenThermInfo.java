/*
 * Holds one snapshot of boiler readings as plain public fields for callers to fill and read.
 * Heating mode and PWH start time have initial values, so toString prints them even before they
 * are set. Temperatures are whole degrees except the outside reading, which is a float, and each
 * error flag sits next to the value it qualifies.
 */
package com.evtevia.elektrobockprotocol.model;

import java.io.Serializable;

public class OpenThermInfo implements Serializable {
    private static final long serialVersionUID = 0L;

    public HeatingMode heatingMode = HeatingMode.OFF;
    public float outsideTemperature;
    public boolean isOutsideTemperatureError;
    public int centralHeatingRequiredTemperature;
    public int centralHeatingCurrentTemperature;
    public int centralHeatingReverseTemperature;
    public boolean isReverseTemperatureError;
    public int modulationPercentage;
    /**
     * Kept as "HH:mm" text rather than a number, starting at "00:00".
     */
    public String pwhTurnOnTime = "00:00";
    /**
     * toString labels this value in litres per minute.
     */
    public int pwhFlowRate;
    public boolean isPwhFlowError;

    @Override
    public String toString() {
        return "OpenThermInfo { " +
                "heatingMode: " + heatingMode +
                ", outsideTemperature: " + outsideTemperature + "°C" +
                ", isOutsideTemperatureError: " + isOutsideTemperatureError +
                ", centralHeatingRequiredTemperature: " + centralHeatingRequiredTemperature + "°C" +
                ", centralHeatingCurrentTemperature: " + centralHeatingCurrentTemperature + "°C" +
                ", centralHeatingReverseTemperature: " + centralHeatingReverseTemperature + "°C" +
                ", isReverseTemperatureError: " + isReverseTemperatureError +
                ", modulationPercentage: " + modulationPercentage + "%" +
                ", pwhTurnOnTime: " + pwhTurnOnTime +
                ", pwhFlowRate: " + pwhFlowRate + " l/min" +
                ", isPwhFlowError: " + isPwhFlowError + " }";
    }
}
