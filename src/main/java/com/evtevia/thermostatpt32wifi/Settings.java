/*
 * Subclasses the protocol library's Settings and its Default, adding no members.
 */
package com.evtevia.thermostatpt32wifi;

public class Settings extends com.evtevia.elektrobockprotocol.Settings {
    public static final class Default extends com.evtevia.elektrobockprotocol.Settings.Default { }
}
