/*
 * Resolves every shared resource listed in a dynamic content's manifest into a persisted
 * SharedResource that is linked to that content. doWork reads the manifest descriptor from the
 * content's manifest.json unless one is already cached. For each resource it first looks for an
 * existing association by symbolic link and skips resources that need no update or cannot be
 * fetched offline. Otherwise it fetches the resource's delivery JSON and, when a "latest" link
 * exists, a second response whose headers give Last-Modified and the self href. It then updates
 * the SharedResource and its reference and, under a per-content-type lock, creates the Article or
 * DynamicBanner association. Finally it caches the descriptor and refreshes purge blockers; the
 * injected fields must be filled before doWork runs.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ManifestJsonReader;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.ArticleSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicBannerSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ManifestJsonDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.model.vo.SharedResourceDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.factories.StreamFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class ManifestJsonParseOperation extends Operation<OperationProgress>
{
	/**
	 * These injected fields have package access so the inject adapter can assign them. They stay
	 * null until injection runs.
	 */
	@Inject
	EntityFactory _entityFactory;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	PurgeManager _purgeManager;

	@Inject
	SettingsService _settingsService;

	@Inject
	SharedResourceUtils _sharedResourceUtils;

	@Inject
	EntitlementHelper _entitlementHelper;

	//==========================================================================

	private final CollectionElement _collectionElement;
	private final DynamicContent _dynamicContent;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;

	public ManifestJsonParseOperation(
			final CollectionElement collectionElement,
			final DynamicContent dynamicContent,
			final FileUtils fileUtils,
			final StreamFactory streamFactory,
			final ManifestJsonReader manifestJsonReader)
	{
		super(false);

		// These collaborators come from the caller rather than from injection, so the file, stream
		// and manifest reading can be supplied per instance.
		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
	}

	@Override
	public void doWork() throws Throwable
	{
		// Example: a content root of /data/c1 yields the manifest path /data/c1/manifest.json.
		final String basePath = _dynamicContent.getRoot().getAbsolutePath();
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), basePath);

		ManifestJsonDescriptor jsonDescriptor;

		// The descriptor is parsed from disk only when the content has none cached; otherwise the
		// cached descriptor's map is reused and extended.
		if(_dynamicContent.getManifestJson() == null)
		{
			final File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
			final InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
			jsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
		}
		else
		{
			jsonDescriptor = _dynamicContent.getManifestJson();
		}

		// Connectivity is sampled once, before the loop, so a change while the loop runs does not
		// affect the skip decision.
		final boolean isOnline = _networkUtils.isOnline();

		final List<DynamicContentSharedResource> contentSharedResources = _dynamicContent.getSharedResources();

		for(final Resource resource : jsonDescriptor.sharedResources)
		{
			// match the resource to an existing association through its symbolic link

			if(!jsonDescriptor.sharedResourcesMap.containsKey(resource))
			{
				File symbolicLinkFrom = _sharedResourceUtils.createSymbolicLinkFrom(resource);

				for(DynamicContentSharedResource contentSharedResource : contentSharedResources)
				{
					if(symbolicLinkFrom.equals(contentSharedResource.getSymbolicLinkFrom()))
					{
						jsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);

						break;
					}
				}

			}

			// A null reference means no existing association was found, and such a resource is
			// always fetched.
			UnversionedReference<SharedResource> reference = null;

			if(jsonDescriptor.sharedResourcesMap.containsKey(resource))
			{
				reference = jsonDescriptor.sharedResourcesMap.get(resource).getSharedResource();
			}

			if(reference != null)
			{
				// An existing reference is skipped unless it is flagged for auto-update and the
				// device is online. In both skip cases the cached version stays in use.
				if(!reference.shouldTryAutoUpdate())
				{
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource does not need an update: %s", reference.getEntityId());

					continue;
				}
				else if(!isOnline)
				{
					// if the version is there, but we're not online, don't try to access it
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs to be updated. However, we're not online and will use the cached version. %s", reference.getEntityId());

					continue;
				}
				else
				{
					DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "We're online and the shared resource needs updating. Attempting update. %s", reference.getEntityId());
				}
			}

			final String url = _settingsService.createDeliveryUrl(resource.href);
			final EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, _dynamicContent, _collectionElement.getCollection());
			// The body is closed in the finally block below whether the request succeeds or
			// throws.
			final ResponseBody body = tokenResponse.response.body();

			try
			{
				if(tokenResponse.response.isSuccessful())
				{
					final SharedResourceDescriptor descriptor = new SharedResourceDescriptor();

					// normally this is the href that is returned, we need to get the latest

					JsonNode root = new ObjectMapper().readTree(body.byteStream());
					final String href = root.get("href").asText();
					final JsonNode latestNode = root.get("latest");
					// A missing "latest" field leaves latest null, which selects the fallback
					// branch below.
					final String latest = (latestNode == null ? null : latestNode.asText());

					if(latest == null)
					{
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Symlink file was missing the latest link. This can happen for content that has never been updated. %s", href);

						descriptor.selfHref = href;
						descriptor.entityId = href;
						// Here the href serves as both self href and entity id. The literal
						// "unknown" differs from any real Last-Modified header, so a later fetch
						// that has the header will update the value.
						descriptor.lastModified = "unknown";
					}
					else
					{
						descriptor.entityId = latest;
						descriptor.links = new HashMap<String, LinkDescriptor>();

						final LinkDescriptor latestDescriptor = new LinkDescriptor();

						latestDescriptor.href = latest;
						latestDescriptor.name = "latest";
						descriptor.links.put("latestVersion", latestDescriptor);

						final String latestUrl = _settingsService.createDeliveryUrl(latest);

						// The second request targets the latest version itself; only its headers
						// are used, and its body is closed in the finally block.
						final EntitlementHelper.TokenResponse latestTokenResponse = _entitlementHelper.performBasicHttpRequest(latestUrl, _dynamicContent, _collectionElement.getCollection());

						try
						{
							if(latestTokenResponse.response.isSuccessful())
							{
								descriptor.lastModified = latestTokenResponse.response.header("Last-Modified", null);

								// the self href is the Link header without its first character and from manifest.json on
								final String link = latestTokenResponse.response.header("Link", null);

								// Example: the Link header <content/sr/v2/manifest.json> has
								// "manifest.json" at index 15, so substring(1, 15) gives
								// content/sr/v2/.
								final int manifestIndex = link.lastIndexOf("manifest.json");

								descriptor.selfHref = link.substring(1, manifestIndex);

								DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource lastModified:%s, href:%s, latest:%s, Link:%s, selfHref:%s",
										descriptor.lastModified,
										href,
										latest,
										link,
										descriptor.selfHref);
							}
							else
							{
								// Throwing here skips the rest of this resource and every later
								// one, though both response bodies are still closed by the finally
								// blocks.
								throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, latestTokenResponse.requestUrl, latestTokenResponse.response.code());
							}
						}
						finally
						{
							final ResponseBody latestBody = latestTokenResponse.response.body();

							if(latestBody != null)
							{
								latestBody.close();
							}
						}

					}

					descriptor.publicationId = _dynamicContent.getPublication().getEntityId();

					// An existing SharedResource matching this descriptor may be returned, which
					// is why the stored fields below are compared before being overwritten.
					final SharedResource sharedResource = _entityFactory.getOrCreateSharedResource(descriptor);

					final String localLastModified = sharedResource.getLastModified();

					// check if the shared resource needs to be updated

					final boolean updateSharedResource = (localLastModified == null || !localLastModified.equals(descriptor.lastModified));

					if(updateSharedResource)
					{
						sharedResource.setLastModified(descriptor.lastModified);
					}

					final String latestVersionHref = sharedResource.getLatestVersionHref();

					// The latest-version href is set only when none is stored yet, so an existing
					// value is never overwritten.
					if((latestVersionHref == null) &&
							(descriptor.links != null) &&
							(descriptor.links.containsKey("latestVersion")))
					{
						sharedResource.setLatestVersionHref(descriptor.links.get("latestVersion").href);
					}

					sharedResource.persist();

					// The reference is repointed and its auto-update flag cleared, so the next run
					// skips it at the shouldTryAutoUpdate check until something sets the flag
					// again.
					if(reference != null)
					{
						// point the reference at the new shared resource

						reference.setLatest(sharedResource);

						reference.setTryAutoUpdate(false);

						reference.persist();
					}

					// The lock depends on the content type, so articles and banners use separate
					// locks, and the same type is checked again below to build the association.
					final Object databaseLock;

					if(_dynamicContent instanceof Article)
					{
						databaseLock = ArticleSharedResource.DATABASE_LOCK;
					}
					else if(_dynamicContent instanceof DynamicBanner)
					{
						databaseLock = DynamicBannerSharedResource.DATABASE_LOCK;
					}
					else
					{
						throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
					}

					// The check for an existing association and the creation of a new one happen
					// under one lock, so two operations on content of the same type cannot both
					// create an association for a resource.
					synchronized(databaseLock)
					{
						// see if the specific shared resource is already associated with this content

						for(DynamicContentSharedResource contentSharedResource : contentSharedResources)
						{
							if(sharedResource.getEntityId().equals(contentSharedResource.getSharedResource().getEntityId()))
							{
								jsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
							}
						}

						// if we've already assigned it to the descriptor, we are done

						if(jsonDescriptor.sharedResourcesMap.containsKey(resource))
						{
							// A continue inside the synchronized block releases the lock and still
							// runs the outer finally that closes the body.
							continue;
						}

						// if it wasn't already used, AND it wasn't obtained from a shared dynamic content resource, create the UnversionedReference

						if(reference == null)
						{
							// A reference is created only when none came from an existing
							// association. It is keyed by the shared resource's entity id.
							reference = _entityFactory.getOrCreateUnversionedReference(sharedResource.getEntityId(), sharedResource);
							reference.setLatest(sharedResource);
						}

						final DynamicContentSharedResource contentSharedResource;

						if(_dynamicContent instanceof Article)
						{
							contentSharedResource = _entityFactory.createArticleSharedResource((Article)_dynamicContent, resource, reference);
						}
						else if(_dynamicContent instanceof DynamicBanner)
						{
							contentSharedResource = _entityFactory.createDynamicBannerSharedResource((DynamicBanner)_dynamicContent, resource, reference);
						}
						else
						{
							throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
						}

						// The association is persisted before it is added to the map, so the map
						// only holds persisted associations.
						contentSharedResource.persist();

						// add the association

						jsonDescriptor.sharedResourcesMap.put(resource, contentSharedResource);
					}
				}
				else
				{
					// A failed first response aborts the whole operation; in that case the
					// descriptor is not cached and purge blockers are not updated.
					throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, tokenResponse.requestUrl, tokenResponse.response.code());
				}
			}
			finally
			{
				if(body != null)
				{
					body.close();
				}
			}
		}

		// A descriptor that was just read from disk is cached on the content, with its filled map,
		// so later runs skip parsing the file.
		if(_dynamicContent.getManifestJson() == null)
		{
			_dynamicContent.setManifestJson(jsonDescriptor);
		}

		// Purge blockers are refreshed only after every resource has been processed, so they
		// reflect the complete set of associations.
		_purgeManager.updateSharedResourcePurgeBlockers(_dynamicContent);

		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), basePath);
	}

	@Override
	public String getThreadDescription()
	{
		// The content's id labels the worker thread that runs this operation.
		return _dynamicContent.getId();
	}
}
