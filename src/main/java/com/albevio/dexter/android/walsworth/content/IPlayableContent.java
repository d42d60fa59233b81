/*
 * Contract for content whose playback is controlled through a play delegate.
 */
package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.content.delegates.IPlayable;

public interface IPlayableContent {

  IPlayable getPlayDelegate();
}
