/*
 * Bridge object whose annotated methods the page calls from JavaScript. It holds the
 * viewer-navigation flag, which starts as true, and the API version strings the page reports. It
 * forwards navigation requests to a single listener. Android invokes JavascriptInterface methods
 * on a WebView background thread rather than the UI thread, so listeners that touch views must
 * post to the UI thread themselves.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.webkit.JavascriptInterface;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

    /** This class isn't specifically joined to the webview class,
     * since it is only used as a JavascriptInterface.
     */
    public class NavigationHandler {
        private boolean _isViewerNavigationEnabled = true;
        private OnNavigationListener _listener;

        /**
         * These two are only stored; nothing in this class reads them back.
         */
        private String _apiVersion;
        private String _apiRevision;
        
        public static String createNavigationChangedJavaScript( final boolean newValue ) {
            // For example, newValue=true yields
            // adobeDPS.Gesture.navigationChangedSignal.dispatch(true);
            return "adobeDPS.Gesture.navigationChangedSignal.dispatch(" +newValue+ ");";
        }
        
        /** Return whether the system wants the viewer to handle navigation events. */
        @JavascriptInterface 
        public boolean isViewerNavigationEnabled() {
            return _isViewerNavigationEnabled;
        }
        
        /** Stores the API version and revision specified in the HTML. */
        @JavascriptInterface
        public boolean onSetApiVersion( String apiVersion, String apiRevision) {
            _apiVersion = apiVersion;
            _apiRevision = apiRevision;
            
            // Each bridge method returns true whatever happens, so the page cannot tell whether a
            // listener acted.
            return true;
        }

        @JavascriptInterface
        public boolean setViewerNavigationEnabled( boolean enabled ) {
            DpsLog.i( DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" +enabled+ ") from JavaScript." );
            // The flag changes before the listener runs, so the listener and any later reads see
            // the new value.
            _isViewerNavigationEnabled = enabled;
            // A listener must be set before the page calls this, since there is no null check
            // here, unlike in the two methods below.
            _listener.onViewerNavigationChange( enabled );
            return true;
        }
        
        @JavascriptInterface
        public boolean relinquishCurrentGesture() {
            DpsLog.i( DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript." );
            if( _listener != null ) {
                _listener.onRelinquishCurrentGesture();
            }
            return true;
        }
        
        @JavascriptInterface
        public boolean toggleNavigationUI() {
            DpsLog.i( DpsLogCategory.WEBVIEW, "Received toggleNavigationUI()" );
            if( _listener != null ) {
                _listener.onToggleNavigationUI();
            }
            return true;
        }
        
        public interface OnNavigationListener {
            void onToggleNavigationUI();
            
            void onRelinquishCurrentGesture();
            
            void onViewerNavigationChange( boolean enabled );
        }
            
        public void setOnNavigationListener( OnNavigationListener listener ) {
            // Holds a single listener, so setting another replaces it. Null turns relinquish and
            // toggle requests into no-ops.
            _listener = listener;
        }
    }
