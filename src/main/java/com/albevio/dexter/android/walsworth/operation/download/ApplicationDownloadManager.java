/*
 * Singleton that coordinates fragment-level entity download managers as a stack, so only the top
 * one downloads while each one beneath it is held by a blocker. One handler follows the top
 * manager's has-downloads signal: while that manager has pending downloads, low priority
 * operations are blocked and pinned downloads are paused, and when it has none both are released.
 * Pushing moves the handler from the old top to the new one; popping moves it back and lifts the
 * parent's blocker. Stack changes must be made on the main thread. Separately, views waiting on
 * image loads block low priority operations while any are registered.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import android.view.View;

import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.operation.OperationManager;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationDownloadManager {

    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    private final OperationManager _operationManager;

    /**
     * The top entry is the active manager; every entry below it carries a blocker keyed by this
     * manager.
     */
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<AbstractEntityDownloadManager>();


    /**
     * Last state the handler acted on, read and written under the handler object's own lock,
     * because synchronized(this) inside the anonymous class locks the handler and not the manager.
     */
    private boolean _cachingWindowHasPendingDownloads = false;
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean hasPendingDownloads) {

            synchronized (this) {
                // Only transitions act, so a repeated value cannot register the blocker twice or
                // pause pins again.
                if (_cachingWindowHasPendingDownloads != hasPendingDownloads) {

                    _cachingWindowHasPendingDownloads = hasPendingDownloads;

                    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Caching window has pending article downloads: %b", _cachingWindowHasPendingDownloads);
                    if (_cachingWindowHasPendingDownloads) {
                        // The handler itself is the blocker key, separate from the manager
                        // instance used for image views, so the two blockers are added and removed
                        // independently.
                        _operationManager.registerBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.pauseDownloads();
                    }
                    else {
                        _operationManager.unregisterBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.resumeDownloads();
                    }
                }
            }

        }
    };

    @Inject
    public ApplicationDownloadManager(ThreadUtils threadUtils,
                                      PinManager pinManager,
                                      OperationManager operationManager) {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _operationManager = operationManager;
    }

    public void addFragmentDownloadManager(AbstractEntityDownloadManager downloadManager) {
        // The stack and the handler moves are not synchronized, so off-thread calls are rejected
        // with an exception.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
        }


        // pause the parent and detach the caching handler from it
        if (!_fragmentDownloadManagers.empty()) {
            AbstractEntityDownloadManager parent = _fragmentDownloadManagers.peek();
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", parent.getEntity().getId());
            // The blocker key is this manager; the matching removal happens when the parent
            // becomes the top again.
            parent.addDownloadBlocker(this, true);
            parent.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }

        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", downloadManager.getEntity().getId());
        _fragmentDownloadManagers.push(downloadManager);
        downloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        // The signal fires only on change, so the new top's current state is pushed in by hand.
        // For example, if the old top had pending downloads and the new one has none, this call
        // switches to false, unregisters the blocker and resumes pinned downloads.
        _cachingWindowHasDownloadsHandler.onDispatch(downloadManager.hasPendingDownloads());
    }

    public void removeFragmentDownloadManager(AbstractEntityDownloadManager downloadManager) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
        }

        // An empty stack only logs an error and changes no state.
        if (_fragmentDownloadManagers.empty()) {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
        }
        else {

            // The handler moves back to the parent and its blocker is lifted only when the top
            // manager is removed.
            if (_fragmentDownloadManagers.peek() == downloadManager) {
                _fragmentDownloadManagers.pop();
                downloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", downloadManager.getEntity().getId());

                // reattach the caching handler to the parent and resume it
                if (!_fragmentDownloadManagers.empty()) {
                    AbstractEntityDownloadManager parent = _fragmentDownloadManagers.peek();
                    parent.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
                    // Resyncs the caching state with the parent before its blocker is removed.
                    _cachingWindowHasDownloadsHandler.onDispatch(parent.hasPendingDownloads());

                    DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", parent.getEntity().getId());
                    parent.removeDownloadBlocker(this);
                }
            }
            else {
                // Removing an entry below the top only drops it from the stack; no signal handlers
                // or blockers are changed.
                if (_fragmentDownloadManagers.remove(downloadManager)) {
                    DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
                }
                else {
                    DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
                }
            }

        }
    }

    // Views waiting on image loads; while any are registered, low priority operations are blocked.
    private final Set<View> _pendingGlideViews = new HashSet<View>();
	/**
	 * The blocker is registered only when the set goes from empty to one view; adding a view that
	 * is already present returns false and does nothing.
	 */
	public void registerPendingGlideView(View v) {
		synchronized(_pendingGlideViews) {
            if (_pendingGlideViews.add(v) && _pendingGlideViews.size() == 1) {
                _operationManager.registerBlockerOnLowPriorityOperations(this);
            }
		}
	}

	/**
	 * The blocker is released only when the last view leaves; removing a view that is not in the
	 * set does nothing.
	 */
	public void unregisterPendingGlideView(View v) {
		synchronized(_pendingGlideViews) {
            if (_pendingGlideViews.remove(v) && _pendingGlideViews.isEmpty()) {
                _operationManager.unregisterBlockerOnLowPriorityOperations(this);
            }
		}
	}


}
