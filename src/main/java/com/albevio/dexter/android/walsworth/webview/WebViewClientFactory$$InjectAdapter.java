/*
 * Dagger provider for WebViewClientFactory: get builds it with its no-argument constructor, and
 * the true flag in the super call marks the binding as a singleton.
 */
package com.albevio.dexter.android.walsworth.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
  public WebViewClientFactory$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.webview.WebViewClientFactory", "members/com.albevio.dexter.android.walsworth.webview.WebViewClientFactory", true, WebViewClientFactory.class);
  }

  @Override
  public WebViewClientFactory get() {
    WebViewClientFactory result = new WebViewClientFactory();
    return result;
  }
}
