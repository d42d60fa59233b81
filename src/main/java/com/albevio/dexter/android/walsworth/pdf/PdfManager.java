/*
 * Chooses which PdfLibrary the app uses: getPdfLibrary reads PdfUtils.enableMuPDF on every call
 * and returns one of two process-wide instances. Each instance sits in its own holder class, so it
 * is built from the application context only the first time its branch runs. The other library is
 * never constructed unless the flag selects it.
 */
package com.albevio.dexter.android.walsworth.pdf;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.utils.PdfUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for managing the instance of PdfLibrary that is used.
 *
 */
@Singleton
public class PdfManager
{
    @Inject BackgroundExecutor _backgroundExecutor;

    /**
     * This initializer runs during construction, before injectMembers assigns _backgroundExecutor.
     */
    PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>> _taskScheduler = new PrioritizedTaskScheduler<Integer,ListenableFutureTask<Boolean>> (_backgroundExecutor, 1);

    @Inject
    public PdfManager()
    {
    }

    public PdfLibrary getPdfLibrary()
    {
        if (PdfUtils.enableMuPDF)
        {
            return MuPdfLibraryHolder.muPdfLibraryInstance;
        }
        else
        {
            return TetraPdfLibraryHolder.tetraPdfLibraryInstance;
        }
    }

    /**
     * Class initialization here is lazy and runs once, per the Java language rules.
     */
    private static class MuPdfLibraryHolder
    {
    	public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }

    private static class TetraPdfLibraryHolder
    {
    	public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }
}
