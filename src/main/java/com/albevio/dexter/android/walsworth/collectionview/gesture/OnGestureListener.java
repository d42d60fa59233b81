package com.albevio.dexter.android.walsworth.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Touch callbacks plus a three-step scroll: canScroll, then allowScroll, then doScroll.
 */
public interface OnGestureListener {
	/**
	 * @param ev Motion event associated with entering the down state of a gesture.
	 * @return true if the event is consumed; false to ignore the gesture.
	 */
	boolean onDown(MotionEvent ev);
	
	void onShowPress(MotionEvent ev);
	
	boolean onSingleTapUp(MotionEvent ev);
	
	void onLongPress(MotionEvent ev);
	
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	
	boolean onUp(MotionEvent ev);

	void onCancel();
	
	/**
	 * Generate a ScrollDescriptor describing the amount that can be moved by this component
	 * given a requested delta. Returns null if the component does not handle scrolling.
	 * 
	 * @param delta requested scroll distance
	 * @return ScrollDescriptor describing the allowable scrolling
	 */
	ScrollDescriptor canScroll(Vector2D delta);
	
	/**
	 * Computes the scroll that is actually allowed for the requested scroll vector.
	 * Returning the same vector that came in allows the whole requested scroll.
	 *
	 * @param scroll the requested scroll vector
	 * @return the scroll vector to use
	 */
	Vector2D allowScroll(Vector2D scroll);
	
	/**
	 * Performs a scroll operation given a scroll distance and a previously generated
	 * ScrollDescriptor, which may be null.
	 *
	 * @param source the delta used for scrolling
	 * @param delta the requested delta
	 * @param lastUsed previously generated ScrollDescriptor, or null
	 * @return the resulting scroll vector, or null
	 */
	Vector2D doScroll(Vector2D source, Vector2D delta, ScrollDescriptor lastUsed);



	/**
	 * Parcelable Point used as a two-dimensional vector.
	 */
	class Vector2D extends Point {
		/**
		 * Components start at the given x and y; a Vector2D built from another copies them.
		 */
		public Vector2D( int x, int y ) { super( x, y ); }

		public Vector2D( Vector2D vec ) { super( vec.x, vec.y ); }

		/**
		 * Point's own creator would build a plain Point, so Vector2D needs its own to come back
		 * from a Parcel as a Vector2D.
		 */
		public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() {
			public Vector2D createFromParcel(Parcel p) {
				// Starts at (0, 0); readFromParcel then sets x and y from the parcel.
				Vector2D v = new Vector2D( 0, 0 );
				v.readFromParcel(p);
				return v;
			}
			public Vector2D[] newArray(int size) { return new Vector2D[size]; }
		};
	}

	/**
	 * Both vectors start at (0, 0), so neither is null after construction.
	 */
	class ScrollDescriptor {
		public Vector2D consumed;
		public Vector2D delta;

		public ScrollDescriptor() {
			consumed = new Vector2D( 0, 0 );
			delta = new Vector2D( 0, 0 );
		}
	}

	/**
	 * No-op base: every boolean callback returns false and the void callbacks do nothing.
	 * Subclasses override only what they need.
	 */
	class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener,  OnGestureListener {
		@Override
		public boolean onUp( MotionEvent ev ) { return false; }


		@Override
		public ScrollDescriptor canScroll(Vector2D delta) { return null; }

		@Override
		public Vector2D allowScroll(Vector2D scroll) {
			// Passing the vector through unchanged allows the whole requested scroll.
			return scroll;
		}

		@Override
		public Vector2D doScroll(Vector2D source, Vector2D delta, ScrollDescriptor lastUsed) {
			return null;
		}

		@Override
		public void onCancel() {}

		@Override
		public boolean onDown(MotionEvent e) { return false; }

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) { return false; }

		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) { return false; }

		@Override
		public boolean onDoubleTap(MotionEvent e) { return false; }

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) { return false; }
	}
}
