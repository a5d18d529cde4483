/*
 * Supplies the protocol layer with command objects through ICommandFactory. Each create method
 * logs (except createSetTime) and returns a new command built only from its arguments. Two methods
 * substitute PT32-specific subclasses: element setting and disconnect. Storage and protocol
 * references are injected by setters rather than the constructor.
 */
package com.evtevia.thermostatpt32wifi.service;

import android.support.annotation.NonNull;

import com.evtevia.elektrobockprotocol.commands.Authenticate;
import com.evtevia.elektrobockprotocol.commands.Command;
import com.evtevia.elektrobockprotocol.commands.Disconnect;
import com.evtevia.elektrobockprotocol.commands.DisconnectPT32;
import com.evtevia.elektrobockprotocol.commands.GetConstant;
import com.evtevia.elektrobockprotocol.commands.GetProgram;
import com.evtevia.elektrobockprotocol.commands.ICommandFactory;
import com.evtevia.elektrobockprotocol.commands.NoData;
import com.evtevia.elektrobockprotocol.commands.SetConstant;
import com.evtevia.elektrobockprotocol.commands.SetElementPT32;
import com.evtevia.elektrobockprotocol.commands.SetProgram;
import com.evtevia.elektrobockprotocol.commands.SetTime;
import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.OddEvenModePH;
import com.evtevia.elektrobockprotocol.model.PasswordType;
import com.evtevia.elektrobockprotocol.model.PwhProgram;
import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.thermostatpt32wifi.database.IThermostatPT32Storage;
import com.evtevia.utils.Log;

import java.util.Calendar;

/**
 * class created various protocol command objects
 */

public class ThermostatPT32CommandFactory implements ICommandFactory {

    private final static String TAG =
            "com.evtevia.pockethome.service.PocketHomeCommandFactory";

    private IThermostatPT32Storage mStorage;
    private ThermostatPT32Protocol mProtocol;

    public void setStorage(IThermostatPT32Storage storage) {

        mStorage = storage;
    }

    public void setProtocol(ThermostatPT32Protocol protocol) {

        mProtocol = protocol;
    }

    @NonNull
    @Override
    public Authenticate createAuthenticate(PasswordType type, String password) {

        Log.d(TAG, "createAuthenticate()");

        // The password is passed through as given; the command object handles it from there.
        return new Authenticate(type, password);
    }

    @NonNull
    @Override
    public Command createNoData() {

        Log.v(TAG, "createNoData()");

        // Built with fixed arguments (default mode, false, 0), so every no-data command is
        // identical.
        return new NoData(OddEvenModePH.DEFAULT, false, 0);
    }

    @Override
    public GetConstant createGetConstant(String id) {

        Log.v(TAG, "createGetConstant(): id: "+id);

        return new GetConstant(id);
    }

    @Override
    public SetConstant createSetConstant(String id, int value) {

        Log.v(TAG, "createSetConstant(): id: "+id+", value: "+value);

        return new SetConstant(id, value);
    }

    @Override
    public Command createSetElement(Element element) {

        Log.v(TAG, "createSetElement()");

        // Returns the PT32 element command while the declared type stays the generic Command.
        return new SetElementPT32(element);
    }

    @Override
    public GetProgram createGetProgram(int program) {

        Log.v(TAG, "createGetProgram()");

        return new GetProgram(program);
    }

    /**
     * The three createSetProgram overloads are chosen at compile time by the argument's static
     * type. Each wraps its program in a SetProgram.
     */
    @Override
    public SetProgram createSetProgram(TemperatureProgram program) {

        Log.v(TAG, "createSetProgram()");

        return new SetProgram(program);
    }

    @Override
    public SetProgram createSetProgram(SwitchedOutputProgram program) {

        Log.v(TAG, "createSetProgram()");

        return new SetProgram(program);
    }

    @Override
    public SetProgram createSetProgram(PwhProgram program) {

        Log.v(TAG, "createSetProgram()");

        return new SetProgram(program);
    }

    /**
     * The calendar is passed through as given, so the caller decides the time sent.
     */
    @Override
    public SetTime createSetTime(Calendar calendar) {

        return new SetTime(calendar);
    }

    @Override
    public Disconnect createDisconnect() {

        Log.v(TAG, "createDisconnect()");

        // Returns the PT32 subclass behind the generic Disconnect type.
        return new DisconnectPT32();
    }
}
