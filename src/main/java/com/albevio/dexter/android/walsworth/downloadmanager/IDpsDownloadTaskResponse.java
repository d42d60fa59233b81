/*
 * Callbacks that a download's owner implements. Each one receives the task that raised it.
 */
package com.albevio.dexter.android.walsworth.downloadmanager;

public interface IDpsDownloadTaskResponse
{
   public void onTaskStarted(DpsDownloadTask downloadTask);
   
   /**
    * contentLength is the total byte count the runnable reports alongside the downloaded count.
    */
   public void onTaskProgress(DpsDownloadTask downloadTask, long downloaded, long contentLength);
   
   public void onTaskDone(DpsDownloadTask downloadTask, DpsDownloadTaskStatus status, Throwable error);
   
}
