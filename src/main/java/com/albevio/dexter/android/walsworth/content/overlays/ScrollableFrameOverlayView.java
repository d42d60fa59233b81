package com.albevio.dexter.android.walsworth.content.overlays;

import android.view.View;
import android.widget.FrameLayout;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.ScrollableFrameOverlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.WindowLocation;
import com.albevio.dexter.android.walsworth.content.OnImmediateScreenChangeListener;
import com.albevio.dexter.android.walsworth.content.ScrollView2D;
import com.albevio.dexter.android.walsworth.content.ScrollView2D.Direction;
import com.albevio.dexter.android.walsworth.content.ScrollView2D.ScrollListener;
import com.albevio.dexter.android.walsworth.content.ScrollView2D.SnappingType;
import com.albevio.dexter.android.walsworth.content.ScrollView2D.ViewportRegion;
import com.albevio.dexter.android.walsworth.content.delegates.ContentLifecycleDelegate;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle.LifecycleState;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle.ReadyState;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * View for a ScrollableFrameOverlay that loads its child overlays chunk by chunk while scrolling.
 */
public class ScrollableFrameOverlayView implements
		OnImmediateScreenChangeListener, ScrollListener, IOverlayDataStore, IOverlayView {
	/**
	 * Ring widths for each lifecycle state of this frame, counted in chunks outward from the focus
	 * chunk. Every row sums to 3, so the loaded range is always the focus chunk plus 2 chunks on
	 * each side. The state only shifts which rings count as in view, near, far or outside.
	 */
	private enum Window { IN_VIEW(1, 1, 1, 0), NEAR(0, 1, 1, 1), FAR(0, 0, 1, 2), OUTSIDE(0, 0, 0, 3);
		public final int inView, near, far, outside;

		Window(int inView, int near, int far, int outside) {
			this.inView = inView;
			this.near = near;
			this.far = far;
			this.outside = outside;
			}
	}

	@Inject ViewFactory _viewFactory;
	@Inject OverlayFactory _overlayFactory;

	private final Map<Overlay, Object>_overlayDataStore = new HashMap<Overlay, Object>();

	@Nonnull private final CollectionContext _collectionContext;

	@Nonnull private final DynamicContentContext _contentContext;

	@Nonnull private final ScrollableFrameOverlay _overlay;

	private final float _anchorScalingFactor;
	@SuppressWarnings("null") @Nonnull private final ContentLifecycleDelegate _lifecycleDelegate;
	@SuppressWarnings("null") @Nonnull private final ScrollView2D _scrollView;
	/**
	 * Always a subset of _addedContent. Neither map ever stores a null view.
	 */
	@Nonnull private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<Overlay, IOverlayView>();
	/**
	 * Not final because loadDisplayedContent replaces this map wholesale.
	 */
	@Nonnull private Map<Overlay, IOverlayView> _addedContent = new HashMap<Overlay, IOverlayView>();

	private final int _horizontalChunkCount;
	private final int _verticalChunkCount;

	/**
	 * Lifecycle depths are measured from this focus chunk. It stays -1 until the first scroll
	 * update.
	 */
	private int _horizontalFocusChunkIndex = -1;

	private int _verticalFocusChunkIndex = -1;

	private int _leftChunkIndex = -1;

	private int _rightChunkIndex = -1;

	private int _topChunkIndex = -1;

	private int _bottomChunkIndex = -1;

	/**
	 * Stays OUTSIDE until the lifecycle delegate reports a state.
	 */
	@Nonnull private Window _window = Window.OUTSIDE;


	/**
	 * Constructor
	 *
	 * @param collectionContext
	 *            The collection context
	 * @param context
	 *            The dynamic content context
	 * @param overlay
	 *            The overlay associated with this content view
	 * @param anchorScalingFactor
	 *            The anchor scaling factor
	 * @param signalFactory
	 *            The signal factory for the lifecycle delegate
	 */
	public ScrollableFrameOverlayView(@Nonnull CollectionContext collectionContext,
									  @Nonnull final DynamicContentContext context,
									  @Nonnull final ScrollableFrameOverlay overlay, float anchorScalingFactor, @Nonnull SignalFactory signalFactory) {
		super();

		if(collectionContext == null || context == null || overlay == null) {
			throw new IllegalArgumentException("Context and overlay must not be null");
		}

		// Injection must happen before _viewFactory creates the scroll view below.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_collectionContext = collectionContext;
		
		_contentContext = context;
		_overlay = overlay;
		_anchorScalingFactor = anchorScalingFactor;

		_lifecycleDelegate =  new OverlayLifecycleDelegate(this, null, signalFactory) {
			@Override public void onInView() {
				super.onInView();
				setWindowSize(Window.IN_VIEW);
			}

			@Override public void onNear(int depth, @Nonnull final WindowLocation status) {
				final LifecycleState previousState = getLifecycleState();
				super.onNear(depth, status);
				// Leaving IN_VIEW re-reads the edge and focus chunks from the scroll view, so the
				// smaller window is centred on the current viewport.
				if(previousState == LifecycleState.IN_VIEW) {
					resetChunkIndexes();
				}
				setWindowSize(Window.NEAR);
			}

			@Override public void onFar(final int depth, @Nonnull final WindowLocation status) {
				super.onFar(depth, status);
				setWindowSize(Window.FAR);
			}

			@Override public void onOutside() {
				super.onOutside();

				setWindowSize(Window.OUTSIDE);
			}

			@Override public void onExitFar() {
				super.onExitFar();
				// The keys are copied first because removeAndUnloadOverlay removes from
				// _addedContent while this loop runs.
				for(@Nonnull final Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
					removeAndUnloadOverlay(overlay);
				}
				_inViewContent.clear();
			}

			@Override public void onFocus() {
				super.onFocus();
				// Visible children are brought in view before focus is passed to every loaded
				// child.
				loadVisibleContent();
				for(final IOverlayView content : _addedContent.values()) {
					if(content != null) {
						content.getLifecycleDelegate().onFocus();
					}
				}
			}

			@Override public void onUnfocus() {
				super.onUnfocus();
				// Child data is dropped and the scroll offset restored, so the frame starts from
				// its initial position when it is next focused.
				_overlayDataStore.clear();
				resetScrollPosition();
				for(final IOverlayView content : _addedContent.values()) {
					if(content != null) {
						content.getLifecycleDelegate().onUnfocus();
					}
				}
			}
		    @Override public ReadyState getReadyState() {
			return ReadyState.FULL;
		    }
		};

		_scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());

		_scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
		_scrollView.setScalingEnabled(false);
		_scrollView.setDoubletapEnabled(false);

		_scrollView.addScrollListener(this);

		final int frameWidth = overlay.bounds.width();
		final int frameHeight = overlay.bounds.height();
		// The scroll view gets the fractional chunk counts, while the grid loops use the
		// rounded-up counts. For example, a 2500-wide scrollable area in 1000-wide frames gives
		// 2.5 and then 3 chunks.
		final float horizontalChunkCount = (float)overlay.scrollableBounds.width() / frameWidth;
		final float verticalChunkCount = (float)overlay.scrollableBounds.height() / frameHeight;

		_scrollView.setDimensionsOfScrollableContent(SnappingType.NONE, frameWidth, horizontalChunkCount, frameHeight, verticalChunkCount, true);
		_horizontalChunkCount = (int) Math.ceil(horizontalChunkCount);
		_verticalChunkCount = (int) Math.ceil(verticalChunkCount);

		// Scroll indicators only appear when the content spans more than one chunk on that axis.
		_scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && (_verticalChunkCount > 1));
		_scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && (_horizontalChunkCount > 1));

		resetScrollPosition();
		// All chunk indexes start at -1, so this first call pulls the focus onto the visible range
		// and always counts the visible window as changed. It needs _lifecycleDelegate and
		// _scrollView to be assigned already. The window is still OUTSIDE here, so children are
		// loaded only in their outside state.
		onScrollChanged(_scrollView, -overlay.scrollableBounds.left, -overlay.scrollableBounds.top, 0, 0);
	}

	private void resetScrollPosition() {
		_scrollView.finishAnimation();
		_scrollView.scrollToScaledPosition(-_overlay.scrollableBounds.left, -_overlay.scrollableBounds.top, false, true);
	}

	private void resetChunkIndexes() {
		_topChunkIndex 	= _scrollView.getChunkIndex(ViewportRegion.TOP);
		_bottomChunkIndex = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);
		_leftChunkIndex 	= _scrollView.getChunkIndex(ViewportRegion.LEFT);
		_rightChunkIndex = _scrollView.getChunkIndex(ViewportRegion.RIGHT);

		_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
		_verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);

		// Only the upper bounds are checked. A focus past the right or bottom edge means the
		// scroll view's regions disagree.
		if (_horizontalFocusChunkIndex > _rightChunkIndex) {
			throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex + " did not fall between " + _leftChunkIndex + " and " + _rightChunkIndex);
		}
		if (_verticalFocusChunkIndex > _bottomChunkIndex) {
			throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex + " did not fall between " + _topChunkIndex + " and " + _bottomChunkIndex);
		}
	}

	/**
	 * Set the lifecycle window of this view and reload its content
	 *
	 * @param window
	 *            The window describing the in view, near, far and outside ranges
	 */
	private void setWindowSize(@Nonnull final Window window) {
		_window = window;

		loadVisibleContent();

		loadDisplayedContent();
	}

	@Override
	public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
		boolean focusPositionChanged = false;

		int newLeftChunkIndex = _scrollView.getChunkIndex(ViewportRegion.LEFT);
		int newRightChunkIndex  = _scrollView.getChunkIndex(ViewportRegion.RIGHT);
		// The focus chunk moves only when it leaves the visible range, and it is clamped to the
		// nearer edge. The other axis is then re-read from the inner region.
		if (newLeftChunkIndex > _horizontalFocusChunkIndex) {
			// the focus chunk left the visible range, move it to the nearest visible edge
			_horizontalFocusChunkIndex = newLeftChunkIndex;
			_verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
			focusPositionChanged = true;
		} else if (newRightChunkIndex < _horizontalFocusChunkIndex) {
			_horizontalFocusChunkIndex = newRightChunkIndex;
			_verticalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_VERTICAL);
			focusPositionChanged = true;
		}

		int newTopChunkIndex = _scrollView.getChunkIndex(ViewportRegion.TOP);
		int newBottomChunkIndex = _scrollView.getChunkIndex(ViewportRegion.BOTTOM);
		if (newTopChunkIndex > _verticalFocusChunkIndex) {
			_verticalFocusChunkIndex = newTopChunkIndex;
			_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
			focusPositionChanged = true;
		} else if (newBottomChunkIndex < _verticalFocusChunkIndex) {
			_verticalFocusChunkIndex = newBottomChunkIndex;
			_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ViewportRegion.INNER_HORIZONTAL);
			focusPositionChanged = true;
		}

		// we only load content from the view window when it has actually changed
		boolean visibleWindowChanged = false;
		if (newLeftChunkIndex != _leftChunkIndex || newRightChunkIndex != _rightChunkIndex
				|| newTopChunkIndex != _topChunkIndex || newBottomChunkIndex != _bottomChunkIndex) {
			visibleWindowChanged = true;
		}
		_leftChunkIndex = newLeftChunkIndex;
		_rightChunkIndex = newRightChunkIndex;
		_topChunkIndex = newTopChunkIndex;
		_bottomChunkIndex = newBottomChunkIndex;

		if (visibleWindowChanged) {
			 loadVisibleContent();
		}
		// The lifecycle rings depend only on the focus chunk, so they are recomputed only when it
		// moves. The visible set depends only on the edge chunks.
		if (focusPositionChanged) {
			 loadDisplayedContent();
		}
	}

	@Override
	public void onScrollEnd(Direction xDirection, Direction yDirection) {
		// do nothing
	}


	@Override public void onImmediateScreenEnter() {
		DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "onImmediateScreenEnter %s : %d : %s", getClass().getSimpleName(), hashCode(), _overlay.id);
		// pass the call along to the visible child overlays
		final List<Overlay> visibleContent = getVisibleContent();

		for(int i = 0; i < visibleContent.size(); i++) {
			final Overlay overlay = visibleContent.get(i);
			final IOverlayView content = _addedContent.get(overlay);
			if(content instanceof OnImmediateScreenChangeListener) {
				((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
			}
		}
	}

	@Override public void onImmediateScreenExit() {
	}

	/**
	 * Update the in view content of this view from the chunks currently on screen.
	 */
	private void loadVisibleContent() {
		// if the window has no in view range, clear the visible content
		if(_window.inView < 1) {
			_inViewContent.clear();
		}
		else {
			// get full list of content that should be on
			// represent what is currently on screen, then remove what is no longer on screen
			// then find out what is on that is not, and turn it on
			final List<Overlay> visibleContent = getVisibleContent();

			// unload the content that is no longer visible
			for(final Overlay overlay : _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()])) {
				// Iteration runs over a copy of the keys because entries are removed inside this
				// loop.
				if(!visibleContent.contains(overlay)) {
					final IOverlayView content = _inViewContent.get(overlay);
					if(content instanceof OnImmediateScreenChangeListener) {
						((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
					}
					_inViewContent.remove(overlay);
				}
			}

			//if any of the views are now visible, turn them on
			for(int i = 0; i < visibleContent.size(); i++) {
				final Overlay overlay = visibleContent.get(i);
				@Nullable final IOverlayView content = _inViewContent.get(overlay);
				if(content != null) {
					// don't need to do anything
					// already know the content is in view
				}
				else {
					// getVisibleContent returns only overlays present in _addedContent, whose
					// values are never null, so outsideContent is always set here.
					final IOverlayView outsideContent = _addedContent.get(overlay);
					if(outsideContent instanceof OnImmediateScreenChangeListener) {
						((OnImmediateScreenChangeListener) outsideContent).onImmediateScreenEnter();
					}
					if(outsideContent.getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW) {
						outsideContent.getLifecycleDelegate().onInView();
					}
					_inViewContent.put(overlay, outsideContent);
				}
			}
		}
	}

	/**
	 * Building this list also creates views for every visible chunk. Each overlay appears once, in
	 * chunk order, even when it spans several chunks. Chunk indexes outside the grid are skipped.
	 */
	@Nonnull private List<Overlay> getVisibleContent() {
		final List<Overlay> visibleChunks = new ArrayList<Overlay>();

		// do linear search across visible chunks
		for(int i = _leftChunkIndex; i <= _rightChunkIndex; i++) {
			for(int i2 = _topChunkIndex; i2 <= _bottomChunkIndex; i2++) {
				try {
					final Overlay[] chunk = _overlay.overlayChunkGrid[i][i2];
					if(chunk == null) {
						continue;
					}
					createAndPlaceOverlays(chunk);

					// see if the added content is not already a part of the visible content
					// if so, add it to the list of visible views
					for(final Overlay overlay : chunk) {
						// not all added content is necessarily visible in this chunk index
						if(_addedContent.containsKey(overlay) && !visibleChunks.contains(overlay)) {
							visibleChunks.add(overlay);
						}
					}
				} catch (final ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}

		return visibleChunks;
	}

	private void loadDisplayedContent() {
		@Nonnull final Map<Overlay, IOverlayView> addedContent = new HashMap<Overlay, IOverlayView>();

		// This is always 2, since each Window row sums to 3. The depths come out as follows.
		// IN_VIEW gives in view 0, near 1, far 2, outside 2. NEAR gives -1, 0, 1, 2. FAR gives -1,
		// -1, 0, 2. OUTSIDE gives -1, -1, -1, 2. A bound of -1 leaves that ring empty.
		final int horizontalWindowSize = _window.inView - 1 + _window.near + _window.far + _window.outside;
		final int verticalWindowSize = horizontalWindowSize;
		final int inViewDepth = _window.inView - 1;
		final int nearDepth = inViewDepth + _window.near;
		final int farDepth = nearDepth + _window.far;
		final int outsideDepth = farDepth + _window.outside;
		@SuppressWarnings("null") @Nonnull final WindowLocation status = _lifecycleDelegate.getWindowLocation();

		// based on the depth, determine min x and max x
		// use linear search instead of binary search to find affected cells
		final int startingHorizontalChunk = Math.max(0, _horizontalFocusChunkIndex - horizontalWindowSize);
		// The range is clamped to both the grid size and the rounded-up chunk count. Reading
		// overlayChunkGrid[0] requires the grid to have at least one column.
		final int endingHorizontalChunk = Math.min( Math.min(_overlay.overlayChunkGrid.length - 1, _horizontalChunkCount - 1), _horizontalFocusChunkIndex + horizontalWindowSize);
		final int startingVerticalChunk = Math.max(0, _verticalFocusChunkIndex - verticalWindowSize);
		final int endingVerticalChunk = Math.min( Math.min(_overlay.overlayChunkGrid[0].length - 1, _verticalChunkCount - 1), _verticalFocusChunkIndex + verticalWindowSize);

		for(int x = startingHorizontalChunk; x <= endingHorizontalChunk; x++) {
			for(int y = startingVerticalChunk; y <= endingVerticalChunk; y++) {
				// the chunk grid may contain null or empty cells
				final Overlay[] overlaysAtPosition = _overlay.overlayChunkGrid[x][y];
				if(overlaysAtPosition == null || overlaysAtPosition.length == 0) {
					// nothing to add or update in this cell
					continue;
				}

				// create the views if they need to be created
				createAndPlaceOverlays(overlaysAtPosition);
				// based on the cell indexes, determine the depth
				// remove the ones that should be removed and add the ones that should be added
				final int xDepth = Math.abs(_horizontalFocusChunkIndex - x);
				final int yDepth = Math.abs(_verticalFocusChunkIndex - y);
				// Depth is the larger of the two axis distances, so each ring is a square. For
				// example, cell (5,3) with focus (3,2) has depth 2.
				final int depth = Math.max(xDepth, yDepth);
				for(final Overlay currOverlay : overlaysAtPosition) {
					@Nullable final IOverlayView currContent = _addedContent.get(currOverlay);
					// if the content is null, we can't create it
					// if it isn't supported, it will be null
					if(currContent != null) {
						// if the updated content is not part of the old window
						// we need to add it to the addedContent list
						
						if (_inViewContent.containsKey(currOverlay)) {
						      // Content already tracked as in view is kept without any lifecycle
						      // call, even if its depth now falls in another ring.
						      addedContent.put(currOverlay, currContent);
						    }
						else if (depth <= inViewDepth){
						    // visibility changed
						      if(!addedContent.containsKey(currOverlay)) {
							addedContent.put(currOverlay, currContent);
							if(currContent.getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW) {
								currContent.getLifecycleDelegate().onInView();
							}							
						      }
									    
						}
						else if(depth <= nearDepth) {
							if(!addedContent.containsKey(currOverlay)) {
								addedContent.put(currOverlay, currContent);
								// Child depths restart at 0 inside each ring. In the IN_VIEW
								// window, a chunk at depth 1 becomes near depth 0, and a chunk at
								// depth 2 becomes far depth 0.
								currContent.getLifecycleDelegate().onNear(depth - _window.inView, status);
							}
						}
						else if(depth <= farDepth) {
							if(!addedContent.containsKey(currOverlay)) {
								addedContent.put(currOverlay, currContent);
								currContent.getLifecycleDelegate().onFar(depth - _window.inView - _window.near, status);
							}
						}
						else if(depth <= outsideDepth) {
							// add a condition to make sure we don't call onOutside multiple times on the same overlay (in the case of multiple cells on the grid referencing the same overlay)
							if(!addedContent.containsKey(currOverlay)) {
								addedContent.put(currOverlay, currContent);
								currContent.getLifecycleDelegate().onOutside();
							}
						}
					}
				}
			}
		}

		// This snapshot of the old keys includes views just created by createAndPlaceOverlays
		// above. Anything not placed in the new map is unloaded before the maps are swapped.
		final Overlay[]addedOverlayArray = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
		for(final Overlay overlay : addedOverlayArray) {
			if(!addedContent.containsKey(overlay)) {
				removeAndUnloadOverlay(overlay);
			}
		}
		_addedContent = addedContent;
	}

	/**
	 * You only call this method when you know you may need to load the content for the given overlay
	 * @param overlays The array of overlays to create and place
	 */
	private void createAndPlaceOverlays(@Nonnull final Overlay[] overlays) {
		// the z level of the previously placed view, -1 to start on top
		int zLevel = -1;

		// assuming that last element is on top and the first is on the bottom
		for(int i = overlays.length - 1; i >= 0; i--) {
			// Walking from last to first, each new view is inserted at the previous view's index,
			// which puts it just beneath that view. With 5 existing children and new overlays
			// [a,b,c], c goes to 5, then b goes to 5 (c moves to 6), then a goes to 5. The result
			// is a, b, c with c on top. An existing overlay's index becomes the insertion point
			// for the overlays before it.
			final int resultZLevel = createAndPlaceOverlay(overlays[i], zLevel);
			// keep the last valid z level when no view was placed
			if(resultZLevel != -1) {
				zLevel = resultZLevel;
			}
		}
	}

	/**
	 * You only call this method when you know you may need to load the content for the given overlay
	 * @param overlay The overlay to load if it doesn't already exist
	 * @param zLevel The z level to place the view at, or -1 to place it on top
	 * @return The z level of the overlay's view, or -1 if no view was placed
	 */
	private int createAndPlaceOverlay(@Nonnull final Overlay overlay, int zLevel) {
		// A value of -1 means append on top. Any other negative index is rejected.
		if(zLevel < -1) {
			throw new java.lang.IllegalArgumentException("Unsupported z level " + zLevel);
		}
		else if(_addedContent.containsKey(overlay)) {
			// the z level is the z level of the view that is already created
			zLevel = _scrollView.getContentView().indexOfChild(_addedContent.get(overlay).getView());
		}
		else {
			// This view is passed in as the IOverlayDataStore, so children keep their data here
			// until this frame is unfocused.
			@Nullable final IOverlayView content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScalingFactor, this);
			if(content == null) {
				zLevel = -1;
			}
			else {
				// overlays without bounds can't be placed
				if(overlay.bounds == null) {
					DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Missing bounds for overlay %s", overlay.id);
					zLevel = -1;
				}
				else {
					// Create and position the view
					final View contentView = content.getView();

					final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
					// Margins are relative to the scrollable area's origin. For example,
					// bounds.left 300 with scrollableBounds.left -200 gives leftMargin 500.
					params.leftMargin = overlay.bounds.left - _overlay.scrollableBounds.left;
					params.topMargin = overlay.bounds.top - _overlay.scrollableBounds.top;
					contentView.setLayoutParams(params);

					if(zLevel == -1) {
						zLevel = _scrollView.getContentView().getChildCount();
					}

					_scrollView.addView(contentView, zLevel);

					// put the newly added view in the added views list
					_addedContent.put(overlay, content);

					// A child created while this frame is focused is focused at once, matching the
					// children focused in onFocus.
					if(_lifecycleDelegate.isFocused()) {
						content.getLifecycleDelegate().onFocus();
					}
				}
			}
		}
		return zLevel;
	}

	/**
	 * Remove the given overlay and unload relative content
	 * @param overlay The overlay to remove and unload
	 */
	private void removeAndUnloadOverlay(@Nonnull final Overlay overlay) {
		// Does nothing for overlays that are not currently added. Otherwise the overlay leaves
		// both maps, and its view leaves the scroll view before it is told to unload.
		if(_addedContent.containsKey(overlay)) {
			_inViewContent.remove(overlay);
			// remove the view and unload its content
			final IOverlayView oldContent = _addedContent.remove(overlay);
			final View oldContentView = oldContent.getView();
			_scrollView.removeView(oldContentView);
			oldContent.getLifecycleDelegate().onExitFar();
		}
	}

	/*
	 * Following are IOverlayDataStore methods
	 */

	@Override public void storeDataForOverlay(@Nonnull final Overlay key, @Nullable final Object data) {
		// A null value removes the entry, so the store never maps to null and retrieval returns
		// null in both cases.
		if(data != null) {
			_overlayDataStore.put(key, data);
		}
		else {
			_overlayDataStore.remove(key);
		}
	}

	@Nullable
	@Override
	public Object retrieveDataForOverlay(@Nonnull final Overlay key) {
		return _overlayDataStore.get(key);
	}

	@Nonnull
	@Override
	public View getView() {
		return _scrollView;
	}

	@Nonnull
	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(final int layerType) {
		boolean responds = false;
		// Every child is called, with no early exit. The result is true if any child accepted, and
		// false when none are loaded.
		for(final IOverlayView kid: _addedContent.values()) {
			if(kid.setLayerType(layerType))
				responds = true;
		}
		return responds;
	}

	@Override
	public int getMemoryEstimate(@Nonnull final LifecycleState targetState) {
		final Window targetWindow;

		switch(targetState) {
		case IN_VIEW:
			targetWindow = Window.IN_VIEW;
			break;
		case NEAR:
			targetWindow = Window.NEAR;
			break;
		case FAR:
			targetWindow = Window.FAR;
			break;
		case OUTSIDE:
		case EXIT_FAR:
			// Outside and exit-far cost nothing for this frame.
			return 0;
		default:
			throw new IllegalArgumentException("Unhandled state: " + targetState);
		}

		// Only children that already exist are counted, so overlays in range without views add
		// nothing. This method only reads state, using the current focus chunk.
		int result = 0;

		@Nonnull final Map<Overlay, IOverlayView> addedContent = new HashMap<Overlay, IOverlayView>();

		final int inViewDepth = targetWindow.inView - 1;
		final int nearDepth = inViewDepth + targetWindow.near;
		// For NEAR this gives -1, 0, 1. The focus chunk counts as NEAR, ring 1 counts as FAR, and
		// the outside ring is never counted.
		final int farDepth = nearDepth + targetWindow.far;

		// based on the depth, determine min x and max x
		// use linear search instead of binary search to find affected cells
		final int startingHorizontalChunk = Math.max(0, _horizontalFocusChunkIndex - farDepth);
		final int endingHorizontalChunk = Math.min( Math.min(_overlay.overlayChunkGrid.length - 1, _horizontalChunkCount - 1), _horizontalFocusChunkIndex + farDepth);
		final int startingVerticalChunk = Math.max(0, _verticalFocusChunkIndex - farDepth);
		final int endingVerticalChunk = Math.min( Math.min(_overlay.overlayChunkGrid[0].length - 1, _verticalChunkCount - 1), _verticalFocusChunkIndex + farDepth);

		for(int x = startingHorizontalChunk; x <= endingHorizontalChunk; x++) {
			for(int y = startingVerticalChunk; y <= endingVerticalChunk; y++) {
				// the chunk grid may contain null or empty cells
				final Overlay[] overlaysAtPosition = _overlay.overlayChunkGrid[x][y];
				if(overlaysAtPosition == null || overlaysAtPosition.length == 0) {
					// nothing to estimate in this cell
					continue;
				}
				// get the views that are already created
				// based on the cell indexes, determine the depth
				final int xDepth = Math.abs(_horizontalFocusChunkIndex - x);
				final int yDepth = Math.abs(_verticalFocusChunkIndex - y);
				final int depth = Math.max(xDepth, yDepth);
				for(final Overlay currOverlay : overlaysAtPosition) {
					@Nullable final IOverlayView currContent = _addedContent.get(currOverlay);
					// if the content is null, we can't create it
					// if it isn't supported, it will be null
					if(currContent != null) {
						if(depth <= inViewDepth) {
							if(!addedContent.containsKey(currOverlay)) {
								addedContent.put(currOverlay, currContent);
								result += currContent.getMemoryEstimate(LifecycleState.IN_VIEW);
							}
						}
						else if(depth <= nearDepth) {
							if(!addedContent.containsKey(currOverlay)) {
								addedContent.put(currOverlay, currContent);
								result += currContent.getMemoryEstimate(LifecycleState.NEAR);
							}
						}
						else if(depth <= farDepth) {
							// make sure an overlay referenced by multiple cells is only counted once
							if(!addedContent.containsKey(currOverlay)) {
								addedContent.put(currOverlay, currContent);
								result += currContent.getMemoryEstimate(LifecycleState.FAR);
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Nonnull
	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Nonnull
	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}
}
