// Plain stand-in for the Adobe Reader (Tetra) PDF library (not served by any registry): bare types
// and calls for the unused second PDF path (pdf/Tetra*). There is no native library, so
// JNIInitializer.ensureInit reports failure and the app keeps to the MuPDF path.
package com.adobe.reader;

public final class JNIInitializer {
    private JNIInitializer() {
    }

    /** Loads the native library at libraryPath; there is none here, so always false. */
    public static boolean ensureInit(String libraryPath) {
        return false;
    }
}
