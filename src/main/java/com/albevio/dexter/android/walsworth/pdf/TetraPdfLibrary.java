package com.albevio.dexter.android.walsworth.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

/**
 * This implementation of PdfLibrary is for Tetra/Adobe PDF.
 */
public class TetraPdfLibrary extends PdfLibrary
{
    /**
     * Static and null when native initialization fails; postToWorkerThread and trimCache then do
     * nothing.
     */
    private static ARViewer _arViewer = null;

    /**
     * Consumers of this class must never call the constructor directly as it
     * is invoked inside the PdfManager.getPdfLibrary factory method.
     */
    public TetraPdfLibrary(Context context)
    {
        super(context);

        // The native init result decides everything. On failure newPdfDocument returns null and
        // releasePdfDocument becomes a no-op.
        _initialized = JNIInitializer.ensureInit( context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");

        if (_initialized)
        {
            // ARApp is initialized before the viewer is created from the same context.
            ARApp.init(_appContext);

            _arViewer = new ARViewer(_appContext, this);
        }
        else
        {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    /**
     * Returns a PdfDocument instance for the specified file path.
     * If a PdfDocument already exists with the specified name, it is
     * returned.  Otherwise a new PdfDocument will be constructed for
     * the specified name and returned to the caller.
     * An IllegalArgumentException is thrown if the filePath is invalid.
     * Null will be returned if the library failed to initialize.
     * @param filePath path to source PDF file.
     * @return PdfDocument instance.
     */
    @Override
    public synchronized PdfDocument newPdfDocument(String filePath)
    {
        PdfDocument pdfDoc;

        // Validate filePath.
        if ((filePath == null) || filePath.isEmpty())
        {
            // The path is validated before the init check, so a bad path throws even when the
            // library failed to load.
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }
        // Return null if the underlying library failed to initialize.
        else if (!_initialized)
        {
            // Return a null PDF doc indicating a failure condition.
            pdfDoc = null;
        }
        else
        {
            // Notify the bitmap pool that a new PDF document is being loaded.
            ARApp.getBitmapPool().onNewPDFDocument();

            // Find this filePath in the document map.
            pdfDoc = _pdfDocMap.get(filePath);
            // The bitmap pool above is notified on every call, even when the document is already
            // cached.
            if (pdfDoc == null)
            {
                // Document was not found in the map so instantiate a new one and add to map.
                // This does not open the underlying PDFdoc!!

                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
                // Creating the document does not open it; opening happens on its first
                // getPageBitmapAsync.
                pdfDoc = new TetraPdfDocument(this, filePath);
                _pdfDocMap.put(filePath, pdfDoc);
            }

            // Add reference to this document for every caller.
            pdfDoc.AddRef();
        }

        // Null only when the library is not initialized, and callers must handle that.
        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj)
    {
        // Forward the runnable to the ARViewer worker thread.
        if (_arViewer != null)
        {
            // Without a viewer the runnable is dropped silently.
            _arViewer.postToWorkerThread(runnableObj);
        }
    }

    /**
     * Invoke the ARViewer trimCache method.
     * Can be called to free up memory for other uses.
     */
    public synchronized void trimCache(ARDocViewManager docViewManagerExcluded)
    {
        if (_arViewer != null)
        {
            _arViewer.trimCache(docViewManagerExcluded);
        }
    }
}
