/*
 * Checks that AutoScrollViewPager, given a three-page ImagePagerAdapter, moves one page per
 * interval and wraps from the last page back to the first while cycling. It also checks that the
 * pager stays put once stopped. getView is overridden to return empty views, so no images are
 * needed.
 */
package cn.jaldator.framework.library.widget.autoscrollviewpager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cn.jaldator.music.shop.ImagePagerAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoScrollViewPagerTest {

	@Test
	public void movesOnEachIntervalAndWrapsUntilStopped() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutoScrollViewPager pager = new AutoScrollViewPager(activity, null);
		pager.setAdapter(new ImagePagerAdapter(activity, false, new JSONArray().put(1).put(2).put(3)) {
			@Override
			public View getView(int position, View view, ViewGroup container) {
				return new View(activity);
			}
		});
		activity.setContentView(pager);
		pager.setCycle(true);
		pager.setInterval(5000);
		pager.startAutoScroll();

		// Starting on page 0, each 5 s step moves one page: to 1, to 2, back to 0 (cycling over
		// three pages), then to 1.
		int[] expected = { 1, 2, 0, 1 };
		for (int page : expected) {
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			assertEquals(page, pager.getCurrentItem());
		}
		pager.stopAutoScroll();
		// After stopAutoScroll, one more interval leaves the pager on page 1.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(1, pager.getCurrentItem());
	}
}
