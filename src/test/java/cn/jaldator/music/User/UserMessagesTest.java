/*
 * Signs in as seeded users and drives the letter and notification screens against the test server.
 * Lists are awaited through list() and waitFor() because the server answers on other threads.
 * Started screens are checked through the intent that next() returns. Sent letters, reads and
 * clears are checked again by posting straight to the server with the session's fields from my().
 */
package cn.jaldator.music.User;

import static cn.jaldator.music.User.Community.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.BBS.BBSWebInfoHFActivity;
import cn.jaldator.music.R;

/** Letters (boxes, threads, replies, new letters) and system notifications. */
@RunWith(RobolectricTestRunner.class)
public class UserMessagesTest {

	/**
	 * Sets the field's text directly, without key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void inboxAndOutboxListTheThreadsAndOpenOne() throws Exception {
		login("小雨妈妈", "123456");
		UserMessageListsActivity activity = start(UserMessageListsActivity.class);
		// Page 0 of the pager is the inbox and page 1 the outbox. Each call switches the page and
		// waits for its list to show the text.
		XListView inbox = list(activity, 0, "周六医院有孕妇学校的课，一起去吗？");
		assertTrue(rows(inbox).contains("你好，请问你们孕检在哪家医院做的？"));
		list(activity, 1, "孕吐的帖子很有用，谢谢！");
		// click matches rows by substring, so a fragment of the title is enough.
		click(inbox, "孕妇学校");
		Intent next = next(activity);
		assertEquals(UserMsgBoxListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1102 inBox", next.getStringExtra("mid") + " " + next.getStringExtra("type"));
	}

	@Test
	public void aThreadShowsItsLettersAndTakesAReply() throws Exception {
		login("小雨妈妈", "123456");
		UserMsgBoxListActivity thread = start(UserMsgBoxListActivity.class, "mid", "1102", "type", "inBox");
		ListView list = (ListView) thread.findViewById(R.id.meun_listView);
		// text() ends each view's text with |, so the trailing | requires a view whose text ends
		// exactly with that letter.
		waitFor(() -> rows(list).contains("好呀，几点开始？|"));
		assertTrue(rows(list).contains("周六医院有孕妇学校的课，一起去吗？|"));
		assertTrue(text(thread).contains("一起去孕妇学校|发件人:乐乐妈咪|"));
		thread.findViewById(R.id.Button_hf).performClick();
		// Builds the reply screen from the intent the thread started, so it receives the thread's
		// recipient and text.
		Activity reply = Robolectric.buildActivity(UserMsgBoxHfActivity.class, next(thread)).setup().get();
		assertTrue(text(reply).contains("收件人：乐乐妈咪|周六医院有孕妇学校的课，一起去吗？|"));
		reply.findViewById(R.id.Button_hf).performClick();
		assertEquals("请输入内容!", toast());
		type(reply, R.id.editText_info, "上午九点，门口见");
		reply.findViewById(R.id.Button_hf).performClick();
		// The reply must both finish the reply screen and appear in the still-open thread's list.
		waitFor(() -> reply.isFinishing() && rows(list).contains("上午九点，门口见|"));
		assertEquals("回复成功", toast());
	}

	@Test
	public void aNewLetterShowsInTheSendersOutboxAndTheReceiversInbox() throws Exception {
		login("乐乐妈咪", "111111");
		// acepter and acepterid name the receiver. The test later signs in as each party to check
		// both boxes.
		Activity activity = start(UserMsgBoxPostActivity.class, "acepter", "豆豆妈妈", "acepterid", "10004");
		assertTrue(text(activity).contains("收件人：豆豆妈妈|"));
		type(activity, R.id.editText_title, "宝宝生日");
		activity.findViewById(R.id.Button_fs).performClick();
		assertEquals("主题或内容不能为空!", toast());
		type(activity, R.id.editText_info, "记得填宝宝生日哦");
		activity.findViewById(R.id.Button_fs).performClick();
		waitFor(() -> "发送成功".equals(toast()));
		// my() puts the current session first, so this reads the sender's outbox. After the next
		// login the same call reads the receiver's inbox.
		assertTrue(post("GetOutBox", my("page", "0")).toString().contains("记得填宝宝生日哦"));
		login("豆豆妈妈", "222222");
		assertTrue(post("GetInBox", my("page", "0")).toString().contains("记得填宝宝生日哦"));
	}

	@Test
	public void thePlainInboxListOpensAThreadAsAnInboxOne() throws Exception {
		login("小雨妈妈", "123456");
		UserMsgListActivity activity = start(UserMsgListActivity.class);
		click(list(activity, 0, "你好，请问你们孕检在哪家医院做的？"), "孕检");
		Intent next = next(activity);
		assertEquals("1 inBox", next.getStringExtra("mid") + " " + next.getStringExtra("type"));
	}

	@Test
	public void notificationsGroupedByDayOpenWhatTheyPointTo() throws Exception {
		login("小雨妈妈", "123456");
		UserSystemMsgListActivity activity = start(UserSystemMsgListActivity.class);
		// Each row's text is the type, kind and body, joined by |.
		XListView list = list(activity, 0, "签到提醒|系统消息|连续签到7天可额外获得20积分哦。|");
		assertTrue(rows(list).contains("管理员|您的帖子被设为精华，积分+10|备孕三个月终于好孕了|"));
		// A reply notification opens the topic reply screen with topic and reply ids. A digest
		// notification opens the topic itself.
		click(list, "每天睡前听摇篮曲");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent reply = next(activity);
		assertEquals(BBSWebInfoHFActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("205 305", reply.getStringExtra("aid") + " " + reply.getStringExtra("rid"));
		click(list, "被设为精华");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent topic = next(activity);
		assertEquals(BBSWebInfoActivity.class.getName() + " 203", topic.getComponent().getClassName() + " " + topic.getStringExtra("aid"));
	}

	@Test
	public void notificationsMarkedReadThenCleared() throws Exception {
		login("糖糖爸爸", "654321");
		UserSystemMsgListActivity activity = start(UserSystemMsgListActivity.class);
		list(activity, 0, "回复了你的帖子");
		activity.findViewById(R.id.set_msg_read).performClick();
		tapDialog("设置已读");
		waitFor(() -> "设置成功".equals(toast()));
		// After everything is marked read, the server's system count is 0.
		assertEquals(0, post("GetMyMessages", my()).getInt("system"));
		activity.findViewById(R.id.set_msg_read).performClick();
		tapDialog("清空列表");
		// After clearing, the empty-content image shows and the server lists no notifications.
		waitFor(() -> activity.findViewById(R.id.iv_empty_content).getVisibility() == View.VISIBLE);
		assertEquals("[]", post("GetSystemMessages", my("page", "0")).getJSONArray("order").toString());
	}
}
