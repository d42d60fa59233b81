/*
 * Lays out up to five PeekabooView children side by side in a strip, one per slot from far left to
 * far right. onMeasure sizes the strip to the full given width and a fifth of the given height,
 * and measures each present child to exactly a fifth of that width less two pixels. onLayout then
 * places each child in its slot with a one-pixel inset on either side. setMaxSize hands one
 * Dimension to all five views, which they use when drawing content snapshots.
 */
package com.albevio.dexter.android.walsworth.placeholder.peekaboo;

import android.view.ViewGroup;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;

public class PeekabooController extends ViewGroup
{

	/**
	 * Each slot may be null; measure and layout skip null slots.
	 */
	private PeekabooView _inView;
	private PeekabooView _nearLeft, _nearRight;
	private PeekabooView _farLeft, _farRight;


	@Override
	protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec )
	{
		final int width = MeasureSpec.getSize( widthMeasureSpec );
		final int height = MeasureSpec.getSize( heightMeasureSpec );
		
		final int measuredWidth = width;
		final int measuredHeight = height / 5;
		setMeasuredDimension( measuredWidth, measuredHeight );

		// The two pixels removed match the +1/-1 insets in onLayout: with a width of 1000 the
		// strip is 1000 wide, each child is measured 198 wide, and the centre slot spans 401 to
		// 599.
		final int widthSpec = MeasureSpec.makeMeasureSpec( measuredWidth / 5 - 2, MeasureSpec.EXACTLY );
		final int heightSpec = MeasureSpec.makeMeasureSpec( measuredHeight, MeasureSpec.EXACTLY );
		
		if ( _inView != null ) _inView.measure( widthSpec, heightSpec );
		if ( _nearLeft != null ) _nearLeft.measure( widthSpec, heightSpec );
		if ( _nearRight != null ) _nearRight.measure( widthSpec, heightSpec );
		if ( _farLeft != null ) _farLeft.measure( widthSpec, heightSpec );
		if ( _farRight != null ) _farRight.measure( widthSpec, heightSpec );
	}

	// Five equal slots side by side: far left, near left, in view, near right, far right
	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		if ( _inView != null ) _inView.layout( 2 * getMeasuredWidth() / 5 + 1, 0, 3 * getMeasuredWidth() / 5 - 1, getMeasuredHeight() );
		if ( _nearRight != null ) _nearRight.layout( 3 * getMeasuredWidth() / 5 + 1, 0, 4 * getMeasuredWidth() / 5 - 1, getMeasuredHeight() );
		if ( _nearLeft != null ) _nearLeft.layout( 1 * getMeasuredWidth() / 5 + 1, 0, 2 * getMeasuredWidth() / 5 - 1, getMeasuredHeight() );
		if ( _farLeft != null ) _farLeft.layout( 1, 0, 1 * getMeasuredWidth() / 5 - 1, getMeasuredHeight() );
		if ( _farRight != null ) _farRight.layout( 4 * getMeasuredWidth() / 5 + 1, 0, getMeasuredWidth() - 1, getMeasuredHeight() );
	}

	public void setMaxSize( Dimension maxDimension )
	{
		_inView.setMaxSize( maxDimension );
		_nearRight.setMaxSize( maxDimension );
		_nearLeft.setMaxSize( maxDimension );
		_farRight.setMaxSize( maxDimension );
		_farLeft.setMaxSize( maxDimension );
	}

	protected PeekabooController()
	{
		super( null );


	}

}
