/*
 * Dagger members injector for Constant: attach asks the linker for the ICommandFactory binding,
 * getDependencies reports it as a members-injection dependency, and injectMembers copies the
 * provided instance into Constant.mCommandFactory. attach must run before injectMembers, or the
 * binding field is still null.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import com.evtevia.elektrobockprotocol.commands.ICommandFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<Constant>} implementation which injects the
 * members of {@link Constant} for Dagger.
 */
public final class Constant$$InjectAdapter extends Binding<Constant>
        implements MembersInjector<Constant> {
    private Binding<ICommandFactory> mCommandFactory;

    public Constant$$InjectAdapter() {
        // No provide key is passed, so this binding only fills members of an existing instance; it
        // is not a singleton.
        super(null, "members/com.evtevia.elektrobockprotocol.model.constants.Constant", false, Constant.class);
    }

    @Override
    public void attach(Linker linker) {
        mCommandFactory = (Binding<ICommandFactory>) linker.requestBinding("com.evtevia.elektrobockprotocol.commands.ICommandFactory", Constant.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mCommandFactory);
    }

    @Override
    public void injectMembers(Constant object) {
        object.mCommandFactory = mCommandFactory.get();
    }
}
