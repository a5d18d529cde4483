/*
 * Read-only constant holding the unit model. Its value is fetched with one PH hardware-info
 * request and taken from the HardwareInfoPH command handed back. As text, the model is its integer
 * code. Parcel support lets it pass between Android components, and building set commands always
 * throws.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetHardwareInfoPH;
import com.evtevia.elektrobockprotocol.commands.HardwareInfoPH;
import com.evtevia.elektrobockprotocol.model.UnitModel;
import com.evtevia.utils.Log;

public class UnitModelConstant extends Constant implements Parcelable {
    private static final String TAG = UnitModelConstant.class.getCanonicalName();

    /**
     * Android uses this creator to rebuild instances from a Parcel, through the protected
     * constructor.
     */
    public static final Parcelable.Creator<UnitModelConstant> CREATOR = new Parcelable.Creator<UnitModelConstant>() {
        @Override
        public UnitModelConstant createFromParcel(Parcel in) {
            return new UnitModelConstant(in);
        }

        @Override
        public UnitModelConstant[] newArray(int size) {
            return new UnitModelConstant[size];
        }
    };

    public UnitModelConstant(String id, Object defaultValue, boolean isReadable,
                                   boolean isWriteable, boolean isVirtual, String valueID) {
        super(id, defaultValue, isReadable, isWriteable, isVirtual, valueID);
    }

    protected UnitModelConstant(Parcel in) {
        super(in);
    }

    @Override
    public Object valueFromString(String valueStr) {
        Object result;

        try {
            // The integer code is tried first, so "2" gives UnitModel.fromValue(2). Any exception
            // leads to a lookup by name with valueOf. If that throws too, the declared default is
            // used, and each failure is logged.
            result = UnitModel.fromValue(Integer.parseInt(valueStr));
        } catch (Exception e1) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + valueStr, e1);

            try {
                result = UnitModel.valueOf(valueStr);
            } catch (Exception e2) {
                Log.e(TAG, "valueFromString(): failed to parse value: " + valueStr, e2);
                result = defaultValue;
            }
        }

        return result;
    }

    @Override
    public String valueToString(Object value) {
        // Emits the integer code that the first branch of valueFromString reads back. Null becomes
        // the text "null".
        return value != null ? Integer.toString(((UnitModel) value).value()) : "null";
    }

    @Override
    public Object valueFromCommand(Command command, Object oldValue) {
        // Any command other than HardwareInfoPH causes a ClassCastException, and the old value is
        // ignored.
        HardwareInfoPH info = (HardwareInfoPH) command;
        return info.getUnitModel();
    }

    @Override
    public Command[] toGetCommands() {
        return new Command[]{new GetHardwareInfoPH()};
    }

    @Override
    public Command[] toSetCommands() {
        throw new UnsupportedOperationException("constant is read-only");
    }
}
