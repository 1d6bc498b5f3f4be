package app.base;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * While a finger is down or moving, parentView may not intercept, so the gesture stays with the
 * views below; lifting it restores interception.
 */
public class DisallowInterceptTouchListener implements View.OnTouchListener {
	public final ViewGroup parentView;

	/**
	 * The fragment argument is not kept.
	 */
	public DisallowInterceptTouchListener(MapLocationFragment mapLocationFragment, ViewGroup mapOverlay) {
		parentView = mapOverlay;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Disallow the touch request for parent scroll on touch of contentView
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Allow ScrollView to intercept touch events.
				this.parentView.requestDisallowInterceptTouchEvent(false);
				return true;

			case MotionEvent.ACTION_DOWN:
			// Returning false leaves these events to the views under this one.
			case MotionEvent.ACTION_MOVE:
				// Disallow ScrollView to intercept touch events.
				this.parentView.requestDisallowInterceptTouchEvent(true);
				// Disable touch on transparent view
				return false;

			default:
				return true;
		}
	}
}
