package com.albevio.dexter.android.walsworth.chrome;

import com.albevio.dexter.android.walsworth.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@code ChromeCustomization} instances and injects their members.
 *
 * @see ChromeCustomization
 */
public final class ChromeCustomization$$InjectAdapter extends Binding<ChromeCustomization> implements MembersInjector<ChromeCustomization>, Provider<ChromeCustomization> {
  private Binding<FontUtils> _fontUtils;
  private Binding<ChromeParser> _chromeParser;

  public ChromeCustomization$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", "members/com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", true, ChromeCustomization.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Bindings are requested by fully qualified class name, so moving or renaming FontUtils or
    // ChromeParser must keep these keys in step.
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.FontUtils", ChromeCustomization.class, getClass().getClassLoader());
    _chromeParser = (Binding<ChromeParser>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeParser", ChromeCustomization.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather the dependencies of the type this Binding is linked to.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are field-injected, so they belong to the members set rather than the
    // constructor set.
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_chromeParser);
  }

  /**
   * Returns a fully-injected instance of ChromeCustomization.
   *
   * @return injected {@code ChromeCustomization}
   */
  @Override
  public ChromeCustomization get() {
    // The constructor takes no arguments and fields are filled afterwards, so they are still null
    // inside the constructor.
    ChromeCustomization result = new ChromeCustomization();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override
  public void injectMembers(ChromeCustomization object) {
    object._fontUtils = _fontUtils.get();
    object._chromeParser = _chromeParser.get();
  }

}
