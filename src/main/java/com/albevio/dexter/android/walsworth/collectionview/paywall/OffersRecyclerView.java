/*
 * A vertical list view for paywall offers; it installs a LinearLayoutManager at construction, so
 * callers only need to supply an adapter.
 */
package com.albevio.dexter.android.walsworth.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.albevio.dexter.android.walsworth.collectionview.view.DpsRecyclerView;

public class OffersRecyclerView extends DpsRecyclerView {

  public OffersRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setLayoutManager(new LinearLayoutManager(context));
  }
}
