/*
 * Supplies DistilledCardTemplate objects to the injection graph by calling the no-argument
 * constructor. It declares no member injections, so get() returns the new object without any
 * further wiring.
 */
package com.albevio.dexter.android.walsworth.model;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link com.albevio.dexter.android.walsworth.model.DistilledCardTemplate}.
 */
public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate>
        implements Provider<DistilledCardTemplate> {
    public DistilledCardTemplate$$InjectAdapter() {
      super("com.albevio.dexter.android.walsworth.model.DistilledCardTemplate", "members/com.albevio.dexter.android.walsworth.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
    }
    
    @Override
    public DistilledCardTemplate get() {
      // Construction reads the static signal factory, so static injection for
      // DistilledCardTemplate must already have run.
      DistilledCardTemplate result = new DistilledCardTemplate();
      return result;
    }

}
