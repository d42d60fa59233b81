/*
 * Wires OverlayFactory into the Dagger 1 object graph. attach resolves one Binding per injected
 * dependency from the Linker. getDependencies reports those nine bindings so the graph can link
 * them. get and injectMembers then take a value from each binding and assign it to the factory's
 * package-private fields. attach must run before get or injectMembers, because until then every
 * binding field is null; the instance is built with its no-argument constructor and filled only by
 * field injection.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.RendererFactory;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.MediaUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link javax.inject.Provider} implementation for {@link com.albevio.dexter.android.walsworth.content.overlays.OverlayFactory} that implements
 * {@link dagger.MembersInjector} and {@link javax.inject.Provider}.
 * <p/>
 * The returned injector handles all the {@link javax.inject.Inject Injectable} fields
 * in the injected class and it's base classes.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {

    private Binding<RendererFactory> _rendererFactory;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<MediaUtils> _mediaUtils;
    
    public OverlayFactory$$InjectAdapter() {
        super("com.albevio.dexter.android.walsworth.content.overlays.OverlayFactory", "members/com.albevio.dexter.android.walsworth.content.overlays.OverlayFactory", true, OverlayFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name, so these resolve only to unqualified
        // bindings. The unchecked cast relies on the linker returning a binding of the named type,
        // and this adapter's class loader is passed for loading the key.
        _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass().getClassLoader());
        _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.albevio.dexter.android.walsworth.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
        _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
        _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.albevio.dexter.android.walsworth.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
        _mediaUtils = (Binding<MediaUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All nine go into the members-injection set and none into getBindings, because
        // OverlayFactory receives every dependency through fields rather than constructor
        // parameters.
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_bitmapUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_mediaUtils);
    }

    @Override
    public OverlayFactory get() {
        // Fields are filled before the instance is returned, so a factory obtained through this
        // path never has unset dependencies.
        OverlayFactory result = new OverlayFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(OverlayFactory object) {
        // Each value comes from the dependency's own binding, so whether a shared or a new
        // instance arrives depends on that binding's scope.
        object._rendererFactory = _rendererFactory.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._threadUtils = _threadUtils.get();
        object._signalFactory = _signalFactory.get();
        object._bitmapUtils = _bitmapUtils.get();
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._mediaUtils = _mediaUtils.get();
    }

}
