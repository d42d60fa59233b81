/*
 * Converts IOExceptions into DistributionExceptions that carry a viewer error code. It also sorts
 * throwables into download failure categories. Conversion checks first the exception type, then
 * connectivity and then free space, so the order of the checks decides which code wins. Every
 * converted exception has response code -1, so getDownloadFailureType never maps one to
 * AUTHENTICATION. An UNKNOWN_ERROR conversion therefore ends up as OTHER.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

/**
 * Convenience class for Exception related operations.
 *
 */
@Singleton
public class ExceptionUtils
{
    /***  TYPES  **************************************************************************************************************************************************************/
    public enum DownloadFailureType
    {
        NETWORK,
        FULL_DISK,
        AUTHENTICATION,
        OTHER
    }
    
    
    /***  MEMBERS  ************************************************************************************************************************************************************/
    private final NetworkUtils _networkUtils;
    private final FileUtils _fileUtils;
    
    
    /***  CONSTRUCTORS  *******************************************************************************************************************************************************/
    @Inject
    public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils)
    {
        super();
        
        _networkUtils = networkUtils;
        _fileUtils = fileUtils;
    }
    
    
    
    /***  DELEGATE MEMBERS  ***************************************************************************************************************************************************/
    public DistributionException convertIOException(IOException e)
    {
        DistributionException de;
        // These types alone mark a network failure, without querying NetworkUtils or FileUtils.
        if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof InterruptedIOException || e instanceof SSLException)
        {
            // Network-related I/O failures
            de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
        }
        else
        {
            // Otherwise classify the failure by connectivity and available disk space
            if (!_networkUtils.isOnline())
            {
                // Being offline takes precedence: an offline device low on space still reports
                // NETWORK_UNAVAILABLE.
                de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
            }
            else if (_fileUtils.getAvailableSpaceOnSdCard() < 30_000_000L)
            {
                // Compared against whatever getAvailableSpaceOnSdCard returns; a result of
                // 29,999,999 reports not enough space, and 30,000,000 falls through to unknown.
                de = new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "Out of disk space error", e, null, -1);
            }
            else
            {
                // Unknown error
                de = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unknown Error", e, null, -1);
            }
        }
        
        return de;
    }


    /***  PUBLIC MEMBERS  *****************************************************************************************************************************************************/

    /**
     * @param throwable         Throwable to classify.
     * @return                  type of download failure
     */
    public DownloadFailureType getDownloadFailureType(Throwable throwable)
    {
        // Stays OTHER for anything that is not a DistributionException.
        DownloadFailureType downloadFailureType = DownloadFailureType.OTHER;

        if (throwable instanceof DistributionException)
        {
            DistributionException de = (DistributionException) throwable;
            ViewerExceptionCode errorCode = de.getErrorCode();

            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                downloadFailureType = DownloadFailureType.NETWORK;
            }
            else if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD)
            {
                downloadFailureType = DownloadFailureType.FULL_DISK;
            }
            else
            {
                // Consulted only when the error code is neither network nor disk. A
                // DistributionException with UNKNOWN_ERROR and response 403 gives AUTHENTICATION;
                // with -1 it stays OTHER.
                int responseCode = de.getResponseCode();
                if (responseCode == 401 || responseCode == 403)
                {
                    // HTTP 401 unauthorized; HTTP 403 forbidden
                    downloadFailureType = DownloadFailureType.AUTHENTICATION;
                }
            }
        }

        return downloadFailureType;
    }
}
