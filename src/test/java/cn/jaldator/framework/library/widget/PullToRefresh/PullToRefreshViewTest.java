/*
 * Drives PullToRefreshView with the synthetic drags of XListViewTest.drag and records which
 * listener fires, in order. Pulls down over the ScrollView lead to a header refresh and pulls up
 * lead to a footer refresh. Each refresh is closed with its complete call before the next pull is
 * expected to count.
 */
package cn.jaldator.framework.library.widget.PullToRefresh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.jaldator.framework.library.widget.XListView.XListViewTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshViewTest {

	@Test
	public void pullDownRefreshesTheHeaderAndPullUpTheFooter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshView view = new PullToRefreshView(activity, null);
		// -1 is MATCH_PARENT, so the ScrollView fills the view in both directions.
		view.addView(new ScrollView(activity), new LinearLayout.LayoutParams(-1, -1));
		final List<String> calls = new ArrayList<String>();
		view.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView v) {
				calls.add("header");
			}
		});
		view.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView v) {
				calls.add("footer");
			}
		});
		activity.setContentView(view);

		// A 30 px pull, then a 200 px pull; only one header entry may come out of the two.
		XListViewTest.drag(view, 50, 80);
		XListViewTest.drag(view, 50, 250);
		// While the header refreshes, no other pull starts.
		XListViewTest.drag(view, 250, 50);
		// Once the header refresh is complete, the same upward pull now starts the footer refresh,
		// which gives the order header then footer.
		view.onHeaderRefreshComplete();
		XListViewTest.drag(view, 250, 50);
		view.onFooterRefreshComplete();
		assertEquals(Arrays.asList("header", "footer"), calls);
	}
}
