/*
 * Maps an odd/even mode held as an OddEvenModePT32 to a device constant whose value is a single
 * character code. The mode's string value serves as its text form. Its first byte is the number
 * sent on a set. A reply's number is turned back into a one-character string and looked up.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.OddEvenModePT32;
import com.evtevia.utils.Log;

public class OddEvenModePT32Constant extends Constant implements Parcelable {
    private static final String TAG = OddEvenModePT32Constant.class.getCanonicalName();
    public static final Parcelable.Creator<OddEvenModePT32Constant> CREATOR = new Parcelable.Creator<OddEvenModePT32Constant>() {
        @Override
        public OddEvenModePT32Constant createFromParcel(final Parcel in) {
            return new OddEvenModePT32Constant(in);
        }

        @Override
        public OddEvenModePT32Constant[] newArray(final int size) {
            return new OddEvenModePT32Constant[size];
        }
    };

    public OddEvenModePT32Constant(String id, Object defaultValue, boolean needSet, boolean isConfigurable, boolean isCombined, String storeId) {
        super(id, defaultValue, needSet, isConfigurable, isCombined, storeId);
    }

    @Override
    public Object valueFromString(final String string) {
        // If fromValue throws on unknown text, the default is kept and the text is logged.
        Object value = defaultValue;
        try {
            value = OddEvenModePT32.fromValue(string);
        } catch (final Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + string);
        }
        return value;
    }

    @Override
    public String valueToString(Object value) {
        return ((OddEvenModePT32) value).value();
    }

    @Override
    public Object valueFromCommand(final Command command, Object value) {
        final com.evtevia.elektrobockprotocol.commands.Constant constantCommand = (com.evtevia.elektrobockprotocol.commands.Constant) command;
        // The reply's number is treated as a character code, so a reply holding the code of 'X' is
        // looked up as the string "X".
        return OddEvenModePT32.fromValue(String.valueOf((char) constantCommand.getValue()));
    }

    @Override
    public Command[] toSetCommands() {
        // Only the first byte of the mode's string is sent, encoded with the platform default
        // charset. The value must be non-null.
        return new Command[]{mCommandFactory.createSetConstant(id, ((OddEvenModePT32) value).value().getBytes()[0])};
    }

    protected OddEvenModePT32Constant(Parcel in) {
        super(in);
    }
}
