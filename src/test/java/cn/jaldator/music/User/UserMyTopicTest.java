package cn.jaldator.music.User;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.BBS.BBSPostingActivity;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.R;
import stubserver.State;

/** My topics: posted (open, delete, the three-month rule), replied (delete a reply), essence, drafts. */
@RunWith(RobolectricTestRunner.class)
public class UserMyTopicTest {

	private UserMyTopic activity;

	/** Adds a row of the user 10001 to a section of the server, days old. */
	private static String add(String section, String title, int days, String... pairs) throws Exception {
		State state = TestServer.server().state;
		synchronized (state) {
			int id = state.newId();
			JSONObject row = new JSONObject().put("f_id", id).put("f_user_id", 10001).put("f_title", title)
					.put("f_timefield", state.now() - days * 86400L);
			for (int i = 0; i < pairs.length; i += 2) {
				row.put(pairs[i], pairs[i + 1]);
			}
			state.list(section).put(row);
			return String.valueOf(id);
		}
	}

	@Before
	public void setUp() throws Exception {
		Community.login("小雨妈妈", "123456");
	}

	private void start() {
		activity = Robolectric.buildActivity(UserMyTopic.class).setup().get();
	}

	/** Opens a row's menu and taps its delete, then the dialog's button reading "确定". */
	private void delete(XListView list, String text, int deleteId) {
		View row = list.getAdapter().getView(Community.row(list, text), null, list);
		row.findViewById(R.id.tv_topic_menuImg).performClick();
		row.findViewById(deleteId).performClick();
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			Community.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		}
	}

	@Test
	public void postedTopicsOpenAndDeleteButNotWhenOlderThanThreeMonths() throws Exception {
		String id = add("topics", "今天的新帖子", 1, "f_board_id", "2");
		add("topics", "去年的旧帖子", 100, "f_board_id", "2");
		start();
		XListView list = Community.pageList(activity, 0, "今天的新帖子");
		assertTrue(Community.rows(list).contains("孕12周第一次产检，心里好紧张"));
		Community.click(list, Community.row(list, "备孕三个月"));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(BBSWebInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("203", open.getStringExtra("aid"));
		delete(list, "去年的旧帖子", R.id.topic_del);
		assertEquals("亲~三个月前的帖子不能删除哟", ShadowToast.getTextOfLatestToast());
		delete(list, "今天的新帖子", R.id.topic_del);
		Community.waitFor(() -> !Community.rows(list).contains("今天的新帖子"));
		assertFalse(Community.post("GetMyPosts", Community.session("page", "0")).toString().contains(id));
	}

	@Test
	public void repliedTopicsListedAndAReplyDeleted() throws Exception {
		String rid = add("replies", "", 0, "f_topic_id", "201", "f_uname", "小雨妈妈", "f_content", "补充一下");
		start();
		XListView list = Community.pageList(activity, 1, "孕12周第一次产检，心里好紧张");
		assertTrue(Community.rows(list).contains("老婆孕吐严重，吃什么能缓解？"));
		delete(list, "孕12周第一次产检", R.id.topic_del);
		Community.waitFor(() -> Community.post("GetMyJoinPosts", Community.session("page", "0")).toString().indexOf("\"" + rid + "\"") < 0);
	}

	@Test
	public void essenceTopicsListed() throws Exception {
		start();
		XListView list = Community.pageList(activity, 2, "备孕三个月终于好孕了");
		assertFalse(Community.rows(list).contains("孕12周第一次产检"));
		Community.click(list, Community.row(list, "备孕三个月"));
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("isJP", false));
	}

	@Test
	public void draftsContinueInTheEditorAndDelete() throws Exception {
		String kept = add("drafts", "待产包清单", 2, "f_forum_id", "2", "f_eid", "0", "f_help", "0");
		add("drafts", "写了一半的帖子", 1, "f_forum_id", "3", "f_eid", "0", "f_help", "0");
		start();
		XListView list = Community.pageList(activity, 3, "待产包清单");
		Community.click(list, Community.row(list, "待产包清单"));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(BBSPostingActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(kept, edit.getStringExtra("draftid"));
		assertEquals("2", edit.getStringExtra("cid"));
		delete(list, "写了一半的帖子", R.id.topic_del);
		Community.waitFor(() -> !Community.rows(list).contains("写了一半的帖子"));
		assertTrue(Community.rows(list).contains("待产包清单"));
	}
}
