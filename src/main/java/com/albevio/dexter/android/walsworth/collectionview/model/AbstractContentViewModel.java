package com.albevio.dexter.android.walsworth.collectionview.model;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base MVVM (Model-View-ViewModel) ViewModel class. This provides the basic properties
 * that the ViewModel can reuse, like the locks, etc.
 *
 */
public abstract class AbstractContentViewModel<T> {

    /**
     * Set by the application graph in the constructor, not through a constructor parameter.
     */
    @Inject
    SignalFactory _signalFactory;

    /**
     * Enumerated type used to determine whether a ViewModel's setter methods dispatch their update events
     * or silently change the state without an update.
     *
     */
    public static enum DispatchChange {
        YES,
        NO
    }

    /**
     * Subclasses lock state writes with _writeLock and state reads with _readLock. The lock is
     * reentrant.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();
    public final DynamicContent dynamicContent;

    public final T model;

    /**
     * Constructs a new AbstractContentViewModel with a required model.
     * @param model model of the itemType; must not be null
     * @param dynamicContent content the model belongs to
     */
    public AbstractContentViewModel(T model, DynamicContent dynamicContent) {
        // A null model is rejected before any field is assigned.
        if (model == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }
        this.model = model;
        this.dynamicContent = dynamicContent;
        // Runs before subclass field initializers, so subclasses can use _signalFactory in them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
