/*
 * Dagger binding that constructs MediaPlaybackManager and injects its MediaUtils field. The
 * constructor marks it a singleton with both a provide key and a members key. attach must run
 * before get or injectMembers, because both read the stored binding.
 */
package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.albevio.dexter.android.walsworth.content.MediaPlaybackManager}
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {
  /**
   * Filled by attach; injectMembers reads it.
   */
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // The true flag marks the binding singleton, matching the @Singleton class.
    super("com.albevio.dexter.android.walsworth.content.MediaPlaybackManager", "members/com.albevio.dexter.android.walsworth.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _mediaUtils = (Binding<MediaUtils>)linker.requestBinding("com.albevio.dexter.android.walsworth.utils.MediaUtils", MediaPlaybackManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // MediaUtils is reported only as a members dependency because the constructor takes no
    // arguments.
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    // Builds the instance with the no-argument constructor, then assigns the field.
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
    object._mediaUtils = _mediaUtils.get();
  }

}
