/*
 * Dagger binding that creates TimeUtils through its no-argument constructor, registered as a
 * singleton. It has no dependencies, so it needs no attach or getDependencies step.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Inject adapter class
 *
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

  public TimeUtils$$InjectAdapter() {
    super("com.albevio.dexter.android.walsworth.utils.TimeUtils", "members/com.albevio.dexter.android.walsworth.utils.TimeUtils", true, TimeUtils.class);
  }

  @Override
  public TimeUtils get() {
    TimeUtils result = new TimeUtils();
    return result;
  }

}
