/*
 * Adapts a CardMatrix to a RecyclerView, so that each card position becomes a view type derived
 * from its template index. Negative codes mark dynamic banners and one trailing spinning-wheel
 * slot. Views come from the ViewFactory and get the distilled template looked up by that index.
 * Binding hands the card and the collection context to a CardView. The cached count grows only
 * when the matrix's cards-added signal fires. setDistilledTemplates must be called before views
 * are created, and destroyAdapter detaches the handler and clears cards from holders that are
 * still alive.
 */
package com.albevio.dexter.android.walsworth.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.browseview.view.BrowseView;
import com.albevio.dexter.android.walsworth.browseview.view.CardView;
import com.albevio.dexter.android.walsworth.browseview.view.HtmlCardView;
import com.albevio.dexter.android.walsworth.browseview.view.ImageCardView;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.CardMatrix;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DistilledCardTemplate;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.albevio.dexter.android.walsworth.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
	
	/**
	 * Cached card count. The adapter reports one more item than this for the spinner slot. It
	 * changes only in the constructor and in the insert handler, so cards the matrix gains are not
	 * shown until the signal has been handled.
	 */
	private int _count = 0;
	private final CollectionElement _collectionElement;
	private final Collection _collection;
	/**
	 * Keyed by template index. It stays null until setDistilledTemplates is called, yet
	 * onCreateViewHolder reads it for every view type except -1.
	 */
	private SparseArray<DistilledCardTemplate> _distilledTemplates = null;
	private final CollectionContext _collectionContext;
	private final ThreadUtils _threadUtils;
	private final ViewFactory _viewFactory;
	private final CardMatrix _cardMatrix;
	private boolean _isDestroyed = false;
	/**
	 * Weak keys let holders that RecyclerView discards be garbage collected. Only destroyAdapter
	 * reads this set, to drop card references.
	 */
	private final Set<ViewHolder> _viewHolders = Collections.newSetFromMap(new WeakHashMap<ViewHolder, Boolean>());
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemLayoutView) {
			super(itemLayoutView);
		}
	}
	
	public CardAdapter(CardMatrix cardMatrix, CollectionContext context,
					   CollectionElement collectionElement, Collection collection,
					   ThreadUtils threadUtils, ViewFactory viewFactory) {
		if (cardMatrix == null) {
			throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");
		}
		_cardMatrix = cardMatrix;
		_collectionContext = context;
		_collectionElement = collectionElement;
		_collection = collection;
		_threadUtils = threadUtils;
		_viewFactory = viewFactory;

		_count = _cardMatrix.getCount();
		// The handler registered here stays attached until destroyAdapter removes it.
		_cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
	}

	public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates){
		_distilledTemplates = distilledTemplates;
	}

	public CardMatrix getCardMatrix() {
		return _cardMatrix;
	}

	public void destroyAdapter(){
		_isDestroyed = true;
		_cardMatrix.getCardsAddedSignal().remove(_cardsInsertedHandler);

		/*
		 * When the Adapter is destroyed the existing view holders
		 * set their card to null so the card views no longer reference the cards.
		 */
		for(ViewHolder viewHolder : _viewHolders){
			if(viewHolder != null && viewHolder.itemView instanceof CardView){
				((CardView)viewHolder.itemView).setCard(null);
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if(_isDestroyed){
			DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be creating new view holders.");
		}

		ViewHolder resultViewHolder = null;

		// Example: template index 3 yields type 3 for an image card, -5 for a dynamic banner (-3 -
		// 2), while -1 always means the spinner.
		if (viewType >= 0) {
			ImageCardView imageCardView = _viewFactory.createImageCardView(parent);
			DistilledCardTemplate distilledTemplate = _distilledTemplates.get(viewType);
			if(distilledTemplate != null){
				imageCardView.setDistilledTemplate(distilledTemplate);
			} else {
				DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown viewType specified: %d, %s", viewType, _collection.getName());
			}
			resultViewHolder = new ViewHolder(imageCardView);
		} else if (viewType == -1) {
			View sbCardView = _viewFactory.createSpinningWheelCardView(parent);
			resultViewHolder = new ViewHolder(sbCardView);
		} else if (viewType <= -2) {
			// Dynamic banners are shown in HTML card views; the template index is encoded as -index - 2
			HtmlCardView htmlCardView = _viewFactory.createHtmlCardView((BrowseView)parent);
			// Reverses the banner encoding: type -5 gives 5 - 2 = 3, the original template index.
			DistilledCardTemplate distilledTemplate = _distilledTemplates.get(-viewType - 2);
			if(distilledTemplate != null){
				htmlCardView.setDistilledTemplate(distilledTemplate);
			} else {
				DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);
			}
			resultViewHolder = new ViewHolder(htmlCardView);
		}

		// The three branches cover every int (>= 0, -1, <= -2), so a holder is always created
		// here.
		_viewHolders.add(resultViewHolder);
		return resultViewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		if(_isDestroyed){
			DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Adapter is destroyed. We should not be binding data.");
		}
		// The spinner slot sits at position _count, so it fails this check and is never bound to a
		// card.
		if (position < _count) {
	        Card c = _cardMatrix.get(position);
	        
	        if (viewHolder.itemView instanceof CardView) {
	        	CardView cv = (CardView)viewHolder.itemView;
		        cv.setParentCollectionElement(_collectionElement);
		        cv.setCollectionContext(_collectionContext);
	        	cv.setCard(c);
	        }
	    }
	}
	
	private final Signal.Handler<Integer> _cardsInsertedHandler = new Signal.Handler<Integer>() {
		@Override
		public void onDispatch(final Integer data) {
			// Posts the work through runOnUiThread, because RecyclerView change notifications and
			// the _count update belong on the main thread.
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dispatched value is treated as an inclusive last position: with _count 4
					// and data 6, positions 4, 5 and 6 are announced. _count is then re-read from
					// the matrix rather than set from data.
					for (int i = _count; i <= data.intValue(); i++) {
						notifyItemInserted(i);
					}
					_count = _cardMatrix.getCount();
				}
			});
		}
	};

	@Override
	public int getItemCount() {
		// The extra item is the spinning wheel shown after the last card.
		return _count + 1;
	}

	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}

	public Collection getCollection(){
		return _collection;
	}

    @Override
	public int getItemViewType(int position) {
		int preRefactorPositionType;
		if(_cardMatrix != null) {
			// Must agree with getItemCount and onBindViewHolder: the position equal to _count is
			// the spinner, and every smaller position is a card.
			if (position == _count) {
				// The position after the last card shows the spinning wheel
				preRefactorPositionType = -1;
			} else {
				ContentElement<?> content = _cardMatrix.get(position).getContentElement();
				if (content instanceof DynamicBanner) {
					// Example: a banner card whose template index is 2 gets type -4, which
					// onCreateViewHolder decodes back to 2.
					preRefactorPositionType = -_cardMatrix.get(position).getTemplate().getIndex() - 2;
				} else {
					preRefactorPositionType = _cardMatrix.get(position).getTemplate().getIndex();
				}
			}
		} else {
			preRefactorPositionType = Integer.MIN_VALUE;
		}
		return preRefactorPositionType;
	}
}
