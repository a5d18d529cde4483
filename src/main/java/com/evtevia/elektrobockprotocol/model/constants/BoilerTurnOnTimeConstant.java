/*
 * Exposes the boiler turn-on time as a string in HH:MM form, updated only from incremental update
 * commands. Neither get nor set commands can be built: both builders throw
 * UnsupportedOperationException. Callers must therefore keep this constant out of any read or
 * write batch.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.TurnOnTimeIncrementalUpdate;

import java.util.Locale;

public class BoilerTurnOnTimeConstant extends StringConstant implements Parcelable {

    public static final Creator<BoilerTurnOnTimeConstant> CREATOR = new Creator<BoilerTurnOnTimeConstant>() {
        @Override
        public BoilerTurnOnTimeConstant createFromParcel(Parcel source) {
            return new BoilerTurnOnTimeConstant(source);
        }

        @Override
        public BoilerTurnOnTimeConstant[] newArray(int size) {
            return new BoilerTurnOnTimeConstant[size];
        }
    };

    public BoilerTurnOnTimeConstant(String id, Object defaultValue, boolean read, boolean write, boolean virtual,
                                  String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromCommand(Command command, Object value) {
        // The previous value is ignored and the whole time is rebuilt from the command. Each field
        // is padded to two digits, so 7 hours and 5 minutes becomes "07:05".
        TurnOnTimeIncrementalUpdate turnOnTimeIncrementalUpdate = (TurnOnTimeIncrementalUpdate)command;
        int hours = turnOnTimeIncrementalUpdate.getHours();
        int minutes = turnOnTimeIncrementalUpdate.getMinutes();
        // Formatting uses the default locale, so digits follow that locale's numerals.
        return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
    }

    @Override
    public Command[] toGetCommands() {
        throw new UnsupportedOperationException("constant cannot be read");
    }

    @Override
    public Command[] toSetCommands() {
        throw new UnsupportedOperationException("constant cannot be written");
    }

    protected BoilerTurnOnTimeConstant(Parcel source) {
        super(source);
    }
}
