/*
 * Decodes an element configuration frame and copies it into an Element model. Bytes 1–2 hold a
 * one-based id, byte 3 the type, byte 4 a one-based program, byte 5 mode and option flags, byte 6
 * a temperature that toLog shows in half-degree steps, and byte 7 state flags. When the
 * group-and-name flag is set, byte 8 holds the group and the remaining bytes a name. updateElement
 * reads all the getters and compares the reported temperature with the element's program to tell
 * an automatic element from one overridden by hand. The constants below are the bit masks the
 * getters pass to hasFlag and getByte.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.Program;
import com.evtevia.elektrobockprotocol.model.PwhProgram;
import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.elektrobockprotocol.model.TemporaryCentralAttenuation;
import com.evtevia.elektrobockprotocol.model.UnitType;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ByteArrayUtils;

public class ElementConfigurationPH extends ElementConfigurationBase {
    public Element.Type getType() {
        return Element.Type.fromValue(getByte(3));
    }

    /**
     * Every type other than PH_PKXX reads the two-byte value in bytes 1–2 and subtracts 1, so a
     * raw 1 becomes id 0.
     */
    public int getId() {
        //pkxx elements have no id field, so forcing id to 0
        return getType() != Element.Type.PH_PKXX ?
                getShort(1, 2) - 1 :
                0;
    }

    public int getProgram() {
        // The program is one-based in the frame: a raw 3 gives program 2, and a raw 0 gives -1.
        return getByte(4) - 1;
    }

    public Element.Mode getMode() {
        // Bit 0 of byte 5 only chooses AUTO or MANUAL here. updateElement may later turn AUTO into
        // AUTO_TEMPORARY_MANUAL.
        return hasFlag(5, AUTOMATIC_MODE)
                ? Element.Mode.AUTO
                : Element.Mode.MANUAL;
    }

    public boolean isHolidayMode() {
        return hasFlag(5, HOLIDAY_MODE);
    }

    public boolean isRecordingToEeprom() {
        return hasFlag(5, RECORDING_TO_EEPROM);
    }

    public boolean isPriority() {
        // The bit is inverted: a set NON_PRIORITY bit means the element is not a priority one.
        return !hasFlag(5, NON_PRIORITY);
    }

    public boolean isNew() {
        return hasFlag(5, NEW);
    }

    public boolean isIndependent() {
        return hasFlag(5, INDEPENDENT);
    }

    public boolean isCooling() {
        return hasFlag(5, COOLING);
    }

    public boolean hasGroupAndName() {
        return hasFlag(5, GROUP_AND_NAME);
    }

    public int getCentralAttenuationGroup() {
    	// The group comes from the low four bits of byte 5, so it ranges from 0 to 15.
    	return getByte(5, CONTROLLING_GROUP_MASK);
    }
    
    public TemporaryCentralAttenuation.Mode getCentralAttenuationMode() {
        TemporaryCentralAttenuation.Mode mode = TemporaryCentralAttenuation.Mode.ALL;

        // The group bit is tested first, so a byte with both 0x20 and 0x40 set yields GROUP, and a
        // byte with neither yields ALL. These bits are the same ones that INDEPENDENT and COOLING
        // read.
        if(hasFlag(5, CONTROLLING_GROUP)) {
            mode = TemporaryCentralAttenuation.Mode.GROUP;
        } else if(hasFlag(5, CONTROLLING_HOT_WATER_ONLY)) {
            mode = TemporaryCentralAttenuation.Mode.HOT_WATER_ONLY;
        }

        return mode;
    }

    public int getTemperature() {
        //values below 4 are raised to 4
        return Math.max(getByte(6), 4);
    }

    public boolean isLowBattery() {
        return hasFlag(7, LOW_BATTERY);
    }

    public boolean isCommunicationError() {
        return hasFlag(7, COMMUNICATION_ERROR_MASK);
    }

    public boolean isEnabled() {
        return !hasFlag(7, DISABLED);
    }

    public int getGroup() {
        // The group byte is only read by updateElement and toLog when hasGroupAndName is true.
        return getByte(8);
    }

    public String getName() {
        // The name is the bytes that ByteArrayUtils.cut returns between index 9 and data.length -
        // 1. Each 0xff byte becomes a space, so a name followed by 0xff padding comes out trimmed.
        byte[] buffer = ByteArrayUtils.cut(data, 9, data.length - 1);

        for(int i = 0; i < buffer.length; ++i) {
            // The mask is needed because bytes are signed, and without it 0xff compares as -1,
            // never as 255.
            if((buffer[i] & 0xff) == 255) {
                buffer[i] = 32;
            }
        }

        return new String(buffer).trim();
    }

    /**
     * program is dereferenced whenever Element.hasProgram is true, so it must be non-null in that
     * case. pwhProgram may be null. The method reads element.type and unitType to choose a path
     * and writes the decoded fields into element.
     */
    public void updateElement(Element element, Program program, PwhProgram pwhProgram, UnitType unitType) {
        Element.Mode mode = getMode();
        int temperature = getTemperature();

        if(Element.hasProgram(element.type, unitType)) {
            //data program byte value starting from 1
            element.program = getProgram();

            // In AUTO mode with a program that has days, a reported value that differs from the
            // program's current value means a manual override. A null days leaves the mode at
            // AUTO.
            switch(program.type) {
                case TEMPERATURE:
                    TemperatureProgram temperatureProgram = (TemperatureProgram)program;
                    if(mode == Element.Mode.AUTO && temperatureProgram.days != null
                            && temperatureProgram.getCurrentTemperature() != temperature) {
                        mode = Element.Mode.AUTO_TEMPORARY_MANUAL;
                    }
                    break;
                case SWITCHED_OUTPUT:
                    SwitchedOutputProgram switchedOutputProgram = (SwitchedOutputProgram)program;
                    if(mode == Element.Mode.AUTO && switchedOutputProgram.days != null
                            && switchedOutputProgram.getCurrentState() != (temperature == 2)) {
                        mode = Element.Mode.AUTO_TEMPORARY_MANUAL;
                    }
                    break;
                case PWH:
                    // This casts the program argument. The separate pwhProgram parameter is only
                    // used further down, for pwhTemperature.
                    PwhProgram phwProgram = (PwhProgram)program;
                    if(mode == Element.Mode.AUTO && phwProgram.days != null
                            && phwProgram.getCurrentTemperature() != temperature) {
                        mode = Element.Mode.AUTO_TEMPORARY_MANUAL;
                    }
                    break;
                default:
                    // An unknown program type only logs. The mode is left as decoded, and the
                    // temperature is still stored below.
                    Log.e(TAG, "updateElement(): unknown program type: "+program.type);
            }

            // Only MANUAL writes manualTemperature, while AUTO and AUTO_TEMPORARY_MANUAL write
            // autoTemperature, so the other field keeps its previous value.
            if(mode == Element.Mode.MANUAL) {
                element.manualTemperature = temperature;
            } else {
                element.autoTemperature = temperature;
            }
        } else {
            //there is no program for this element type
            //resetting current program to default one
            element.program = -1;
            // The mode is forced to MANUAL whatever byte 5 says, and both stored temperatures get
            // the same reported value.
            mode = Element.Mode.MANUAL;

            element.autoTemperature = temperature;
            element.manualTemperature = temperature;
        }

        // Without a pwhProgram, element.pwhTemperature keeps its earlier value.
        if(pwhProgram != null) {
            element.pwhTemperature = pwhProgram.getCurrentTemperature();
        }

        // Name and group are overwritten only when the frame carries them, so a short frame leaves
        // the stored ones intact.
        if(hasGroupAndName()) {
            element.name = getName();
            element.group = getGroup();
        }

        // The mode is written only after any AUTO_TEMPORARY_MANUAL refinement. The flags below are
        // copied every time, including both readings of the shared byte-5 bits.
        element.mode = mode;
        element.enabled = isEnabled();
        element.priority = isPriority();
        element._new = isNew();
        element.independent = isIndependent();
        element.cooling = isCooling();
        element.centralAttenuation.mode = getCentralAttenuationMode();
        element.centralAttenuation.group = getCentralAttenuationGroup();
        element.lowBattery = isLowBattery();
        element.communicationError = isCommunicationError();
        element.holiday = isHolidayMode();

        Log.d(TAG, "updateElement(): element: "+element);
    }

    public String toLog() {
        boolean localGroupAndName = hasGroupAndName();
        Element.Type type = getType();
        // PH_SB shows the central-attenuation reading of byte 5 in place of the mode flags,
        // because both readings use the same bits.
        boolean isSB = type == Element.Type.PH_SB;

        return toString()+" {"+
                " type: "+getType()+
                ", id: "+getId()+
                ", hasGroupAndName: "+localGroupAndName+", "+
                (localGroupAndName ? ("name: '"+getName()+"', ") : "")+
                (localGroupAndName ? ("group: "+getGroup()+", ") : "")+
                "program: "+getProgram()+
                ", temperature: "+(getTemperature() * 0.5f)+"\u00B0C, "+
                (isSB ? "" : ("mode: "+getMode()+", "))+
                (isSB ? "" : ("isEnabled: "+isEnabled()+", "))+
                (isSB ? "" : ("isPriority: "+isPriority()+", "))+
                (isSB ? "" : ("isIndependent: "+isIndependent()+", "))+
                (isSB ? "" : ("isCooling: "+isCooling()+", "))+
                (isSB ? "" : ("isHolidayMode: "+isHolidayMode()+", "))+
                (isSB ? "" : ("isRecordingToEeprom: "+isRecordingToEeprom()+", "))+
                (isSB ? ("centralAttenuationMode: "+getCentralAttenuationMode()+", ") : "")+
                (isSB ? ("centralAttenuationGroup: "+getCentralAttenuationGroup()+", ") : "")+
                "isLowBattery: "+isLowBattery()+", "+
                "isCommunicationError: "+isCommunicationError()+", "+
                "isNew: "+isNew()+
                " }";
    }

    /**
     * This is the log tag used by the Log calls in updateElement.
     */
    private static final String TAG = "com.evtevia.elektrobockprotocol.commands.ElementConfigurationPH";

    // byte5 - automation mode
    public static final int AUTOMATIC_MODE =                    0b00000001;//1
    public static final int HOLIDAY_MODE =                      0b00000010;//2
    public static final int RECORDING_TO_EEPROM =               0b00000100;//4
    public static final int NON_PRIORITY =                      0b00001000;//8

    //byte 5 new functions
    public static final int NEW =                     0b00010000;
    public static final int INDEPENDENT =                       0b00100000;
    public static final int COOLING =                 0b01000000; /*or english version*/
    public static final int ENGLISH_VERSION =                   0b01000000;  /* Cooling */
    public static final int GROUP_AND_NAME =                    0b10000000; //128

    //byte 5 & 15 - controlling group
    public static final int CONTROLLING_GROUP_MASK =            0b00001111; //15

    /**
     * These masks reuse bits 0x20 and 0x40 of byte 5, the same bits as INDEPENDENT and COOLING.
     * getCentralAttenuationMode reads them through CONTROLLING_GROUP and
     * CONTROLLING_HOT_WATER_ONLY.
     */
    public static final int OPEN_TERM_BOILER =                 0b00100000;// 32
    public static final int CONTROLLING_GROUP =                 0b00100000; // 32
    public static final int HD23 =                  0b01000000; //64
    public static final int CONTROLLING_HOT_WATER_ONLY =        0b01000000; // 64

    // byte7 - state
    public static final int LOW_BATTERY =                       0b00000001;
    /**
     * This mask covers two bits of byte 7, unlike the single-bit state masks around it.
     */
    public static final int COMMUNICATION_ERROR_MASK =          0b00000110;
    public static final int DISABLED =                          0b00001000;

    public static final int POCKET_HOME_PLUS =                  0b00010000;

    public static final Parcelable.Creator<ElementConfigurationPH> CREATOR = new Parcelable.Creator<ElementConfigurationPH>() {
        @Override
        public ElementConfigurationPH createFromParcel(Parcel parcel) {
            return new ElementConfigurationPH(parcel);
        }

        @Override
        public ElementConfigurationPH[] newArray(int size) {
            return new ElementConfigurationPH[size];
        }
    };

    protected ElementConfigurationPH(byte[] data) {
        super(data);
    }

    protected ElementConfigurationPH(Parcel parcel) {
        super(parcel);
    }
}
