/*
 * Creates the app's views and its collection fragment, and hands the injected services to the
 * views that need them. Most methods get a LayoutInflater from the given context, inflate one
 * layout and cast its root to the expected view class, so each layout's root element must be that
 * class or the cast throws ClassCastException. Views that need services get them through
 * postConstruct or chrome registration before the caller sees them. The fields are filled by
 * injection after the no-arg constructor runs, so a factory made with new would pass nulls to
 * those views.
 */
package com.albevio.dexter.android.walsworth.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.browseview.view.BrowseView;
import com.albevio.dexter.android.walsworth.browseview.view.HtmlCardView;
import com.albevio.dexter.android.walsworth.browseview.view.ImageCardView;
import com.albevio.dexter.android.walsworth.browseview.view.UpdatePill;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeStyleDescriptor;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.collectionview.CollectionFragment;
import com.albevio.dexter.android.walsworth.collectionview.paywall.PaywallView;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinView;
import com.albevio.dexter.android.walsworth.collectionview.view.ArticleView;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionDrawerLayout;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionView;
import com.albevio.dexter.android.walsworth.collectionview.view.EntityView;
import com.albevio.dexter.android.walsworth.collectionview.view.SplashScreenView;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per injector, so every caller passes views the same service objects.
 */
@Singleton
public class ViewFactory {
	/**
	 * These are kept only to hand to views after inflation: the paywall takes eight of them, the
	 * pin view takes the pin manager, thread utils and collection events, and chrome customization
	 * also styles the update pill.
	 */
	@Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authModel;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject PinManager _pinManager;
    @Inject CollectionEvents _collectionEvents;
    @Inject PurchasingService _purchasingService;
    @Inject DeviceUtils _deviceUtils;
    @Inject ChromeCustomization _chromeCustomization;

    @Inject public ViewFactory() { }

    public ScrollView2D createScrollView(Activity activity) {
        // With a null root, the layout params declared on the layout's root element are dropped,
        // and the caller must attach the view itself.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ScrollView2D)inflater.inflate(R.layout.view_scrollview2d, null);
    }

    public void inflateVideoOverlayView(Context context, ViewGroup root_view) {
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// A non-null root and the default attach flag add the inflated layout to root_view as
    	// children; the returned root_view is ignored.
    	inflater.inflate(R.layout.video_overlay, root_view);
    }
    
    public void inflateVideoControls(Context context, ViewGroup root_view) {
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.video_controls, root_view);
    }
    
    public ViewGroup createFullscreenVideoView(Activity activity) {
    	LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	return (ViewGroup)inflater.inflate(R.layout.activity_fullscreen_video, null);
    }
    
    public ArticleView createArticleView(Activity activity) {
        return new ArticleView(activity);
    }

    public EntityView createBrowseView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (EntityView)inflater.inflate(R.layout.view_browse_view_container, null);
    }

    public SplashScreenView createSplashScreenView(Activity activity, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing root with attach set to false lets the root element keep its layout params
        // without adding the view, and postConstruct runs only once the child views exist.
        SplashScreenView view = (SplashScreenView)inflater.inflate(R.layout.view_splash_screen, root, false);
        view.postConstruct();
        
        return view;
    }
    
    public PaywallView createPaywallView(Activity activity, ViewGroup root, Collection parentCollection, ContentElement entity) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PaywallView view = (PaywallView)inflater.inflate(R.layout.view_paywall, root, false);
        // The paywall gets the parent collection, the entity it blocks and eight services in one
        // call, so it is fully set up before it is shown.
        view.postConstruct(parentCollection, entity, _entitlementService, _authModel, _threadUtils, _executor, _settingsService, _purchasingService, _deviceUtils, _chromeCustomization);
        return view;
    }

    public UpdatePill createUpdatePill(Activity activity, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UpdatePill view = (UpdatePill)inflater.inflate(R.layout.view_update_pill, root, false);
        // Registering the pill under UPDATE_PILL_STYLE lets chrome customization apply that style
        // to it.
        _chromeCustomization.registerViews(ChromeViewType.UPDATE_PILL_STYLE, view);
        return view;
    }

    public PinView createPinView(Activity activity, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PinView view = (PinView)inflater.inflate(R.layout.view_pin_button, root, false);
        // The pin button takes the navigation bar's style descriptor, not a style of its own.
        ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        view.postConstruct(_pinManager, _threadUtils, _collectionEvents, ccsd);
        return view;
    }

    public ImageCardView createImageCardView(ViewGroup root) {
        // The inflater comes from the root's context, so the card is inflated with the parent's
        // theme and no activity is needed.
        LayoutInflater inflater = (LayoutInflater)root.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (ImageCardView)inflater.inflate(R.layout.image_card_view, root, false);
    }

    public HtmlCardView createHtmlCardView(BrowseView browseView) {
        return new HtmlCardView(browseView);
    }

    public View createSpinningWheelCardView(ViewGroup root) {
        // Returns a plain View because the spinner needs no typed setup.
        return LayoutInflater.from(root.getContext()).inflate(R.layout.spinning_wheel, root, false);
    }

    public CollectionView createCollectionFragmentLayout(Activity activity) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return (CollectionView)inflater.inflate(R.layout.fragment_collection, null);
    }

    public CollectionDrawerLayout createCollectionDrawerLayout(Activity activity) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CollectionDrawerLayout dl = (CollectionDrawerLayout)inflater.inflate(R.layout.activity_collection, null);
        // The drawer gets its host activity before it is returned, so the caller receives it ready
        // to use.
        dl.setActivity(activity);
        return dl;
    }

    /**
     * On a first launch savedInstanceState is null and a new fragment is added. After a restart,
     * the bundle may hold a reference stored under fragmentTag, and that fragment is reused. If
     * nothing is stored under that key, a new one is added, so the caller always gets a fragment.
     */
    public CollectionFragment createCollectionFragment(FragmentActivity activity, Bundle savedInstanceState, String fragmentTag) {
        CollectionFragment collectionFragment;

        if (savedInstanceState == null) {
            collectionFragment = addFragment(activity, fragmentTag);
        } else {
            FragmentManager fm = activity.getSupportFragmentManager();
            collectionFragment = (CollectionFragment)fm.getFragment(savedInstanceState, fragmentTag);
            // A bundle without an entry for fragmentTag makes getFragment return null, which falls
            // back to adding a fresh fragment.
            if(collectionFragment == null) {
                collectionFragment = addFragment(activity, fragmentTag);
            }
        }

        return collectionFragment;
    }

    private CollectionFragment addFragment(FragmentActivity activity, String fragmentTag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CollectionFragment collectionFragment;

        collectionFragment = new CollectionFragment();
        // The fragment goes into the collection_container view, so the activity's content must
        // contain that id when the transaction runs.
        ft.add(R.id.collection_container, collectionFragment, fragmentTag);
        // commit only schedules the transaction, so the fragment returned is not yet attached and
        // has no view. A commit after the activity's state is saved throws IllegalStateException.
        ft.commit();

        return collectionFragment;
    }
}
