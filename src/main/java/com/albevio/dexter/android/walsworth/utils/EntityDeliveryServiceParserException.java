/*
 * An exception for stream-parsing failures that writes an error log entry under the PARSING
 * category as it is built. Each constructor logs either the message or the cause, so every
 * instance is logged once even if it is later caught.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

/**
 * Throw the custom Exception/Error when anything goes wrong in EntityDeliveryServiceStreamParser.java.
 *
 */
public class EntityDeliveryServiceParserException extends Exception
{
    private static final long serialVersionUID = 1L;

    public EntityDeliveryServiceParserException(String detailMessage)
    {
        super(detailMessage);
        
        DpsLog.e(DpsLogCategory.PARSING, detailMessage);
    }
    
    
    public EntityDeliveryServiceParserException(Throwable throwable)
    {
        super(throwable);
        
        DpsLog.e(DpsLogCategory.PARSING, throwable);
    }
}
