package com.albevio.dexter.android.walsworth.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;

/**
 * Custom version of the SearchView
 *
 * Refuses focus requested in the down direction without a previously focused rectangle.
 */
public class DpsSearchView extends SearchView {


    public DpsSearchView(Context context) {
        super(context);
    }


    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {

        //if direction is DOWN and there is no previous focus rectangle, ignore
        if (FOCUS_DOWN == direction && null == previouslyFocusedRect) {
            return false;
        } else {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
    }
}
