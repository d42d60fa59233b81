/*
 * A plain View used as a drawer divider that takes its look from a chrome style descriptor: a
 * bar-style of 0 hides it, otherwise it is painted in the secondary color and opacity.
 */
package com.albevio.dexter.android.walsworth.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.albevio.dexter.android.walsworth.utils.FontUtils;

public class ChromeDrawerDivider extends View implements ChromeView {

    public ChromeDrawerDivider(Context context) {
        super(context);
    }

    public ChromeDrawerDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if(ccsd != null) {
            if(ccsd.barStyle != null && ccsd.barStyle == 0) {
                // INVISIBLE keeps the divider's layout space, unlike GONE, and a bar-style of 0
                // wins over any secondary color.
                this.setVisibility(INVISIBLE);
            } else if(ccsd.secondaryColor != null) {
                this.setBackgroundColor(ccsd.secondaryColor);

                // Opacity is applied only inside the color branch, so a style with an opacity but
                // no secondary color leaves the divider untouched.
                if(ccsd.secondaryOpacity != null) {
                    this.setAlpha(ccsd.secondaryOpacity);
                }
            }
        }
    }
}
