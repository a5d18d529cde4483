/*
 * Requests a constant by a two-character id, placing the first id byte at index 3 and the second
 * at index 5 of a seven-byte packet with type code 17. getId rebuilds the id from those bytes, and
 * toString shows it alongside a byte dump. Replies that Constant.testData accepts become Constant.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import com.evtevia.utils.utils.ByteArrayUtils;

public class GetConstant extends Command {

    public static final Creator<GetConstant> CREATOR = new Creator<GetConstant>() {
        @Override
        public GetConstant createFromParcel(Parcel source) {
            return new GetConstant(source);
        }

        @Override
        public GetConstant[] newArray(int size) {
            return new GetConstant[size];
        }
    };

    public GetConstant(String id) {
        super(17);
        // Uses the platform default charset and needs at least two bytes, or the array reads
        // throw.
        final byte[] bytes = id.getBytes();
        data = new byte[] {
                0x06, // protocol get constant command size
                0x00, 0x00, // waiting, group
                bytes[0], 0x06, // constant type, user
                bytes[1], 0x00 // constant id
        };
    }

    public String getId() {
        final byte[] bytes = new byte[] { data[3], data[5] };
        // A second byte below 20 is shown as its decimal value: bytes 'T' and 5 give "T5", while
        // 'A' and '1' (49) give "A1".
        return bytes[1] < 20 ? new String(new byte[] { bytes[0] }) + bytes[1] : new String(bytes);
    }

    @Override
    public Command createResponse(byte[] data) {
        return Constant.testData(data) ? new Constant(data) : super.createResponse(data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + getId() + " (" + ByteArrayUtils.toString(data) + ")";
    }

    protected GetConstant(Parcel in) {
        super(in);
    }
}
