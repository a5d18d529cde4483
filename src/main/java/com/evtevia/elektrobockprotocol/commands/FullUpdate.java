/*
 * An Update command whose seven-byte packet starts 4, 'V' and carries capability flags in byte 4.
 * testData checks only the length and those two leading bytes, and getUnitType maps two of the
 * flags onto a UnitType. The public constructor sends all flags clear, which on its own reads as
 * POCKET_HOME_MINUS.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import com.evtevia.elektrobockprotocol.model.UnitType;

public class FullUpdate extends Update {

    /**
     * Flag bits of byte 4; getUnitType reads only POCKET_HOME_PLUS and OPEN_THERM.
     */
    public static final int POCKET_HOME_PLUS = 0x01;
    public static final int OPEN_THERM = 0x02;
    public static final int ONLY_EQUITHERM_REGULATION = 0x04;
    public static final int ENGLISH_VERSION = 0x08;
    public static final int WIFI_MODULE_CONNECTED = 0x80;

    public static final Creator<FullUpdate> CREATOR = new Creator<FullUpdate>() {
        @Override
        public FullUpdate createFromParcel(Parcel source) {
            return new FullUpdate(source);
        }

        @Override
        public FullUpdate[] newArray(int size) {
            return new FullUpdate[size];
        }
    };

    public static boolean testData(byte[] data) {
        return data.length == 7 && data[0] == 4 && data[1] == 'V';
    }

    public UnitType getUnitType() {
        // Bit 0x01 picks PLUS over MINUS and bit 0x02 adds the OpenTherm variant: 0x03 gives
        // POCKET_HOME_PLUS_OPEN_THERM, 0x02 gives POCKET_HOME_MINUS_OPEN_THERM, and 0x80 alone
        // gives POCKET_HOME_MINUS.
        final boolean isPlus = hasFlag(4, POCKET_HOME_PLUS);
        final boolean isOpenTherm = hasFlag(4, OPEN_THERM);
        return isPlus ?
                (isOpenTherm ?
                        UnitType.POCKET_HOME_PLUS_OPEN_THERM :
                        UnitType.POCKET_HOME_PLUS) :
                (isOpenTherm ?
                        UnitType.POCKET_HOME_MINUS_OPEN_THERM :
                        UnitType.POCKET_HOME_MINUS);
    }

    public FullUpdate() {
        data = new byte[] {
                0x04, // packet size
                'V', // command id
                0x00, 0x00,
                0x00, // flags
                0x00, 0x00 // ignored
        };
    }

    protected FullUpdate(byte[] data) {
        this.data = data;
    }

    protected FullUpdate(Parcel in) {
        super(in);
    }
}
