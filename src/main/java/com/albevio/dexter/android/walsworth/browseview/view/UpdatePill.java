/*
 * A tappable pill that reports taps to a view controller and restyles itself from a chrome style
 * descriptor. A tap can arrive as an ordinary click or through the gesture listener, whose single
 * tap calls performClick. Both paths therefore end in the one click listener, which forwards to
 * the controller only when one has been set. setCustomStyle recolors the refresh icon, text and
 * background, and resizes the pill's height to fit the text size.
 */
package com.albevio.dexter.android.walsworth.browseview.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeView;
import com.albevio.dexter.android.walsworth.collectionview.controller.AbstractEntityViewController;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.utils.FontUtils;

/**
 * Update pill; tapping it notifies the attached view controller.
 */
public class UpdatePill extends RelativeLayout implements ChromeView, HasOnGestureListener
{
    /**
     * Extra height in density-independent units that is added to the text height when the font
     * size is styled.
     */
    private final int UPDATE_PADDING = 20;
    private AbstractEntityViewController _viewController;
    private OnGestureListener _gestureListener;
    
    public UpdatePill(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Pulls dependencies from the application graph as soon as the view is built.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        this.addOnClickListener();
        
        // Each callback returns true, so down, up and single-tap events are all reported as
        // handled by this pill.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener(){
            
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onUp(MotionEvent ev)
            {   
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Going through performClick runs the click listener set in the constructor, so
                // gesture taps and normal clicks reach the controller the same way.
                UpdatePill.this.performClick();
                return true;
            }
            
        };
    }
    
    public void setViewController(AbstractEntityViewController viewController){
        _viewController = viewController;
    }
    
    private void addOnClickListener(){
        
        this.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v)
            {
                
                // A tap made before setViewController is called is silently dropped.
                if(_viewController != null){
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
            
        });
    }
    
    @Override
    public OnGestureListener getOnGestureListener(){
        return _gestureListener;
    }
    
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
    {
        
        // Both views are found by id in this pill's own children; styling assumes the layout holds
        // refresh_icon and pill_text, and a missing one fails once its property is styled.
        ImageView refreshIcon = (ImageView)this.findViewById(R.id.refresh_icon);
        
        TextView pillTextView = (TextView)this.findViewById(R.id.pill_text);
        
        if (ccsd != null)
        {
            if (ccsd.fontColor != null)
                pillTextView.setTextColor(ccsd.fontColor.intValue());
            
            if (ccsd.fontFace != null)
                pillTextView.setTypeface(fontUtils.getFontFace(ccsd.fontFace));

            if (ccsd.fontSize != null)
            {
                // The int overload of setTextSize treats the value as scaled pixels, so the
                // on-screen size follows the user's font scale.
                pillTextView.setTextSize(ccsd.fontSize.intValue());
                
                ViewGroup.LayoutParams lp = getLayoutParams();
                int paddingInquiche_message = UPDATE_PADDING;
                // Scales by display density. Example: 20 at density 2.0 gives 40 px.
                int actualPadding = Math.round(paddingInquiche_message * getContext().getResources().getDisplayMetrics().density);
                // Height is the text size in pixels plus the scaled padding; for example, 32 px
                // text plus 40 px padding gives 80. getLayoutParams must be non-null, so the pill
                // needs layout params before this runs.
                lp.height = Math.round(pillTextView.getTextSize() + actualPadding);
                setLayoutParams(lp);
                this.requestLayout();
            }
            
            if (ccsd.primaryColor != null)
            {
                refreshIcon.setColorFilter(ccsd.primaryColor);
            }
            
            if (ccsd.backgroundColor != null)
            {
                Drawable d = getBackground();
                // SRC_IN paints the color only where the background is opaque, tinting the pill's
                // shape while keeping its outline. getBackground must be non-null.
                d.setColorFilter(ccsd.backgroundColor, PorterDuff.Mode.SRC_IN);
                
                if (ccsd.backgroundOpacity != null)
                {                   
                    // Opacity from 0 to 1 maps onto alpha from 0 to 255; for example, 0.5 gives
                    // 127.5, which the int cast truncates to 127.
                    d.setAlpha((int)(ccsd.backgroundOpacity * 255));
                }
            }
        }
    }
}
