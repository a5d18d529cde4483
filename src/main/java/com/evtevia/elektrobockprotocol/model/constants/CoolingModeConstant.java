/*
 * Stores a CoolingMode as a Constant. Its string form is CoolingMode.value(), and on the wire it
 * travels as a single character code. Reading casts the command's integer to a char and looks up
 * that one-character string. Writing sends the first byte of value() in the platform default
 * charset. If value() were "C", the mode would be sent as 67 and read back from 67 as "C".
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.CoolingMode;

public class CoolingModeConstant extends Constant implements Parcelable {

    public CoolingModeConstant(final String id, final Object defaultValue,
                               final boolean read, final boolean write,
                               final boolean virtual, final String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(final String str) {
        // No fallback here; whatever fromValue returns for an unknown string, including null,
        // becomes the value.
        return CoolingMode.fromValue(str);
    }

    @Override
    public String valueToString(final Object value) {
        // The value must be a CoolingMode; any other type throws ClassCastException.
        return ((CoolingMode) value).value();
    }

    @Override
    public Object valueFromCommand(final Command command, final Object defaultValue) {
        final com.evtevia.elektrobockprotocol.commands.Constant constantCommand
                = (com.evtevia.elektrobockprotocol.commands.Constant) command;
        // The defaultValue argument is not used. Only the low 16 bits of the integer survive the
        // char cast, so 67 becomes "C".
        return CoolingMode.fromValue(String.valueOf((char) constantCommand.getValue()));
    }

    @Override
    public Command[] toSetCommands() {
        // Only the first encoded byte is sent, so any further characters are dropped, and an empty
        // value() string throws ArrayIndexOutOfBoundsException.
        return new Command[] {
                mCommandFactory.createSetConstant(id, ((CoolingMode) value).value().getBytes()[0])
        };
    }

    protected CoolingModeConstant(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Needed so Parcel.readParcelable can rebuild this subtype through the base Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CoolingModeConstant> CREATOR = new Parcelable.Creator<CoolingModeConstant>() {
        public CoolingModeConstant createFromParcel(final Parcel parcel) {
            return new CoolingModeConstant(parcel);
        }

        public CoolingModeConstant[] newArray(final int size) {
            return new CoolingModeConstant[size];
        }
    };
}
