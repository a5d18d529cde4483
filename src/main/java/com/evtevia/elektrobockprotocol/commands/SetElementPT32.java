/*
 * Builds a seven-byte element-settings frame for PT32 units and decodes it again for logging.
 * Unlike the PH variant it carries no name, group, reset or attenuation data. It also only raises
 * the temperature to at least 4, with no upper limit.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.Program;

public class SetElementPT32 extends Command{
    public static final int MODE_MASK = 0x03;

    public static final int NEW = 0x10;
    public static final int NON_PRIORITY = 0x8;
    public static final int INDEPENDENT = 0x20;
    public static final int COOLING = 0x40;

    /**
     * Uses the manual temperature in manual mode and the automatic temperature otherwise.
     */
    public SetElementPT32(Element element){
        this(element.type, element.id, element.program, element.mode == Element.Mode.MANUAL ? element.manualTemperature : element.autoTemperature, element.mode, element.enabled, element.priority, element._new, element.independent, element.cooling);
    }

    public SetElementPT32(Element.Type type, int id, int program, int temperature, Element.Mode mode, boolean enabled, boolean priority,
                          boolean _new, boolean independent, boolean cooling){
        super(18);

        // Example: enabled with 3 sends 4, enabled with 90 sends 90, and a disabled element sends
        // 0.
        temperature = enabled ? Math.max(temperature, 4) : 0;

        // These flags are ORed with the mode bits into byte 5; for example, not priority and new
        // give 0x08 | 0x10 = 0x18 plus the mode.
        int flags = (priority ? 0 : NON_PRIORITY)
                | (_new ? NEW : 0)
                | (independent ? INDEPENDENT : 0)
                | (cooling ? COOLING : 0);

        // One-based on the wire. getId and getProgram subtract 1 and toLog adds it back, so the
        // log shows the values actually sent.
        id += 1;
        program += 1;

        data = new byte[]{0x2, (byte) ((id >> 8) & 0x000000FF), (byte) (id & 0x000000FF), (byte) type.value(), (byte) program, (byte) ((mode.value() & MODE_MASK) | flags), (byte) temperature};
    }

    public Element.Type getType(){
        return Element.Type.fromValue(getByte(0x3));
    }

    public int getId(){
        // PH_PKXX always reports 0; other types undo the +1 applied by the constructor.
        return getType() != Element.Type.PH_PKXX ? getShort(0x1, 0x2) - 1 : 0;
    }

    public int getProgram(){
        return getByte(0x4) - 1;
    }

    public int getTemperature(){
        return getByte(0x6);
    }

    public Element.Mode getMode(){
        return Element.Mode.fromValue(getByte(0x5) & MODE_MASK);
    }

    public boolean getEnabled(){
        // Switched outputs count as enabled only when the byte is 2; other types count as enabled
        // whenever it is non-zero.
        return Element.getProgramType(getType()) == Program.Type.SWITCHED_OUTPUT ? getByte(0x6) == 2 : getByte(0x6) != 0;
    }

    public boolean getPriority(){
        return !hasFlag(0x5, NON_PRIORITY);
    }

    public boolean getNew(){
        return hasFlag(0x5, NEW);
    }

    public boolean getIndependent(){
        return hasFlag(0x5, INDEPENDENT);
    }

    @Override
    public Command createResponse(byte[] data) {
        return Confirm.testData(data) ? new Confirm(data) : super.createResponse(data);
    }

    @Override
    public String toLog() {
        // Reports decoded fields only; the fixed leading byte 0x2 is not shown.
        return "" + toString()
                + " { type: " + getType()
                + ", id: " + (getId() + 1)
                + ", program: " + (getProgram() + 1)
                + ", temperature: " + (getTemperature() * 0.5f) + "°C"
                + ", mode: " + getMode()
                + ", enabled: " + getEnabled()
                + ", priority: " + getPriority()
                + ", new: " + getNew()
                + ", independent: " + getIndependent() + " }";
    }

    public static final Parcelable.Creator<SetElementPT32> CREATOR = new Parcelable.Creator<SetElementPT32>() {
        @Override
        public SetElementPT32 createFromParcel(Parcel in) {
            return new SetElementPT32(in);
        }

        @Override
        public SetElementPT32[] newArray(int size) {
            return new SetElementPT32[size];
        }
    };

    private SetElementPT32(Parcel in) {
        super(in);
    }
}
