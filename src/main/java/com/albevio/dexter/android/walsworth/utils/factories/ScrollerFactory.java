/*
 * Builds a new OverScroller for the given context on each call, so callers get scrollers through
 * an injected instance.
 */
package com.albevio.dexter.android.walsworth.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to create an OverScroller.
 *
 */
@Singleton
public class ScrollerFactory {
	@Inject
	public ScrollerFactory() {}
	
	public OverScroller createOverScroller(Context context) {
		return new OverScroller(context);		
	}
}
