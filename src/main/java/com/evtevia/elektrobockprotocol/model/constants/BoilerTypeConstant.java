/*
 * Holds a boiler type as a BoilerType enum. It converts the type to and from its integer code for
 * string storage and for the single set-constant command sent to the device. Reading relies on the
 * inherited get commands, and each reply is decoded from the command's numeric value.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.BoilerType;
import com.evtevia.utils.Log;

public class BoilerTypeConstant extends Constant implements Parcelable {

    public static final Creator<BoilerTypeConstant> CREATOR = new Creator<BoilerTypeConstant>() {
        @Override
        public BoilerTypeConstant createFromParcel(Parcel source) {
            return new BoilerTypeConstant(source);
        }

        @Override
        public BoilerTypeConstant[] newArray(int size) {
            return new BoilerTypeConstant[size];
        }
    };

    private static final String TAG = BoilerTypeConstant.class.getName();

    public BoilerTypeConstant(String id, Object defaultValue, boolean read, boolean write, boolean virtual,
                              String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(String s) {
        Object value;
        try {
            // Any parse failure, including a null or non-numeric string, is logged and falls back
            // to the default value rather than throwing.
            value = BoilerType.fromValue(Integer.parseInt(s));
        } catch (Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + s);
            value = this.defaultValue;
        }
        return value;
    }

    @Override
    public String valueToString(Object value) {
        // Expects a BoilerType; any other object throws ClassCastException.
        return Integer.toString(((BoilerType)value).value());
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        com.evtevia.elektrobockprotocol.commands.Constant constantCommand = (com.evtevia.elektrobockprotocol.commands.Constant)command;
        // The previous value is ignored; the reply's numeric value goes straight through
        // BoilerType.fromValue.
        return BoilerType.fromValue(constantCommand.getValue());
    }

    @Override
    public Command[] toSetCommands() {
        // The current value must be a non-null BoilerType, sent as its integer code in one command
        // under this id.
        return new Command[] {
            mCommandFactory.createSetConstant(id, ((BoilerType)value).value())
        };
    }

    protected BoilerTypeConstant(Parcel source) {
        super(source);
    }
}
