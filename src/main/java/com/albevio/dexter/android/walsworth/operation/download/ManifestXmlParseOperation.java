/*
 * Parses a content item's manifest.xml from its root folder into a descriptor and attaches it to
 * the item, doing nothing if the item already has one. Before attaching, if the item is not
 * installed, it reads other versions of the same item from the database. From each version whose
 * manifest.xml is downloaded, it copies files whose resources match by md5. A purge blocker holds
 * each source version while its files are copied, so _purgeManager must be injected before doWork
 * runs. For the HTML-index type every resource is also marked shared.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.articlemodel.parser.DynamicContentManifestXmlReader;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentManifestDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.purge.PurgeManager;
import com.albevio.dexter.android.walsworth.utils.DatabaseUtils;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Makes sure the manifest.xml has been parsed into a DynamicContentManifestDescriptor
 */
public class ManifestXmlParseOperation extends Operation<OperationProgress> {

	private final DynamicContent _dynamicContent;

	@Inject PurgeManager _purgeManager;
	
	private final FileUtils _fileUtils;
	private final DatabaseUtils _databaseUtils;
	private final StreamFactory _streamFactory;
	private final DynamicContentManifestXmlReader _dynamicContentManifestXmlReader;
	
	public ManifestXmlParseOperation(DynamicContent dynamicContent, FileUtils fileUtils, DatabaseUtils databaseUtils, 
			StreamFactory streamFactory, DynamicContentManifestXmlReader dynamicContentManifestXmlReader) {
		super(true);
		_isCancelable = true;
		_dynamicContent = dynamicContent;
		_fileUtils = fileUtils;
		_databaseUtils = databaseUtils;
		_streamFactory = streamFactory;
		_dynamicContentManifestXmlReader = dynamicContentManifestXmlReader;
	}

	@Override
	public void doWork() throws Throwable {
		
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_dynamicContent));
		
		// An existing manifest means the parse already happened, so the whole body is skipped.
		if(_dynamicContent.getManifest() == null) {

			final String basePath = _dynamicContent.getRoot().getAbsolutePath();

			DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest parse for %s %s at path %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);

			// The file is read from the item's root, the same folder the download operation passes
			// as its destination.
			File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
			InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
			DynamicContentManifestDescriptor manifest = _dynamicContentManifestXmlReader.readManifestXml(isManifestXml);

			// File reuse applies only while the item is not installed; an installed item just gets
			// its manifest set.
			if (!_dynamicContent.isInstalled()) {
				Collection<Resource> newResources = manifest.resources.values();
				List<DynamicContent> otherDynamicContentList = _databaseUtils.getOtherVersionDynamicContent(_dynamicContent);
				if (!otherDynamicContentList.isEmpty()) {
					DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Found %d other versions of the dynamicContent to copy files from: %s", otherDynamicContentList.size(), _dynamicContent.getId());
					// This flag records whether any version contributed a file, so the purgeable
					// size is recalculated at most once, after the loop.
					boolean wasFileCopied = false;
					// determine the amount of front "trim" based on the manifest href with ending slash
					int destinationAppendFrontTruncation = (_dynamicContent.getManifestHref().length() - 1);
					for (DynamicContent otherDynamicContent : otherDynamicContentList) {
						// by using a purge blocker we will ensure files aren't purged while we copy from them
						_purgeManager.registerPurgeBlocker(otherDynamicContent, this, false);
						// The blocker is registered before this try, so the finally only
						// unregisters a blocker that was actually registered.
						try {
							// if the other dynamicContent has manifest.xml then we can actually have files from it
							if (otherDynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML)) {
								DpsLog.v(DpsLogCategory.CONTENT_PROCESSING, "Other dynamicContent version %s has something downloaded. Checking for files to copy to new version. %s", otherDynamicContent.getLocalStorageId(), _dynamicContent.getLocalStorageId());
								DynamicContentManifestDescriptor priorManifestDescriptor = otherDynamicContent.getManifest();
								// If the other version has no manifest in memory, its
								// manifest.xml is parsed from its own root.
								if (priorManifestDescriptor == null) {
									// A version with no manifest in memory has its manifest.xml
									// parsed from its own root, and the result is not attached to
									// that version.
									final String otherPath = otherDynamicContent.getRoot().getAbsolutePath();
									DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest json parse of old other version dynamicContent \"%s\" at path \"%s\"", otherDynamicContent.getId(), otherPath);
			
									File manifestJsonFile = _fileUtils.createFile(otherPath + File.separatorChar + "manifest.xml");
									InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
									priorManifestDescriptor = _dynamicContentManifestXmlReader.readManifestXml(isManifestJson);
								}
								// Old resources are indexed by md5, so matching is by content
								// hash. When two resources share a hash, the later one replaces
								// the earlier.
								HashMap<String, Resource> oldResources = new HashMap<String, Resource>();
								for (Resource oldResource :  priorManifestDescriptor.resources.values()) {
									oldResources.put(oldResource.md5, oldResource);
								}
								// The source's front trim is worked out like the destination's, as
								// href length minus one, so a 12-character href gives 11.
								int destinationAppendFrontTruncation2 = (otherDynamicContent.getManifestHref().length() - 1);
								// The non-short-circuit |= still calls the copy for every version
								// after one returns true, and the flag stays true from then on.
								wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(otherDynamicContent, oldResources, destinationAppendFrontTruncation2, _dynamicContent, newResources, destinationAppendFrontTruncation);
							}
						}
						catch (Exception e) {
							// A failure with one version is logged and the loop continues with the
							// next.
							DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to copy files from dynamicContent \"%s\"", otherDynamicContent.getId());
						}
						finally {
							// Unregistering here lifts the purge block whether the copy succeeded
							// or threw.
							_purgeManager.unregisterPurgeBlocker(otherDynamicContent, this, false, false);
						}
					}
					// update the purgeable size only if there was actually something copied
					if (wasFileCopied)
						_purgeManager.updatePurgeableSize(_dynamicContent);
				}
				else {
					DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Couldn't find any other versions of the dynamicContent to copy files from: %s", _dynamicContent.getId());
				}
			}
			
			if(manifest.isHtmlIndexType()) {
				// for the single index html type, share all resources
				Collection<Resource> resources = manifest.resources.values();
				// The shared array is a snapshot of the map's values at this point.
				manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
			}

			// The manifest is attached last, so a set manifest means the reuse and sharing steps
			// above have already run.
			_dynamicContent.setManifest(_key, this, manifest);

			DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed manifest parse for %s %s at path %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId(), basePath);
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_dynamicContent));
			
		}
	}

	@Override
	public String getThreadDescription() {
		// The worker thread is identified by the item's id.
		return _dynamicContent.getId();
	}

}
