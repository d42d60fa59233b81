package com.albevio.dexter.android.walsworth.pdf;

import android.content.Context;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.BitmapPool;

import javax.inject.Inject;

/**
 * This singleton wrapper class manages the global library resources and the
 * PDF documents that are open.
 */
public class MuPdfLibrary extends PdfLibrary
{
    /**
     * Static field filled by MuPdfLibrary$$StaticInjection. It must be injected before documents
     * are created, or they receive a null pool.
     */
    @Inject
    static BitmapPool _bitmapPool;

    // A single worker thread.
    private static MuPdfWorkerThread _workerThread = null;

    /**
     * Consumers of this class must never call the constructor directly as it
     * is invoked inside the PdfManager.getPdfLibrary factory method.
     */
    public MuPdfLibrary(Context context)
    {
        super(context);

        // No initilization needed for MuPDF.
        _initialized = true;

        // Instantiate and start worker thread.
        final Object readySignal = new Object();
        // The constructor blocks until the worker's Handler exists, because post drops runnables
        // while it is null.
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();
        synchronized (readySignal)
        {
            // An interrupt ends the wait early, and the worker may not be ready yet.
            try
            {
                // The loop covers spurious wakeups and a notify that happens before this thread
                // starts waiting.
                while (!_workerThread.isReady())
                {
                    readySignal.wait();
                }
            }
            catch (InterruptedException e)
            {
                // no action required.
            }
        }
    }

    /**
     * Returns a MuPdfDocument instance for the specified file path.
     * If a MuPdfDocument already exists with the specified name, it is
     * returned.  Otherwise a new MuPdfDocument will be constructed for
     * the specified name and returned to the caller.
     * An IllegalArgumentException is thrown if the filePath is invalid.
     * @param filePath path to source PDF file.
     * @return MuPdfDocument instance.
     */
    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath)
    {
        MuPdfDocument pdfDoc;

        // Validate filePath.
        if ((filePath == null) || filePath.isEmpty())
        {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // Find this filePath in the document map.
        pdfDoc = (MuPdfDocument) _pdfDocMap.get(filePath);
        if (pdfDoc == null)
        {
            // Document was not found in the map so instantiate a new one and add to map.
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            // Construction may leave the document unopened; it is cached and returned anyway.
            pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }

        // Add reference to this document for every caller.
        pdfDoc.AddRef();

        // Every call adds a reference, so each call must be matched by one releasePdfDocument.
        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj)
    {
        _workerThread.post(runnableObj);
    }

}
