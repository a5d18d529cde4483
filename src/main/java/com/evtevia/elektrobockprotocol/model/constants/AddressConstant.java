/*
 * Represents a four-octet dotted address stored as a string and exchanged with the device one
 * octet at a time. Reading issues four get-constant commands, and each reply updates a single
 * octet of the current value through valueFromCommand. Writing splits the value into octets and
 * sends one set-constant command per octet. Command identifiers are the first character of the
 * constant id followed by the octet index as a raw character.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;

public class AddressConstant extends StringConstant implements Parcelable {

    public static final Creator<AddressConstant> CREATOR = new Creator<AddressConstant>() {
        @Override
        public AddressConstant createFromParcel(Parcel source) {
            return new AddressConstant(source);
        }

        @Override
        public AddressConstant[] newArray(int size) {
            return new AddressConstant[size];
        }
    };

    private static final String TAG = AddressConstant.class.getName();

    public AddressConstant(String id, Object defaultValue, boolean read, boolean write, boolean virtual,
                           String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        com.evtevia.elektrobockprotocol.commands.Constant constantCommand = (com.evtevia.elektrobockprotocol.commands.Constant)command;
        int index = constantCommand.getIndex();
        byte[] bytes = toBytes((String)value);
        bytes[index] = (byte)constantCommand.getValue();
        return fromBytes(bytes);
    }

    @Override
    public Command[] toGetCommands() {
        Command[] commands = new Command[4];
        // Only the first id character is used, and index i is appended as the char with code i (0
        // to 3), not as a digit.
        char id = this.id.charAt(0);
        for (int i = 0; i < 4; i++) {
            commands[i] = mCommandFactory.createGetConstant(id + Character.toString((char)i));
        }
        return commands;
    }

    @Override
    public Command[] toSetCommands() {
        char id = this.id.charAt(0);
        // toBytes always yields four bytes, so four set commands are built.
        byte[] bytes = toBytes((String)value);
        Command[] commands = new Command[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            commands[i] = mCommandFactory.createSetConstant(id + Character.toString((char)i), bytes[i]);
        }
        return commands;
    }

    protected AddressConstant(Parcel source) {
        super(source);
    }

    /**
     * Always returns four bytes: missing octets stay zero and extra ones are ignored, so "192.168"
     * gives 192,168,0,0. Values above 255 keep only their low eight bits. A non-numeric octet
     * throws NumberFormatException.
     */
    private static byte[] toBytes(String address) {
        byte[] bytes = new byte[4];
        String[] octets = address.split("\\.");
        for (int i = 0; i < octets.length && i < bytes.length; i++) {
            bytes[i] = (byte)(Integer.parseInt(octets[i]) & 0xFF);
        }
        return bytes;
    }

    /**
     * Each byte is masked with 0xFF so negative Java bytes print as 0 to 255; byte -64 prints as
     * 192.
     */
    private String fromBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        String delimiter = "";
        for (byte b : bytes) {
            builder.append(delimiter).append(Integer.toString(b & 0xFF));
            delimiter = ".";
        }
        return builder.toString();
    }
}
