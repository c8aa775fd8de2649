/*
 * Turns flings into direction callbacks. onTouch records the view and feeds each event to a
 * GestureDetector, whose listener classifies the fling and calls an empty hook for subclasses to
 * override. Only onSwipeRight receives the touched view.
 */
package com.sollalor.androidapps.themes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects swipes in four directions across a view.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	private final GestureDetector gestureDetector;
	private View touchedView;
	protected int position;
	private Context context;

	public OnSwipeTouchListener(Context ctx) {
		context = ctx;
		gestureDetector = new GestureDetector(ctx, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		touchedView = v;
		return gestureDetector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture at the down event, so the detector goes on to
			// report the fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			try {

				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger displacement picks the axis, and a tie counts as vertical. Distance
				// and speed must each exceed 100 pixels and 100 pixels per second: dx 150, dy 40
				// and vx 300 is a right swipe.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD
							&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							onSwipeRight(touchedView);
						} else {
							onSwipeLeft();
						}
						result = true;
					}
				} else if (Math.abs(diffY) > SWIPE_THRESHOLD
						&& Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) {
						onSwipeBottom();
					} else {
						onSwipeTop();
					}
					result = true;
				}

			} catch (Exception exception) {
				// Any exception is printed, and the fling is reported as not handled.
				exception.printStackTrace();
			}
			return result;
		}

	}

	public void onSwipeRight(View v) {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}
}
