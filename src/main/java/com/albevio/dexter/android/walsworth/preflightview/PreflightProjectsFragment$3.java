package com.albevio.dexter.android.walsworth.preflightview;

import android.support.v7.widget.GridLayoutManager;

/**
 * columns must equal the grid's span count, so that a full-row item fills exactly one row.
 */
class PreflightProjectsFragment$3 extends GridLayoutManager.SpanSizeLookup
{
    final PreflightProjectsFragment fragment;
    final int columns;

    PreflightProjectsFragment$3(PreflightProjectsFragment projectsFragment, int columns)
    {
        this.fragment = projectsFragment;
        this.columns = columns;
    }

    /**
     * With 3 columns, a header followed by three cards takes two rows: the header alone, then the
     * three cards side by side.
     */
    public int getSpanSize(int position)
    {
        // Publication cards take one column; headers and errors span the full row
        switch(fragment._projectsAdapter.getItemViewType(position)){
            case 1:
                return 1;
            default:
                return columns;
        }
    }
}
