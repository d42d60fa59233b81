/*
 * Builds alert dialogs whose look comes from a chrome style descriptor. If a descriptor is given
 * at construction, init inflates a custom layout as the dialog view. The title, message,
 * custom-title and view setters then write into that layout's views and panels. Without a
 * descriptor, each setter falls back to the standard AlertDialog.Builder. show creates and shows
 * the dialog and only then styles its buttons. setCustomStyle only swaps the values that later
 * setters and show read; which layout is used is fixed at construction.
 */
package com.albevio.dexter.android.walsworth.chrome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.utils.FontUtils;

public class ChromeAlertDialog extends AlertDialog.Builder implements ChromeView
{
    /**
     * Root of the inflated layout; this and the view fields below stay null when the descriptor
     * was null at construction.
     */
    private View _dialogView;
    private TextView _title;
    private TextView _message;
    private View _divider;
    private FontUtils _fontUtils;
    private LinearLayout _topPanel;
    private LinearLayout _contentPanel;
    
    private ChromeStyleDescriptor _styleDescriptor;
    
    public ChromeAlertDialog(Context context, ChromeStyleDescriptor ccsd, FontUtils fontUtils)
    {
        super(context);
        
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
                
        init(context);
    }
    
    private void init(Context context)
    {
        if (_styleDescriptor != null)
        {
            _dialogView = View.inflate(context, R.layout.chrome_alert_dialog, null);
            // Calls the builder's own setView so the inflated layout becomes the dialog's whole
            // view rather than taking the override's content-panel path.
            super.setView(_dialogView);
        
            if (_styleDescriptor.backgroundColor != null)
                _dialogView.setBackgroundColor(_styleDescriptor.backgroundColor);
        
            if (_styleDescriptor.backgroundOpacity != null)
                _dialogView.setAlpha(_styleDescriptor.backgroundOpacity);
        
            _title = (TextView) _dialogView.findViewById(R.id.alertTitle);
            _message = (TextView) _dialogView.findViewById(R.id.message);
            _divider = _dialogView.findViewById(R.id.titleDivider);
            
            _dialogView.bringToFront();
            _dialogView.setVisibility(View.VISIBLE);
        
            if (_styleDescriptor.secondaryColor != null)
                _divider.setBackgroundColor(_styleDescriptor.secondaryColor);
        
            if (_styleDescriptor.secondaryOpacity != null)
                _divider.setAlpha(_styleDescriptor.secondaryOpacity);
        
            _topPanel = (LinearLayout) _dialogView.findViewById(R.id.topPanel);
            _contentPanel = (LinearLayout) _dialogView.findViewById(R.id.contentPanel);
        }
    }

    @Override
    public ChromeAlertDialog setTitle(CharSequence title)
    {
        // Unlike setMessage, this branch checks only the descriptor, so it relies on init having
        // found the alertTitle view. This overload applies opacity, while the resource-id overload
        // applies font face and size instead.
        if (_styleDescriptor != null)
        {
            _title.setText(title);
        
            if (_styleDescriptor.fontColor != null)
                _title.setTextColor(_styleDescriptor.fontColor);
        
            if (_styleDescriptor.backgroundColor != null)
                _title.setBackgroundColor(_styleDescriptor.backgroundColor);
        
            if (_styleDescriptor.backgroundOpacity != null)
                _title.setAlpha(_styleDescriptor.backgroundOpacity);
        }
        else
        {
            super.setTitle(title);
        }
        
        return this;
    }

    @Override
    public ChromeAlertDialog setTitle(int titleId)
    {
        if (_styleDescriptor != null)
        {
            _title.setText(titleId);
        
            if (_styleDescriptor.fontColor != null)
                _title.setTextColor(_styleDescriptor.fontColor);
        
            if (_styleDescriptor.backgroundColor != null)
                _title.setBackgroundColor(_styleDescriptor.backgroundColor);
            
            if (_styleDescriptor.fontFace != null)
                _title.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));

            if (_styleDescriptor.fontSize != null)
                _title.setTextSize(_styleDescriptor.fontSize);
        }
        else
        {
            super.setTitle(titleId);
        }
        
        return this;
    }

    @Override
    public ChromeAlertDialog setCustomTitle(View customTitleView)
    {
        // The custom title is appended to the top panel after whatever that panel already
        // contains.
        if (_styleDescriptor != null && _topPanel != null)
        {
            _topPanel.addView(customTitleView);
        }
        else
        {
            super.setCustomTitle(customTitleView);
        }
        
        return this;
    }

    @Override
    public ChromeAlertDialog setMessage(int messageId)
    {
        // When the layout has no message view, the builder's default message is used even though a
        // descriptor is present.
        if (_styleDescriptor != null && _message != null)
        {
            _message.setText(messageId);
        
            if (_styleDescriptor.fontColor != null)
                _message.setTextColor(_styleDescriptor.fontColor);
        
            if (_styleDescriptor.backgroundColor != null)
                _message.setBackgroundColor(_styleDescriptor.backgroundColor);
        
            if (_styleDescriptor.backgroundOpacity != null)
                _message.setAlpha(_styleDescriptor.backgroundOpacity);
            
            if (_styleDescriptor.fontFace != null)
                _message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));

            if (_styleDescriptor.fontSize != null)
                _message.setTextSize(_styleDescriptor.fontSize);
        }
        else
        {
            super.setMessage(messageId);
        }
        
        return this;
    }

    @Override
    public ChromeAlertDialog setMessage(CharSequence message)
    {
        if (_styleDescriptor != null && _message != null)
        {
            _message.setText(message);
        
            if (_styleDescriptor.fontColor != null)
                _message.setTextColor(_styleDescriptor.fontColor);
        
            if (_styleDescriptor.backgroundColor != null)
                _message.setBackgroundColor(_styleDescriptor.backgroundColor);
        
            if (_styleDescriptor.backgroundOpacity != null)
                _message.setAlpha(_styleDescriptor.backgroundOpacity);
            
            if (_styleDescriptor.fontFace != null)
                _message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));

            if (_styleDescriptor.fontSize != null)
                _message.setTextSize(_styleDescriptor.fontSize);
        }
        else
        {
            super.setMessage(message);
        }
        
        return this;
    }

    @Override
    public ChromeAlertDialog setView(View customView)
    {
        // Each call adds one more view to the content panel, so earlier custom views stay in
        // place.
        if (_styleDescriptor != null && _contentPanel != null && _dialogView != null)
        {
            // add customView to contentPanel. hide default scrollview of dialogView.
            _contentPanel.addView(customView);
            ((ScrollView)_dialogView.findViewById(R.id.scrollView)).setVisibility(View.GONE);
        }
        else
        {
            super.setView(customView);
        }
        
        return this;
    }

    @Override
    public AlertDialog show()
    {
        // Styling has to follow dlg.show(), because getButton only finds the dialog's buttons once
        // it has been shown.
        AlertDialog dlg = this.create();
        dlg.show();

        if (_styleDescriptor != null)
        {
            Button negativeButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button positiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            Button neutralButton = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);

            // customize the buttons the dialog has; missing ones are skipped.
            customizeButton(negativeButton);
            customizeButton(positiveButton);
            customizeButton(neutralButton);
            
        }
        
        return dlg;
    }

    /**
     * A null button, meaning the dialog has none of that kind, is skipped.
     */
    private void customizeButton(Button button)
    {
        if (button != null && _styleDescriptor != null)
        {
            if (_styleDescriptor.primaryColor != null)
                button.setBackgroundColor(_styleDescriptor.primaryColor);

            if (_styleDescriptor.fontColorHighlighted != null)
                button.setTextColor(_styleDescriptor.fontColorHighlighted);

            // getRootView gives the top of the button's view hierarchy, so each styled button sets
            // this same root's background to the same color.
            if (_styleDescriptor.backgroundColor != null)
                button.getRootView().setBackgroundColor(_styleDescriptor.backgroundColor);
            
            if (_styleDescriptor.primaryOpacity != null)
                button.setAlpha(_styleDescriptor.primaryOpacity);
            
            if (_styleDescriptor.fontFace != null)
                button.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));

            if (_styleDescriptor.fontSize != null)
                button.setTextSize(_styleDescriptor.fontSize);
        }
    }
    
    /**
     * Only replaces the stored descriptor and font helper, which later setters and show read. No
     * layout is inflated here, so the styled setter paths still need the views that init created
     * at construction.
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils)
    {
        _styleDescriptor = ccsd;
        _fontUtils = fontUtils;
    }
    
}
