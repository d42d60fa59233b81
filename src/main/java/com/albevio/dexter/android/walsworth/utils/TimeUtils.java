/*
 * Exposes SystemClock's nanosecond elapsed-since-boot clock, which counts deep sleep, as an
 * injectable singleton.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.os.SystemClock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
    
    @Inject
    public TimeUtils() {
    }
    
    public long getElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
