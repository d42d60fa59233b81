/*
 * Dagger binding that builds and injects MemoryManager. attach resolves five dependency bindings
 * from the linker by their key strings. getDependencies reports the SignalFactory binding as a
 * constructor need and the other four as field needs. get calls the one-argument constructor with
 * the SignalFactory and then runs injectMembers, which assigns the four package-private fields.
 * attach must run before get or injectMembers, because both read the bindings it stores.
 */
package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link MemoryManager}
 *
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements  MembersInjector<MemoryManager>, Provider<MemoryManager> {

  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<BitmapUtils> bitmapUtilsBinding;
  private Binding<PreferencesService> preferencesServiceBinding;

  public MemoryManager$$InjectAdapter() {
    // The provide key, the members key and the class name all refer to MemoryManager, and the true
    // flag marks the binding as a singleton, matching the class's Singleton annotation.
    super("com.albevio.dexter.android.walsworth.content.MemoryManager", "members/com.albevio.dexter.android.walsworth.content.MemoryManager", true, MemoryManager.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    // Each request passes MemoryManager as the requiring class and this adapter's class loader, so
    // the linker can resolve the key and report which class asked for it.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", MemoryManager.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", MemoryManager.class, getClass().getClassLoader());
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", MemoryManager.class, getClass().getClassLoader());
    bitmapUtilsBinding = (Binding<BitmapUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.BitmapUtils", MemoryManager.class, getClass().getClassLoader());
    preferencesServiceBinding = (Binding<PreferencesService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", MemoryManager.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // SignalFactory goes into getBindings because get needs it as the constructor argument. The
    // rest go into the members set because injectMembers only assigns them to fields.
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(bitmapUtilsBinding);
    injectMembersBindings.add(preferencesServiceBinding);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MemoryManager get() {
    // The four fields are assigned only after the constructor returns.
    MemoryManager result = new MemoryManager(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(MemoryManager object) {
    object._deviceUtils = deviceUtilsBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._bitmapUtils = bitmapUtilsBinding.get();
    object._preferencesService = preferencesServiceBinding.get();
  }

}
