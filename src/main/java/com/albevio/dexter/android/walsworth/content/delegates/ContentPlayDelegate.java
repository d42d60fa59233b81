/*
 * Keeps a play state of RESET, PLAYING or PAUSED and a volume for one playable content, and
 * reports each state change to an optional listener. play, pause and reset return true only when
 * the state actually changed, and only then is the listener told.
 */
package com.albevio.dexter.android.walsworth.content.delegates;

import com.albevio.dexter.android.walsworth.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {

	private final IPlayableContent _playable;
	
	private PlayState _state = PlayState.RESET;
	/**
	 * Starts at full volume, the top of the 0 to 1 range.
	 */
	private float _volume = 1f;
	private OnPlayStateChangedListener _listener;
	
	public ContentPlayDelegate(final IPlayableContent playable) {
		_playable = playable;
	}
	
	@Override
	public boolean play() {
		// Works from RESET or PAUSED. Calling it while already PLAYING returns false and sends no
		// notification.
		if (_state != PlayState.PLAYING) {
			_state = PlayState.PLAYING;
			//TODO: Play
			if (_listener != null)
				_listener.onPlayStateChange(_playable, PlayState.PLAYING);
			return true;
		}
		return false;
	}

	@Override
	public boolean pause() {
		// Only a playing item can pause. RESET or PAUSED returns false.
		if (_state == PlayState.PLAYING) {
			_state = PlayState.PAUSED;
			//TODO: Pause
			if (_listener != null)
				_listener.onPlayStateChange(_playable, PlayState.PAUSED);
			return true;
		}
		return false;
	}

	@Override
	public void release() {
		if (_state == PlayState.PLAYING) {
			//TODO: Release
		}
	}

	@Override
	public boolean reset() {
		// Works from PLAYING or PAUSED.
		if (_state != PlayState.RESET) {
			_state = PlayState.RESET;
			//TODO: Reset
			if (_listener != null)
				_listener.onPlayStateChange(_playable, PlayState.RESET);
			return true;
		}
		return false;
	}

	@Override
	public PlayState getPlayState() {
		return _state;
	}

	@Override
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
		// Only one listener is kept. Setting another replaces it, and null turns notifications
		// off.
		_listener = listener;
	}

	@Override
	public boolean changeVolume(float volume) {
		if (volume < 0 || volume > 1)
			throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
		// For example, 0.5 returns true the first time and false when repeated.
		if (_volume != volume) {
			_volume = volume;
			//TODO: Change the volume on the actual player.
			return true;
		}
		return false;
	}

	@Override
	public float getVolume() {
		return _volume;
	}

}
