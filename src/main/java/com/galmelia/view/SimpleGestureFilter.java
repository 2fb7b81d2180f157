package com.galmelia.view;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches the touches an activity passes to onTouchEvent and tells its listener about swipes
 * (a fling that is mostly along one axis and long enough) and double taps.
 */
public class SimpleGestureFilter {

	public final static int SWIPE_UP = 1;
	public final static int SWIPE_DOWN = 2;
	public final static int SWIPE_LEFT = 3;
	public final static int SWIPE_RIGHT = 4;

	/** The events are only watched; they are never consumed or changed. */
	public final static int MODE_TRANSPARENT = 0;

	/** Shortest swipe, in dp. */
	private static final int SWIPE_MIN_DISTANCE_DP = 60;

	public interface SimpleGestureListener {
		void onSwipe(int direction);
		void onDoubleTap();
	}

	private final GestureDetector detector;
	private final SimpleGestureListener listener;
	private final float swipeMinDistance;
	private int mode = MODE_TRANSPARENT;
	private boolean gestureFound = false;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.detector = new GestureDetector(context, new GestureListener());
		this.listener = listener;
		this.swipeMinDistance = SWIPE_MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * MODE_TRANSPARENT, or any other value to have the event that completes a swipe or double tap
	 * turned into ACTION_CANCEL, so the views under the finger do not act on it.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @return true when the event completed a swipe or a double tap
	 */
	public boolean onTouchEvent(MotionEvent event) {
		gestureFound = false;
		detector.onTouchEvent(event);
		if (gestureFound && mode != MODE_TRANSPARENT) {
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		return gestureFound;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null) {
				return false;
			}
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			if (Math.abs(dx) > Math.abs(dy)) {
				if (Math.abs(dx) >= swipeMinDistance) {
					gestureFound = true;
					listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
				}
			} else if (Math.abs(dy) >= swipeMinDistance) {
				gestureFound = true;
				listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
			}
			return gestureFound;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			gestureFound = true;
			listener.onDoubleTap();
			return true;
		}
	}
}
