/*
 * Models the central turn-off switch as a Boolean carried by dedicated commands, not factory-built
 * get/set-constant commands. Reading sends one GetCentralTurnOff request, and the enabled flag of
 * the CentralTurnOff reply becomes the value. Writing sends one SetCentralTurnOff with the current
 * value.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.CentralTurnOff;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetCentralTurnOff;
import com.evtevia.elektrobockprotocol.commands.SetCentralTurnOff;
import com.evtevia.utils.Log;

public class CentralTurnOffConstant extends Constant implements Parcelable {

    public static final Creator<CentralTurnOffConstant> CREATOR = new Creator<CentralTurnOffConstant>() {
        @Override
        public CentralTurnOffConstant createFromParcel(Parcel source) {
            return new CentralTurnOffConstant(source);
        }

        @Override
        public CentralTurnOffConstant[] newArray(int size) {
            return new CentralTurnOffConstant[size];
        }
    };

    private static final String TAG = CentralTurnOffConstant.class.getName();

    public CentralTurnOffConstant(String id, Object defaultValue, boolean read, boolean write, boolean virtual,
                           String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(String s) {
        Object value;
        try {
            // Any text other than a case-insensitive "true", including null, becomes false.
            value = Boolean.parseBoolean(s);
        } catch (Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + s, e);
            value = this.defaultValue;
        }
        return value;
    }

    @Override
    public String valueToString(Object value) {
        // Expects a non-null Boolean; null throws when unboxed.
        return Boolean.toString((Boolean)value);
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        // The previous value is ignored; any command other than CentralTurnOff throws
        // ClassCastException.
        CentralTurnOff centralTurnOffCommand = (CentralTurnOff)command;
        return centralTurnOffCommand.isEnabled();
    }

    @Override
    public Command[] toGetCommands() {
        return new Command[] {
            new GetCentralTurnOff()
        };
    }

    @Override
    public Command[] toSetCommands() {
        // The current value must be a non-null Boolean, since it is unboxed for the command.
        return new Command[] {
            new SetCentralTurnOff((Boolean)value)
        };
    }

    protected CentralTurnOffConstant(Parcel source) {
        super(source);
    }
}
