package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

/** My points: the summary with the ways to earn them, and the history. */
@RunWith(RobolectricTestRunner.class)
public class UserIntegralTest {

	private UserIntegral open(String name, String password, String uid) throws Exception {
		Community.login(name, password);
		return Robolectric.buildActivity(UserIntegral.class, new Intent().putExtra("userid", uid)).setup().get();
	}

	@Test
	public void summaryShowsThePointsAndTheWaysToEarnThem() throws Exception {
		UserIntegral activity = open("乐乐妈咪", "111111", "10003");
		View root = activity.getWindow().getDecorView();
		Community.waitFor(() -> Community.text(root).contains("乐乐妈咪|"));
		String shown = Community.text(root);
		assertTrue(shown, shown.contains("260|") && shown.contains("注册成功即可获得|") && shown.contains("每日签到|"));
		assertTrue(Community.rows((ListView) activity.findViewById(R.id.listview)).contains("积分可在积分商城兑换礼品|"));
		activity.findViewById(R.id.inte_exchange).performClick();
		assertEquals(UserIntegralBuy.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void historyListsThePointChanges() throws Exception {
		UserIntegral activity = open("小雨妈妈", "123456", "10001");
		activity.findViewById(R.id.title_detail).performClick();
		View root = activity.getWindow().getDecorView();
		Community.waitFor(() -> !Community.find(root, XListView.class).isEmpty()
				&& Community.rows(Community.find(root, XListView.class).get(0)).contains("发表新帖|"));
		String rows = Community.rows(Community.find(root, XListView.class).get(0));
		assertTrue(rows, rows.contains("+80|") && rows.contains("帖子被设为精华|") && rows.contains("注册成功|"));
	}
}
