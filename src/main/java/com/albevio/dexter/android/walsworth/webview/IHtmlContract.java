package com.albevio.dexter.android.walsworth.webview;

/**
 * Interface to enable/disable native interactions from a code
 * executing within the WebView.
 */
public interface IHtmlContract {

	/**
	 * Provide boolean to indicate whether or not native user interactions that
	 * may affect navigation (e.g. ability to transition to other issues)
	 * are permitted.
	 * 
	 * @return true to permit such actions, false otherwise.
	 */
	public boolean isViewerNavigationEnabled();

}
