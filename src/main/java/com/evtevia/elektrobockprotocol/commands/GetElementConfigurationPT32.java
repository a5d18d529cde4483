/*
 * Requests the configuration of a PT32 WiFi unit with a fixed seven-byte packet that holds no
 * element type or id, so getType always answers PH_PT32_WIFI and getId 0. A reply is checked with
 * ElementConfigurationPH's format test but wrapped as ElementConfigurationPT32; anything else goes
 * to Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;

public class GetElementConfigurationPT32 extends GetElementConfigurationBase {

    public static final Parcelable.Creator<GetElementConfigurationPT32> CREATOR =
            new Parcelable.Creator<GetElementConfigurationPT32>() {
                @Override
                public GetElementConfigurationPT32 createFromParcel(Parcel source) {
                    return new GetElementConfigurationPT32(source);
                }

                @Override
                public GetElementConfigurationPT32[] newArray(int size) {
                    return new GetElementConfigurationPT32[size];
                }
            };

    public GetElementConfigurationPT32() {
        super();
        // Same bytes as the GetElementCounts request except byte 5, which is 0 here and 2 there.
        data = new byte[] {
                6, // packet size
                (byte) 0x0, (byte)0x0, // waiting & group
                0x0, 0x02, // request type, user type
                0x0, 0x0 // dummy
        };
    }

    @Override
    public Element.Type getType() {
        return Element.Type.PH_PT32_WIFI;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public Command createResponse(byte[] data) {
        return ElementConfigurationPH.testData(data) ? new ElementConfigurationPT32(data) :
                super.createResponse(data);
    }

    protected GetElementConfigurationPT32(Parcel in) {
        super(in);
    }
}
