/*
 * A RecyclerView that lays cards out on a grid of columns and rows taken from a CardMatrix,
 * turning the collection layout's margin, gutter and aspect-ratio settings into pixel sizes.
 * setAdapter takes the matrix, collection and per-template distilled data from a CardAdapter and
 * clears the cached sizes. Each onMeasure then works out the cell width and, once it is positive,
 * either releases the ready latch at once or distills templates on the background executor, which
 * posts back to the UI thread to release it. A per-card cache of HtmlCardWebView is emptied on
 * low-memory and out-of-memory signals, on low memory at insert time, and by unload, which also
 * detaches those signal handlers.
 */
package com.albevio.dexter.android.walsworth.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.browseview.BrowseViewLayoutManager;
import com.albevio.dexter.android.walsworth.browseview.CardAdapter;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.view.DpsRecyclerView;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.CardMatrix;
import com.albevio.dexter.android.walsworth.model.CardTemplate;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DistilledCardTemplate;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.model.joins.LayoutCardTemplate;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.SharedResourceUtils;
import com.albevio.dexter.android.walsworth.utils.UiUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class BrowseView extends DpsRecyclerView {
	
	@Inject
	BackgroundExecutor _executor;
	@Inject
	CollectionEvents _collectionEvents;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	MemoryManager _memoryManager;
	@Inject
	SharedResourceUtils _sharedResourceUtils;
	
	/**
	 * Column count comes from getWidth and row count from getHeight; null until setAdapter, and
	 * while null onMeasure reports 0×0.
	 */
	CardMatrix _matrix = null;
	private CollectionElement _collectionElement = null;
	/**
	 * The -1 values on margins, gutter and aspect ratio mean "not yet computed"; the lazy getters
	 * fill them in, and resetView restores -1.
	 */
	private int _lateralMarginPx = -1;
    /**
     * Half of the rounding leftover from onMeasure, set only when lateral margins are positive.
     */
    private int _lateralErrorPx = 0;
    private int _topMarginPx = -1;
    private int _gutterPx = -1;
    private BrowseViewLayoutManager _layoutManager;
	private Collection _collection = null;
	private int _cellWidth = 0;
	private float _cellAspectRatio = -1;
	/**
	 * Keyed by CardTemplate index; the distill runnable looks entries up by the same index and
	 * fills them in place.
	 */
	private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<DistilledCardTemplate>();
	private HashMap<Card, HtmlCardWebView> _cachedDynamicBanners = new HashMap<Card, HtmlCardWebView>();
	private CountDownLatch _readyLatch = new CountDownLatch(1);
	private boolean _isOnFocus = false;
	private boolean _isDistilled = false;
	private DisplayMetrics _displayMetrics;
	private Context _context;
	
    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);
		_context = context;
        // Injection has to come before the signal registrations below, because _memoryManager is
        // null until it runs. _clearCacheRunnable is already set here, since field initializers
        // run before the rest of the constructor body.
        MainApplication.getApplication().getApplicationGraph().inject(this);
		_displayMetrics = context.getResources().getDisplayMetrics();
		_memoryManager.getLowMemorySignal().add(_clearCacheRunnable);
		_memoryManager.getOutOfMemorySignal().add(_clearCacheRunnable);
		DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x)", hashCode());
    }
    
    @Override
    protected boolean canScrollVertically() { return _layoutManager.canScrollVertically(); }
    @Override
    protected void trackScroll() { _collectionEvents.trackScroll(_collectionElement); }
    
	public CountDownLatch getReadyLatch() { return _readyLatch; }
    
    @Override
    public void setLayoutManager(LayoutManager layoutManager) {
    	super.setLayoutManager(layoutManager);
    	// The cast accepts only a BrowseViewLayoutManager; any other manager throws
    	// ClassCastException.
    	_layoutManager = (BrowseViewLayoutManager)layoutManager;
    }

	@Override
	public void setAdapter(Adapter adapter) {
		// The adapter must be a CardAdapter. _isDistilled starts true and turns false if any
		// template has no distilled form for this matrix and usable screen size.
		_matrix = ((CardAdapter) adapter).getCardMatrix();
		_collectionElement = ((CardAdapter) adapter).getCollectionElement();
		_collection = ((CardAdapter) adapter).getCollection();
		_isDistilled = true;
		for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
			CardTemplate template = layoutTemplate.getCardTemplate();
			if (template.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context))) {
				_distilledTemplates.put(template.getIndex(), template.getDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context)));
			} else {
				_isDistilled = false;
				// An empty placeholder is stored so that the distill runnable has an object at
				// this index to fill once cell sizes are known.
				_distilledTemplates.put(template.getIndex(), new DistilledCardTemplate());
			}
		}
		((CardAdapter)adapter).setDistilledTemplates(_distilledTemplates);
		// Cached sizes are cleared and the latch re-armed before the adapter is attached, so the
		// next measure pass recomputes everything for the new collection.
		resetView();
		super.setAdapter(adapter);
	}

	public void setIsOnFocus(boolean isOnFocus) { _isOnFocus = isOnFocus; }
	public boolean getIsOnFocus() { return _isOnFocus; }
	
	public int getLateralMarginPx() { return getLateralMarginPx(getMeasuredWidth()); }
	public int getTopMarginPx() { return getTopMarginPx(getMeasuredHeight()); }
	public int getGutterPx() { return getGutterPx(getMeasuredWidth()); }

	/**
	 * Computed once, against the width passed on that first call, and reused until resetView.
	 * While no collection is set, the result is -1.
	 */
	private int getLateralMarginPx(int viewWidth) {
		if (_collection != null && _lateralMarginPx == -1)
			_lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getLateralMargin(), 0, viewWidth, _displayMetrics);
		return _lateralMarginPx;
	}
	
	private int getTopMarginPx(int viewHeight) {
		if (_collection != null && _topMarginPx == -1)
			_topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getTopMargin(), 0, viewHeight, _displayMetrics);
		return _topMarginPx;
	}
	
	private int getGutterPx(int viewWidth) {
		if (_collection != null && _gutterPx == -1)
			_gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getGutter(), 0, viewWidth, _displayMetrics);
		return _gutterPx;
	}
	
	public int getCellWidth() { return _cellWidth; }
	
	public float getCellAspectRatio() {
		if (_collection != null && _cellAspectRatio == -1)
			_cellAspectRatio = _collection.getLayout().getCellAspectRatio();
		return _cellAspectRatio;
	}
	
	/**
	 * Integer truncation applies; for example, a cell width of 300 with an aspect ratio of 1.5
	 * gives 200.
	 */
	public int getCellHeight() { return (int)(_cellWidth / getCellAspectRatio()); }
	
	private void resetView() {
		// A latch still at count 1 is kept, so threads already waiting on it stay on the same
		// object; only a released latch is replaced.
		if (_readyLatch.getCount() == 0) _readyLatch = new CountDownLatch(1);
		_lateralMarginPx = -1;
		_topMarginPx = -1;
		_gutterPx = -1;
		_cellWidth = 0;
		_cellAspectRatio = -1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Returning false means this view never takes a touch stream away from its child cards.
		return false;
	}
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		if (_matrix != null) {
			
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // Figure out Width
            switch (widthMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            default:
            	// With no width constraint, each column gets 100 px.
            	width = _matrix.getWidth() * 100;
            }

            // Determine cell width
            int deadSpace = calculateDeadSpace(widthSize);

            // Drop margins and gutters if the dead space leaves no room for the cells
            if (deadSpace > widthSize - _matrix.getWidth()) {
            	_lateralMarginPx = 0;
            	_gutterPx = 0;
            	deadSpace = calculateDeadSpace(widthSize);
            	DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");
            	if (widthSize < _matrix.getWidth()) {
            		DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
            	}
            }
            // Guards against division by zero for a matrix with no columns; _cellWidth then keeps
            // its previous value.
            if (_matrix.getWidth() > 0) {
            	_cellWidth = (width - deadSpace) / _matrix.getWidth();
            }
            // This is the remainder lost to integer division. For example, width 1083 with margins
            // of 40, gutters of 20 and 4 columns gives dead space 140, a cell width of 235 and an
            // error of 3: with margins, 1 px goes to each side, and without them the width is cut
            // to 1080.
            int error = width - (_cellWidth * _matrix.getWidth() + deadSpace);
            if (error != 0) {
                if (getLateralMarginPx() > 0) {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", error);
                    _lateralErrorPx = error / 2;
                } else {
                    DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", error);
                    width -= error;
                }
            }

            // Figure out Height
            int desiredHeight = getTopMarginPx(widthSize) + getGutterPx(widthSize) * _matrix.getHeight() + getCellHeight() * _matrix.getHeight();
            switch (heightMode) {
            case MeasureSpec.AT_MOST:
                height = Math.min(desiredHeight, heightSize);
                break;
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            default:
                height = desiredHeight;
            }
            // This runs only while the latch is unreleased and a cell width exists. Distilling
            // needs those cell sizes, so undistilled templates are handed to the executor and the
            // latch is released later from the UI thread.
            if (_readyLatch.getCount() > 0 && _cellWidth > 0) {
            	if (_isDistilled) {
            		_readyLatch.countDown();
            	} else {
            		_executor.execute(_distillTemplatesRunnable);
            	}
            }
        }
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Two lateral margins plus one gutter between each pair of columns; for example, 40·2 +
	 * 20·(4−1) = 140.
	 */
	private int calculateDeadSpace(int viewWidth) {
		return getLateralMarginPx(viewWidth) * 2 + (getGutterPx(viewWidth) * (_matrix.getWidth() - 1));
	}
	
	private final Runnable _invalidateAndReady = new Runnable() {
		@Override
		public void run() { 
			// It is posted with post(), so the latch is released on the UI thread after the
			// background distill finishes.
			_readyLatch.countDown();
		}
	};

	private final Runnable _distillTemplatesRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the executor thread. It re-distills every template in the layout into its
			// existing DistilledCardTemplate, using the measured view size for margins and gutter.
			for (LayoutCardTemplate template : _collection.getLayout().getCardTemplates()) {
				template.getCardTemplate().distill(_distilledTemplates.get(template.getCardTemplate().getIndex()), 
						getCellWidth(), getCellHeight(), getLateralMarginPx(getMeasuredWidth()), getGutterPx(getMeasuredWidth()),
						_matrix.getWidth(), _displayMetrics, _matrix, _deviceUtils.getUsableScreenDimensions(_context));
			}
			_isDistilled = true;
			post(_invalidateAndReady);
		}
	};
	
	public Collection getCollection() { return _collection; }
	
	public HtmlCardWebView getCachedWebview(Card card, List<SharedResource> latestSharedResources) {
		// Returns null both on a miss and when the cached view is stale; a stale entry is removed
		// so that a fresh view can be cached in its place.
		final HtmlCardWebView webView = _cachedDynamicBanners.get(card);
		if (webView != null && !isUpToDate(webView, card, latestSharedResources)) {
			DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Cached WebView is not up to date. Discarding cached version.");
			_cachedDynamicBanners.remove(card);
			return null;
		}
		return webView;
	}
	
	/**
	 * Tells whether a dynamic card's version is up to date with its descriptor.
	 * The dynamic content and its shared resources are compared.
	 * 
	 * @param webView
	 *         The WebView that presents the card. This carries a reference
	 *         to the original context at the time it was initialized.
	 * @param card
	 *         The card that represents the latest version.
	 */
	boolean isUpToDate(HtmlCardWebView webView, Card card, List<SharedResource> latestSharedResources) {
		final DynamicContentContext contentContext = webView.getContentContext();
		final List<SharedResource> contextSharedResources = 
				new ArrayList<SharedResource>(contentContext.getSharedResources().values()); 
		// The card's content element must be a DynamicContent, or the cast throws. The card's
		// current content and the latest shared resources are compared against the content and
		// resources the web view was built with.
		final DynamicContent content = (DynamicContent)card.getContentElement();
		return _sharedResourceUtils.isUpToDate(
				content, latestSharedResources, 
				contentContext.getDynamicContent(), contextSharedResources);
	}
	
	public void addCachedWebview(Card key, HtmlCardWebView htmlCardWebView) {
		// Under low memory the new view is not cached, and any views already cached are dropped as
		// well.
		if (_memoryManager.isLowMemory()) {
			clearCache();
		} else {
			DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).addCachedWebView(%x)",
					this.hashCode(), htmlCardWebView.hashCode());
			_cachedDynamicBanners.put(key, htmlCardWebView);
		}
	}
	
	public void unload() {
		// Removes the same handler instance that the constructor added to both signals; an
		// unloaded view no longer reacts to memory pressure.
		_memoryManager.getLowMemorySignal().remove(_clearCacheRunnable);
		_memoryManager.getOutOfMemorySignal().remove(_clearCacheRunnable);
		CardAdapter adapter = (CardAdapter)getAdapter();
		if (adapter != null) {
			adapter.destroyAdapter();
		}
		clearCache();
	}
	
	/**
	 * One handler instance is shared by both memory signals, so unload can remove it from each.
	 */
	private final Signal.Handler<Void> _clearCacheRunnable = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void data) {
			clearCache();
		}
	};
	
	private void clearCache() {
		DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).clearCache", this.hashCode());
    	if (!_cachedDynamicBanners.isEmpty()) {
    		_cachedDynamicBanners.clear();
    	}
	}
}
