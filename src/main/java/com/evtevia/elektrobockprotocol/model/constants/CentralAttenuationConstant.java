/*
 * Models the central attenuation switch as a Boolean that uses dedicated commands, not
 * factory-built get/set-constant commands. Reading sends one GetCentralAttenuation request, and
 * the enabled flag of the CentralAttenuation reply becomes the new value. Writing sends one
 * SetCentralAttenuation carrying the current value.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.CentralAttenuation;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetCentralAttenuation;
import com.evtevia.elektrobockprotocol.commands.SetCentralAttenuation;
import com.evtevia.utils.Log;

public class CentralAttenuationConstant extends Constant implements Parcelable {

    public static final Creator<CentralAttenuationConstant> CREATOR = new Creator<CentralAttenuationConstant>() {
        @Override
        public CentralAttenuationConstant createFromParcel(Parcel source) {
            return new CentralAttenuationConstant(source);
        }

        @Override
        public CentralAttenuationConstant[] newArray(int size) {
            return new CentralAttenuationConstant[size];
        }
    };

    private static final String TAG = CentralAttenuationConstant.class.getName();

    public CentralAttenuationConstant(String id, Object defaultValue, boolean read, boolean write, boolean virtual,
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
        // The previous value is ignored; the reply must be a CentralAttenuation or a
        // ClassCastException is thrown.
        CentralAttenuation centralAttenuationCommand = (CentralAttenuation)command;
        return centralAttenuationCommand.isEnabled();
    }

    @Override
    public Command[] toGetCommands() {
        return new Command[] {
            new GetCentralAttenuation()
        };
    }

    @Override
    public Command[] toSetCommands() {
        // The current value is unboxed here, so it must be a non-null Boolean before writing.
        return new Command[] {
            new SetCentralAttenuation((Boolean)value)
        };
    }

    protected CentralAttenuationConstant(Parcel source) {
        super(source);
    }
}
