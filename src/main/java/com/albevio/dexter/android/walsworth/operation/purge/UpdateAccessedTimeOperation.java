/*
 * Stamps a Purgeable with a caller-supplied last-accessed time: doWork logs the change, sets the
 * time under the operation's _key, then persists the Purgeable.
 */
package com.albevio.dexter.android.walsworth.operation.purge;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.operation.Operation;

/**
 * Update the last accessed time of a {@link Purgeable}.
 */

public class UpdateAccessedTimeOperation extends Operation<Void> {
    private final Purgeable _purgeable;
    private final long _lastAccessedTime;

    public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime) {
        // Passes true to Operation, the same flag the purge operations pass as isStateChanging.
        super(true);
        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s", _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());
        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        // Persists right after the set, the same set-then-persist order the purge operations use.
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription() {
        // Names the worker thread by the Purgeable's id.
        return _purgeable.getId();
    }
}
