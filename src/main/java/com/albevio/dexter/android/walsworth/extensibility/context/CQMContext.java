/*
 * Serves a Cordova plugin that lets web content shown as an article, overlay or card ask about its
 * surroundings and about stored content. execute dispatches on the action name. getInfo and
 * getContentLocation are answered directly from the web view context, and every other recognised
 * action is handed to the injected background executor. Those workers resolve entities from the
 * local database through DatabaseUtils and EntityFactory, and they refresh shells or stale
 * versions by blocking on the returned operations. Replies go through the CallbackContext as JSON
 * built by entityToJSON and the metadata helpers, or as a numeric error code. Save, archive and
 * status requests work on one collection reference through PinManager, and entitlement requests
 * mix cached entitlements with a rate-limited refresh.
 */
package com.albevio.dexter.android.walsworth.extensibility.context;

import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinProgressState;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.Entitlement;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.extensibility.CQMCordovaPlugin;
import com.albevio.dexter.android.walsworth.extensibility.RateLimiter;
import com.albevio.dexter.android.walsworth.glide.DpsGlideUrl;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.CollectionScrollPosition;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.DynamicSizedImageHref;
import com.albevio.dexter.android.walsworth.model.FilteredCollection;
import com.albevio.dexter.android.walsworth.model.IChunkList;
import com.albevio.dexter.android.walsworth.model.Tile;
import com.albevio.dexter.android.walsworth.model.enums.EntityType;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationProgressHandler;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.collection.CollectionLoadMoreElementsOperation;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.operation.pinning.PinCollectionOperationList;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.webview.IDpsWebViewSetting;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMContext extends CQMCordovaPlugin {

	/**
	 * Action names
	 */
	// Contexts
	final static String GET_INFO = "getInfo";

	// Entities
	final static String GET_ENTITY = "getEntity";
	/**
	 * The action names are compared with equals against the action string from execute, so
	 * matching is exact and case-sensitive. Each action reads its arguments by position from the
	 * JSONArray.
	 */
	final static String GET_ENTITY_STATUS = "getEntityStatus";
	final static String SAVE_ENTITY = "saveEntity";
	final static String ARCHIVE_ENTITY = "archiveEntity";
	final static String GET_SAVED_ENTITIES = "getSavedEntities";
	final static String GET_CHILDREN = "getChildren";
	final static String GET_NEXT_PAGE = "getNextPage";
	final static String GET_ENTITLEMENT_INFO = "getEntitlementInfo";

	final static String GET_CONTENT_LOCATION = "getContentLocation";
	/**
	 * getThumbnailImage, getBackgroundImage and getSocialSharingImage all take their arguments as
	 * [width, height, entityId].
	 */
	final static String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";

	// Images
	final static String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
	final static String GET_BACKGROUND_IMAGE = "getBackgroundImage";

	// Result keys
	final static String RAW_ENTITY = "rawEntity";
	/**
	 * These name the same keys that saveEntity and getEntityStatus write as string literals.
	 * Changing one spelling without the other would split the JSON contract.
	 */
	final static String DOWNLOAD_PERCENT = "downloadPercent";
	final static String DOWNLOAD_STATE = "downloadState";

	/**
	 * Error codes
	 */
	private static final int UNKNOWN_ERROR = 0;

	/**
	 * Each code is sent as a bare integer through callbackContext.error. The tens digit groups
	 * them: 1x argument problems, 2x network, 4x and 5x image lookups, 6x and 7x entity lookups,
	 * and 8x saving.
	 */
	private static final int INVALID_ARGUMENT_ERROR = 10;
	private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;

	private static final int NETWORK_ERROR = 20;

	private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
	private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;

	private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;

	private static final int ENTITY_NOT_FOUND_ERROR = 61;

	private static final int WRONG_ENTITY_TYPE_ERROR = 71;
	private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;

	private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;
	private static final int ENTITY_OUT_OF_DATE_ERROR = 74;

	private static final int ENTITY_SAVE_FAILURE = 80;
	private static final int ENTITY_SAVE_CANCELLED = 81;

	/**
	 * Sent only by getEntitlementInfo, when some product ids still need a network refresh and the
	 * limiter refuses it.
	 */
	private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;

	/**
	 * Dagger injected services
	 */
	@Inject
	SettingsService _settingsService;
	/**
	 * The injector assigns these fields inside the constructor, so they are set before initialize
	 * or execute runs. They are package-visible so that the inject adapter can write them.
	 */
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	DatabaseUtils _databaseUtils;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	PinManager _pinManager;

	/**
	 * Kept per plugin instance and shared by every getEntitlementInfo call. It is consulted only
	 * on the online path when productIdsToRefresh is non-empty, so requests answered wholly from
	 * cached entitlements never touch it.
	 */
	private RateLimiter _getEntitlementInfoLimiter = new RateLimiter(25, 60);

	public CQMContext() {
		// Pulls the services from the application graph, which requires MainApplication to be
		// initialised before Cordova creates this plugin.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// getInfo runs synchronously on the calling thread and answers with type, entity,
		// collection, nextEntity and previousEntity.
		if (GET_INFO.equals(action)) {
			JSONObject json = new JSONObject();

			// Any web view type other than ARTICLE, OVERLAY or CARD is logged and reported as
			// unknown, not as an error.
			IDpsWebViewSetting.WebViewType webViewType = _dpsWebViewContext.getWebViewType();
			String type;
			if (webViewType == IDpsWebViewSetting.WebViewType.ARTICLE)
				type = "article";
			else if (webViewType == IDpsWebViewSetting.WebViewType.OVERLAY)
				type = "overlay";
			else if (webViewType == IDpsWebViewSetting.WebViewType.CARD){
				type = "card";
			}
			else {
				DpsLog.d(DpsLogCategory.WEBVIEW, "Unknown context type");
				type = "unknown";
			}

			json.put("type", type);

			json.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
			// The collection comes from the content context, while the scroll position below comes
			// from the collection context. The two are separate objects.
			json.put("collection", entityToJSON(_dpsWebViewContext.getContentContext().getCollectionElement().getCollection()));

			// Get the scroll position of the collection from the web view context
			CollectionScrollPosition position = (CollectionScrollPosition) _dpsWebViewContext.getCollectionContext().getCollectionElement().getScrollPosition();
			// Neighbours are taken on each side of the focus index in the viewable elements. For
			// example, with 4 elements and focus 2, next is index 3 and previous is index 1. With
			// focus 0 previous stays null, and with focus 3 next stays null, because 4 is not
			// greater than 4.
			int focus = position.getFocusIndex();
			List<CollectionElement> elements = position.getViewableElements();
			ContentElement<?> next = null;
			ContentElement<?> prev = null;
			if (elements != null) {
				if (elements.size() > (focus + 1))
					next = elements.get(focus + 1).getContentElement();
				if (focus > 0)
					prev = elements.get(focus - 1).getContentElement();
			}
			// A null neighbour goes through entityToJSON, which returns null for a null entity.
			json.put("nextEntity", entityToJSON(next));
			json.put("previousEntity", entityToJSON(prev));

			callbackContext.success(json);

			return true;
		} else if (GET_THUMBNAIL_IMAGE.equals(action)) {
			// The image actions run on the executor because getImage blocks on a Glide download.
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// entityId is read from index 2 and the sizes from indices 0 and 1. A
						// missing or mistyped argument throws JSONException, which is answered
						// with UNKNOWN_ERROR.
						String entityId = args.getString(2);
						int width = args.getInt(0);
						int height = args.getInt(1);

						ContentElement<?> entity = getEntity(entityId);
						if (entity != null) {
							// On success the reply is a file URI string for the downloaded image.
							// When no file comes back, the connectivity check decides between the
							// network error and image not found.
							File file = getImage(entity.getDynamicThumbnailHref(), entity, width, height);
							if (file != null)
								callbackContext.success(Uri.fromFile(file).toString());
							else if (!_networkUtils.isOnline())
								callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
							else
								callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
						} else {
							callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});

			return true;
		} else if (GET_BACKGROUND_IMAGE.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String entityId = args.getString(2);
						int width = args.getInt(0);
						int height = args.getInt(1);

						ContentElement<?> entity = getEntity(entityId);
						// Background images are served only for Collection entities. Every other
						// result of getEntity is answered with
						// ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR.
						if (!(entity instanceof Collection)) {
							// This should only work for collections
							callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
						} else if (entity != null) {
							// The image comes from the collection's dynamic background href, sized
							// to the requested width and height.
							File file = getImage(((Collection) entity).getDynamicBackgroundHref(), entity, width, height);
							if (file != null)
								callbackContext.success(Uri.fromFile(file).toString());
							else if (!_networkUtils.isOnline())
								callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
							else
								callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
						} else {
							callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});

			return true;
		} else if (GET_SOCIAL_SHARING_IMAGE.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String entityId = args.getString(2);
						int width = args.getInt(0);
						int height = args.getInt(1);

						ContentElement<?> entity = getEntity(entityId);
						// Social sharing images are likewise limited to collections, even though
						// the href getter is reached through ContentElement.
						if (!(entity instanceof Collection)) {
							// This should only work for collections right now
							callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
						} else if (entity != null) {
							File file = getImage(entity.getDynamicSocialSharingImageHref(), entity, width, height);
							if (file != null)
								callbackContext.success(Uri.fromFile(file).toString());
							else if (!_networkUtils.isOnline())
								callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
							else
								callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
						} else {
							callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});

			return true;
		} else if (GET_ENTITY.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String entityName = args.getString(0);
						// The type string is lowercased before parsing, so ARTICLE and article are
						// treated the same.
						EntityType entityType = EntityType.parse(args.getString(1).toLowerCase());
						boolean forceUpdate = args.getBoolean(2);

						// Only article, banner, dynamic banner and view are accepted. This type
						// check runs before the name check, so a bad type wins over an empty name.
						if (entityType != EntityType.ARTICLE && entityType != EntityType.BANNER && entityType != EntityType.DYNAMIC_BANNER && entityType != EntityType.VIEW) {
							callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
							return;
						}

						if (Strings.isNullOrEmpty(entityName)) {
							callbackContext.error(INVALID_ARGUMENT_ERROR);
							return;
						}

						// This may block while a shell or forced update is fetched. A null result
						// covers not-found, fetch failure and entities still a shell afterwards.
						ContentElement<?> entity = getEntity(entityType, entityName, forceUpdate);
						if (entity != null) {
							callbackContext.success(entityToJSON(entity));
						} else {
							callbackContext.error(ENTITY_NOT_FOUND_ERROR);
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});

			return true;
		} else if (GET_CHILDREN.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String entityId = args.getString(0);
						String version = args.getString(1);
						String visibilityHash = args.getString(2);
						// When the third argument is JSON null, the hash used in the lookup key
						// and echoed back becomes NO_HASH, whatever getString returned for it.
						if (args.isNull(2))
							visibilityHash = "NO_HASH";

						// The collection is looked up by its composite id built from id, version
						// and hash; see getFilteredCollection.
						FilteredCollection collection = getFilteredCollection(entityId, version, visibilityHash);
						UnversionedReference<FilteredCollection> reference = _databaseUtils.getUnversionedReference(entityId);

						// Do we want to call this check? If the collection
						// is out of date,
						// should we just return it anyway?
						if (reference.getCurrent() != collection)
							callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
						else if (collection != null) {
							// A collection with no chunk list is answered with UNKNOWN_ERROR
							// rather than not-found.
							IChunkList collectionChunks = collection.getChunks();
							if (collectionChunks != null) {
								JSONObject collectionChunksJson = collectionChunksToJSON(collectionChunks);
								// The parent id, version and hash are echoed back so the caller
								// can pass them unchanged to getNextPage.
								collectionChunksJson.put("parentId", entityId);
								collectionChunksJson.put("parentVersion", version);
								collectionChunksJson.put("parentVisibilityHash", visibilityHash);
								callbackContext.success(collectionChunksJson);
							} else {
								callbackContext.error(UNKNOWN_ERROR);
							}
						} else {
							callbackContext.error(ENTITY_NOT_FOUND_ERROR);
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});

			return true;
		} else if (GET_NEXT_PAGE.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String entityId = args.getString(0);
						String version = args.getString(1);
						String visibilityHash = args.getString(2);
						if (args.isNull(2))
							visibilityHash = "NO_HASH";

						FilteredCollection collection = getFilteredCollection(entityId, version, visibilityHash);
						UnversionedReference<FilteredCollection> reference = _databaseUtils.getUnversionedReference(entityId);

						// Do we want to call this check? If the collection
						// is out of date,
						// should we just return it anyway?
						if (reference.getCurrent() != collection)
							callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
						else if (collection == null)
							callbackContext.error(ENTITY_NOT_FOUND_ERROR);
						else {
							IChunkList collectionChunks = collection.getChunks();

							// Load next page chunk if we have one
							if (collectionChunks != null) {
								// Only the leading chunk is paged. If it is not yet complete, the
								// next page is loaded and this worker blocks until the operation
								// finishes.
								ISignalingPagedChunk leadingChunk = collectionChunks.getLeadingChunk();
								if (leadingChunk != null) {
									if (!leadingChunk.isComplete()) {
										CollectionLoadMoreElementsOperation op = collection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
										op.waitForCompletion();
									}

									// The reply always describes the leading chunk, whether or not
									// a new page was loaded.
									JSONObject collectionChunksJson = collectionChunksToJSON(collectionChunks);
									callbackContext.success(collectionChunksJson);
								} else {
									callbackContext.error(UNKNOWN_ERROR);
									DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Should never happen as collection at this point should never be a shell");
								}
							} else {
								callbackContext.error(ENTITY_NOT_FOUND_ERROR);
							}
						}
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					} catch (InterruptedException e) {
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
					} catch (OperationException e) {
						callbackContext.error(UNKNOWN_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
					}
				}
			});

			return true;
		} else if (GET_ENTITLEMENT_INFO.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// Map of entity -> productids
						Map<String, List<String>> entityNameToProductIdMap = new HashMap<String, List<String>>();
						// Set of productids. Sometimes items may be 'No
						// Entitlement' so we need to do this separately since
						// we start with a map.
						Set<String> productIdsToRefresh = new LinkedHashSet<String>();

						// The argument is an array of [entityType, entityName] pairs.
						JSONArray entityJsonArray = args.getJSONArray(0);
						// Figure out which productIds to check.
						for (int i = 0; i < entityJsonArray.length(); ++i) {
							// Each entry is [entityType, entityName]
							JSONArray entity = entityJsonArray.getJSONArray(i);
							String entityType = entity.getString(0);
							String entityName = entity.getString(1);
							// Only collection entries are looked up, and other types are skipped
							// silently. The collection's product ids are what the entitlement
							// check works on.
							if (entityType.toLowerCase().equals("collection")) {
								Collection collection = _databaseUtils.getLatestCollectionByName(entityName);
								entityNameToProductIdMap.put(entityName, collection.getProductIds());
							}
						}

						// if network not available check database cache only:
						Map<String, Boolean> entityNameToEntitlementInfoMap;
						// When offline, passing null makes entities without a cached entitlement
						// report false instead of being queued for refresh.
						if (!_networkUtils.isOnline()) {
							entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
						} else {
							// When online, the first pass records cached answers and collects the
							// product ids of unknown entities into productIdsToRefresh.
							entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, productIdsToRefresh);
							if (!productIdsToRefresh.isEmpty()) {
								// When limited, the whole request fails, and cached answers from
								// the first pass are not returned.
								if (_getEntitlementInfoLimiter.isLimited()) {
									callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
									return;
								} else {
									// The refresh runs synchronously on this worker thread. It may
									// throw IOException, which is reported as NETWORK_ERROR.
									_entitlementService.refreshEntitlements(new ArrayList<String>(productIdsToRefresh));
									// Recheck to see if we have entitlements
									// now.
									// This time, the final parameter is null, so
									// if any are still not found, they are
									// assumed to be not entitled.
									entityNameToEntitlementInfoMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
								}
							}
						}
						// The reply is an array of {entityName, isEntitled} objects. Its order
						// follows the HashMap iteration, not the request.
						callbackContext.success(entitlementInfoMapToJson(entityNameToEntitlementInfoMap));
						
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					} catch (IOException e) {
						callbackContext.error(NETWORK_ERROR);
						DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
					}
				}
			});
			return true;
		} else if (GET_CONTENT_LOCATION.equals(action)) {
			JSONObject json = new JSONObject();

			// getContentLocation also runs synchronously. It reports a zero-based page number and
			// a total page count.
			int pageNumber = 0;
			int totalPageCount = 0;

			// determine what type we are
			IDpsWebViewSetting.WebViewType webViewType = _dpsWebViewContext.getWebViewType();

			if (webViewType == IDpsWebViewSetting.WebViewType.OVERLAY) {
				// get the contentContext
				DynamicContentContext contentContext = _dpsWebViewContext.getContentContext();

				// get the current overlay
				Overlay overlay = _dpsWebViewContext.getData();

				if (contentContext != null && overlay != null) {
					// get the number of tiles
					totalPageCount = ((Article) contentContext.getDynamicContent()).getTiles().size();

					// Find the lowest index
					List<Tile> tiles = overlay.tiles;
					// The page is the smallest tile index the overlay covers. For example, tiles
					// with indices 4, 2 and 7 give pageNumber 2.
					int lowest = Integer.MAX_VALUE;
					for (Tile tile : tiles) {
						if (tile.index < lowest) {
							lowest = tile.index;
						}
					}
					pageNumber = lowest;
				} else {
					// If the context or overlay is missing, only a log entry is written, and the
					// reply still succeeds with 0 of 0.
					DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "IOverlayView is not implemented on DpsWebViewContext(WebViewType.OVERLAY)");
				}

			} else if (webViewType == IDpsWebViewSetting.WebViewType.ARTICLE || webViewType == IDpsWebViewSetting.WebViewType.CARD){
				// Articles and cards count as a single page, numbered 0.
				pageNumber = 0;
				totalPageCount = 1;
			} else {
				// Other view types end here with an error, and true is returned so Cordova does
				// not treat the action as unknown.
				callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
				return true;

			}

			// write the values from above and send the data back to Javascript
			json.put("pageNumber", pageNumber);
			json.put("totalPageCount", totalPageCount);
			callbackContext.success(json);
			return true;
		} else if (GET_ENTITY_STATUS.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String entityName = args.getString(0);
						String entityType = args.getString(1);

						// getEntityStatus writes the reply itself, including all errors except
						// JSON parsing of the arguments.
						getEntityStatus(entityName, entityType, callbackContext);
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});

			return true;
		} else if (SAVE_ENTITY.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String entityName = args.getString(0);
						String entityType = args.getString(1);
						// The third argument is read as a boolean and passed through to the pin
						// manager as its silent flag.
						boolean isSilent = args.getBoolean(2);
						saveEntity(entityName, entityType, isSilent, callbackContext);
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});

			return true;
		} else if (ARCHIVE_ENTITY.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						String entityName = args.getString(0);
						String entityType = args.getString(1);
						archiveEntity(entityName, entityType, callbackContext);
					} catch (JSONException e) {
						callbackContext.error(UNKNOWN_ERROR);
					}
				}
			});

			return true;
		} else if (GET_SAVED_ENTITIES.equals(action)) {
			_executor.execute(new Runnable() {

				@Override
				public void run() {
					getSavedEntities(callbackContext);
				}
			});

			return true;
		} else
			return false;
	}

	/**
	 * Resolves a collection's unversioned reference by name. It returns null when a parameter is
	 * missing or the type is not collection. Only the wrong-type case sends an error here, so
	 * callers must reply for the other null cases.
	 */
	private UnversionedReference<FilteredCollection> getCollectionReference(String entityName, String entityType, CallbackContext callbackContext) {
		UnversionedReference<FilteredCollection> unversionedReference = null;
		// Make sure we got the required arguments
		if (entityType != null && entityName != null) {
			if (entityType.toLowerCase().equals("collection")) {
				// Collections are keyed under the VIEW entity type, matching getEntity's handling
				// of EntityType.VIEW.
				String entityId = _entityFactory.generateEntityId(EntityType.VIEW, entityName);

				unversionedReference = getUnversionedReferenceForCollection(entityName, entityId);
			} else {
				callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
				DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unsupported entity type %s", entityType);
			}
		} else {
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing parameter entityType=%s, entityName=%s", entityType, entityName);
		}

		return unversionedReference;
	}

	private void getEntityStatus(String entityName, String entityType, CallbackContext callbackContext) throws JSONException {
		UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
		if (unversionedReference == null) {
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
		} else {
			FilteredCollection filteredCollection = unversionedReference.getLatest();
			// A shell latest version means the collection has not been fetched yet, so the caller
			// is told to call getEntity first.
			if (filteredCollection.isShell()) {
				callbackContext.error(ENTITY_OUT_OF_DATE_ERROR);
				DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Entity out of date. Call getEntity() to fetch the latest version.");
			} else {

				// A collection is savable only when it is pinnable and entitled. The entitlement
				// check is given true when offline.
				boolean isSavable = (filteredCollection.isPinnable() && filteredCollection.isEntitled(!_networkUtils.isOnline()));
				// The fraction is turned into a percentage with two decimals. For example, 0.12345
				// becomes 1234.5, rounds to 1235, and divides to 12.35.
				double downloadPercent = Math.round(_pinManager.getDownloadPercent(filteredCollection) * 100.0 * 100.0) / 100.00;
				PinProgressState progressState = _pinManager.getProgressState(filteredCollection);

				int downloadState = 0;
				// Pin states map to fixed codes: NONE 0, DOWNLOAD_PAUSED 1, DOWNLOAD_ACTIVE 2 and
				// DOWNLOAD_COMPLETE 3. Any other state ends the call with UNKNOWN_ERROR.
				switch (progressState) {
				case NONE:
					downloadState = 0;
					break;
				case DOWNLOAD_PAUSED:
					downloadState = 1;
					break;
				case DOWNLOAD_ACTIVE:
					downloadState = 2;
					break;
				case DOWNLOAD_COMPLETE:
					downloadState = 3;
					break;
				default:
					callbackContext.error(UNKNOWN_ERROR);
					DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Unhandled download state %s", progressState);
					return;
				}

				JSONObject returnJsonObj = new JSONObject();
				returnJsonObj.put("isSavable", isSavable);
				returnJsonObj.put("downloadPercent", downloadPercent);
				returnJsonObj.put("downloadState", downloadState);

				callbackContext.success(returnJsonObj);
			}
		}
	}

	private void saveEntity(String entityName, String entityType, boolean isSilent, final CallbackContext callbackContext) throws JSONException {
		final UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
		if (unversionedReference == null) {
			// This sends exactly one error. getCollectionReference already replied for a wrong
			// type, so UNKNOWN_ERROR is added only for missing parameters or a collection whose
			// reference could not be built.
			if (entityType == null || entityName == null || entityType.toLowerCase().equals("collection"))
				callbackContext.error(UNKNOWN_ERROR);
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");

		} else {
			// Starts, or reuses, a pin of the collection after checking for an update. A null
			// operation means pinning could not begin.
			final PinCollectionOperationList op = _pinManager.checkForUpdateAndPinCollection(null, unversionedReference, isSilent);

			// The operation can be null, so we need to check for that.
			if (op == null) {
				callbackContext.error(ENTITY_SAVE_FAILURE);
				DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Operation not created for pinning for entity id: %s", unversionedReference.getEntityId());
			} else {

				// The latest version is captured once, and every later progress and state reply
				// reports on this object.
				final FilteredCollection filteredCollection = unversionedReference.getLatest();
				// Setup json to return to javascript
				final JSONObject returnJson = new JSONObject();

				// A single returnJson object is reused and mutated for every reply sent on this
				// callback.
				returnJson.put("rawEntity", entityToJSON(filteredCollection));

				// Creating the progress handler
				OperationProgressHandler progressHandler = new OperationProgressHandler() {

					@Override
					protected Operation<OperationProgress> getOperation() {
						return op;
					}

					@Override
					protected void setProgress(float progress) {
						try {
							// Uses the same two-decimal percentage rounding as getEntityStatus.
							// For example, progress 0.5 is sent as 50.0.
							returnJson.put("downloadPercent", Math.round(progress * 100.0 * 100.0) / 100.00);
							returnJson.put("downloadState", _pinManager.getProgressState(filteredCollection).ordinal());
							PluginResult result = new PluginResult(PluginResult.Status.OK, returnJson);
							result.setKeepCallback(true);
							callbackContext.sendPluginResult(result);
						} catch (JSONException e) {
							callbackContext.error(UNKNOWN_ERROR);
							DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() progress callback");
						}
					}

					@Override
					protected void postRunnable(Runnable updateProgressRunnable) {
						_executor.execute(updateProgressRunnable);
					}
				};

				// creating the handler for our background pinning operation.
				Signal.Handler<Operation<OperationProgress>> operationStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

					@Override
					public void onDispatch(Operation<OperationProgress> operation) {
						// Once the operation is done, the handler removes itself so no further
						// dispatches arrive.
						if (op.isDone())
							op.getStateChangeSignal().remove(this);

						OperationState state = op.getState();

						DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Pin Operation state changed to %s", state);

						switch (state) {
						// Paused keeps the callback open, because the pin manager may resume the
						// operation later.
						case PAUSED:
							try {
								// send the current state and keep the callback
								// open until the operation is resumed with the
								// pinManager.
								returnJson.put("downloadState", _pinManager.getProgressState(filteredCollection).ordinal());
								PluginResult result = new PluginResult(PluginResult.Status.OK, returnJson);
								result.setKeepCallback(true);
								callbackContext.sendPluginResult(result);
							} catch (JSONException e) {
								callbackContext.error(UNKNOWN_ERROR);
								DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
							}
							break;
						case FAILED:
							// DistributionException failures are reported as NETWORK_ERROR, and
							// every other failure as ENTITY_SAVE_FAILURE.
							if (op.getThrowable() instanceof DistributionException) {
								DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "SaveEntity received FAILED (%s) for entity id: %s", Integer.toString(NETWORK_ERROR),
										unversionedReference.getEntityId());
								callbackContext.error(NETWORK_ERROR);
							} else {
								DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "SaveEntity received FAILED (%s) for entity id: %s", Integer.toString(ENTITY_SAVE_FAILURE),
										unversionedReference.getEntityId());
								callbackContext.error(ENTITY_SAVE_FAILURE);
							}
							break;
						case COMPLETED:
							try {
								// Completion forces downloadPercent to 100, whatever the last
								// progress update said.
								returnJson.put("downloadPercent", 100);
								returnJson.put("downloadState", _pinManager.getProgressState(filteredCollection).ordinal());
								callbackContext.success(returnJson);
							} catch (JSONException e) {
								callbackContext.error(UNKNOWN_ERROR);
								DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for saveEntity() success callback");
							}
							break;
						case CANCELLED:
							callbackContext.error(ENTITY_SAVE_CANCELLED);
							break;
						}
					}

				};

				// Initial result we return to javascript
				returnJson.put("downloadPercent", 0);
				returnJson.put("downloadState", _pinManager.getProgressState(filteredCollection).ordinal());
				PluginResult result = new PluginResult(PluginResult.Status.OK, returnJson);
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);

				// setup our state handler to handle success/failure/pause
				op.getStateChangeSignal().add(operationStateChangeHandler);
				// The handler is dispatched once by hand after registration, so an operation that
				// has already paused or finished still gets its reply.
				operationStateChangeHandler.onDispatch(op);

				// Add our handler so we can get the updated download percent
				// from the operation
				op.getProgressSignal().add(progressHandler);
				// This requests a progress update right away instead of waiting for the
				// operation's next progress signal.
				progressHandler.setNeedsProgressUpdate();

				// Now we make sure the operation completes.
				try {
					// Blocks this executor thread until the pin finishes. Exceptions are ignored
					// here because failures reach JavaScript through the state handler.
					op.waitForCompletion();
				} catch (Exception e) {
				}
			}
		}
	}

	private void archiveEntity(String entityName, String entityType, CallbackContext callbackContext) throws JSONException {
		UnversionedReference<FilteredCollection> unversionedReference = getCollectionReference(entityName, entityType, callbackContext);
		if (unversionedReference == null) {
			if (entityType == null || entityName == null || entityType.toLowerCase().equals("collection"))
				callbackContext.error(UNKNOWN_ERROR);
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
		} else {
			// Unpins every version of the collection the reference currently points to, then
			// blocks until the operation ends.
			Operation op = _pinManager.unpinAllCollectionVersions(unversionedReference.getCurrent(), false);
			try {
				// wait for the operation to complete
				op.waitForCompletion();
			} catch (Exception e) {
			}

			// determine if the operation successfully completed and return the
			// appropriate message.
			OperationState state = op.getState();
			DpsLog.v(DpsLogCategory.PLUGIN_CONTEXT, "Unpin operation state %s", state);

			// Only COMPLETED counts as success, and the reply is the latest version's JSON. Every
			// other final state gives UNKNOWN_ERROR.
			switch (state) {
			case COMPLETED:
				try {
					JSONObject rawEntityJson = entityToJSON(unversionedReference.getLatest());
					callbackContext.success(rawEntityJson);
				} catch (JSONException e) {
					callbackContext.error(UNKNOWN_ERROR);
					DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Error creating a return json object for unsaveEntity() success callback");
				}
				break;
			default:
				callbackContext.error(UNKNOWN_ERROR);
				break;
			}
		}
	}

	private void getSavedEntities(CallbackContext callbackContext) {
		// A null set from the pin manager produces an empty array instead of an error.
		Set<FilteredCollection> collectionsThatCanBeUnpinned = _pinManager.getCollectionsThatCanBeUnpinned();
		JSONArray returnJsonArray = new JSONArray();

		try {
			if (collectionsThatCanBeUnpinned != null) {
				for (FilteredCollection filteredCollection : collectionsThatCanBeUnpinned) {
					returnJsonArray.put(entityToJSON(filteredCollection));
				}
			}
			callbackContext.success(returnJsonArray);
		} catch (JSONException e) {
			callbackContext.error(UNKNOWN_ERROR);
		}
	}

	/*
	 * Check for existing entitlements of the given entities. When
	 * productIdsToRefreshEntitlement is null, any entity without an existing
	 * entitlement is reported as entitled=false; otherwise its productIds are
	 * collected for a refresh.
	 */
	private Map<String, Boolean> checkForExistingEntitlements(Map<String, List<String>> entityNameToProductIdMap, Set<String> productIdsToRefreshEntitlement) {
		// For example, with {A:[p1], B:[p2,p3]} where A has a purchase entitlement and B has none
		// cached, passing a set gives {A:true} and adds p2 and p3 to it. Passing null gives
		// {A:true, B:false}.
		Map<String, Boolean> resultEntityToIsEntitledMap = new HashMap<String, Boolean>();

		for (Map.Entry<String, List<String>> entityNameToProductIdEntry : entityNameToProductIdMap.entrySet()) {
			String entityName = entityNameToProductIdEntry.getKey();
			List<String> productIds = entityNameToProductIdEntry.getValue();

			// The entitlement service decides from all of the entity's product ids together which
			// existing entitlement applies.
			Entitlement existingEntitlement = _entitlementService.getExistingEntitlement(productIds);

			// purchasing entitlement takes precendence over
			// no_entitlement
			if (existingEntitlement != null && existingEntitlement.isEntitlement()) {
				resultEntityToIsEntitledMap.put(entityName, true);
			} else if (existingEntitlement != null && !existingEntitlement.isEntitlement()) {
				resultEntityToIsEntitledMap.put(entityName, false);
			} else if (productIdsToRefreshEntitlement != null) {
				for (String productId : productIds)
					productIdsToRefreshEntitlement.add(productId);
			} else
				// No existing entitlements, and we don't want to refresh, so
				// Entitled = false for this entity.
				resultEntityToIsEntitledMap.put(entityName, false);
		}

		return resultEntityToIsEntitledMap;
	}

	// utility functions
	private FilteredCollection getFilteredCollection(String entityId, String entityVersion, String visibilityHash) {
		// The id is the versioned href wrapped by FilteredCollection:::: and ::::hash. For
		// example, the hash part is NO_HASH when the caller sent null.
		String id = "FilteredCollection::::" + _entityFactory.generateVersionedHref(entityId, entityVersion) + "::::" + visibilityHash;
		return _databaseUtils.getFilteredCollection(id);
	}

	/**
	 * Returns the stored or refreshed entity of the given type and name, or null. It blocks on
	 * network operations, and interruption or operation failure is logged and yields null.
	 */
	private ContentElement<?> getEntity(EntityType entityType, String entityName, boolean forceUpdate) {
		try {
			String entityId = _entityFactory.generateEntityId(entityType, entityName);

			if (entityType == EntityType.ARTICLE) {
				Article latest = _databaseUtils.getLatestArticleByName(entityName, false);
				// A missing article is created through the factory, so the later shell check may
				// fetch it.
				Article entity = latest != null ? latest : _entityFactory.getOrCreateArticle(entityName);

				if (forceUpdate) {
					UnversionedReference<Article> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, entity);
					// A forced update checks the reference for a newer version, takes that latest
					// version, and then updates the reference.
					unversionedReference.checkForUpdate().waitForCompletion();

					entity = unversionedReference.getLatest();
					unversionedReference.update(false);
				}

				if (entity.isShell())
					entity.refresh().waitForCompletion();

				// An article still a shell after the refresh is treated as not found.
				return !entity.isShell() ? entity : null;
			} else if (entityType == EntityType.VIEW) {
				UnversionedReference<FilteredCollection> unversionedReference = getUnversionedReferenceForCollection(entityName, entityId);
				if (unversionedReference == null) {
					DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
					return null;
				}

				// For collections, a shell latest version triggers the same update check as
				// forceUpdate. The check is made against the reference, not a separate refresh.
				if (forceUpdate || unversionedReference.getLatest().isShell()) {
					unversionedReference.checkForUpdate().waitForCompletion();

					unversionedReference.update(false);
				}

				return !unversionedReference.getLatest().isShell() ? unversionedReference.getLatest() : null;
			} else if (entityType == EntityType.BANNER) {
				Banner entity = _databaseUtils.getLatestBannerByName(entityName);
				entity = entity != null ? entity : _entityFactory.getOrCreateBanner(entityName);
				if (forceUpdate) {
					UnversionedReference<Banner> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, entity);
					unversionedReference.checkForUpdate().waitForCompletion();

					entity = unversionedReference.getLatest();
					unversionedReference.update(false);
				}

				// Banners use isFunctional as their readiness test instead of isShell.
				if (!entity.isFunctional())
					entity.refresh().waitForCompletion();

				return entity.isFunctional() ? entity : null;
			} else if (entityType == EntityType.DYNAMIC_BANNER) {
				DynamicBanner entity = _databaseUtils.getLatestDynamicBannerByName(entityName);
				entity = entity != null ? entity : _entityFactory.getOrCreateDynamicBanner(entityName);
				if (forceUpdate) {
					UnversionedReference<DynamicBanner> unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, entity);
					unversionedReference.checkForUpdate().waitForCompletion();

					entity = unversionedReference.getLatest();
					unversionedReference.update(false);
				}

				if (entity.isShell())
					entity.refresh().waitForCompletion();

				return !entity.isShell() ? entity : null;
			} else {
				// Any other entity type is only logged and returns null.
				DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", entityName, entityType);
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
		}

		return null;
	}

	private UnversionedReference<FilteredCollection> getUnversionedReferenceForCollection(String entityName, String entityId) {
		Collection entity = _databaseUtils.getLatestCollectionByName(entityName);
		UnversionedReference<FilteredCollection> unversionedReference = null;
		// With no stored collection, a new filtered collection is created to seed the reference.
		// Otherwise the reference is fetched or created without a seed.
		if (entity == null) {
			FilteredCollection collection = _entityFactory.getOrCreateFilteredCollection(entityName);
			unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, collection);
		} else {
			unversionedReference = _entityFactory.getOrCreateUnversionedReference(entityId, null);
		}
		return unversionedReference;
	}

	/**
	 * Resolves an id by looking only at Articles, Collections and DynamicBanners, in that order,
	 * taking the newest published row of each. Articles and dynamic banners are returned as
	 * stored. Collections are re-resolved by name through the VIEW path, which may fetch.
	 */
	private ContentElement<?> getEntity(String entityId) {
		try {
			Article article = Article.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
			if (article != null)
				return article;

			Collection collection = Collection.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
			if (collection != null)
				return getEntity(EntityType.VIEW, collection.getName(), false);

			DynamicBanner dynamicBanner = DynamicBanner.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId)
					.queryForFirst();
			if (dynamicBanner != null)
				return dynamicBanner;

		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e, "Failed to get Entity: %s", entityId);
		}

		return null;
	}

	private File getImage(DynamicSizedImageHref href, ContentElement<?> entity, int width, int height) {
		// Entities with no image href of the requested kind yield null, which callers report as
		// not found or as a network error.
		if (href == null)
			return null;

		FutureTarget<File> future;
		try {
			// Two delivery URLs are built from the entity's own href: one sized for the request
			// and scaled by the device image percent, and one for the default image.
			String downSampledUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(), href.getHrefForSize(width, height, _deviceUtils.getImageSizePercent()));
			String originalUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(), href.getDefaultHref());

			future = Glide.with(MainApplication.getAppContext()).load(new DpsGlideUrl(entity, null, downSampledUrl, originalUrl)).downloadOnly(width, height);
			// future.get blocks until Glide has downloaded the file, so this must run on a
			// background thread. Any failure falls through and returns null.
			return future.get();
		} catch (ExecutionException | InterruptedException | IOException e) {
			// pass: If there's an error, we'll return null from this block
			// below
		}

		return null;
	}

	/**
	 * Builds {id, type, metadata} plus rootPath for articles and dynamic banners. Entities of
	 * other kinds get only the id.
	 */
	private JSONObject entityToJSON(ContentElement<?> entity) throws JSONException {
		if (entity == null)
			return null;

		JSONObject json = new JSONObject();

		json.put("id", entity.getEntityId());

		if (entity instanceof Article) {
			json.put("type", "article");
			json.put("metadata", getArticleMetadata((Article) entity));
			json.put("rootPath", Uri.fromFile(((Article) entity).getRoot()).toString());
		} else if (entity instanceof Collection) {
			json.put("type", "collection");
			json.put("metadata", getCollectionMetadata((Collection) entity));
		} else if (entity instanceof Banner) {
			json.put("type", "banner");
			json.put("metadata", getBannerMetadata((Banner) entity));
		} else if (entity instanceof DynamicBanner) {
			json.put("type", "dynamicBanner");
			json.put("metadata", getDynamicBannerMetadata((DynamicBanner) entity));
			json.put("rootPath", Uri.fromFile(((DynamicBanner) entity).getRoot()).toString());
		}

		return json;
	}

	/**
	 * Only the leading chunk is serialised. hasNextPage is true when that chunk has a next page.
	 */
	private JSONObject collectionChunksToJSON(IChunkList chunks) throws JSONException {
		if (chunks == null)
			return null;

		JSONObject json = new JSONObject();
		json.put("hasNextPage", chunks.getLeadingChunk().getNextPage() != null);

		LinkedList<CollectionElement> elements = chunks.getLeadingChunk().getElements();
		// parse turns each CollectionElement into its entity's JSON.
		json.put("entities", parse(elements));

		return json;
	}

	private JSONObject getCollectionMetadata(Collection collection) throws JSONException {
		if (collection == null)
			return null;

		JSONObject json = new JSONObject();
		addContentElementMetadata(json, collection);
		json.put("isIssue", collection.isIssue());
		json.put("allowDownload", collection.isPinnable());
		json.put("openTo", parse(collection.getOpenTo()));
		json.put("readingPosition", parse(collection.getReadingPosition()));
		json.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
		json.put("productIds", parse(collection.getProductIds()));
		// Filtered collections also carry their visibility hash, or an empty string when they have
		// no filtered data.
		if (collection instanceof FilteredCollection)
			json.put("visibilityHash", ((FilteredCollection) collection).getFilteredCollectionData() == null ? "" : ((FilteredCollection) collection).getFilteredCollectionData()
					.getVisibilityHash());
		return json;
	}

	private JSONObject getArticleMetadata(Article article) throws JSONException {
		if (article == null)
			return null;

		JSONObject json = new JSONObject();
		addDynamicContentMetadata(json, article);
		json.put("articleText", parse(article.getArticleText()));
		json.put("hideFromBrowsePage", article.hideFromBrowsePage());

		return json;
	}

	private JSONObject getBannerMetadata(Banner banner) throws JSONException {
		if (banner == null)
			return null;

		JSONObject json = new JSONObject();
		addContentElementMetadata(json, banner);
		json.put("tapAction", parse(banner.getTapAction()));
		return json;
	}

	private JSONObject getDynamicBannerMetadata(DynamicBanner dynamicBanner) throws JSONException {
		if (dynamicBanner == null)
			return null;

		JSONObject json = new JSONObject();
		addDynamicContentMetadata(json, dynamicBanner);
		return json;
	}

	private void addDynamicContentMetadata(JSONObject json, DynamicContent dynamicContent) throws JSONException {
		addContentElementMetadata(json, dynamicContent);
		json.put("author", parse(dynamicContent.getAuthor()));
		json.put("authorUrl", parse(dynamicContent.getAuthorUrl()));
		json.put("accessState", parse(dynamicContent.getAccessState()));
		json.put("isAd", dynamicContent.isAd());
		json.put("adType", parse(dynamicContent.getAdType()));
		json.put("adCategory", parse(dynamicContent.getAdCategory()));
		json.put("advertiser", parse(dynamicContent.getAdvertiser()));
	}

	private void addContentElementMetadata(JSONObject json, ContentElement<?> entity) throws JSONException {
		json.put("department", parse(entity.getDepartment()));
		json.put("importance", parse(entity.getImportance()));
		json.put("keywords", parse(entity.getKeywords()));
		json.put("title", parse(entity.getTitle()));
		json.put("shortTitle", parse(entity.getShortTitle()));
		json.put("shortAbstract", parse(entity.getShortAbstract()));
		json.put("availabilityDate", dateToJson(entity.getAvailabilityDate()));
		json.put("socialShareUrl", parse(entity.getSocialSharingUrl()));
		json.put("category", parse(entity.getCategory()));
		json.put("abstract", parse(entity.getAbstract()));
		json.put("published", dateToJson(entity.getPublished()));
		json.put("modified", dateToJson(entity.getModified()));
		json.put("created", dateToJson(entity.getCreated()));
		json.put("version", parse(entity.getVersion()));
		json.put("entityName", parse(entity.getName()));
		json.put("url", parse(entity.getUrl()));
	}

	/**
	 * Dates go through parse, so a null date becomes JSONObject.NULL and any other date is
	 * returned unchanged.
	 */
	private Object dateToJson(Date date) throws JSONException {
		return parse(date);
	}

	private JSONArray entitlementInfoMapToJson(Map<String, Boolean> map) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
			JSONObject json = new JSONObject();
			json.put("entityName", entry.getKey());
			json.put("isEntitled", entry.getValue().booleanValue());
			jsonArray.put(json);
		}
		return jsonArray;
	}

	/**
	 * Converts values into JSON-compatible ones. Null becomes JSONObject.NULL so the key stays
	 * present, enums become their toString, lists become arrays converted element by element, and
	 * CollectionElements become entity JSON. Anything else passes through as is.
	 */
	private Object parse(Object obj) throws JSONException {
		if (obj == null)
			return JSONObject.NULL;
		else if (obj instanceof Enum<?>)
			return obj.toString();
		else if (obj instanceof List<?>) {
			JSONArray array = new JSONArray();
			for (Object o : ((List<?>) obj)) {
				array.put(parse(o));
			}
			return array;
		} else if (obj instanceof CollectionElement) {
			return entityToJSON(((CollectionElement) obj).getContentElement());
		} else {
			return obj;
		}
	}

}
