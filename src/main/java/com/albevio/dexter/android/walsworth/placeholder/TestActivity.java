package com.albevio.dexter.android.walsworth.placeholder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The test screen, opened from the drawer's test item and from TestService's notification: the
 * test settings above, the download test below.
 */
public class TestActivity extends AppCompatActivity
{
    private static final String SETTINGS_TAG = "test_settings";
    private static final String DOWNLOAD_TAG = "test_download";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout downloadContainer = new FrameLayout(this);
        downloadContainer.setId(View.generateViewId());
        layout.addView(downloadContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout settingsContainer = new FrameLayout(this);
        settingsContainer.setId(View.generateViewId());
        layout.addView(settingsContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        setContentView(layout);

        // The containers get new ids each time, so the fragments are always added afresh.
        getSupportFragmentManager().beginTransaction()
                .replace(settingsContainer.getId(), new TestSettingsFragment(), SETTINGS_TAG)
                .replace(downloadContainer.getId(), new TestDpsDownloadTaskFragment(), DOWNLOAD_TAG)
                .commit();
    }
}
