/*
 * Dagger adapter that fills ElektrobockProtocol's mCommandFactory field. attach looks up the
 * ICommandFactory binding by its key, getDependencies reports that binding as a members-injection
 * dependency, and injectMembers assigns the instance it provides. attach must run before
 * injectMembers, since the binding field is null until then.
 */
package com.evtevia.elektrobockprotocol.service;

import com.evtevia.elektrobockprotocol.commands.ICommandFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ElektrobockProtocol>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.
 * <li>Copying the dependencies to a set for cycle detection.
 * </ul>
 */
public final class ElektrobockProtocol$$InjectAdapter extends Binding<ElektrobockProtocol>
    implements MembersInjector<ElektrobockProtocol> {

  private Binding<ICommandFactory> mCommandFactory;

  public ElektrobockProtocol$$InjectAdapter() {
    // Registered only under the members key, with no provide key and no singleton scope.
    super(null, "members/com.evtevia.elektrobockprotocol.service.ElektrobockProtocol", false, ElektrobockProtocol.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key string must match the binding key of ICommandFactory in the graph.
    mCommandFactory = (Binding<ICommandFactory>) linker.requestBinding(
        "com.evtevia.elektrobockprotocol.commands.ICommandFactory", ElektrobockProtocol.class, getClass().getClassLoader());

  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCommandFactory);
  }

  @Override
  public void injectMembers(ElektrobockProtocol object) {
    // Each call fetches a value from the binding, so scope depends on how ICommandFactory is
    // bound.
    object.mCommandFactory = mCommandFactory.get();
  }

}
