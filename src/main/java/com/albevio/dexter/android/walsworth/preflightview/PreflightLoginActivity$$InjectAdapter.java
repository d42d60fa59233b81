/*
 * Supplies PreflightLoginActivity instances to the dependency graph and fills its four injected
 * fields. attach looks up bindings for PreferencesService, ExternalIntentHandler, PreflightModel
 * and PinManager, plus the members binding for DpsActivity. It must run before get or
 * injectMembers, which read from those bindings. getDependencies lists all five so the graph can
 * link and validate them, and get constructs the activity with its no-argument constructor before
 * injecting it.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding implementation for the constructor and injectable fields of
 * PreflightLoginActivity.
 */
public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity>
        implements Provider<PreflightLoginActivity>, MembersInjector<PreflightLoginActivity> {
    private Binding<PreferencesService> _preferenceService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<PreflightModel> _preflightModel;
    private Binding<PinManager> _pinManager;
    /**
     * Members binding of DpsActivity, used to fill the fields the superclass declares.
     */
    private Binding<DpsActivity> supertype;

    public PreflightLoginActivity$$InjectAdapter() {
        // Keys are the class name for providing and the members/ form for field injection. The
        // false flag makes this a non-singleton binding, so each get returns a new activity.
        super("com.albevio.dexter.android.walsworth.preflightview.PreflightLoginActivity",
                "members/com.albevio.dexter.android.walsworth.preflightview.PreflightLoginActivity", false,
                PreflightLoginActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _preferenceService = (Binding<PreferencesService>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.utils.PreferencesService",
                PreflightLoginActivity.class, getClass().getClassLoader());
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler",
                PreflightLoginActivity.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.preflightview.PreflightModel",
                PreflightLoginActivity.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding(
                "com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager",
                PreflightLoginActivity.class, getClass().getClassLoader());
        // Uses the members/ key, so the result injects DpsActivity's fields rather than providing
        // a DpsActivity.
        supertype = (Binding<DpsActivity>) linker.requestBinding(
                "members/com.albevio.dexter.android.walsworth.utils.DpsActivity",
                PreflightLoginActivity.class, getClass().getClassLoader(),
                false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_preferenceService);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_preflightModel);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public PreflightLoginActivity get() {
        PreflightLoginActivity result = new PreflightLoginActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightLoginActivity object) {
        // Each field takes the value its binding supplies. The superclass members are injected
        // last, after this class's four fields.
        object._preferenceService = _preferenceService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._preflightModel = _preflightModel.get();
        object._pinManager = _pinManager.get();
        supertype.injectMembers(object);
    }
}
