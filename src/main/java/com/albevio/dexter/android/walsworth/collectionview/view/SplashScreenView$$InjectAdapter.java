/*
 * Fills SplashScreenView's five injected fields through Dagger's Binding and Linker protocol.
 * attach looks up one binding per dependency type by its fully qualified class name.
 * getDependencies reports those bindings as members-injection dependencies. injectMembers copies
 * each binding's instance into the view's package-visible fields. attach must run before the other
 * two methods, because until then every binding field is null.
 */
package com.albevio.dexter.android.walsworth.collectionview.view;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representation of members/com.albevio.dexter.android.walsworth.collectionview.view.SplashScreenView.
 */
public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView> 
		implements MembersInjector<SplashScreenView> {
    /**
     * Each field holds the resolved binding for one dependency; all of them stay null until attach
     * runs.
     */
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<BackgroundExecutor> _backgroundExecutor;
	private Binding<DeviceUtils> _deviceUtils;
    private Binding<ChromeCustomization> _chromeCustomization;

	public SplashScreenView$$InjectAdapter() {
        // No provide key is passed, only the "members/" key, and the binding is not a singleton,
        // so this adapter fills the fields of a view that already exists rather than creating one.
        super(null, "members/com.albevio.dexter.android.walsworth.collectionview.view.SplashScreenView", false, SplashScreenView.class);
    }
	
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request names the dependency by class name, gives SplashScreenView as the requester
        // and uses this adapter's class loader for the lookup. The cast is unchecked because the
        // linker returns an untyped binding.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", SplashScreenView.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", SplashScreenView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", SplashScreenView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", SplashScreenView.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", SplashScreenView.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings go into the members-injection set and none into the get set, because
        // nothing is needed to construct the view, only to fill its fields.
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_chromeCustomization);
    }

    @Override
    public void injectMembers(SplashScreenView object) {
    	// Each get() yields the instance its binding provides; whether that instance is shared or
    	// new is decided by the binding, not here.
    	object._threadUtils = _threadUtils.get();
    	object._settingsService = _settingsService.get();
    	object._backgroundExecutor = _backgroundExecutor.get();
    	object._deviceUtils = _deviceUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
    }

}
