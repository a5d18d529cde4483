/*
 * Handles the temporary central attenuation record as a read-only setting. It is stored as JSON
 * text through Gson and rebuilt from a dedicated device command that carries its fields. It is
 * fetched with its own get command rather than one derived from the constant's id. Writing is
 * refused, and the Parcel constructor defers to the base class.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetTemporaryCentralAttenuation;
import com.evtevia.elektrobockprotocol.model.TemporaryCentralAttenuation;
import com.evtevia.utils.Log;

public class TemporaryCentralAttenuationConstant extends Constant implements Parcelable {
    private final static String TAG = "com.evtevia.elektrobockprotocol.model.constants.CentralAttenuationConstant";

    public TemporaryCentralAttenuationConstant(String id, Object defaultValue, boolean get, boolean set, boolean virtual, String parentId) {
        super(id, defaultValue, get, set, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        Object object;

        try {
            // A new Gson instance per call maps the JSON fields onto the model class; only
            // malformed JSON is caught and answered with the default value, and other runtime
            // exceptions propagate.
            object = new Gson().fromJson(value, TemporaryCentralAttenuation.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + value);
            object = defaultValue;
        }

        return object;
    }

    @Override
    public String valueToString(Object object) {
        // Serialises the passed object field by field, so valueFromString can read the result
        // back.
        return new Gson().toJson(object);
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        // The command must be the TemporaryCentralAttenuation command type, or the cast throws
        // ClassCastException; the value argument is not used.
        com.evtevia.elektrobockprotocol.commands.TemporaryCentralAttenuation temporaryCentralAttenuation =
                (com.evtevia.elektrobockprotocol.commands.TemporaryCentralAttenuation)command;

        // Copies the enabled flag, id, mode, group, temperature and remaining minutes in the order
        // the model constructor takes them.
        return new TemporaryCentralAttenuation(
                temporaryCentralAttenuation.isEnabled(),
                temporaryCentralAttenuation.getId(),
                temporaryCentralAttenuation.getMode(),
                temporaryCentralAttenuation.getGroup(),
                temporaryCentralAttenuation.getTemperature(),
                temporaryCentralAttenuation.getRemainingMinutes()
        );
    }

    @Override
    public Command[] toGetCommands() {
        // Uses a single dedicated get command because the record is not addressed by this
        // constant's id.
        return new Command[] {
                new GetTemporaryCentralAttenuation(),
        };
    }

    @Override
    public Command[] toSetCommands() {
        // Throws on every call; the enum entry using this type is declared with set false, so
        // callers must not ask it for set commands.
        throw new UnsupportedOperationException("constant is read-only");
    }

    public static final Parcelable.Creator<TemporaryCentralAttenuationConstant> CREATOR
            = new Parcelable.Creator<TemporaryCentralAttenuationConstant>() {
        @Override
        public TemporaryCentralAttenuationConstant createFromParcel(Parcel in) {
            return new TemporaryCentralAttenuationConstant(in);
        }

        @Override
        public TemporaryCentralAttenuationConstant[] newArray(int size) {
            return new TemporaryCentralAttenuationConstant[size];
        }
    };

    protected TemporaryCentralAttenuationConstant(Parcel in) {
        super(in);
    }
}
