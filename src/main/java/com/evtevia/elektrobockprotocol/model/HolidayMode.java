/*
 * Models a holiday setting: an enabled flag, a collision flag, an end time and a temperature
 * stored in half-degree steps, as toString's multiplication by 0.5 shows. Instances come from
 * defaults, explicit values, the protocol command of the same name, or a copy of another instance.
 * Equality compares all four fields through EqualsBuilder.
 */
package com.evtevia.elektrobockprotocol.model;

import com.evtevia.utils.apache.commons.builder.EqualsBuilder;
import com.evtevia.utils.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;

public class HolidayMode implements Serializable {
    private static final long serialVersionUID = 0L;

    public boolean enabled;
    public boolean collisionEnabled;
    public Calendar endDate;
    public int temperature;

    /**
     * The default is disabled at 40, which is 20°C, ending one hour from now. Seconds and
     * milliseconds are cleared so the end falls on a whole minute; for example, 14:37:52.310
     * becomes 15:37:00.000.
     */
    public HolidayMode() {
        this(false, Calendar.getInstance(), 40);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);
        endDate.add(Calendar.HOUR, 1);
    }

    public HolidayMode(boolean enabled, Calendar endDate, int temperature) {
        this.enabled = enabled;
        this.endDate = endDate;
        this.temperature = temperature;
    }

    /**
     * collisionEnabled is not taken from the command and stays false.
     */
    public HolidayMode(com.evtevia.elektrobockprotocol.commands.HolidayMode holidayMode) {
        enabled = holidayMode.isEnabled();
        endDate = holidayMode.getEndDate();
        temperature = holidayMode.getTemperature();
    }

    /**
     * endDate is shared, not cloned, so changing the Calendar through one instance also changes it
     * in the other.
     */
    public HolidayMode(HolidayMode mode) {
        enabled = mode.enabled;
        collisionEnabled = mode.collisionEnabled;
        endDate = mode.endDate;
        temperature = mode.temperature;
    }

    @Override
    public String toString() {
        return "{ " +
            "enabled: " + enabled +
            ", collisionEnabled: " + collisionEnabled +
            ", endDate: " + (endDate != null ? DateUtils.formatCalendar(endDate,
                "yyy-MM-dd HH:mm") : "null") +
            ", temperature: " + 0.5f * temperature + "°C }";
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof HolidayMode) {
            if (object == this) {
                result = true;
            } else {
                HolidayMode another = (HolidayMode) object;
                // Calendar equality also compares settings such as the time zone, so two end dates
                // at the same instant but in different zones are unequal.
                result = new EqualsBuilder()
                    .append(enabled, another.enabled)
                    .append(collisionEnabled, another.collisionEnabled)
                    .append(endDate, another.endDate)
                    .append(temperature, another.temperature)
                    .isEquals();
            }
        }
        return result;
    }
}
