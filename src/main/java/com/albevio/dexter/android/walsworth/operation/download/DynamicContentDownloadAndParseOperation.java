package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.AudioOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ButtonOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.HyperlinkOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImageOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImagePanOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImageSequenceOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.MultiStateOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.ScrollableFrameOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ArticleReaderException;
import com.albevio.dexter.android.walsworth.articlemodel.parser.ArticleXmlReader;
import com.albevio.dexter.android.walsworth.articlemodel.parser.FolioXmlReader;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadManager;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTask;
import com.albevio.dexter.android.walsworth.downloadmanager.DpsDownloadTaskStatus;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.Tile;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentManifestDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.albevio.dexter.android.walsworth.operation.FileListDownloadOperation;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.FontUtils;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Download operation for {@link DynamicContent} that parses resources as soon as possible.
 */
public class DynamicContentDownloadAndParseOperation extends AbstractDynamicContentDownloadOperation
{
    @Inject BackgroundExecutor _executor;
    @Inject LoggingService _loggingService;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ArticleXmlReader _articleXmlReader;
    private final FolioXmlReader _folioXmlReader;
    private final boolean _isJupiterHtmlArticle;
    /**
     * This is filled only by the Jupiter parse. Keys are manifest hrefs and are matched against
     * asset source strings.
     */
    private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();
    /**
     * These stay null for Jupiter HTML articles, or when the manifest has no entry for the href. A
     * null task counts as finished in the parse check.
     */
    private DpsDownloadTask _articleXmlDownloadTask = null;
    private DpsDownloadTask _overlaysXmlDownloadTask = null;
    /**
     * A null latch means no parse was ever scheduled. doWork then skips waiting and leaves the
     * content untouched.
     */
    private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
    private volatile Exception _articleAndOverlaysXmlParseException = null;
    /**
     * This is written by the parse thread and applied to the content only in doWork, after the
     * latch is released.
     */
    private volatile ArticleDescriptor _parsedDescriptor = null;

    /**
     * Parses the Article and Overlays xml files, records any failure and always releases
     * {@link #_articleAndOverlaysXmlParseLatch} when done.
     *
     * For more information, see the JavaDoc for The {@link ArticleXmlReader} and {@link FolioXmlReader}.
     */
    private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                parseArticleAndOverlaysXml();
            }
            catch (Exception e)
            {
                // The exception is stored rather than thrown because this runs on an executor
                // thread. doWork reads it after the latch opens and marks the operation FAILED.
                _articleAndOverlaysXmlParseException = e;
                return;
            }

            finally
            {
                // countDown runs in finally, so it also runs after the return in the catch block.
                // doWork's await is therefore released whether the parse succeeds or throws.
                _articleAndOverlaysXmlParseLatch.countDown();
            }

        }
    };

    /**
     * @param dynamicContent the {@link DynamicContent} entity to download
     * @param parentCollection the {@link Collection} that instigated this download Operation
     * @param dynamicContentDownloadTaskListener the listener to propagate progress for
     * @param downloadManager the {@link DpsDownloadManager} that is ultimately servicing the request
     * @param threadUtils a {@link ThreadUtils} instance necessary to manage the progress listener
     * @param settingsService a {@link SettingsService} necessary to determine WiFi settings
     * @param articleXmlReader a {@link ArticleXmlReader} to parse the article.xml
     * @param folioXmlReader a {@link FolioXmlReader} to parse a legacy article folio xml file
     *
     * @throws IOException if the base operation cannot be created
     */
    public DynamicContentDownloadAndParseOperation(DynamicContent dynamicContent,
                                                   Collection parentCollection,
                                                   FileListDownloadOperation.DownloadTaskProgressListener dynamicContentDownloadTaskListener,
                                                   DpsDownloadManager downloadManager,
                                                   ThreadUtils threadUtils,
                                                   SettingsService settingsService,
                                                   FileUtils fileUtils,
                                                   StreamFactory streamFactory,
                                                   ArticleXmlReader articleXmlReader,
                                                   FolioXmlReader folioXmlReader,
                                                   ArticleViewUtils articleViewUtils) throws IOException
    {
        super(dynamicContent,
                parentCollection,
                dynamicContentDownloadTaskListener,
                downloadManager,
                threadUtils,
                null,
                settingsService,
                true);
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        // This is decided once at construction and controls whether the xml download tasks are
        // created.
        _isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_dynamicContent);
    }

    @Override
    protected void startDownloads() throws IOException
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Initializing full download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

        if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS))
        {
            // This is the situation where we may be resuming a download operation and the
            // asset.xml file had already downloaded on the first pass. In this case, we need to
            // trigger the parse right away as the assets don't need to be downloaded.
            parseArticleAndOverlaysXmlIfNecessary();
        }
        else
        {
            // The started report is sent only on a fresh start. It is skipped on a resume where
            // the pre-downloaded assets are already marked.
            if (null != _loggingService && null != _dynamicContentId)
            {
                UriUtils uriUtils = new UriUtils();
                uriUtils.finishStartedReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
            }

            // We have to start the download of the asset.xml file right away

            DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
            java.util.Collection<Resource> resources = manifest.resources.values();

            if (null != resources)
            {
                // Downloads start in the natural ordering of Resource. PriorityQueue needs
                // Resource to be Comparable.
                PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);
                Resource overlaysXmlResource;
                Resource articleXmlResource;

                // For Jupiter HTML articles no xml tasks are created. Both tasks stay null, and
                // the parse check below passes at once.
                if (!_isJupiterHtmlArticle)
                {
                    // Start the Overlays.xml file download if necessary

                    // Remove overlay xml resource from the queue
                    overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
                    if (null != overlaysXmlResource)
                    {
                        // The xml files are taken out of the queue so the loop below does not
                        // start them twice. They are started before every other resource so the
                        // parse can begin early.
                        prioritizedResources.remove(overlaysXmlResource);
                        _overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true, false);
                    }

                    // Start the Article.xml file download if necessary

                    // Remove article xml resource from the queue
                    articleXmlResource = manifest.resources.get(manifest.indexHRef);
                    if (null != articleXmlResource)
                    {
                        prioritizedResources.remove(articleXmlResource);
                        _articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true, false);
                    }
                }

                // Trigger the parse right away if both asset.xml files are already finished downloading
                parseArticleAndOverlaysXmlIfNecessary();

                // Add the rest of the downloads of the resources to the queue
                for (Resource resource = prioritizedResources.poll(); null != resource; resource = prioritizedResources.poll())
                {
                    // The returned task is not kept. Only the two xml tasks are compared in
                    // onDownloadTaskSuccess.
                    prepareAndStartDownload(resource, true, false);
                }
            }
        }
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

        // Call base class for the initial download kick start
        super.doWork();

        // Only ACTIVE and COMPLETED wait for the parse. Any other state returns without applying a
        // descriptor.
        switch (getState())
        {
            case ACTIVE:
                // fall through
            case COMPLETED:
                if (null != _articleAndOverlaysXmlParseLatch)
                {
                    // This blocks the operation thread until the parse runnable has finished,
                    // successfully or not.
                    _articleAndOverlaysXmlParseLatch.await();
                    if (null != _articleAndOverlaysXmlParseException)
                    {
                        setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
                    }
                    else
                    {
                        if (!_dynamicContent.isParsed())
                        {
                            // A descriptor exists only when a Jupiter or legacy parse ran. It is
                            // applied here on the operation thread, never on the executor thread.
                            if (null != _parsedDescriptor)
                            {
                                // For a download and parse operation, the _dynamicContent may not have been parsed but parse may have been successful. This is because the
                                // _parsedDescriptor has not been successfully applied to the _dynamicContent but we do want to persist the descriptor. This is different
                                // behavior from the download only case
                                _dynamicContent.updateWith(_key, this, _parsedDescriptor, false);
                            }
                            else
                            {
                                // With no exception and no descriptor, nothing was parsed, for
                                // example for an HTML index manifest. Articles are still flagged
                                // as parsed so the xml step counts as done.
                                Article article = (_dynamicContent instanceof Article) ? (Article)_dynamicContent : null;
                                if (null != article)
                                {
                                    article.setArticleAndOverlaysXmlParsed(_key, this, true);
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.cancel();
    }

    @Override
    public boolean pause()
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.pause();
    }

    @Override
    public boolean resume()
    {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() throws Throwable
    {
        // If either part is still unmarked, both are marked and persisted. The success report is
        // sent only when both were already marked.
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML))
        {
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
            _dynamicContent.persist();
        }
        else
        {
            if (null != _loggingService && null != _dynamicContentId)
            {
                UriUtils uriUtils = new UriUtils();
                uriUtils.finishSuccessReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
            }
        }

        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
    }

    @Override
    protected void onOperationFailure()
    {
        final String errorMessage = "Failed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);

        // Only Article and DynamicBanner send a client event. Any other type is only logged
        // locally.
        if (_dynamicContent instanceof Article)
        {
            _loggingService.createLogBuilder()
                    .setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage(errorMessage)
                    .send();
        }
        else if (_dynamicContent instanceof DynamicBanner)
        {
            _loggingService.createLogBuilder()
                    .setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
                    .setMessage(errorMessage)
                    .send();
        }
        else
        {
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        }
    }

    @Override
    public String getThreadDescription()
    {
        return _dynamicContentId;
    }

    /**
     * Starts the parsing of the asset.xml files if necessary. Otherwise, will exit the call silently.
     * If a parse is deemed necessary, one will be scheduled.
     */
    private void parseArticleAndOverlaysXmlIfNecessary()
    {
        // Trigger the parse right away if the asset.xml is already finished downloading
        if (!_dynamicContent.isParsed())
        {
            synchronized(this)
            {
                // At this point, use of the ArticleAndOverlaysXmlParseLatch needs to be single-threaded.
                // Otherwise, two different threads could get past this point of conditional logic and
                // then each have their own latch initiated to trigger another parse.
                if (null == _articleAndOverlaysXmlParseLatch &&
                    (null == _articleXmlDownloadTask ||
                    _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED) &&
                    (null == _overlaysXmlDownloadTask ||
                     _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED))
                {
                    // The latch is never cleared, so at most one parse is scheduled per operation.
                    // Later calls, such as the second xml task succeeding, find it set and do
                    // nothing.
                    _articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
                    // The parse runs on the background executor, so the download callback that
                    // triggered it returns without waiting.
                    _executor.execute(_articleAndOverlaysXmlParseRunnable);
                }
            }
        }
    }

    /**
     * Parses the downloaded asset.xml files.
     *
     * See {@link #_articleAndOverlaysXmlParseRunnable}.
     */
    private void parseArticleAndOverlaysXml() throws Exception
    {
        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();
        if (!_dynamicContent.isParsed())
        {
            // Legacy folio articles are checked first, whatever the manifest says. HTML index
            // manifests get no parse here, so _parsedDescriptor stays null.
            if (_dynamicContent instanceof Article && ((Article) _dynamicContent).isLegacyFolioFormat())
            {
                parseLegacyFolioFormat();
            }
            else if (null == manifest || !manifest.isHtmlIndexType())
            {
                // Only Jupiter format failures send a parse client event. Legacy parse failures
                // reach the runnable without one.
                try
                {
                    parseJupiterArticleFormat();

                }
                catch (Exception e)
                {
                    if (_dynamicContent instanceof Article)
                    {
                        _loggingService.createLogBuilder()
                                .setEntityId(_dynamicContentId)
                                .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                                .setMessage("Error parsing Article or Overlay xml file")
                                .send();
                    }
                    else if (_dynamicContent instanceof DynamicBanner)
                    {
                        _loggingService.createLogBuilder()
                                .setEntityId(_dynamicContentId)
                                .setClientEvent(LoggingService.ClientEvent.DynamicBannerParseError)
                                .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                                .setMessage("Error parsing DynamicBanner or Overlay xml file")
                                .send();
                    }
                    else
                    {
                        DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
                    }

                    // rethrow to bubble up the failure
                    throw e;
                }
            }
        }
    }

    @Override
    protected void onDownloadTaskSuccess(DpsDownloadTask task)
    {
        // Only the two xml tasks can trigger the parse. Completion of any other asset is ignored
        // here.
        if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask)
        {
            // If both asset.xml tasks are COMPLETED, then start the parse
            parseArticleAndOverlaysXmlIfNecessary();
        }
    }

    /**
     * Performs the parse of the asset.xml WITHOUT beginning downloads on the article assets.
     * @throws Exception if unable to parse any of the xml files
     */
    private void parseJupiterArticleFormat() throws Exception
    {
        File root = _dynamicContent.getRoot();

        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _dynamicContentId, root);

        DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

        // For example, a root of "/r" and an indexHRef of "a.xml" give "/r/a.xml".
        File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        File overlaysXmlFile;
        // The overlays xml is optional. Without an href, the reader gets a null overlay stream.
        if (manifest.overlaysHRef == null) {
            overlaysXmlFile = null;
        } else {
            overlaysXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
        }

        InputStream isOverlayXml = null;
        if (null != overlaysXmlFile) {
            isOverlayXml = _streamFactory.createFileInputStream(overlaysXmlFile);
        }

        ArticleDescriptor parsedArticleDesc = _articleXmlReader.readArticleXml((Article)_dynamicContent, isArticleXml, isOverlayXml, root, false);

        // Start from every resource listed in the manifest
        _resources.putAll(manifest.resources);

        // Drop the resources referenced by the parsed tiles and overlays
        removeManifestAssetsFromResourceSet(parsedArticleDesc);

        // Whatever remains is stored as the shared resources of the manifest
        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);

        // Indicate to the vos that the parse of this article and its overlays is complete
        parsedArticleDesc.isParsed = true;

        // Note that we have NOT yet applied the articleDescriptor to the _dynamicContent. We wait until
        // the above Latch signals it is safe to do so.
        _parsedDescriptor = parsedArticleDesc;

        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _dynamicContentId, root);
    }

    /**
     * Performs the parse of the Folio.xml WITHOUT beginning downloads on the article assets.
     * @throws FileNotFoundException if the Folio.xml file cannot be opened
     * @throws ArticleReaderException if unable to parse the Folio.xml file
     */
    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException
    {
        File root = _dynamicContent.getRoot();

        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _dynamicContentId, root);
        // Legacy articles always read a fixed file name at the content root and have no overlays
        // file.
        String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
        File articleXmlFile = _fileUtils.createFile(articleFilePath);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        // Legacy content gets no shared resource list, because _resources is filled only in the
        // Jupiter parse.
        ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);

        // Indicate to the vos that the parse of this article is complete. Note that legacy article
        // do not include an Overlays.xml file
        parsedArticleDesc.isParsed = true;

        // Note that we have NOT yet applied the articleDescriptor to the _dynamicContent. We wait until
        // the above Latch signals it is safe to do so.
        _parsedDescriptor = parsedArticleDesc;

        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed legacy format article parse for article %s at path %s", _dynamicContentId, root);
    }

    /**
     * Removes every asset referenced by the tiles and overlays of the parsed article from the
     * {@link #_resources} HashMap.
     * @param parsedArticleDesc a {@link ArticleDescriptor} from which to read the assets
     */
    private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc)
    {
        // A null tiles or overlays list is skipped.
        if (null != parsedArticleDesc.tiles)
        {
            for (Tile tile : parsedArticleDesc.tiles)
            {
                removeAssetFromResourceSet(tile.browseThumbnail);

                removeAssetFromResourceSet(tile.content);
            }
        }

        if (null != parsedArticleDesc.overlays)
        {
            for (Overlay overlay : parsedArticleDesc.overlays)
            {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /**
     * The walk is recursive because multi-state and scrollable frame overlays hold child overlays.
     * Overlay types not listed here leave the map unchanged.
     */
    private void removeOverlaySourcesFromResourceSet(Overlay overlay)
    {
        if (overlay instanceof ImageOverlay)
        {
            removeAssetFromResourceSet(((ImageOverlay)overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay)overlay).asset);
        }
        else if (overlay instanceof HyperlinkOverlay)
        {
            removeSourceFromResourceSet(((HyperlinkOverlay)overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay)overlay).upStateAssetSource);
        }
        else if (overlay instanceof MultiStateOverlay)
        {
            for (MultiStateOverlay.State mso : ((MultiStateOverlay)overlay).states.values())
            {
                for (Overlay msoChild : mso.children)
                {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        }
        else if (overlay instanceof ButtonOverlay)
        {
            removeAssetFromResourceSet(((ButtonOverlay)overlay).downAsset);
            removeAssetFromResourceSet(((ButtonOverlay)overlay).normalAsset);
            removeAssetFromResourceSet(((ButtonOverlay)overlay).selectedAsset);
        }
        else if (overlay instanceof ScrollableFrameOverlay)
        {
            for (Overlay scrollChild : ((ScrollableFrameOverlay)overlay).children)
            {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        }
        else if (overlay instanceof VideoOverlay)
        {
            removeSourceFromResourceSet(((VideoOverlay)overlay).source);
        }
        else if (overlay instanceof ImageSequenceOverlay)
        {
           removeAssetListFromResourceSet(((ImageSequenceOverlay)overlay).assets);
        }
        else if (overlay instanceof ImagePanOverlay)
        {
          removeAssetFromResourceSet(((ImagePanOverlay)overlay).asset);
        }
        else if (overlay instanceof AudioOverlay)
        {
            AudioOverlay audioOverlay = ((AudioOverlay)overlay);
            removeSourceFromResourceSet(audioOverlay.source);
            removeAssetListFromResourceSet(audioOverlay.pauseAssets);
            removeAssetListFromResourceSet(audioOverlay.playAssets);
        }
    }

    private void removeAssetListFromResourceSet(List<Asset> assets)
    {
        if (null != assets)
        {
            for (Asset a : assets)
            {
                removeSourceFromResourceSet(a.source);
            }
        }
    }

    private void removeAssetFromResourceSet(Asset asset)
    {
        if (null != asset)
        {
            removeSourceFromResourceSet(asset.source);
        }
    }

    /**
     * Removing a missing key does nothing, so a source referenced several times is harmless.
     */
    private void removeSourceFromResourceSet(String source)
    {
        if (null != source)
        {
            // An asset whose "source" matches a key in our _resources map is not a shared resource
            _resources.remove(source);
        }
    }
}
