/*
 * The PT41 form of the constant request. The parent constructor runs first, setting type code 17
 * and building its own packet. That packet is then replaced by a frame starting 0x89 with the id
 * in bytes 1 and 2. getId reads those bytes with the same decimal rule, and the inherited toString
 * uses this override.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public class GetConstantPT41 extends GetConstant {

    public static final Creator<GetConstantPT41> CREATOR = new Creator<GetConstantPT41>() {
        @Override
        public GetConstantPT41 createFromParcel(Parcel source) {
            return new GetConstantPT41(source);
        }

        @Override
        public GetConstantPT41[] newArray(int size) {
            return new GetConstantPT41[size];
        }
    };

    public GetConstantPT41(String id) {
        super(id);
        final byte[] bytes = id.getBytes();
        data = new byte[] {
                (byte)0x89, // command id for PT41 constant get
                bytes[0], bytes[1], // constant id
                0x00, // table number
                0x20, 0x20, 0x20 // ignored
        };
    }

    @Override
    public String getId() {
        final byte[] bytes = new byte[] { data[1], data[2] };
        return bytes[1] < 20 ? new String(new byte[] { bytes[0] }) + bytes[1] : new String(bytes);
    }

    @Override
    public Command createResponse(byte[] data) {
        // Replies are tried as ConstantPT41 first, then fall through GetConstant to Constant and
        // finally to Command.
        return ConstantPT41.testData(data) ? new ConstantPT41(data) : super.createResponse(data);
    }

    protected GetConstantPT41(Parcel in) {
        super(in);
    }
}
