/*
 * Insulation quality setting stored as an InsulationQuality but carried as an integer code. Text
 * and incoming Constant commands are converted through fromValue, and writing sends value()
 * through mCommandFactory under this constant's id. Get commands are inherited from Constant.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.InsulationQuality;
import com.evtevia.utils.Log;

public class InsulationQualityConstant extends Constant implements Parcelable {
    private static final String TAG = InsulationQualityConstant.class.getName();

    public InsulationQualityConstant(String id, Object defaultValue, boolean read,
            boolean write, boolean virtual, String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        try {
            // For example "1" parses to 1 and is looked up with fromValue; non-numeric text, or
            // any exception raised by the lookup, logs the text and returns defaultValue.
            return InsulationQuality.fromValue(Integer.parseInt(value));
        } catch (Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + value);
            return defaultValue;
        }
    }

    @Override
    public String valueToString(Object value) {
        // The value must be a non-null InsulationQuality, otherwise the cast or the call throws.
        return Integer.toString(((InsulationQuality) value).value());
    }

    @Override
    public Object valueFromCommand(Command command, Object oldValue) {
        com.evtevia.elektrobockprotocol.commands.Constant constantCommand =
            (com.evtevia.elektrobockprotocol.commands.Constant) command;
        // The previous value is ignored; the result depends only on the command's integer.
        return InsulationQuality.fromValue(constantCommand.getValue());
    }

    @Override
    public Command[] toSetCommands() {
        // Reads the stored field value, so it must already be an InsulationQuality when set
        // commands are built.
        return new Command[]{mCommandFactory.createSetConstant(id, ((InsulationQuality) value).value())};
    }

    // parcelable stuff
    protected InsulationQualityConstant(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<InsulationQualityConstant> CREATOR = new Creator<InsulationQualityConstant>() {
        @Override
        public InsulationQualityConstant createFromParcel(Parcel in) {
            return new InsulationQualityConstant(in);
        }

        @Override
        public InsulationQualityConstant[] newArray(int size) {
            return new InsulationQualityConstant[size];
        }
    };
}
