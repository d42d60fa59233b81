package com.albevio.dexter.android.walsworth.content.overlays;

import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code BackgroundAudioService}'s members.
 */
public final class BackgroundAudioService$$InjectAdapter
    extends Binding<BackgroundAudioService>
    implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // The provide key and the "members/" key are both registered. false marks the binding as not a
    // singleton.
    super("com.albevio.dexter.android.walsworth.content.overlays.BackgroundAudioService", "members/com.albevio.dexter.android.walsworth.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys must match the fully qualified names bound in the graph. BackgroundAudioService is
    // given as the requiring class.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.MediaPlaybackManager", BackgroundAudioService.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.overlays.OverlayFactory", BackgroundAudioService.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get dependencies according to the above bindings and the current injectable type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies; no constructor bindings exist, so getBindings stays empty.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  /**
   * Returns an instance of {@code BackgroundAudioService}.
   */
  @Override
  public BackgroundAudioService get() {
    // Builds with the no-arg constructor, then fills the fields. Services that Android creates are
    // instead injected from onCreate.
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(BackgroundAudioService object) {
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
