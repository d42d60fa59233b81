package com.albevio.dexter.android.walsworth.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/**
 * A wrapper exception class for the <code>UnknownHostException</code>,
 * used when logging. It prints the stack trace of the wrapped exception
 * and reports no cause.
 */
class DpsUnknownHostException extends Exception
{
    private final UnknownHostException _exception;

    public DpsUnknownHostException( final UnknownHostException ex )
    {
        // super( ex ) still records the cause internally, but getCause below hides it.
        super( ex );
        this._exception = ex;
    }

    @Override
    public void printStackTrace( final PrintWriter err )
    {
        // The wrapped exception's own trace is printed instead of the wrapper's frames.
        _exception.printStackTrace( err );
    }

    /**
     * Returning null stops Log's cause-chain walk from finding the UnknownHostException.
     */
    @Override
    public Throwable getCause()
    {
        // the wrapped exception is not reported as the cause
        return null;
    }
}
