/*
 * Builds and injects FullscreenVideoActivity instances for a Dagger 1 object graph. attach() asks
 * the Linker for bindings of the three injected fields and for the members-only binding of
 * DpsActivity. getDependencies() reports those bindings to the graph, get() constructs an activity
 * and injects it, and injectMembers() fills the fields before handing the object to the superclass
 * binding. attach() must run before get() or injectMembers(), because until then every binding
 * field is null and injection would throw a NullPointerException.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} of a {@link FullscreenVideoActivity} that can be injected via Dagger.
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
   implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity>
{
   private Binding<DeviceUtils> _deviceUtils;
   private Binding<MediaPlaybackManager> _mediaManager;
   private Binding<ViewFactory> _viewFactory;
   private Binding<DpsActivity> supertype;

   public FullscreenVideoActivity$$InjectAdapter()
   {
      // The first key is the one used to provide instances and the second, with the "members/"
      // prefix, is the one used for field injection only; false marks the binding as not a
      // singleton, so each get() returns a new activity.
      super("com.albevio.dexter.android.walsworth.content.overlays.FullscreenVideoActivity",
            "members/com.albevio.dexter.android.walsworth.content.overlays.FullscreenVideoActivity",
            false,
            FullscreenVideoActivity.class);
   }

   @Override
   public void attach(Linker linker)
   {
      _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding(
         "com.albevio.dexter.android.walsworth.utils.DeviceUtils", FullscreenVideoActivity.class,
         getClass().getClassLoader());

      _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding(
         "com.albevio.dexter.android.walsworth.content.MediaPlaybackManager", FullscreenVideoActivity.class,
         getClass().getClassLoader());
      _viewFactory = (Binding<ViewFactory>)linker.requestBinding(
         "com.albevio.dexter.android.walsworth.utils.factories.ViewFactory", FullscreenVideoActivity.class,
         getClass().getClassLoader());
      // The "members/" key asks only for DpsActivity's field injection and not for a way to
      // construct DpsActivity itself.
      supertype = (Binding<DpsActivity>)linker.requestBinding(
         "members/com.albevio.dexter.android.walsworth.utils.DpsActivity", FullscreenVideoActivity.class,
         getClass().getClassLoader(), false, true);
   }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
   {
      // All four bindings are registered as members-injection dependencies and none as get()
      // dependencies, because the activity is built with its no-argument constructor.
      injectMembersBindings.add(_deviceUtils);
      injectMembersBindings.add(_mediaManager);
      injectMembersBindings.add(_viewFactory);
      injectMembersBindings.add(supertype);
   }

   @Override
   public FullscreenVideoActivity get()
   {
      FullscreenVideoActivity result = new FullscreenVideoActivity();
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers(FullscreenVideoActivity object)
   {
      object._deviceUtils = _deviceUtils.get();
      object._mediaManager = _mediaManager.get();
      object._viewFactory = _viewFactory.get();
      // The superclass binding runs last, so DpsActivity's own injected fields are filled after
      // this class's three fields.
      supertype.injectMembers(object);
   }
}
