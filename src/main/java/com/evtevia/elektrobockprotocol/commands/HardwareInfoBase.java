/*
 * Shared parent of the hardware info replies, which stores raw bytes or restores them from a
 * Parcel.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public abstract class HardwareInfoBase extends Command {
    public HardwareInfoBase() {}

    protected HardwareInfoBase(Parcel in) {
        super(in);
    }

    protected HardwareInfoBase(byte[] data) {
        this.data = data;
    }
}
