/*
 * Dagger binding that builds ExternalIntentHandler instances and fills their three injected
 * fields. attach looks up the AnalyticsTracker, FileUtils and UriUtils bindings by key through the
 * Linker. getDependencies reports them as members-injection dependencies. injectMembers copies
 * each binding's value into the handler, and get constructs a handler and then injects it. attach
 * must run before injectMembers or get, because the binding fields stay null until then.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<FileUtils> _fileUtils;
  private Binding<UriUtils> _uriUtils;

  public ExternalIntentHandler$$InjectAdapter() {
    // The true argument marks the binding as singleton, matching the @Singleton on
    // ExternalIntentHandler.
    super("com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler", "members/com.albevio.dexter.android.walsworth.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker", ExternalIntentHandler.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils", ExternalIntentHandler.class, getClass().getClassLoader());
    _uriUtils = (Binding<UriUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.UriUtils", ExternalIntentHandler.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_uriUtils);
  }

  @Override public void injectMembers(ExternalIntentHandler object) {
    object._tracker = _tracker.get();
    object._fileUtils = _fileUtils.get();
    object._uriUtils = _uriUtils.get();
  }

  @Override public ExternalIntentHandler get() {
    // The handler's constructor already injects itself from the application graph, so its fields
    // are assigned there and then again by injectMembers.
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }
}
