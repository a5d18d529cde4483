/*
 * Holds a single-character setting, stored as a one-character string. It is exchanged with the
 * device as a numeric character code in get/set-constant commands.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;

public class CharConstant extends Constant implements Parcelable {

    public static final Creator<CharConstant> CREATOR = new Creator<CharConstant>() {
        @Override
        public CharConstant createFromParcel(Parcel source) {
            return new CharConstant(source);
        }

        @Override
        public CharConstant[] newArray(int size) {
            return new CharConstant[size];
        }
    };

    public CharConstant(String id, Object defaultValue, boolean read, boolean write, boolean virtual,
                        String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(String s) {
        // Only the first character is kept, so "AB" becomes 'A'. An empty string throws
        // StringIndexOutOfBoundsException, with no fallback to the default.
        return s.charAt(0);
    }

    @Override
    public String valueToString(Object value ) {
        return Character.toString((Character)value);
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        com.evtevia.elektrobockprotocol.commands.Constant constantCommand = (com.evtevia.elektrobockprotocol.commands.Constant)command;
        // The reply's integer value is narrowed to a char, keeping its low 16 bits.
        return (char)constantCommand.getValue();
    }

    @Override
    public Command[] toSetCommands() {
        // The current value must be a non-null Character.
        return new Command[]{mCommandFactory.createSetConstant(id, (Character) value)};
    }

    protected CharConstant(Parcel source) {
        super(source);
    }
}
