/*
 * Adapts the shared Elektrobock protocol to the PT32 thermostat and filters constant reads and
 * writes by the model and version that ThermostatPT32WiFi reports. Storage caches one element of
 * type PH_PT32_WIFI with id -1. Incoming element configuration is merged into it. Writing the
 * min/max temperature or the odd-even mode edits that cached element and sends it back. Each
 * synchronization, in either direction, clears the stored temperature statistics and requests them
 * again when the device supports them. After scheduleUpdates, the element is polled every minute
 * while a connection is up.
 */
package com.evtevia.thermostatpt32wifi.service;

import android.content.Context;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.ElementConfigurationBase;
import com.evtevia.elektrobockprotocol.commands.ElementConfigurationPT32;
import com.evtevia.elektrobockprotocol.commands.GetElementConfigurationBase;
import com.evtevia.elektrobockprotocol.commands.GetElementConfigurationPT32;
import com.evtevia.elektrobockprotocol.commands.GetHardwareInfoPT32;
import com.evtevia.elektrobockprotocol.commands.HardwareInfoPT32;
import com.evtevia.elektrobockprotocol.connection.CommandConnection;
import com.evtevia.elektrobockprotocol.helper.BroadcastsHelper;
import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.OddEvenModePT32;
import com.evtevia.elektrobockprotocol.model.RegulationType;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.elektrobockprotocol.model.ThermostatModel;
import com.evtevia.elektrobockprotocol.model.constants.Constant;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;
import com.evtevia.elektrobockprotocol.service.ElektrobockProtocol;
import com.evtevia.elektrobockprotocol.utils.VersionUtilsPT32;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.database.DatabaseHelper;
import com.evtevia.thermostatpt32wifi.database.IThermostatPT32Storage;
import com.evtevia.utils.Log;

import java.util.concurrent.TimeUnit;

public class ThermostatPT32Protocol extends ElektrobockProtocol<IThermostatPT32Storage, BroadcastsHelper> {
    private static final String TAG = "com.evtevia.thermostatpt32wifi.service.ThermostatPT32WifiProtocol";

    /**
     * The odd-even handling in sendConstant uses this count: ON selects the last program index, 9
     * - 1 = 8, and any other mode selects index 0.
     */
    public static final int PROGRAMS_COUNT = 9;
    public static final int MIN_TEMPERATURE_MAX = 20;
    public static final int MAX_TEMPERATURE_MIM = 30;
    /**
     * 60 * 1000 = 60,000 ms, one minute between element polls, in the milliseconds unit that
     * scheduleElementUpdates uses.
     */
    public static final int ELEMENT_UPDATE_INTERVAL = 60*1000;

    /**
     * Holds the same object that is passed to the base class as storage, typed here as the
     * concrete DatabaseHelper.
     */
    protected DatabaseHelper mDatabase;

    public ThermostatPT32Protocol(Context context, DatabaseHelper database, CommandConnection connection) {
        super(context, connection, database);
        mDatabase = database;
        // The cast throws ClassCastException unless the base class built a
        // ThermostatPT32CommandFactory. The factory then gets the storage and this protocol, so
        // the commands it creates can reach both.
        ThermostatPT32CommandFactory commandFactory = (ThermostatPT32CommandFactory)mCommandFactory;
        commandFactory.setStorage(mStorage);
        commandFactory.setProtocol(this);
        setNoDataInterval(0);
    }

    /**
     * Each run is a one-shot task that polls and then schedules the next one, so the interval
     * counts from the start of each run. Every call starts its own independent chain of polls.
     */
    public void scheduleElementUpdates(final int interval) {
        Log.d(TAG, "scheduleElementUpdates()");
        mScheduledTaskExecutor.schedule(() -> {
            onElementUpdate();
            scheduleElementUpdates(interval);
        }, interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void synchronizeOut() {
        Log.d(TAG, "synchronizeOut()");
        ThermostatModel thermostatModel = ThermostatPT32WiFi.getThermostatModel();
        String thermostatVersion = ThermostatPT32WiFi.getThermostatVersion();
        // The element is sent first, then statistics are cleared, and only then does the base
        // class synchronize its own data.
        sendElement(Element.Type.PH_PT32_WIFI, -1, true);
        // Statistics are cleared even when they will not be requested again, so they stay empty on
        // devices without statistics or when mSkipTemperatureStatistics is set.
        mStorage.clearTemperatureStatistics();
        if (VersionUtilsPT32.hasTemperatureStatistics(thermostatModel, thermostatVersion) && !mSkipTemperatureStatistics) {
            requestTemperatureStatistics(true);
        }
        super.synchronizeOut();
    }

    @Override
    public void synchronizeIn() {
        Log.d(TAG, "synchronizeIn()");
        ThermostatModel thermostatModel = ThermostatPT32WiFi.getThermostatModel();
        String thermostatVersion = ThermostatPT32WiFi.getThermostatVersion();
        // Mirrors synchronizeOut, except that the element is read from the device instead of
        // written to it.
        requestElement(Element.Type.PH_PT32_WIFI, -1, true);
        mStorage.clearTemperatureStatistics();
        if (VersionUtilsPT32.hasTemperatureStatistics(thermostatModel, thermostatVersion) && !mSkipTemperatureStatistics) {
            requestTemperatureStatistics(true);
        }
        super.synchronizeIn();
    }

    @Override
    public void scheduleUpdates() {
        Log.d(TAG, "scheduleUpdates()");
        super.scheduleUpdates();
        // Element polling is added on top of the base class's scheduled updates and starts one
        // full interval later.
        scheduleElementUpdates(ELEMENT_UPDATE_INTERVAL);
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onConnected()");
        super.onConnected();
    }

    @Override
    public void onCommandResponse(Command request, final Command response) {
        Log.d(TAG, "onCommandResponse(): response: " + Log.toString(response) + ", request: " + Log.toString(request));
        // Hardware-info responses are handled here and everything else goes to the base class. The
        // request cast assumes the response came from a GetHardwareInfoPT32.
        if (response instanceof HardwareInfoPT32) {
            onHardwareInfoReceived((GetHardwareInfoPT32)request, (HardwareInfoPT32)response);
        } else {
            super.onCommandResponse(request, response);
        }
    }

    protected void onHardwareInfoReceived(GetHardwareInfoPT32 request, HardwareInfoPT32 response) {
        Log.d(TAG, "onHardwareInfoReceived()");
        // The hardware-info response is stored as the value of the THERMOSTAT_MODEL constant.
        Constant constant = mConstants.get(ThermostatPT32Constant.THERMOSTAT_MODEL);
        updateConstantFromCommand(constant, response);
    }

    protected void onElementUpdate() {
        Log.d(TAG, "onElementUpdate()");
        // When the connection is down the poll is skipped, but the chain in scheduleElementUpdates
        // still schedules the next one.
        if (mConnection.isConnected()) {
            requestElement(Element.Type.PH_PT32_WIFI, -1, true);
        }
    }

    protected Object getCachedConstant(ThermostatPT32Constant constant) {
        Log.d(TAG, "getCachedConstant(): constant: " + constant);
        return mStorage.getConstant(constant);
    }

    @Override
    protected BroadcastsHelper createBroadcasts(Context context) {
        return new BroadcastsHelper(context);
    }

    @Override
    protected void initializeCommunication() {
        Log.d(TAG, "initializeCommunication()");
        // The base class's initialization runs inside the response callback, so it starts only
        // after the hardware info has been received.
        addCommand(new GetHardwareInfoPT32((response) -> {
            super.initializeCommunication();
        }), true);
    }

    @Override
    protected void requestConstant(Constant constant, boolean internal) {
        Log.d(TAG, "requestConstant(): constant: " + constant.id);
        ThermostatModel thermostatModel = ThermostatPT32WiFi.getThermostatModel();
        String thermostatVersion = ThermostatPT32WiFi.getThermostatVersion();
        // An unsupported constant is only logged and no command is queued.
        if (!VersionUtilsPT32.hasConstant(constant.id, thermostatModel, thermostatVersion)) {
            Log.d(TAG, "requestConstant(): constant is not supported: " + constant.id);
        } else {
            super.requestConstant(constant, internal);
        }
    }

    @Override
    protected void sendConstant(Constant constant, Object value, boolean internal) {
        Log.d(TAG, "sendConstant(): constant: " + constant + ", value: " + value);
        ThermostatModel thermostatModel = ThermostatPT32WiFi.getThermostatModel();
        String thermostatVersion = ThermostatPT32WiFi.getThermostatVersion();
        ElektrobockConstant elektrobockConstant = ElektrobockConstant.fromId(constant.id);
        ThermostatPT32Constant thermostatPT32WifiConstant = ThermostatPT32Constant.fromId(constant.id);
        // Not supported directly by this model/version. REGULATION_TYPE is emulated through
        // HYSTERESIS_VALUE and any other constant is dropped.
        if (!VersionUtilsPT32.hasConstant(constant.id, thermostatModel, thermostatVersion)) {
            if (thermostatPT32WifiConstant != null) {
                switch (thermostatPT32WifiConstant) {
                    case REGULATION_TYPE:
                        // The regulation type is read from storage, not from the value argument,
                        // so it must be cached before this call.
                        RegulationType regulationType = (RegulationType) mStorage.getConstant(ThermostatPT32Constant.REGULATION_TYPE);
                        // Example: with a cached hysteresis of 5, HYSTERESIS sends 5, while PI (or
                        // any other type) sends 0. The recursive call passes through the same
                        // support check for HYSTERESIS_VALUE.
                        int hysteresis = regulationType == RegulationType.HYSTERESIS ? getCachedIntConstant(ElektrobockConstant.HYSTERESIS_VALUE) : 0;
                        sendConstant(ElektrobockConstant.HYSTERESIS_VALUE.value(), hysteresis, internal);
                        return;
                }
            }
            Log.d(TAG, "sendConstant(): constant is not supported: " + constant);
        } else {
            super.sendConstant(constant, value, internal);
            // Once the constant is written, the cached element is checked against the new limit
            // and resent only if it had to change.
            Element element = getCachedElement(Element.Type.PH_PT32_WIFI, -1);
            if (element == null) {
                Log.e(TAG, "sendConstant(): failed get cached element");
            } else if (elektrobockConstant != null) {
                switch (elektrobockConstant) {
                    // Example: with a new minimum of 18 in MANUAL mode, a manual temperature of 16
                    // is raised to 18 and the element is resent. Modes other than MANUAL and
                    // AUTO_TEMPORARY_MANUAL are left alone.
                    case MIN_TEMPERATURE: {
                        int minTemperature = (Integer)value;
                        boolean changed = false;
                        switch (element.mode) {
                            case MANUAL:
                                if (element.manualTemperature < minTemperature) {
                                    element.manualTemperature = minTemperature;
                                    changed = true;
                                }
                                break;
                            case AUTO_TEMPORARY_MANUAL:
                                if (element.autoTemperature < minTemperature) {
                                    element.autoTemperature = minTemperature;
                                    changed = true;
                                }
                                break;
                        }
                        if (changed) {
                            setCachedElement(element);
                            sendElement(element.type, element.id, true);
                        }
                        return;
                    }
                    // Example: with a new maximum of 25 in AUTO_TEMPORARY_MANUAL mode, an auto
                    // temperature of 27 is lowered to 25. A temperature already within the limit
                    // does not trigger a resend.
                    case MAX_TEMPERATURE: {
                        int maxTemperature = (Integer)value;
                        boolean changed = false;
                        switch (element.mode) {
                            case MANUAL:
                                if (element.manualTemperature > maxTemperature) {
                                    element.manualTemperature = maxTemperature;
                                    changed = true;
                                }
                                break;
                            case AUTO_TEMPORARY_MANUAL:
                                if (element.autoTemperature > maxTemperature) {
                                    element.autoTemperature = maxTemperature;
                                    changed = true;
                                }
                                break;
                        }
                        if (changed) {
                            setCachedElement(element);
                            sendElement(element.type, element.id, true);
                        }
                        return;
                    }
                }
            } else if (thermostatPT32WifiConstant != null) {
                switch (thermostatPT32WifiConstant) {
                    case ODD_EVEN_MODE: {
                        OddEvenModePT32 oddEventMode = (OddEvenModePT32)value;
                        // ON maps to program 8 and OFF to program 0. The element is always resent,
                        // even if the program did not change.
                        element.program = oddEventMode == OddEvenModePT32.ON ? PROGRAMS_COUNT - 1 : 0;
                        setCachedElement(element);
                        sendElement(element.type, element.id, true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void afterConstantReceived(Constant constant, Object value) {
        Log.d(TAG, "afterConstantReceived(): constant: " + constant + ", value: " + value);
        // The base class processes the constant first, and the derived regulation type below is
        // applied after that.
        super.afterConstantReceived(constant, value);
        ThermostatModel thermostatModel = ThermostatPT32WiFi.getThermostatModel();
        String thermostatVersion = ThermostatPT32WiFi.getThermostatVersion();
        ElektrobockConstant elektrobockConstant = ElektrobockConstant.fromId(constant.id);
        if (elektrobockConstant != null) {
            switch (elektrobockConstant) {
                case HYSTERESIS_VALUE:
                    // Only devices without a REGULATION_TYPE constant derive it here, which is the
                    // reverse of the emulation in sendConstant. A hysteresis of 0 gives PI and any
                    // other value, such as 3, gives HYSTERESIS.
                    if (!VersionUtilsPT32.hasConstant(ThermostatPT32Constant.REGULATION_TYPE, thermostatModel, thermostatVersion)) {
                        int hysteresisValue = (Integer)value;
                        setCachedConstant(ThermostatPT32Constant.REGULATION_TYPE, hysteresisValue == 0 ? RegulationType.PI : RegulationType.HYSTERESIS);
                    }
                    break;
            }
        }
    }

    @Override
    protected void requestElement(Element.Type type, int id, boolean internal) {
        Log.d(TAG, "requestElement(): type: " + type + ", id: " + id);
        // The type and id arguments are ignored, because this device has only the one PT32 element
        // configuration to request.
        addCommand(new GetElementConfigurationPT32(), internal);
    }

    @Override
    protected void onElementConfigurationReceived(GetElementConfigurationBase request, final ElementConfigurationBase response) {
        Log.d(TAG, "onElementConfigurationReceived()");
        // The cast assumes the base class only passes PT32 configurations to this method.
        ElementConfigurationPT32 elementConfiguration = (ElementConfigurationPT32)response;
        Element element = getCachedElement(Element.Type.PH_PT32_WIFI, -1);
        // With no cached element, the received configuration is dropped after logging.
        if(element == null) {
            Log.e(TAG, "onElementConfigurationReceived(): failed get cached element");
        } else {
            // The program number in the response selects which cached program is combined with the
            // configuration when updating the element.
            int id = elementConfiguration.getProgram();
            TemperatureProgram program = (TemperatureProgram)getCachedProgram(id);
            elementConfiguration.updateElement(element, program);
            setCachedElement(element);
        }
    }
}
