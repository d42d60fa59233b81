/*
 * Dagger binding that builds HttpUtils with its no-argument constructor and then fills its
 * OkHttpClient field. The linker calls attach first to resolve the client binding, and until then
 * that binding field is null. getDependencies reports the client as a members-injection
 * dependency, and get and injectMembers then read it.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Dagger binding that creates HttpUtils instances and injects their members.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils>
        implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
    private Binding<OkHttpClient> _httpClient;

    public HttpUtils$$InjectAdapter()
    {
        // The two keys name the provided type and its members injection; true marks the binding as
        // a singleton, matching @Singleton on HttpUtils.
        super("com.albevio.dexter.android.walsworth.utils.HttpUtils",
                "members/com.albevio.dexter.android.walsworth.utils.HttpUtils", true, HttpUtils.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _httpClient = (Binding<OkHttpClient>) linker.requestBinding(
            "okhttp3.OkHttpClient", HttpUtils.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_httpClient);
    }

    @Override
    public HttpUtils get()
    {
        HttpUtils result = new HttpUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HttpUtils object)
    {
        object._httpClient = _httpClient.get();
    }
}
