/*
 * Carries a temporary central attenuation: an on flag, an id checked by isEnabledByElement, a Mode
 * scope, a group, a temperature in half-degree steps and the minutes remaining. Mode maps integer
 * codes 0..2 to its constants through a HashMap filled once from values(), and Java serialization
 * is used with a fixed serialVersionUID.
 */
package com.evtevia.elektrobockprotocol.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TemporaryCentralAttenuation implements Serializable {
    private static final long serialVersionUID = 0;

    public enum Mode {
        ALL(0),
        HOT_WATER_ONLY(1),

        GROUP(2)
        ;

        private static final Map<Integer, Mode> MAP = new HashMap<>();
        static {
            for(Mode mode : values()) {
                MAP.put(mode.value(), mode);
            }
        }

        private int mValue;

        /**
         * Unknown codes fall back to ALL rather than null, so fromValue(7) returns ALL.
         */
        public static Mode fromValue(int value) {
            Mode mode = MAP.get(value);
            if(mode == null) {
                mode = ALL;
            }
            return mode;
        }

        public int value() {
            return mValue;
        }

        Mode(int value) {
            mValue = value;
        }
    }

    public boolean enabled;
    public int id;
    public Mode mode;
    public int group;
    public int temperature;
    public int remainingMinutes;

    public TemporaryCentralAttenuation(boolean enabled, int id, Mode mode, int group, int temperature, int remainingMinutes) {
        this.enabled = enabled;
        this.id = id;
        this.mode = mode;
        this.group = group;
        this.temperature = temperature;
        this.remainingMinutes = remainingMinutes;
    }

    /**
     * True only when enabled and the stored id equals the given one; a disabled record matches no
     * id.
     */
    public boolean isEnabledByElement(int id) {
        return enabled && this.id == id;
    }

    @Override
    public String toString() {
        return "{" +
                " enabled: " + enabled +
                ", id: " + id +
                ", mode: " + mode +
                ", group: " + group +
                ", temperature: " + (temperature * 0.5f) + "\u00B0C" +
                ", remainingMinutes: " + remainingMinutes +
                " }";
    }
}
