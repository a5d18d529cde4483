/*
 * Requests the central turn-off setting with the same seven-byte packet as GetCentralAttenuation,
 * built with type code 25 and no explicit priority. Replies that CentralTurnOff.testData accepts
 * become CentralTurnOff; anything else goes to Command.createResponse.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public class GetCentralTurnOff extends Command {

    public static final Creator<GetCentralTurnOff> CREATOR = new Creator<GetCentralTurnOff>() {
        @Override
        public GetCentralTurnOff createFromParcel(Parcel source) {
            return new GetCentralTurnOff(source);
        }

        @Override
        public GetCentralTurnOff[] newArray(int size) {
            return new GetCentralTurnOff[size];
        }
    };

    public GetCentralTurnOff() {
        // Only the type code is passed, so priority is whatever Command's one-argument constructor
        // sets.
        super(25);
        data = new byte[] {
                0x06, 0x00, 0x00, // waiting, group
                0x00, 0x05, // type
                0x00, 0x04 // user
        };
    }

    @Override
    public Command createResponse(byte[] data) {
        return CentralTurnOff.testData(data) ? new CentralTurnOff(data) :
                super.createResponse(data);
    }

    protected GetCentralTurnOff(Parcel in) {
        super(in);
    }
}
