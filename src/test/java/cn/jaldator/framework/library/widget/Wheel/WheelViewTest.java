/*
 * Checks when WheelView tells its OnWheelChangedListener about a change. setCurrentItem reports
 * the old and new index, and a touch drag reports one step for each item it turns past. The
 * listener writes each call as old>new so the whole sequence can be compared at once.
 */
package cn.jaldator.framework.library.widget.Wheel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.view.MotionEvent;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelViewTest {

	@Test
	public void reportsChangesFromSetCurrentItemAndDrag() {
		WheelView wheel = new WheelView(RuntimeEnvironment.getApplication(), null);
		wheel.setVisibleItems(5);
		wheel.setAdapter(new ArrayWheelAdapter<String>(new String[] { "a", "b", "c", "d", "e", "f", "g", "h" }));
		final List<String> changes = new ArrayList<String>();
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView w, int oldValue, int newValue) {
				changes.add(oldValue + ">" + newValue);
			}
		});
		wheel.setCurrentItem(3);
		// Setting the same index again reports nothing, and 8 is past the last index 7 of the
		// eight items, so neither call adds an entry.
		wheel.setCurrentItem(3);
		wheel.setCurrentItem(8);
		assertEquals(Arrays.asList("0>3"), changes);

		// items 50 px high; dragging up by 110 px turns the wheel two items on
		wheel.layout(0, 0, 100, 250);
		long t = 0;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		// Moves through 185, 170, 155, 140, 125, 110 and 95, then lifts at 90, so the drag covers
		// 110 px; the events are one second apart, which makes the drag slow.
		for (int y = 185; y >= 90; y -= 15) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, t += 1000, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, t += 1000, MotionEvent.ACTION_UP, 50, 90, 0));
		// The wheel goes from 3 to 5 one item at a time, so two entries follow the first.
		assertEquals(Arrays.asList("0>3", "3>4", "4>5"), changes);
	}
}
