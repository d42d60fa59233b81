/*
 * Runs downloads on a shared thread pool whose size follows the network type. createDownload
 * checks its arguments and keeps at most one runnable per destination path, then wraps that
 * runnable in a task that reports to the caller's response. The package-private
 * resumeTaskRunnable, stopTaskRunnable and cancelTaskRunnable submit and cancel runnables, and
 * track their futures in a map. The pool size is set once from the active network in the
 * constructor. It is set again whenever the network-changed signal reports a newly connected
 * network. The two static size fields are shared state: adjustThreadPoolSize writes them and the
 * executor is built from them.
 */
package com.albevio.dexter.android.walsworth.downloadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.NameValuePair;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadManager
{

   // required for injected instances
   @Inject
   NetworkUtils _networkUtils;
   @Inject
   LoggingService _loggingService;

   @Inject
   DpsDownloadRunnableFactory _downloadRunnableFactory;

   // network monitoring
   private final ConnectivityManager _connectivityMgr;

   // download monitoring
   private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

   /**
    * Static, so every instance shares these sizes. 16 stays in force when no active network is
    * found at construction. Both fields are always written as a pair with equal values.
    */
   private static int _corePoolSize = 16; // initial pool size for wifi
   private static int _maxPoolSize = 16; // maximum pool size for wifi

   /**
    * The queue is unbounded, so ThreadPoolExecutor never starts threads beyond the core size.
    * Queued work simply waits, and the core size is what limits concurrency.
    */
   private final BlockingQueue<Runnable> _downloadWorkQueue;
   private final ThreadPoolExecutor _downloadThreadPool;
   /**
    * Holds the future returned by submit for each runnable, so stopTaskRunnable can cancel it
    * later. The entry is removed when the runnable is stopped.
    */
   private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;
   /**
    * Keyed by destination path string. While an entry exists, createDownload hands out the same
    * runnable for that file. In this class only cancelTaskRunnable removes entries.
    */
   private final Map<String, DpsDownloadRunnable> _currentRunnableMap;

   // signal handlers
   private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
   {

      @Override
      public void onDispatch(PropertyChange<NetworkUtils> change)
      {
         // Both values are cast to NetworkInfo even though the change is typed on NetworkUtils.
         NetworkInfo oldNetworkInfo = (NetworkInfo) change.getOldValue();
         NetworkInfo newNetworkInfo = (NetworkInfo) change.getNewValue();

         // Reference comparison. A null or disconnected new network is ignored, so losing
         // connectivity leaves the pool size unchanged.
         if (newNetworkInfo != oldNetworkInfo && newNetworkInfo != null && newNetworkInfo.isConnected())
         {
            adjustThreadPoolSize(newNetworkInfo.getType(), newNetworkInfo.getSubtype());
         }
      }
   };

   /**
    * Injection must run first because _networkUtils is used below. adjustThreadPoolSize runs
    * before _downloadThreadPool is assigned, so it only updates the static sizes, which the
    * executor constructor then reads.
    */
   @Inject
   public DpsDownloadManager()
   {
      // get dependency injected members
      MainApplication.getApplication().getApplicationGraph().inject(this);

      Context context = MainApplication.getApplication().getApplicationContext();
      // A null context gives a null manager and no network info, so the default sizes of 16 are
      // used.
      _connectivityMgr = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = _connectivityMgr == null ? null : _connectivityMgr.getActiveNetworkInfo();
      if (networkInfo != null)
      {
         adjustThreadPoolSize(networkInfo.getType(), networkInfo.getSubtype());
      }

      _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
      // Keep-alive is 0 ms, so threads above the core size end as soon as they are idle.
      _downloadThreadPool = new ThreadPoolExecutor(_corePoolSize, _maxPoolSize, 0L, KEEP_ALIVE_TIME_UNIT, _downloadWorkQueue);

      // From here on the handler can call adjustThreadPoolSize on whichever thread dispatches the
      // signal.
      _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

      _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
      _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
   }

   /**
    * Returns null when url, temp, destination or response is null. md5, headers, entity and
    * collection are not checked. The task comes back unstarted, and the caller must call start on
    * it.
    */
   public DpsDownloadTask createDownload(URL url, File temp, File destination, String md5,
            List<NameValuePair> headers, Entity parentEntity,
            Collection parentCollection, boolean isThumbnailDownload, IDpsDownloadTaskResponse response)
   {
      DpsDownloadTask task = null;

      String errorString = null;
      // Checks run in this order, so only the first missing argument is reported.
      if (url == null)
      {
         errorString = "url parameter passed to DpsDownloadManager.createDownload is null";
      }
      else if (temp == null)
      {
         errorString = "temp parameter passed to DpsDownloadManager.createDownload is null";
      }
      else if (destination == null)
      {
         errorString = "destination parameter passed to DpsDownloadManager.createDownload is null";
      }
      else if (response == null)
      {
         errorString = "response parameter passed to DpsDownloadManager.createDownload is null";
      }

      // if there is a format/argument error, dump a warning, write to the log and return
      if(errorString != null)
      {
         DpsLog.e(DpsLogCategory.DOWNLOAD, errorString);
         _loggingService.createLogBuilder()
                  .setClientEvent(LoggingService.ClientEvent.DownloadError)
                  .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
                  .setMessage(errorString).send();
         // task is still null here.
         return task;
      }

      DpsDownloadRunnable taskRunnable;

      // synchronize the create method to ensure only one runnable per file
      synchronized (this)
      {
         // Two File objects with the same toString share a runnable. A relative and an absolute
         // path to the same file produce different keys.
         String destinationPath = destination.toString();

         // When a runnable already exists, the url, temp, md5, headers and other new arguments are
         // ignored. The new task attaches to the existing download.
         taskRunnable = _currentRunnableMap.get(destinationPath);
         if (taskRunnable == null)
         {
            // no download currently in progress so construct a new runnable, make it the current runnable
            taskRunnable = _downloadRunnableFactory.createRunnable(this, url, temp,
                     destination, md5, headers, parentEntity, parentCollection, isThumbnailDownload);
            DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", taskRunnable.hashCode());
            _currentRunnableMap.put(destinationPath, taskRunnable);
         }
      }

      // current runnable has been set, now create the task
      task = new DpsDownloadTask(taskRunnable, response);
      // The task constructor has just attached the task to the runnable. This happens outside the
      // lock, so several tasks may end up sharing one runnable.
      DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)",
               task.hashCode(), taskRunnable.hashCode());

      return task;
   }

   void resumeTaskRunnable(DpsDownloadRunnable taskRunnable)
   {
      // submit the download runnable for execution
      synchronized (this)
      {
         // Each call submits again. Resuming twice without a stop queues the runnable twice, and
         // the map keeps only the latest future.
         Future<?> future = _downloadThreadPool.submit(taskRunnable);
         _submittedRunnableMap.put(taskRunnable, future);
      }
   }

   void stopTaskRunnable(DpsDownloadRunnable taskRunnable)
   {
      // stop the download runnable
      synchronized (this)
      {
         // A null future means the runnable was never submitted or was already stopped, so nothing
         // happens.
         Future<?> future = _submittedRunnableMap.get(taskRunnable);
         if (future != null)
         {
            _submittedRunnableMap.remove(taskRunnable);
            // Futures that are already done or cancelled are only dropped from the map.
            // cancel(true) interrupts the worker thread if the runnable is running.
            if (future.isDone() == false && future.isCancelled() == false)
            {
               DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());
               future.cancel(true);
               _downloadThreadPool.remove(taskRunnable);
            }
         }
      }
   }

   // cancel download thread
   void cancelTaskRunnable(DpsDownloadRunnable taskRunnable)
   {
      // The lock is reentrant, so the nested synchronized block in stopTaskRunnable does not
      // block. Removing the path entry first means the next createDownload for this file builds a
      // fresh runnable.
      synchronized (this)
      {
         String destinationPath = taskRunnable.getDownloadToFile().toString();
         _currentRunnableMap.remove(destinationPath);
         stopTaskRunnable(taskRunnable);
      }
   }

   /**
    * Slower mobile subtypes get 4 threads. HSPA-family and LTE get 16, and every non-mobile type
    * gets 16. An unknown mobile subtype keeps the previous sizes. Example: moving from wifi to
    * EDGE changes the core size from 16 to 4.
    */
   void adjustThreadPoolSize(int type, int subtype)
   {
      switch (type)
      {
         case ConnectivityManager.TYPE_MOBILE:
            switch (subtype)
            {
               case TelephonyManager.NETWORK_TYPE_GPRS:
               case TelephonyManager.NETWORK_TYPE_EDGE:
               case TelephonyManager.NETWORK_TYPE_UMTS:
               case TelephonyManager.NETWORK_TYPE_CDMA:
               case TelephonyManager.NETWORK_TYPE_EVDO_0:
               case TelephonyManager.NETWORK_TYPE_EVDO_A:
               case TelephonyManager.NETWORK_TYPE_1xRTT:
               case TelephonyManager.NETWORK_TYPE_IDEN:
               case TelephonyManager.NETWORK_TYPE_EVDO_B:
               case TelephonyManager.NETWORK_TYPE_EHRPD:
                  _corePoolSize = 4;
                  _maxPoolSize = 4;
                  break;
               case TelephonyManager.NETWORK_TYPE_HSDPA:
               case TelephonyManager.NETWORK_TYPE_HSUPA:
               case TelephonyManager.NETWORK_TYPE_HSPA:
               case TelephonyManager.NETWORK_TYPE_LTE:
               case TelephonyManager.NETWORK_TYPE_HSPAP:
                  _corePoolSize = 16;
                  _maxPoolSize = 16;
                  break;
               default:
                  // unknown subtypes keep the current pool size
                  break;
            }
            break;
         default:
            _corePoolSize = 16;
            _maxPoolSize = 16;
            break;
      }

      if (_downloadThreadPool != null)
      {
         // Comparing the core size alone is enough because both sizes are always set equal. When
         // the core size shrinks, extra threads end once idle.
         if (_downloadThreadPool.getCorePoolSize() != _corePoolSize)
         {
            _downloadThreadPool.setCorePoolSize(_corePoolSize);
            _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
         }
      }
   }
}
