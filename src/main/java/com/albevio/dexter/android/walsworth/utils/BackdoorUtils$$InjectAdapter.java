/*
 * Dagger binding for BackdoorUtils with no dependencies: get calls the no-argument constructor, so
 * there is nothing to attach. The true flag passed to super marks the binding as a singleton.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link BackdoorUtils}.
 */
public final class BackdoorUtils$$InjectAdapter
    extends Binding<BackdoorUtils>
    implements Provider<BackdoorUtils>
{
    public BackdoorUtils$$InjectAdapter() {
        super("com.albevio.dexter.android.walsworth.utils.BackdoorUtils", "members/com.albevio.dexter.android.walsworth.utils.BackdoorUtils", true, BackdoorUtils.class);
    }

    @Override public BackdoorUtils get() {
        BackdoorUtils result = new BackdoorUtils();
        return result;
    }

}
