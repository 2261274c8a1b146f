/*
 * Tests the food and dream lookup screens against the test server. The ToolsTesting helpers build
 * each activity with extras given as name/value pairs and wait for rows, texts, conditions or
 * toasts to appear. They also fetch a rendered row and take the next started intent. Each search
 * test types a word, presses the search icon and waits for the result view before reading it.
 */
package cn.jaldator.music.Tools;

import static cn.jaldator.music.Tools.ToolsTesting.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class FoodDreamTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void eatWhatOpensCategoryAndSearchesByWord() throws Exception {
		EatWhatActivity a = start(EatWhatActivity.class);
		GridView grid = (GridView) a.findViewById(R.id.eatwhat_gridview);
		waitRows(grid, 3);
		// Position 2 is the third category, which opens its list with f_id 3 and the name 水产.
		grid.performItemClick(row(grid, 2), 2, 0);
		Intent open = next(a);
		assertEquals(3, open.getIntExtra("f_id", 0));
		assertEquals("水产", open.getStringExtra("name"));

		a.findViewById(R.id.eatwhat_search_img).performClick();
		// Searching with an empty box only toasts a prompt.
		assertEquals("请先输入搜索内容~", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		type(a, R.id.eatwhat_search_edit, "果");
		a.findViewById(R.id.eatwhat_search_img).performClick();
		ListView list = (ListView) a.findViewById(R.id.eatwhat_info_xlistview);
		// A search hides the category grid and fills the result list, so waiting for the grid to
		// go GONE means the results are in.
		waitFor(() -> grid.getVisibility() == View.GONE);
		// Each row holds two foods side by side, read through the "one" and "two" name views.
		View first = row(list, 1);
		assertEquals("苹果", text(first, R.id.eatwhat_name_one));
		assertEquals("山楂", text(first, R.id.eatwhat_name_two));
		first.findViewById(R.id.eatwhat_img_two).performClick();
		// The second image of the first row opens food 402, the same food the index test shows as
		// 山楂.
		assertEquals(402, next(a).getIntExtra("id", 0));
	}

	@Test
	public void eatWhatInfoListsOneCategory() throws Exception {
		// The same f_id and name that clicking the 水产 category passes in the first test.
		EatWhatInfoActivity a = start(EatWhatInfoActivity.class, "f_id", 3, "name", "水产");
		ListView list = (ListView) a.findViewById(R.id.eatwhat_info_xlistview);
		waitRows(list, 2);
		View first = row(list, 1);
		assertEquals("三文鱼", text(first, R.id.eatwhat_name_one));
		assertEquals("螃蟹", text(first, R.id.eatwhat_name_two));
		first.findViewById(R.id.eatwhat_img_one).performClick();
		assertEquals(404, next(a).getIntExtra("id", 0));
	}

	@Test
	public void eatWhatIndexShowsOneFood() throws Exception {
		EatWhatIndexActivity a = start(EatWhatIndexActivity.class, "id", 402);
		assertEquals("山楂", waitText(a.getWindow().getDecorView(), R.id.eatwhat_index_name));
		assertEquals("孕早期慎吃", text(a, R.id.eatwhat_huaichu_txt));
		// The benefits title is hidden for this food, while its caution text is shown.
		assertEquals(View.GONE, a.findViewById(R.id.title_haochu).getVisibility());
		// With no id extra, the screen's request fails and ends in the busy toast.
		start(EatWhatIndexActivity.class);
		waitForToast("系统繁忙请重试！");
	}

	@Test
	public void dreamCategoriesAndSearch() throws Exception {
		ToolActivityDream a = start(ToolActivityDream.class);
		ListView cats = (ListView) a.findViewById(R.id.dream_listview);
		waitRows(cats, 3);
		GridView animals = (GridView) row(cats, 1).findViewById(R.id.dream_list_grid);
		// The first category row holds its own grid, here with two entries.
		assertEquals(2, animals.getAdapter().getCount());
		type(a, R.id.eatwhat_search_edit, "鱼");
		a.findViewById(R.id.eatwhat_search_img).performClick();
		ListView found = (ListView) a.findViewById(R.id.dream_search_listview);
		// waitRows returns the list it waited on, so its count can be read directly.
		assertEquals(3, waitRows(found, 1).getCount());
		View hit = row(found, 1);
		assertEquals("梦见鱼", text(hit, R.id.dream_search_title));
		type(a, R.id.eatwhat_search_edit, "飞");
		a.findViewById(R.id.eatwhat_search_img).performClick();
		waitForToast("没有找到相关的梦");
	}

	@Test
	public void dreamIndexShowsMeaning() throws Exception {
		ToolDreamIndex a = start(ToolDreamIndex.class, "id", 504);
		// The expected title keeps its trailing space, so trimming the text would fail this check.
		assertEquals("梦见掉牙 ", waitText(a.getWindow().getDecorView(), R.id.dream_title));
		// getCreatedFromResId tells which drawable resource the image was loaded from.
		assertEquals(R.drawable.tool_dream_wrong, shadowOf(((android.widget.ImageView) a.findViewById(R.id.dream_img)).getDrawable()).getCreatedFromResId());
		assertEquals("梦见掉牙是什么意思", text(a, R.id.dream_name));
	}
}
