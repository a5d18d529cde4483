/*
 * Stores a yes/no setting as a Boolean, kept as the strings true/false and sent to the device as
 * one character. Replies are decoded from the character 'A' or 'N', and set commands encode the
 * current value the same way. Reading uses the inherited get commands.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.utils.Log;

public class BooleanConstant extends Constant implements Parcelable {

    public static final Creator<BooleanConstant> CREATOR = new Creator<BooleanConstant>() {
        @Override
        public BooleanConstant createFromParcel(Parcel source) {
            return new BooleanConstant(source);
        }

        @Override
        public BooleanConstant[] newArray(int size) {
            return new BooleanConstant[size];
        }
    };

    private static final String TAG = BooleanConstant.class.getName();

    /**
     * Builds an instance with no id, value or default, marked virtual and neither readable nor
     * writable.
     */
    public BooleanConstant() {
        // dummy
        super(null, null, false, false, true, null);
    }

    public BooleanConstant(String id, Object defaultValue, boolean read, boolean write, boolean virtual,
                           String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(String s) {
        Object value;
        try {
            // Any text other than a case-insensitive "true", including null, becomes false.
            value = Boolean.parseBoolean(s);
        } catch (Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + s, e);
            value = this.defaultValue;
        }
        return value;
    }

    @Override
    public String valueToString(Object value) {
        // Expects a non-null Boolean; null throws when unboxed.
        return Boolean.toString((Boolean)value);
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        com.evtevia.elektrobockprotocol.commands.Constant constantCommand = (com.evtevia.elektrobockprotocol.commands.Constant)command;
        // The numeric value is read as a character code, so 65 is 'A' and 78 is 'N'.
        char charValue = (char)constantCommand.getValue();
        boolean result;
        switch (charValue) {
            case 'N': {
                result = false;
                break;
            }
            case 'A': {
                result = true;
                break;
            }
            // Any other character is logged as a warning and treated as false instead of failing.
            default: {
                Log.w(TAG, "fromCommand(): invalid boolean constant value: " + charValue);
                result = false;
            }
        }
        return result;
    }

    @Override
    public Command[] toSetCommands() {
        return new Command[] {
            mCommandFactory.createSetConstant(id, (((Boolean)value) ? 'A' : 'N'))  // 'A' = yes, 'N' = no
        };
    }

    protected BooleanConstant(Parcel source) {
        super(source);
    }
}
