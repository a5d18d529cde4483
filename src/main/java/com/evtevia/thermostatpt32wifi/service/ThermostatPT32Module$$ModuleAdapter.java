/*
 * Builds the Dagger 1 runtime description of ThermostatPT32Module. The constructor hands the base
 * class the module's injectable keys and flags. newModule creates a module instance, and
 * getBindings puts a single binding under the ICommandFactory key. That binding keeps the module
 * and calls provideCommandFactory on it whenever a value is asked for. The key strings and flags
 * here are linked to the annotation and provides method in ThermostatPT32Module only by matching
 * text, so the two classes must be edited together.
 */
package com.evtevia.thermostatpt32wifi.service;

import com.evtevia.elektrobockprotocol.commands.ICommandFactory;

import dagger.internal.ModuleAdapter;

import java.util.Map;

/**
 * Module adapter for {@link ThermostatPT32Module}.
 */
public final class ThermostatPT32Module$$ModuleAdapter extends ModuleAdapter<ThermostatPT32Module> {
  /**
   * Each entry is "members/" plus a fully qualified class name, the form Dagger 1 uses for
   * members-injection keys. The array mirrors the injects list of the module annotation in the
   * same order, so adding or removing a class there means editing this array the same way.
   */
  private static final String[] INJECTS = { "members/com.evtevia.thermostatpt32wifi.service.ThermostatPT32Protocol", "members/com.evtevia.elektrobockprotocol.model.constants.AddressConstant", "members/com.evtevia.elektrobockprotocol.model.constants.BoilerTurnOnTimeConstant", "members/com.evtevia.elektrobockprotocol.model.constants.BoilerTypeConstant", "members/com.evtevia.elektrobockprotocol.model.constants.BooleanConstant", "members/com.evtevia.elektrobockprotocol.model.constants.CalendarConstant", "members/com.evtevia.elektrobockprotocol.model.constants.CentralAttenuationConstant", "members/com.evtevia.elektrobockprotocol.model.constants.CentralTurnOffConstant", "members/com.evtevia.elektrobockprotocol.model.constants.CharConstant", "members/com.evtevia.elektrobockprotocol.model.constants.CommunicationProtocolConstant", "members/com.evtevia.elektrobockprotocol.model.constants.CoolingModeConstant", "members/com.evtevia.elektrobockprotocol.model.constants.DeviceLanguageConstant", "members/com.evtevia.elektrobockprotocol.model.constants.FirmwareVersionConstant", "members/com.evtevia.elektrobockprotocol.model.constants.GsmReplyModeConstant", "members/com.evtevia.elektrobockprotocol.model.constants.HeatingElementConstant", "members/com.evtevia.elektrobockprotocol.model.constants.HolidayModeConstant", "members/com.evtevia.elektrobockprotocol.model.constants.InsulationQualityConstant", "members/com.evtevia.elektrobockprotocol.model.constants.IntConstant", "members/com.evtevia.elektrobockprotocol.model.constants.LongConstant", "members/com.evtevia.elektrobockprotocol.model.constants.MaintenanceDateConstant", "members/com.evtevia.elektrobockprotocol.model.constants.OddEvenModePHConstant", "members/com.evtevia.elektrobockprotocol.model.constants.OddEvenModePT32Constant", "members/com.evtevia.elektrobockprotocol.model.constants.OpenThermInfoConstant", "members/com.evtevia.elektrobockprotocol.model.constants.PasswordConstant", "members/com.evtevia.elektrobockprotocol.model.constants.RegulationModeConstant", "members/com.evtevia.elektrobockprotocol.model.constants.RegulationTypeConstant", "members/com.evtevia.elektrobockprotocol.model.constants.StringConstant", "members/com.evtevia.elektrobockprotocol.model.constants.SummerModeConstant", "members/com.evtevia.elektrobockprotocol.model.constants.TemporaryCentralAttenuationConstant", "members/com.evtevia.elektrobockprotocol.model.constants.ThermostatModelConstant", "members/com.evtevia.elektrobockprotocol.model.constants.UnitModelConstant", "members/com.evtevia.elektrobockprotocol.model.constants.UnitTypeConstant", };
  /**
   * Empty because the module annotation declares no static injections.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * Empty because the module annotation includes no other modules.
   */
  private static final Class<?>[] INCLUDES = { };

  public ThermostatPT32Module$$ModuleAdapter() {
    // The boolean arguments are, in order, overrides false, complete true and library true. These
    // match the annotation's library = true and its defaults for the other two. Library true keeps
    // bindings that no listed class asks for from failing the graph's checks.
    super(ThermostatPT32Module.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public ThermostatPT32Module newModule() {
    // The module has no fields, so a plain new instance is all the graph needs.
    return new ThermostatPT32Module();
  }

  @Override
  public void getBindings(Map<String, dagger.internal.Binding<?>> bindings, ThermostatPT32Module module) {
    // The key is the bare fully qualified interface name, with no "members/" prefix, because this
    // binds a provided value rather than member injection. It must equal the first string passed
    // to the binding's constructor below, or lookups and the binding disagree.
    bindings.put("com.evtevia.elektrobockprotocol.commands.ICommandFactory", new ProvideCommandFactoryProvidesAdapter(module));
  }

  /**
   * A provides method binding.
   * See the {@link ThermostatPT32Module} for more information.
   */
  public static final class ProvideCommandFactoryProvidesAdapter extends dagger.internal.Binding<ICommandFactory> implements javax.inject.Provider<ICommandFactory> {
    /**
     * The module whose provideCommandFactory method backs every get call on this binding.
     */
    private final ThermostatPT32Module module;

    public ProvideCommandFactoryProvidesAdapter(ThermostatPT32Module module) {
      // The arguments are the provide key, no members key, singleton true to match @Singleton on
      // the module method, and a readable name of that method that identifies where the binding
      // comes from in error reports.
      super("com.evtevia.elektrobockprotocol.commands.ICommandFactory", null, true, "com.evtevia.thermostatpt32wifi.service.ThermostatPT32Module.provideCommandFactory()");
      this.module = module;
      // Marks the binding as coming from a library module, so it is not reported as unused when
      // nothing injects ICommandFactory.
      setLibrary(true);
    }

    @Override
    public ICommandFactory get() {
      // get itself keeps nothing, and provideCommandFactory builds a new factory on every call.
      // Sharing one instance therefore relies on the singleton flag passed to super in the
      // constructor.
      return module.provideCommandFactory();
    }
  }
}
