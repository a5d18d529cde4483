/*
 * Builds a frame that assigns a name to a group id: a fixed seven-byte header with the id in byte
 * 1, followed by the name in 16 space-padded bytes.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.utils.utils.ByteArrayUtils;

public class SetGroupName extends Command{

    /**
     * The id is cast to one byte, so only 0 to 255 survive unchanged, and a name whose
     * default-charset encoding exceeds 16 bytes is cut at 16.
     */
    public SetGroupName(int id, String name){
        super(18);
        byte[] bytes = name.getBytes();
        byte[] fix = ByteArrayUtils.multiply((byte) 0x20, 16);
        for(int i=0; i<bytes.length && i<fix.length; ++i) fix[i] = bytes[i];

        data = ByteArrayUtils.join(new byte[]{0x6, (byte) id, 0x1, 0x0, 0x5, 0x0, 0x1a}, fix);
    }

    public int getId(){
        return getByte(0x1);
    }

    public String getName(){
        // trim removes the space padding the constructor added.
        return new String(ByteArrayUtils.cut(data, 0x2, data.length - 1)).trim();
    }

    @Override
    public Command createResponse(byte[] data) {
        return Confirm.testData(data) ? new Confirm(data) : super.createResponse(data);
    }

    @Override
    public String toLog() {
        return "" + toString()
                + " { id: " + getId()
                + ", name: '" + getName() + "' }";
    }

    public static final Parcelable.Creator<SetGroupName> CREATOR = new Parcelable.Creator<SetGroupName>() {
        @Override
        public SetGroupName createFromParcel(Parcel in) {
            return new SetGroupName(in);
        }

        @Override
        public SetGroupName[] newArray(int size) {
            return new SetGroupName[size];
        }
    };

    private SetGroupName(Parcel in) {
        super(in);
    }
}
