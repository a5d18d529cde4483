/*
 * Constant holding the unit type as an integer code. It parses that code from text, reads it from
 * a protocol Constant command's integer value, and writes it back through a set-constant command
 * built by mCommandFactory. Parcel support lets it pass between Android components.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.UnitType;
import com.evtevia.utils.Log;

public class UnitTypeConstant extends Constant implements Parcelable {
    private static final String TAG = UnitTypeConstant.class.getCanonicalName();

    public static final Parcelable.Creator<UnitTypeConstant> CREATOR = new Parcelable.Creator<UnitTypeConstant>() {
        @Override
        public UnitTypeConstant createFromParcel(Parcel in) {
            return new UnitTypeConstant(in);
        }

        @Override
        public UnitTypeConstant[] newArray(int size) {
            return new UnitTypeConstant[size];
        }
    };

    public UnitTypeConstant(String id, Object defaultValue, boolean isReadable,
                                   boolean isWriteable, boolean isVirtual, String valueID) {
        super(id, defaultValue, isReadable, isWriteable, isVirtual, valueID);
    }

    protected UnitTypeConstant(Parcel in) {
        super(in);
    }

    @Override
    public Object valueFromString(String valueStr) {
        Object result;

        try {
            // Only the numeric form is accepted, and unlike the model constants there is no lookup
            // by name. Any failure is logged and returns the declared default.
            result = UnitType.fromValue(Integer.parseInt(valueStr));
        } catch (Exception e1) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + valueStr);
            result = defaultValue;
        }

        return result;
    }

    @Override
    public String valueToString(Object value) {
        return value != null ? Integer.toString(((UnitType) value).value()) : "null";
    }

    @Override
    public Object valueFromCommand(Command command, Object oldValue) {
        com.evtevia.elektrobockprotocol.commands.Constant info =
                (com.evtevia.elektrobockprotocol.commands.Constant) command;
        // The command must be a protocol Constant command, or a ClassCastException is thrown. Its
        // integer value is mapped with UnitType.fromValue, so 1 gives UnitType.fromValue(1).
        return UnitType.fromValue(info.getValue());
    }

    @Override
    public Command[] toSetCommands() {
        // Sends the integer code of the current value under this constant's id. The value must be
        // a non-null UnitType, or the cast or the value() call throws.
        return new Command[]{mCommandFactory.createSetConstant(id, ((UnitType) value).value())};
    }
}
