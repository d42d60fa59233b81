/*
 * Downloads collections for offline use ("pinning") as a stack: the most recently requested
 * collection sits on top and downloads, and the entries below it are paused. The shared state is a
 * stack of CollectionToPin entries plus a map from entityId to that entity's
 * PinCollectionOperationList, both guarded by this object's monitor. pinCollection pushes or
 * reorders entries and creates or resumes operations. Each operation's removed handler calls
 * removeCollectionAndBeginNextPinInStack, which drops the entry and re-pins the new top. A
 * reconnect or a CollectionActivity resume retries a failed top operation, and the unpin methods
 * cancel pending pins before starting unpin operations.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionOperationList;
import com.albevio.dexter.android.walsworth.operation.update.EntityUpdateCheckOperation;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.ActivityLifecycleService;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.ExceptionUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.CalledFromWrongThreadException;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PinManager {
	private final BackgroundExecutor _executor;
	private final DatabaseUtils _databaseUtils;
	private final CollectionEvents _collectionEvents;
	private final ExceptionUtils _exceptionUtils;
	private final PinUtils _pinUtils;
	private final NetworkUtils _networkUtils;
	/**
	 * Keyed by entityId, so it holds at most one pin operation per entity. The stored operation
	 * may belong to a different version than the one a caller asks about, so getPinOperation and
	 * unpinCollection compare collections before using it.
	 */
	private final Map<String, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<String, PinCollectionOperationList>();
	/**
	 * The top entry is the one downloading. Entries below it were paused when something was pushed
	 * over them, and they resume once the entries above them are removed.
	 */
	private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<CollectionToPin>(); // Access must be synchronized
	private final OperationFactory _operationFactory;
	/**
	 * Dispatched with the collection every time pinCollection stores a newly created operation in
	 * the map.
	 */
	private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;
	private final PreferencesService _preferenceService;
	private final ThreadUtils _threadUtils;

	/**
	 * A retry fires only on a change from no network, or a disconnected one, to a connected
	 * network. A change between two connected networks does not retry. The old and new property
	 * values are cast to NetworkInfo.
	 */
	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
		@Override
		public void onDispatch(final PropertyChange<NetworkUtils> eventInfo) {
			NetworkInfo oldNetwork = (NetworkInfo) eventInfo.getOldValue();
			NetworkInfo newNetwork = (NetworkInfo) eventInfo.getNewValue();

			if ((oldNetwork == null || !oldNetwork.isConnected())
					&& newNetwork != null && newNetwork.isConnected()) {
				DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
				retryPinningIfNecessary();
			}
		}
	};

	/**
	 * Only resumes of a CollectionActivity trigger a retry; resumes of other activities are
	 * ignored.
	 */
	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(final Activity activity) {
			if (activity instanceof CollectionActivity) {
				DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
				retryPinningIfNecessary();
			}
		}
	};

	/**
	 * Subscribes to the network-change and activity-resume signals first. It then either unpins
	 * everything or resumes pins that were in progress, depending on preflight mode and the stored
	 * account info.
	 */
	@Inject
	public PinManager(OperationFactory operationFactory, BackgroundExecutor executor, SignalFactory signalFactory,
					  NetworkUtils networkUtils, ActivityLifecycleService activityLifecycleService, DatabaseUtils databaseUtils,
					  PreferencesService preferencesService, CollectionEvents collectionEvents, ExceptionUtils exceptionUtils,
					  PinUtils pinUtils, ThreadUtils threadUtils) {
		_operationFactory = operationFactory;
		_executor = executor;
		_databaseUtils = databaseUtils;
		_collectionEvents = collectionEvents;
		_exceptionUtils = exceptionUtils;
		_pinUtils = pinUtils;
		_networkUtils = networkUtils;
		_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		_operationAddedSignal = signalFactory.createSignal();
		_preferenceService = preferencesService;
		_threadUtils = threadUtils;

		// In preflight mode, a null PreflightAccountInfo value makes the manager unpin every
		// collection instead of resuming any. unpinAllCollections writes the signed-in Adobe ID
		// back into that preference once it has requested the unpins.
		if (MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null) {
			unpinAllCollections();
		} else {
			// The database query and the pinCollection calls that follow run on the background
			// executor, not on the thread that constructs the manager.
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					// Get a list of all collections that have a pin state and resume pinning the ones still in progress.
					// This involves tracking down the CollectionElement that references the FilteredCollection.
					List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);
					DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", collections.size());

					// The collections are handled in the order the database returns them. Each
					// pinCollection call pushes its entry and pauses the previous top, so the last
					// collection resumed here is the one left downloading.
					for (FilteredCollection collection : collections) {
						if (!collection.isEntitled(true)) {
							// Don't resume pinning a collection to which the user is not entitled; unpin it instead.
							unpinCollection(collection);
						} else if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) ||
								collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
							DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", collection.getId());

							// The first CollectionElement that references the collection is used
							// as its parent. When there is none, null is passed and elements
							// download in their natural order.
							List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);
							if (collectionElements.isEmpty()) {
								DpsLog.d(DpsLogCategory.PINNING, "Failed to find a CollectionElement parent. Elements will " +
										"be be downloaded from first to last instead of prioritized based off of scroll position.");
								// The silent flag comes from the stored PIN_IN_PROGRESS_SILENT
								// state, so a silent pin stays silent when it is resumed.
								pinCollection(null, collection, collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
							} else {
								pinCollection(collectionElements.get(0), collection, collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
							}
						}
					}
				}
			});
		}
	}

	/*
	 * Stop our download of the collection on the top of the stack
	 */
	public synchronized void pauseDownloads() {
		// Only the top entry is paused, because entries below it were already paused by
		// pinCollection. A failed map lookup is only logged.
		if (!_pendingCollectionsStack.isEmpty()) {
			CollectionToPin collectionToPause = _pendingCollectionsStack.peek();
			PinCollectionOperationList operationToPause = _pendingPinOperationsMap.get(collectionToPause.collection.getEntityId());
			if (operationToPause == null) {
				DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s",
						collectionToPause.collection.getId());
			} else {
				DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s",
						collectionToPause.collection.getId());
				operationToPause.pause();
			}
		} else {
			DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
		}
	}

	/*
	 * Resume our download of the collection on the top of the stack
	 */
	public synchronized void resumeDownloads() {
		// Resumes just the top entry's operation and leaves the paused entries below it alone.
		if (!_pendingCollectionsStack.isEmpty()) {
			CollectionToPin collectionToResume = _pendingCollectionsStack.peek();
			PinCollectionOperationList operationToResume = _pendingPinOperationsMap.get(collectionToResume.collection.getEntityId());
			if (operationToResume == null) {
				DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s",
						collectionToResume.collection.getId());
			} else {
				DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s",
						collectionToResume.collection.getId());
				operationToResume.resume();
			}
		} else {
			DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
		}
	}

	/*
	 * Make sure we have an up-to-date FilteredCollection, then pin/repin it.
	 */
	public PinCollectionOperationList checkForUpdateAndPinCollection(final CollectionElement collectionElement, final UnversionedReference<FilteredCollection> collectionRef, final boolean isSilent) {
		// This method blocks on an update check and possibly on an entitlement refresh, so it
		// refuses to run on the main thread.
		if (_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("We should not perform updates on the main thread.");
		}

		//----------------------------------------
		// Perform an Operation to get the latest version of the collection
		//----------------------------------------
		final EntityUpdateCheckOperation eucOp = collectionRef.checkForUpdate();

		// A failure of the update check is logged and ignored, and getLatest then supplies
		// whatever version collectionRef holds.
		try {
			eucOp.resume();
			eucOp.waitForCompletion();
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.PINNING, e);
		}

		FilteredCollection collection = collectionRef.getLatest();

		// Every failed precondition returns null instead of throwing: not pinnable, a null or
		// failed entitlement refresh, or not entitled.
		if (!collection.isPinnable()) {
			DpsLog.e(DpsLogCategory.PINNING, "Attempting to pin a collection which cannot be pinned: %s", collection.getEntityId());
			return null;
		}

		boolean isOnline = _networkUtils.isOnline();
		DpsLog.i(DpsLogCategory.PINNING, "Network Utilities are %s online.", (isOnline ? "" : "not"));
		// Entitlements are refreshed only when the collection has none. The refresh is awaited,
		// and if it throws or ends in FAILED, the pin is abandoned.
		if (!collection.hasEntitlement()) {
			DpsLog.i(DpsLogCategory.PINNING, "Entitlements are not available for collection %s.  Refreshing.", collection.getEntityId());
			//----------------------------------------
			// Perform an Operation to get entitlement for the collection
			//----------------------------------------
			final Operation entOp = collection.refreshEntitlements();

			if (entOp == null) {
				DpsLog.e(DpsLogCategory.PINNING, "Refresh operation was null for entitlement for %s", collection.getEntityId());
				return null;
			}

			try {
				entOp.waitForCompletion();
			} catch (Exception e) {
				DpsLog.e(DpsLogCategory.PINNING, e);
				return null;
			}

			if (entOp.getState() == OperationState.FAILED) {
				DpsLog.e(DpsLogCategory.PINNING, "Failed to refresh entitlement for %s", collection.getEntityId());
				return null;
			}
		}

		// Check to see if the user is entitled to a collection before attempting to pin the collection.
		// When offline, the entitlement check is told to rely on the data that is already available.
		if (!(collection.isEntitled(!isOnline))) {
			DpsLog.e(DpsLogCategory.PINNING, "Attempting to pin a collection (%s) to which the user is not entitled.", collection.getEntityId());
			return null;
		}

		// The synchronized pinCollection is entered only after all the blocking waits, so the
		// manager's lock is never held during them.
		return pinCollection(collectionElement, collection, isSilent);
	}

	/**
	 * Synchronized so that the stack and the map always change together. The handlers installed
	 * here may call back into this object from the threads that dispatch the operation's signals.
	 */
	public synchronized PinCollectionOperationList pinCollection(CollectionElement collectionElement, final FilteredCollection collection, boolean isSilent) {
		final String collectionId = collection.getId();

		DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

		// Do we already have an operation for this FilteredCollection somewhere in our stack?
		PinCollectionOperationList operation = null;

		int matchIndex;
		CollectionToPin matchingCollectionToPin = null;
		PinCollectionOperationList matchingOperation = null;
		// Scans from the top of the stack down. An entry with the same entityId and the very same
		// object ends the scan as the match. An entry with the same entityId but another object is
		// a different version, so it is removed and its operation cancelled. Counting down keeps
		// the lower, unvisited indices valid after a removal. For example, pinning A_new onto [X,
		// A_old, Y] removes A_old, finds no match, and later pushes A_new to give [X, Y, A_new],
		// pausing Y.
		for (matchIndex = _pendingCollectionsStack.size() - 1; matchIndex >= 0; --matchIndex) {
			CollectionToPin current = _pendingCollectionsStack.get(matchIndex);
			String currentEntityId = current.collection.getEntityId();
			// Cancel any collections we may have that match this instance's entityId
			if (currentEntityId != null && currentEntityId.equals(collection.getEntityId())) {

				if (current.collection == collection) {
					matchingCollectionToPin = current;
					matchingOperation = _pendingPinOperationsMap.get(currentEntityId);
					DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s",
							matchIndex, collectionId);

					if (matchingOperation == null) {
						// We found the collection but we don't have an Operation.
						DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s",
								collectionId);
					}

					break;
				}

				DpsLog.d(DpsLogCategory.PINNING, "We're pinning a different collection that has the same entityId. "
						+ "Cancelling other version before pinning this version. ENTITY_ID:\"%s\", OLD:\"%s\", NEW:\"%s\"",
						currentEntityId, current.collection.getId(), collection.getId());

				// We found a different version of this collection that matches this collection's entityId.
				// Just remove it.
				_pendingCollectionsStack.remove(matchIndex);

				// Cancel and remove the old pin Operation
				Operation op = _pendingPinOperationsMap.remove(currentEntityId);
				if (op != null) {
					op.cancel();
				}
			}
		}

		boolean createNewOperation = false;
		boolean operationMustBeStarted = false;
		FilteredCollection collectionToPause = null;
		final CollectionToPin collectionToPin;
		// An existing entry that still has an operation is reused: it is moved to the top if
		// needed, and its operation is either resumed or replaced.
		if (matchingCollectionToPin != null && matchingOperation != null) {
			collectionToPin = matchingCollectionToPin;
			boolean containsMatchingOperationAtTopOfStack = (_pendingCollectionsStack.peek().collection == matchingCollectionToPin.collection);

			// matchingCollectionToPin is the object in the stack and may not be the last element in the stack
			// To pause the last operation in the stack, we need to:
			// 1. Locate the last FilteredCollection and its Operation in the stack
			// 2. Remove the matching-entityId collection from the stack
			// 3. Add said collection to the stack if it isn't already at the top
			// 4. Pause the last Operation in the stack if it wasn't already at the top

			if (!containsMatchingOperationAtTopOfStack) {
				// Remembers the current top so it can be paused, then moves the match from
				// matchIndex to the top. For example, re-pinning A on [A, B, C] gives matchIndex
				// 0; C is remembered for pausing and the stack becomes [B, C, A].
				collectionToPause = _pendingCollectionsStack.peek().collection;
				_pendingCollectionsStack.remove(matchIndex);
				_pendingCollectionsStack.push(matchingCollectionToPin);
			}

			if (matchingOperation.getState() == OperationState.FAILED) {
				// A failed Operation is not retried; retry the pin by creating a new Operation.
				DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);
				// Removing the old map entry means the failed operation's later events no longer
				// match the map, so its handlers ignore them.
				_pendingPinOperationsMap.remove(matchingCollectionToPin.collection.getEntityId());
				operation = null;
				createNewOperation = true;
				operationMustBeStarted = true;
			} else {
				DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s",
						matchingOperation.getState(), collectionId);
				operation = matchingOperation;
				// An existing operation is resumed rather than started, so operationMustBeStarted
				// stays false on this path.
				operation.resume();
			}

		} else {
			// Reached when no entry holds this exact object, or when one does but has no operation
			// in the map. Either way a new entry is pushed.
			DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);
			operation = null;
			// Wrap the FilteredCollection and the Operation with a CollectionToPin
			collectionToPin = new CollectionToPin(collectionElement, collection, isSilent);

			// Make sure we only have one actively downloading collection
			// To pause the last operation in the stack, we need to:
			// 1. Locate the last FilteredCollection and its Operation in the stack
			// 2. Pause said Operation
			if (!_pendingCollectionsStack.isEmpty()) {
				collectionToPause = _pendingCollectionsStack.peek().collection;
			}

			_pendingCollectionsStack.push(collectionToPin);
			createNewOperation = true;
			operationMustBeStarted = true;

			// When we switch from no downloads to having a download, start monitoring
			_networkUtils.monitorNetworkState(this);
		}

		// Pausing happens after the stack change so that only the new top keeps downloading. The
		// paused operation keeps its map entry and is resumed when it returns to the top.
		if (collectionToPause != null) {
			PinCollectionOperationList operationToPause = _pendingPinOperationsMap.get(collectionToPause.getEntityId());
			if (operationToPause != null) {
				DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", operationToPause.getCollection().getId());
				operationToPause.pause();
			} else {
				DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", collectionToPause.getId());
			}
		}

		if (createNewOperation) {
			DpsLog.d(DpsLogCategory.PINNING, "Starting a new silent=%b pin Operation for collection %s", isSilent, collectionId);
			// The new operation replaces any previous one for this entry. For a reused entry,
			// setOperation then adds the new handlers to the new operation.
			operation = _operationFactory.createPinCollectionOperationList(collectionElement, collection, isSilent);

			collectionToPin.setOperation(
					operation,
					new Signal.Handler<Operation<OperationProgress>>() {
						@Override
						public void onDispatch(Operation<OperationProgress> eventInfo) {
							// Takes the manager's lock because this handler runs on whichever
							// thread dispatches the signal and it changes both the stack and the
							// map.
							synchronized (PinManager.this) {
								// Make sure we're only operating on the latest Operation
								if (_pendingPinOperationsMap.get(collection.getEntityId()) == eventInfo) {
									// An operation that was replaced, after a failed retry or by
									// another version, fails the check above, and its events are
									// only logged.
									OperationState state = eventInfo.getState();

									final boolean pinnedWithError = collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);

									// A plain failure keeps the entry so that
									// retryPinningIfNecessary or a later pinCollection can create
									// a fresh operation. Any other ending, including a failure
									// that left PINNED_WITH_ERROR, removes the entry and moves on
									// to the next collection in the stack.
									if ((state == OperationState.FAILED) && !pinnedWithError) {
										DpsLog.w(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
									} else {
										if (pinnedWithError) {
											DpsLog.e(DpsLogCategory.PINNING, eventInfo.getThrowable(), "Pin Operation failed with an unrecoverable error. We won't retry this download.");
										} else {
											DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
										}
										removeCollectionAndBeginNextPinInStack(collection);
									}

									if (!collectionToPin.isSilent) { // if not silent then notify the user
										// COMPLETED records the event and shows a notification.
										// FAILED maps the throwable to a failure type: FULL_DISK
										// and OTHER both show the content-not-found notification
										// but record different events, while NETWORK shows a
										// notification and records nothing.
										if (state == OperationState.COMPLETED) {
											_collectionEvents.trackDownloadCompleteByPinning(collection);
											_pinUtils.showDownloadCompletedNotification(collection);
										} else if (state == OperationState.FAILED) {
											ExceptionUtils.DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(eventInfo.getThrowable());
											switch (failureType) {
												case FULL_DISK:
													_pinUtils.showDownloadFailedContentNotFoundNotification(collection);
													_collectionEvents.trackDownloadTerminatedByNoStorage(collection);
													break;
												case NETWORK:
													_pinUtils.showDownloadFailedNoInternetNotification(collection);
													break;
												case OTHER:
													_pinUtils.showDownloadFailedContentNotFoundNotification(collection);
													_collectionEvents.trackDownloadTerminatedByError(collection);
													break;
												default:
													DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type \"%s\". %s", failureType, collectionId);
													break;
											}
										}
									}
								} else {
									DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
								}

								// The notification display is refreshed on every removal, whether
								// or not the operation matched the map.
								PinNotificationService.updateNotificationDisplay();
							}
						}
					},
					new Signal.Handler<Operation<OperationProgress>>() {
						@Override
						public void onDispatch(Operation<OperationProgress> eventInfo) {
							// Only a change to ACTIVE refreshes the notification display; every
							// other state is ignored here.
							OperationState state = eventInfo.getState();
							switch (state) {
								case ACTIVE:
									PinNotificationService.updateNotificationDisplay();
									break;
								default:
									break;
							}
						}
					},
					new Signal.Handler<Operation<OperationProgress>>() {
						@Override
						public void onDispatch(Operation<OperationProgress> eventInfo) {
							// Every progress update refreshes the notification progress.
							PinNotificationService.updateNotificationProgress();
						}
					});

			// Only add to the map on the end of the success path
			_pendingPinOperationsMap.put(collection.getEntityId(), operation);
			// Dispatched after the map entry is stored, so a listener that calls getPinOperation
			// sees the new operation.
			_operationAddedSignal.dispatch(collection);

			// Both paths that set createNewOperation also set this flag, so a new operation here
			// is always started.
			if (operationMustBeStarted) {
				try {
					operation.start();
				} catch (Operation.DoubleStartException e) {
					// A freshly created operation is not expected to have been started already, so
					// this case is logged at the highest severity and otherwise ignored.
					DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
				}
			}
		}

		// Returns either the operation created above or the existing operation that was resumed.
		return operation;
	}

	/*
	 * If the old version of a collection had a pin state, pin the new version,
	 * or unpin the old version if the new one cannot be pinned.
	 */
	public Operation pinUpdatedCollectionIfNecessary(CollectionElement collectionElement, FilteredCollection oldCollection, FilteredCollection newCollection) {
		// An old version with no pin state needs nothing, and the method returns null. Otherwise
		// the new version is pinned silently if the old one was a silent in-progress pin or was
		// already PINNED. For example, an old PINNED version gives isSilent true, so the
		// re-download shows no notifications. If the new version is not pinnable, the old version
		// is unpinned instead.
		if (!oldCollection.isPinStateSet(FilteredCollection.PinState.NONE)) {
			DpsLog.d(DpsLogCategory.PINNING, "Old version of the collection had a pin state set. %s - %s",
					oldCollection.getEntityId(), oldCollection.getLocalStorageId());
			if (newCollection.isPinnable()) {
				DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is pinnable. Pinning new version. %s - %s",
						newCollection.getEntityId(), newCollection.getLocalStorageId());
				return pinCollection(collectionElement, newCollection,
						oldCollection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)
								|| oldCollection.isPinStateSet(FilteredCollection.PinState.PINNED));
			}
			DpsLog.d(DpsLogCategory.PINNING, "New version of the collection is NOT pinnable. Unpinning old version. newVersion = %s - %s",
					newCollection.getEntityId(), newCollection.getLocalStorageId());
			unpinCollection(oldCollection);
		}
		return null;
	}

	/*
	 * Called when we complete a job or be manually canceled
	 * Remove the collection if it is in the stack
	 * Begin downloading the next collection in the stack
	 */
	private synchronized void removeCollectionAndBeginNextPinInStack(final FilteredCollection collection) {
		// The map entry is removed by entityId, and the stack entry is then removed by object
		// identity. countWasModified records whether that exact object was found on the stack.
		_pendingPinOperationsMap.remove(collection.getEntityId());
		boolean countWasModified = false;
		for (int i = 0; i <= _pendingCollectionsStack.size() - 1; i++) {
			CollectionToPin collectionToPin = _pendingCollectionsStack.get(i);
			// If this is the collection, remove it from the stack
			if (collectionToPin.collection == collection) {
				_pendingCollectionsStack.remove(collectionToPin);
				countWasModified = true;
				break;
			}
		}

		// If the entry was removed and the new top still has an operation, that top is passed back
		// through pinCollection. There it matches at the top and is resumed, or gets a new
		// operation if its old one FAILED. The nested call takes the same lock again, which Java
		// permits.
		if (!_pendingCollectionsStack.isEmpty()) {
			CollectionToPin nextCollectionToPin = _pendingCollectionsStack.peek();
			Operation nextOperation = _pendingPinOperationsMap.get(nextCollectionToPin.collection.getEntityId());
			if (nextOperation != null) {
				if (countWasModified) {
					DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextCollectionToPin.collection.getId());
					pinCollection(nextCollectionToPin.collectionElement, nextCollectionToPin.collection, nextCollectionToPin.isSilent);
				} else {
					DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextCollectionToPin.collection.getId());
				}
			} else {
				DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextCollectionToPin.collection.getId());
			}
		} else {
			// With the stack empty, network monitoring stops, undoing the monitorNetworkState call
			// made in pinCollection.
			_networkUtils.stopMonitoringNetworkState(this);
			DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
		}
	}

	public Signal<FilteredCollection> getOperationAddedSignal() {
		return _operationAddedSignal;
	}

	public synchronized PinCollectionOperationList getPinOperation(FilteredCollection collection) {
		PinCollectionOperationList pinOperation = _pendingPinOperationsMap.get(collection.getEntityId());
		// The map holds one operation per entityId, so an operation belonging to another version
		// of the collection is reported as null.
		if (pinOperation != null && pinOperation.getCollection() != collection) {
			pinOperation = null;
		}
		return pinOperation;
	}

	public synchronized CollectionToPin getTopPinCollection() {
		CollectionToPin collection = null;
		if (!_pendingCollectionsStack.isEmpty()) {
			collection = _pendingCollectionsStack.peek();
			// A silent top entry yields null, even when non-silent entries lie below it.
			if (collection.isSilent) {
				collection = null;
			}
		}
		return collection;
	}

	synchronized Stack<CollectionToPin> getPendingCollectionsClone() {
		// Returns a copy of the pending collections stack with the silent ones filtered out.
		Stack<CollectionToPin> pendingCollectionsClone = (Stack<CollectionToPin>) _pendingCollectionsStack.clone();

		// Iterate over the pending collections and remove ones that have
		// silent Operations. Filtering the copy leaves the original stack untouched.
		Iterator<CollectionToPin> iterator = pendingCollectionsClone.iterator();
		while (iterator.hasNext()) {
			CollectionToPin collectionToPin = iterator.next();
			if (collectionToPin.isSilent) {
				iterator.remove();
			}
		}
		return pendingCollectionsClone;
	}

	/**
	 * Retries only the top entry, and only when its operation FAILED; pinCollection then replaces
	 * it with a new, started operation. Paused or active operations are left as they are.
	 */
	private synchronized void retryPinningIfNecessary() {
		if (!_pendingCollectionsStack.isEmpty()) {
			CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
			Operation operation = _pendingPinOperationsMap.get(collectionToPin.collection.getEntityId());
			if (operation != null) {
				if (operation.getState() == OperationState.FAILED) {
					pinCollection(collectionToPin.collectionElement, collectionToPin.collection, collectionToPin.isSilent);
				}
			}
		}
	}

	/**
	 * A stack entry that pairs a collection with its parent element and its silent flag. The
	 * operation and its three handlers are attached afterwards by setOperation, and the handler
	 * fields keep references to the listeners that were added.
	 */
	static class CollectionToPin {
		public final CollectionElement collectionElement;
		public final FilteredCollection collection;
		final boolean isSilent;
		private PinCollectionOperationList _operation = null;
		private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;
		private Signal.Handler<Operation<OperationProgress>> _stateChangedHandler = null;
		private Signal.Handler<Operation<OperationProgress>> _progressChangedHandler = null;

		CollectionToPin(CollectionElement collectionElement, FilteredCollection collection, boolean isSilent) {
			this.collectionElement = collectionElement;
			this.collection = collection;
			this.isSilent = isSilent;
		}

		/**
		 * Adds the removed, state-change and progress handlers to the matching signals of the
		 * operation. pinCollection calls this each time it creates an operation for the entry.
		 */
		public synchronized void setOperation(PinCollectionOperationList operation,
											  Signal.Handler<Operation<OperationProgress>> removedHandler,
											  Signal.Handler<Operation<OperationProgress>> stateChangedHandler,
											  Signal.Handler<Operation<OperationProgress>> progressChangedHandler) {
			_operation = operation;

			_removedHandler = removedHandler;
			_operation.getRemovedSignal().add(_removedHandler);

			_stateChangedHandler = stateChangedHandler;
			_operation.getStateChangeSignal().add(_stateChangedHandler);

			_progressChangedHandler = progressChangedHandler;
			_operation.getProgressSignal().add(_progressChangedHandler);
		}

		public synchronized PinCollectionOperationList getOperation() {
			return _operation;
		}
	}

	public double getDownloadPercent(FilteredCollection collection) {
		// A PINNED or PINNED_WITH_ERROR collection reports 1.0. Otherwise it reports the progress
		// of the current version's operation, or 0.0 when there is no operation or no progress
		// yet.
		double percentComplete = 0.0f;
		if (collection.isPinStateSet(FilteredCollection.PinState.PINNED) || collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
			percentComplete = 1.0f;
		} else {
			// Get pin operation
			PinCollectionOperationList pinOp = getPinOperation(collection);
			if (pinOp != null) {
				// get progress object and return progress percent
				OperationProgress progress = pinOp.getProgress();
				if (progress != null) {
					percentComplete = progress.getProgressPercent();
				}
			}
		}

		return percentComplete;
	}

	public PinProgressState getProgressState(FilteredCollection collection) {
		// Checks in order: the pin state first, then the current version's operation state, then
		// the stored in-progress flags. ACTIVE and COMPLETED operations report DOWNLOAD_ACTIVE,
		// while CANCELLED, FAILED, INITIALIZED and PAUSED report DOWNLOAD_PAUSED.
		boolean isPinned = (collection.isPinStateSet(FilteredCollection.PinState.PINNED) || collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR));
		if (isPinned) {
			return PinProgressState.DOWNLOAD_COMPLETE;
		}
		Operation pinOp = getPinOperation(collection);
		if (pinOp != null) {
			switch (pinOp.getState()) {
				case ACTIVE:
				case COMPLETED:
					return PinProgressState.DOWNLOAD_ACTIVE;
				case CANCELLED:
				case FAILED:
				case INITIALIZED:
				case PAUSED:
					return PinProgressState.DOWNLOAD_PAUSED;
				default:
					break;
			}
		}

		// An in-progress flag with no matching operation reports DOWNLOAD_PAUSED. A collection
		// with no pin state and no operation reports NONE.
		boolean isDownloadInProgress = collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
		if (isDownloadInProgress) {
			// No operation exists for an in-progress download. Print a warning and return PAUSED
			DpsLog.w(DpsLogCategory.PINNING,
					"Collection download is in progress for a collection that the PinManager has not created an operation for. %s",
					collection.getEntityId());
			return PinProgressState.DOWNLOAD_PAUSED;
		}
		return PinProgressState.NONE;
	}

	public Set<FilteredCollection> getCollectionsThatCanBeUnpinned() {
		return getCollectionVersionsThatCanBeUnpinned(null);
	}

	/**
	 * A null entityId selects every collection. The result joins the database rows that have a pin
	 * state with the stack entries, which may not have one yet. The HashSet drops any entry equal
	 * to one already added.
	 */
	public Set<FilteredCollection> getCollectionVersionsThatCanBeUnpinned(String entityId) {
		//-----------------------------------------
		// Get all collection from the database
		//-----------------------------------------
		Set<FilteredCollection> collectionsToUnpin = new HashSet<FilteredCollection>(
				_databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", entityId, true));
		DpsLog.d(DpsLogCategory.PINNING, "Found %d database collections that can be unpinned. entityId=%s", collectionsToUnpin.size(), entityId);

		//-----------------------------------------
		// Get all collections from the pending collection stack
		//-----------------------------------------
		synchronized (PinManager.this) {
			for (CollectionToPin collectionToPin : _pendingCollectionsStack) {
				if (entityId != null && !entityId.equals(collectionToPin.collection.getEntityId())) {
					// Skip collection versions that don't match the entityId that we're looking for
				} else {
					if (collectionsToUnpin.add(collectionToPin.collection)) {
						DpsLog.d(DpsLogCategory.PINNING, "Added PinManager collection that can be unpinned. id=%s", collectionToPin.collection.getId());
					}
				}
			}
		}
		DpsLog.d(DpsLogCategory.PINNING, "Found %d total collections that can be unpinned. entityId=%s", collectionsToUnpin.size(), entityId);
		return collectionsToUnpin;
	}

	public Operation unpinAllCollectionVersions(FilteredCollection collection, boolean isUserInitiated) {
		DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections with entityId=%s", collection.getEntityId());

		// Creates and resumes a single unpin operation list for the collection, leaving the pin
		// stack and the map untouched.
		Operation unpinOperationList = _operationFactory.createUnpinCollectionOperationList(collection, isUserInitiated);
		unpinOperationList.resume();
		return unpinOperationList;
	}

	public Operation unpinCollection(FilteredCollection collection) {
		DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());

		synchronized (PinManager.this) {
			// A pending operation for this version is cancelled and removed under the manager's
			// lock, and the next stack entry then resumes.
			PinCollectionOperationList pendingOp = _pendingPinOperationsMap.get(collection.getEntityId());
			// The pending pin matches either by object identity or by an equal non-null id. Only
			// on a match is it cancelled and the next stack entry re-pinned.
			if (pendingOp != null && (pendingOp.getCollection() == collection
					|| (collection.getId() != null && collection.getId().equals(pendingOp.getCollection().getId())))) {
				pendingOp.cancel();
				removeCollectionAndBeginNextPinInStack(collection);
			}
		}

		// The unpin operation is resumed outside the lock, whether or not a pin was pending.
		Operation unpinOp = collection.getOrCreateUnpinOperation();
		unpinOp.resume();
		return unpinOp;
	}

	public void unpinAllCollections() {
		DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");

		// The stored account info is cleared first. In preflight mode it is rewritten with the
		// signed-in Adobe ID after the unpins are requested, and it stays null if no profile is
		// available.
		_preferenceService.setString("PreflightAccountInfo", null);
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				// Get a list of all collections in the database that have a pin state
				List<FilteredCollection> pinnedCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);

				for (FilteredCollection collection : pinnedCollections) {
					// Each returned collection's pin state is checked again before unpinCollection
					// is called.
					if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
						unpinCollection(collection);
					}
				}

				if (MainApplication.isPreflight()) {
					AdobeAuthUserProfile profile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
					if (profile != null) {
						_preferenceService.setString("PreflightAccountInfo", profile.getAdobeID());
					}
				}
			}
		});
	}


	public void unpinNonEntitledCollections() {
		DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

		_executor.execute(new Runnable() {
			@Override
			public void run() {
				// Get a list of all collections in the database that have a pin state
				List<FilteredCollection> pinnedCollections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", null, true);

				for (FilteredCollection collection : pinnedCollections) {
					// Only collections that fail the no-argument entitlement check are unpinned;
					// entitled pins keep running.
					if (!collection.isEntitled()) {
						unpinCollection(collection);
					}
				}
			}
		});
	}
}
