/*
 * Describes a failed content-delivery request as a ViewerException that also keeps the request URL
 * and HTTP response code, and turns its error code into a localized message for the user. The
 * constructor folds the URL and code into the detail message and also stores them for the getters.
 */
package com.albevio.dexter.android.walsworth.operation.exceptions;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.ViewerException;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;

public class DistributionException extends ViewerException
{
    private static final long serialVersionUID = 1L;
    
    private final String _url;
    private final int _responseCode;
    
    public DistributionException(final ViewerExceptionCode code, final String detailMessage, final Throwable throwable, final String url, final int responseCode)
    {
        // For a null url and responseCode 404, the text appended right after detailMessage is
        // "URL: Unknown, ResponseCode: 404".
        super(code, detailMessage + "URL: " + (url == null ? "Unknown" : url) + ", ResponseCode: " + responseCode, throwable);
        
        _url = url;
        _responseCode = responseCode;
    }
    
    public String getUrl()
    {
        return _url;
    }
    
    public int getResponseCode()
    {
        return _responseCode;
    }
    
    @Override
    public String getUserFacingErrorMessage()
    {
        String result;
        
        // Only three error codes get specific resource strings; every other code falls to the
        // generic issue-list message.
        switch (this.getErrorCode())
        {
            case NOT_FOUND:
                result = MainApplication.getResourceString(R.string.content_not_found);
                break;
            case BAD_RESPONSE:
                result = MainApplication.getResourceString(R.string.download_failed);
                break;
            case INVALID_TICKET:
                result = MainApplication.getResourceString(R.string.update_error_invalid_ticket);
                break;
            default:
                result = MainApplication.getResourceString(R.string.update_error_issue_list);
                break;
        }
        
        return result;
    }
}
