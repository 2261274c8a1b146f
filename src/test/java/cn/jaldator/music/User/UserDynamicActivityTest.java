package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class UserDynamicActivityTest {

	@Before
	public void setUp() throws Exception {
		Community.login("小雨妈妈", "123456");
	}

	@Test
	public void feedShowsTheFollowedUsersEventsAndOpensAFollowedUser() throws Exception {
		UserDynamicActivity activity = Robolectric.buildActivity(UserDynamicActivity.class).setup().get();
		XListView list = (XListView) activity.findViewById(R.id.lv_focus_dynmic);
		Community.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 8);
		List<String> rows = Arrays.asList(Community.rows(list).split("\n"));
		String all = rows.toString();
		assertTrue(all, all.contains("糖糖爸爸|在论坛上发表了新帖!|老婆孕吐严重，吃什么能缓解？"));
		assertTrue(all, all.contains("糖糖爸爸|回复了论坛帖|孕12周第一次产检，心里好紧张"));
		assertTrue(all, all.contains("乐乐妈咪|完成签到啦!") || all.contains("完成签到啦!|产检一切正常，开心！"));
		int row = 0;
		while (!rows.get(row).contains("关注了 豆豆妈妈")) {
			row++;
		}
		Community.click(list, row);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserOtherPersonInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("10004", next.getStringExtra("uid"));
	}
}
