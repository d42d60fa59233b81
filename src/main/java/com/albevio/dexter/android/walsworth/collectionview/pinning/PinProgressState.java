/*
 * States a pin download's progress can be in: none, paused, active or complete.
 */
package com.albevio.dexter.android.walsworth.collectionview.pinning;

public enum PinProgressState
{
	NONE, DOWNLOAD_PAUSED, DOWNLOAD_ACTIVE, DOWNLOAD_COMPLETE
}
