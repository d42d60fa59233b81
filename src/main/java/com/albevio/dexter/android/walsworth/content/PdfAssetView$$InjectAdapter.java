/*
 * Injects the dependencies of an existing PdfAssetView; it never constructs one. attach must run
 * first, because it looks up the PreferencesService binding and the AssetView members binding
 * through the Linker. getDependencies reports both lookups as field dependencies. injectMembers
 * then sets the view's own preferences field and hands the same object to the AssetView binding,
 * so fields declared in the superclass are filled as well.
 */
package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to handle injection of fields such as @Inject in
 * {@link PdfAssetView}.
 *
 */
public final class PdfAssetView$$InjectAdapter
        extends Binding<PdfAssetView>
        implements MembersInjector<PdfAssetView>
{
    private Binding<PreferencesService> _preferencesService;
    private Binding<AssetView> _assetViewBinding;

    public PdfAssetView$$InjectAdapter()
    {
        // The null provide key limits this binding to injecting members of an existing instance,
        // and false marks it as not a singleton.
        super(null, "members/com.albevio.dexter.android.walsworth.content.PdfAssetView", false,
                PdfAssetView.class);
    }

    /**
     * Obtain bindings such as the {@link PreferencesService} used to
     * handle the injection required for {@link PdfAssetView}.
     */
    @Override
    public void attach(Linker linker)
    {
        this._preferencesService = (Binding<PreferencesService>) linker
                .requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService",
                        PdfAssetView.class, getClass().getClassLoader());
        // Requesting the members binding of AssetView, rather than a provided instance, lets the
        // superclass fields be injected into the same object.
        this._assetViewBinding = (Binding<AssetView>) linker
                .requestBinding("members/com.albevio.dexter.android.walsworth.content.AssetView",
                        PdfAssetView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(this._preferencesService);
        injectMembersBindings.add(this._assetViewBinding);
    }

    @Override
    public void injectMembers(PdfAssetView object)
    {
        // PdfAssetView reads _preferencesService inside its own constructor, so this field has to
        // be set before that read happens.
        object._preferencesService = this._preferencesService.get();
        this._assetViewBinding.injectMembers(object);
    }
}
