/*
 * Decodes a seven-byte element status packet that starts with 0x05 into typed readings and copies
 * them onto an Element model. GetElementInfo.createResponse builds it once testData accepts the
 * bytes. Getters read fixed offsets: byte 4 holds the position and error bits, byte 5 the signed
 * whole temperature, and byte 6 the tenths plus status flags. updateElement writes all of these
 * readings into the model in one pass.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.utils.Log;

public class ElementInfo extends Command {

    private static final String TAG = ElementInfo.class.getName();

    /**
     * Bit masks by byte: byte 4 holds switched output, position and communication error; byte 5
     * holds temperature magnitude and sign; byte 6 holds tenths in the low nibble and new, window
     * and low battery in the high bits.
     */
    public static final int SWITCHED_OUTPUT = 1;
    public static final int TEN_CHANNEL_RECEIVER = 2;
    public static final int POSITION_MASK = 0x7f;
    public static final int COMMUNICATION_ERROR = 0x80;
    public static final int CURRENT_TEMPERATURE_MASK = 0x7f;
    public static final int CURRENT_TEMPERATURE_NEGATIVE = 0x80;
    public static final int TENTHS_OF_TEMPERATURE_MASK = 0x0f;
    public static final int NEW = 0x20;
    public static final int WINDOW = 0x40;
    public static final int LOW_BATTERY = 0x80;

    public static final Creator<ElementInfo> CREATOR = new Creator<ElementInfo>() {
        @Override
        public ElementInfo createFromParcel(Parcel source) {
            return new ElementInfo(source);
        }

        @Override
        public ElementInfo[] newArray(int size) {
            return new ElementInfo[size];
        }
    };

    /**
     * Only the length and the leading 0x05 are checked, so any seven-byte packet with that first
     * byte is taken as element info.
     */
    protected static boolean testData(byte[] data) {
        return data.length == 7 && data[0] == 0x05;
    }

    public Element.Type getType() {
        return Element.Type.fromValue(getByte(3));
    }

    public int getId() {
        // Bytes 1 and 2 carry the id plus one, the same layout GetElementInfo writes. A PH_PKXX
        // element always reports id 0 whatever those bytes hold.
        return getType() == Element.Type.PH_PKXX ? 0 : getShort(1, 2) - 1;
    }

    public boolean isSwitchedOutput() {
        return hasFlag(4, SWITCHED_OUTPUT);
    }

    public int getPosition() {
        return getByte(4, POSITION_MASK);
    }

    public boolean getCommunicationError() {
        return hasFlag(4, COMMUNICATION_ERROR);
    }

    public float getCurrentTemperature() {
        // The sign comes from bit 0x80 of byte 5 and applies to the whole part and the tenths
        // together: byte 5 = 0x95 with a low nibble of 5 in byte 6 gives -(21 + 0.5) = -21.5.
        final float sign = hasFlag(5, CURRENT_TEMPERATURE_NEGATIVE) ? -1f : 1f;
        return sign * (getByte(5, CURRENT_TEMPERATURE_MASK) +
                0.1f * getByte(6, TENTHS_OF_TEMPERATURE_MASK));
    }

    public boolean getNew() {
        return hasFlag(6, NEW);
    }

    public boolean getWindow() {
        return hasFlag(6, WINDOW);
    }

    public boolean getLowBattery() {
        return hasFlag(6, LOW_BATTERY);
    }

    public void updateElement(Element element) {
        element.switchedOutput = isSwitchedOutput();
        element.position = getPosition();
        element.communicationError = getCommunicationError();
        element.currentTemperature = getCurrentTemperature();
        element._new = getNew();
        element.window = getWindow();
        element.lowBattery = getLowBattery();

        // Only for switched-output program types does enabled follow the output state; other
        // elements keep their current enabled value.
        if(Element.getProgramType(element.type) ==
                Program.Type.SWITCHED_OUTPUT) {
            element.enabled = element.switchedOutput;
        }

        Log.d(TAG, "updateElement(): element: " + element);
    }

    @Override
    public String toLog() {
        return toString() +
                " { type: " + getType() + ", " +
                "id: " + getId() + ", " +
                "isSwitchedOutput: " + isSwitchedOutput() + ", " +
                "position: " + getPosition() + ", " +
                "isCommunicationError: " + getCommunicationError() + ", " +
                "currentTemperature: " + getCurrentTemperature() + "°C, " +
                "isNew: " + getNew() + ", " +
                "window: " + getWindow() + ", " +
                "isLowBattery: " + getLowBattery() + " }";
    }

    protected ElementInfo(byte[] data) {
        this.data = data;
    }

    protected ElementInfo(Parcel in) {
        super(in);
    }
}
