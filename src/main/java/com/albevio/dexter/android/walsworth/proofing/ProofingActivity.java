/*
 * Builds a plain vertical screen in code: a title and an explanation from string resources, then a
 * button. The button sends the stop request to ProofingService through an intent and closes the
 * activity.
 */
package com.albevio.dexter.android.walsworth.proofing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.R;

/**
 * Opened from the proofing notification: says that proofing is on and lets the user turn it off,
 * which stops ProofingService's network service.
 */
public class ProofingActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels and rounds the result. Density 1.5 gives 24 px, and density 3.0
        // gives 48 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.proofing_notification_title);
        // The one-argument setTextSize takes scaled pixels (sp), so the title follows the user's
        // font-size setting.
        title.setTextSize(20);
        layout.addView(title);

        TextView text = new TextView(this);
        text.setText(R.string.proofing_notification_subtext);
        layout.addView(text);

        Button stop = new Button(this);
        stop.setText("Stop proofing");
        stop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopProofing();
            }
        });
        layout.addView(stop);

        setContentView(layout);
    }

    /**
     * Asks ProofingService to unregister and stop, then closes.
     */
    void stopProofing()
    {
        Intent intent = new Intent(this, ProofingService.class);
        // The service is started with this action rather than bound, so the request arrives even
        // when the service is not running, because startService creates it in that case.
        intent.setAction("dps.action.DISABLE_PROOFING");
        startService(intent);
        // Closes at once, without waiting for the service to act on the request.
        finish();
    }
}
