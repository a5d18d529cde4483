/*
 * Builds the frame that writes one element's settings to a PH unit, and decodes those settings
 * back from the stored bytes for logging. The constructor first adjusts the inputs by element type
 * and program type. It then packs the booleans into one flag byte and shifts id and program to
 * one-based values. Finally it lays out 7, 8, 24 or 25 bytes, depending on OpenTherm and on
 * whether the unit model and version support groups and names. The getters read the same offsets
 * the constructor writes, so any layout change must be made in both places.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.TemporaryCentralAttenuation;
import com.evtevia.elektrobockprotocol.model.UnitModel;
import com.evtevia.elektrobockprotocol.model.UnitType;
import com.evtevia.elektrobockprotocol.utils.VersionUtilsPH;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ByteArrayUtils;
import com.evtevia.utils.utils.MathUtils;

public class SetElementPH extends Command{

    private static final String TAG = "com.evtevia.elektrobockprotocol.commands.SetElementPH";

    public static final int MODE_MASK = 0x03;
    public static final int CONTROL_GROUP_MASK = 0x0f;

    /**
     * Flag bits of byte 5, except CONTROL_GROUP, which belongs to byte 1 of a PH_SB frame. In byte
     * 5, 0x40 means COOLING for most types but CONTROL_HOT_WATER_ONLY for PH_SB, and 0x80 is
     * DO_NOT_RESET.
     */
    public static final int NEW = 0x10;
    public static final int NON_PRIORITY = 0x8;
    public static final int GROUP_AND_NAME = 0x4;
    public static final int COOLING = 0x40;
    public static final int CONTROL_GROUP = 0x80;
    public static final int CONTROL_HOT_WATER_ONLY = 0x40;
    public static final int INDEPENDENT = 0x20;
    public static final int DO_NOT_RESET = 0x80;

    /**
     * Sends the manual temperature in manual mode and the automatic temperature otherwise.
     */
    public SetElementPH(Element element, boolean reset, UnitModel unitModel, UnitType unitType, String version) {
        this(
                element.type,
                element.id,
                element.name,
                element.group,
                element.program,
                element.mode == Element.Mode.MANUAL ? element.manualTemperature : element.autoTemperature,
                element.pwhTemperature,
                element.mode,
                element.enabled,
                element.priority,
                element._new,
                element.independent,
                element.cooling,
                element.centralAttenuation.mode,
                element.centralAttenuation.group,
                reset,
                unitModel,
                unitType,
                version
        );
    }

    public SetElementPH(Element.Type type, int id, String name, int group, int program, int temperature, int pwhTemperature, Element.Mode mode, boolean enabled, boolean priority,
                        boolean _new, boolean independent, boolean cooling, TemporaryCentralAttenuation.Mode centralAttenuationMode, int centralAttenuationGroup,
                        boolean reset, UnitModel unitModel, UnitType unitType, String version){
        super(18);

        // Type rules run first. A disabled PH_PKXX and every PH_SB get program -1, which the +1
        // below turns into byte 0, and PH_SB is always sent in manual mode.
        switch (type){
            case PH_PKXX:
                if(!enabled){
                    program = -1;
                }

                if(unitType.isPlus() && !unitType.isOpenTherm()){
                    temperature = 0;
                }

                break;

            case PH_SB:
                program = -1;
                mode = Element.Mode.MANUAL;
                break;
        }

        // The temperature byte is then set by program type. toLog reads it in half degrees, so the
        // clamp range 4 to 78 shows as 2 to 39 °C; for example, 90 becomes 78 and a disabled
        // element sends 0.
        Program.Type programType = Element.getProgramType(type);
        switch (programType){
            case TEMPERATURE:
                if(enabled) {
                    temperature = MathUtils.clamp(temperature, 4, 78);
                } else {
                    temperature = 0;
                }
                break;

            case PWH:
                // PWH programs cannot go through this command, so construction fails rather than
                // producing a frame.
                throw new UnsupportedOperationException("PWH program cannot be assigned to element");

            case SWITCHED_OUTPUT:
                // Switched outputs use the temperature byte as on/off: 2 for on, 1 for off, which
                // isEnabled decodes.
                if(enabled) temperature = 2;
                else temperature = 1;
                break;

            default:
                Log.e(TAG, "SetElementPH(): unknown program type: " + programType);
                break;
        }

        // Decides the GROUP_AND_NAME flag and whether the 16-byte name is appended.
        boolean hasGroupAndName = VersionUtilsPH.hasGroupsAndNames(unitModel, version);

        // Example: mode bits m, not priority on a non-Minus unit, new, not reset and groups
        // supported give m | 0x04 | 0x08 | 0x10 | 0x80 = m | 0x9C. On a Minus unit NON_PRIORITY is
        // never set, so isPriority reads true.
        int flags = (mode.value() & MODE_MASK)
                | (hasGroupAndName ? GROUP_AND_NAME : 0)
                | (unitType.isMinus() || priority ? 0 : NON_PRIORITY)
                | (_new ? NEW : 0)
                | (independent ? INDEPENDENT : 0)
                | (type == Element.Type.PH_SB ? (centralAttenuationMode == TemporaryCentralAttenuation.Mode.HOT_WATER_ONLY ? CONTROL_HOT_WATER_ONLY : 0) : (cooling ? COOLING : 0))
                | (reset ? 0 : DO_NOT_RESET);

        // Id and program go out one-based; getId and getProgram subtract the 1 again.
        id += 1;
        program += 1;

        // Example: id 4 in group 3 with mode GROUP becomes 5 | ((3 | 0x80) << 8) = 0x8305, so byte
        // 1 is 0x83 and byte 2 is 0x05. getId reads only byte 2 and returns 4, and
        // getCentralAttenuationGroup masks byte 1 down to 3.
        if(type == Element.Type.PH_SB){
            // central attenuation group and mode go into the high byte of the id
            id |= ((centralAttenuationGroup & CONTROL_GROUP_MASK | (centralAttenuationMode == TemporaryCentralAttenuation.Mode.GROUP ? CONTROL_GROUP : 0)) & 0x000000FF) << 8;
        }

        // OpenTherm PH_PKXX frames carry pwhTemperature in byte 7, where other frames carry the
        // group, and with names they insert a zero byte before the name.
        if(unitType.isOpenTherm() && type == Element.Type.PH_PKXX){
            if(hasGroupAndName){
                byte[] bytes = name.getBytes();
                // The name is copied into 16 space bytes and cut after 16 bytes of its
                // default-charset encoding; getName trims the padding again.
                byte[] fix = ByteArrayUtils.multiply((byte) 0x20, 16);
                for(int i=0; i<bytes.length && i<fix.length; ++i) fix[i] = bytes[i];
                data = ByteArrayUtils.join(new byte[]{0x2, (byte) ((id >> 8) & 0x000000FF), (byte) (id & 0x000000FF), (byte) type.value(), (byte) program, (byte) flags, (byte) temperature, (byte) pwhTemperature, 0}, fix);
            } else {
                data = new byte[]{0x2, (byte) ((id >> 8) & 0x000000FF), (byte) (id & 0x000000FF), (byte) type.value(), (byte) program, (byte) flags, (byte) temperature, (byte) pwhTemperature};
            }
        } else {
            if(hasGroupAndName){
                byte[] bytes = name.getBytes();
                byte[] fix = ByteArrayUtils.multiply((byte) 0x20, 16);
                for(int i=0; i<bytes.length && i<fix.length; ++i) fix[i] = bytes[i];
                data = ByteArrayUtils.join(new byte[]{0x2, (byte) ((id >> 8) & 0x000000FF), (byte) (id & 0x000000FF), (byte) type.value(), (byte) program, (byte) flags, (byte) temperature, (byte) group}, fix);
            } else {
                data = new byte[]{0x2, (byte) ((id >> 8) & 0x000000FF), (byte) (id & 0x000000FF), (byte) type.value(), (byte) program, (byte) flags, (byte) temperature};
            }
        }
    }

    public int getCentralAttenuationGroup(){
        return getByte(0x1, CONTROL_GROUP_MASK);
    }

    public int getId(){
        // For PH_SB the id is byte 2 alone, because byte 1 holds attenuation data. PH_PKXX always
        // reports 0, and other types read bytes 1 and 2.
        return getType() == Element.Type.PH_SB ? getByte(0x2) - 1 : getType() != Element.Type.PH_PKXX ? getShort(0x1, 0x2) - 1 : 0;
    }

    public Element.Type getType(){
        return Element.Type.fromValue(getByte(0x3));
    }

    public int getProgram(){
        return getByte(0x4) - 1;
    }

    public int getTemperature(){
        return getByte(0x6);
    }

    public int getPwhTemperature(){
        // Seven-byte frames have no byte 7, so 0 is returned.
        return data.length < 8 ? 0 : getByte(0x7);
    }

    public Element.Mode getMode(){
        return Element.Mode.fromValue(getByte(0x5) & MODE_MASK);
    }

    public boolean hasGroupAndName() {
        return hasFlag(0x5, GROUP_AND_NAME);
    }

    public boolean isEnabled(){
        return Element.getProgramType(getType()) == Program.Type.SWITCHED_OUTPUT ? getByte(0x6) == 2 : getByte(0x6) != 0;
    }

    public boolean isPriority(){
        return !hasFlag(0x5, NON_PRIORITY);
    }

    public boolean isNew(){
        return hasFlag(0x5, NEW);
    }

    public boolean isIndependent(){
        return hasFlag(0x5, INDEPENDENT);
    }

    public TemporaryCentralAttenuation.Mode getCentralAttenuationMode(){
        // Byte 1's CONTROL_GROUP bit wins over byte 5's 0x40 bit. The result only means something
        // for PH_SB, since elsewhere 0x40 is the cooling flag.
        return hasFlag(0x1, CONTROL_GROUP) ? TemporaryCentralAttenuation.Mode.GROUP : hasFlag(0x5, CONTROL_HOT_WATER_ONLY) ? TemporaryCentralAttenuation.Mode.HOT_WATER_ONLY : TemporaryCentralAttenuation.Mode.ALL;
    }

    public int getGroup(){
        // the group stands just before the 16 bytes of the name
        return getByte(data.length - 17);
    }

    public String getName(){
        return new String(ByteArrayUtils.cut(data, 0x8, data.length - 1)).trim();
    }

    @Override
    public Command createResponse(byte[] data) {
        // A reply that Confirm.testData accepts becomes a Confirm; anything else goes to Command's
        // handling.
        return Confirm.testData(data) ? new Confirm(data) : super.createResponse(data);
    }

    @Override
    public String toLog() {
        // Prints only the fields this frame type carries: name and group need GROUP_AND_NAME, PWH
        // temperature only PH_PKXX, and attenuation only PH_SB.
        boolean hasGroupAndName = hasGroupAndName();
        Element.Type type = getType();
        boolean isSB = type == Element.Type.PH_SB;
        boolean isPk = type == Element.Type.PH_PKXX;

        return "" + toString()
                + " { type: " + getType()
                + ", id: " + getId()
                + ", hasGroupAndName: " + hasGroupAndName + ", "
                + (hasGroupAndName ? "name: '" + getName() + "', " : "")
                + (hasGroupAndName ? "group: " + getGroup() + ", " : "")
                + "program: " + getProgram() + ", temperature: " + (getTemperature() * 0.5f) + "°C, "
                + (isPk ? "pwhTemperature: " + (getPwhTemperature() * 0.5f) + "°C, " : "")
                + (!isSB ? "mode: " + getMode() + ", " : "")
                + (!isSB ? "isEnabled: " + isEnabled() + ", " : "")
                + (!isSB ? "isPriority: " + isPriority() + ", " : "")
                + (!isSB ? "isIndependent: " + isIndependent() + ", " : "")
                + (isSB ? "centralAttenuationMode: " + getCentralAttenuationMode() + ", " : "")
                + (isSB ? "centralAttenuationGroup: " + getCentralAttenuationGroup() + ", " : "")
                + "isNew: " + isNew() + " }";
    }

    public static final Parcelable.Creator<SetElementPH> CREATOR = new Parcelable.Creator<SetElementPH>() {
        @Override
        public SetElementPH createFromParcel(Parcel in) {
            return new SetElementPH(in);
        }

        @Override
        public SetElementPH[] newArray(int size) {
            return new SetElementPH[size];
        }
    };

    private SetElementPH(Parcel in) {
        super(in);
    }
}
