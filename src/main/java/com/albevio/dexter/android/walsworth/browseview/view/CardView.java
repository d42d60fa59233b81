/*
 * Abstract ViewGroup base for a single card, holding the card, its parent collection element, the
 * collection context and a distilled template, and tracking whether the card's download has
 * finished. setDownloadComplete flips an atomic flag and notifies the listener only when the flag
 * goes from false to true; setCard resets the flag whenever a different card instance is assigned.
 * dispatchDraw draws the children first and then paints the template's four borders on top.
 * Subclasses must supply the distilled template before the first draw.
 */
package com.albevio.dexter.android.walsworth.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Card;
import com.albevio.dexter.android.walsworth.model.DistilledCardTemplate;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CardView extends ViewGroup {

	public interface CardViewListener {
		public void onDownloadDone();
	}
	
	protected Card _card;
	protected CollectionElement _parentCollectionElement = null;
	protected CollectionContext _collectionContext = null;
	protected DistilledCardTemplate _distilledTemplate = null;
	/**
	 * Volatile so that a listener set on one thread is seen by whichever thread later completes
	 * the download; the callback runs on that completing thread.
	 */
	private volatile CardViewListener _cardViewListener = null;
	private final AtomicBoolean _isDownloadDone = new AtomicBoolean(false);
	protected Context _context;
	
	public CardView(Context context) {
		super(context);
        _context = context;
	}
	
	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
        _context = context;
	}
	
	public void setParentCollectionElement(CollectionElement parentCollectionElement) { _parentCollectionElement = parentCollectionElement; }
	public void setCollectionContext(CollectionContext collectionContext) { _collectionContext = collectionContext;	}
	public abstract void setDistilledTemplate(DistilledCardTemplate template);
	public void setCard(Card card) {
		// Compared by identity: reassigning the same card instance keeps the download state.
		if (card != _card) 
			setDownloadComplete(false);
		_card = card;
	}
	public Card getCard() { return _card; }
	public void setCardViewListener(CardViewListener listener) { _cardViewListener = listener; }
	
	/**
	 * Updates the download state and notifies the listener once the download completes.
	 */
	protected void setDownloadComplete(boolean isComplete) {
		// compareAndSet(!isComplete, isComplete) succeeds only on a real change, so repeated calls
		// with true notify just once, and a reset to false never notifies.
		if (_isDownloadDone.compareAndSet(!isComplete, isComplete)) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] CardView.setDownloadComplete(%b)", this.hashCode(), isComplete);
			if (_cardViewListener != null && isComplete) {
				_cardViewListener.onDownloadDone();
			}
		}
	}
	
	public boolean isDownloadDone() { return _isDownloadDone.get(); }
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the borders paint over them.
		super.dispatchDraw(canvas);
		// _distilledTemplate is read without a null check, so setDistilledTemplate must be called
		// before the first draw.
		if (_distilledTemplate.initialized) {
			final int width = getMeasuredWidth();
			final int height = getMeasuredHeight();
			Paint p = new Paint();
			
			p.setColor(_distilledTemplate.borderRight.color);
			// Each border is a filled strip of stroke width along one edge; for example, width 300
			// with stroke 2 covers x 298–300. Corners overlap, and the top edge, drawn last,
			// paints over them.
			canvas.drawRect(width - _distilledTemplate.borderRight.stroke, 0, width, height, p);
	
			p.setColor(_distilledTemplate.borderLeft.color);
			canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, height, p);
			
			p.setColor(_distilledTemplate.borderBottom.color);
			canvas.drawRect(0, height - _distilledTemplate.borderBottom.stroke, width, height, p);
	
			p.setColor(_distilledTemplate.borderTop.color);
			canvas.drawRect(0, 0, width, _distilledTemplate.borderTop.stroke, p);
		}
	}
	
}
