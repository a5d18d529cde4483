/*
 * Stores a DeviceLanguage as a Constant. Its string form is DeviceLanguage.value(), and devices
 * exchange it as one character code. valueFromCommand casts the received integer to a char and
 * looks up that one-character string. toSetCommands sends the first byte of value() in the default
 * charset. With a value() of "E", 69 goes out and 69 read back maps to "E", so the lookup only
 * works for single-character values.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.model.DeviceLanguage;

public class DeviceLanguageConstant extends Constant implements Parcelable {

    public DeviceLanguageConstant(final String id, final Object defaultValue,
                               final boolean read, final boolean write,
                               final boolean virtual, final String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(final String str) {
        // Relies entirely on DeviceLanguage.fromValue; there is no logging or default fallback as
        // in the protocol constant.
        return DeviceLanguage.fromValue(str);
    }

    @Override
    public String valueToString(final Object value) {
        // The value must be a DeviceLanguage; any other type throws ClassCastException, and null
        // throws NullPointerException.
        return ((DeviceLanguage) value).value();
    }

    @Override
    public Object valueFromCommand(final Command command, final Object defaultValue) {
        final com.evtevia.elektrobockprotocol.commands.Constant constantCommand
                = (com.evtevia.elektrobockprotocol.commands.Constant) command;
        // The caller must pass a commands.Constant, and defaultValue is not used. The integer is
        // narrowed to a char before the lookup, for example 69 becomes "E".
        return DeviceLanguage.fromValue(String.valueOf((char) constantCommand.getValue()));
    }

    @Override
    public Command[] toSetCommands() {
        // getBytes()[0] takes only the first byte, so an empty value() string throws
        // ArrayIndexOutOfBoundsException.
        return new Command[] {
                mCommandFactory.createSetConstant(id, ((DeviceLanguage) value).value().getBytes()[0])
        };
    }

    protected DeviceLanguageConstant(final Parcel parcel) {
        super(parcel);
    }

    /**
     * readParcelable locates this CREATOR from the written class name and rebuilds the object
     * through the base class's Parcel constructor.
     */
    public static final Parcelable.Creator<DeviceLanguageConstant> CREATOR = new Parcelable.Creator<DeviceLanguageConstant>() {
        public DeviceLanguageConstant createFromParcel(final Parcel parcel) {
            return new DeviceLanguageConstant(parcel);
        }

        public DeviceLanguageConstant[] newArray(final int size) {
            return new DeviceLanguageConstant[size];
        }
    };
}
