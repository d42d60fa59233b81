/*
 * Lets Dagger's linker build BitmapPool instances and fill their two injected fields. attach looks
 * up the DeviceUtils and BitmapUtils bindings by key. getDependencies reports them as
 * member-injection dependencies. get builds a pool with the no-argument constructor and then runs
 * injectMembers, so attach must run before get or injectMembers.
 */
package com.albevio.dexter.android.walsworth.image;

import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A dagger adapter for the {@link com.albevio.dexter.android.walsworth.image.BitmapPool}.
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool> implements MembersInjector<BitmapPool>, Provider<BitmapPool> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  public BitmapPool$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on BitmapPool; the two
    // strings are its provide key and members key.
    super("com.albevio.dexter.android.walsworth.image.BitmapPool", "members/com.albevio.dexter.android.walsworth.image.BitmapPool", true, BitmapPool.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", BitmapPool.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.BitmapUtils", BitmapPool.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  @Override
  public BitmapPool get() {
    BitmapPool result = new BitmapPool();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapPool object) {
    // Both fields are assigned directly, so they must stay visible within BitmapPool's package.
    object._deviceUtils = _deviceUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
