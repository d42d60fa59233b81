/*
 * Lets Dagger's runtime linker create and fill a SocialShareService without reflection. The linker
 * first calls attach to look up the two field bindings by key, then reads them through
 * getDependencies. Afterwards get builds the object with its no-argument constructor and sets both
 * fields through injectMembers.
 */
package com.albevio.dexter.android.walsworth.socialshare;

import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for SocialShareService.
 */

public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements MembersInjector<SocialShareService>, Provider<SocialShareService> {
  /**
   * Resolved in attach and null until then, so get and injectMembers must only run after linking.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ArticleEvents> _articleEvents;

  public SocialShareService$$InjectAdapter() {
    // Registers both the provide key and the members key; the true flag marks the binding as a
    // singleton, matching the class's annotation.
    super("com.albevio.dexter.android.walsworth.socialshare.SocialShareService", "members/com.albevio.dexter.android.walsworth.socialshare.SocialShareService", true, SocialShareService.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", SocialShareService.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.ArticleEvents", SocialShareService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are fields, so they go into the members set and the constructor set stays
    // empty.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_articleEvents);
  }

  @Override
  public SocialShareService get() {
    SocialShareService result = new SocialShareService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SocialShareService object) {
    object._deviceUtils = _deviceUtils.get();
    object._articleEvents = _articleEvents.get();
  }

}
