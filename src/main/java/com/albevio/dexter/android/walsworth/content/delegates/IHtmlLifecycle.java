package com.albevio.dexter.android.walsworth.content.delegates;

/**
 * Implemented by web-view content lifecycles that must react once a page finishes loading.
 */
public interface IHtmlLifecycle {

	/**
	 * This method is here to provide a way for the underlying web view to tell the lifecycle that the page has 
	 * finished loading.
	 */
	public void onPageFinished();
	
}
