/*
 * Builds and fills DownloadAndParseArticlesJsonOperation objects for the dependency graph. attach
 * resolves the HttpUtils, ArticlesJsonParser and BackgroundExecutor bindings by type name, and
 * getDependencies reports them as dependencies for injecting members. get constructs a new object
 * on every call and hands it to injectMembers, which assigns each resolved value to its matching
 * field.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DownloadAndParseArticlesJsonOperation}.
 */
public final class DownloadAndParseArticlesJsonOperation$$InjectAdapter extends Binding<DownloadAndParseArticlesJsonOperation>
        implements MembersInjector<DownloadAndParseArticlesJsonOperation>, Provider<DownloadAndParseArticlesJsonOperation> {
  /**
   * These are set by attach; before that they are null, and get or injectMembers would throw
   * NullPointerException.
   */
  private Binding<HttpUtils> _httpUtils;
  private Binding<ArticlesJsonParser> _articlesJsonParser;
  private Binding<BackgroundExecutor> _executor;

  public DownloadAndParseArticlesJsonOperation$$InjectAdapter() {
    // false leaves the binding unscoped, and get constructs a new object on each call. This keeps
    // each caller's _articleDescriptors result apart from the others.
    super("com.albevio.dexter.android.walsworth.utils.DownloadAndParseArticlesJsonOperation", "members/com.albevio.dexter.android.walsworth.utils.DownloadAndParseArticlesJsonOperation", false, DownloadAndParseArticlesJsonOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   * 
   * @param linker used to find injectable members.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.HttpUtils", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _articlesJsonParser = (Binding<ArticlesJsonParser>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.ArticlesJsonParser", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependencies for staticInjections or dependencyBindings.
   * 
   * @param getBindings to add dependencies for getting instances.
   * @param injectMembersBindings to add dependencies for injecting members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because the constructor has no parameters; every dependency is a
    // field.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_articlesJsonParser);
    injectMembersBindings.add(_executor);
  }

  @Override
  public DownloadAndParseArticlesJsonOperation get() {
    // Construction and injection happen together, so a caller of get receives an object with all
    // three fields already set.
    DownloadAndParseArticlesJsonOperation result = new DownloadAndParseArticlesJsonOperation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DownloadAndParseArticlesJsonOperation object) {
    object._httpUtils = _httpUtils.get();
    object._articlesJsonParser = _articlesJsonParser.get();
    object._executor = _executor.get();
  }

}
