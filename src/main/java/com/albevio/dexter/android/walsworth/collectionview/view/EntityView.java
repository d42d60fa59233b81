package com.albevio.dexter.android.walsworth.collectionview.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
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

	@Override
	public OnGestureListener getOnGestureListener() {
		return this instanceof OnGestureListener ? (OnGestureListener) this : null;
	}
}
