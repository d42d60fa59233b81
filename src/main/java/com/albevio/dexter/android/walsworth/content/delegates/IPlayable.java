/*
 * Contract for content that plays. It has transitions between RESET, PLAYING and PAUSED, a release
 * call, a volume setting, and one listener told about play state changes.
 */
package com.albevio.dexter.android.walsworth.content.delegates;

import com.albevio.dexter.android.walsworth.content.IPlayableContent;

public interface IPlayable {

	public boolean play();
	
	public boolean pause();
	
	public boolean reset();
	
	public void release();
	
	public enum PlayState {RESET, PLAYING, PAUSED};
	
	public PlayState getPlayState();
	
	public boolean changeVolume(final float volume);
	
	public float getVolume();
	
	/**
	 * Receives the content and its new state after each change.
	 */
	public interface OnPlayStateChangedListener {
		public void onPlayStateChange(final IPlayableContent playable, final PlayState playState);
	}
	
	public void setOnPlayStateChangedListener(final OnPlayStateChangedListener listener);
	
}
