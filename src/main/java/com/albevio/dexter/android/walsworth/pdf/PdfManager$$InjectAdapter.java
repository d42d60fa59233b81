/*
 * Dagger adapter that provides PdfManager: attach resolves the BackgroundExecutor binding, get
 * calls the no-argument constructor, and injectMembers then assigns the _backgroundExecutor field.
 */
package com.albevio.dexter.android.walsworth.pdf;

import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** A {@code InjectAdapter} for {@link PdfManager}. */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching PdfManager's @Singleton
    // annotation.
    super("com.albevio.dexter.android.walsworth.pdf.PdfManager", "members/com.albevio.dexter.android.walsworth.pdf.PdfManager", true, PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", PdfManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is listed only as a members-injection dependency because the constructor takes
    // no arguments.
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
