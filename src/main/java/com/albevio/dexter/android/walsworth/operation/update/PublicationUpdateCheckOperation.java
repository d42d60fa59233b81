/*
 * Specializes the entity update check for publications: before a new publication version is
 * created, processDependencies makes sure the top-level collection named in the new descriptor
 * exists and is current.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.CollectionDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.PublicationDescriptor;

@SuppressWarnings("ucd")
public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation {
    private UnversionedReference<Publication> _publication;

    public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity) {
        super(entity);
        _publication = entity;
    }

    /**
     * Receives a PublicationDescriptor; the cast fails for any other descriptor type.
     */
    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        PublicationDescriptor desc = (PublicationDescriptor)newDesc;

        CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
        if (topLevelContentDescriptor == null) {
            // A descriptor without a top-level collection aborts the whole update.
            throw new Exception("No top level collection in the publication descriptor");
        }
        Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
        UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);
        // Work is needed only when the new top-level collection differs from the current
        // publication's.
        if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId())) {
            // A shell collection is refreshed, anything else is checked for update;
            // waitForCompletion blocks, so the collection is ready before the publication is
            // created.
            if (reference.getCurrent().isShell()) {
                reference.getCurrent().refresh().waitForCompletion();
            } else {
                reference.checkForUpdate(true, false).waitForCompletion();
            }
        }
    }
}
