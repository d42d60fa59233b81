/*
 * A caller's handle on one download. It keeps a status and forwards start, pause, resume and
 * cancel to a runnable that other tasks for the same destination may share. Runnable events are
 * passed on to the response: start and progress only while this task is downloading, done always.
 */
package com.albevio.dexter.android.walsworth.downloadmanager;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import java.io.File;

public class DpsDownloadTask
{
   private final DpsDownloadRunnable _taskRunnable;
   private final IDpsDownloadTaskResponse _response;

   /**
    * Written under _statusLock by the control methods, but getStatus and the runnable callbacks
    * read or write it without the lock.
    */
   private DpsDownloadTaskStatus _status;
   private final Object _statusLock = new Object();

   public DpsDownloadTask(DpsDownloadRunnable taskRunnable, IDpsDownloadTaskResponse response)
   {
      _status = DpsDownloadTaskStatus.UNKNOWN;
      _taskRunnable = taskRunnable;
      _taskRunnable.attachTask(this);
      _response = response;
   }

   // file the runnable downloads to
   public File getDownloadToFile()
   {
      return _taskRunnable.getDownloadToFile();
   }

   public DpsDownloadTaskStatus getStatus()
   {
      return _status;
   }

   // public start, pause, resume, cancel
   public void start()
   {
      // Unlike pause and resume, there is no cancelled check here, so start sets a cancelled task
      // back to DOWNLOADING.
      synchronized (_statusLock)
      {
         _status = DpsDownloadTaskStatus.DOWNLOADING;
         _taskRunnable.start(this);
      }
   }

   public void pause()
   {
      synchronized (_statusLock)
      {
         // Only CANCELLED blocks a pause. A SUCCEEDED or FAILED task can still be marked PAUSED.
         if (DpsDownloadTaskStatus.CANCELLED == _status)
         {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
         }
         else
         {
            _status = DpsDownloadTaskStatus.PAUSED;
            _taskRunnable.pause(this);
         }
      }
   }

   public void resume()
   {
      synchronized (_statusLock)
      {
         if (DpsDownloadTaskStatus.CANCELLED == _status)
         {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
         }
         else
         {
            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.resume(this);
         }
      }
   }

   public void cancel()
   {
      synchronized (_statusLock)
      {
         // Repeated cancels reach the runnable only once.
         if (_status != DpsDownloadTaskStatus.CANCELLED)
         {
            _status = DpsDownloadTaskStatus.CANCELLED;
            _taskRunnable.cancel(this);
         }
      }
   }

   /**
    * Only detaches from the runnable and leaves the status as it is.
    */
   public void release()
   {
      _taskRunnable.detachTask(this);
   }

   void onTaskRunnableStarted()
   {
      // Paused or cancelled tasks drop start and progress events, even while another task keeps
      // the shared runnable downloading.
      if (_status == DpsDownloadTaskStatus.DOWNLOADING)
      {
         _response.onTaskStarted(this);
      }
   }

   void onTaskRunnableProgress(long bytesDownloaded, long bytesTotal)
   {
      if (_status == DpsDownloadTaskStatus.DOWNLOADING)
      {
         _response.onTaskProgress(this, bytesDownloaded, bytesTotal);
      }
   }

   void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable error)
   {
      // Overwrites any status, including CANCELLED, with the status the runnable reports.
      _status = status;
      _response.onTaskDone(this, _status, error);
   }


}
