/*
 * Read-only heating element setting whose value is an ElementId pairing an element type with an
 * id. It is fetched with a GetHeatingElement command, the HeatingElement reply is copied into a
 * new ElementId, and text storage goes through Gson JSON. Asking for set commands throws.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetHeatingElement;
import com.evtevia.elektrobockprotocol.commands.HeatingElement;
import com.evtevia.elektrobockprotocol.model.ElementId;
import com.evtevia.utils.Log;

public class HeatingElementConstant extends Constant implements Parcelable {
    private static final String TAG = HeatingElementConstant.class.getName();

    public HeatingElementConstant(String id, Object defaultValue, boolean read,
            boolean write, boolean virtual, String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(String value) {
        try {
            // Only a JsonSyntaxException falls back to defaultValue; any other text is returned as
            // Gson maps it onto ElementId.
            return new Gson().fromJson(value, ElementId.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + value);
            return defaultValue;
        }
    }

    @Override
    public String valueToString(Object value) {
        // Writes the object's fields as JSON, the form valueFromString reads back.
        return new Gson().toJson(value);
    }

    @Override
    public Object valueFromCommand(Command command, Object oldValue) {
        HeatingElement heatingElement = (HeatingElement) command;
        // Builds a fresh ElementId from the reply's type and id; the old value is ignored.
        return new ElementId(heatingElement.getType(), heatingElement.getId());
    }

    @Override
    public Command[] toGetCommands() {
        return new Command[]{new GetHeatingElement()};
    }

    @Override
    public Command[] toSetCommands() {
        // Callers must not build set commands for this constant, since the request always throws.
        throw new UnsupportedOperationException("constant is read-only");
    }

    // parcelable stuff
    protected HeatingElementConstant(Parcel parcel) {
        super(parcel);
    }

    public static final Creator<HeatingElementConstant> CREATOR = new Creator<HeatingElementConstant>() {
        @Override
        public HeatingElementConstant createFromParcel(Parcel in) {
            return new HeatingElementConstant(in);
        }

        @Override
        public HeatingElementConstant[] newArray(int size) {
            return new HeatingElementConstant[size];
        }
    };
}
