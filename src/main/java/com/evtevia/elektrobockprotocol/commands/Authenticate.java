/*
 * Builds the seven-byte password command: byte 0 selects the password kind and bytes 1 to 6 carry
 * the password, padded with spaces. The command is queued at AUTHENTICATION priority. Its
 * createResponse turns a reply into InvalidPassword or Confirm before deferring to the base class.
 * The password kind travels in a parcel after the base fields, so the read order and the write
 * order must match.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.PasswordType;

public class Authenticate extends Command {
    
    public static final Parcelable.Creator<Authenticate> CREATOR = new Parcelable.Creator<Authenticate>() {

        @Override
        public Authenticate createFromParcel(Parcel src) {
            return new Authenticate(src);
        }

        @Override
        public Authenticate[] newArray(int size) {
            return new Authenticate[size];
        }
    };
    
    private PasswordType mPasswordType;

    public Authenticate(PasswordType passwordType, String password) {
        // Type 28 sets the CONTROL, UPDATE and REPEAT flags (4 + 8 + 16).
        super(28, Priority.AUTHENTICATION);
        mPasswordType = passwordType;
        
        byte command_id;
        // SERVICE selects 0x12; ACCESS and any other kind fall through to 0x10.
        switch(mPasswordType) {
            case SERVICE:
                command_id = (byte)0x12;
                break;
            case ACCESS:
            default:
                command_id = (byte)0x10;
                break;
        }
        
        // password is padded with spaces to six bytes
        data = new byte[] {command_id,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20};
        if(password != null) {
            // Copies at most six characters, so a longer password is cut: "12345678" is sent as
            // "123456".
            int length = Math.min(password.length(), 6);
            byte[] bytes = password.getBytes();
            System.arraycopy(bytes, 0, data, 1, length);
        }
    }
    
    public PasswordType getPasswordType() {
        return mPasswordType;
    }
    
    public String getPassword() {
        // Returns all six bytes, pad spaces included, so the password "12" reads back as "12"
        // followed by four spaces.
        return new String(new byte[] {data[1],data[2],data[3],data[4],data[5],data[6]});
    }

    @Override
    public Command createResponse(byte[] data) {
        // InvalidPassword is tried before Confirm; if neither matches, the base class returns
        // null, which means the data is not a response.
        return InvalidPassword.testData(data) ? new InvalidPassword(data)
            : Confirm.testData(data) ? new Confirm(data)
                    : super.createResponse(data);
    }
        
    @Override
    public boolean isSame(Command other) {
        // Commands of the same class match only when their password kinds also match. The cast is
        // valid because the base check has already compared the classes.
        return super.isSame(other) && mPasswordType == ((Authenticate)other).mPasswordType;
    }


    @Override
    public String toLog() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        // The password itself is masked in the log.
        builder.append(" { passwordType: ").append(getPasswordType()).append(", password: '***'")
            .append(" }");  

        return builder.toString();
    }

    protected Authenticate(Parcel src) {
        super(src);
        // Reads the kind after the base fields, in the same order writeToParcel writes it.
        mPasswordType = PasswordType.valueOf(src.readString());
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeString(mPasswordType.name());
    }
}
