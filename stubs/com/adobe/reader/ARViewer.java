// Plain stand-in for the Adobe Reader (Tetra) PDF library (not served by any registry): bare types
// and calls for the unused second PDF path (pdf/Tetra*). There is no native library, so
// JNIInitializer.ensureInit reports failure and the app keeps to the MuPDF path.
package com.adobe.reader;

import android.content.Context;

public class ARViewer {
    public ARViewer(Context context, Object pdfLibrary) {
    }

    public void postToWorkerThread(Runnable runnable) {
    }

    public void trimCache(ARDocViewManager docViewManagerExcluded) {
    }
}
