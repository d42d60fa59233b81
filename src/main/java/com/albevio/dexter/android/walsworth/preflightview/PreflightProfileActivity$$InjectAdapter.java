/*
 * Dagger binding that builds PreflightProfileActivity and fills its injected fields. attach
 * resolves bindings for DeviceUtils, PinManager and the members-only binding of the parent
 * DpsActivity. getDependencies reports all three to the graph. get builds a new activity and
 * passes it to injectMembers, which sets the two own fields and then lets the parent binding fill
 * inherited ones. attach must run before get or injectMembers, because the three binding fields
 * stay null until then.
 */
package com.albevio.dexter.android.walsworth.preflightview;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements Provider<PreflightProfileActivity>, MembersInjector<PreflightProfileActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightProfileActivity$$InjectAdapter() {
    // Registers both a provide key (the class name) and a members key ("members/" prefix); the
    // false flag means unscoped, so each get() builds a fresh activity.
    super("com.albevio.dexter.android.walsworth.preflightview.PreflightProfileActivity", "members/com.albevio.dexter.android.walsworth.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
    // The "members/" key asks only for field injection of DpsActivity, not for a way to construct
    // one.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set rather than getBindings because they are used by
    // injectMembers; get() calls a no-argument constructor and needs nothing else.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightProfileActivity get() {
    PreflightProfileActivity result = new PreflightProfileActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProfileActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._pinManager = _pinManager.get();
    // Own fields are set first and the parent's fields after.
    supertype.injectMembers(object);
  }
}
