/*
 * Dagger provider for MediaUtils; the class has no dependencies, so there is no attach or
 * getDependencies step and get only calls the constructor.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates MediaUtils instances.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils>
        implements Provider<MediaUtils> {

    public MediaUtils$$InjectAdapter()
    {
        super("com.albevio.dexter.android.walsworth.utils.MediaUtils",
                "members/com.albevio.dexter.android.walsworth.utils.MediaUtils", true, MediaUtils.class);
    }

    @Override
    public MediaUtils get()
    {
        MediaUtils result = new MediaUtils();
        return result;
    }
}
