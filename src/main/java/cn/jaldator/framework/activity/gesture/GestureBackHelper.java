package cn.jaldator.framework.activity.gesture;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * 手势返回: gives an activity a GestureBackLayout, so that a swipe from the left edge closes it.
 * The activity calls onActivityCreate() while it is created and onPostCreate() from its own
 * onPostCreate, once its content is set.
 */
public class GestureBackHelper {

	private Activity activity;
	private GestureBackLayout gestureBackLayout;

	public GestureBackHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Makes the window transparent, so that what lies under the screen shows while it is swiped
	 * away, and makes the layout.
	 */
	public void onActivityCreate() {
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		gestureBackLayout = new GestureBackLayout(activity);
	}

	/** Puts the activity's content into the layout. */
	public void onPostCreate() {
		gestureBackLayout.attachToActivity(activity);
	}

	public View findViewById(int id) {
		if (gestureBackLayout != null) {
			return gestureBackLayout.findViewById(id);
		}
		return null;
	}

	public GestureBackLayout getGestureBackLayout() {
		return gestureBackLayout;
	}
}
