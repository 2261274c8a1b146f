package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class UserFocusAndFansTest {

	private UserFocusAndFans activity;
	private List<XListView> lists;

	@Before
	public void setUp() throws Exception {
		Community.login("小雨妈妈", "123456");
		activity = Robolectric.buildActivity(UserFocusAndFans.class).setup().get();
		lists = Community.find(activity.getWindow().getDecorView(), XListView.class);
		Community.waitFor(() -> lists.get(0).getAdapter().getCount() > 3 && lists.get(1).getAdapter().getCount() > 3);
	}

	@Test
	public void followedUsersListedAndALetterWrittenToOne() throws Exception {
		XListView focus = lists.get(0);
		assertTrue(Community.rows(focus), Community.rows(focus).contains("糖糖爸爸|2026-08-09|"));
		View row = focus.getAdapter().getView(Community.row(focus, "乐乐妈咪"), null, focus);
		row.findViewById(R.id.user_focus_post_innews).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserMsgBoxPostActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("乐乐妈咪", next.getStringExtra("acepter"));
		assertEquals("10003", next.getStringExtra("acepterid"));
	}

	@Test
	public void aFanFollowedBackShowsInBothLists() throws Exception {
		XListView fans = lists.get(1);
		assertTrue(Community.rows(fans), Community.rows(fans).contains("糖糖爸爸|2026-08-09|已关注|"));
		int row = Community.row(fans, "豆豆妈妈|宝宝生日未填写|加关注|");
		fans.getAdapter().getView(row, null, fans).findViewById(R.id.user_focus_post_innews).performClick();
		Community.waitFor(() -> Community.rows(fans).contains("豆豆妈妈|宝宝生日未填写|已关注|"));
		assertTrue(Community.post("GetFollowByUid", "userid", "10001", "p", "0").toString().contains("豆豆妈妈"));
		assertTrue(Community.post("GetFollowToMeByUid", "userid", "10004", "p", "0").toString().contains("小雨妈妈"));
	}
}
