/*
 * Builds download runnables from an injectable singleton, so the manager gets them through the
 * dependency graph.
 */
package com.albevio.dexter.android.walsworth.downloadmanager;

import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadRunnableFactory
{
   @Inject
   public DpsDownloadRunnableFactory()
   {

   }

   /**
    * Passes every argument straight to the runnable constructor without checking any of them.
    */
   public DpsDownloadRunnable createRunnable(DpsDownloadManager downloadManager, URL from,
            File temp, File to, String md5, List<NameValuePair> headers,
            Entity entity, Collection parentCollection, boolean isThumbnailDownload)
   {
      return new DpsDownloadRunnable(downloadManager, from, temp, to, md5, headers,
               entity, parentCollection, isThumbnailDownload);
   }
}
