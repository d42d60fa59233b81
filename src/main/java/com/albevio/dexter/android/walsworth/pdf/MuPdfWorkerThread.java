/*
 * Runs one Looper thread that executes posted Runnables one at a time, in the order they were
 * posted. The creator passes a lock object, starts the thread, and waits on that object until
 * isReady returns true. run publishes the Handler and ready flag under the thread's own lock, then
 * notifies the waiter. A post made before then only logs an error and drops the Runnable.
 */
package com.albevio.dexter.android.walsworth.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

/**
 * Wrapper class for the MuPDF worker thread.
 */
public class MuPdfWorkerThread extends Thread
{
    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;

    public MuPdfWorkerThread(Object readySignal)
    {
        super();
        _readySignal = readySignal;
    }

    public synchronized boolean isReady()
    {
        return _ready;
    }

    public synchronized void post(Runnable runnableObj)
    {
        if (_handler == null)
        {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        }
        else
        {
            Message msg = _handler.obtainMessage();
            msg.what = 0;
            msg.obj = runnableObj;
            _handler.sendMessage(msg);
        }
    }

    @Override
    public void run()
    {
        setName("MuPdfWorkerThread");
        // Looper.prepare must come before the Handler is created so the Handler binds to this
        // thread's queue.
        Looper.prepare();

        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                        Runnable r = (Runnable)msg.obj;
                        r.run();
                        break;
                }
            }
        };

        synchronized (this)
        {
            _handler = handler;
            _ready = true;
        }
        synchronized (_readySignal)
        {
            // _ready is already true here, so a waiter that checks isReady before calling wait
            // never blocks.
            _readySignal.notify();
        }

        Looper.loop();
    }
}
