/*
 * Base class for per-entity download managers that tracks whether the entity has pending downloads
 * and publishes each change on a Boolean signal. Subclasses report state through
 * setHasPendingDownloads, and a coordinator can pause or resume them through the download blocker
 * methods.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

public abstract class AbstractEntityDownloadManager {

    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;
    private boolean _hasPendingDownloads = false;

    protected AbstractEntityDownloadManager(SignalFactory signalFactory) {
        super();
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    public Signal<Boolean> getHasDownloadsSignal() {
        return _hasDownloadsSignal;
    }

    /**
     * Synchronized with the setter, so readers on other threads see the latest value.
     */
    synchronized boolean hasPendingDownloads() {
        return _hasPendingDownloads;
    }

    protected synchronized void setHasPendingDownloads(boolean hasPendingDownloads) {
        // A dispatch happens only when the value changes, so repeating the same value sends
        // nothing; the dispatch runs while this object's lock is held.
        if (_hasPendingDownloads != hasPendingDownloads) {
            _hasPendingDownloads = hasPendingDownloads;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }

    abstract Entity getEntity();

    /**
     * Subclasses should stop downloading while any blocker is registered; the same object is later
     * passed to removeDownloadBlocker.
     */
    abstract void addDownloadBlocker(Object blocker, boolean isCachingBlocker);

    abstract void removeDownloadBlocker(Object blocker);

}
