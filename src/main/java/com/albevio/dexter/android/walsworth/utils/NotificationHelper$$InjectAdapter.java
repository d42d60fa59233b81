/*
 * Dagger provider for the singleton NotificationHelper; the class has no injected dependencies, so
 * there is no attach or getDependencies step and get only calls the constructor.
 */
package com.albevio.dexter.android.walsworth.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that creates NotificationHelper instances.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper>
        implements Provider<NotificationHelper> {

    public NotificationHelper$$InjectAdapter()
    {
        super("com.albevio.dexter.android.walsworth.utils.NotificationHelper",
                "members/com.albevio.dexter.android.walsworth.utils.NotificationHelper", true, NotificationHelper.class);
    }

    @Override
    public NotificationHelper get()
    {
        NotificationHelper result = new NotificationHelper();
        return result;
    }
}
