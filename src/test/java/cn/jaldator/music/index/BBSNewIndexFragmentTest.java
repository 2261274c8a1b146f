/*
 * Opens MainActivity against the test server, switches to the forum tab and checks
 * BBSNewIndexFragment through its static instance. The checks cover the board list (oldListView),
 * the topic feed (listView) shown after the switch button, and the screens each row and tile
 * starts, read from the activity's shadow. openForumTab is the shared entry and waits until the
 * board list shows a known zone before a test reads it. The picker test relies on the module lists
 * kept in UserDataStore. The last test builds the older BBSIndexFragment directly in the same
 * activity.
 */
package cn.jaldator.music.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import android.widget.ListView;
import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.BBS.BBSAddModuleActivity;
import cn.jaldator.music.BBS.BBSListContentActivity;
import cn.jaldator.music.BBS.BBSListProductActivity;
import cn.jaldator.music.BBS.BBSOnLineActivity;
import cn.jaldator.music.BBS.BBSPostingActivity;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.BBS.Forum;

/** The forum tab of the main screen: boards, the topic feed and what its rows and tiles open. */
@RunWith(RobolectricTestRunner.class)
public class BBSNewIndexFragmentTest {

	/**
	 * Set by openForumTab; the last test sets main itself.
	 */
	private MainActivity main;
	private BBSNewIndexFragment bbs;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	private void openForumTab() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iTView_bbs).performClick();
		bbs = BBSNewIndexFragment.instance;
		// Waits for a product zone row, so the board list has loaded before tests read it.
		Forum.waitFor(() -> Forum.rows(bbs.oldListView).contains("好孕奶粉专区"));
	}

	@Test
	public void listsBoardsAndOpensThemAndTheTiles() throws Exception {
		openForumTab();
		String rows = Forum.rows(bbs.oldListView);
		// Default boards are listed while the hidden board 胎教音乐 is not; the rows text serves as
		// the failure message.
		assertTrue(rows, rows.contains("孕期讨论") && rows.contains("孕1-12周") && !rows.contains("胎教音乐"));
		ShadowActivity shadow = shadowOf(main);

		// A sub-board row opens the topic list with cid 2 and eid 21.
		Forum.clickRow(bbs.oldListView, "孕早期");
		Intent board = shadow.getNextStartedActivity();
		assertEquals(BBSListContentActivity.class.getName(), board.getComponent().getClassName());
		assertEquals("2", board.getStringExtra("cid"));
		assertEquals("21", board.getStringExtra("eid"));
		// A product zone opens the product list instead, with cid 5.
		Forum.clickRow(bbs.oldListView, "好孕奶粉专区");
		Intent zone = shadow.getNextStartedActivity();
		assertEquals(BBSListProductActivity.class.getName(), zone.getComponent().getClassName());
		assertEquals("5", zone.getStringExtra("cid"));

		bbs.getView().findViewById(R.id.add_bankuai).performClick();
		ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
		assertEquals(BBSAddModuleActivity.class.getName(), add.intent.getComponent().getClassName());
		// When a fragment starts an activity for a result, the support library puts the fragment's
		// index in the upper 16 bits of the request code, so only the low 16 bits hold the 200 the
		// fragment asked for.
		assertEquals(200, add.requestCode & 0xffff);
		bbs.getView().findViewById(R.id.rl_activonline).performClick();
		assertEquals(BBSOnLineActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// logged out, posting goes through login, which is told to open the posting screen after
		bbs.getView().findViewById(R.id.rl_posttiezi).performClick();
		Intent login = shadow.getNextStartedActivity();
		// The login intent names the screen to open afterwards in its "activity" extra.
		assertEquals(BBSPostingActivity.class, Class.forName(login.getStringExtra("activity")));
	}

	@Test
	public void feedOpensLikesSharesAndCommentsTopics() throws Exception {
		// The feed test runs logged in as a second account.
		JSONObject user = Forum.login("糖糖爸爸", "654321");
		openForumTab();
		// The switch button shows the topic feed in listView.
		bbs.getView().findViewById(R.id.bt_switch_fragment).performClick();
		assertEquals(View.VISIBLE, bbs.listView.getVisibility());
		assertTrue(Forum.rows(bbs.listView).contains("每天睡前听摇篮曲"));
		ShadowActivity shadow = shadowOf(main);

		Forum.clickRow(bbs.listView, "孕12周第一次产检");
		Intent topic = shadow.getNextStartedActivity();
		assertEquals(BBSWebInfoActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("201", topic.getStringExtra("aid"));

		// The server's own record of topic 201 is read live while the likes change it: 3 becomes 4
		// on the first tap and returns to 3 on the second.
		final JSONObject seed = TestServer.server().state.find("topics", "f_id", 201);
		Forum.row(bbs.listView, "孕12周第一次产检").findViewById(R.id.linearlayout_dianzan).performClick();
		Forum.waitFor(() -> seed.optInt("f_likes") == 4);
		// the app's own answer marks the row liked (the next tap takes the like back); another row also shows "  4"
		Forum.waitFor(() -> ((TextView) Forum.row(bbs.listView, "孕12周第一次产检").findViewById(R.id.tv_community_like)).getText().toString().equals("  4"));
		Forum.row(bbs.listView, "孕12周第一次产检").findViewById(R.id.linearlayout_dianzan).performClick();
		Forum.waitFor(() -> seed.optInt("f_likes") == 3);

		Forum.row(bbs.listView, "老婆孕吐严重").findViewById(R.id.linear_share).performClick();
		// The share screen is looked up by class name, and its extras carry the topic title.
		Intent share = Forum.started(shadow, "cn.jaldator.music.ShareIBActivity");
		assertTrue(share.getExtras().toString(), share.getExtras().toString().contains("老婆孕吐严重"));

		Forum.row(bbs.listView, "老婆孕吐严重").findViewById(R.id.linear_community_comment).performClick();
		Intent comment = shadow.getNextStartedActivity();
		assertEquals(BBSPostingActivity.class.getName(), comment.getComponent().getClassName());
		// Comment opens the posting screen for topic 202.
		assertEquals("202", comment.getStringExtra("aid"));
	}

	@Test
	public void addsAHiddenBoardToTheForumHome() throws Exception {
		openForumTab();
		// Waits until both module lists are saved in the store before the picker is opened.
		Forum.waitFor(() -> new UserDataStore(main).getString("hidemodule").contains("胎教音乐")
				&& new UserDataStore(main).getString("defaultmodule").contains("孕期讨论"));
		bbs.getView().findViewById(R.id.add_bankuai).performClick();
		Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<BBSAddModuleActivity> controller = Robolectric.buildActivity(BBSAddModuleActivity.class, add).setup();
		BBSAddModuleActivity picker = controller.get();
		GridView hidden = (GridView) picker.findViewById(R.id.all_grid);
		GridView chosen = (GridView) picker.findViewById(R.id.hasadd_grid);
		// Number of chosen boards before the add.
		int count = chosen.getAdapter().getCount();
		for (int i = 0; i < hidden.getAdapter().getCount(); i++) {
			// getView with no recycled view builds a fresh cell for each position, so its title
			// can be read without layout.
			View cell = hidden.getAdapter().getView(i, null, hidden);
			if (((TextView) cell.findViewById(R.id.tv_all_title)).getText().toString().equals("胎教音乐")) {
				hidden.performItemClick(cell, i, i);
			}
		}
		// Tapping the hidden board adds one cell to the chosen grid.
		assertEquals(count + 1, chosen.getAdapter().getCount());
		// a default board stays
		chosen.getAdapter().getView(0, null, chosen).findViewById(R.id.img_delete).performClick();
		assertEquals("默认的模块，不能修改！", ShadowToast.getTextOfLatestToast());
		// The refused delete leaves the count unchanged.
		assertEquals(count + 1, chosen.getAdapter().getCount());

		// The picker is closed and paused before the forum home is expected to show 胎教心得.
		picker.onBackClick();
		controller.pause();
		Forum.waitFor(() -> Forum.rows(bbs.oldListView).contains("胎教心得"));
	}

	@Test
	public void theOlderForumHomeListsBoardsAndOpensThem() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BBSIndexFragment old = new BBSIndexFragment();
		// commitNow attaches the older fragment at once, so its view exists for onRefresh and the
		// lookup below.
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, old).commitNow();
		old.onRefresh();
		final ListView list = (ListView) old.getView().findViewById(R.id.listView);
		Forum.waitFor(() -> Forum.rows(list).contains("好孕奶粉专区"));
		list.performItemClick(list.getChildAt(0), 0, -1); // the header: nothing opens
		Forum.clickRow(list, "好孕奶粉专区");
		Intent zone = Forum.started(shadowOf(main), BBSListProductActivity.class.getName());
		// This older screen passes the zone's 5 as eid, where the new one passes it as cid.
		assertEquals("5", zone.getStringExtra("eid"));
	}
}
