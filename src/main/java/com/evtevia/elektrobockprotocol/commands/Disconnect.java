/*
 * Abstract base for the disconnect requests: it fixes command code 0x000c at lowest priority, and
 * subclasses fill data. A reply passing Confirm.testData becomes a Confirm.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public abstract class Disconnect extends Command {
    public Disconnect() {
        super(0x000c, Priority.LOWEST);
    }

    @Override
    public Command createResponse(byte[] data) {
        Command response;

        if(Confirm.testData(data)) {
            response = new Confirm(data);
        } else {
            response = super.createResponse(data);
        }

        return response;
    }

    protected Disconnect(Parcel parcel) {
        super(parcel);
    }
}
