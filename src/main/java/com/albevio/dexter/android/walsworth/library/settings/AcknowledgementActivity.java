/*
 * Shows a scrollable page of acknowledgement text loaded from an HTML raw resource and styled with
 * the app's chrome settings. Dependencies are injected in the constructor, so they are already set
 * when onCreate runs. onCreate styles the action bar, status bar and window background from
 * ChromeCustomization descriptors and applies the device orientation. It then reads, decodes and
 * parses the raw file into the text view. The up arrow in the action bar is handled as a back
 * press.
 */
package com.albevio.dexter.android.walsworth.library.settings;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeTextView;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.FontUtils;

import java.io.InputStream;

import javax.inject.Inject;

/**
 * Activity to display Acknowledgement text.
 */
public class AcknowledgementActivity extends DpsActivity {
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    FontUtils _fontUtils;

    public AcknowledgementActivity() {
        // Pulls the three injected fields from the application graph at construction, before the
        // lifecycle starts, so MainApplication must already hold its graph by then.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acknowledgement);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ChromeStyleDescriptor csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        // With a navigation bar descriptor the plain title is replaced by a ChromeTextView styled
        // from it. Without one, only the string resource title is set.
        if (csd != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            if (csd.backgroundColor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
            }

            ChromeTextView titleView = new ChromeTextView(getBaseContext());
            titleView.setText(R.string.acknowledgements);
            titleView.setCustomStyle(csd, _fontUtils);
            actionBar.setCustomView(titleView);

            Drawable backArrow = _chromeCustomization.getCustomDrawable(ChromeViewType.NAVIGATION_BAR_STYLE, R.drawable.ic_action_back_white, false);
            if (backArrow != null) {
                actionBar.setHomeAsUpIndicator(backArrow);
            }

            // csd is reused for the status bar descriptor. It is looked up only inside this
            // branch, so the status bar keeps its default when there is no navigation bar style.
            csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if (csd != null && csd.backgroundColor != null) {
                Window window = getWindow();
                // The flag is added on every version, but the color is set only from Lollipop on,
                // where setStatusBarColor exists.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(csd.backgroundColor);
                }
            }
        } else {
            actionBar.setTitle(R.string.acknowledgements);
        }

        _deviceUtils.setOrientation(this);

        // The settings descriptor is read whichever branch ran above, and it only colors the
        // window background.
        csd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        if (csd != null && csd.backgroundColor != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(csd.backgroundColor));
        }

        try {
            ChromeTextView textView = (ChromeTextView)findViewById(R.id.text_view);
            textView.setMovementMethod(new ScrollingMovementMethod());

            _chromeCustomization.registerViews(ChromeViewType.SETTINGS, textView);

            Resources res = getResources();
            InputStream is = res.openRawResource(R.raw.acknowledgement);
            byte[] data;
            try {
                // The buffer is sized from available() and filled by a single read. close runs in
                // finally, so the stream is released even when the read throws.
                data = new byte[is.available()];
                is.read(data);
            } finally {
                is.close();
            }
            // Bytes are decoded with the platform default charset.
            String text = new String(data);
            Spanned result;
            // From N on, the two-argument fromHtml with FROM_HTML_MODE_LEGACY is used; older
            // versions only have the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(text);
            }
            textView.setText(result);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Failed to display acknowledgement.");
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back, returning to whatever screen came before. The item is still passed
        // to super, and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
