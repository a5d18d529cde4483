/*
 * Decides which settings a PT32 thermostat has and shows, using its model, with
 * ThermostatModel.BPT_WIFI as the only model that changes the answer. Settings come either as
 * shared Elektrobock constants or as PT32 constants, and each group has an overload, with a String
 * overload that resolves an id to whichever enum knows it. Visibility mostly delegates to
 * hasConstant.
 */
package com.evtevia.elektrobockprotocol.utils;

import com.evtevia.elektrobockprotocol.model.ThermostatModel;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatPT32Constant;

public class VersionUtilsPT32 extends VersionUtils {

    public static boolean isConstantVisible(ElektrobockConstant constant, ThermostatModel model, String version) {
        return hasConstant(constant, model, version);
    }

    /**
     * REGULATION_TYPE is always visible, even on BPT_WIFI, where hasConstant reports it absent.
     * Every other constant is visible exactly when present.
     */
    public static boolean isConstantVisible(ThermostatPT32Constant constant, ThermostatModel model, String version) {
        boolean result;
        switch (constant) {
            case REGULATION_TYPE:
                result = true;
                break;
            default:
                result = hasConstant(constant, model, version);
        }
        return result;
    }

    /**
     * Elektrobock ids are tried first, then PT32 ids. An id unknown to both is neither present nor
     * visible.
     */
    public static boolean isConstantVisible(String id, ThermostatModel model, String version) {
        boolean result = false;
        ElektrobockConstant blockConstant = ElektrobockConstant.fromId(id);
        if (blockConstant != null) {
            result = isConstantVisible(blockConstant, model, version);
        } else {
            ThermostatPT32Constant phConstant = ThermostatPT32Constant.fromId(id);
            if (phConstant != null) {
                result = isConstantVisible(phConstant, model, version);
            }
        }
        return result;
    }

    /**
     * Result starts true, so the listed cases keep it by breaking, and MAINTENANCE_DATE is present
     * on every model except BPT_WIFI. Every other Elektrobock constant falls to default and is
     * absent.
     */
    public static boolean hasConstant(ElektrobockConstant constant, ThermostatModel model, String version) {
        boolean result = true;
        switch (constant) {
            case MAINTENANCE_DATE:
                result = model != ThermostatModel.BPT_WIFI;
                break;
            case PASSWORD:
            case MIN_TEMPERATURE:
            case MAX_TEMPERATURE:
            case HYSTERESIS_MINIMUM_ON_TIME:
            case HYSTERESIS_VALUE:
            case PI_REGULATION_INTERVAL:
            case PI_REGULATION_MINIMUM_ON_TIME:
            case PI_REGULATION_PROPORTIONALITY_BAND:
            case REGULATION_MODE:
            case HOLIDAY_MODE:
            case COLLISION_HOLIDAY_MODE:
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Firmware, model and IP settings exist on every model, while the second group exists on every
     * model except BPT_WIFI. Unlisted constants are absent.
     */
    public static boolean hasConstant(ThermostatPT32Constant constant, ThermostatModel model, String version) {
        boolean result = true;
        switch (constant) {
            case FIRMWARE_VERSION:
            case THERMOSTAT_MODEL:
            case IP_ADDRESS:
            case IP_MASK:
            case IP_GATEWAY:
                break;
            case REGULATION_TYPE:
            case DEVICE_LANGUAGE:
            case SUMMER_MODE:
            case ODD_EVEN_MODE:
            case COOLING_MODE:
            case TEMPERATURE_CORRECTION:
            case KEYBOARD_LOCKED:
            case KEYBOARD_LOCK_CODE:
            case CONSTANT_PASSWORD:
                result = model != ThermostatModel.BPT_WIFI;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Lookup order matches the String isConstantVisible, but this answers presence only.
     */
    public static boolean hasConstant(String id, ThermostatModel model, String version) {
        boolean result = false;
        ElektrobockConstant blockConstant = ElektrobockConstant.fromId(id);
        if (blockConstant != null) {
            result = hasConstant(blockConstant, model, version);
        } else {
            ThermostatPT32Constant phConstant = ThermostatPT32Constant.fromId(id);
            if (phConstant != null) {
                result = hasConstant(phConstant, model, version);
            }
        }
        return result;
    }

    /**
     * True for every model except BPT_WIFI, whatever the version.
     */
    public static boolean hasTemperatureStatistics(ThermostatModel model, String version) {
        return model != ThermostatModel.BPT_WIFI;
    }

    public static boolean hasPidRegulationType(ThermostatModel model, String version) {
        return model != ThermostatModel.BPT_WIFI;
    }
}
