/*
 * Read-only constant holding the thermostat model. Its value is fetched with one PT32
 * hardware-info request and taken from the HardwareInfoPT32 command handed back. As text, the
 * model is its integer code. Parcel support lets it pass between Android components, and building
 * set commands always throws.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetHardwareInfoPT32;
import com.evtevia.elektrobockprotocol.commands.HardwareInfoPT32;
import com.evtevia.elektrobockprotocol.model.ThermostatModel;
import com.evtevia.utils.Log;

public class ThermostatModelConstant extends Constant implements Parcelable {
    private static final String TAG = ThermostatModelConstant.class.getCanonicalName();

    /**
     * Android uses this static creator to rebuild instances from a Parcel, through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ThermostatModelConstant> CREATOR = new Parcelable.Creator<ThermostatModelConstant>() {
        @Override
        public ThermostatModelConstant createFromParcel(Parcel in) {
            return new ThermostatModelConstant(in);
        }

        @Override
        public ThermostatModelConstant[] newArray(int size) {
            return new ThermostatModelConstant[size];
        }
    };

    public ThermostatModelConstant(String id, Object defaultValue, boolean isReadable,
                                   boolean isWriteable, boolean isVirtual, String valueID) {
        super(id, defaultValue, isReadable, isWriteable, isVirtual, valueID);
    }

    protected ThermostatModelConstant(Parcel in) {
        super(in);
    }

    @Override
    public Object valueFromString(String valueStr) {
        Object result;

        try {
            // Numeric text is tried first, so "3" becomes ThermostatModel.fromValue(3). Any
            // exception, such as the NumberFormatException from text like "UNKNOWN", falls through
            // to a lookup by name. If that also throws, the declared default is returned. Each
            // failure is logged, so a successful lookup by name still leaves one error entry.
            result = ThermostatModel.fromValue(Integer.parseInt(valueStr));
        } catch (Exception e1) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + valueStr, e1);

            try {
                result = ThermostatModel.valueOf(valueStr);
            } catch (Exception e2) {
                Log.e(TAG, "valueFromString(): failed to parse value: " + valueStr, e2);
                result = defaultValue;
            }
        }

        return result;
    }

    @Override
    public String valueToString(Object value) {
        // Writes the integer code that the first branch of valueFromString reads back. A value
        // that is not a ThermostatModel throws ClassCastException, and null becomes the text
        // "null".
        return value != null ? Integer.toString(((ThermostatModel) value).value()) : "null";
    }

    @Override
    public Object valueFromCommand(Command command, Object oldValue) {
        // Any other command type throws ClassCastException, and oldValue plays no part in the
        // result.
        HardwareInfoPT32 info = (HardwareInfoPT32) command;
        return info.getThermostatModel();
    }

    @Override
    public Command[] toGetCommands() {
        return new Command[]{new GetHardwareInfoPT32()};
    }

    @Override
    public Command[] toSetCommands() {
        throw new UnsupportedOperationException("constant is read-only");
    }
}
