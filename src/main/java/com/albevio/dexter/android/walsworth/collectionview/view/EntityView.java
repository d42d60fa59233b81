package com.albevio.dexter.android.walsworth.collectionview.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.albevio.dexter.android.walsworth.collectionview.gesture.HasOnGestureListener;
import com.albevio.dexter.android.walsworth.collectionview.gesture.OnGestureListener;

/**
 * Root view of one entity (an article or a browse page) inside a CollectionView. A subclass that
 * is itself an OnGestureListener (ArticleView) offers itself to the gesture listener's hit test.
 */
public class EntityView extends FrameLayout implements HasOnGestureListener {

	public EntityView(Activity hostActivity) {
		super(hostActivity);
	}

	public EntityView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Content controllers size their views with plain ViewGroup.LayoutParams after adding them
	 * (HtmlArticleContentViewController.setMaxDimensions): such params are taken as the frame's.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		if (!(child.getLayoutParams() instanceof LayoutParams)) {
			child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
		}
		super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return this instanceof OnGestureListener ? (OnGestureListener) this : null;
	}
}
