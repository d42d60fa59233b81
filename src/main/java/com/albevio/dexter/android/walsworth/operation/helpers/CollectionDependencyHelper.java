package com.albevio.dexter.android.walsworth.operation.helpers;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.ContentVisibilityResponse;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.Layout;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ContentDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.ElementsDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LayoutDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.operation.refresh.EntityRefreshOperation;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

/**
 * Performs the download operations necessary to retrieve all dependencies for a Collection.
 * We require a few different requests to download supporting entities and information needed to create Collection objects. These dependencies are:
 *   - Collection layout
 *   - Elements, which contain lists of the content contained within the collection
 *   - Restricted Collection Content Visibility ticket
 *   - First top level entity (entity contained within the elements section of the collection) (TLC only)
 */
@Singleton
public class CollectionDependencyHelper
{       
    // Injected Dependencies
    
    @Inject EntitlementHelper _entitlementHelper;
    @Inject EntitlementService _entitlementService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntityFactory _entityFactory;
    @Inject HttpUtils _httpUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    
    // Public Methods
    
    @Inject
    public CollectionDependencyHelper()
    {
        
    }
    
    /**
     * Performs all network requests and parsing necessary to create complete Collection objects.
     * @param desc - The CollectionDescriptor to be updated
     * @param collection - The reference to the parent Collection, passed along with the elements request
     * @param isTopLevelCollection - whether or not this collection is a top level collection, in which case
     *     its first viewable entity is downloaded as well.
     * @param shouldCheckForContentVisibility - Set to true if a new Content Visibility Ticket should be downloaded
     * @throws Exception - thrown upon network or server-side error.
     */
    public void updateDependencies(final CollectionDescriptor desc, final Collection collection, boolean isTopLevelCollection, boolean shouldCheckForContentVisibility) throws Exception
    {
        // Elements and Layout only need to be requested when they were not already inlined in the descriptor.
        boolean shouldCheckForElementsAndLayout = true;
        
        // When both elements and layout are inlined, no elements or layout request is made. The
        // layout is persisted here on the calling thread, so an SQLException propagates straight
        // out of updateDependencies.
        if (desc.elements != null && desc.layout != null) {
            desc.isShell = false;
            shouldCheckForElementsAndLayout = false;
            
            // Card templates are copied onto the layout descriptor before getOrCreateLayout, so
            // the created layout receives them and is no longer a shell.
            if(desc.cardTemplates != null) {
                // desc carries the cardTemplates, set them on the layout
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell = false;
            }
            
            final Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            layout.persist();
        }
        
        // The count must equal the number of tasks submitted below: 2 for elements plus layout,
        // and 1 for content visibility. With both flags true the count is 3. With both false it is
        // 0, and await returns at once.
        final CountDownLatch latch = new CountDownLatch((shouldCheckForContentVisibility ? 1 : 0) + (shouldCheckForElementsAndLayout ? 2 : 0));
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
        final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<ContentVisibilityResponse>();
        // All tasks share one slot, so if several fail, only the last exception set is thrown.
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();
        
        if (shouldCheckForElementsAndLayout) {
            // This is checked before any task is submitted, so throwing here leaves no background
            // work running.
            if (desc.links == null) {
                throw new Exception("No links in Collection descriptor.");
            }
            
            // A missing "elements" or "layout" link is not an error. That task only counts down
            // and produces no result.
            final LinkDescriptor elementsLink = desc.links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");
            
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
                    
                    try {
                        if (elementsLink != null)
                        {
                            String url = _settingsService.createDeliveryUrl(elementsLink.href);
                            final String mimetype = VersionedEntityMimeTypes.VIEW_ELEMENTS;
                            EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, collection, mimetype);
                            final ResponseBody body = tokenResponse.response.body();
                            
                            try {
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
                                
                                // The request must both succeed and return the VIEW_ELEMENTS
                                // content type. Otherwise the HTTP status code is recorded as the
                                // failure.
                                if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimetype)) {
                                    elementsDesc.set(_entityParser.parseElements(body.byteStream()));
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                }
                                else {
                                    exception.set(new Exception("Elements update failed", new Exception("Invalid Server Response: " + tokenResponse.response.code())));
                                }
                            }
                            finally {
                                // The body is closed in finally so the response is released even
                                // if parsing throws.
                                if (body != null) {
                                    body.close();
                                }
                            }
                        }
                    }
                    catch (IOException | EntityDeliveryServiceParserException | DistributionException e)
                    {
                        exception.set(new Exception("Elements update failed", e));
                    }
                    finally
                    {
                        // Counting down in finally is required. Without it, any failure would
                        // leave latch.await() blocked forever.
                        latch.countDown();
                    }
                }
            });
            
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (layoutLink != null) {
                            // This local desc is a LayoutDescriptor and shadows the
                            // CollectionDescriptor parameter.
                            final LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);
                            final Layout layout = _entityFactory.getOrCreateLayout(desc);
                            
                            try {
                                layout.persist();
                            } 
                            catch (SQLException e) {
                                // A persist failure is recorded, but the shell check and refresh
                                // below still run.
                                exception.set(e);
                            }
                            
                            // The refresh blocks this worker thread until it finishes. Any final
                            // state other than COMPLETED counts as a failure.
                            if (layout.isShell()) {
                                try {
                                    EntityRefreshOperation op = layout.refresh();
                                    op.waitForCompletion();
                                    if (!op.getState().equals(OperationState.COMPLETED)) {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }
                                }
                                catch (InterruptedException e) {
                                    exception.set(new Exception("Layout update was interrupted", e));
                                }
                                catch (OperationException e)
                                {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            }); 
        }
        
        // Request new Content Visibility Ticket for Restricted Collections
        if (shouldCheckForContentVisibility == true) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);
                    try {
                        contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
                    }
                    catch (IOException e)
                    {
                        exception.set(new Exception("Check content visibility failed", e));
                    }
                    finally
                    {
                        latch.countDown();
                    }
                }
            });
        }
        
        // Blocks the caller until every submitted task has counted down. An InterruptedException
        // from await propagates to the caller.
        latch.await();
        
        // Any failure aborts before desc is modified, so its elements and visibility response keep
        // their previous values.
        if (exception.get() != null) {
            throw exception.get();
        }
        
        // All requests are complete; the descriptor can now be updated.
        if (elementsDesc.get() != null) {
            desc.elements = elementsDesc.get();
        }

        // A null response, whether unchecked or from a collection without a restricted map, leaves
        // desc.contentVisibilityResponse unchanged.
        if (contentVisibilityResponse.get() != null) {
            desc.contentVisibilityResponse = contentVisibilityResponse.get();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
        }
        
        // This must run after desc.elements is assigned above, because it reads those elements.
        if (isTopLevelCollection) {
            // Download first top level entity
            updateTLCDependencies(desc);
        }
    }
    
    /**
     * Downloads a new Content Visibility response for the given restricted CollectionDescriptor
     * @param desc - The CollectionDescriptor to be checked
     * @return the Content Visibility response, or null if the collection has no restricted collection map
     * @throws IOException - thrown upon network error
     */
    public ContentVisibilityResponse checkRestrictedContentVisibility(final CollectionDescriptor desc) throws IOException
    {
        // Makes no request when restrictedCollectionMap is null.
        return desc.restrictedCollectionMap != null ? _entitlementService.getContentVisibility(desc.restrictedCollectionMap) : null; 
    }
    
    // Private Methods
    
    /**
     * Downloads the first top level entity    
     * @param desc - The CollectionDescriptor to be updated
     * @throws Exception - thrown when there is no viewable element or the entity update fails
     */
    private void updateTLCDependencies(CollectionDescriptor desc) throws Exception
    {   
        // Null elements and element lists with no article or collection both lead to the exception
        // below.
        final ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
        
        if (cd == null) {
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
        }
        
        final Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
        
        // A null entity, or one that is already populated, needs no refresh and is not treated as
        // an error.
        if (firstViewableEntity != null && firstViewableEntity.isShell()) {
            try {
                EntityRefreshOperation op = firstViewableEntity.refresh();
                op.waitForCompletion();
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    throw new Exception("Failed to update first top level entity");
                }
            } catch (InterruptedException e) {
                throw new Exception("Entity update was interrupted", e);
            } catch (OperationException e) {
                throw new Exception("Entity update didn't start correctly", e);
            }
        }       
    }
    
    /**
     * Gets the first article or collection within the given ElementsDescriptor 
     * @param elementsDescriptor - The ElementsDescriptor to be searched
     * @return ContentDescriptor if one is found, null otherwise
     */
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor)
    {
        if (elementsDescriptor != null) {
            // Element order decides the result: the first article or collection wins, and other
            // descriptor types are skipped.
            for (ContentDescriptor descriptor : elementsDescriptor.elements) {
                if (descriptor instanceof CollectionDescriptor || descriptor instanceof ArticleDescriptor) {
                    return descriptor;
                }
            }
        }
        
        return null;
    }
}
