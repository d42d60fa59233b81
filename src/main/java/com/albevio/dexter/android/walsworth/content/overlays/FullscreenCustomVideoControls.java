package com.albevio.dexter.android.walsworth.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Video controls of {@link FullscreenVideoActivity}. They behave as {@link CustomVideoControls}
 * and start in the fullscreen state, so the fullscreen button offers to collapse.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls
{
    public FullscreenCustomVideoControls(Context context, AttributeSet attr)
    {
        super(context, attr);
        setFullscreenState(FullscreenState.YES);
    }
}
