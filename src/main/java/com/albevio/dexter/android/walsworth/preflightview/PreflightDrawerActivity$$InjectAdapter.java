/*
 * Supplies PreflightDrawerActivity instances to the dependency graph and fills their one injected
 * field. attach must run first, because it looks up the PreferencesService binding and the members
 * binding for DpsActivity; until then both fields are null, so get and injectMembers would fail.
 * getDependencies reports those two bindings so the graph can link and check them. get builds the
 * activity with its no-argument constructor and then injects it.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding implementation for the constructor and injectable fields of
 * PreflightDrawerActivity.
 */
public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity>
        implements Provider<PreflightDrawerActivity>, MembersInjector<PreflightDrawerActivity> {
    private Binding<PreferencesService> _preferencesService;
    private Binding<DpsActivity> supertype;

    public PreflightDrawerActivity$$InjectAdapter() {
        // Registers the class name as the key for providing and the members/ form as the key for
        // field injection. The false flag marks the binding as not a singleton, so each get call
        // returns a new activity.
        super("com.albevio.dexter.android.walsworth.preflightview.PreflightDrawerActivity",
                "members/com.albevio.dexter.android.walsworth.preflightview.PreflightDrawerActivity", false,
                PreflightDrawerActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.utils.PreferencesService",
                PreflightDrawerActivity.class, getClass().getClassLoader());
        supertype = (Binding<DpsActivity>) linker.requestBinding(
                "members/com.albevio.dexter.android.walsworth.utils.DpsActivity",
                PreflightDrawerActivity.class, getClass().getClassLoader(),
                false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public PreflightDrawerActivity get() {
        PreflightDrawerActivity result = new PreflightDrawerActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightDrawerActivity object) {
        // This class's field is set before the superclass members are injected.
        object._preferencesService = _preferencesService.get();
        supertype.injectMembers(object);
    }
}
