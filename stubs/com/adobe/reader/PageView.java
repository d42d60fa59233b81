// Plain stand-in for the Adobe Reader (Tetra) PDF library (not served by any registry): bare types
// and calls for the unused second PDF path (pdf/Tetra*). There is no native library, so
// JNIInitializer.ensureInit reports failure and the app keeps to the MuPDF path.
package com.adobe.reader;

public class PageView {
    public PageView(Object document) {
    }

    public void openDocument(Object request) {
    }

    public void getPageBitmap(Object request) {
    }

    public void cancelGetPageBitmap() {
    }

    public void closeDocument() {
    }
}
