/*
 * Carries a counter in bytes 1 to 4 of a seven-byte frame headed by 5; the default instance holds
 * zero.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class ChangeCount extends Command {
    
    public static final Parcelable.Creator<ChangeCount> CREATOR = new Parcelable.Creator<ChangeCount>() {

        @Override
        public ChangeCount createFromParcel(Parcel src) {
            return new ChangeCount(src);
        }

        @Override
        public ChangeCount[] newArray(int size) {
            return new ChangeCount[size];
        }
    };

    public ChangeCount() {
        data = new byte[] {5,0,0,0,0,0,0};
    }
    
    public ChangeCount(Parcel src) {
        super(src);
    }
    
    public long getValue() {
        // Reads an unsigned big-endian 32-bit value into a long. Bytes 00 00 01 02 give 258, and
        // FF FF FF FF gives 4294967295 without going negative.
        return getUnsignedInt(1, 2, 3, 4);        
    }
    
    protected ChangeCount(byte[] data) {
        this.data = data;        
    }

    @Override
    public String toLog() {
        StringBuilder builder = new StringBuilder();
        builder.append(toString());
        builder.append(" { value: ").append(getValue()).append(" }");

        return builder.toString();
    }

    protected static boolean testData(byte[] data) {
        // Only byte 0 and byte 5 are checked; bytes 1 to 4 and byte 6 may hold any value.
        return data.length == 7 && data[0] == 5 && data[5] == 0;
    }
}
