/*
 * Gathers read-only boiler information into one OpenThermInfo object that is filled from two
 * separate replies. toGetCommands requests both info blocks. Each reply passed to valueFromCommand
 * writes its own group of fields into the existing value object and returns that same object, so
 * fields from the first reply survive the second. The value is stored as JSON through Gson, and
 * set commands are refused.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.GetOpenThermInfo1;
import com.evtevia.elektrobockprotocol.commands.GetOpenThermInfo2;
import com.evtevia.elektrobockprotocol.commands.OpenThermInfo1;
import com.evtevia.elektrobockprotocol.commands.OpenThermInfo2;
import com.evtevia.elektrobockprotocol.model.OpenThermInfo;
import com.evtevia.utils.Log;

import java.util.Locale;

public class OpenThermInfoConstant extends Constant implements Parcelable {
    private static final String TAG = OpenThermInfoConstant.class.getCanonicalName();
    public static final Parcelable.Creator<OpenThermInfoConstant> CREATOR = new Parcelable.Creator<OpenThermInfoConstant>() {
        @Override
        public OpenThermInfoConstant createFromParcel(final Parcel in) {
            return new OpenThermInfoConstant(in);
        }

        @Override
        public OpenThermInfoConstant[] newArray(final int size) {
            return new OpenThermInfoConstant[size];
        }
    };

    public OpenThermInfoConstant(final String id, final Object defaultValue, final boolean needSet, final boolean isConfigurable, final boolean isCombined, final String storeId) {
        super(id, defaultValue, needSet, isConfigurable, isCombined, storeId);
    }

    @Override
    public Object valueFromString(final String string) {
        Object value = defaultValue;
        // Only JsonSyntaxException falls back to the default. Any other exception from Gson
        // reaches the caller.
        try {
            value = new Gson().fromJson(string, OpenThermInfo.class);
        } catch (final JsonSyntaxException e) {
            Log.e(TAG, "valueFromString(): failed to parse value: " + string);
        }
        return value;
    }

    @Override
    public String valueToString(Object value) {
        return new Gson().toJson(value);
    }

    @Override
    public Object valueFromCommand(final Command command, Object value) {
        // The value is changed in place and returned as the same instance. It must already be a
        // non-null OpenThermInfo, or the first field assignment throws a NullPointerException.
        final OpenThermInfo openThermInfo = (OpenThermInfo) value;
        if (command instanceof OpenThermInfo1) {
            final OpenThermInfo1 openThermInfo1 = (OpenThermInfo1) command;
            final int hours = openThermInfo1.getHours();
            final int minutes = openThermInfo1.getMinutes();
            // Hours and minutes become two-digit text, so 7 and 5 give "07:05". The default locale
            // decides which digits are used.
            openThermInfo.pwhTurnOnTime = String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
            openThermInfo.outsideTemperature = openThermInfo1.getOutsideTemperature();
            openThermInfo.isOutsideTemperatureError = openThermInfo1.isOutsideTemperatureError();
        } else if (command instanceof OpenThermInfo2) {
            final OpenThermInfo2 openThermInfo2 = (OpenThermInfo2) command;
            openThermInfo.heatingMode = openThermInfo2.getHeatingMode();
            openThermInfo.centralHeatingRequiredTemperature = openThermInfo2.getCentralHeatingRequiredTemperature();
            openThermInfo.centralHeatingCurrentTemperature = openThermInfo2.getCentralHeatingCurrentTemperature();
            openThermInfo.centralHeatingReverseTemperature = openThermInfo2.getCentralHeatingReverseTemperature();
            openThermInfo.isReverseTemperatureError = openThermInfo2.isReverseTemperatureError();
            openThermInfo.modulationPercentage = openThermInfo2.getModulationPercentage();
            openThermInfo.pwhFlowRate = openThermInfo2.getPwhFlowRate();
            openThermInfo.isPwhFlowError = openThermInfo2.isPwhFlowError();
        }
        return value;
    }

    @Override
    public Command[] toGetCommands() {
        // Both blocks must arrive for every field to be filled. A field whose reply has not come
        // yet keeps its earlier value.
        return new Command[]{new GetOpenThermInfo1(), new GetOpenThermInfo2()};
    }

    @Override
    public Command[] toSetCommands() {
        // The constant is read-only, and this call always throws.
        throw new UnsupportedOperationException("constant is read-only");
    }

    protected OpenThermInfoConstant(Parcel in) {
        super(in);
    }
}
