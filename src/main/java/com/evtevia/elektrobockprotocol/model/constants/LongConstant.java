/*
 * Holds a device constant whose value is a long. It parses and prints the value as decimal text,
 * reads it from a constant reply command, and writes it back as a single set command under the
 * constant's own id. Parceling is left entirely to the base class, so this type adds no parceled
 * fields.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.utils.Log;

public class LongConstant extends Constant implements Parcelable {
    private static final String TAG = LongConstant.class.getCanonicalName();
    public static final Parcelable.Creator<LongConstant> CREATOR = new Parcelable.Creator<LongConstant>() {
        @Override
        public LongConstant createFromParcel(final Parcel in) {
            return new LongConstant(in);
        }

        @Override
        public LongConstant[] newArray(final int size) {
            return new LongConstant[size];
        }
    };

    public LongConstant(final String id, final Object defaultValue, final boolean needSet, final boolean isConfigurable, final boolean isCombined, final String storeId) {
        super(id, defaultValue, needSet, isConfigurable, isCombined, storeId);
    }

    @Override
    public Object valueFromString(final String string) {
        // The default is the fallback, so text that is not a decimal long, such as "abc", returns
        // defaultValue and only logs an error instead of throwing.
        Object value = defaultValue;
        try {
            value = Long.parseLong(string);
        } catch (final Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + string);
        }
        return value;
    }

    @Override
    public String valueToString(final Object value) {
        return Long.toString((long) value);
    }

    @Override
    public Object valueFromCommand(final Command command, @SuppressWarnings("unused") final Object value) {
        final com.evtevia.elektrobockprotocol.commands.Constant constantCommand = (com.evtevia.elektrobockprotocol.commands.Constant) command;
        // The reply's numeric value is cast to long, and the current value passed in is ignored.
        return (long) constantCommand.getValue();
    }

    @Override
    public Command[] toSetCommands() {
        // The set command takes an int, so the stored long is unboxed and narrowed first. The
        // value must be a non-null Long, or the unboxing throws.
        return new Command[]{mCommandFactory.createSetConstant(id, ((int) (long) value))};
    }

    protected LongConstant(Parcel in) {
        super(in);
    }
}
