/*
 * Carries an error code and message, with no cause, for failed operations; the constructor hands
 * both straight to ViewerException.
 */
package com.albevio.dexter.android.walsworth.operation.exceptions;

import com.albevio.dexter.android.walsworth.ViewerException;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;

public class OperationException extends ViewerException
{
    private static final long serialVersionUID = 1L;
    
    public OperationException(final ViewerExceptionCode errorCode, final String msg)
    {
        super(errorCode, msg);
    }
}
