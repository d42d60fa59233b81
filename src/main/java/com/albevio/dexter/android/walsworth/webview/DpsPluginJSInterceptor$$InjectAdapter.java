/*
 * Dagger binding that supplies the singleton DpsPluginJSInterceptor through its no-argument
 * constructor; it has no dependencies and no members to inject.
 */
package com.albevio.dexter.android.walsworth.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DpsPluginJSInterceptor$$InjectAdapter extends Binding<DpsPluginJSInterceptor> implements Provider<DpsPluginJSInterceptor> {

    public DpsPluginJSInterceptor$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the class annotation.
        super("com.albevio.dexter.android.walsworth.webview.DpsPluginJSInterceptor", "members/com.albevio.dexter.android.walsworth.webview.DpsPluginJSInterceptor", true, DpsPluginJSInterceptor.class);
    }

    @Override
    public DpsPluginJSInterceptor get() {
        DpsPluginJSInterceptor result = new DpsPluginJSInterceptor();
        return result;
    }
}
