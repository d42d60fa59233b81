package com.albevio.dexter.android.walsworth.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Used to flip control of a touch gesture from the webview to the viewer, so that gestures that
 * don't scroll the webview are still usable for navigating the viewer.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {
    @Inject
    DpsGestureDetector _centralGestureDetector;
    
    private final DpsSystemWebView _webView;
    
    /**
     * Injection runs first so _centralGestureDetector is set before any JavaScript event can reach
     * this handler.
     */
    public JavascriptEventToViewerGesture(DpsSystemWebView webView) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _webView = webView;
    }

    @Override
    public void onJSEvent(String eventName, int scrollLeft, int scrollTop, int dX, int dY, final boolean consumed) {
        if (!_webView.isViewerNavigationEnabled()) {
            // if the HTML5 content is currently managing navigation, don't intercept its gestures with the viewer
            return;
        }
        
        if ("touchstart".equals(eventName)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            // nothing to do until touchmove
        }
        if ("touchmove".equals(eventName)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
            
            // Once the page has consumed the move, or the content can still scroll that way, the
            // webview keeps the gesture.
            if ( consumed || canScroll(scrollLeft, scrollTop, dX, dY)) {
                // if webview really can scroll, the webview is 1st to handle the movements
                
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }
            
            // The target is read on the calling thread, but the hand-over runs later on the main
            // thread, so the central detector's state is checked again there.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                // if it can't scroll and hasn't been taken over yet,
                // then the viewer is 1st to handle the movements
                
                // run on UI thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MotionEvent event = _webView.retrieveLatestDownEventForConsumption();
                        
                        // Hand over only if no earlier hand-over set the target and the central
                        // detector still tracks the pointer; otherwise the gesture is left alone.
                        if (_webView.getGestureTarget() == GestureTarget.UNKNOWN && _centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            
                            // Set before the replay so that later touchmoves no longer see UNKNOWN
                            // and don't replay the gesture a second time.
                            _webView.setGestureTarget(GestureTarget.CENTRAL);
                            
                            // The stored down is replayed before the move so the central detector
                            // sees a down followed by a move. It is null when no down is stored,
                            // and then only the move is sent.
                            if (event != null) {
                                // use raw coordinates, since the stored event's location is relative to the webview
                                event.setLocation(event.getRawX(), event.getRawY());
                                
                                
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY(), event.getRawX(), event.getRawY());
                                
                                _centralGestureDetector.onTouchEvent(event);
                                
                                event.recycle();
                            }
                        
                            // Synthetic move at the latest webview coordinates, with down and
                            // event times of 0 and no meta state.
                            event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                            
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY(), event.getRawX(), event.getRawY());
                            
                            _centralGestureDetector.onTouchEvent(event);
                            
                            // Cancel the gesture in the webview
                            MotionEvent eventCancel = MotionEvent.obtain(event);
                            eventCancel.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(eventCancel);
                            eventCancel.recycle();
                            
                            event.recycle();
                        }
                        else
                        {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        }
        else if ("touchend".equals(eventName) || "touchcancel".equals(eventName) || "touchleave".equals(eventName)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
            
            // run on UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Unless the webview owned the gesture, the down and up are replayed so the
                    // central detector sees a complete tap. The second post queues the replay
                    // behind anything posted to the main thread in the meantime.
                    if (!consumed && _webView.getGestureTarget() != GestureTarget.WEBVIEW) {
                        // make up for not informing the central detector of the touchdown
                        
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MotionEvent event = _webView.retrieveLatestDownEventForConsumption();
                                if (event != null) {
                                    // use raw coordinates, since the stored event's location is relative to the webview
                                    event.setLocation(event.getRawX(), event.getRawY());
                                    _centralGestureDetector.onTouchEvent(event);
                                    event.recycle();
                                }
                                
                                // The down is sent first, then the up, so the detector gets them
                                // in order.
                                event = _webView.retrieveLatestUpEventForConsumption();
                                if (event != null) {
                                    // use raw coordinates, since the stored event's location is relative to the webview
                                    event.setLocation(event.getRawX(), event.getRawY());
                                    _centralGestureDetector.onTouchEvent(event);
                                    event.recycle();
                                }
                            }
                        });
                    }
                    else {
                        // the gesture was handled by the webview, so the central detector may not have
                        // been informed of the down event; just send it a cancel
                        MotionEvent event = _webView.retrieveLatestUpEventForConsumption();
                        // Only when an up event is stored; its action is changed to cancel so the
                        // central detector drops any gesture it tracks.
                        if (event != null) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY(), event.getRawX(), event.getRawY());
                            _centralGestureDetector.onTouchEvent(event);
                            event.recycle();
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public boolean canScroll(int scrollLeft, int scrollTop, int dX, int dY) {
        boolean canscroll = false;
        
        int slope = Integer.MAX_VALUE;
        if (dX != 0) {
            // Integer division, so the slope is truncated. For example dX=10, dY=5 gives 0
            // (horizontal), and dX=5, dY=10 gives 2 (vertical). With dX=0 the slope stays
            // MAX_VALUE, which counts as vertical.
            slope = Math.abs(dY/dX);
        }
        
        // A horizontal drag needs an X offset, scrollLeft > 0 and dX > 0. A vertical drag needs a
        // Y offset, scrollTop > 0 and dY > 0.
        if ((slope < 1 && _webView.isOffsetX() && scrollLeft > 0 && dX > 0) || (slope >= 1 && _webView.isOffsetY() && scrollTop > 0 && dY > 0)) {
            canscroll = true;
        }
        else {
            if(_webView.getWebViewType()==IDpsWebViewSetting.WebViewType.ARTICLE) {
                // "Foreword" keeps vertical drags and "Smooth Scrooling" keeps horizontal ones.
                // Any other article keeps vertical drags.
                if(_webView.getContentDescription().equals("Foreword")) {
                    if(Math.abs(dY)>Math.abs(dX) ) {   //Swipe up and down for foreword
                        canscroll = true;
                    }
                    else {
                        canscroll = false;
                    }
                }
                else if (_webView.getContentDescription().equals("Smooth Scrooling")) {
                    if(Math.abs(dY)<Math.abs(dX) ) {
                        canscroll = true;
                    }
                    else {
                        canscroll = false;
                    }
                }
                else {
                    if(Math.abs(dY)>Math.abs(dX) ) {
                        canscroll = true;
                    }
                    else {
                        canscroll = false;
                    }
                }
            }
        }
        return canscroll;
    }
}
