/*
 * Checks the four tabs of UserMyTopic (posted, replied, essence and drafts, indexes 0 to 3) as the
 * logged-in test account. The data comes from records seeded with add and from the server's own
 * data. Rows are found by their text, and the intent each tap starts is read back. Deletes go
 * through the row menu with the local delete helper. Removal is confirmed in the list and, for
 * posts and replies, through a direct server query as well.
 */
package cn.jaldator.music.User;

import static cn.jaldator.music.User.Community.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.BBS.BBSPostingActivity;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.R;

/** My topics: posted (open, delete, not when older than three months), replied, essence, drafts. */
@RunWith(RobolectricTestRunner.class)
public class UserTopicsTest {

	@Before
	public void setUp() throws Exception {
		login("小雨妈妈", "123456");
	}

	/**
	 * Opens the row's menu, taps delete, then the button reading "确定" of the dialog that tap
	 * opened, if any (the other tabs' loading dialogs may still be showing).
	 */
	private static void delete(XListView list, String text) {
		View row = rowView(list, text);
		row.findViewById(R.id.tv_topic_menuImg).performClick();
		// The latest dialog is noted before the delete tap, so only a dialog opened by that tap
		// gets its button pressed.
		Dialog before = ShadowDialog.getLatestDialog();
		row.findViewById(R.id.topic_del).performClick();
		// A post too old to delete shows a toast instead of a dialog.
		if (ShadowDialog.getLatestDialog() != before) {
			tapDialog("确定");
		}
	}

	@Test
	public void postedTopicsOpenAndDeleteButNotWhenOlderThanThreeMonths() throws Exception {
		String id = add("topics", "今天的新帖子", 1, "f_board_id", "2");
		add("topics", "去年的旧帖子", 100, "f_board_id", "2");
		UserMyTopic activity = start(UserMyTopic.class);
		XListView list = list(activity, 0, "今天的新帖子");
		// Opens a server topic, 203, not one seeded here.
		click(list, "备孕三个月");
		Intent open = next(activity);
		// Class and aid are compared as one string, so a failure shows both.
		assertEquals(BBSWebInfoActivity.class.getName() + " 203", open.getComponent().getClassName() + " " + open.getStringExtra("aid"));
		delete(list, "去年的旧帖子");
		assertEquals("亲~三个月前的帖子不能删除哟", toast());
		delete(list, "今天的新帖子");
		waitFor(() -> !rows(list).contains("今天的新帖子"));
		// The server's own list no longer holds the deleted id, while the old post stays in the
		// screen's list.
		assertFalse(post("GetMyPosts", my("page", "0")).toString().contains(id));
		assertTrue(rows(list).contains("去年的旧帖子"));
	}

	@Test
	public void repliedTopicsListedAndAReplyDeleted() throws Exception {
		String reply = add("replies", "", 0, "f_topic_id", "201", "f_content", "补充一下");
		XListView list = list(start(UserMyTopic.class), 1, "孕12周第一次产检，心里好紧张");
		// Waits for a second replied topic too before deleting.
		waitFor(() -> rows(list).contains("老婆孕吐严重，吃什么能缓解？"));
		delete(list, "孕12周第一次产检");
		// The reply id is matched together with its quotes, so it cannot match inside a longer
		// number.
		waitFor(() -> !post("GetMyJoinPosts", my("page", "0")).toString().contains("\"" + reply + "\""));
	}

	@Test
	public void essenceTopicsListed() throws Exception {
		UserMyTopic activity = start(UserMyTopic.class);
		XListView list = list(activity, 2, "备孕三个月终于好孕了");
		// The essence tab omits the topic seen in the replied tab, and opening one of its rows
		// sets isJP.
		assertFalse(rows(list).contains("孕12周第一次产检"));
		click(list, "备孕三个月");
		assertTrue(next(activity).getBooleanExtra("isJP", false));
	}

	@Test
	public void draftsContinueInTheEditorAndDelete() throws Exception {
		String kept = add("bbs_drafts", "待产包清单", 2, "f_category", "2", "f_endid", "0");
		add("bbs_drafts", "写了一半的帖子", 1, "f_category", "3");
		UserMyTopic activity = start(UserMyTopic.class);
		XListView list = list(activity, 3, "待产包清单");
		click(list, "待产包清单");
		Intent edit = next(activity);
		assertEquals(BBSPostingActivity.class.getName(), edit.getComponent().getClassName());
		// The draft's id and its f_category travel to the editor as draftid and cid.
		assertEquals(kept + " 2", edit.getStringExtra("draftid") + " " + edit.getStringExtra("cid"));
		delete(list, "写了一半的帖子");
		waitFor(() -> !rows(list).contains("写了一半的帖子"));
		assertTrue(rows(list).contains("待产包清单"));
	}
}
