/*
 * Dagger binding for BitmapUtils: get returns a new instance from the no-argument constructor, and
 * there are no dependencies to attach.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link BitmapUtils}.
 */
public final class BitmapUtils$$InjectAdapter
    extends Binding<BitmapUtils>
    implements Provider<BitmapUtils>
{
    public BitmapUtils$$InjectAdapter() {
        super("com.albevio.dexter.android.walsworth.utils.BitmapUtils", "members/com.albevio.dexter.android.walsworth.utils.BitmapUtils", true, BitmapUtils.class);
    }

    @Override public BitmapUtils get() {
        BitmapUtils result = new BitmapUtils();
        return result;
    }

}
