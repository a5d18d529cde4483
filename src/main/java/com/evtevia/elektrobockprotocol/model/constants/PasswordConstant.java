/*
 * Holds a string constant that is written with a dedicated SetPassword command tagged by a
 * PasswordType, rather than a plain set-constant command. It offers no get commands. The password
 * type is parceled after the base fields and read back in the same order.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.SetPassword;
import com.evtevia.elektrobockprotocol.model.PasswordType;

public class PasswordConstant extends StringConstant implements Parcelable {

    public static final Parcelable.Creator<PasswordConstant> CREATOR = new Parcelable.Creator<PasswordConstant>() {
        @Override
        public PasswordConstant createFromParcel(final Parcel in) {
            return new PasswordConstant(in);
        }

        @Override
        public PasswordConstant[] newArray(final int size) {
            return new PasswordConstant[size];
        }
    };

    /**
     * This field picks which password SetPassword changes. It is fixed at construction and
     * restored from the parcel.
     */
    private final PasswordType mPasswordType;

    public PasswordConstant(final String id, final PasswordType type, final Object defaultValue, final boolean needSet, final boolean isConfigurable, final boolean isCombined, final String storeId) {
        super(id, defaultValue, needSet, isConfigurable, isCombined, storeId);
        mPasswordType = type;
    }

    @Override
    public Command[] toGetCommands() {
        // This returns null rather than an empty array, so callers must check for null before
        // iterating.
        return null;
    }

    @Override
    public Command[] toSetCommands() {
        // The stored value is cast to String, so it must be a String or null.
        return new Command[] {
                new SetPassword(mPasswordType, (String) value)
        };
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        // This is written after the base fields. The parcel constructor reads it after super(in),
        // so both orders must stay the same.
        parcel.writeSerializable(mPasswordType);
    }

    protected PasswordConstant(Parcel in) {
        super(in);
        mPasswordType = (PasswordType) in.readSerializable();
    }
}
