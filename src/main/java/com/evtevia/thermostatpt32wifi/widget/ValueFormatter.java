/*
 * Turns an integer value into display text; each implementation chooses the format.
 */
package com.evtevia.thermostatpt32wifi.widget;

public interface ValueFormatter {
    String format(int value);
}
