/*
 * Holds drag, the touch helper that the PullToRefreshView test also uses. The test checks that
 * XListView calls onRefresh on a long pull down, and calls onLoadMore on a pull up only while
 * pull-load is enabled. stopRefresh or stopLoadMore follows each gesture so the list is back at
 * rest before the next one.
 */
package cn.jaldator.framework.library.widget.XListView;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {

	/**
	 * Sends a down at fromY, four moves at quarter steps and an up at toY, all at x 50; for
	 * example, 50 to 250 passes through 100, 150, 200 and 250. It then runs the main looper for 50
	 * ms so queued work finishes before the caller checks anything.
	 */
	public static void drag(View view, float fromY, float toY) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, toY, 0));
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	@Test
	public void pullDownRefreshesAndPullUpLoadsMoreWhileEnabled() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XListView list = new XListView(activity, null);
		final List<String> calls = new ArrayList<String>();
		list.setPullLoadEnable(true);
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				calls.add("refresh");
			}

			@Override
			public void onLoadMore() {
				calls.add("more");
			}
		});
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		activity.setContentView(list);
		// Running the looper lets the list lay out its header and rows before the height is read.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		// at rest the pull header takes no room
		assertEquals(0, list.getChildAt(0).getHeight());

		drag(list, 50, 250);
		list.stopRefresh();
		drag(list, 250, 50);
		list.stopLoadMore();
		assertEquals(Arrays.asList("refresh", "more"), calls);

		// A short pull does nothing, nor does a pull up once loading is turned off.
		drag(list, 50, 100);
		list.setPullLoadEnable(false);
		drag(list, 250, 50);
		assertEquals(2, calls.size());
	}
}
