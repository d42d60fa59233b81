package com.albevio.dexter.android.walsworth.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Content view for the drawer layout that only adds its visible children to the accessibility list.
 */
public class CollectionDrawerLayoutContentView extends FrameLayout {


    public CollectionDrawerLayoutContentView(Context context) {
        super(context);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only add the visible children to the accessibility list.
     *
     * @param childrenForAccessibility the list the accessible children are added to
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        final int childCount = getChildCount();
        // Walks from the last child to the first, so the list gets children in reverse index
        // order.
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            // INVISIBLE and GONE children are skipped along with their whole subtrees.
            if (child.getVisibility() == VISIBLE) {
                child.addChildrenForAccessibility(childrenForAccessibility);
            }
        }
    }
}
