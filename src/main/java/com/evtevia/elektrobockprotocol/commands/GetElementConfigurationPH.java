/*
 * Builds the element configuration request for a given element type and id, and reads both back
 * from its own packet. The id goes in bytes 1-2 with one added, and byte 4 always asks for the
 * required temperature. Byte 5 flags group-and-name support when VersionUtilsPH reports it for the
 * unit model and firmware. Replies matching ElementConfigurationPH.testData become
 * ElementConfigurationPH, and isSame and toLog use the decoded type and id.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.UnitModel;
import com.evtevia.elektrobockprotocol.utils.VersionUtilsPH;

public class GetElementConfigurationPH extends GetElementConfigurationBase {

    public static final int SUPPORTS_GROUP_AND_NAME = 1;
    public static final int RETURN_REQUIRED_TEMPERATURE = 2;
    
    public static final Parcelable.Creator<GetElementConfigurationPH> CREATOR =
            new Parcelable.Creator<GetElementConfigurationPH>() {
        @Override
        public GetElementConfigurationPH createFromParcel(Parcel source) {
            return new GetElementConfigurationPH(source);
        }

        @Override
        public GetElementConfigurationPH[] newArray(int size) {
            return new GetElementConfigurationPH[size];
        }
    };

    public GetElementConfigurationPH(Element.Type type, int id, UnitModel model,
                                     String firmwareVersion) {
        super();
        // The packet carries id + 1 big-endian: id 299 becomes 300 = 0x012C, written as 0x01 then
        // 0x2C, and getId subtracts the one again.
        id++;
        byte flags = 0;
        if(VersionUtilsPH.hasGroupsAndNames(model, firmwareVersion)) {
            flags |= SUPPORTS_GROUP_AND_NAME;
        }
        data = new byte[] {
                6, (byte)((id >> 8) & 0xff), (byte)(id & 0xff), (byte)type.value(),
                RETURN_REQUIRED_TEMPERATURE, flags, 0
        };
    }

    @Override
    public Element.Type getType() {
        return Element.Type.fromValue(getByte(3));
    }

    @Override
    public int getId() {
        // PH_PKXX always yields 0, whatever bytes 1 and 2 hold.
        return getType() == Element.Type.PH_PKXX ? 0 : getShort(1, 2) - 1;
    }

    @Override
    public Command createResponse(byte[] data) {
        return ElementConfigurationPH.testData(data) ? new ElementConfigurationPH(data) :
                super.createResponse(data);
    }

    @Override
    public boolean isSame(Command other) {
        // Besides Command's check, type and id must also match, so requests for different elements
        // never count as the same.
        return super.isSame(other) &&
                getType() == ((GetElementConfigurationPH) other).getType() &&
                getId() == ((GetElementConfigurationPH) other).getId();
    }

    @Override
    public String toLog() {
        return toString() +
                "{ type: " + getType() + ", id: " + getId() + " }";
    }

    protected GetElementConfigurationPH(Parcel in) {
        super(in);
    }
}
