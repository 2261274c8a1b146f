/*
 * Drives the board topic-list screen in Robolectric against the TestServer. open() starts the
 * screen with a board's extras, waits for a known title and keeps the activity and list in fields
 * for the tests. The tests then read the list as one joined string and check title order with
 * before(). They cover the default order and the two sort buttons, the sort bar's arrow and title,
 * opening a topic, paging to the last page, and the plain detail list.
 */
package cn.jaldator.music.BBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import cn.jaldator.TestServer;
import cn.jaldator.music.R;
import cn.jaldator.music.Tools.ToolsTesting;

/** A board's topic list: its topics in three orders, paging, and a topic opened from it. */
@RunWith(RobolectricTestRunner.class)
public class BBSListContentActivityTest {

	private BBSListContentActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		TestServer.start();
	}

	/**
	 * Fills the activity and list fields the tests read afterwards. Waiting until shown appears
	 * means the first server load has reached the list before any assertion runs.
	 */
	private void open(int istop, String cid, String eid, final String shown) throws Exception {
		Intent intent = new Intent().putExtra("istop", istop).putExtra("cid", cid).putExtra("eid", eid);
		activity = Robolectric.buildActivity(BBSListContentActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.lv_toptopic_posts);
		Forum.waitFor(() -> Forum.rows(list).contains(shown));
	}

	/**
	 * True when each title occurs in rows and none comes after the next one. For example, rows "A
	 * B C" with titles A, C gives indexOf 0 and 4, so true, while C, A gives 4 > 0, so false. A
	 * later title that is missing has index -1, which also fails. A single title passes even if
	 * absent, because the loop never runs.
	 */
	private static boolean before(String rows, String... titles) {
		for (int i = 1; i < titles.length; i++) {
			if (rows.indexOf(titles[i - 1]) < 0 || rows.indexOf(titles[i - 1]) > rows.indexOf(titles[i])) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void listsATopBoardWithItsChildBoardsInThreeOrders() throws Exception {
		open(1, "2", "2", "孕8周建档");
		String rows = Forum.rows(list);
		assertTrue(rows, before(rows, "孕12周第一次产检", "老婆孕吐严重", "孕8周建档"));
		assertTrue(((TextView) activity.findViewById(R.id.tv_topic_num)).getText().length() > 0);

		// the arrow closes the sort bar and the title opens it again
		assertTrue(ToolsTesting.onScreen(activity.findViewById(R.id.img_arrow)));
		// The arrow hides the sort bar, so the fastpost button is off screen until the title is
		// clicked again.
		activity.findViewById(R.id.img_arrow).performClick();
		assertFalse(ToolsTesting.onScreen(activity.findViewById(R.id.bbs_order_fastpost)));
		activity.findViewById(R.id.nav_top_tile).performClick();
		assertTrue(ToolsTesting.onScreen(activity.findViewById(R.id.bbs_order_fastpost)));
		activity.findViewById(R.id.bbs_order_fastpost).performClick();
		// The fastpost order gives the three topics in reverse of the default order. The condition
		// is handed to Forum.waitFor because the list reloads from the server after the click.
		Forum.waitFor(() -> before(Forum.rows(list), "孕8周建档", "老婆孕吐严重", "孕12周第一次产检"));
		activity.findViewById(R.id.bbs_order_revcount).performClick();
		Forum.waitFor(() -> before(Forum.rows(list), "孕12周第一次产检", "孕8周建档"));

		// Opening a row starts the topic page with the topic's id in the aid extra and isJP set to
		// true.
		Forum.clickRow(list, "老婆孕吐严重");
		Intent topic = Forum.started(shadowOf(activity), BBSWebInfoActivity.class.getName());
		assertEquals("202", topic.getStringExtra("aid"));
		assertTrue(topic.getBooleanExtra("isJP", false));
	}

	@Test
	public void pagesThroughABoardAndStopsAtTheLastPage() throws Exception {
		JSONObject s = Forum.login("糖糖爸爸", "654321");
		// Twenty-one topics are created on board 22. The first of them is absent from the first
		// page and appears only after one onLoadMore. A second call brings the last-page alert
		// instead of more rows.
		for (int i = 1; i <= 21; i++) {
			Forum.call("CreateTopic", "userid", s.getString("uid"), "sid", s.getString("sid"), "code", s.getString("code"),
					"btime", s.getString("btime"), "category", "2", "endid", "22", "title", "待产第" + i + "天", "message", "记录");
		}
		open(0, "2", "22", "待产第21天");
		assertTrue(!Forum.rows(list).contains("待产第1天"));
		activity.onLoadMore();
		Forum.waitFor(() -> Forum.rows(list).contains("待产第1天"));
		activity.onLoadMore();
		assertEquals("已经达到最后一页", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theBareListShowsACategorysTitles() throws Exception {
		BBSDetailListContentActivity bare = Robolectric.buildActivity(BBSDetailListContentActivity.class,
				new Intent().putExtra("cid", "1").putExtra("eid", "1")).setup().get();
		final ListView titles = (ListView) bare.findViewById(R.id.lv_toptopic_posts);
		// The adapter check comes first in the &&, so the rows are read only once the screen has
		// set an adapter.
		Forum.waitFor(() -> titles.getAdapter() != null && Forum.rows(titles).contains("备孕三个月终于好孕了"));
	}
}
