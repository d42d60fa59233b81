/*
 * DynamicBannerSharedResource declares no injected fields of its own. Its injection is handed to
 * the members binding of DynamicContentSharedResource: attach requests that binding,
 * getDependencies lists it, and get builds an instance and passes it through. attach must run
 * before get or injectMembers.
 */
package com.albevio.dexter.android.walsworth.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBannerSharedResource$$InjectAdapter extends Binding<DynamicBannerSharedResource> implements MembersInjector<DynamicBannerSharedResource>, Provider<DynamicBannerSharedResource> {

    private Binding<DynamicContentSharedResource> supertype;

    public DynamicBannerSharedResource$$InjectAdapter() {
        super("com.albevio.dexter.android.walsworth.model.joins.DynamicBannerSharedResource", "members/com.albevio.dexter.android.walsworth.model.joins.DynamicBannerSharedResource", false, DynamicBannerSharedResource.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The members/ key asks for the supertype's field injector rather than a provider of new
        // instances.
        this.supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource", DynamicBannerSharedResource.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public DynamicBannerSharedResource get() {
        DynamicBannerSharedResource result = new DynamicBannerSharedResource();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DynamicBannerSharedResource object) {
        this.supertype.injectMembers(object);
    }

}
