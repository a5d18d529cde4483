/*
 * Abstract Parcelable base for update packets; both constructors only forward to Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Update extends Command implements Parcelable {

    protected Update() {
        super();
    }

    protected Update(Parcel parcel) {
        super(parcel);
    }
}
