/*
 * Callbacks through which a web view reports page completion, touches and scroll changes.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.view.MotionEvent;

public interface IDpsWebViewCallback
{
    void onPageFinished();
    boolean rejectOnTouchEvent(MotionEvent ev);
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
