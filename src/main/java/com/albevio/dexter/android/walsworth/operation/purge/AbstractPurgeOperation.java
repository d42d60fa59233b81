package com.albevio.dexter.android.walsworth.operation.purge;

import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;

/**
 * Base class for the 3 ways we purge files, i.e., purge whole collections, purge dynamic content, or purge shared resources.
 * Each subclass wraps the {@link Purgeable} it purges.
 */
public abstract class AbstractPurgeOperation extends Operation<OperationProgress> {

    /**
     * Every purge is cancelable. Each subclass checks for interruption before marking the purge as
     * started and again between its two directory deletes.
     */
    protected AbstractPurgeOperation(boolean isStateChanging) {
        super(isStateChanging);
        // Set here rather than in each subclass, so all three purge kinds share it.
        _isCancelable = true;
    }

    /**
     * Get the total number of bytes that were deleted by the purge.
     * 
     * @return The total number of bytes purged.
     */
    abstract long getBytesPurged();

    /**
     * Return the underlying {@link Purgeable}.
     * 
     * @return The {@link Purgeable}
     */
    abstract Purgeable getPurgeable();
}
