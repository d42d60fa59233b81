// Plain stand-in for the Adobe Reader (Tetra) PDF library (not served by any registry): bare types
// and calls for the unused second PDF path (pdf/Tetra*). There is no native library, so
// JNIInitializer.ensureInit reports failure and the app keeps to the MuPDF path.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
