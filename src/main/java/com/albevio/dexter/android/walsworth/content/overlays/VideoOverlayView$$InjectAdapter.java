/*
 * Injects the four dependencies of a VideoOverlayView through Dagger's binding API. attach asks
 * the linker for one binding per dependency type, keyed by its fully qualified name.
 * getDependencies reports those bindings so the linker can link them. injectMembers copies each
 * binding's value into the view's matching package-private field, so attach must run first, since
 * the binding fields start null.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * dagger InjectAdapter for {@link VideoOverlayView}
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {

	private Binding<BackgroundExecutor> _executor;
	private Binding<MediaPlaybackManager> _mediaManager;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<ViewFactory> _viewFactory;

    public VideoOverlayView$$InjectAdapter() {
        // Only a members key is given, with no provide key, so this binding injects fields into an
        // existing view rather than creating one; false means it is not a singleton.
        super(null, "members/com.albevio.dexter.android.walsworth.content.overlays.VideoOverlayView", false,
		    VideoOverlayView.class);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding(
		    "com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor",
		    VideoOverlayView.class,
		    getClass().getClassLoader());
		_mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding(
		    "com.albevio.dexter.android.walsworth.content.MediaPlaybackManager", VideoOverlayView.class,
		    getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
		    "com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", VideoOverlayView.class,
		    getClass().getClassLoader());
		_viewFactory = (Binding<ViewFactory>)linker.requestBinding(
		    "com.albevio.dexter.android.walsworth.utils.factories.ViewFactory", VideoOverlayView.class,
		    getClass().getClassLoader());
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
    public void getDependencies(Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings) {
		// All four go into injectMembersBindings, not getBindings, because they serve field
		// injection only.
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_mediaManager);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_viewFactory);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
    public void injectMembers(VideoOverlayView object) {
		// The view's constructor relies on these fields being filled here before initView uses
		// _viewFactory.
		object._executor = _executor.get();
		object._mediaManager = _mediaManager.get();
		object._threadUtils = _threadUtils.get();
		object._viewFactory = _viewFactory.get();
    }

}
