/*
 * Holds one drawer row and binds a DrawerMenuItem to it: label text, click behavior and selected
 * state. A click is posted to the view and then handed to the CollectionActivity's
 * onDrawerItemSelected with the bound item. The background highlight changes only for rows built
 * from a DrawerMenuItemView; other views just track the flag. Selection comes from the Selector
 * shared with the adapter.
 */
package com.albevio.dexter.android.walsworth.collectionview.drawer;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.chrome.DrawerMenuItemView;
import com.albevio.dexter.android.walsworth.collectionview.CollectionActivity;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

public class DrawerItemHolder extends RecyclerView.ViewHolder {
    private Selector<CollectionElement> _selector;
    private DrawerMenuItem _menuItem;
    /**
     * Null unless the holder was built with the DrawerMenuItemView constructor; only then do
     * select and deselect change the background.
     */
    private DrawerMenuItemView _itemView;
    private Runnable _navTo;
    /**
     * Starts false, so a first deselect leaves the inflated background untouched. The view is
     * updated only when the state actually changes.
     */
    private boolean _isSelected = false;
    private CollectionActivity _activity;

    /**
     * Used for dividers and the brand image; with no menu view, selection changes only the flag.
     */
    public DrawerItemHolder(View view, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(view);
        _selector = selector;
        _activity = activity;
        _itemView = null;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Java chooses this overload when the argument's static type is DrawerMenuItemView.
     */
    public DrawerItemHolder(DrawerMenuItemView view, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(view);
        _selector = selector;
        _activity = activity;
        _itemView = view;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Runs on every rebind and replaces the click runnable and listener, so a recycled holder
     * navigates with its latest item. Every case except default casts itemView to TextView, so
     * those item types must be bound to text rows.
     */
    public void bindMenuItem(DrawerMenuItem menuItem) {
        _menuItem = menuItem;
        _navTo = new Runnable()
        {
            @Override
            public void run()
            {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting defers the navigation until the current click has been handled.
                itemView.post(_navTo);
            }
        });

        switch (_menuItem.type) {
            case COLLECTION_ELEMENT: {
                CollectionElement element = (CollectionElement)_menuItem.extra;
                // A null element leaves the text and highlight from whatever item this holder
                // showed before.
                if (element != null) {
                    ((TextView)itemView).setText(getContentElementText(element.getContentElement()));
                    if (_selector.isSelected(element)) {
                        select();
                    } else {
                        deselect();
                    }
                }
                break;
            }
            case SIGN_IN:
                AuthenticationModel authModel = (AuthenticationModel)_menuItem.extra;
                if (authModel.isSignedIn()) {
                    ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
                } else {
                    ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
                }
                deselect();
                break;
            case SETTINGS:
                ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_settings));
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView)itemView).setText("Test Activity");
                deselect();
                break;
            case MY_PROJECTS:
                deselect();
                break;
            default:
                // setOnClickListener above made the view clickable, so dividers and the brand
                // image are made unclickable again here.
                itemView.setClickable(false);
                break;
        }
    }

    /**
     * Falls back in order: short title, title, then a per-type string. For example, an empty short
     * title and a title of "Spring" give "Spring"; if both are empty, an Article gets the article
     * fallback and any type other than Article or Collection gets "".
     */
    private String getContentElementText(ContentElement content) {
        if (content.getShortTitle() != null && !content.getShortTitle().isEmpty()) {
            return content.getShortTitle();
        } else if (content.getTitle() != null && !content.getTitle().isEmpty()) {
            return content.getTitle();
        } else if (content instanceof Article) {
            return itemView.getResources().getText(R.string.menu_article_fallback).toString();
        } else if (content instanceof Collection) {
            return itemView.getResources().getText(R.string.menu_collection_fallback).toString();
        }

        return "";
    }

    /**
     * The background is set only on a change from unselected, so binding an already selected row
     * again does nothing.
     */
    public void select() {
        if (!_isSelected) {
            _isSelected = true;
            if (_itemView != null) {
                _itemView.setSelectedWithDefault(ContextCompat.getColor(itemView.getContext(), R.color.menu_selected_item_background));
            }
        }
    }

    public void deselect() {
        if (_isSelected) {
            _isSelected = false;
            if (_itemView != null) {
                _itemView.setDeselectedWithDefault(ContextCompat.getColor(itemView.getContext(), R.color.menu_background));
            }
        }
    }
}
