package com.albevio.dexter.android.walsworth.chrome;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates {@code ChromeParser} instances.
 *
 * @see ChromeParser
 */
public final class ChromeParser$$InjectAdapter extends Binding<ChromeParser> implements Provider<ChromeParser> {

  /**
   * Singleton binding with no injected members, so there is no attach or injectMembers and get
   * only constructs.
   */
  public ChromeParser$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.chrome.ChromeParser", "members/com.albevio.dexter.android.walsworth.chrome.ChromeParser", true, ChromeParser.class);
  }

  /**
   * Returns a fully-injected instance of ChromeParser.
   *
   * @return injected {@code ChromeParser}
   */
  @Override
  public ChromeParser get() {
    ChromeParser result = new ChromeParser();
    return result;
  }

}
