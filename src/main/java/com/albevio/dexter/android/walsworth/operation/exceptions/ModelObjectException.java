/*
 * Reports failures around model objects as a ViewerException, passing code, message and cause
 * straight to the base class, and localizes only the search-with-no-results case.
 */
package com.albevio.dexter.android.walsworth.operation.exceptions;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.ViewerException;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;

public class ModelObjectException extends ViewerException
{
    private static final long serialVersionUID = 1L;
    
    public ModelObjectException(final ViewerExceptionCode code, final String detailMessage, final Throwable throwable)
    {
        super(code, detailMessage, throwable);
    }
    
    @Override
    public String getUserFacingErrorMessage()
    {
        // This English literal is returned for every code except SEARCH_COLLECTION_NO_RESULTS,
        // because the default branch leaves it unchanged.
        String result = "Unknown Model Object Exception";
        
        switch (this.getErrorCode())
        {
            case SEARCH_COLLECTION_NO_RESULTS:
                result = MainApplication.getResourceString(R.string.no_results_found);
                break;
            default:
                break;
        }
        
        return result;
    }
}
