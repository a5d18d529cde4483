/*
 * Declares the Dagger 1 module for the PT32 thermostat. It lists the protocol class and the
 * protocol constant classes that the graph may members-inject, and it provides the ICommandFactory
 * those classes can ask for. The only provided value is a ThermostatPT32CommandFactory, kept as
 * one instance per graph through @Singleton. ThermostatPT32Module$$ModuleAdapter, in the same
 * package, repeats this declaration as strings and calls provideCommandFactory directly. Any
 * change to the injects list, the flags or the provides method has to be carried over to that
 * adapter as well.
 */
package com.evtevia.thermostatpt32wifi.service;

import com.evtevia.elektrobockprotocol.commands.ICommandFactory;
import com.evtevia.elektrobockprotocol.model.constants.AddressConstant;
import com.evtevia.elektrobockprotocol.model.constants.BoilerTurnOnTimeConstant;
import com.evtevia.elektrobockprotocol.model.constants.BoilerTypeConstant;
import com.evtevia.elektrobockprotocol.model.constants.BooleanConstant;
import com.evtevia.elektrobockprotocol.model.constants.CalendarConstant;
import com.evtevia.elektrobockprotocol.model.constants.CentralAttenuationConstant;
import com.evtevia.elektrobockprotocol.model.constants.CentralTurnOffConstant;
import com.evtevia.elektrobockprotocol.model.constants.CharConstant;
import com.evtevia.elektrobockprotocol.model.constants.CommunicationProtocolConstant;
import com.evtevia.elektrobockprotocol.model.constants.CoolingModeConstant;
import com.evtevia.elektrobockprotocol.model.constants.DeviceLanguageConstant;
import com.evtevia.elektrobockprotocol.model.constants.FirmwareVersionConstant;
import com.evtevia.elektrobockprotocol.model.constants.GsmReplyModeConstant;
import com.evtevia.elektrobockprotocol.model.constants.HeatingElementConstant;
import com.evtevia.elektrobockprotocol.model.constants.HolidayModeConstant;
import com.evtevia.elektrobockprotocol.model.constants.InsulationQualityConstant;
import com.evtevia.elektrobockprotocol.model.constants.IntConstant;
import com.evtevia.elektrobockprotocol.model.constants.LongConstant;
import com.evtevia.elektrobockprotocol.model.constants.MaintenanceDateConstant;
import com.evtevia.elektrobockprotocol.model.constants.OddEvenModePHConstant;
import com.evtevia.elektrobockprotocol.model.constants.OddEvenModePT32Constant;
import com.evtevia.elektrobockprotocol.model.constants.OpenThermInfoConstant;
import com.evtevia.elektrobockprotocol.model.constants.PasswordConstant;
import com.evtevia.elektrobockprotocol.model.constants.RegulationModeConstant;
import com.evtevia.elektrobockprotocol.model.constants.RegulationTypeConstant;
import com.evtevia.elektrobockprotocol.model.constants.StringConstant;
import com.evtevia.elektrobockprotocol.model.constants.SummerModeConstant;
import com.evtevia.elektrobockprotocol.model.constants.TemporaryCentralAttenuationConstant;
import com.evtevia.elektrobockprotocol.model.constants.ThermostatModelConstant;
import com.evtevia.elektrobockprotocol.model.constants.UnitModelConstant;
import com.evtevia.elektrobockprotocol.model.constants.UnitTypeConstant;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * The classes named here are the ones the graph accepts as members-injection entry points, and
 * each has a matching "members/" key in the adapter's INJECTS array. library = true keeps the
 * ICommandFactory binding valid even if none of these classes uses it.
 */
@dagger.Module(injects = {
        ThermostatPT32Protocol.class,
        AddressConstant.class,
        BoilerTurnOnTimeConstant.class,
        BoilerTypeConstant.class,
        BooleanConstant.class,
        CalendarConstant.class,
        CentralAttenuationConstant.class,
        CentralTurnOffConstant.class,
        CharConstant.class,
        CommunicationProtocolConstant.class,
        CoolingModeConstant.class,
        DeviceLanguageConstant.class,
        FirmwareVersionConstant.class,
        GsmReplyModeConstant.class,
        HeatingElementConstant.class,
        HolidayModeConstant.class,
        InsulationQualityConstant.class,
        IntConstant.class,
        LongConstant.class,
        MaintenanceDateConstant.class,
        OddEvenModePHConstant.class,
        OddEvenModePT32Constant.class,
        OpenThermInfoConstant.class,
        PasswordConstant.class,
        RegulationModeConstant.class,
        RegulationTypeConstant.class,
        StringConstant.class,
        SummerModeConstant.class,
        TemporaryCentralAttenuationConstant.class,
        ThermostatModelConstant.class,
        UnitModelConstant.class,
        UnitTypeConstant.class
        }, library = true)
public class ThermostatPT32Module {

    // The method is package-private, which the adapter in the same package can still call; making
    // it private or moving either class to another package breaks that call. @Singleton makes the
    // graph keep the first factory it gets and hand that same factory to every injection point.
    @Provides @Singleton
    ICommandFactory provideCommandFactory() {
        // ThermostatPT32CommandFactory is the concrete type behind every injected ICommandFactory.
        // Its no-argument constructor is why the module needs no state of its own.
        return new ThermostatPT32CommandFactory();
    }
}
