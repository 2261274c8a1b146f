/*
 * Checks the tools tab of MainActivity, page 3 of its pager, against the test server: the icon
 * grid in tools_listView, the banner pager and pull-to-refresh. setUp opens the tab and keeps the
 * list. openedFrom and openedFromBanner tap an icon or a banner image and return the short class
 * name of the activity that tap started. The refresh test rewrites the server's toolflash seed and
 * puts the banner back at its end.
 */
package cn.jaldator.music.index;

import static cn.jaldator.framework.library.widget.XListView.XListViewTest.drag;
import static cn.jaldator.music.Tools.ToolsTesting.*;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cn.jaldator.TestServer;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.shop.ImagePagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class ToolsIndexFragmentTest {

	private MainActivity main;
	/**
	 * The tools tab's list, taken once in setUp.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		main = start(MainActivity.class);
		// Page 3 of the pager is the tools tab.
		main.viewPager.setCurrentItem(3);
		list = (ListView) MainActivity.toolsFragment.getView().findViewById(R.id.tools_listView);
	}

	private String openedFrom(int row, int slot) {
		int[] ids = { R.id.tool_xlistview_item_imgOne, R.id.tool_xlistview_item_imgTwo, R.id.tool_xlistview_item_imgThree };
		// Tool rows begin at list position 2, so tool row 0 is list position 2; slot picks one of
		// the row's three icons.
		row(list, row + 2).findViewById(ids[slot]).performClick();
		return next(main).getComponent().getShortClassName();
	}

	private String openedFromBanner(int position) {
		ViewPager pager = (ViewPager) MainActivity.toolsFragment.getView().findViewById(R.id.index_viewpager);
		((ImagePagerAdapter) pager.getAdapter()).getView(position, null, pager).findViewById(R.id.adv_image).performClick();
		return next(main).getComponent().getShortClassName();
	}

	/** Pulls the list down from its top, as laid out on a screen. */
	private void pull() {
		// Gives the list a 480x800 frame so the drag from y 50 to y 450 pulls it down 400 pixels
		// from its top.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		drag(list, 50, 450);
	}

	/** 13 tools make 5 rows; each icon opens its tool, contractions only after login. */
	@Test
	public void gridOpensTools() throws Exception {
		// 8 list rows: two before the tools, 5 tool rows at positions 2 to 6, and one after.
		assertEquals(8, waitRows(list, 8).getCount());
		assertEquals("妈妈必备", text(row(list, 2), R.id.tool_xlistview_item_titleOne));
		// 13 tools fill four rows of three and one row of one, so the last row's second icon is
		// hidden.
		assertEquals(View.GONE, row(list, 6).findViewById(R.id.tool_xlistview_item_imgTwo).getVisibility());
		assertEquals(".Tools.ToolActivityBuyCate", openedFrom(0, 0));
		assertEquals(".Tools.ToolActivityBC", openedFrom(2, 0));
		// The contraction tool opens login while logged out and its own screen once logged in.
		assertEquals(".User.UserLoginActivity", openedFrom(2, 2));
		login();
		assertEquals(".Tools.ToolActivityGS", openedFrom(2, 2));
		assertEquals(".Tools.ToolActivityYingyang", openedFrom(4, 0));
	}

	/** Banner items open a tool (TL) or their linked item. */
	@Test
	public void bannerOpensToolOrItem() throws Exception {
		waitRows(list, 8);
		assertEquals(".Tools.ToolActivityTZ", openedFromBanner(0));
		assertEquals(".Tools.ToolActivityDream", openedFromBanner(1));
		assertEquals(".Knowledge.KnowledgeActivityInfo", openedFromBanner(2));
	}

	/** A pull within 5 s of the last request keeps the tools; later it reloads the 12-tool set and the new banner. */
	@Test
	public void pullRefreshReloadsToolsAndBanner() throws Exception {
		waitRows(list, 8);
		// The seed object is changed in place, and the old banner is kept to put back at the end.
		JSONObject flash = TestServer.server().state.seed.getJSONObject("toolflash");
		JSONArray banner = flash.getJSONArray("flash");
		flash.put("taobao", 0).put("flash", new JSONArray("[{\"f_from\":\"TL\",\"f_art_id\":16,\"f_picurl\":\"\"}]"));
		pull();
		Thread.sleep(300);
		// This pull comes right after loading, within 5 s, so the list keeps its 8 rows.
		assertEquals(8, waitRows(list, 8).getCount());
		// Zeroing lastRefreshTime makes the next pull count as more than 5 s after the last
		// request.
		ReflectionHelpers.setField(MainActivity.toolsFragment, "lastRefreshTime", 0L);
		pull();
		// 12 tools make 4 rows, so the list has 2 + 4 + 1 = 7 rows.
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertEquals("能不能吃", text(row(list, 2), R.id.tool_xlistview_item_titleOne));
		// The new single banner, a TL item with f_art_id 16, opens EatWhatActivity.
		assertEquals(".Tools.EatWhatActivity", openedFromBanner(0));
		flash.put("taobao", 1).put("flash", banner);
	}
}
