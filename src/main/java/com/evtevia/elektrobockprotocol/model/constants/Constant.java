/*
 * Base for typed device constants. Each holds an id, its current and default value, read, write
 * and virtual flags, a parent id and a dirty flag. Subclasses convert values to and from strings
 * and from received commands. The constructors inject the command factory, which toGetCommands and
 * toSetCommands use to build protocol commands. Parcelling writes values through valueToString and
 * reads them back through valueFromString.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.ICommandFactory;
import com.evtevia.elektrobockprotocol.service.DependencyInjector;

import javax.inject.Inject;

public abstract class Constant implements Parcelable {

    @Inject
    protected ICommandFactory mCommandFactory;

    public final String id;
    public Object value;
    public Object defaultValue;
    public final boolean read;
    public final boolean write;
    public boolean virtual;
    public String parentId;
    public boolean dirty;

    /**
     * The six-argument constructor leaves value unset, so it is assigned here afterwards. The same
     * object also becomes defaultValue, with read and write on, virtual off and no parent.
     */
    public Constant(final String id, final Object value) {
        this(id, value, true, true, false, null);
        this.value = value;
    }

    public Constant(final String id,
                    final Object defaultValue,
                    final boolean read,
                    final boolean write,
                    final boolean virtual,
                    final String parentId) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.read = read;
        this.write = write;
        this.virtual = virtual;
        this.parentId = parentId;

        // Injection runs last, after the fields are set; mCommandFactory stays null until this
        // call returns.
        DependencyInjector.inject(this);
    }

    public abstract Object valueFromString(final String str);

    public abstract String valueToString(final Object value);

    public abstract Object valueFromCommand(final Command command, final Object defaultValue);

    public Command[] toGetCommands() {
        return new Command[]{mCommandFactory.createGetConstant(id)};
    }

    public Command[] toSetCommands() {
        // This default expects value to be an Integer, and other types throw ClassCastException.
        // Subclasses whose values are enums override it.
        return new Command[]{mCommandFactory.createSetConstant(id, (Integer) value)};
    }

    public void fromString(final String str) {
        this.value = valueFromString(str);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("{ ");
        buffer.append("id: ").append(id);
        // A null value is printed as "null" without calling valueToString, which subclasses may
        // not accept null in.
        buffer.append(", value: ").append(value != null ? valueToString(value) : "null");
        buffer.append(" }");
        return buffer.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The write order must match the Parcel constructor exactly: id, value, defaultValue,
        // dirty, read, write, virtual, parentId. Note that dirty comes before read.
        parcel.writeString(this.id);
        parcel.writeString(this.value != null ? valueToString(this.value) : null);
        parcel.writeString(this.defaultValue != null ? valueToString(this.defaultValue) : null);
        parcel.writeInt(this.dirty ? 1 : 0);
        parcel.writeInt(this.read ? 1 : 0);
        parcel.writeInt(this.write ? 1 : 0);
        parcel.writeInt(this.virtual ? 1 : 0);
        parcel.writeString(this.parentId);
    }

    protected Constant(final Parcel parcel) {
        this.id = parcel.readString();
        final String value = parcel.readString();
        // This calls the subclass's valueFromString from the superclass constructor, before any
        // subclass constructor body has run. That conversion therefore must not rely on subclass
        // instance fields.
        this.value = value != null ? valueFromString(value) : null;
        final String defaultValue = parcel.readString();
        this.defaultValue = defaultValue != null ? valueFromString(defaultValue) : null;
        this.dirty = parcel.readInt() != 0;
        this.read = parcel.readInt() != 0;
        this.write = parcel.readInt() != 0;
        this.virtual = parcel.readInt() != 0;
        this.parentId = parcel.readString();

        DependencyInjector.inject(this);
    }
}
