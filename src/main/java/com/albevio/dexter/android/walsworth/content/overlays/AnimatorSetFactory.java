/*
 * Returns a new AnimatorSet on every call through an injectable instance.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {
	
	public AnimatorSet createAnimatorSet() {
		return new AnimatorSet();
	}

}
