/*
 * Builds a high-priority frame carrying a password of up to six characters, with the first byte
 * selecting the password kind.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.PasswordType;

public class SetPassword extends Command {

    public SetPassword(PasswordType passwordType, String password){
        super(28, Command.Priority.HIGH);

        byte command;
        // SERVICE selects code 19; every other PasswordType falls back to 17.
        switch (passwordType){
            case SERVICE:
                command = 19;
                break;

            default:
                command = 17;
                break;
        }

        // password is padded with spaces to six characters
        data = new byte[]{command, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20, (byte) 0x20};

        // A null password leaves six spaces. Shorter passwords keep trailing spaces, e.g. "12"
        // plus four spaces, and longer ones are cut, so "1234567" sends "123456".
        if(password != null){
            int length = Math.min(password.length(), 6);
            byte[] bytes = password.getBytes();
            System.arraycopy(bytes, 0, data, 0x1, length);
        }
    }

    @Override
    public Command createResponse(byte[] data) {
        return Confirm.testData(data) ? new Confirm(data) : super.createResponse(data);
    }

    public static final Parcelable.Creator<SetPassword> CREATOR = new Parcelable.Creator<SetPassword>() {
        @Override
        public SetPassword createFromParcel(Parcel in) {
            return new SetPassword(in);
        }

        @Override
        public SetPassword[] newArray(int size) {
            return new SetPassword[size];
        }
    };

    private SetPassword(Parcel in) {
        super(in);
    }
}
