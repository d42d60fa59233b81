/*
 * A list row for one purchasable offer that starts a purchase when it is tapped. init must bind an
 * offer and services before a click can do anything; until then the click handler finds no offer
 * and logs an error. Taps arrive through the normal click path or, when custom gestures are
 * enabled, through the gesture listener, which turns a single tap into performClick. In that mode
 * onTouchEvent consumes nothing, which leaves taps to the listener.
 */
package com.albevio.dexter.android.walsworth.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.Offer;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

/**
 * View representing a single product.
 */
public class OfferItemView extends LinearLayout implements HasOnGestureListener {
    private Offer _offer = null;
    private ContentElement<?> _element = null;
    private boolean _customGesturesEnabled = true;
    private BackgroundExecutor _executor = null;
    private PurchasingService _purchasingService = null;

    public OfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A purchase needs a current DpsActivity plus a bound offer and element. It runs
                // on the background executor, and _offer is read when the task runs, not at click
                // time.
                final Activity activity = MainApplication.getCurrentActivity();
                if (_offer != null && _element != null && activity instanceof DpsActivity) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _purchasingService.purchase((DpsActivity) activity, _offer.id);
                        }
                    });
                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
            }
        });
    }

    /**
     * Called on each bind, so a recycled row drops its previous offer and services here.
     */
    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled, BackgroundExecutor executor, PurchasingService purchasingService) {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claims every down event.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // performClick runs the same click listener that is set in the constructor.
            return performClick();
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With custom gestures enabled, this returns false for every touch, so the view's own
        // touch and click handling does not run.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }
}
