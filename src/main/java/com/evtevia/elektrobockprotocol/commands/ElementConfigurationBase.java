package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import com.evtevia.elektrobockprotocol.model.Element;

public abstract class ElementConfigurationBase extends Command {
    //8 or 25
    //byte0: 5
    //byte1...7: element data, layout depends on the subclass
    //byte8...n: group | name | group + name
    protected static boolean testData(byte[] data) {
        // Length 8 means no group and name, and 25 carries them. Only length and byte 0 are
        // tested, so any frame of these lengths starting with 5 matches.
        return (data.length == 8 || data.length == 25)
                && data[0] == 0x05;
    }

    public abstract Element.Type getType();
    public abstract int getId();

    protected ElementConfigurationBase(byte[] data) {
        this.data = data;
    }

    protected ElementConfigurationBase(Parcel parcel) {
        super(parcel);
    }
}
