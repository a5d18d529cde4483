/*
 * Declares a storage contract that extends IElektrobockStorage with typed reads and writes of
 * values keyed by ThermostatPT32Constant. Each getter comes in two forms, one of which takes a
 * fallback value from the caller, and each setter reports its outcome as a boolean.
 */
package com.evtevia.thermostatpt32wifi.database;

import com.evtevia.elektrobockprotocol.database.IElektrobockStorage;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;

public interface IThermostatPT32Storage extends IElektrobockStorage {
    int getIntConstant(ThermostatPT32Constant constant);
    int getIntConstant(ThermostatPT32Constant constant, int defaultValue);
    long getLongConstant(ThermostatPT32Constant constant);
    long getLongConstant(ThermostatPT32Constant constant, long defaultValue);
    boolean getBooleanConstant(ThermostatPT32Constant constant);
    boolean getBooleanConstant(ThermostatPT32Constant constant, boolean defaultValue);
    String getStringConstant(ThermostatPT32Constant constant);
    String getStringConstant(ThermostatPT32Constant constant, String defaultValue);
    /**
     * Untyped access for callers that handle a value of any type.
     */
    Object getConstant(ThermostatPT32Constant constant);
    Object getConstant(ThermostatPT32Constant constant, Object defaultValue);

    boolean setConstant(ThermostatPT32Constant constant, boolean value);
    boolean setConstant(ThermostatPT32Constant constant, String value);
    boolean setConstant(ThermostatPT32Constant constant, int value);
    boolean setConstant(ThermostatPT32Constant constant, long value);
    boolean setConstant(ThermostatPT32Constant constant, Object value);
}
