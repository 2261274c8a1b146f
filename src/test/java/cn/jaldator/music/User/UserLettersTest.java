package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

/** Letters: the inbox and outbox, one thread and its reply, a new letter. */
@RunWith(RobolectricTestRunner.class)
public class UserLettersTest {

	@Test
	public void inboxAndOutboxListTheThreadsAndOpenOne() throws Exception {
		Community.login("小雨妈妈", "123456");
		UserMessageListsActivity activity = Robolectric.buildActivity(UserMessageListsActivity.class).setup().get();
		List<XListView> lists = Community.find(activity.getWindow().getDecorView(), XListView.class);
		Community.waitFor(() -> Community.count(lists.get(0)) > 3 && Community.count(lists.get(1)) > 3);
		String inbox = Community.rows(lists.get(0));
		assertTrue(inbox, inbox.contains("你好，请问你们孕检在哪家医院做的？"));
		assertTrue(inbox, inbox.contains("周六医院有孕妇学校的课，一起去吗？"));
		assertTrue(Community.rows(lists.get(1)).contains("孕吐的帖子很有用，谢谢！"));
		Community.click(lists.get(0), Community.row(lists.get(0), "孕妇学校"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserMsgBoxListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1102", next.getStringExtra("mid"));
		assertEquals("inBox", next.getStringExtra("type"));
	}

	@Test
	public void aThreadShowsItsLettersAndTakesAReply() throws Exception {
		Community.login("小雨妈妈", "123456");
		UserMsgBoxListActivity thread = Robolectric.buildActivity(UserMsgBoxListActivity.class,
				new Intent().putExtra("mid", "1102").putExtra("type", "inBox")).setup().get();
		ListView list = (ListView) thread.findViewById(R.id.meun_listView);
		Community.waitFor(() -> Community.count(list) >= 2);
		assertTrue(Community.rows(list), Community.rows(list).contains("周六医院有孕妇学校的课，一起去吗？|"));
		assertTrue(Community.text(thread.getWindow().getDecorView()).contains("一起去孕妇学校|发件人:乐乐妈咪|"));
		thread.findViewById(R.id.Button_hf).performClick();
		Intent replyIntent = shadowOf(thread).getNextStartedActivity();
		assertEquals("10003", replyIntent.getStringExtra("accept"));
		Activity reply = Robolectric.buildActivity(UserMsgBoxHfActivity.class, replyIntent).setup().get();
		assertTrue(Community.text(reply.getWindow().getDecorView()).contains("收件人：乐乐妈咪|周六医院有孕妇学校的课，一起去吗？|"));
		reply.findViewById(R.id.Button_hf).performClick();
		assertEquals("请输入内容!", ShadowToast.getTextOfLatestToast());
		((EditText) reply.findViewById(R.id.editText_info)).setText("上午九点，门口见");
		reply.findViewById(R.id.Button_hf).performClick();
		Community.waitFor(() -> reply.isFinishing() && Community.rows(list).contains("上午九点，门口见|"));
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewLetterShowsInTheSendersOutboxAndTheReceiversInbox() throws Exception {
		Community.login("乐乐妈咪", "111111");
		Activity activity = Robolectric.buildActivity(UserMsgBoxPostActivity.class,
				new Intent().putExtra("acepter", "豆豆妈妈").putExtra("acepterid", "10004")).setup().get();
		assertEquals("收件人：豆豆妈妈", ((EditText) activity.findViewById(R.id.editText_name)).getText().toString());
		((EditText) activity.findViewById(R.id.editText_title)).setText("宝宝生日");
		activity.findViewById(R.id.Button_fs).performClick();
		assertEquals("主题或内容不能为空!", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.editText_info)).setText("记得填宝宝生日哦");
		activity.findViewById(R.id.Button_fs).performClick();
		Community.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Community.post("GetOutBox", Community.session("page", "0")).toString().contains("记得填宝宝生日哦"));
		Community.login("豆豆妈妈", "222222");
		assertTrue(Community.post("GetInBox", Community.session("page", "0")).toString().contains("记得填宝宝生日哦"));
	}

	@Test
	public void thePlainInboxListOpensAThread() throws Exception {
		Community.login("小雨妈妈", "123456");
		UserMsgListActivity activity = Robolectric.buildActivity(UserMsgListActivity.class).setup().get();
		XListView list = Community.find(activity.getWindow().getDecorView(), XListView.class).get(0);
		Community.waitFor(() -> Community.rows(list).contains("糖糖爸爸|"));
		Community.click(list, Community.row(list, "糖糖爸爸"));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("1", next.getStringExtra("mid"));
		assertEquals("inBox", next.getStringExtra("type"));
	}
}
