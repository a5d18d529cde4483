/*
 * Keeps a text setting that the device reads and writes one character at a time. Each character
 * travels under its own derived id, and each received character is patched into the current text
 * at its position.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;

public class StringConstant extends Constant implements Parcelable {
    public StringConstant(String id, Object defaultValue, boolean get, boolean set, boolean virtual, String parentId) {
        super(id, defaultValue, get, set, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        return value;
    }

    @Override
    public String valueToString(Object object) {
        return (String)object;
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        com.evtevia.elektrobockprotocol.commands.Constant constant =
                (com.evtevia.elektrobockprotocol.commands.Constant)command;

        // The value argument is the current text, and the command supplies a position and a
        // character code.
        String result = (String)value;
        int index = constant.getIndex();
        char character = (char)constant.getValue();
        StringBuilder stringBuilder = new StringBuilder();

        // Replace the character at the given index.
        if (index > 0) {
            // Keeps everything before the position; this is skipped for index 0.
            stringBuilder.append(result.substring(0, index));
        }

        stringBuilder.append(character);

        // The tail after the position is kept only when one exists. Example: "0000" with index 2
        // and char '7' gives "00" + "7" + "0" = "0070". When index equals the current length, as
        // with "" and index 0, the character is appended, so the text grows by one.
        if (index < result.length() - 1) {
            stringBuilder.append(result.substring(index + 1));
        }

        return stringBuilder.toString();
    }

    @Override
    public Command[] toGetCommands() {
        // One get command per character of the current value, so an empty value produces no
        // commands.
        Command[] commands = new Command[((String)value).length()];
        char id = this.id.charAt(0);

        for (int i = 0; i < commands.length; i++) {
            // The derived id is the first character of this id followed by the char whose code
            // equals i, not the decimal digit; for id "Tx" and i 3 that is 'T' followed by code 3.
            commands[i] = mCommandFactory.createGetConstant(id +
                    Character.toString((char)(i)));
        }

        return commands;
    }

    @Override
    public Command[] toSetCommands() {
        char id = this.id.charAt(0);
        String str = (String)value;
        Command[] commands = new Command[str.length()];

        for (int i = 0; i < commands.length; i++) {
            char c = str.charAt(i);
            // Each set command pairs the same derived id used by toGetCommands with the character
            // at that position.
            commands[i] = mCommandFactory.createSetConstant(id +
                    Character.toString((char)(i)), c);
        }

        return commands;
    }

    public static final Parcelable.Creator<StringConstant> CREATOR
            = new Parcelable.Creator<StringConstant>() {
        @Override
        public StringConstant createFromParcel(Parcel in) {
            return new StringConstant(in);
        }

        @Override
        public StringConstant[] newArray(int size) {
            return new StringConstant[size];
        }
    };

    protected StringConstant(Parcel in) {
        super(in);
    }
}
