/*
 * Fills the paywall once postConstruct has run after inflation: it looks up its child views, hooks
 * an adapter to the offers list, and then shows either the offers already known for the element or
 * a spinner while a refresh operation fetches them. The sign in link follows the authentication
 * model, whose change signal is joined on attach and left on detach. On each attach the view also
 * checks whether it sits in the activity's own window and rebuilds the adapter when that answer
 * changes. Signal handlers may fire off the UI thread, so they post their view updates through
 * ThreadUtils.
 */
package com.albevio.dexter.android.walsworth.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.auth.AuthenticationModel;
import com.albevio.dexter.android.walsworth.auth.NativeAuthenticationFragment;
import com.albevio.dexter.android.walsworth.auth.WebViewAuthenticationFragment;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.chrome.ChromeTextView;
import com.albevio.dexter.android.walsworth.chrome.ChromeViewType;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementService;
import com.albevio.dexter.android.walsworth.entitlement.Offer;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.OperationState;
import com.albevio.dexter.android.walsworth.operation.RefreshOffersOperation;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * Shown in place of content the user is not entitled to: the element's offers (fetched when not
 * known yet) and, while signed out in a project with sign in, a link to the sign in dialog.
 * Inflated from view_paywall, then set up through postConstruct.
 */
public class PaywallView extends LinearLayout
{
	/**
	 * These collaborators are set only by postConstruct; updateAuthenticationState and
	 * onAttachedToWindow check for null so they can run before it.
	 */
	private ContentElement<?> _entity = null;
	private EntitlementService _entitlementService = null;
	private AuthenticationModel _authModel = null;
	private ThreadUtils _threadUtils = null;
	private BackgroundExecutor _executor = null;
	private PurchasingService _purchasingService = null;
	private ChromeCustomization _chromeCustomization = null;

	private OffersRecyclerView _offersView = null;
	private OffersAdapter _offersAdapter = null;
	private View _progressView = null;
	private View _noOffersView = null;
	private View _signInView = null;

	/**
	 * Taps reach the offers through the collection view's gesture handling, except in a window of
	 * its own (the paywall dialog), where plain touch handling applies.
	 */
	private boolean _customGesturesEnabled = true;
	private RefreshOffersOperation _offersOperation = null;

	public PaywallView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void postConstruct(Collection parentCollection, ContentElement<?> entity, EntitlementService entitlementService, AuthenticationModel authModel,
			ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService, PurchasingService purchasingService,
			DeviceUtils deviceUtils, ChromeCustomization chromeCustomization)
	{
		_entity = entity;
		_entitlementService = entitlementService;
		_authModel = authModel;
		_threadUtils = threadUtils;
		_executor = executor;
		_purchasingService = purchasingService;
		_chromeCustomization = chromeCustomization;

		// The layout must supply these ids, and the title, no-offers and sign in views must be
		// ChromeTextViews, or the casts below throw ClassCastException.
		_offersView = (OffersRecyclerView) findViewById(R.id.paywall_offers);
		_progressView = findViewById(R.id.paywall_progress);
		_noOffersView = findViewById(R.id.paywall_no_offers);
		_signInView = findViewById(R.id.paywall_sign_in);

		_chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE,
				(ChromeTextView) findViewById(R.id.paywall_title),
				(ChromeTextView) _noOffersView,
				(ChromeTextView) _signInView);

		_signInView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSignIn();
			}
		});

		// The adapter must exist before loadOffers, because showOffers hands the offers to it;
		// updateAuthenticationState needs the sign in view found above.
		createOffersAdapter();
		updateAuthenticationState();
		loadOffers();

	}

	/**
	 * The sign in link shows only while signed out in a project with sign in.
	 */
	public void updateAuthenticationState()
	{
		if (_authModel != null && _signInView != null)
		{
			_signInView.setVisibility(_authModel.hasAuthentication() && !_authModel.isSignedIn() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (_authModel != null)
		{
			_authModel.getChangedSignal().add(_authenticationChangedHandler);
			updateAuthenticationState();
		}

		Activity activity = getActivity();
		// True only when this view's root is the activity's decor view. In a dialog window the
		// root is that window's own decor view, so the flag turns false and plain touch handling
		// applies.
		boolean customGesturesEnabled = activity != null && activity.getWindow() != null && getRootView() == activity.getWindow().getDecorView();

		// The adapter is rebuilt only when the flag flips and postConstruct has already found the
		// offers list; a first attach in the activity window keeps the adapter created with the
		// default true.
		if (_offersView != null && customGesturesEnabled != _customGesturesEnabled)
		{
			_customGesturesEnabled = customGesturesEnabled;
			createOffersAdapter();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (_authModel != null)
		{
			_authModel.getChangedSignal().remove(_authenticationChangedHandler);
		}

		super.onDetachedFromWindow();
	}

	/**
	 * The adapter starts with the offers already known for the element.
	 */
	private void createOffersAdapter()
	{
		_offersAdapter = new OffersAdapter(_entity, _customGesturesEnabled, _entitlementService, _executor, _chromeCustomization, _purchasingService);
		_offersView.setCustomGesturesEnabled(_customGesturesEnabled);
		_offersView.setAdapter(_offersAdapter);
	}

	/**
	 * Shows the known offers, or fetches them with a spinner in their place.
	 */
	private void loadOffers()
	{
		// Null means the offers are not known yet; an empty list means they are known but there
		// are none, which showOffers turns into the no-offers text.
		List<Offer> offers = _entitlementService.getExistingOffers(_entity);

		if (offers != null)
		{
			showOffers(offers);
			return;
		}

		_progressView.setVisibility(View.VISIBLE);
		_noOffersView.setVisibility(View.GONE);

		// When the element gives no refresh operation, there is nothing to wait for, so the
		// spinner is dropped and the no-offers text shown.
		_offersOperation = _entity.refreshOffers();

		if (_offersOperation == null)
		{
			showOffers(null);
			return;
		}

		// The handler is added before isDone is checked, so a refresh that ends between the two
		// calls is still noticed. If it has already ended, the handler is taken back and the
		// offers are shown at once.
		_offersOperation.getRemovedSignal().add(_offersRefreshedHandler);

		if (_offersOperation.isDone())
		{
			_offersOperation.getRemovedSignal().remove(_offersRefreshedHandler);
			showOffers(_entitlementService.getExistingOffers(_entity));
		}
	}

	private void showOffers(List<Offer> offers)
	{
		_progressView.setVisibility(View.GONE);
		_noOffersView.setVisibility(offers == null || offers.isEmpty() ? View.VISIBLE : View.GONE);
		_offersAdapter.setOffers(offers);
	}

	private void showSignIn()
	{
		Activity activity = getActivity();

		if (_authModel.isAuthenticationUsingWebView())
		{
			WebViewAuthenticationFragment.showAuthenticationDialog(activity);
		}
		else
		{
			NativeAuthenticationFragment.showAuthenticationDialog(activity);
		}
	}

	private Activity getActivity()
	{
		Context context = getContext();

		// The view's context may be a wrapper such as a themed context around the activity, so
		// base contexts are followed until an Activity turns up; null if the chain ends without
		// one.
		while (context instanceof ContextWrapper)
		{
			if (context instanceof Activity)
			{
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}

		return null;
	}

	private final Signal.Handler<Operation<OperationProgress>> _offersRefreshedHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(final Operation<OperationProgress> operation)
		{
			// The handler removes itself so it runs once per operation, and the view update is
			// posted because the removed signal may dispatch off the UI thread.
			operation.getRemovedSignal().remove(this);

			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The stored offers are shown whatever the end state, so the spinner always
					// goes away; a failed or cancelled refresh with nothing stored ends on the
					// no-offers text.
					if (operation.getState() != OperationState.COMPLETED)
					{
						DpsLog.w(DpsLogCategory.OFFERS, "Offers refresh ended %s", operation.getState());
					}
					showOffers(_entitlementService.getExistingOffers(_entity));
				}
			});
		}
	};

	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<AuthenticationModel>> changes)
		{
			for (PropertyChange<AuthenticationModel> change : changes)
			{
				// Only these two properties change the sign in link's visibility. Returning after
				// the first match posts one update per batch of changes.
				if ("isSignedIn".equals(change.getPropertyName()) || "hasAuthentication".equals(change.getPropertyName()))
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							updateAuthenticationState();
						}
					});
					return;
				}
			}
		}
	};
}
