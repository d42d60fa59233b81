/*
 * Provides singleton RendererFactory instances and injects their fields. attach has to run before
 * get or injectMembers, since it fills the five bindings looked up through the Linker.
 * getDependencies separates the BackgroundExecutor, which the constructor needs, from the four
 * bindings that are injected into fields. get builds the factory with the executor and then runs
 * injectMembers, so the injected fields are still null while the constructor runs.
 */
package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.pdf.PdfManager;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to handle injection of fields such as @Inject in
 * {@link RendererFactory}.
 *
 */
public final class RendererFactory$$InjectAdapter
        extends Binding<RendererFactory>
        implements MembersInjector<RendererFactory>, Provider<RendererFactory>
{
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<PdfManager> _pdfManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;

    public RendererFactory$$InjectAdapter()
    {
        // Gives both a provide key and a members key, so this binding can create instances as well
        // as inject them. True marks it as a singleton, matching the class's @Singleton.
        super("com.albevio.dexter.android.walsworth.content.RendererFactory",
                "members/com.albevio.dexter.android.walsworth.content.RendererFactory", true,
                RendererFactory.class);
    }


    /**
     * Obtain bindings such as the {@link BitmapFactory} used to
     * handle the injection required for {@link RendererFactory}.
     */
    @Override
    public void attach(Linker linker)
    {
        // The executor is requested for construction, while the other four are used only for field
        // injection.
        this._executor = (Binding<BackgroundExecutor>) linker
                .requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor",
                        RendererFactory.class, getClass().getClassLoader());
        this._pdfManager = (Binding<PdfManager>) linker
                .requestBinding("com.albevio.dexter.android.walsworth.pdf.PdfManager",
                        RendererFactory.class, getClass().getClassLoader());
        this._bitmapFactory = (Binding<BitmapFactory>) linker
                .requestBinding("com.albevio.dexter.android.walsworth.image.BitmapFactory",
                        RendererFactory.class, getClass().getClassLoader());
        this._threadUtils = (Binding<ThreadUtils>) linker
                .requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils",
                        RendererFactory.class, getClass().getClassLoader());
        this._fileUtils = (Binding<FileUtils>) linker
                .requestBinding("com.albevio.dexter.android.walsworth.utils.FileUtils",
                        RendererFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // The executor goes in the get dependencies because get passes it to the constructor.
        getBindings.add(this._executor);
        injectMembersBindings.add(this._pdfManager);
        injectMembersBindings.add(this._bitmapFactory);
        injectMembersBindings.add(this._threadUtils);
        injectMembersBindings.add(this._fileUtils);
    }

    @Override
    public RendererFactory get()
    {
        // The constructor uses only the executor, which is why the fields can be injected
        // afterwards.
        RendererFactory result = new RendererFactory(_executor.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RendererFactory object)
    {
        // Each field takes the current instance from its own binding.
        object._pdfManager = this._pdfManager.get();
        object._bitmapFactory = this._bitmapFactory.get();
        object._threadUtils = this._threadUtils.get();
        object._fileUtils = this._fileUtils.get();

    }
}
