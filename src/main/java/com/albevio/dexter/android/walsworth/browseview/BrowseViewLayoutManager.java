/*
 * Scrolls the browse grid itself: _scrollY holds the content offset, and each layout or scroll
 * step clamps it to the content height and calls fill. fill recycles views whose frames have left
 * the area and attaches the missing ones, with getFrame reporting each adapter position's frame
 * through one reused Rect. Requested offsets from scrollToPosition and state restore are held in
 * _pendingScrollY until the next onLayoutChildren. onFocus and onUnfocus switch the focus flag,
 * which gates impression tracking and the focus state of HTML cards. Each card's impression is
 * recorded once per focus period.
 */
package com.albevio.dexter.android.walsworth.browseview;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.analytics.BannerEvents;
import com.albevio.dexter.android.walsworth.analytics.CollectionEvents;
import com.albevio.dexter.android.walsworth.browseview.view.BrowseView;
import com.albevio.dexter.android.walsworth.browseview.view.CardView;
import com.albevio.dexter.android.walsworth.browseview.view.HtmlCardView;
import com.albevio.dexter.android.walsworth.chrome.ChromeCustomization;
import com.albevio.dexter.android.walsworth.collectionview.controller.BrowseViewController;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.CardMatrix;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.signal.collection.ISignalingPagedChunk;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Places the cards of a BrowseView on the grid of its collection's CardMatrix. A card at matrix
 * row r and column c, whose template spans w columns (-1: the whole row) and h rows, gets the frame
 *
 *   left   = lateralMargin + c * (cellWidth + gutter)
 *   top    = topMargin + r * (cellHeight + gutter)
 *   width  = w * cellWidth + (w - 1) * gutter
 *   height = h * cellHeight + (h - 1) * gutter
 *
 * inside which the card sits by its own margins. The adapter's extra last item, the spinning
 * wheel, takes a full-width row under the grid while the collection has more elements to load;
 * laying it out asks for the next page of elements. Only the cards whose frames meet the visible
 * area (plus half a screen above and below) are attached. After each layout the controller is told
 * through onLayoutManagerLayoutChildrenFinished().
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {
	/**
	 * Bundle key under which the scroll offset is saved and restored.
	 */
	private static final String STATE_SCROLL_Y = "scrollY";
	/**
	 * Height of the spinning wheel row in dp, converted to pixels by spinnerHeight.
	 */
	private static final int SPINNER_HEIGHT_DP = 64;

	private final ThreadUtils _threadUtils;
	private final BackgroundExecutor _executor;
	private final NetworkUtils _networkUtils;
	private final CollectionEvents _collectionEvents;
	private final ArticleEvents _articleEvents;
	private final BannerEvents _bannerEvents;
	private final BrowseViewController _controller;
	private final ChromeCustomization _chromeCustomization;

	/**
	 * Set when attached to a window. While null, the layout and scroll methods return without
	 * doing anything.
	 */
	private BrowseView _browseView = null;
	/**
	 * Content offset of the viewport's top edge, kept between 0 and maxScrollY by every layout and
	 * scroll.
	 */
	private int _scrollY = 0;
	/**
	 * Offset requested before the view could be laid out; it is applied and cleared by the next
	 * onLayoutChildren.
	 */
	private Integer _pendingScrollY = null;
	private boolean _isOnFocus = false;
	private final Set<Card> _trackedImpressions = new HashSet<Card>();
	/**
	 * Scratch rect shared by getFrame's callers, so each result must be used before the next
	 * getFrame call.
	 */
	private final Rect _frame = new Rect();

	public BrowseViewLayoutManager(ThreadUtils threadUtils, BackgroundExecutor executor, NetworkUtils networkUtils,
			CollectionEvents collectionEvents, ArticleEvents articleEvents, BannerEvents bannerEvents,
			BrowseViewController controller, ChromeCustomization chromeCustomization) {
		_threadUtils = threadUtils;
		_executor = executor;
		_networkUtils = networkUtils;
		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;
		_bannerEvents = bannerEvents;
		_controller = controller;
		_chromeCustomization = chromeCustomization;
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Only a BrowseView can host this manager; the cast fails for any other RecyclerView.
		_browseView = (BrowseView) view;
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		removeAndRecycleAllViews(recycler);
	}

	@Override
	public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
		// A new adapter means new cards, so attached views, tracked impressions and the scroll
		// offset all start over.
		removeAllViews();
		_trackedImpressions.clear();
		_scrollY = 0;
	}

	// Geometry
	//----------------------------------------------------------------------------------------------

	private CardMatrix getMatrix() {
		RecyclerView.Adapter adapter = _browseView != null ? _browseView.getAdapter() : null;
		// Null until the view is attached and while the adapter is not a CardAdapter.
		return adapter instanceof CardAdapter ? ((CardAdapter) adapter).getCardMatrix() : null;
	}

	private boolean isReady() {
		// Cell width is zero until the BrowseView has measured its grid, and no frame can be
		// computed before then.
		return getMatrix() != null && _browseView.getCellWidth() > 0;
	}

	/**
	 * Computes the frame of a matrix card in content coordinates (before scrolling).
	 */
	static void computeCardFrame(Rect out, int row, int column, int spanColumns, int spanRows, int numColumns,
			int cellWidth, int cellHeight, int lateralMargin, int topMargin, int gutter) {
		// A span of -1 takes the full matrix width, and the row span is floored at 1. Row 2,
		// column 1, spans 2x1, cells 100x150, lateral margin 16, top margin 20 and gutter 8 give
		// left 16+108=124, top 20+316=336, right 124+200+8=332 and bottom 336+150=486.
		int columns = spanColumns == -1 ? numColumns : spanColumns;
		int rows = Math.max(1, spanRows);
		int left = lateralMargin + column * (cellWidth + gutter);
		int top = topMargin + row * (cellHeight + gutter);
		out.set(left, top, left + columns * cellWidth + (columns - 1) * gutter, top + rows * cellHeight + (rows - 1) * gutter);
	}

	/**
	 * Frame of the item at the adapter position, in content coordinates; empty for a hidden
	 * spinner.
	 */
	private void getFrame(int position, Rect out) {
		CardMatrix matrix = getMatrix();
		int lateralMargin = _browseView.getLateralMarginPx();
		// Positions past the matrix belong to the spinner, the adapter's extra last item.
		if (position < matrix.getCount()) {
			Card card = matrix.get(position);
			computeCardFrame(out, card.getLocation().row, card.getLocation().column, card.getTemplate().getWidth(),
					card.getTemplate().getHeight(), matrix.getWidth(), _browseView.getCellWidth(), _browseView.getCellHeight(),
					lateralMargin, _browseView.getTopMarginPx(), _browseView.getGutterPx());
		} else {
			int top = gridHeight();
			// With nothing left to load, the spinner's frame has zero height, and fill never
			// attaches it.
			int height = hasMoreToLoad() ? spinnerHeight() : 0;
			out.set(0, top, getWidth(), top + height);
		}
	}

	private int gridHeight() {
		CardMatrix matrix = getMatrix();
		// Each row adds its cell height plus one gutter, including the last row. A 20px top
		// margin, 3 rows, 150px cells and an 8px gutter give 20+3*158=494.
		return _browseView.getTopMarginPx() + matrix.getHeight() * (_browseView.getCellHeight() + _browseView.getGutterPx());
	}

	private int spinnerHeight() {
		// Converts dp to pixels, for example 64 at density 2.0 gives 128.
		return Math.round(SPINNER_HEIGHT_DP * _browseView.getResources().getDisplayMetrics().density);
	}

	private int contentHeight() {
		return gridHeight() + (hasMoreToLoad() ? spinnerHeight() : 0);
	}

	private boolean hasMoreToLoad() {
		ISignalingPagedChunk chunk = getLeadingChunk();
		return chunk != null && !chunk.isComplete();
	}

	private ISignalingPagedChunk getLeadingChunk() {
		RecyclerView.Adapter adapter = _browseView != null ? _browseView.getAdapter() : null;
		Collection collection = adapter instanceof CardAdapter ? ((CardAdapter) adapter).getCollection() : null;
		return collection != null ? collection.getLeadingChunk() : null;
	}

	private int maxScrollY() {
		// Zero when the content fits in the view, which pins the offset to the top.
		return Math.max(0, contentHeight() - getHeight());
	}

	// Layout
	//----------------------------------------------------------------------------------------------

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// Every view goes to scrap first, so fill rebuilds the set of children from scratch. The
		// early return therefore leaves nothing attached.
		detachAndScrapAttachedViews(recycler);
		if (_browseView == null || !isReady() || state.getItemCount() == 0) {
			return;
		}
		if (_pendingScrollY != null) {
			_scrollY = _pendingScrollY;
			_pendingScrollY = null;
		}
		// Clamping here catches offsets made stale by content that shrank or by a pending value
		// larger than the new content.
		_scrollY = Math.max(0, Math.min(_scrollY, maxScrollY()));
		fill(recycler, state);
	}

	@Override
	public void onLayoutCompleted(RecyclerView.State state) {
		super.onLayoutCompleted(state);
		// The controller hears only about layouts done on the main thread once the grid is ready.
		if (_browseView != null && isReady() && _threadUtils.isMainThread()) {
			_controller.onLayoutManagerLayoutChildrenFinished();
		}
	}

	/**
	 * Attaches the items whose frames meet the visible area and recycles the others.
	 */
	private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// Half a screen of margin on both sides. A 1000px view scrolled to 2000 keeps frames that
		// meet 1500 to 3500 in content coordinates.
		int extra = getHeight() / 2;
		int visibleTop = _scrollY - extra;
		int visibleBottom = _scrollY + getHeight() + extra;

		// Recycle attached views that left the area
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			int position = getPosition(child);
			// A view left over from a larger item count has no frame to test, so it is dropped
			// outright.
			if (position >= state.getItemCount()) {
				removeAndRecycleView(child, recycler);
				continue;
			}
			getFrame(position, _frame);
			if (_frame.height() == 0 || _frame.bottom < visibleTop || _frame.top > visibleBottom) {
				removeAndRecycleView(child, recycler);
			}
		}

		// Positions still attached are skipped below, so a view is never added twice for the same
		// item.
		Set<Integer> attached = new HashSet<Integer>();
		for (int i = 0; i < getChildCount(); i++) {
			attached.add(getPosition(getChildAt(i)));
		}

		int itemCount = state.getItemCount();
		for (int position = 0; position < itemCount; position++) {
			if (attached.contains(position)) {
				continue;
			}
			getFrame(position, _frame);
			if (_frame.height() == 0 || _frame.bottom < visibleTop || _frame.top > visibleBottom) {
				continue;
			}
			View view = recycler.getViewForPosition(position);
			addView(view);
			layoutItem(view, _frame);
			onItemShown(view, position);
		}
	}

	private void layoutItem(View view, Rect frame) {
		RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
		int width = Math.max(0, frame.width() - lp.leftMargin - lp.rightMargin);
		int height = Math.max(0, frame.height() - lp.topMargin - lp.bottomMargin);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		int left = frame.left + lp.leftMargin;
		// Frames are in content coordinates; subtracting the scroll offset places them in the
		// view.
		int top = frame.top + lp.topMargin - _scrollY;
		layoutDecorated(view, left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
	}

	/**
	 * A card coming into view gets the focus state and its impression; the spinning wheel asks for
	 * the next page of elements.
	 */
	private void onItemShown(View view, int position) {
		CardMatrix matrix = getMatrix();
		// The spinner coming into view triggers loading of the next page.
		if (position >= matrix.getCount()) {
			loadMoreElements();
			return;
		}
		if (view instanceof HtmlCardView) {
			((HtmlCardView) view).setOnFocus(_isOnFocus);
		}
		// Impressions are only counted while the view has focus; onFocus records the cards that
		// were attached before focus arrived.
		if (_isOnFocus && view instanceof CardView) {
			trackImpression(((CardView) view).getCard());
		}
	}

	private void loadMoreElements() {
		final ISignalingPagedChunk chunk = getLeadingChunk();
		// No request is made without a chunk, when the chunk is already complete, or when offline.
		if (chunk == null || chunk.isComplete() || !_networkUtils.isOnline()) {
			return;
		}
		final Collection collection = ((CardAdapter) _browseView.getAdapter()).getCollection();
		// The page request runs on the background executor, off the layout pass.
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Loading more elements of %s", collection.getName());
				collection.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
			}
		});
	}

	private void trackImpression(Card card) {
		// Set.add returns false for a card already tracked, so each card is counted once until
		// onFocus clears the set.
		if (card == null || !_trackedImpressions.add(card)) {
			return;
		}
		ContentElement<?> content = card.getContentElement();
		// The content type picks the event stream; content of any other type records nothing.
		if (content instanceof Banner || content instanceof DynamicBanner) {
			_bannerEvents.trackImpression(card.getCollectionElement());
		} else if (content instanceof Article) {
			_articleEvents.trackImpression(card.getCollectionElement());
		} else if (content instanceof Collection) {
			_collectionEvents.trackImpression(card.getCollectionElement());
		}
	}

	// Scrolling
	//----------------------------------------------------------------------------------------------

	@Override
	public boolean canScrollVertically() {
		return _browseView != null && isReady() && contentHeight() > getHeight();
	}

	@Override
	public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (_browseView == null || !isReady()) {
			return 0;
		}
		// The target is clamped, and only the distance actually moved is returned. At offset 100,
		// a dy of -300 moves to 0 and returns -100.
		int target = Math.max(0, Math.min(_scrollY + dy, maxScrollY()));
		int scrolled = target - _scrollY;
		if (scrolled != 0) {
			_scrollY = target;
			// Attached views are shifted by the opposite of the scroll, then fill recycles what
			// left the area and attaches what entered it.
			offsetChildrenVertical(-scrolled);
			fill(recycler, state);
		}
		return scrolled;
	}

	@Override
	public void scrollToPosition(int position) {
		if (_browseView == null || !isReady() || position < 0) {
			return;
		}
		// Past-the-end positions are clamped to the last item. The frame's top becomes the pending
		// offset, which the next layout clamps to the content.
		getFrame(Math.min(position, getItemCount() - 1), _frame);
		_pendingScrollY = _frame.top;
		requestLayout();
	}

	@Override
	public int computeVerticalScrollOffset(RecyclerView.State state) {
		return _scrollY;
	}

	@Override
	public int computeVerticalScrollExtent(RecyclerView.State state) {
		return getHeight();
	}

	@Override
	public int computeVerticalScrollRange(RecyclerView.State state) {
		// The range is never less than the viewport height, so the extent never exceeds the range.
		return _browseView != null && isReady() ? Math.max(contentHeight(), getHeight()) : getHeight();
	}

	// Focus
	//----------------------------------------------------------------------------------------------

	public void onFocus() {
		_isOnFocus = true;
		// Clearing first makes every attached card report a fresh impression for this focus
		// period.
		_trackedImpressions.clear();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof HtmlCardView) {
				((HtmlCardView) child).setOnFocus(true);
			}
			if (child instanceof CardView) {
				trackImpression(((CardView) child).getCard());
			}
		}
	}

	public void onUnfocus() {
		// The tracked set is kept until the next onFocus clears it.
		_isOnFocus = false;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof HtmlCardView) {
				((HtmlCardView) child).setOnFocus(false);
			}
		}
	}

	// State
	//----------------------------------------------------------------------------------------------

	public Parcelable saveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putInt(STATE_SCROLL_Y, _scrollY);
		return bundle;
	}

	public void restoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			// A restored offset waits as pending, because the content height it is clamped against
			// is only known at layout.
			_pendingScrollY = ((Bundle) state).getInt(STATE_SCROLL_Y, 0);
			requestLayout();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return saveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		restoreInstanceState(state);
	}
}
