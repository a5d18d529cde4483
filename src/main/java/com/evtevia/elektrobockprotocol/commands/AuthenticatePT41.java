/*
 * A variant of Authenticate that always uses the access kind. It rebuilds the frame with command
 * byte 0x10 and the space-padded password, replacing the frame the parent constructor built.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.PasswordType;

public class AuthenticatePT41 extends Authenticate {
    
    public static final Parcelable.Creator<AuthenticatePT41> CREATOR = new Parcelable.Creator<AuthenticatePT41>() {

        @Override
        public AuthenticatePT41 createFromParcel(Parcel src) {
            return new AuthenticatePT41(src);
        }

        @Override
        public AuthenticatePT41[] newArray(int size) {
            return new AuthenticatePT41[size];
        }
    };

    public AuthenticatePT41(String password) {
        super(PasswordType.ACCESS, password);
        // password is padded with spaces to six bytes
        data = new byte[] {(byte)0x10,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20,(byte)0x20};
        if(password != null) {
            int length = Math.min(password.length(), 6);
            byte[] bytes = password.getBytes();
            System.arraycopy(bytes, 0, data, 1, length);
        }
    }

    @Override
    public Command createResponse(byte[] data) {
        // Uses the same response matching as the parent, tried before delegating to it.
        return InvalidPassword.testData(data) ? new InvalidPassword(data)
            : Confirm.testData(data) ? new Confirm(data)
                    : super.createResponse(data);
    }

    protected AuthenticatePT41(Parcel src) {
        // The password kind is restored by the parent constructor.
        super(src);
    }
}
