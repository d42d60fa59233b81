/*
 * Holds the playback state of one video overlay, namely its seek position, whether it is playing,
 * and the seek time it finished at, and pairs it with an analytics tracker. Seek time and playing
 * state are guarded by the base class's read/write lock. Their setters can announce each change
 * through their own signal, carrying the sending object.
 */
package com.albevio.dexter.android.walsworth.collectionview.model;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.OverlayTracker;
import com.albevio.dexter.android.walsworth.analytics.VideoOverlayTracker;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.content.overlays.CustomVideoView;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {
    private int _seekTime = 0;
    private boolean _isPlaying = false;
    private int _finishedPlayingSeekTime = -1;
    /**
     * This initializer runs after the superclass constructor has already injected _signalFactory,
     * so the factory is set when these signals are created.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
    private VideoOverlayTracker _tracker;


    public VideoOverlayViewModel(VideoOverlay model, DynamicContent dynamicContent, CollectionElement element) {
        super(model, dynamicContent);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // The content is cast to Article, so content that is not an Article throws
        // ClassCastException here.
        _tracker = new VideoOverlayTracker(model, (Article)dynamicContent, element);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() { return _seekTimeChangedSignal; }
    public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange) {
        _writeLock.lock();
        try{
            _seekTime = seekTime;
        }finally{
            _writeLock.unlock();
        }
        // The signal is dispatched after the write lock is released, so listeners never run while
        // the lock is held. With NO, the value changes silently.
        if (dispatchChange == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(sender);
        }
    }
    public int getSeekTime() {
        _readLock.lock();
        try{
            return _seekTime;
        }finally{
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() { return _isPlayingChangedSignal; }
    public void setPlaying(boolean isPlaying, Object sender, DispatchChange dispatchChange) {
        _writeLock.lock();
        try{
            _isPlaying = isPlaying;
        }finally{
            _writeLock.unlock();
        }
        if (dispatchChange == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }
    public boolean isPlaying() {
        _readLock.lock();
        try{
            return _isPlaying;
        }finally{
            _readLock.unlock();
        }
    }

    /**
     * The value is -1 until this is first called, and it is read and written without taking the
     * lock.
     */
    public void setFinishedSeekTime(int finishedSeekTime) {
        _finishedPlayingSeekTime = finishedSeekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Only the playing flag and seek time go back to false and 0. No signal is dispatched, and the
     * finished seek time is kept.
     */
    public void reset() {
        _writeLock.lock();
        try{
            _isPlaying = false;
            _seekTime = 0;
        }finally{
            _writeLock.unlock();
        }
    }

    public OverlayTracker getTracker() {return _tracker;}
}
