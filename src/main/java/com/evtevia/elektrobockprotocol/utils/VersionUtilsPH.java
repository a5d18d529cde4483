/*
 * Decides which element types, settings and optional features a Pocket Home central unit offers,
 * based on its firmware version, its unit type (plus/minus, OpenTherm) and its model. Settings
 * come either as shared Elektrobock constants or as Pocket Home constants, and each group has an
 * overload, with a String overload that resolves an id to whichever enum knows it. The hasConstant
 * methods tell whether a unit has a setting at all, while isConstantVisible also reads the current
 * values from a Constants snapshot, such as equitherm flags, to decide whether to show it. The
 * feature checks at the bottom are shared by both paths, so changing one changes both.
 */
package com.evtevia.elektrobockprotocol.utils;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.UnitModel;
import com.evtevia.elektrobockprotocol.model.UnitType;
import com.evtevia.elektrobockprotocol.model.constants.Constants;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant;
import com.evtevia.elektrobockprotocol.model.constants.PocketHomeConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VersionUtilsPH extends VersionUtils {

    /**
     * The eleven base element types are always returned, and PH_SB is appended only for newer
     * firmware. The list is a fresh ArrayList, so callers may modify it.
     */
    public static List<Element.Type> getSupportedElements(String version) {
        int major = getMajor(version);
        int minor = getMinor(version);
        List<Element.Type> types = new ArrayList<>(Arrays.asList(
                Element.Type.PH_HD20,
                Element.Type.PH_BHD,
                Element.Type.PH_WS03,
                Element.Type.PH_TS20,
                Element.Type.PH_BSP,
                Element.Type.PH_BHT,
                Element.Type.PH_PKXX,
                Element.Type.PH_BP1,
                Element.Type.PH_BP7,
                Element.Type.PH_ET7,
                Element.Type.PH_HT20));
        // The empty-string test comes first, so an empty version also gets PH_SB. Otherwise major
        // 16 with minor 4 fails, while 16 with minor 5, or any major above 16, passes.
        if (version.equals("") || (major > 16 || (major == 16 && minor >= 5))) {
            types.add(Element.Type.PH_SB);
        }

        return types;
    }

    /**
     * Reads the unit type from the snapshot and decides per setting. Any Elektrobock constant not
     * listed in the switch stays hidden.
     */
    public static boolean isConstantVisible(ElektrobockConstant constant, Constants data) {
        boolean result = false;
        UnitType type = (UnitType) data.getValue(PocketHomeConstant.CENTRAL_UNIT_TYPE);
        switch (constant) {
            case HYSTERESIS_MINIMUM_ON_TIME:
            case HYSTERESIS_VALUE:
                // Hysteresis settings apply only to minus units without OpenTherm; the PI interval
                // and band below need the opposite OpenTherm state.
                result = type.isMinus() && !type.isOpenTherm();
                break;
            case PI_REGULATION_INTERVAL:
            case PI_REGULATION_PROPORTIONALITY_BAND: {
                boolean isEquithermEnabled = data.getBooleanValue(PocketHomeConstant.EQUITHERM_ENABLED);
                // Automatic K-curve offset counts only on units that are not plus; on a plus unit
                // it is treated as off even if stored as true.
                boolean isKCurveOffsetAutomatic = data.getBooleanValue(PocketHomeConstant.EQUITHERM_K_CURVE_AUTO_OFFSET)
                        && !type.isPlus();
                // Example: on a minus OpenTherm unit with equitherm enabled and auto offset off,
                // both parts are false, so the PI settings are hidden. Turning equitherm off shows
                // them again.
                result = type.isMinus() && type.isOpenTherm() && (!isEquithermEnabled || isKCurveOffsetAutomatic);
                break;
            }
            case PI_REGULATION_MINIMUM_ON_TIME:
                result = type.isMinus() && !type.isOpenTherm();
                break;
            case PASSWORD:
            case MIN_TEMPERATURE:
            case MAX_TEMPERATURE:
            case REGULATION_MODE:
            case HOLIDAY_MODE:
            case COLLISION_HOLIDAY_MODE:
            case MAINTENANCE_DATE:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Type, model and firmware version are read once before the switch, and the feature checks
     * reuse them. Unlisted constants, including OPEN_THERM_INFO, stay hidden here even when
     * hasConstant reports them present.
     */
    public static boolean isConstantVisible(PocketHomeConstant constant, Constants data) {
        boolean result = false;
        UnitType type = (UnitType) data.getValue(PocketHomeConstant.CENTRAL_UNIT_TYPE);
        UnitModel model = (UnitModel) data.getValue(PocketHomeConstant.CENTRAL_UNIT_MODEL);
        String version = data.getStringValue(PocketHomeConstant.FIRMWARE_VERSION);
        switch (constant) {
            case SERVICE_PASSWORD:
            case CENTRAL_UNIT_MODEL:
            case CENTRAL_UNIT_TYPE:
            case FIRMWARE_VERSION:
            case ODD_EVEN_MODE:
            case COLLISION_ODD_EVEN_MODE:
            case GSM_REPLY_MODE:
            case GSM_ENABLED:
            case GSM_NUMBER:
            case GSM_PIN:
            case REPEATER_ACTIVATION_ENABLED:
            case HEATING_ELEMENT:
            case BOILER_TURN_ON_TIME:
                result = true;
                break;
            case COMMUNICATION_INTERVAL:
                result = type.isPlus();
                break;
            case REGULATION_TYPE:
                result = type.isMinus();
                break;
            case HD20_VALVE_OFFSET:
                result = type.isPlus();
                break;
            case CENTRAL_ATTENUATION_ENABLED:
            case CENTRAL_ATTENUATION_TEMPERATURE:
            case CENTRAL_ATTENUATION_HOT_WATER_ONLY:
                // Visibility adds a plus-type requirement on top of the feature check, so a minus
                // unit that hasCentralAttenuation accepts (for example, an UNKNOWN model) still
                // hides these settings.
                result = type.isPlus() && hasCentralAttenuation(model, type, version);
                break;
            case TEMPORARY_CENTRAL_ATTENUATION:
                // Unlike the neighbouring features, this depends on the firmware version alone,
                // with no type or model test.
                result = hasTemporaryCentralAttenuation(version);
                break;
            case CENTRAL_TURN_OFF_ENABLED:
                result = type.isPlus() && hasCentralTurnOff(model, type, version);
                break;
            case PRIORITY_ELEMENTS_HYSTERESIS:
                result = type.isPlus() && hasPriorityElementsHysteresis(model, version);
                break;
            case CENTRAL_HEATING_MIN_TEMPERATURE:
            case CENTRAL_HEATING_MAX_TEMPERATURE:
            case BOILER_TYPE:
            case BUILDING_INSULATION_QUALITY:
            case EQUITHERM_ENABLED:
                result = type.isOpenTherm();
                break;
            case EQUITHERM_K_CURVE_NUMBER: {
                boolean isEquithermEnabled = data.getBooleanValue(PocketHomeConstant.EQUITHERM_ENABLED);
                result = type.isOpenTherm() && isEquithermEnabled;
                break;
            }
            // On a plus unit the auto flag is forced false, so the manual offset shows whenever
            // OpenTherm and equitherm are on. On other units it shows only while auto offset is
            // off, the opposite of the auto offset switch below.
            case EQUITHERM_K_CURVE_OFFSET: {
                boolean isEquithermEnabled = data.getBooleanValue(PocketHomeConstant.EQUITHERM_ENABLED);
                boolean isKCurveOffsetAutomatic = data.getBooleanValue(PocketHomeConstant.EQUITHERM_K_CURVE_AUTO_OFFSET)
                        && !type.isPlus();
                result = type.isOpenTherm() && isEquithermEnabled && !isKCurveOffsetAutomatic;
                break;
            }
            case EQUITHERM_K_CURVE_AUTO_OFFSET: {
                boolean isEquithermEnabled = data.getBooleanValue(PocketHomeConstant.EQUITHERM_ENABLED);
                result = type.isOpenTherm() && !type.isPlus() && isEquithermEnabled;
                break;
            }
        }
        return result;
    }

    /**
     * Elektrobock ids are tried first, so an id known to both enums resolves as Elektrobock. An id
     * unknown to both gives false.
     */
    public static boolean isConstantVisible(String id, Constants data) {
        boolean result = false;
        ElektrobockConstant blockConstant = ElektrobockConstant.fromId(id);
        if (blockConstant != null) {
            result = isConstantVisible(blockConstant, data);
        } else {
            PocketHomeConstant phConstant = PocketHomeConstant.fromId(id);
            if (phConstant != null) {
                result = isConstantVisible(phConstant, data);
            }
        }
        return result;
    }

    /**
     * Only the listed constants exist on Pocket Home units. The missing default is harmless
     * because result starts false.
     */
    public static boolean hasConstant(ElektrobockConstant constant) {
        boolean result = false;
        switch (constant) {
            case PASSWORD:
            case MIN_TEMPERATURE:
            case MAX_TEMPERATURE:
            case HYSTERESIS_MINIMUM_ON_TIME:
            case HYSTERESIS_VALUE:
            case PI_REGULATION_INTERVAL:
            case PI_REGULATION_PROPORTIONALITY_BAND:
            case PI_REGULATION_MINIMUM_ON_TIME:
            case REGULATION_MODE:
            case HOLIDAY_MODE:
            case COLLISION_HOLIDAY_MODE:
            case MAINTENANCE_DATE:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Reports presence only: unlike isConstantVisible, it neither requires a plus unit for the
     * attenuation and turn-off features nor reads current values. OPEN_THERM_INFO exists only on
     * OpenTherm units.
     */
    public static boolean hasConstant(PocketHomeConstant constant, UnitModel model, UnitType type, String version) {
        boolean result;
        switch (constant) {
            case CENTRAL_ATTENUATION_ENABLED:
            case CENTRAL_ATTENUATION_TEMPERATURE:
            case CENTRAL_ATTENUATION_HOT_WATER_ONLY:
                result = hasCentralAttenuation(model, type, version);
                break;
            case TEMPORARY_CENTRAL_ATTENUATION:
                result = hasTemporaryCentralAttenuation(version);
                break;
            case CENTRAL_TURN_OFF_ENABLED:
                result = hasCentralTurnOff(model, type, version);
                break;
            case PRIORITY_ELEMENTS_HYSTERESIS:
                result = hasPriorityElementsHysteresis(model, version);
                break;
            case OPEN_THERM_INFO:
                result = type.isOpenTherm();
                break;
            case SERVICE_PASSWORD:
            case CENTRAL_UNIT_MODEL:
            case CENTRAL_UNIT_TYPE:
            case FIRMWARE_VERSION:
            case COMMUNICATION_INTERVAL:
            case REGULATION_TYPE:
            case ODD_EVEN_MODE:
            case COLLISION_ODD_EVEN_MODE:
            case HD20_VALVE_OFFSET:
            case GSM_REPLY_MODE:
            case GSM_ENABLED:
            case GSM_NUMBER:
            case GSM_PIN:
            case REPEATER_ACTIVATION_ENABLED:
            case HEATING_ELEMENT:
            case BOILER_TURN_ON_TIME:
            case CENTRAL_HEATING_MIN_TEMPERATURE:
            case CENTRAL_HEATING_MAX_TEMPERATURE:
            case BOILER_TYPE:
            case EQUITHERM_ENABLED:
            case EQUITHERM_K_CURVE_NUMBER:
            case EQUITHERM_K_CURVE_OFFSET:
            case EQUITHERM_K_CURVE_AUTO_OFFSET:
            case BUILDING_INSULATION_QUALITY:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Same lookup order as the String isConstantVisible: Elektrobock first, then Pocket Home, else
     * false.
     */
    public static boolean hasConstant(String id, UnitModel model, UnitType type, String version) {
        boolean result = false;
        ElektrobockConstant blockConstant = ElektrobockConstant.fromId(id);
        if (blockConstant != null) {
            result = hasConstant(blockConstant);
        } else {
            PocketHomeConstant phConstant = PocketHomeConstant.fromId(id);
            if (phConstant != null) {
                result = hasConstant(phConstant, model, type, version);
            }
        }
        return result;
    }

    /**
     * An UNKNOWN model always qualifies. Otherwise a plus CJ_38 needs the inherited version check
     * against 16.3, a plus CJ_39 against 16.1, and any model or type against 16.5.
     */
    public static boolean hasCentralAttenuation(UnitModel model, UnitType type, String version) {
        return model == UnitModel.UNKNOWN ||
                (type.isPlus() && model == UnitModel.PH_CJ_38 && is(version, 16, 3)) ||
                (type.isPlus() && model == UnitModel.PH_CJ_39 && is(version, 16, 1)) ||
                is(version, 16, 5);
    }

    public static boolean hasTemporaryCentralAttenuation(String version) {
        return is(version, 16, 5);
    }

    /**
     * Uses exactly the same conditions as hasCentralAttenuation.
     */
    public static boolean hasCentralTurnOff(UnitModel model, UnitType type, String version) {
        return model == UnitModel.UNKNOWN ||
                (type.isPlus() && model == UnitModel.PH_CJ_38 && is(version, 16, 3)) ||
                (type.isPlus() && model == UnitModel.PH_CJ_39 && is(version, 16, 1)) ||
                is(version, 16, 5);
    }

    /**
     * Has no type requirement and no model-independent version branch. Only an UNKNOWN model,
     * CJ_38 at 16.3 or CJ_39 at 16.1 qualifies, so other models never do.
     */
    public static boolean hasPriorityElementsHysteresis(UnitModel model, String version) {
        return model == UnitModel.UNKNOWN ||
                (model == UnitModel.PH_CJ_38 && is(version, 16, 3)) ||
                (model == UnitModel.PH_CJ_39 && is(version, 16, 1));
    }

    /**
     * Unlike the other feature checks, an UNKNOWN model does not qualify here.
     */
    public static boolean hasGroupsAndNames(UnitModel model, String version) {
        return (model == UnitModel.PH_CJ_37 && is(version, 16, 6)) ||
                (model == UnitModel.PH_CJ_39 && is(version, 16, 1));
    }

    /**
     * Fixes the type to POCKET_HOME_PLUS so the plus-only model branches are considered, which
     * makes the answer depend on model and version alone.
     */
    public static boolean synchronizeCentralAttenuation(UnitModel model, String version) {
        return hasCentralAttenuation(model, UnitType.POCKET_HOME_PLUS, version);
    }

    public static boolean synchronizeCentralTurnOff(UnitModel model, String version) {
        return hasCentralTurnOff(model, UnitType.POCKET_HOME_PLUS, version);
    }
}
