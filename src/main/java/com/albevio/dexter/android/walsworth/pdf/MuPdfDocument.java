package com.albevio.dexter.android.walsworth.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPDFCore;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.BitmapPool;
import com.albevio.dexter.android.walsworth.image.RefCountedBitmap;

/**
 * Thread-safe singular instance of the MuPDF document.
 * Closing of the underlying MuPDF document is done on MuPdfWorkerThread.
 */
public class MuPdfDocument extends PdfDocument
{
    private MuPDFCore _muPdfCore = null;
    private int _numPages = 0;
    private LinkInfo _linkInfos[][] = null;
    private final BitmapPool _bitmapPool;

    /**
     * Consumers of this class must never call the constructor directly as it
     * is invoked inside the PdfLibrary.newPdfDocument factory method.
     */
    public MuPdfDocument(MuPdfLibrary pdfLib, BitmapPool bitmapPool, String filePath)
    {
        super(pdfLib, filePath);
        _bitmapPool = bitmapPool;

        try
        {
            // Open and initialize the MuPDFCore stuff.
            _muPdfCore = new MuPDFCore(null, filePath);
            // The page count sizes the link table built below. A file with zero pages still ends
            // up opened, but it is logged as invalid.
            _numPages = _muPdfCore.countPages();

            // Links for every page are read once, up front. getPageLinks then never calls into
            // MuPDFCore and still answers after closeInternal has destroyed the core.
            _linkInfos = new LinkInfo[_numPages][];
            for (int i=0; i<_numPages; i++)
            {
                _linkInfos[i] = _muPdfCore.getPageLinks(i);
            }

            _opened = true;
        }
        catch (Exception e)
        {
            // Any exception while opening or reading links leaves the document not opened, so
            // getPageBitmapSync returns null for it.
            _opened = false;
        }

        if (!_opened || (_numPages == 0))
        {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    /**
     * Close the MuPDF document if all callers have called Release as this is
     * a reference-counted singleton.
     */
    @Override
    public synchronized void close()
    {
        // The base close clears _opened and _renderPending before the native close is queued, so
        // new sync renders return null from then on.
        super.close();

        // post close-document duty to the background thread.
        _pdfLibrary.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the MuPDF worker thread, so the core is destroyed off the caller's
                // thread.
                closeInternal();
            }
        });
    }

    /**
     * MuPdfDocument does not implement this.
     */
    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest request) {}

    /**
     * Renders srcRect of the page at zoomLevel into a pooled ARGB_8888 bitmap. Only one render per
     * document may be in flight, and a concurrent call throws. Returns null when not opened, when
     * the pool has no bitmap, or when the thread was interrupted; the caller owns the returned
     * reference.
     */
    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
    {
        RefCountedBitmap refBitmap;

        if (!_opened)
        {
            refBitmap = null;
        }
        else if (!_renderPending.compareAndSet(false, true))
        {
            // TODO: if this turns out to be a problem, handle this differently?
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
        else
        {
            // Notify the MuPDF library that this document is about to be rendered
            // so that it can reference count the document accordingly.
            _pdfLibrary.onGetPageBitmap(this);

            // The bitmap covers only srcRect, not the whole zoomed page.
            final Dimension reqBitmapSize = new Dimension(request.srcRect.width(), request.srcRect.height());

            try
            {
                refBitmap = _bitmapPool.getBitmap(reqBitmapSize, Bitmap.Config.ARGB_8888, false);
                if (refBitmap != null)
                {                
                    // Full page size at this zoom, e.g. a declared 612x792 page at zoom 1.5 gives
                    // 918x1188. drawPage draws the srcRect window out of that page.
                    final int pageW = (int)Math.round(request.declaredSize.width * request.zoomLevel);
                    final int pageH = (int)Math.round(request.declaredSize.height * request.zoomLevel);
                    _muPdfCore.drawPage(refBitmap.getBitmap(), request.pageNum, pageW, pageH, request.srcRect.left, request.srcRect.top, request.srcRect.width(), request.srcRect.height(), request.isOverlay);

                    // Thread.interrupted also clears the interrupt flag. An interrupt during
                    // drawing discards the result and releases the bitmap reference.
                    if (Thread.interrupted())
                    {
                        refBitmap.release();
                        refBitmap = null;
                    }
                }
            }
            catch (OutOfMemoryError e)
            {
                throw e;
            }
            finally
            {
                // Cleared on every exit, including exceptions, so later requests are not rejected
                // as still pending.
                _renderPending.set(false);
            }
        }

        return refBitmap;
    }

    /**
     * Set _renderPending to false.
     */
    @Override
    public void cancelGetPageBitmap()
    {
        // Atomically set this document's state variable indicating no render is pending.
        // Atomic change is required due to race with render worker thread.
        _renderPending.set(false);
    }

    @Override
    public LinkInfo[] getPageLinks(int pageNum)
    {
        // pageNum must lie in 0..pageCount-1.
        return _linkInfos[pageNum];
    }

    /******************
     * Private methods
     ******************/

    /**
     * Must only be called by Close.
     */
    private void closeInternal()
    {
        // The null check makes a repeated close a no-op.
        if (_muPdfCore != null)
        {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
