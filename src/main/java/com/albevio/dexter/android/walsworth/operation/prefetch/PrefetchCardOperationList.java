/*
 * Prepares a card for display in three ordered steps and, on success, schedules a shared-resource
 * update check. The stages share state through fields. Stage 1's check sets _cardElementName and
 * _isShellCollection, stage 2's check reads _isShellCollection, and stage 3's check sets
 * _visibleChildCollectionElement for its own submitOperation. For this to work, the items must be
 * checked in array order and each check must run before its submit. triggerCompletion then picks
 * the collection that holds the visible content and requests a
 * COLLECTION_SHARED_RESOURCE_UPDATE_CHECK on it through the operation manager.
 */
package com.albevio.dexter.android.walsworth.operation.prefetch;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.DynamicContentSharedResource;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;
import com.albevio.dexter.android.walsworth.operation.OperationList;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.OperationTaskType;
import com.albevio.dexter.android.walsworth.operation.exceptions.OperationException;
import com.albevio.dexter.android.walsworth.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

/**
 * This OperationList prefetches what is needed to show a card.
 * 
 * Stage 1: if the card's content is a shell Collection, refresh it.
 * 
 * Stage 2: if the Collection is a shell or opens to content, refresh its offers.
 *   
 * Stage 3: for the initially visible child element, update and download the Article and the
 * manifests of its shared resources if they are missing, or refresh it if it is a shell.
 * 
 */
public class PrefetchCardOperationList extends OperationList {

    private final OperationFactory _operationFactory;

    private final Card _card;

    /**
     * Holds the value of hashCode() taken at construction. It prefixes every log line, so messages
     * from one list can be grouped together.
     */
    private final int _hashCode;

    /** We populate these members while we are running; see the getItems() method below */
    private boolean _isShellCollection = false;
    /**
     * Stays null until stage 3's check runs. It remains null when the leading chunk is missing or
     * empty.
     */
    private CollectionElement _visibleChildCollectionElement = null;
    /**
     * Later stages' log lines read this value, so they print null if stage 1's check has not run.
     */
    private String _cardElementName = null;

    public PrefetchCardOperationList(Card card, OperationFactory operationFactory) {
        _card = card;
        _operationFactory = operationFactory;
        // Apart from storing the arguments, this hash code is the only thing computed up front.
        // Everything about the card is read later, when the stages run.
        _hashCode = hashCode();
    }

    @Override
    protected OperationListItem[] getItems() {

        // Refreshes the card's content only when it is a shell Collection. An Article, or a
        // Collection that is not a shell, is logged and skipped.
        OperationListItem stage1Refresh = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                boolean needsToPerformOperation = false;

                ContentElement element = _card.getContentElement();
                // Recorded here because the log messages of stages 2 and 3 rely on this name.
                _cardElementName = element.getName();
                if (element instanceof Collection) {
                    // Example: for a shell Collection this is true, so stage 1 refreshes it and
                    // stage 2 will also refresh offers, whatever its open-to mode.
                    _isShellCollection = element.isShell();

                    if (_isShellCollection) {
                        needsToPerformOperation = true;
                    }
                    else {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.", _hashCode, _cardElementName);
                    }
                }
                else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.", _hashCode, _cardElementName, element.getClass().getSimpleName());
                }

                return needsToPerformOperation;
            }

            @SuppressWarnings("rawtypes")
            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"", _hashCode, _cardElementName, _cardElementName);
                // Reads the content element again rather than reusing the one seen by the check,
                // and returns the operation that refresh produces.
                return _card.getContentElement().refresh();
            }
        };

        OperationListItem stage2CollectionOffers = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // _isShellCollection comes from stage 1, so a shell Collection gets its offers
                // refreshed even before its open-to mode is looked at.
                if (_isShellCollection) {
                    return true;
                }

                ContentElement element = _card.getContentElement();
                // Anything that is not a Collection counts as not opening to content. For example,
                // an Article card yields false here and skips this stage.
                boolean isOpenToContent = (element instanceof Collection ? ((Collection) element).getOpenTo() == Collection.OpenTo.CONTENT_VIEW : false);

                if (isOpenToContent) {
                    return true;
                }
                else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.", _hashCode, _cardElementName);
                }

                return false;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                ContentElement <?> element = _card.getContentElement();
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"", _hashCode, _cardElementName, element.getName());
                // refreshOffers is called on the card's current content element. For a non-shell
                // Collection, that is the one found to open to content.
                return element.refreshOffers();
            }
        };

        OperationListItem stage3VisibleChildElement = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                ContentElement cardContentElement = _card.getContentElement();

                // If the collection opens to content, the _visibleChildCollectionElement is the
                // first viewable item in the Collection. Otherwise it is the card's own collection element.
                if (cardContentElement instanceof Collection) {
                    Collection collection = (Collection) cardContentElement;
                    // CONTENT_VIEW means the first viewable element of the leading chunk is what
                    // appears first. Any other mode falls back to the card's own collection
                    // element.
                    if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                        ISignalingPagedChunk leadingChunk = collection.getLeadingChunk();
                        // A missing or empty leading chunk leaves the field null, so this check
                        // logs that there is no visible element and returns false.
                        _visibleChildCollectionElement = (leadingChunk == null || leadingChunk.isEmpty() ? null : leadingChunk.getViewableElement(0));
                    }
                    else {
                        _visibleChildCollectionElement = _card.getCollectionElement();
                    }
                }
                else {
                    // A card whose content is not a Collection, such as an Article card, is judged
                    // by its own collection element.
                    _visibleChildCollectionElement = _card.getCollectionElement();
                }

                // Now see if the collection element we care about is an article or not.
                if (_visibleChildCollectionElement != null) {
                    ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();
                    if (visibleChildContentElement instanceof Article) {
                        Article article = (Article) visibleChildContentElement;
                        boolean needsToPerformOperation = true;
                        // Skip doing anything if the manifest and all shared resource manifests are already there.
                        if (!article.isShell() && article.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) && article.getManifest() != null) {
                            // This is reached only for a non-shell article whose MANIFEST_XML part
                            // is downloaded and whose manifest is non-null. Otherwise the answer
                            // stays true.
                            boolean manifestJsonsAreAvailable = true;
                            for (DynamicContentSharedResource dynamicContentSharedResource : article.getSharedResources()) {
                                // The latest version of each shared resource is the one that gets
                                // checked.
                                SharedResource sharedResource = dynamicContentSharedResource.getSharedResource().getLatest();
                                // A resource passes only when its manifest JSON is non-null and
                                // its JSON part is downloaded. The first resource that fails ends
                                // the loop.
                                if (sharedResource.getManifestJson() != null && sharedResource.isDownloaded(SharedResource.DownloadPart.JSON)) {
                                    // this one is fine, keep checking
                                }
                                else {
                                    manifestJsonsAreAvailable = false;
                                    break;
                                }
                            }

                            // Example: if the second of two resources lacks its JSON download, the
                            // flag is false and the work is needed. An article with no shared
                            // resources keeps the flag true, so nothing is done.
                            needsToPerformOperation = !manifestJsonsAreAvailable;
                        }

                        if (!needsToPerformOperation) {
                            DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"", _hashCode, _cardElementName, article.getName());
                        }

                        return needsToPerformOperation;
                    }
                    else if (!visibleChildContentElement.isShell()) {
                        // A non-shell element that is not an Article is logged here, and control
                        // falls through to return false.
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.", _hashCode, _cardElementName, visibleChildContentElement.getClass().getSimpleName(), visibleChildContentElement.getName());
                    }
                    else {
                        // A shell element that is not an Article, such as a shell Collection, is
                        // refreshed by this stage's submitOperation.
                        return true;
                    }
                }
                else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.", _hashCode, _cardElementName);
                }

                return false;
            }

            @SuppressWarnings("rawtypes")
            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException {
                // Only valid after this stage's check has returned true, which guarantees that the
                // field was set to a non-null element.
                ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();
                Operation op;

                if (visibleChildContentElement instanceof Article) {
                    Article article = (Article) _visibleChildCollectionElement.getContentElement();
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"", _hashCode, _cardElementName, article.getName());
                    // Passes the element's own collection together with the element and the
                    // article, so the update and download run in that collection's context.
                    op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(), _visibleChildCollectionElement, article, true);
                }
                else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".", _hashCode, _cardElementName, visibleChildContentElement.getName());
                    op = visibleChildContentElement.refresh();
                }
                // The operation is resumed before it is returned, so it is already running when
                // the list receives it.
                op.resume();
                return op;
            }
        };

        // The array order is the stage order, and the later stages depend on fields that the
        // earlier checks write.
        return new OperationListItem[] {
                stage1Refresh,
                stage2CollectionOffers,
                stage3VisibleChildElement };
    }

    /**
     * When the list has completed, request a shared resource update check of the Collection
     * that holds the card's visible content.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void triggerCompletion() throws OperationException {
        // The superclass runs first, so getState reflects the list's final state before it is
        // tested.
        super.triggerCompletion();

        // Only a COMPLETED list triggers the check. Every other final state skips it.
        if (getState() == OperationState.COMPLETED) {
            Collection collection;
            ContentElement cardContentElement = _card.getContentElement();
            // Uses the same choice as stage 3: a Collection that opens to content is used itself,
            // and anything else resolves to the collection of the card's collection element.
            if (cardContentElement instanceof Collection && ((Collection) cardContentElement).getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                collection = (Collection) cardContentElement;
            }
            else {
                collection = _card.getCollectionElement().getCollection();
            }

            if (collection != null) {
                // A creator is passed rather than a built operation, keyed by task type and
                // collection, so the operation manager decides when the check is built.
                _operationManager.requestOperation(OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK, collection, new CollectionSharedResourceUpdateCheckOperationCreator(collection, _operationFactory), false);
            }
        }
    }
}
