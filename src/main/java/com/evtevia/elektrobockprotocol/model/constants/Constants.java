/*
 * Registry of Constant objects keyed by id, with real constants and virtual ones kept in separate
 * maps. Looking up a virtual id resolves to its parent's real constant. Getters, setters, dirty
 * checks and string conversions all go through get(String); for an unknown id they log an error
 * and return null or false, or do nothing. The typed overloads simply use the given constant's
 * id(). Parcelling writes both maps, and reading rebuilds them through put.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.utils.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Constants implements Parcelable {

    private static final String TAG = Constants.class.getName();

    /**
     * Real constants by id; only these carry values for get, toString, ids and values.
     */
    private final Map<String, Constant> mConstants;
    /**
     * Virtual constants by id; each is used only to find its parentId in mConstants.
     */
    private final Map<String, Constant> mVirtualConstants;

    public Constants() {
        mConstants = new HashMap<>();
        mVirtualConstants = new HashMap<>();
    }

    /**
     * Copies both maps but not their entries: the new registry holds the same Constant objects, so
     * a value set through one registry is visible in the other.
     */
    public Constants(final Constants other) {
        mConstants = new HashMap<>();
        for (final Map.Entry<String, Constant> entry : other.mConstants.entrySet()) {
            final String id = entry.getKey();
            mConstants.put(id, entry.getValue());
        }
        mVirtualConstants = new HashMap<>();
        for (final Map.Entry<String, Constant> entry : other.mVirtualConstants.entrySet()) {
            final String id = entry.getKey();
            mVirtualConstants.put(id, entry.getValue());
        }
    }

    /**
     * A virtual id is replaced by its parent id. For example, a virtual "V" with parentId "P"
     * returns mConstants.get("P"), never the virtual object itself. An id present in both maps
     * resolves through the virtual entry.
     */
    public Constant get(final String id) {
        String keyId = id;
        if (mVirtualConstants.containsKey(id)) {
            final Constant virtualConstant = mVirtualConstants.get(id);
            keyId = virtualConstant.parentId;
        }
        return mConstants.get(keyId);
    }

    public Constant get(final ElektrobockConstant constant) {
        return get(constant.id());
    }

    public Constant get(final ThermostatPT32Constant constant) {
        return get(constant.id());
    }

    public Constant get(final PocketHomeConstant constant) {
        return get(constant.id());
    }

    public void put(final Constant constant) {
        // The virtual flag decides the map; putting the same id again replaces the earlier entry
        // in that map.
        if (constant.virtual) {
            mVirtualConstants.put(constant.id, constant);
        } else {
            mConstants.put(constant.id, constant);
        }
    }

    public Object getValue(final String id) {
        Object value;
        final Constant constantInstance = get(id);
        if (constantInstance == null) {
            Log.e(TAG, "getValue(): constant does not exists: " + id);
            value = null;
        } else {
            value = constantInstance.value;
        }

        return value;
    }

    public int getIntValue(final String id) {
        // Unboxing throws NullPointerException when the id is unknown or the value is null, and
        // ClassCastException when the value is not an Integer.
        return (Integer) getValue(id);
    }

    public String getStringValue(final String id) {
        // Casting null to String returns null, so an unknown id gives null here rather than an
        // exception.
        return (String) getValue(id);
    }

    public boolean getBooleanValue(final String id) {
        // Returns a primitive, so a missing value throws NullPointerException; the typed overloads
        // return Boolean and pass null through.
        return (Boolean) getValue(id);
    }

    /**
     * Same lookup as getValue(String), resolving virtual ids to their parents through get.
     */
    public Object getValue(final ElektrobockConstant constant) {
        final String id = constant.id();
        Object value;
        final Constant constantInstance = get(id);
        if (constantInstance == null) {
            Log.e(TAG, "getValue(): constant does not exists: " + id);
            value = null;
        } else {
            value = constantInstance.value;
        }

        return value;
    }

    public int getIntValue(final ElektrobockConstant constant) {
        return (Integer) getValue(constant);
    }

    public String getStringValue(final ElektrobockConstant constant) {
        return (String) getValue(constant);
    }

    public Boolean getBooleanValue(final ElektrobockConstant constant) {
        return (Boolean) getValue(constant);
    }

    public Object getValue(final PocketHomeConstant constant) {
        final String id = constant.id();
        Object value;
        final Constant constantInstance = get(id);
        if (constantInstance == null) {
            Log.e(TAG, "getValue(): constant does not exists: " + id);
            value = null;
        } else {
            value = constantInstance.value;
        }

        return value;
    }

    public int getIntValue(final PocketHomeConstant constant) {
        return (Integer) getValue(constant);
    }

    public String getStringValue(final PocketHomeConstant constant) {
        return (String) getValue(constant);
    }

    public Boolean getBooleanValue(final PocketHomeConstant constant) {
        return (Boolean) getValue(constant);
    }

    public Object getValue(final ThermostatPT32Constant constant) {
        final String id = constant.id();
        Object value;
        final Constant constantInstance = get(id);
        if (constantInstance == null) {
            Log.e(TAG, "getValue(): constant does not exists: " + id);
            value = null;
        } else {
            value = constantInstance.value;
        }

        return value;
    }

    public int getIntValue(final ThermostatPT32Constant constant) {
        return (Integer) getValue(constant);
    }

    public String getStringValue(final ThermostatPT32Constant constant) {
        return (String) getValue(constant);
    }

    public Boolean getBooleanValue(final ThermostatPT32Constant constant) {
        return (Boolean) getValue(constant);
    }

    /**
     * Stores the object as given, with no type check or conversion, and sets dirty to the flag
     * passed in; a virtual id updates its parent's constant.
     */
    public void setValue(final String id, final Object value, final boolean dirty) {
        final Constant constantInstance = get(id);
        if (constantInstance == null) {
            Log.e(TAG, "setValue(): constant does not exists: " + id);
        } else {
            constantInstance.value = value;
            constantInstance.dirty = dirty;
        }
    }

    public void setValue(final ElektrobockConstant constant, final Object value, final boolean dirty) {
        final String id = constant.id();
        final Constant constantInstance = get(id);
        if (constantInstance == null) {
            Log.e(TAG, "setValue(): constant does not exists: " + id);
        } else {
            constantInstance.value = value;
            constantInstance.dirty = dirty;
        }
    }

    public void setValue(final PocketHomeConstant constant, final Object value, final boolean dirty) {
        final String id = constant.id();
        final Constant constantInstance = get(id);
        if (constantInstance == null) {
            Log.e(TAG, "setValue(): constant does not exists: " + id);
        } else {
            constantInstance.value = value;
            constantInstance.dirty = dirty;
        }
    }

    /**
     * An unknown id reports false rather than throwing.
     */
    public boolean isDirty(final String id) {
        boolean isDirty;
        final Constant constant = get(id);
        if (constant == null) {
            Log.e(TAG, "isDirty(): constant does not exists: " + id);
            isDirty = false;
        } else {
            isDirty = constant.dirty;
        }

        return isDirty;
    }

    /**
     * Only real constants are scanned. setValue and setDirty on a virtual id change the parent's
     * flag, so those changes are still seen here.
     */
    public boolean isDirty() {
        boolean isDirty = false;

        for (final Constant constant : mConstants.values()) {
            if (constant.dirty) {
                isDirty = true;
                break;
            }
        }

        return isDirty;
    }

    public void setDirty(final String id, final boolean dirty) {
        final Constant constant = get(id);
        if (constant == null) {
            Log.e(TAG, "setDirty(): constant does not exists: " + id);
        } else {
            constant.dirty = dirty;
        }
    }

    /**
     * Returns the map's live key view of real ids only; removing from it also removes constants
     * from this registry.
     */
    public Set<String> ids() {
        return mConstants.keySet();
    }

    /**
     * Live view of the real constants; virtual entries are not included.
     */
    public Collection<Constant> values() {
        return mConstants.values();
    }

    public Object getDefaultValue(final String id) {
        Object defaultValue;
        final Constant constant = get(id);
        if (constant == null) {
            Log.e(TAG, "getDefaultValue(): constant does not exists: " + id);
            defaultValue = null;
        } else {
            defaultValue = constant.defaultValue;
        }

        return defaultValue;
    }

    public Object getDefaultValue(final ElektrobockConstant constant) {
        final String id = constant.id();
        return getDefaultValue(id);
    }

    public Object getDefaultValue(final PocketHomeConstant constant) {
        final String id = constant.id();
        return getDefaultValue(id);
    }

    public Object getDefaultValue(final ThermostatPT32Constant constant) {
        final String id = constant.id();
        return getDefaultValue(id);
    }

    /**
     * Converts with the resolved constant's own parser but does not store the result; an unknown
     * id gives null.
     */
    public Object fromString(final String id, final String str) {
        Object value;
        final Constant constant = get(id);
        if (constant == null) {
            Log.e(TAG, "fromString(): constant does not exists: " + id);
            value = null;
        } else {
            value = constant.valueFromString(str);
        }
        return value;
    }

    /**
     * Returns null both for an unknown id and for a null value, logging which case occurred.
     */
    public String toString(final String id, final Object value) {
        String str = null;

        final Constant constant = get(id);
        if (constant == null) {
            Log.e(TAG, "toString(): constant does not exists: " + id);
        } else if (value == null) {
            Log.e(TAG, "toString(): constant value is null: " + id);
        } else {
            str = constant.valueToString(value);
        }

        return str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Count covers both maps, the reader sorts them back through put()
        parcel.writeInt(mConstants.size() + mVirtualConstants.size());
        // writeParcelable records each object's class name, so the reader uses each subclass's own
        // CREATOR.
        for (final Constant constant : mConstants.values()) {
            parcel.writeParcelable(constant, flags);
        }
        for (final Constant constant : mVirtualConstants.values()) {
            parcel.writeParcelable(constant, flags);
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Constants { ");

        String separator = "";
        // Lists only real constants. A null value is appended as the text "null", because
        // append(String) prints null that way.
        for (final Constant constant : mConstants.values()) {
            buffer.append(separator).append(constant.id).append(": ");
            buffer.append(constant.value != null ? constant.valueToString(constant.value) : null);
            separator = ", ";
        }
        buffer.append(" }");

        return buffer.toString();
    }

    private Constants(final Parcel parcel) {
        mConstants = new HashMap<>();
        mVirtualConstants = new HashMap<>();

        // The stored count covers both maps, so this loop reads every constant written.
        final int size = parcel.readInt();

        for (int i = 0; i < size; ++i) {
            // Constant's class loader loads the concrete subclass named in the parcel; put then
            // sends each one back to the map its virtual flag selects.
            final Constant constant = parcel.readParcelable(Constant.class.getClassLoader());
            put(constant);
        }
    }

    public static final Parcelable.Creator<Constants> CREATOR = new Parcelable.Creator<Constants>() {
        public Constants createFromParcel(final Parcel parcel) {
            return new Constants(parcel);
        }

        public Constants[] newArray(final int size) {
            return new Constants[size];
        }
    };
}
