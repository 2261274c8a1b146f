/*
 * Checks that SlideMenu opens and closes through direct calls, drags and a tap. The menu is laid
 * out at 500 by 800, with a 400-wide first child and a full-size clickable content view. The drag
 * helper sends a down event, five evenly spaced moves and an up event, all at y 400.
 */
package cn.jaldator.framework.library.frame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlideMenuTest {

	@Test
	public void opensAndClosesByCallsDragAndTap() {
		SlideMenu menu = new SlideMenu(RuntimeEnvironment.getApplication(), null);
		menu.addView(new View(menu.getContext()), new LayoutParams(400, LayoutParams.MATCH_PARENT));
		View content = new View(menu.getContext());
		content.setClickable(true);
		menu.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menu.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// Measure and layout must run before the drags so the children have positions for the
		// touch events to hit.
		menu.layout(0, 0, 500, 800);

		menu.openMenu();
		assertTrue(menu.isMenuOpen());
		menu.closeMenu();
		assertFalse(menu.isMenuOpen());

		// a sideways drag in the middle stays with the content; one from the left edge opens
		drag(menu, 200, 450);
		assertFalse(menu.isMenuOpen());
		// Starting at 5 is at the left edge, so the same kind of drag opens the menu.
		drag(menu, 5, 300);
		assertTrue(menu.isMenuOpen());
		// a tap on the content beside the open menu closes it
		drag(menu, 450, 450);
		assertFalse(menu.isMenuOpen());
	}

	private static void drag(View view, float fromX, float toX) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		for (int i = 1; i <= 5; i++) {
			// For example, fromX 5 and toX 300 give moves at 64, 123, 182, 241 and 300, so the
			// last move lands on the up point.
			float x = fromX + (toX - fromX) * i / 5;
			// The event times rise from 10 to 50 ms, with the up event at 60, so the events stay
			// in time order.
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x, 400, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, toX, 400, 0));
	}
}
