package com.albevio.dexter.android.walsworth.utils.performance;

import android.os.Looper;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

public class DpsUIThreadCatcher {

    /*
    * USAGE:
    * To catch UI thread blocks, call DpsUIThreadCatcher.catchMeIfYouCan() at method's begin.
    * If this method runs in UI thread, it'll log a warning message (if the log switch is on).
    * */
    private static int STACK_BEGIN_INDEX = 3;
    private static int STACK_DEPTH = 4;

    public static void catchMeIfYouCan() {
        if (!DpsLogCategory.PERFORMANCE.isEnabled()) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Index 3 is expected to be the frame of the method that called catchMeIfYouCan; the
            // lower frames belong to getStackTrace and this method.
            int iBegin = STACK_BEGIN_INDEX;
            int iEnd = iBegin + STACK_DEPTH;
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // The post-increment makes the loop below begin at the caller's caller.
            StackTraceElement stackTraceElement = stackTraceElements[iBegin++];
            String methodName = stackTraceElement.getMethodName();
            String className = stackTraceElement.getClassName();
            DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);

            // Frames 4 through 7 are read, so the stack must hold at least 8 frames.
            for (int i = iBegin; i < iEnd; i++) {
                stackTraceElement = stackTraceElements[i];
                DpsLog.w(DpsLogCategory.PERFORMANCE, stackTraceElement.toString());
            }
        }
    }

}
