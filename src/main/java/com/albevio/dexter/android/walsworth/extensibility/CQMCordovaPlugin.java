/*
 * Base class for the app's Cordova plugins. On initialize it takes the DpsWebViewContext from the
 * hosting web view, and subclasses read it through the protected field. When the web view is not a
 * DpsSystemWebView, the field stays null and an error is logged, so every subclass must null-check
 * it before use.
 */
package com.albevio.dexter.android.walsworth.extensibility;

import android.view.View;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.webview.DpsSystemWebView;
import com.albevio.dexter.android.walsworth.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class CQMCordovaPlugin extends CordovaPlugin {

	/**
	 * Null until initialize finds a DpsSystemWebView. It stays null otherwise.
	 */
	protected DpsWebViewContext _dpsWebViewContext;

	public CQMCordovaPlugin() {
		_dpsWebViewContext = null;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView cordovaWebView){
        View view = cordovaWebView.getView();
		// Any other view type is logged by its toString and leaves the context unset.
		if (view instanceof DpsSystemWebView) {
            DpsSystemWebView systemWebView = (DpsSystemWebView) view;
			_dpsWebViewContext = systemWebView.getDpsWebViewContext();
		} else {
			DpsLog.e(DpsLogCategory.PLUGIN, "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s", view);
		}
	}
}
