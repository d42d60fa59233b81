/*
 * Fills the two injected factory fields of CustomVideoControls using Dagger's binding model.
 * attach asks the linker for the SignalFactory and ViewFactory bindings, getDependencies reports
 * both as members-injection dependencies, and injectMembers copies their values into the target.
 * attach must run before injectMembers, because both binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CustomVideoControls>} implementation which injects the members of {@code CustomVideoControls}.
 *
 * @see CustomVideoControls
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls>
{
    private Binding<SignalFactory> _signalFactory;
    private Binding<ViewFactory> _viewFactory;

    public CustomVideoControls$$InjectAdapter()
    {
        // Only a members key is given, so this binding injects fields into an existing instance
        // rather than constructing one.
        super(null,
              "members/com.albevio.dexter.android.walsworth.content.overlays.CustomVideoControls",
              false,
              CustomVideoControls.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each dependency is requested by its fully qualified class name, with CustomVideoControls
        // named as the requester.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory",
                                                                        CustomVideoControls.class,
                                                                        getClass().getClassLoader());

        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.factories.ViewFactory",
                                                                    CustomVideoControls.class,
                                                                    getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_viewFactory);
    }

    @Override
    public void injectMembers(CustomVideoControls object)
    {
        // Values are read from the bindings at injection time and assigned directly to the
        // package-visible fields.
        object._signalFactory = _signalFactory.get();
        object._viewFactory = _viewFactory.get();
    }
}
