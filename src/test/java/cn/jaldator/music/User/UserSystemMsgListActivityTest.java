package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.BBS.BBSWebInfoHFActivity;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class UserSystemMsgListActivityTest {

	private UserSystemMsgListActivity open(String name, String password) throws Exception {
		Community.login(name, password);
		UserSystemMsgListActivity activity = Robolectric.buildActivity(UserSystemMsgListActivity.class).setup().get();
		Community.waitFor(() -> Community.count((XListView) activity.findViewById(R.id.listView)) > 2);
		return activity;
	}

	@Test
	public void notificationsGroupedByDayOpenWhatTheyPointTo() throws Exception {
		UserSystemMsgListActivity activity = open("小雨妈妈", "123456");
		XListView list = (XListView) activity.findViewById(R.id.listView);
		String rows = Community.rows(list);
		assertTrue(rows, rows.contains("管理员|您的帖子被设为精华，积分+10|") && rows.contains("签到提醒|系统消息|连续签到7天可额外获得20积分哦。|"));
		Community.click(list, Community.row(list, "每天睡前听摇篮曲"));
		Community.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent reply = shadowOf(activity).getNextStartedActivity();
		assertEquals(BBSWebInfoHFActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("205", reply.getStringExtra("aid"));
		assertEquals("305", reply.getStringExtra("rid"));
		Community.click(list, Community.row(list, "被设为精华"));
		Community.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent topic = shadowOf(activity).getNextStartedActivity();
		assertEquals(BBSWebInfoActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("203", topic.getStringExtra("aid"));
	}

	@Test
	public void allMarkedReadThenTheListCleared() throws Exception {
		UserSystemMsgListActivity activity = open("糖糖爸爸", "654321");
		activity.findViewById(R.id.set_msg_read).performClick();
		Community.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设置已读");
		Community.waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, Community.post("GetMyMessages", Community.session()).getInt("system"));
		activity.findViewById(R.id.set_msg_read).performClick();
		Community.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清空列表");
		Community.waitFor(() -> activity.findViewById(R.id.iv_empty_content).getVisibility() == View.VISIBLE);
		assertEquals(0, ((XListView) activity.findViewById(R.id.listView)).getAdapter().getCount() - 2);
		assertEquals("[]", Community.post("GetSystemMessages", Community.session("page", "0")).getJSONArray("order").toString());
	}
}
