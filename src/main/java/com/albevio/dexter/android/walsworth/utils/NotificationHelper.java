/*
 * Singleton that fetches the system NotificationManager from the application context once, at
 * construction, and keeps it in a private field.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.albevio.dexter.android.walsworth.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper
{
    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper()
    {
        _notificationManager = (NotificationManager)MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
