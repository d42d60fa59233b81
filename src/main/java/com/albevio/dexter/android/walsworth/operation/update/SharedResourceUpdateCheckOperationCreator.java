/*
 * Defers building a shared-resource update check: it keeps the reference and parent collection and
 * asks the OperationFactory for a new operation whenever create is called, exposing the resource
 * id for logging.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationCreator;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;

public class SharedResourceUpdateCheckOperationCreator implements OperationCreator {
    private final UnversionedReference<SharedResource> _reference;
    private final Collection _parentCollection;
    private final String _sharedResourceId;
    private final OperationFactory _operationFactory;

    public SharedResourceUpdateCheckOperationCreator(UnversionedReference<SharedResource> reference, Collection parentCollection, OperationFactory operationFactory) {
        _reference = reference;
        _parentCollection = parentCollection;
        // Read once at construction, so the reference must be non-null here and logging never
        // touches it again.
        _sharedResourceId = _reference.getEntityId();
        _operationFactory = operationFactory;
    }
    @Override
    public Operation create() {
        // Each call delegates to the factory; the creator holds no operation itself.
        return _operationFactory.createSharedResourceUpdateCheckOperation(_reference, _parentCollection);
    }

    @Override
    public String getStringForLogging() {
        // Returns the id captured in the constructor.
        return _sharedResourceId;
    }
}
