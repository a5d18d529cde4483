/*
 * Common parent of element-configuration requests: it fixes type code 25 and requires each
 * subclass to report the element type and id it targets.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import com.evtevia.elektrobockprotocol.model.Element;

public abstract class GetElementConfigurationBase extends Command {

    public GetElementConfigurationBase() {
        super(25);
    }

    public abstract Element.Type getType();

    public abstract int getId();

    protected GetElementConfigurationBase(Parcel in) {
        super(in);
    }
}
