/*
 * Decides when called whether a card gets a prefetch. create reads the card's content element at
 * that moment. For an Article or a Collection it returns the factory's prefetch card list. For any
 * other type it logs the type and returns null. The element name is captured at construction, so
 * log lines and getStringForLogging use that earlier name.
 */
package com.albevio.dexter.android.walsworth.operation.prefetch;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationCreator;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;

/**
 * Creates the operation that prefetches the content of a card whose content element is an
 * Article or a Collection.
 */
public class PrefetchOperationCreator implements OperationCreator {

    private final OperationFactory _operationFactory;

    private final Card _card;

    private final String _cardName;

    public PrefetchOperationCreator(OperationFactory operationFactory, Card card) {
        _operationFactory = operationFactory;
        _card = card;
        // Read once here, so a later change of the card's content element does not change the name
        // used in logging.
        _cardName = _card.getContentElement().getName();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Operation create() {
        ContentElement <?> element = _card.getContentElement();

        Operation operation = null;

        // A Collection is accepted whether or not it is a shell. The prefetch list then chooses
        // which of its stages apply.
        if (element instanceof Article || element instanceof Collection) {
            DpsLog.v(DpsLogCategory.PREFETCH, "Building operation to prefetch card \"%s\"", _cardName);
            operation = _operationFactory.createPrefetchCardOperationsList(_card);
        }
        else {
            DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"", element.getClass().getSimpleName(), _cardName);
        }

        // Returns null for every type other than Article and Collection, so callers must handle a
        // null operation.
        return operation;
    }

    @Override
    public String getStringForLogging() {
        // Returns the content name captured at construction.
        return _cardName;
    }
}
