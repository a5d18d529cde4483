/*
 * Exposes a read-only odd/even mode held as an OddEvenModePH. Its value comes from a program-types
 * reply, not from a per-constant reply. toGetCommands requests the program types, and
 * valueFromCommand takes the even/odd mode out of the ProgramTypes answer. The string form is the
 * mode's integer value, and asking for set commands throws.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetProgramTypes;
import com.evtevia.elektrobockprotocol.commands.ProgramTypes;
import com.evtevia.elektrobockprotocol.model.OddEvenModePH;
import com.evtevia.utils.Log;

public class OddEvenModePHConstant extends Constant implements Parcelable {
    private static final String TAG = OddEvenModePHConstant.class.getCanonicalName();
    public static final Parcelable.Creator<OddEvenModePHConstant> CREATOR = new Parcelable.Creator<OddEvenModePHConstant>() {
        @Override
        public OddEvenModePHConstant createFromParcel(final Parcel in) {
            return new OddEvenModePHConstant(in);
        }

        @Override
        public OddEvenModePHConstant[] newArray(final int size) {
            return new OddEvenModePHConstant[size];
        }
    };

    public OddEvenModePHConstant(final String id, final Object defaultValue, final boolean needSet, final boolean isConfigurable, final boolean isCombined, final String storeId) {
        super(id, defaultValue, needSet, isConfigurable, isCombined, storeId);
    }

    @Override
    public Object valueFromString(final String string) {
        // Catching Exception covers both a non-numeric string and a failed enum lookup. Either way
        // the default is returned and the text is logged.
        Object value = defaultValue;
        try {
            value = OddEvenModePH.fromValue(Integer.parseInt(string));
        } catch (final Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + string);
        }
        return value;
    }

    @Override
    public String valueToString(Object value) {
        // The value must be a non-null OddEvenModePH, or the cast and call throw.
        return Integer.toString(((OddEvenModePH) value).value());
    }

    @Override
    public Object valueFromCommand(final Command command, Object value) {
        // The command must be a ProgramTypes reply, or a ClassCastException is thrown. The current
        // value passed in is ignored.
        ProgramTypes programTypes = (ProgramTypes) command;
        return programTypes.getEvenOddMode();
    }

    @Override
    public Command[] toGetCommands() {
        return new Command[]{new GetProgramTypes(GetProgramTypes.Reason.NORMAL)};
    }

    @Override
    public Command[] toSetCommands() {
        // Callers must not request set commands for this constant, because the call always throws.
        throw new UnsupportedOperationException("constant is read-only");
    }

    protected OddEvenModePHConstant(Parcel in) {
        super(in);
    }
}
