/*
 * Exposes a NavigationHandler to the page under the JavaScript name adobeDPSHTMLNative and routes
 * its callbacks back into the viewer. Navigation-state changes are echoed to the page as
 * JavaScript, and HUD toggles go to the hosting CollectionActivity; both are posted to the UI
 * thread through the injected ThreadUtils. Relinquish requests go straight to the web view.
 * isViewerNavigationEnabled reports the flag the page last set on the handler, which is true until
 * then.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.app.Activity;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Exposes navigation methods to DPS HTML content through a JavaScript interface on the system web view.
 **/

public class JupiterHtmlContract implements IHtmlContract{
   
    @Inject
    protected ThreadUtils _threadUtils;
    
    protected final CollectionContext _context;

    /** 
     * Handles the navigation calls made by DPS HTML.
     **/
    protected final NavigationHandler _navigationHandler = new NavigationHandler();
    private final DpsSystemWebView _webView;
    
    public JupiterHtmlContract(DpsSystemWebView dpsAbstractWebView, CollectionContext context) {
        _webView = dpsAbstractWebView;
        _context = context;
        // Inject @Inject's
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        
        // The page reaches the handler's @JavascriptInterface methods through this name.
        _webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");
        _navigationHandler.setOnNavigationListener( new NavigationHandler.OnNavigationListener() {
            
            @Override
            public void onViewerNavigationChange( final boolean enabled ) {
                // Must be called on UI thread.
                _threadUtils.runOnUiThread( new Runnable() {
                   
                    @Override
                    public void run() {
                        // Dispatches the new value to the page's navigationChangedSignal; for
                        // example, enabled=false runs dispatch(false). The null callback ignores
                        // the script's result.
                        _webView.evaluateJavascript( NavigationHandler.createNavigationChangedJavaScript( enabled ), null );
                    }
                });
            }
            
            @Override
            public void onToggleNavigationUI() {
                _threadUtils.runOnUiThread( new Runnable() {
                    
                    @Override
                    public void run() {
                        Activity activity = _context.getActivity();
                        // Only a CollectionActivity has a HUD to toggle, so any other activity, or
                        // null, makes this a no-op.
                        if( activity instanceof CollectionActivity ) {
                            ((CollectionActivity) activity).toggleHud();
                        }
                    }
                });
            }
            
            @Override
            public void onRelinquishCurrentGesture() {
                // This one is not posted to the UI thread, so it runs on whichever thread invoked
                // the handler.
                _webView.cancelCurrentGestureForWebView();
            }
        });
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        return _navigationHandler.isViewerNavigationEnabled();
    }
}
