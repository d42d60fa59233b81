/*
 * Builds and fills AcknowledgementActivity instances for the Dagger object graph. In attach the
 * linker resolves one binding per injected field, plus the members binding of DpsActivity.
 * getDependencies reports all four as members-injection dependencies so the graph can link them.
 * get creates an activity and passes it to injectMembers, which copies each resolved value into
 * the package-private fields and then lets the DpsActivity binding fill the inherited ones. attach
 * must run before get or injectMembers, because the binding fields stay null until then.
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
 * Dagger injector for AcknowledgementActivity.
 */
public final class AcknowledgementActivity$$InjectAdapter
        extends Binding<AcknowledgementActivity> implements MembersInjector<AcknowledgementActivity>, Provider<AcknowledgementActivity> {
    /**
     * Resolved in attach; each get() on it supplies the value assigned to the activity field of
     * the same name.
     */
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;
    /**
     * Members-only binding of the superclass, used just to inject the fields DpsActivity declares.
     */
    private Binding<DpsActivity> supertype;

    public AcknowledgementActivity$$InjectAdapter() {
        // The provide key is the class name and the members key is the same name with the members/
        // prefix; false marks the binding as not a singleton.
        super("com.albevio.dexter.android.walsworth.library.settings.AcknowledgementActivity", "members/com.albevio.dexter.android.walsworth.library.settings.AcknowledgementActivity", false, AcknowledgementActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", AcknowledgementActivity.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", AcknowledgementActivity.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FontUtils", AcknowledgementActivity.class, getClass().getClassLoader());
        // Requested by its members/ key because only the inherited fields are needed, not a
        // DpsActivity instance of its own.
        supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.albevio.dexter.android.walsworth.utils.DpsActivity", AcknowledgementActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public AcknowledgementActivity get() {
        // The no-argument constructor also calls the application graph's inject before this
        // adapter sets the fields.
        AcknowledgementActivity result = new AcknowledgementActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AcknowledgementActivity object) {
        object._deviceUtils = _deviceUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
        // The activity's own fields are assigned first, then the superclass fields.
        supertype.injectMembers(object);
    }
}
