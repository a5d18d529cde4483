/*
 * Requests the central attenuation setting with a fixed seven-byte packet, queued with type code
 * 25 at HIGH priority. createResponse wraps a reply in CentralAttenuation when that class's
 * testData accepts it, and otherwise defers to Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public class GetCentralAttenuation extends Command {

    public static final Creator<GetCentralAttenuation> CREATOR =
            new Creator<GetCentralAttenuation>() {
        @Override
        public GetCentralAttenuation createFromParcel(Parcel source) {
            return new GetCentralAttenuation(source);
        }

        @Override
        public GetCentralAttenuation[] newArray(int size) {
            return new GetCentralAttenuation[size];
        }
    };

    public GetCentralAttenuation() {
        super(25, Priority.HIGH);
        // These bytes match GetCentralTurnOff's request exactly; only the command class, its
        // priority and the reply it accepts tell the two apart.
        data = new byte[] {
                0x06, 0x00, 0x00, // waiting, group
                0x00, 0x05, // type
                0x00, 0x04 // user
        };
    }

    @Override
    public Command createResponse(byte[] data) {
        return CentralAttenuation.testData(data) ? new CentralAttenuation(data) :
                super.createResponse(data);
    }

    private GetCentralAttenuation(Parcel in) {
        super(in);
    }
}
