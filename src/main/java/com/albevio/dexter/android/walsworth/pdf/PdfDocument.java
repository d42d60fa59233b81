package com.albevio.dexter.android.walsworth.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.IPdfDocumentAdviseSink;
import com.albevio.dexter.android.walsworth.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread-safe base class for the MuPDF/Tetra document.
 * Page rendering is done either synchronously or asynchronously as defined
 * by declarations in the derived class.
 */
public abstract class PdfDocument
{
    protected final String _filePath;
    /**
     * Counts holders from newPdfDocument plus the library's current-document hold. Reaching zero
     * through releasePdfDocument closes the document.
     */
    protected int _refCount = 0;
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
    protected final PdfLibrary _pdfLibrary;
    /**
     * Allows at most one render at a time. It is set by compareAndSet when a render starts and
     * cleared on completion, cancel or close.
     */
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    /**
     * volatile so isOpened and getPageBitmapSync see changes without taking the lock.
     */
    protected volatile boolean _opened = false;
    protected LinkInfo _linkInfo[] = null;

    public PdfDocument(PdfLibrary pdfLibrary, String filePath)
    {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    /**
     * AddRef increments the reference variable by one.
     */
    public synchronized void AddRef()
    {
        _refCount++;
    }

    /**
     * Release decrements the reference variable by one.
     * Returns the resultant reference count.
     * Throws an exception if _refcount is <= zero.
     * @return resultant refCount.
     */
    public synchronized int Release()
    {
        int resultRefCount;

        // Decrement.
        if (_refCount <= 0)
        {
            // Releasing more times than references were added throws instead of driving the count
            // negative.
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }
        else
        {
            _refCount--;
            // A result of zero tells the library to close the document and drop it from its map.
            resultRefCount = _refCount;
        }

        return resultRefCount;
    }

    /**
     * Attach to this instance a PageView object (i.e. an IPdfDocumentAdviseSink)
     * that is displaying this PdfDocument.
     * @param sink destination interface pointer.
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink sink)
    {
        // A null sink is ignored.
        if (sink != null)
        {
            // Duplicates are skipped, so each sink gets one callback per event.
            if (!_sinkList.contains(sink))
            {
                _sinkList.add(sink);
            }
        }
    }

    /**
     * Detach from this instance a PageView object (i.e. an IPdfDocumentAdviseSink)
     * that is displaying this PdfDocument.
     * @param sink destination interface pointer.
     */
    public synchronized void detachSink(IPdfDocumentAdviseSink sink)
    {
        if (sink != null)
        {
            // Detaching a null or unattached sink is a no-op.
            if (_sinkList.contains(sink))
            {
                _sinkList.remove(sink);
            }
        }
    }

    /**
     * Open the PDF document.
     * This base class method does nothing.
     * To be optionally implemented in the derived class.
     */
    public boolean open()
    {
        // The default reports success without doing anything.
        return true;
    }

    /**
     * @return true if this PdfDocument is open, false if not.
     */
    public boolean isOpened()
    {
        return _opened;
    }

    /**
     * Close the document.
     * This base class method can be overriden in the derived class.
     */
    public synchronized void close()
    {
        // Atomically set the _renderPending flag to false.
        // This will help abort this class if a render is in progress.
        _renderPending.set(false);
        // _renderPending is cleared first, then _opened, so a sync render arriving after close
        // returns null.
        _opened = false;
    }

    /**
     * @return the file path specified in the constructor.
     */
    public String getFilePath()
    {
        return _filePath;
    }

    /**
     * This method is called by the derived class when the render worker thread
     * has finished rendering the page.
     * @param status indicates the success or failure of the render operation.
     * @param pageNum the requested pageNum.
     * @param resultBitmap Bitmap instance for the resultant bitmap.
     * @param cropBox new crop box for this page based on the page bitmap.
     */
    public void onPageBitmapReady(int status, int pageNum, Bitmap resultBitmap, Rect cropBox)
    {
        // Atomically set this document's state variable indicating no render is pending.
        // Atomic change is required due to race with render worker thread.
        _renderPending.set(false);

        // Make a copy of the sink list that is immune to state changes,
        // such as a caller detaching a sink while we are processing the list.
        final List<IPdfDocumentAdviseSink> sinkListCopy;

        // Localize this block to the pdf doc object lock.
        synchronized (this)
        {
            // Make a copy of the sink list that is immune to state changes,
            // such as a caller detaching a sink while we are processing the list.
            sinkListCopy = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }

        // Inform all the attached consumers about the external event.
        // This block is de-localized (unsynchronized), and works on the sinkListCopy.
        // We keep the notification outside the synchronized block to avoid deadlocks.
        for (IPdfDocumentAdviseSink sink : sinkListCopy)
        {
            // Callbacks run on the calling thread, outside the lock. A sink detached after the
            // copy was taken may still receive this callback.
            sink.onPageBitmapReady(status, pageNum, resultBitmap, cropBox);
        }
    }

    /**
     * Returns a Bitmap instance containing the specified PDF page and zoom level.
     * This method executes synchronously and returns the Bitmap instance.
     * To be implemented in the derived class.
     * @param request encapsulates the page bitmap request parameters.
     * @return result bitmap object, or null if this method is not implemented.
     */
    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);

    /**
     * Returns a Bitmap instance containing the specified PDF page and zoom level.
     * Asynchronous operation that returns the bitmap object through a callback.
     * To be implemented in the derived class.
     * @param request encapsulates the page bitmap request parameters.
     */
    public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);

    /**
     * Called to cancel a request for a PDF page bitmap that was invoked by
     * getPageBitmapAsync.
     * This method will only be called for asynchronous requests that have not
     * yet returned.
     * This method is tasked to set the member variable indicating an async
     * request is pending for this document to false.
     * To be implemented in the derived class.
     */
    public abstract void cancelGetPageBitmap();

    /**
     * @param pageNum the page number of the requested page.
     * @return the LinkInfo array for the page.
     */
    public abstract LinkInfo[] getPageLinks(int pageNum);
}
