package com.albevio.dexter.android.walsworth.pdf;

import android.content.Context;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This singleton wrapper class manages the global library resources and the
 * PDF documents that are open.
 * It also provides several other functions such as resource tracking, PDF
 * document resource caching, etc.
 */
public abstract class PdfLibrary
{
    /**
     * These fields are static and shared by every PdfLibrary subclass.
     */
    protected static boolean _initialized = false;
    protected static Context _appContext = null;

    // One single active pdf document may be cached.
    protected static PdfDocument _currentPdf = null;

    // Map of all current PDF documents currently open, as a simple map for now.
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    /**
     * Consumers of this class must never call the constructor directly as it
     * is invoked inside the PdfManager.getPdfLibrary factory method.
     */
    public PdfLibrary(Context context)
    {
        if (context == null)
        {
            // Fails fast, because the context is stored for the library's lifetime.
            throw new NullPointerException("context was null");
        }

        _appContext = context;
        // Each constructor call replaces the shared map, so documents tracked by an earlier
        // library are no longer found.
        _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();

        // Further library initialization for a derived class must be done
        // in the derived class constructor.
    }

    /**
     * Returns a PdfDocument instance for the specified file path.
     * If a PdfDocument already exists with the specified name, it is
     * returned.  Otherwise a new PdfDocument will be constructed for
     * the specified name and returned to the caller.
     * An IllegalArgumentException is thrown if the filePath is invalid.
     * @param filePath path to source PDF file.
     * @return PdfDocument instance.
     */
    public abstract PdfDocument newPdfDocument(String filePath);

    /**
     * Post a runnable instance onto the worker handler.
     * @param runnableObj the runnable instance to post as a message receiver.
     */
    public abstract void postToWorkerThread(Runnable runnableObj);

    /**
     * Release the specified PDF document, meaning decrementing its internal
     * reference count and releasing the object if the reference count reaches
     * zero.
     * @param pdfDoc object whose refCount shall be decremented.
     */
    public synchronized void releasePdfDocument(final PdfDocument pdfDoc)
    {
        // A no-op for a null document. This lets onGetPageBitmap release a _currentPdf that is
        // still null on the first render.
        if (_initialized && (pdfDoc != null))
        {
            // If refCount reaches zero, remove from map and release the document.
            if (pdfDoc.Release() == 0)
            {
                // Closing and removal both run under the library lock, which newPdfDocument also
                // takes, so no caller can fetch the document between the two steps.
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());

                // Close the document.
                pdfDoc.close();

                // Remove instance from the map.
                _pdfDocMap.remove(pdfDoc.getFilePath());
            }
        }
    }

    /**
     * Called by the PdfDocument is about to generate a new page bitmap.
     * This method will perform several housekeeping duties, such as comparing
     * the specified pdfDoc against the current PDF so that resources can be recycled.
     */
    public synchronized void onGetPageBitmap(final PdfDocument pdfDoc)
    {
        // Moves the library's hold from the previous current document to this one. Releasing the
        // old document first can close it: e.g. if A is current with refCount 1, rendering B drops
        // A to 0 and A is closed.
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());

        // Release hold on this PDF.
        releasePdfDocument(_currentPdf);

        // Update document cache.
        _currentPdf = pdfDoc;
        _currentPdf.AddRef();
    }

    /**
     * Log resource information on the PDF library.
     */
    public synchronized void logResourceInformation()
    {
        // Reports only documents still in the map, i.e. those with refCount above zero.
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary: %d pdf documents are currently open.", _pdfDocMap.size());
        for (String key : _pdfDocMap.keySet())
        {
            DpsLog.v(DpsLogCategory.PDF, "PdfLibrary: pdf document is open: %s", key);
        }
    }

    public PdfDocument getCurrentPdf() {
        // Not synchronized; returns null before any render.
        return _currentPdf;
    }
}
