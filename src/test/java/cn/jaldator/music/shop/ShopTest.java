/*
 * Checks the shop home and category screens against the local TestServer. Each test first adds a
 * goods entry without an item id to the server's "shopgoods" list, then starts the screen. It
 * waits for rows to show and clicks rows, entries and categories. row searches the RecyclerView
 * inside the screen's refresh container for the first laid-out row that shows the given text, and
 * it lays the list out each time it is called.
 */
package cn.jaldator.music.shop;

import static cn.jaldator.music.Tools.ToolsTesting.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import org.json.JSONObject;

import java.util.ArrayList;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	/** The row views of the goods list that show text, after a layout. */
	private static View row(ViewGroup refresh, String text) {
		// The refresh container must hold a RecyclerView among its direct children, or list stays
		// null and the measure below throws; if there are several, the last one is used.
		RecyclerView list = null;
		for (int i = 0; i < refresh.getChildCount(); i++) {
			if (refresh.getChildAt(i) instanceof RecyclerView) {
				list = (RecyclerView) refresh.getChildAt(i);
			}
		}
		// Without a measure and layout the RecyclerView creates no row views. 480 by 4000 pixels
		// gives room to bind every goods row at once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			ArrayList<View> found = new ArrayList<View>();
			// findViewsWithText matches text that contains the given string, ignoring case, so a
			// partial name also finds its row.
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				return list.getChildAt(i);
			}
		}
		// A null result means no row shows the text; the category test relies on this to prove a
		// goods item is absent.
		return null;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void homeListsGoodsAndCategoriesAndOpensThem() throws Exception {
		// A goods entry with a category but no item id, added before the screen loads so that it
		// shows in the first list.
		TestServer.server().state.list("shopgoods").put(new JSONObject().put("cate_id", "1").put("name", "孕妇护腰枕"));
		ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
		final ViewGroup refresh = (ViewGroup) activity.findViewById(R.id.recyclerview);
		// row lays the list out again on each poll, so rows that arrive later are bound and found.
		UiWait.until(() -> row(refresh, "婴儿纯棉连体衣") != null);
		assertTrue(((TextView) row(refresh, "婴儿纯棉连体衣").findViewById(R.id.new_price_tv)).getText().toString().contains("59.00"));
		assertEquals("孕妇装", ((TextView) activity.findViewById(R.id.first_cate_tv)).getText().toString());
		// On the phone-sized screen all four category entries must be visible at once.
		for (int category : new int[] { R.id.first_cate_linear, R.id.second_cate_linear, R.id.thrid_cate_linear, R.id.four_cate_linear }) {
			assertTrue(onScreen(activity.findViewById(category)));
		}

		row(refresh, "孕妇防辐射服").performClick();
		// A goods row without an item id opens too.
		row(refresh, "孕妇护腰枕").performClick();
		activity.findViewById(R.id.my_order_iv).performClick();
		activity.findViewById(R.id.exit_login_iv).performClick();
		// The exit dialog's confirm button logs the user out, which the toast then confirms.
		shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOn(R.id.good_bt);
		assertEquals("退出登录成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.second_cate_linear).performClick();
		Intent category = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShopCateListActivity.class.getName(), category.getComponent().getClassName());
		// The second category entry passes cate_id "2" and its name to the category list screen.
		assertEquals("2", category.getStringExtra("cate_id"));
		assertEquals("婴儿用品", category.getStringExtra("cate_name"));
	}

	@Test
	public void categoryListsOnlyItsGoods() throws Exception {
		TestServer.server().state.list("shopgoods").put(new JSONObject().put("cate_id", "2").put("name", "婴儿口水巾"));
		ShopCateListActivity activity = Robolectric.buildActivity(ShopCateListActivity.class,
				new Intent().putExtra("cate_id", "2").putExtra("cate_name", "婴儿用品")).setup().get();
		final ViewGroup refresh = (ViewGroup) activity.findViewById(R.id.recyclerview);
		UiWait.until(() -> row(refresh, "新生儿抱被") != null);
		assertTrue(row(refresh, "婴儿纯棉连体衣") != null);
		// A goods item from another category must not appear in this category's list.
		assertEquals(null, row(refresh, "孕妇DHA"));
		row(refresh, "新生儿抱被").performClick();
		// A goods row without an item id opens too.
		row(refresh, "婴儿口水巾").performClick();
	}
}
