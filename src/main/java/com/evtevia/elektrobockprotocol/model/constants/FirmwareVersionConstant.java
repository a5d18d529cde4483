/*
 * Firmware version held as a string setting whose value can only come from a
 * FirmwareIncrementalUpdate command. valueFromCommand extracts the version from it, while both
 * command builders throw, so the constant is never requested from or written to the device through
 * them. Parceling reuses the StringConstant layout.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.FirmwareIncrementalUpdate;

public class FirmwareVersionConstant extends StringConstant implements Parcelable {

    public FirmwareVersionConstant(String id, Object defaultValue, boolean read, boolean write,
            boolean virtual, String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromCommand(Command command, Object oldValue) {
        // The cast throws ClassCastException for any other command type, so only firmware update
        // commands may be routed here; the previous value is ignored.
        FirmwareIncrementalUpdate firmwareVersionIncrementalUpdate = (FirmwareIncrementalUpdate) command;
        return firmwareVersionIncrementalUpdate.getVersion();
    }

    @Override
    public Command[] toGetCommands() {
        throw new UnsupportedOperationException("constant cannot be read");
    }

    @Override
    public Command[] toSetCommands() {
        throw new UnsupportedOperationException("constant cannot be written");
    }
    
    // parcelable stuff
    protected FirmwareVersionConstant(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<FirmwareVersionConstant> CREATOR = new Creator<FirmwareVersionConstant>() {
        @Override
        public FirmwareVersionConstant createFromParcel(Parcel in) {
            return new FirmwareVersionConstant(in);
        }

        @Override
        public FirmwareVersionConstant[] newArray(int size) {
            return new FirmwareVersionConstant[size];
        }
    };
}
