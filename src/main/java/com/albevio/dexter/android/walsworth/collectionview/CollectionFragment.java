package com.albevio.dexter.android.walsworth.collectionview;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewController;
import com.albevio.dexter.android.walsworth.collectionview.controller.CollectionViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.controller.LoadAt;
import com.albevio.dexter.android.walsworth.collectionview.controller.ViewControllerFactory;
import com.albevio.dexter.android.walsworth.collectionview.pinning.PinManager;
import com.albevio.dexter.android.walsworth.collectionview.view.CollectionView;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Fragment showing one collection: its view is a CollectionView (fragment_collection), driven by
 * a CollectionViewController created for the LoadAt passed in the "load_at" argument (the
 * activity's intent's LoadAt, or the top-level content, when there is none). A full-window
 * transition view lies over it while a shared-element transition from a card runs.
 */
public class CollectionFragment extends Fragment {
	public static final String ARG_LOAD_AT = "load_at";
	public static final String ARG_BACK_BUTTON_PRESSED = "isBackButtonPressed";
	private static final String STATE_CONTROLLERS = "collection_view_controller_state";

	@Inject ViewControllerFactory _controllerFactory;
	@Inject CollectionViewUtils _collectionViewUtils;
	@Inject SignalFactory _signalFactory;
	@Inject ChromeCustomization _chromeCustomization;
	@Inject DeviceUtils _deviceUtils;
	@Inject BackgroundExecutor _executor;
	@Inject ThreadUtils _threadUtils;
	@Inject ViewFactory _viewFactory;
	@Inject PinManager _pinManager;

	private SignalFactory.SignalImpl<Void> _startedSignal;
	private SignalFactory.SignalImpl<Void> _stoppedSignal;
	private SignalFactory.SignalImpl<Void> _destroyedSignal;
	private SignalFactory.SignalImpl<Void> _resumedSignal;

	private CollectionViewController _controller = null;
	private CollectionView _collectionView = null;
	private FrameLayout _rootView = null;
	private View _transitionView = null;
	private String _transitionName = null;
	private Bundle _savedControllerState = null;
	private boolean _isStarted = false;

	public CollectionFragment() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_startedSignal = _signalFactory.createSignal();
		_stoppedSignal = _signalFactory.createSignal();
		_destroyedSignal = _signalFactory.createSignal();
		_resumedSignal = _signalFactory.createSignal();
	}

	public CollectionContext getCollectionContext() {
		return _controller != null ? _controller.getCollectionContext() : null;
	}

	public Signal<Void> getStartedSignal() {
		return _startedSignal;
	}

	public Signal<Void> getStoppedSignal() {
		return _stoppedSignal;
	}

	public Signal<Void> getDestroyedSignal() {
		return _destroyedSignal;
	}

	public Signal<Void> getResumedSignal() {
		return _resumedSignal;
	}

	/**
	 * The view a shared-element transition into this fragment lands on, or null before the view
	 * exists.
	 */
	public View getTransitionView() {
		return _transitionView;
	}

	public void hideTransitionView() {
		if (_transitionView != null) {
			_transitionView.setVisibility(View.INVISIBLE);
			// A shared-element transition that ghosted this view makes it visible again after its
			// end listeners (this call among them) have run: hide it once more after that.
			final View transitionView = _transitionView;
			transitionView.post(new Runnable() {
				@Override
				public void run() {
					transitionView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Names the transition view so that the shared element of the same name moves onto it.
	 */
	public void setTransitionName(String transitionName) {
		_transitionName = transitionName;
		if (_transitionView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			_transitionView.setTransitionName(transitionName);
		}
	}

	/**
	 * Called by the controller once it has created the collection context.
	 */
	public void onCollectionContextCreated(CollectionContext context) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "CollectionFragment(%x) has collection context for %s", hashCode(),
				context.getCollection().getName());
		if (_savedControllerState != null && _controller != null) {
			_controller.onRestoreInstanceState(_savedControllerState);
			_savedControllerState = null;
		}
		if (_isStarted && _controller != null) {
			_controller.onStart();
		}
	}

	private LoadAt getLoadAt() {
		Bundle args = getArguments();
		Object loadAt = args != null ? args.getSerializable(ARG_LOAD_AT) : null;
		if (loadAt instanceof LoadAt) {
			return (LoadAt) loadAt;
		}
		// The first fragment opens where the activity's intent asks.
		return getActivity() != null ? _collectionViewUtils.getLoadAtFromIntent(getActivity().getIntent()) : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			_savedControllerState = savedInstanceState.getBundle(STATE_CONTROLLERS);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (_collectionView == null) {
			_collectionView = _viewFactory.createCollectionFragmentLayout(getActivity());
		}
		if (_rootView == null) {
			_rootView = new FrameLayout(getActivity());
			_rootView.addView(_collectionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			_transitionView = new View(getActivity());
			_transitionView.setBackgroundColor(Color.WHITE);
			_transitionView.setVisibility(_transitionName != null ? View.VISIBLE : View.INVISIBLE);
			_rootView.addView(_transitionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			if (_transitionName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_transitionView.setTransitionName(_transitionName);
			}
		} else if (_rootView.getParent() instanceof ViewGroup) {
			// The view is kept while the fragment sits on the back stack, and comes back on pop.
			((ViewGroup) _rootView.getParent()).removeView(_rootView);
		}

		if (_controller == null) {
			CollectionActivity activity = (CollectionActivity) getActivity();
			_controller = _controllerFactory.createCollectionViewController(activity, activity.getHudViewController(),
					this, _collectionView, getLoadAt());
		}
		return _rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		_isStarted = true;
		// Without a collection context yet, this retries a load that failed.
		if (_controller != null) {
			_controller.onStart();
		}
		_startedSignal.dispatch(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle args = getArguments();
		if (args != null && args.getBoolean(ARG_BACK_BUTTON_PRESSED, false)) {
			// Back from a fragment above: the transition view that covered this one during the
			// return transition is not needed any more.
			args.remove(ARG_BACK_BUTTON_PRESSED);
			hideTransitionView();
		}
		_resumedSignal.dispatch(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		_isStarted = false;
		if (_controller != null) {
			_controller.onStop();
		}
		_stoppedSignal.dispatch(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_controller != null && _controller.getCollectionContext() != null) {
			outState.putBundle(STATE_CONTROLLERS, _controller.onSaveInstanceState());
		} else if (_savedControllerState != null) {
			outState.putBundle(STATE_CONTROLLERS, _savedControllerState);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The activity handles the generic items; nothing here takes one before the collection is
		// loaded.
		if (getCollectionContext() == null) {
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_controller != null) {
			_controller.onDestroy();
			_controller = null;
		}
		_destroyedSignal.dispatch(null);
	}
}
