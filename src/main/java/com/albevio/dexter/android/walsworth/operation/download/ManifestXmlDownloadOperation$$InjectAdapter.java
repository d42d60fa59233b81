/*
 * Injects the dependencies of a ManifestXmlDownloadOperation for Dagger. It never constructs the
 * operation and only fills the fields of an existing one. The linker must call attach first, which
 * resolves bindings for the logging service, the chrome customization and the superclass's
 * members. injectMembers then reads the first two into the instance and hands the rest to the
 * superclass binding.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation which satisfies dependencies
 * of objects of type {@code com.albevio.dexter.android.walsworth.operation.download.ManifestXmlDownloadOperation}
 */
public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation>
    implements MembersInjector<ManifestXmlDownloadOperation> {

  private Binding<LoggingService> _loggingService;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<AbstractDynamicContentDownloadOperation> supertype;

  public ManifestXmlDownloadOperation$$InjectAdapter() {
    // A null provide key means this binding only injects members and never creates instances, and
    // false marks it as not a singleton.
    super(null, "members/com.albevio.dexter.android.walsworth.operation.download.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.albevio.dexter.android.walsworth.logging.LoggingService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
    // The trailing false lets the superclass have no injectable members of its own, and true marks
    // this binding as a library binding.
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.operation.download.AbstractDynamicContentDownloadOperation", ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are reported as members-injection dependencies, and none go into getBindings
    // because this binding provides no instances.
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override
  public void injectMembers(ManifestXmlDownloadOperation object) {
    // These bindings stay null until attach has run, so calling this method earlier throws a
    // NullPointerException.
    object._loggingService = _loggingService.get();
    object._chromeCustomization = _chromeCustomization.get();
    // The subclass fields are set before the superclass binding injects its own fields into the
    // same object.
    supertype.injectMembers(object);
  }

}
