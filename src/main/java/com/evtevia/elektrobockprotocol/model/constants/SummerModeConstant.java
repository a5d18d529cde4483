/*
 * Converts a SummerMode setting between its text form and the single character a device command
 * carries, and builds the command that writes it back; the Parcel constructor defers to the base
 * class.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.SummerMode;
import com.evtevia.utils.Log;

public class SummerModeConstant extends Constant implements Parcelable {
    private final static String TAG = "com.evtevia.elektrobockprotocol.model.constants.SummerModeConstant";

    public SummerModeConstant(String id, Object defaultValue, boolean get, boolean set, boolean virtual, String parentId) {
        super(id, defaultValue, get, set, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        Object object;

        try {
            // Any exception from SummerMode.fromValue is logged, and the default value is returned
            // instead.
            object = SummerMode.fromValue(value);
        } catch (Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + value);
            object = defaultValue;
        }

        return object;
    }

    @Override
    public String valueToString(Object object) {
        // Returns the mode's text unchanged; the argument must be a non-null SummerMode.
        return ((SummerMode)object).value();
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        com.evtevia.elektrobockprotocol.commands.Constant constant =
                (com.evtevia.elektrobockprotocol.commands.Constant)command;

        // The current value argument is ignored; the received number is read as a character code
        // and looked up as a one-character string.
        return SummerMode.fromValue(String.valueOf((char)constant.getValue()));
    }

    @Override
    public Command[] toSetCommands() {
        return new Command[] {
            mCommandFactory.createSetConstant(id, ((SummerMode)value).value().getBytes()[0]),
        };
    }

    public static final Parcelable.Creator<SummerModeConstant> CREATOR
            = new Parcelable.Creator<SummerModeConstant>() {
        @Override
        public SummerModeConstant createFromParcel(Parcel in) {
            return new SummerModeConstant(in);
        }

        @Override
        public SummerModeConstant[] newArray(int size) {
            return new SummerModeConstant[size];
        }
    };

    protected SummerModeConstant(Parcel in) {
        super(in);
    }
}
