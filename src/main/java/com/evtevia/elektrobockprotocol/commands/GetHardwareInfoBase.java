/*
 * Holds the fixed seven-byte payload shared by the hardware-info requests, while subclasses add
 * the reply parsing.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import com.evtevia.utils.ICallback;

/**
  * Requests hardware info command.
  */
public abstract class GetHardwareInfoBase extends Command {
    public GetHardwareInfoBase() {
        // The cast picks the callback constructor, since a bare null would also match the Parcel
        // one.
        this((ICallback<Command>) null);
    }

    public GetHardwareInfoBase(ICallback<Command> callback) {
        super(29, callback);
        data = new byte[] { 6, 0, 0, 0, 5, 0, 3 };
    }

    protected GetHardwareInfoBase(Parcel source) {
        super(source);
    }
}
