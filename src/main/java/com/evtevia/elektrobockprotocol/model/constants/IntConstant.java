/*
 * Plain integer setting. Text is parsed with Integer.parseInt, values are printed with
 * Integer.toString, and incoming Constant commands supply the number directly. Get and set
 * commands come from the inherited Constant behaviour.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.utils.Log;

public class IntConstant extends Constant implements Parcelable {
    private static final String TAG = IntConstant.class.getName();

    /**
     * Unnamed virtual instance with no id, default or parent, flagged neither readable nor
     * writable.
     */
    public IntConstant() {
        super(null, null, false, false, true, null);
    }

    public IntConstant(String id, Object value) {
        super(id, value);
    }

    public IntConstant(String id, Object defaultValue, boolean read, boolean write,
            boolean virtual, String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        try {
            // For example "15" gives 15; "1.5", an empty string or null throws and yields
            // defaultValue, which is null for the maintenance day, month and year entries.
            return Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + value);
            return defaultValue;
        }
    }

    @Override
    public String valueToString(Object value) {
        // Unboxes the value, so a null or non-Integer value throws.
        return Integer.toString((Integer) value);
    }

    @Override
    public Object valueFromCommand(Command command, Object oldValue) {
        com.evtevia.elektrobockprotocol.commands.Constant constantCommand =
            (com.evtevia.elektrobockprotocol.commands.Constant) command;
        // The previous value is ignored; the command's number becomes the new value.
        return constantCommand.getValue();
    }

    // parcelable stuff
    protected IntConstant(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<IntConstant> CREATOR = new Creator<IntConstant>() {
        @Override
        public IntConstant createFromParcel(Parcel in) {
            return new IntConstant(in);
        }

        @Override
        public IntConstant[] newArray(int size) {
            return new IntConstant[size];
        }
    };
}
