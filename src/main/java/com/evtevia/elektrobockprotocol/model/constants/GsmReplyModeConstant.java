/*
 * GSM reply mode setting stored as a GsmReplyMode but carried as an integer code in text and in
 * commands. Strings and incoming Constant commands become the enum through fromValue, and writing
 * sends the code through mCommandFactory under this constant's id. Get commands are inherited from
 * Constant.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.GsmReplyMode;
import com.evtevia.utils.Log;

public class GsmReplyModeConstant extends Constant implements Parcelable {
    private static final String TAG = GsmReplyModeConstant.class.getName();

    public GsmReplyModeConstant(String id, Object defaultValue, boolean read, boolean write,
            boolean virtual, String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        try {
            // For example "2" parses to 2 and is looked up with fromValue; non-numeric text, or
            // any exception from the lookup, logs and yields defaultValue instead.
            return GsmReplyMode.fromValue(Integer.parseInt(value));
        } catch (Exception e) {
            Log.e(TAG, "valueFromString()");
            return defaultValue;
        }
    }

    @Override
    public String valueToString(Object value) {
        // The value must be a non-null GsmReplyMode, otherwise the cast or the call throws.
        return Integer.toString(((GsmReplyMode) value).value());
    }

    @Override
    public Object valueFromCommand(Command command, Object oldValue) {
        com.evtevia.elektrobockprotocol.commands.Constant constantCommand =
            (com.evtevia.elektrobockprotocol.commands.Constant) command;
        return GsmReplyMode.fromValue(constantCommand.getValue());
    }

    @Override
    public Command[] toSetCommands() {
        // Uses the stored field value rather than a parameter, so it must hold a GsmReplyMode
        // before set commands are built.
        return new Command[]{mCommandFactory.createSetConstant(id, ((GsmReplyMode) value).value())};
    }

    // parcelable stuff
    protected GsmReplyModeConstant(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<GsmReplyModeConstant> CREATOR = new Creator<GsmReplyModeConstant>() {
        @Override
        public GsmReplyModeConstant createFromParcel(Parcel in) {
            return new GsmReplyModeConstant(in);
        }

        @Override
        public GsmReplyModeConstant[] newArray(int size) {
            return new GsmReplyModeConstant[size];
        }
    };
}
