package com.albevio.dexter.android.walsworth.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding<WebViewUtils> implementation which satisfies
 * Dagger's infrastructure requirements including: - Injecting the annotated constructor when Provider.get is called.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

    public WebViewUtils$$InjectAdapter() {
        // The true flag marks the binding as singleton, matching the @Singleton annotation.
        super("com.albevio.dexter.android.walsworth.web.WebViewUtils",
              "members/com.albevio.dexter.android.walsworth.web.WebViewUtils", true, WebViewUtils.class);
    }

    @Override
    public WebViewUtils get() {
        // No fields are injected, so calling the constructor is all that is needed.
        WebViewUtils result = new WebViewUtils();
        return result;
    }
}
