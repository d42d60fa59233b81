// Plain stand-in for the Adobe Reader (Tetra) PDF library (not served by any registry): bare types
// and calls for the unused second PDF path (pdf/Tetra*). There is no native library, so
// JNIInitializer.ensureInit reports failure and the app keeps to the MuPDF path.
package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

public final class ARApp {
    // The app's module lists ARApp for static injection, which needs one static @Inject field.
    @Inject static Context _appContext;

    private static final ARBitmapPool BITMAP_POOL = new ARBitmapPool();

    private ARApp() {
    }

    public static void init(Context context) {
    }

    public static ARBitmapPool getBitmapPool() {
        return BITMAP_POOL;
    }
}
