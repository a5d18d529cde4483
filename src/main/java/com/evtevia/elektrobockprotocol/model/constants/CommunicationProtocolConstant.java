/*
 * Stores a Connection.Protocol as a Constant. For strings and parcels it uses the protocol's
 * integer code written in decimal, and on the wire it uses the same integer: valueFromCommand
 * reads it from a constant command and toSetCommands sends it. Restoring from a parcel goes
 * through the base class constructor, which calls valueFromString on each stored string, so the
 * fallback to the default there also covers restored parcels.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.connection.Connection;
import com.evtevia.utils.Log;

public class CommunicationProtocolConstant extends Constant implements Parcelable {

    private static final String TAG = CommunicationProtocolConstant.class.getName();

    public CommunicationProtocolConstant(final String id, final Object defaultValue,
                                         final boolean read, final boolean write,
                                         final boolean virtual, final String parentId) {
        super(id, defaultValue, read, write, virtual, parentId);
    }

    @Override
    public Object valueFromString(final String str) {
        Object value;
        // A string that does not parse as an int, or any exception from fromValue, yields this
        // constant's defaultValue instead of an exception; for example "x" logs an error and
        // returns the default.
        try {
            value = Connection.Protocol.fromValue(Integer.parseInt(str));
        } catch (final Exception e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + str);
            value = this.defaultValue;
        }
        return value;
    }

    @Override
    public String valueToString(final Object value) {
        // The value must be a Connection.Protocol: any other type throws ClassCastException, and
        // null throws NullPointerException.
        return Integer.toString(((Connection.Protocol) value).value());
    }

    @Override
    public Object valueFromCommand(final Command command, final Object defaultValue) {
        // The caller must pass a commands.Constant. The defaultValue parameter is not used, and
        // unlike valueFromString there is no fallback when fromValue fails.
        final com.evtevia.elektrobockprotocol.commands.Constant constantCommand
                = (com.evtevia.elektrobockprotocol.commands.Constant) command;
        return Connection.Protocol.fromValue(constantCommand.getValue());
    }

    @Override
    public Command[] toSetCommands() {
        // Overrides the base version, which would cast value to Integer, and sends the protocol's
        // integer code instead.
        return new Command[] {
                mCommandFactory.createSetConstant(id, ((Connection.Protocol) value).value())
        };
    }

    protected CommunicationProtocolConstant(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Parcel.readParcelable finds this CREATOR by class name, so a parcelled instance comes back
     * as this subtype.
     */
    public static final Parcelable.Creator<CommunicationProtocolConstant> CREATOR = new Parcelable.Creator<CommunicationProtocolConstant>() {
        public CommunicationProtocolConstant createFromParcel(final Parcel parcel) {
            return new CommunicationProtocolConstant(parcel);
        }

        public CommunicationProtocolConstant[] newArray(final int size) {
            return new CommunicationProtocolConstant[size];
        }
    };
}
