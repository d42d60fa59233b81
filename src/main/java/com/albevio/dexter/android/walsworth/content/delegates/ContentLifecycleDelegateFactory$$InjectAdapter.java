/*
 * Dagger binding that supplies a ContentLifecycleDelegateFactory by calling its no-argument
 * constructor, which has no dependencies to inject.
 */
package com.albevio.dexter.android.walsworth.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {

  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // Passes the provide key, the members key, the singleton flag set to true, and the class that
    // requires the binding.
    super("com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory", "members/com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }  @Override
  public ContentLifecycleDelegateFactory get() {
    ContentLifecycleDelegateFactory result = new ContentLifecycleDelegateFactory();
    return result;
  }

}
