/*
 * Creates and populates SettingsActivity instances for the Dagger graph. attach asks the linker
 * for bindings of DeviceUtils, ChromeCustomization and FontUtils, plus the DpsActivity members
 * binding. getDependencies lists all of them as members-injection dependencies. get constructs the
 * activity and runs injectMembers, which sets the three fields and then delegates the inherited
 * fields to the superclass binding. These calls rely on attach having filled the binding fields
 * first.
 */
package com.albevio.dexter.android.walsworth.library.settings;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injector for SettingsActivity.
 */
public final class SettingsActivity$$InjectAdapter
        extends Binding<SettingsActivity> implements MembersInjector<SettingsActivity>, Provider<SettingsActivity> {
    /**
     * Filled in attach and read in injectMembers through get(), one value per activity field.
     */
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;
    /**
     * Covers only the fields declared on DpsActivity.
     */
    private Binding<DpsActivity> supertype;

    public SettingsActivity$$InjectAdapter() {
        // The false argument means the binding is not a singleton, so every get builds a fresh
        // activity.
        super("com.albevio.dexter.android.walsworth.library.settings.SettingsActivity", "members/com.albevio.dexter.android.walsworth.library.settings.SettingsActivity", false, SettingsActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", SettingsActivity.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", SettingsActivity.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FontUtils", SettingsActivity.class, getClass().getClassLoader());
        // The members/ key asks for field injection of the superclass alone, not for a provided
        // DpsActivity.
        supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.albevio.dexter.android.walsworth.utils.DpsActivity", SettingsActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SettingsActivity get() {
        // Construction already runs the graph's inject from inside SettingsActivity before the
        // fields are set here.
        SettingsActivity result = new SettingsActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SettingsActivity object) {
        object._deviceUtils = _deviceUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
        supertype.injectMembers(object);
    }
}
