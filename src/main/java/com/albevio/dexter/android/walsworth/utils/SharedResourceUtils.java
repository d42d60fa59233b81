package com.albevio.dexter.android.walsworth.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.ArticleSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedResourceUtils {
	private final SettingsService _settingsService;
	
	@Inject
	public SharedResourceUtils(SettingsService settingsService) {
		_settingsService = settingsService;
	}
	
	/**
	* Converts a file URI from a shared resource to be accessed by the application files directory
	* @param unconvertedFileUri	File URI
	* @return	Converted file URI
	*/
	public Uri convertSharedResourceUri(DynamicContent dynamicContent, Map<String, SharedResource> installedSharedResourcesMap,  Uri unconvertedFileUri) {
		// Only file URIs under a linked shared-resource folder are rewritten. Anything else, or
		// empty or null lists and maps, comes back unchanged.
		Uri convertedUri = unconvertedFileUri;
		if (UriUtils.isFileUri(convertedUri)) {
			List<DynamicContentSharedResource> sharedResourceList = dynamicContent.getSharedResources();
	
			if (sharedResourceList != null
					&& !sharedResourceList.isEmpty()
					&& installedSharedResourcesMap != null
					&& !installedSharedResourcesMap.isEmpty()
			) {
				DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "convertSharedResourceUri uri=%s", unconvertedFileUri);
				String unconvertedUriString = unconvertedFileUri.toString();
				for (DynamicContentSharedResource sharedResource : sharedResourceList) {
					Uri sharedResourceFromUri = Uri.fromFile(sharedResource.getSymbolicLinkFrom());
	
					String sharedResourceEntityId = sharedResource.getSharedResource().getEntityId();
					SharedResource localSharedResource = installedSharedResourcesMap.get(sharedResourceEntityId);
					// A reference with no installed entry is skipped, so a later resource can
					// still match.
					if (localSharedResource == null) {
						DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Failed to find a shared resource matching entity id \"%s\" for dynamicContent \"%s\"", sharedResourceEntityId, dynamicContent.getEntityId());
						continue;
					}
	
					Uri sharedResourceToUri = Uri.fromFile(localSharedResource.getSymbolicLinkTo());
	
					String sharedResourceFromPrefix = sharedResourceFromUri.toString() + "/";
					if (unconvertedUriString.startsWith(sharedResourceFromPrefix)) {
						convertedUri = Uri.parse(unconvertedUriString.replace(sharedResourceFromUri.toString(), sharedResourceToUri.toString()));
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Converted shared resource uri to %s", convertedUri);
						// The first shared resource whose folder matches wins.
						break;
					}
				}
			}
		}
		return convertedUri;
	}

	public String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Returns null when the delivery URL cannot be built. The folder name is the last path segment
	 * of that URL, placed under the external files directory.
	 */
	public File createSymbolicLinkFrom(Resource resource) {
		File symbolicFile = null;

		Uri sharedResourceUri = null;
		try {
			sharedResourceUri = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
		} catch (IOException e) {
			return symbolicFile;
		}

		String symbolicFolderName = sharedResourceUri.getLastPathSegment();

		// The symbolic file lives in the app's external files directory
		Context context = MainApplication.getAppContext();
		// This may be null when external storage is unavailable. The File is then built from the
		// name alone.
		File startPath = context.getExternalFilesDir(null);
		symbolicFile = new File(startPath, symbolicFolderName);

		return symbolicFile;
	}

	/**
	* Determines whether the <code>manifest.json</code> is up to date
	* Checks for download state and whether we should try an update
	* @param dynamicContent The content whose manifest is checked.
	* @return <code>true</code> if the manifest should be updated.
	*/
	public boolean shouldUpdateManifestJson(DynamicContent dynamicContent) {
		// Defaults to true. Only a downloaded content with a manifest descriptor can skip the
		// update, and then only if no shared resource wants an auto update.
		boolean shouldUpdate = true;
		boolean isDownloaded = dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
		ManifestJsonDescriptor manifestJsonDescriptor = dynamicContent.getManifestJson();
		if (isDownloaded && manifestJsonDescriptor != null) {
			// Manifest JSON is not null. If we have a descriptor, we should check for shared resource
			// auto update.
			shouldUpdate = shouldTrySharedResourceUpdate(dynamicContent);
		} else {
			// Need to update. Just log the reason
			DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource manifest needs updating. downloaded=%b, descriptorNull=%b, %s", isDownloaded, manifestJsonDescriptor == null, dynamicContent.getName());
		}
		return shouldUpdate;
	}

	/**
	 * The manifest JSON must be non-null here. An empty shared resource map yields false.
	 */
	public boolean shouldTrySharedResourceUpdate(DynamicContent dynamicContent) {
		boolean shouldTryUpdate = false;
		for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContent.getManifestJson().sharedResourcesMap.values()) {
			if (dynamicContentSharedResource.getSharedResource().shouldTryAutoUpdate()) {
				shouldTryUpdate = true;
				break;
			}
		}
		return shouldTryUpdate;
	}

	/**
	 * Gets the list of shared resources contained in a collection, including those of dynamic banners in child collections.
	 * @param collection Collection to query for shared resources.
	 * @return The set of shared resource references in the collection.
	 */
	public Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection) {
		return getSharedResourcesInCollection(collection, true);
	}
	/**
	 * With the flag true, top-level elements contribute every DynamicContent and child collections
	 * are searched once with the flag false. In child collections only DynamicBanner elements
	 * count, and grandchild collections are never visited.
	 */
	private Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection, boolean includeDynamicBannerSharedResourcesInChildCollections) {
		// A HashSet, so a reference reached through several elements is kept once, by its equals
		// and hashCode.
		Set<UnversionedReference<SharedResource>> sharedResources = new HashSet<UnversionedReference<SharedResource>>();

		List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
		for (ISignalingPagedChunk chunk : chunks) {
			List<CollectionElement> elements = chunk.getElementsClone();
			for (CollectionElement element : elements) {
				ContentElement contentElement = element.getContentElement();
				// && binds tighter than ||, so this reads as (child pass and DynamicBanner) or
				// (top pass and DynamicContent).
				if (!includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicBanner || includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof DynamicContent) {
					DynamicContent dynamicContentChild = (DynamicContent)contentElement;
					List<DynamicContentSharedResource> sharedResourcesInDynamicContent = dynamicContentChild.getSharedResources();
					if (sharedResourcesInDynamicContent != null) {
						for (DynamicContentSharedResource sharedResourceInDynamicContent : sharedResourcesInDynamicContent) {
							sharedResources.add(sharedResourceInDynamicContent.getSharedResource());
						}
					}
				}
				if (includeDynamicBannerSharedResourcesInChildCollections && contentElement instanceof Collection) {
					Set<UnversionedReference<SharedResource>> sharedResourcesInCollectionChild = this.getSharedResourcesInCollection((Collection)contentElement, false);
					for (UnversionedReference<SharedResource> sharedResourceInCollectionChild : sharedResourcesInCollectionChild) {
						sharedResources.add(sharedResourceInCollectionChild);
					}
				}
			}
		}

		return sharedResources;
	}

	/**
	 * Gets a list of shared resources which are currently installed on the device. If the resources
	 * contained in the manifest cannot be found then <code>null</code> will be returned indicating that
	 * the shared files are not yet downloaded.
	 * <p>Installed shared resources will be registered as purge blockers to prevent them from being
	 * purged during operations.</p>
	 * @param manifestJson The deserialized manifest json descriptor for the content.
	 * @param purgeBlocker	The blocker that can be used to manage purge requests.
	 * @param allowUpdates Whether or not the method should consider auto updates for shared resources. If this
	 *                     option is set to <code>true</code>, this method will return <code>null</code> if a
	 *                     shared resource should be auto updated.
	 * @return The list of installed shared resources. If one or more shared resources are not installed or
	 *         should be updated then <code>null</code> will be returned.
	 */
	public List<SharedResource> getInstalledSharedResources(ManifestJsonDescriptor manifestJson, Object purgeBlocker, boolean allowUpdates, PurgeManager purgeManager) {
		boolean allInstalled = true;
		List<SharedResource> sharedResources = new ArrayList<SharedResource>();

		if (manifestJson != null) {
			for (DynamicContentSharedResource dcsr : manifestJson.sharedResourcesMap.values()) {
				UnversionedReference<SharedResource> sr = dcsr.getSharedResource();

				// With updates allowed, any resource wanting an auto update fails the whole lookup
				// before anything else is registered for it.
				if (allowUpdates && sr.shouldTryAutoUpdate()) {
					// Just register this reason and break
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource should try updating. Returning null list of shared resources.");
					allInstalled = false;
					break;
				}
				SharedResource info = sr.getLatest();
				// Without updates, fall back to the current version when only it is installed.
				if (!allowUpdates && !info.isInstalled() && sr.getCurrent().isInstalled()) {
					// Latest is not installed, but current is and we shouldn't assume we will update
					// Use the current for now
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Latest shared resource version is not installed. Using current version instead");
					info = sr.getCurrent();
				}

				// Registration happens before the install check so that the failing resource is
				// also in the list and gets unregistered below.
				purgeManager.registerPurgeBlocker(info, purgeBlocker, false);
				sharedResources.add(info);

				if (!info.isInstalled()) {
					//The required shared resources are not installed. Returning null for the list of shared resources.
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is not installed. Returning null list of shared resources.");
					allInstalled = false;
					break;
				}
			}

			// Unregisters exactly what this call registered, including the last, uninstalled
			// entry.
			if (!allInstalled) {
				// Not all are installed. We need to unregister previously registered shared resources
				for (SharedResource sharedResource : sharedResources) {
					purgeManager.unregisterPurgeBlocker(sharedResource, purgeBlocker, false, false);
				}
				// Null indicates that not all shared resources are installed
				sharedResources = null;
			}
		} else {
			DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Manifest json is null. Returning null list of shared resources.");

			sharedResources = null;
		}

		return sharedResources;
	}

	/**
	 * Determines if the shared content is up to date compared to a set of inputs.
	 * @param latestContent - Latest information on the dynamic content reference.
	 * @param latestList - Latest information on the shared resources.
	 * @param currentContent - Information on the content currently on the device.
	 * @param currentList - Information on the shared resources currently on the device.
	 * @return <code>true</code> if the content is up to date, <code>false</code> otherwise.
	 */
	public boolean isUpToDate(DynamicContent latestContent, List<SharedResource> latestList, DynamicContent currentContent, List<SharedResource> currentList) {
		// Init up to date to false
		boolean upToDate = false;

		// Check parent
		if (latestContent == currentContent) {
			// Check children
			if (currentList.size() == latestList.size()) {
				upToDate = true;
				// Equal sizes plus containment of each latest entry, using SharedResource.equals,
				// count as up to date.
				for (SharedResource latest : latestList) {
					if (!currentList.contains(latest)) {
						DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because the current shared resource list does not contain the latest version of \"%s\"", latest.getEntityId());
						upToDate = false;
						break;
					}
				}
			} else {
				DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because the current shared resource size is %d and the latest size is %d.", currentList.size(), latestList.size());
			}
		} else {
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Content is not up to date because current and latest version do not match.");
		}

		return upToDate;
	}
}
