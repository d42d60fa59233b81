/*
 * Offers two view operations through an injectable singleton: checking window attachment with the
 * support-library ViewCompat helper, and adding a child view to a parent group.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewUtils {
	@Inject
	public ViewUtils() {
	}
	
	public boolean isAttachedToWindow(View view) {
		return ViewCompat.isAttachedToWindow(view);
	}

	public void addView(ViewGroup parentView, View childView) {
		parentView.addView(childView);
	}
}
