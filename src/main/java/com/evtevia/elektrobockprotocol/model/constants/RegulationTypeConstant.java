/*
 * Converts a RegulationType setting, whose value is text, between that text and the single
 * character a device command carries, and builds the one command that writes it back.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.RegulationType;
import com.evtevia.utils.Log;

public class RegulationTypeConstant extends Constant implements Parcelable {
    private final static String TAG = "com.evtevia.elektrobockprotocol.model.constants.RegulationTypeConstant";

    public RegulationTypeConstant(String id, Object defaultValue, boolean get, boolean set, boolean virtual, String parentId) {
        super(id, defaultValue, get, set, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        Object object;

        try {
            // Any exception from RegulationType.fromValue is logged, and the default value is
            // returned instead.
            object = RegulationType.fromValue(value);
        } catch (Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + value);
            object = defaultValue;
        }

        return object;
    }

    @Override
    public String valueToString(Object object) {
        // A null value is written as the four-letter text "null" instead of throwing.
        return object != null ? ((RegulationType)object).value() : "null";
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        com.evtevia.elektrobockprotocol.commands.Constant constant =
                (com.evtevia.elektrobockprotocol.commands.Constant)command;
        // The command value is cast to char and wrapped as a one-character string, so a received
        // value of 65 is looked up as "A".
        return RegulationType.fromValue(String.valueOf((char)constant.getValue()));
    }

    @Override
    public Command[] toSetCommands() {
        return new Command[] {
            mCommandFactory.createSetConstant(id, ((RegulationType)value).value().getBytes()[0]),
        };
    }

    public static final Parcelable.Creator<RegulationTypeConstant> CREATOR
            = new Parcelable.Creator<RegulationTypeConstant>() {
        @Override
        public RegulationTypeConstant createFromParcel(Parcel in) {
            return new RegulationTypeConstant(in);
        }

        @Override
        public RegulationTypeConstant[] newArray(int size) {
            return new RegulationTypeConstant[size];
        }
    };

    protected RegulationTypeConstant(Parcel in) {
        super(in);
    }
}
