package com.albevio.dexter.android.walsworth.downloadmanager;

import android.util.Base64;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.utils.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one URL to a temp file, checks its md5 and moves it to its destination. Several
 * DpsDownloadTasks may share one runnable (one per destination, see DpsDownloadManager); each gets
 * the started, progress and done callbacks. The runnable runs on the manager's pool: start and
 * resume submit it, pause stops it once no attached task still downloads, cancel drops it once
 * every attached task is cancelled. A paused download goes on from the bytes of its temp file
 * when the server answers a range request.
 */
public class DpsDownloadRunnable implements Runnable
{
   private enum State
   {
      IDLE, QUEUED, RUNNING, PAUSED, SUCCEEDED, FAILED, CANCELLED
   }

   private static final int BUFFER_SIZE = 16 * 1024;

   @Inject
   OkHttpClient _httpClient;
   @Inject
   EntitlementHelper _entitlementHelper;

   private final DpsDownloadManager _downloadManager;
   private final URL _from;
   private final File _temp;
   private final File _to;
   private final String _md5;
   private final List<NameValuePair> _headers;
   private final Entity _entity;
   private final Collection _parentCollection;
   private final boolean _isThumbnailDownload;

   private final List<DpsDownloadTask> _tasks = new CopyOnWriteArrayList<DpsDownloadTask>();

   private State _state = State.IDLE;
   private Thread _thread = null;

   public DpsDownloadRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String md5,
            List<NameValuePair> headers, Entity entity, Collection parentCollection, boolean isThumbnailDownload)
   {
      this(downloadManager, from, temp, to, md5, headers, entity, parentCollection, isThumbnailDownload, null, null);

      // get dependency injected members
      MainApplication.getApplication().getApplicationGraph().inject(this);
   }

   /**
    * Takes its client and entitlement helper as given, without the application graph.
    */
   DpsDownloadRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String md5,
            List<NameValuePair> headers, Entity entity, Collection parentCollection, boolean isThumbnailDownload,
            OkHttpClient httpClient, EntitlementHelper entitlementHelper)
   {
      _downloadManager = downloadManager;
      _from = from;
      _temp = temp;
      _to = to;
      _md5 = md5;
      _headers = headers;
      _entity = entity;
      _parentCollection = parentCollection;
      _isThumbnailDownload = isThumbnailDownload;
      _httpClient = httpClient;
      _entitlementHelper = entitlementHelper;
   }

   public File getDownloadToFile()
   {
      return _to;
   }

   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   // Task control
   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

   void attachTask(DpsDownloadTask task)
   {
      if (!_tasks.contains(task))
      {
         _tasks.add(task);
      }
   }

   /**
    * When the last task lets go, the runnable leaves the manager (and stops if it still runs).
    */
   void detachTask(DpsDownloadTask task)
   {
      boolean last;
      synchronized (this)
      {
         _tasks.remove(task);
         last = _tasks.isEmpty();
      }
      if (last)
      {
         _downloadManager.cancelTaskRunnable(this);
      }
   }

   void start(DpsDownloadTask task)
   {
      submitFor(task);
   }

   void resume(DpsDownloadTask task)
   {
      submitFor(task);
   }

   /**
    * A finished download answers the task at once; a running one tells it that it started; else
    * the runnable goes (back) on the manager's pool.
    */
   private void submitFor(DpsDownloadTask task)
   {
      attachTask(task);

      State state;
      synchronized (this)
      {
         state = _state;
         if (state == State.SUCCEEDED && !_to.exists())
         {
            state = State.IDLE;
         }
         if (state != State.SUCCEEDED && state != State.RUNNING && state != State.QUEUED)
         {
            _state = State.QUEUED;
         }
      }

      switch (state)
      {
         case SUCCEEDED:
            task.onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null);
            break;
         case RUNNING:
            task.onTaskRunnableStarted();
            break;
         case QUEUED:
            break;
         default:
            DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.submit(%d) %s", hashCode(), _from);
            _downloadManager.resumeTaskRunnable(this);
            break;
      }
   }

   /**
    * The download stops once no attached task is downloading any more; the temp file stays for the
    * resume.
    */
   void pause(DpsDownloadTask task)
   {
      boolean stop;
      synchronized (this)
      {
         stop = (_state == State.RUNNING || _state == State.QUEUED) && !hasDownloadingTask();
         if (stop)
         {
            _state = State.PAUSED;
         }
      }
      if (stop)
      {
         DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.pause(%d) %s", hashCode(), _from);
         _downloadManager.stopTaskRunnable(this);
      }
      task.onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
   }

   /**
    * The download is dropped (and its temp file deleted) once every attached task is cancelled.
    */
   void cancel(DpsDownloadTask task)
   {
      boolean drop;
      synchronized (this)
      {
         drop = true;
         for (DpsDownloadTask current : _tasks)
         {
            if (current.getStatus() != DpsDownloadTaskStatus.CANCELLED)
            {
               drop = false;
               break;
            }
         }
         if (drop && _state != State.SUCCEEDED)
         {
            _state = State.CANCELLED;
         }
      }
      if (drop)
      {
         DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.cancel(%d) %s", hashCode(), _from);
         _downloadManager.cancelTaskRunnable(this);
         synchronized (this)
         {
            if (_thread == null)
            {
               _temp.delete();
            }
         }
      }
      task.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
   }

   private boolean hasDownloadingTask()
   {
      for (DpsDownloadTask current : _tasks)
      {
         if (current.getStatus() == DpsDownloadTaskStatus.DOWNLOADING)
         {
            return true;
         }
      }
      return false;
   }

   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   // Download
   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

   @Override
   public void run()
   {
      synchronized (this)
      {
         // a run stopped by pause may not have noticed it yet; the resumed run waits for it to end
         while (_thread != null)
         {
            try
            {
               wait();
            }
            catch (InterruptedException e)
            {
               return;
            }
         }
         if (_state == State.CANCELLED || _state == State.PAUSED || _state == State.SUCCEEDED)
         {
            return;
         }
         _state = State.RUNNING;
         _thread = Thread.currentThread();
      }

      for (DpsDownloadTask task : _tasks)
      {
         task.onTaskRunnableStarted();
      }

      DpsDownloadTaskStatus status;
      Throwable error = null;
      try
      {
         download();
         status = DpsDownloadTaskStatus.SUCCEEDED;
      }
      catch (Throwable t)
      {
         error = t;
         status = DpsDownloadTaskStatus.FAILED;
      }

      State stoppedAs;
      synchronized (this)
      {
         _thread = null;
         notifyAll();
         stoppedAs = _state;
         // QUEUED: paused, then resumed before this run ended
         if (stoppedAs == State.RUNNING || ((stoppedAs == State.PAUSED || stoppedAs == State.QUEUED) && status == DpsDownloadTaskStatus.SUCCEEDED))
         {
            _state = (status == DpsDownloadTaskStatus.SUCCEEDED) ? State.SUCCEEDED : State.FAILED;
         }
      }

      if (stoppedAs == State.CANCELLED)
      {
         // the tasks were told when they cancelled
         _temp.delete();
         clearSelfInterrupt();
         return;
      }
      if ((stoppedAs == State.PAUSED || stoppedAs == State.QUEUED) && status == DpsDownloadTaskStatus.FAILED)
      {
         // stopped by pause: the tasks were told, the temp file is kept for resume
         clearSelfInterrupt();
         return;
      }

      if (status == DpsDownloadTaskStatus.FAILED)
      {
         DpsLog.w(DpsLogCategory.DOWNLOAD, error, "Download failed: %s", _from);
         _temp.delete();
      }
      else
      {
         DpsLog.v(DpsLogCategory.DOWNLOAD, "Download succeeded: %s -> %s", _from, _to);
      }

      for (DpsDownloadTask task : new ArrayList<DpsDownloadTask>(_tasks))
      {
         // a paused task hears of the end when it resumes
         if (task.getStatus() != DpsDownloadTaskStatus.PAUSED && task.getStatus() != DpsDownloadTaskStatus.CANCELLED)
         {
            task.onTaskRunnableDone(status, error);
         }
         // a task released in its callback makes the manager cancel this (finished) runnable's
         // future, which interrupts this thread; the download is over, so that is cleared
         clearSelfInterrupt();
      }
   }

   private static void clearSelfInterrupt()
   {
      Thread.interrupted();
   }

   private void download() throws IOException, DistributionException, InterruptedException
   {
      File parent = _temp.getParentFile();
      if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists())
      {
         throw new IOException("Could not create folder " + parent);
      }

      long alreadyDownloaded = _temp.exists() ? _temp.length() : 0;

      Map<String, String> headers = new HashMap<String, String>();
      if (_headers != null)
      {
         for (NameValuePair header : _headers)
         {
            headers.put(header.name, header.value);
         }
      }
      if (alreadyDownloaded > 0)
      {
         headers.put("Range", "bytes=" + alreadyDownloaded + "-");
      }

      Response response;
      String requestUrl = _from.toString();
      if (_entity != null)
      {
         // the entitlement helper adds the entity's edge auth token and retries once on its failure
         EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performHttpRequest(requestUrl, _entity,
                  _isThumbnailDownload ? null : _parentCollection, true, false, false, null, false, headers, _isThumbnailDownload);
         response = tokenResponse.response;
         requestUrl = tokenResponse.requestUrl;
      }
      else
      {
         Request.Builder builder = new Request.Builder().url(_from);
         for (Map.Entry<String, String> header : headers.entrySet())
         {
            builder.addHeader(header.getKey(), header.getValue());
         }
         response = _httpClient.newCall(builder.build()).execute();
      }

      ResponseBody body = response.body();
      try
      {
         int code = response.code();
         if (!response.isSuccessful() || body == null)
         {
            throw new DistributionException(code == 404 ? ViewerExceptionCode.NOT_FOUND : ViewerExceptionCode.BAD_RESPONSE,
                     "Download failed ", null, requestUrl, code);
         }

         // only a partial answer continues the temp file; a full one starts it over
         boolean append = alreadyDownloaded > 0 && code == 206;
         long downloaded = append ? alreadyDownloaded : 0;
         long contentLength = body.contentLength();
         long total = contentLength < 0 ? -1 : contentLength + downloaded;

         InputStream in = body.byteStream();
         OutputStream out = new FileOutputStream(_temp, append);
         try
         {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
               if (Thread.currentThread().isInterrupted() || isStopped())
               {
                  throw new InterruptedIOException("Download stopped: " + _from);
               }
               out.write(buffer, 0, read);
               downloaded += read;
               for (DpsDownloadTask task : _tasks)
               {
                  task.onTaskRunnableProgress(downloaded, total);
               }
            }
         }
         finally
         {
            out.close();
         }
      }
      finally
      {
         if (body != null)
         {
            body.close();
         }
      }

      if (_md5 != null && !_md5.isEmpty() && !md5Matches(_temp, _md5))
      {
         throw new DistributionException(ViewerExceptionCode.INVALID_MD5, "MD5 does not match " + _md5 + ". ", null, requestUrl, response.code());
      }

      File toParent = _to.getParentFile();
      if (toParent != null && !toParent.exists() && !toParent.mkdirs() && !toParent.exists())
      {
         throw new IOException("Could not create folder " + toParent);
      }
      if (_to.exists())
      {
         _to.delete();
      }
      if (!_temp.renameTo(_to))
      {
         copyFile(_temp, _to);
         _temp.delete();
      }
   }

   private synchronized boolean isStopped()
   {
      return _state == State.PAUSED || _state == State.CANCELLED;
   }

   /**
    * The expected md5 may be hexadecimal (any case) or Base64.
    */
   static boolean md5Matches(File file, String expected) throws IOException
   {
      byte[] digest;
      try
      {
         MessageDigest md = MessageDigest.getInstance("MD5");
         InputStream in = new FileInputStream(file);
         try
         {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
               md.update(buffer, 0, read);
            }
         }
         finally
         {
            in.close();
         }
         digest = md.digest();
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IOException(e);
      }

      StringBuilder hex = new StringBuilder();
      for (byte b : digest)
      {
         hex.append(String.format(Locale.US, "%02x", b & 0xff));
      }
      String trimmed = expected.trim();
      return hex.toString().equalsIgnoreCase(trimmed) || Base64.encodeToString(digest, Base64.NO_WRAP).equals(trimmed);
   }

   private static void copyFile(File from, File to) throws IOException
   {
      InputStream in = new FileInputStream(from);
      try
      {
         OutputStream out = new FileOutputStream(to);
         try
         {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
               out.write(buffer, 0, read);
            }
         }
         finally
         {
            out.close();
         }
      }
      finally
      {
         in.close();
      }
   }
}
