/*
 * Contract for content that exposes its Android view, layer type, lifecycle delegate and memory
 * estimate per lifecycle state.
 */
package com.albevio.dexter.android.walsworth.content;

import android.view.View;

import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;

public interface IContent {

  View getView();

  boolean setLayerType(int layerType);

  IContentLifecycle getLifecycleDelegate();

  int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);
}
