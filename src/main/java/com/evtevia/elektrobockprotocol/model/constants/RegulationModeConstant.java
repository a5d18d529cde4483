/*
 * Converts a RegulationMode setting between its stored decimal text, the numeric value carried by
 * a device command and the command that writes it back; the Parcel constructor defers entirely to
 * the base class.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.RegulationMode;
import com.evtevia.utils.Log;

public class RegulationModeConstant extends Constant implements Parcelable {
    private final static String TAG = "com.evtevia.elektrobockprotocol.model.constants.RegulationModeConstant";

    public RegulationModeConstant(String id, Object defaultValue, boolean get, boolean set, boolean virtual, String parentId) {
        super(id, defaultValue, get, set, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        Object object;

        // A non-numeric string or a failure inside RegulationMode.fromValue is logged and answered
        // with the default value. Example: "2" maps to the mode whose value is 2, while "x"
        // returns defaultValue.
        try {
            object = RegulationMode.fromValue(Integer.parseInt(value));
        } catch (Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + value);
            object = defaultValue;
        }

        return object;
    }

    @Override
    public String valueToString(Object object) {
        // Writes the mode's integer as decimal text, the same form valueFromString reads back; the
        // argument must be a RegulationMode.
        return Integer.toString(((RegulationMode)object).value());
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        com.evtevia.elektrobockprotocol.commands.Constant constant =
                (com.evtevia.elektrobockprotocol.commands.Constant)command;
        // The current value argument is not used; the result depends only on the number in the
        // received constant command.
        return RegulationMode.fromValue(constant.getValue());
    }

    @Override
    public Command[] toSetCommands() {
        // A single set command that pairs the id with the integer of the current value field.
        return new Command[] {
            mCommandFactory.createSetConstant(id, ((RegulationMode)value).value()),
        };
    }

    public static final Parcelable.Creator<RegulationModeConstant> CREATOR
            = new Parcelable.Creator<RegulationModeConstant>() {
        @Override
        public RegulationModeConstant createFromParcel(Parcel in) {
            return new RegulationModeConstant(in);
        }

        @Override
        public RegulationModeConstant[] newArray(int size) {
            return new RegulationModeConstant[size];
        }
    };

    protected RegulationModeConstant(Parcel in) {
        super(in);
    }

}
