/*
 * Activity that hosts a retained InAppBrowserFragment in its layout container and colours the
 * window and status bar from the injected ChromeCustomization. The constructor pulls fields from
 * MainApplication's object graph, so the application's init must have built that graph first.
 * onCreate either adds a new fragment or, on restore, takes back the fragment saved under
 * "browser_fragment" by onSaveInstanceState. customizeChrome then runs on every create.
 */
package com.albevio.dexter.android.walsworth;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.webview.InAppBrowserFragment;

import javax.inject.Inject;

public class InAppBrowserActivity extends DpsActivity {

    @Inject
    ChromeCustomization _chromeCustomization;

    private Fragment _fragment = null;

    public InAppBrowserActivity() {
        // getApplicationGraph returns null until MainApplication.init has run, and in that case
        // this line throws.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        // A null bundle means a fresh start, so no fragment from an earlier instance can exist
        // yet.
        if (savedInstanceState == null) {
            addFragment();
        } else {
            // Check if we didn't mistakenly lose our fragment instance
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            // If the bundle held no saved fragment (for example, when _fragment was null at save
            // time), a new fragment is added so the container is never left empty.
            if (_fragment == null) {
                addFragment();
            }
        }

        customizeChrome();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void addFragment() {
        // Get a support FragmentManager
        FragmentManager fm = getSupportFragmentManager();

        // Start the fragment transaction
        FragmentTransaction ft = fm.beginTransaction();

        // Create the fragment
        _fragment = new InAppBrowserFragment();
        // A retained instance survives configuration changes, so the reference saved through
        // putFragment keeps pointing at the same live fragment.
        _fragment.setRetainInstance(true);
        // Add the fragment
        ft.add(R.id.in_app_webview_container, _fragment, "browser_fragment");

        // Commit
        ft.commit();
    }

    private void customizeChrome() {
        // The LOADING_STYLE colour becomes the window background. A missing descriptor or a null
        // colour leaves the theme background unchanged.
        ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization
                .getStyleDescriptorFor(ChromeViewType.LOADING_STYLE);
        if (baseStyleDescriptor != null &&
                baseStyleDescriptor.backgroundColor != null) {
            Drawable backgroundDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor);
            getWindow().setBackgroundDrawable(backgroundDrawable);
        }
        ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization
                .getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
        if (statusBarStyleDescriptor != null &&
                statusBarStyleDescriptor.backgroundColor != null) {

            Window window = getWindow();
            // This flag lets the window draw the status bar background, which setStatusBarColor
            // needs before the colour can show. The colour call itself runs only on API 21 and
            // above.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (_fragment != null) {
            // This stores a reference under the same key that onCreate reads back. It is skipped
            // when no fragment was ever created.
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }

}
