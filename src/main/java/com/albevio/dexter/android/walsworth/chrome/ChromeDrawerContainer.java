/*
 * A LinearLayout whose look comes from a chrome style descriptor. setCustomStyle sets the
 * background color and opacity, skips any value the style leaves null, and ignores the FontUtils
 * argument.
 */
package com.albevio.dexter.android.walsworth.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.albevio.dexter.android.walsworth.utils.FontUtils;

public class ChromeDrawerContainer extends LinearLayout implements ChromeView {

    public ChromeDrawerContainer(Context context) {
        super(context);
    }

    public ChromeDrawerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if(ccsd != null) {
            if(ccsd.backgroundColor != null) {
                this.setBackgroundColor(ccsd.backgroundColor);
            }
            if(ccsd.backgroundOpacity != null) {
                // View.setAlpha fades the whole container, children included, not just its
                // background.
                this.setAlpha(ccsd.backgroundOpacity);
            }
        }
    }
}
