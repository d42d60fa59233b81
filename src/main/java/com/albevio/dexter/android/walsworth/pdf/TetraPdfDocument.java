package com.albevio.dexter.android.walsworth.pdf;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.albevio.dexter.android.walsworth.image.RefCountedBitmap;

/**
 * Tetra/Adobe implementation of PdfDocument.
 */
public class TetraPdfDocument extends PdfDocument
{
    /**
     * One PageView per document, created at construction, before any open.
     */
    private final PageView _pageView = new PageView(this);

    public TetraPdfDocument(TetraPdfLibrary pdfLib, String filePath)
    {
        super(pdfLib, filePath);
    }

    /**
     * The base close clears _renderPending and _opened before the page view closes the document.
     */
    @Override
    public synchronized void close()
    {
        // Issue base-class close logic.
        super.close();

        // Close the document in the page view.
        _pageView.closeDocument();
    }

    /**
     * Send a runnable to the PDF library to be posted on the worker thread.
     * This method requires that _pdfLibrary has been set.
     * @param runnableObj runnable object to execute as a message.
     */
    public void postToWorkerThread(Runnable runnableObj)
    {
        // _pdfLibrary is final and set in the constructor, so this only fires if null was passed
        // in.
        if (_pdfLibrary == null)
        {
            throw new IllegalStateException("_pdfLibrary is null");
        }

        ((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnableObj);
    }

    /**
     * Requests a bitmap of the specified PDF page and zoom level.
     * Asynchronous operation that returns the bitmap object through a callback.
     * If the document is not yet open, it is opened first.
     */
    @Override
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request)
    {
        // A second request before the first completes, is cancelled or closed throws. The flag is
        // cleared by onPageBitmapReady, cancelGetPageBitmap or close.
        if (!_renderPending.compareAndSet(false, true))
        {
            // TODO: if this turns out to be a problem, handle this differently?
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
        else
        {
            // Notify the PdfLibrary specified in the constructor that this document is about
            // to be rendered so that it can reference count the document accordingly.
            _pdfLibrary.onGetPageBitmap(this);

            // _opened becomes true only through onOpened, so until that call every request takes
            // the openDocument path.
            if (!_opened)
            {
                // Document is not open so open it first.
                _pageView.openDocument(request);
            }
            else
            {
                // Document is open, so request the page bitmap.
                _pageView.getPageBitmap(request);
            }
        }
    }

    /**
     * Issue a synchronous request for a bitmap.
     * This feature is not supported in the Tetra implementation.
     * This class will return null.
     */
    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
    {
        // Always null; Tetra documents render only through getPageBitmapAsync.
        return null;
    }

    /**
     * Invoke the PageView cancelGetPageBitmap method if any async render is pending.
     */
    @Override
    public void cancelGetPageBitmap()
    {
        // Atomically set the _renderPending flag to false, and if the prior
        // value was true, invoke PageView.cancelGetPageBitmap.
        if (_renderPending.getAndSet(false))
        {
            // Issue cancel duty to the contained PageView object.
            _pageView.cancelGetPageBitmap();
        }
    }

    /**
     * Trim the PDF page bitmap cache in order to free memory.
     */
    public void trimCache(ARDocViewManager docViewManagerExcluded)
    {
        // Does nothing when there is no library.
        if (_pdfLibrary != null)
        {
            ((TetraPdfLibrary)_pdfLibrary).trimCache(docViewManagerExcluded);
        }
    }

    /**
     * The only place a Tetra document becomes opened.
     */
    public void onOpened()
    {
        _opened = true;
    }

    public PageView getPageView()
    {
        return _pageView;
    }

    /**
     * Returns null rather than an empty array, so callers must null-check.
     */
    @Override
    public LinkInfo[] getPageLinks(int pageNum)
    {
        // Links are not supported for Tetra documents.
        return null;
    }
}
