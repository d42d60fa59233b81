/*
 * Item click handler for the test settings list that holds its fragment but does nothing when a
 * row is clicked.
 */
package com.albevio.dexter.android.walsworth.placeholder;

import android.view.View;
import android.widget.AdapterView;

/* package */class TestSettingsItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Set once in the constructor; onItemClick does not read it.
     */
    final TestSettingsFragment fragment;

    /* package */TestSettingsItemClickListener(TestSettingsFragment f) {
        this.fragment = f;
    }

    /** Item clicks are ignored. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
