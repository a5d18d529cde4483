/*
 * Builds a high-priority frame carrying update options, and decodes mode flags from three bytes of
 * the stored frame. The public constructor always asks not to delete elements and announces
 * support for element groups and names, with an optional full update. Byte 1 holds central
 * attenuation, central turn-off and warning SMS bits, byte 3 holds debug bits, and byte 5 holds
 * the update bits. The same value, such as 0x01, therefore means something different in each byte,
 * and only the byte index tells them apart.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class SetModes extends Command{

    /**
     * Bits of byte 5, the only option byte the public constructor fills.
     */
    public static final int RESET_CENTRAL_HEATING_TIMER = 0x01;
    public static final int RESET_POTABLE_WATER_HOT_TIMER = 0x02;
    @Deprecated
    public static final int POCKET_HOME_WEB = 0x04;
    public static final int AUTOMATIC_ACTUALIZATION = 0x08;
    public static final int DO_NOT_DELETE_ELEMENTS = 0x10;
    public static final int FORCE_FULL_UPDATE = 0x20;
    public static final int FORCE_DELETE_ELEMENTS = 0x40;
    public static final int CLIENT_SUPPORTS_ELEMENT_GROUPS_AND_NAMES = 0x80;

    /**
     * Bits of byte 1. Each setting has separate enable and disable bits, so a frame with both
     * clear asks for neither.
     */
    public static final int ENABLE_CENTRAL_ATTENUATION = 0x01;
    public static final int DISABLE_CENTRAL_ATTENUATION = 0x02;
    public static final int ENABLE_CENTRAL_TURN_OFF = 0x04;
    public static final int DISABLE_CENTRAL_TURN_OFF = 0x08;
    public static final int DISABLE_WARNING_SMS = 0x10;
    public static final int ENABLE_WARNING_SMS = 0x20;

    /**
     * Bits of byte 3.
     */
    public static final int DEBUG_MODE = 0x01;
    public static final int NO_BLUETOOTH_RESET_IN_DEBUG_MODE = 0x02;
    public static final int SHOW_BLUETOOTH_RESET_IN_DEBUG_MODE = 0x04;

    public SetModes(boolean forceFullUpdate){
        super(28, Command.Priority.HIGH);

        // Example: forceFullUpdate true gives 0x20 | 0x10 | 0x80 = 0xB0; false gives 0x90.
        byte actuateInfo = (byte) ((forceFullUpdate ? FORCE_FULL_UPDATE : 0) | DO_NOT_DELETE_ELEMENTS | CLIENT_SUPPORTS_ELEMENT_GROUPS_AND_NAMES);
        // Bytes 1 and 3 stay zero here, so this constructor sets none of the attenuation,
        // turn-off, SMS or debug bits.
        data = new byte[]{0x06, 0x0, 0x0, 0x0, 0x05, actuateInfo, 0x0};
    }

    public boolean isEnableCentralAttenuation(){
        return hasFlag(0x1, ENABLE_CENTRAL_ATTENUATION);
    }

    public boolean isDisableCentralAttenuation(){
        return hasFlag(0x1, DISABLE_CENTRAL_ATTENUATION);
    }

    public boolean isEnableCentralTurnOff(){
        return hasFlag(0x1, ENABLE_CENTRAL_TURN_OFF);
    }

    public boolean isDisableCentralTurnOff(){
        return hasFlag(0x1, DISABLE_CENTRAL_TURN_OFF);
    }

    public boolean isEnableWarningSms(){
        return hasFlag(0x1, ENABLE_WARNING_SMS);
    }

    public boolean isDisableWarningSms(){
        return hasFlag(0x1, DISABLE_WARNING_SMS);
    }

    public boolean isDebugMode(){
        return hasFlag(0x3, DEBUG_MODE);
    }

    public boolean isNoBluetoothResetInDebugMode(){
        return hasFlag(0x3, NO_BLUETOOTH_RESET_IN_DEBUG_MODE);
    }

    public boolean isShowBluetoothResetInDebugMode(){
        return hasFlag(0x3, SHOW_BLUETOOTH_RESET_IN_DEBUG_MODE);
    }

    public boolean isResetCentralHeatingTimer(){
        return hasFlag(0x5, RESET_CENTRAL_HEATING_TIMER);
    }

    public boolean isResetPotableWaterHotTimer(){
        return hasFlag(0x5, RESET_POTABLE_WATER_HOT_TIMER);
    }

    public boolean isPocketHomeWeb(){
        return hasFlag(0x5, POCKET_HOME_WEB);
    }

    public boolean isAutomaticActualization(){
        return hasFlag(0x5, AUTOMATIC_ACTUALIZATION);
    }

    public boolean isDoNotDeleteElements(){
        return hasFlag(0x5, DO_NOT_DELETE_ELEMENTS);
    }

    public boolean isForceFullUpdate(){
        return hasFlag(0x5, FORCE_FULL_UPDATE);
    }

    public boolean isForceDeleteElements(){
        return hasFlag(0x5, FORCE_DELETE_ELEMENTS);
    }

    public boolean isClientSupportsElementGroupsAndNames(){
        return hasFlag(0x5, CLIENT_SUPPORTS_ELEMENT_GROUPS_AND_NAMES);
    }

    @Override
    public Command createResponse(byte[] data) {
        // A reply that Confirm.testData accepts becomes a Confirm; anything else goes to Command's
        // handling.
        return Confirm.testData(data) ? new Confirm(data) : super.createResponse(data);
    }

    @Override
    public String toLog() {
        // Logs every flag of bytes 1, 3 and 5, whichever constructor built the frame.
        return "" + toString()
                + " { isEnableCentralAttenuation: " + isEnableCentralAttenuation()
                + ", isDisableCentralAttenuation: " + isDisableCentralAttenuation()
                + ", isEnableCentralTurnOff: " + isEnableCentralTurnOff()
                + ", isDisableCentralTurnOff: " + isDisableCentralTurnOff()
                + ", isEnableWarningSms: " + isEnableWarningSms()
                + ", isDisableWarningSms: " + isDisableWarningSms()
                + ", isDebugMode: " + isDebugMode()
                + ", isNoBluetoothResetInDebugMode: " + isNoBluetoothResetInDebugMode()
                + ", isShowBluetoothResetInDebugMode: " + isShowBluetoothResetInDebugMode()
                + ", isResetCentralHeatingTimer: " + isResetCentralHeatingTimer()
                + ", isResetPotableWaterHotTimer: " + isResetPotableWaterHotTimer()
                + ", isPocketHomeWeb: " + isPocketHomeWeb()
                + ", isAutomaticActualization: " + isAutomaticActualization()
                + ", isDoNotDeleteElements: " + isDoNotDeleteElements()
                + ", isForceFullUpdate: " + isForceFullUpdate()
                + ", isForceDeleteElements: " + isForceDeleteElements()
                + ", isClientSupportsElementGroupsAndNames: " + isClientSupportsElementGroupsAndNames() + " }";
    }

    public static final Parcelable.Creator<SetModes> CREATOR = new Parcelable.Creator<SetModes>() {
        @Override
        public SetModes createFromParcel(Parcel in) {
            return new SetModes(in);
        }

        @Override
        public SetModes[] newArray(int size) {
            return new SetModes[size];
        }
    };

    /**
     * For subclasses that pass another type code. This constructor does not assign data, so the
     * subclass must fill it before the getters or toLog are used.
     */
    protected SetModes(int type){
        super(type);
    }

    /**
     * Protected so that subclasses can also be restored from a Parcel.
     */
    protected SetModes(Parcel in) {
        super(in);
    }
}
