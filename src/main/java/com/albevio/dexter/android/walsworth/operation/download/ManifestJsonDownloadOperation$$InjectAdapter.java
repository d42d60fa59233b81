/*
 * Sets up Dagger member injection for ManifestJsonDownloadOperation. attach requests bindings for
 * LoggingService and ChromeCustomization, plus the members binding of
 * AbstractDynamicContentDownloadOperation. getDependencies lists all three as member-injection
 * dependencies, and injectMembers assigns the two fields before delegating to the superclass
 * injector. Bindings are null until attach runs.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestJsonDownloadOperation$$InjectAdapter
        extends Binding<ManifestJsonDownloadOperation> implements MembersInjector<ManifestJsonDownloadOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<AbstractDynamicContentDownloadOperation> supertype;

  public ManifestJsonDownloadOperation$$InjectAdapter() {
    // A null provide key means instances are never created here; fields are only injected into
    // objects built by the caller's constructor.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.download.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.albevio.dexter.android.walsworth.logging.LoggingService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    // The superclass members binding lets the base download operation's own injected fields be
    // filled; the false and true flags mean the base class need not have injectable members.
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.download.AbstractDynamicContentDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestJsonDownloadOperation object) {
    // Each get() returns the instance the linked binding provides at injection time.
    object._loggingService = _loggingService.get();
    object._chromeCustomization = _chromeCustomization.get();
    // The superclass injection runs after this class's two fields are set.
    supertype.injectMembers(object);
  }

}
