/*
 * Creates CollectionActivity instances and fills their injected fields for Dagger's object graph.
 * attach must run first. It asks the Linker for one binding per injected field, keyed by the
 * dependency's fully qualified class name, and for a members binding for DpsActivity.
 * getDependencies then reports those bindings so the graph can detect cycles. get and
 * injectMembers pull a value from each binding into the matching field of the activity, and the
 * superclass's own members are injected last.
 */
package com.albevio.dexter.android.walsworth.collectionview;

import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.analytics.SearchEvents;
import com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector;
import com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureListener;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.content.RendererFactory;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.preflightview.PreflightModel;
import com.albevio.dexter.android.walsworth.push.PushService;
import com.albevio.dexter.android.walsworth.socialshare.SocialShareService;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.DpsActivity;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injects the annotated fields of a {@link CollectionActivity}.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements MembersInjector<CollectionActivity>, Provider<CollectionActivity> {
    /**
     * Each field holds the binding that attach resolves for the activity field with the same name.
     * They stay null until attach has run, so calling get or injectMembers earlier fails with a
     * NullPointerException.
     */
    private Binding<SocialShareService> _socialShareService;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<RendererFactory> _rendererFactory;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DpsGestureDetector> _gestureDetector;
    private Binding<DpsGestureListener> _gestureListener;
    private Binding<ViewFactory> _viewFactory;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreflightModel> _preflightModel;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PushService> _pushService;
    private Binding<SearchEvents> _searchEvents;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ChromeCustomization> _chromeCustomization;
    /**
     * Members binding for DpsActivity. Injecting through it lets the superclass fill its own
     * injected fields after this class has set the CollectionActivity fields.
     */
    private Binding<DpsActivity> supertype;

    public CollectionActivity$$InjectAdapter() {
        // The first key names the provider binding and the second, prefixed with members/, names
        // the members-injection binding. false marks the binding as not a singleton, so each get
        // builds a new activity. The class argument identifies what requires this binding.
        super("com.albevio.dexter.android.walsworth.collectionview.CollectionActivity", "members/com.albevio.dexter.android.walsworth.collectionview.CollectionActivity", false, CollectionActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Every request passes CollectionActivity as the requiring type, so an unresolved key is
        // reported against this activity. This adapter's class loader is used to load the
        // dependency's binding.
        _socialShareService = (Binding<SocialShareService>) linker.requestBinding("com.albevio.dexter.android.walsworth.socialshare.SocialShareService", CollectionActivity.class, getClass().getClassLoader());
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
        _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
        _gestureListener = (Binding<DpsGestureListener>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.albevio.dexter.android.walsworth.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.albevio.dexter.android.walsworth.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.albevio.dexter.android.walsworth.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker", CollectionActivity.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.albevio.dexter.android.walsworth.utils.NetworkUtils", CollectionActivity.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding("com.albevio.dexter.android.walsworth.push.PushService", CollectionActivity.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.SearchEvents", CollectionActivity.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.albevio.dexter.android.walsworth.analytics.CollectionEvents", CollectionActivity.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.albevio.dexter.android.walsworth.chrome.ChromeCustomization", CollectionActivity.class, getClass().getClassLoader());
        // The supertype is requested by its members/ key, not by a provider key, because only its
        // fields are injected and it is never constructed here. The two trailing flags relax the
        // Linker's usual checks for this request.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.albevio.dexter.android.walsworth.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All 23 bindings go into injectMembersBindings and none go into getBindings, since the
        // activity is populated through fields, not constructor arguments. A binding left out here
        // would be invisible to the graph's dependency and cycle checks.
        injectMembersBindings.add(_socialShareService);
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_gestureListener);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_preflightModel);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    @Override
    public CollectionActivity get() {
        // Builds the activity with its no-argument constructor and then injects it. That
        // constructor already calls inject on the application graph, so an instance made here has
        // its fields assigned by that call and then again by injectMembers.
        CollectionActivity result = new CollectionActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CollectionActivity object) {
        // Fields are assigned straight from each binding's get(). Whether get returns a new or a
        // shared instance depends on that binding, not on this adapter. These direct assignments
        // require the target fields to be visible from this package, which is why they are not
        // private in CollectionActivity.
        object._socialShareService = _socialShareService.get();
        object._controllerFactory = _controllerFactory.get();
        object._rendererFactory = _rendererFactory.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._executor = _executor.get();
        object._gestureDetector = _gestureDetector.get();
        object._gestureListener = _gestureListener.get();
        object._viewFactory = _viewFactory.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
        object._referralMetrics = _referralMetrics.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._authenticationModel = _authenticationModel.get();
        object._preflightModel = _preflightModel.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._networkUtils = _networkUtils.get();
        object._pushService = _pushService.get();
        object._searchEvents = _searchEvents.get();
        object._collectionEvents = _collectionEvents.get();
        object._chromeCustomization = _chromeCustomization.get();
        // Superclass members are injected after all of CollectionActivity's own fields have been
        // set.
        supertype.injectMembers(object);
    }

}
