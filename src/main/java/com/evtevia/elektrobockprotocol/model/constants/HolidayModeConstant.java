/*
 * Holiday mode setting kept as a HolidayMode object. It is read with a GetHolidayMode request,
 * written with a SetHolidayMode built from the stored value, and stored as Gson JSON text. When a
 * device command is folded in, a disabled reply keeps the temperature from the previous value, so
 * a stored holiday temperature survives turning the mode off.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetHolidayMode;
import com.evtevia.elektrobockprotocol.commands.SetHolidayMode;
import com.evtevia.elektrobockprotocol.model.HolidayMode;
import com.evtevia.utils.Log;

public class HolidayModeConstant extends Constant implements Parcelable {
    private final static String TAG = HolidayModeConstant.class.getName();

    public HolidayModeConstant(String id, Object defaultValue, boolean read, boolean write,
            boolean virtual, String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        try {
            // Only malformed JSON falls back to defaultValue; other text is returned as Gson maps
            // it onto HolidayMode.
            return new Gson().fromJson(value, HolidayMode.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + value);
            return defaultValue;
        }
    }

    @Override
    public String valueToString(Object value) {
        return new Gson().toJson(value);
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        com.evtevia.elektrobockprotocol.commands.HolidayMode holidayModeCommand =
            (com.evtevia.elektrobockprotocol.commands.HolidayMode) command;
        // The model object is built from the command, so every field except temperature comes from
        // the device.
        HolidayMode newValue = new HolidayMode(holidayModeCommand);
        HolidayMode oldValue = (HolidayMode) value;
        // Example: old value enabled at temperature 10, reply says disabled; the result is
        // disabled but still holds 10. In that case the previous value must be a non-null
        // HolidayMode, or reading its temperature throws.
        if(!newValue.enabled) {
            newValue.temperature = oldValue.temperature;
        }
        return newValue;
    }

    @Override
    public Command[] toGetCommands() {
        // Every read through this constant uses Reason.NORMAL.
        return new Command[]{new GetHolidayMode(GetHolidayMode.Reason.NORMAL)};
    }

    @Override
    public Command[] toSetCommands() {
        // Built from the stored field value, which must be a HolidayMode by then.
        return new Command[]{new SetHolidayMode((HolidayMode) value)};
    }

    // parcelable stuff
    protected HolidayModeConstant(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<HolidayModeConstant> CREATOR = new Creator<HolidayModeConstant>() {
        @Override
        public HolidayModeConstant createFromParcel(Parcel in) {
            return new HolidayModeConstant(in);
        }

        @Override
        public HolidayModeConstant[] newArray(int size) {
            return new HolidayModeConstant[size];
        }
    };
}
