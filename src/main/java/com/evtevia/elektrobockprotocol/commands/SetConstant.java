/*
 * Writes a one-byte value for a constant named by a two-character key. The key goes into bytes
 * 1–2, with a digit second character stored as its numeric value. The value's low byte goes into
 * byte 3, and bytes 4–6 are spaces. getId reverses the digit encoding for logging and toString.
 * The CENTRAL_UNIT_TYPE key is sent at lower priority than other keys.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.constants.PocketHomeConstant;
import com.evtevia.utils.utils.ByteArrayUtils;

public class SetConstant extends Command {

    public SetConstant(String key, int value) {
        // Only the CENTRAL_UNIT_TYPE key gets Priority.LOWER; every other key is NORMAL.
        super(0x12, key.equals(PocketHomeConstant.CENTRAL_UNIT_TYPE.id()) ? Priority.LOWER : Priority.NORMAL);
        data = new byte[7];
        data[0] = 0x09;

        // getBytes uses the platform default charset. The key needs at least two bytes or id[1]
        // throws ArrayIndexOutOfBoundsException; any bytes after the second are ignored.
        byte id[] = key.getBytes();

        // For byte values 0..127, only '0'..'9' count as digits, and subtracting 0x30 stores the
        // digit's value. For example, key "T5" is sent as 'T', 5.
        if(Character.isDigit(id[1])) {
            id[1] -= 0x30;
        }

        data[1] = id[0];
        data[2] = id[1];
        // Only the low 8 bits are sent, so 300 (0x12C) is stored as 0x2C.
        data[3] = (byte) (0xff & value);
        data[4] = 0x20;
        data[5] = 0x20;
        data[6] = 0x20;
    }

    public String getId() {
        byte id[] = new byte[2];
        id[0] = data[1];
        id[1] = data[2];

        // A second byte below 20 is printed as a decimal number, so bytes 'T', 5 give "T5".
        // Otherwise both bytes are decoded as characters.
        if(id[1] < 20) {
            return new String(new byte[]{id[0]}) + (int) id[1];
        }

        return new String(id);
    }

    public int getValue() {
        return getByte(3);
    }

    @Override
    public Command createResponse(byte[] bytes) {
        // A reply Confirm accepts is wrapped as a Confirm; anything else falls back to
        // Command.createResponse.
        if(Confirm.testData(bytes)) {
            return new Confirm(bytes);
        } else {
            return super.createResponse(bytes);
        }
    }

    @Override
    public String toLog() {
        int value = getValue();
        // Single hex digits get a leading zero. For example, value 65 logs as "65/0x41/'A'".
        String hex = Integer.toHexString(value);
        String ascii = Character.toString((char) value);
        return this + " { id: " + getId() + ", value: " + value + "/0x" + (hex.length() == 1 ? "0" : "") + hex + "/'" + ascii + "' }";
    }

    @Override
    public String toString() {
        // The id follows the class name directly, as in "SetConstantT5 (...)".
        return getClass().getSimpleName() + getId() + " " + "(" + ByteArrayUtils.toString(data) + ")";
    }

//parcelable
    protected SetConstant(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SetConstant> CREATOR = new Parcelable.Creator<SetConstant>() {

        @Override
        public SetConstant createFromParcel(Parcel in) {
            return new SetConstant(in);
        }

        @Override
        public SetConstant[] newArray(int size) {
            return new SetConstant[size];
        }
    };
}
