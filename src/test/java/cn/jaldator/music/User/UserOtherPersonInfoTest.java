package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class UserOtherPersonInfoTest {

	@Before
	public void setUp() throws Exception {
		Community.login("糖糖爸爸", "654321");
	}

	private UserOtherPersonInfo open(String uid) throws Exception {
		UserOtherPersonInfo activity = Robolectric.buildActivity(UserOtherPersonInfo.class,
				new Intent().putExtra("uid", uid)).setup().get();
		View root = activity.getWindow().getDecorView();
		Community.waitFor(() -> Community.text(root).contains("乐乐妈咪|"));
		return activity;
	}

	@Test
	public void profileShowsTheUserAndFollowsThemOnce() throws Exception {
		UserOtherPersonInfo activity = open("10003");
		String shown = Community.text(activity.getWindow().getDecorView());
		assertTrue(shown, shown.contains("LV3|") && shown.contains("260|") && shown.contains("2026-11-20|"));
		activity.findViewById(R.id.other_user_add_guanzhu).performClick();
		Community.waitFor(() -> "关注成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Community.post("GetFollowByUid", "userid", "10002", "p", "0").toString().contains("乐乐妈咪"));
		ShadowToast.reset();
		activity.findViewById(R.id.other_user_add_guanzhu).performClick();
		Thread.sleep(200);
		Community.waitFor(() -> true);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void buttonsOpenALetterAndTheUsersTopics() throws Exception {
		UserOtherPersonInfo activity = open("10003");
		activity.findViewById(R.id.other_user_send_message).performClick();
		Intent letter = shadowOf(activity).getNextStartedActivity();
		assertEquals("乐乐妈咪", letter.getStringExtra("acepter"));
		assertEquals("10003", letter.getStringExtra("acepterid"));
		activity.findViewById(R.id.other_user_review_topic).performClick();
		Intent replied = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserPostandReview.class.getName(), replied.getComponent().getClassName());
		assertEquals("回复的帖子", replied.getStringExtra("title"));
		assertEquals("10003", replied.getStringExtra("userid"));
	}

	@Test
	public void anotherUsersPostedTopicsOpenATopic() throws Exception {
		UserPostandReview activity = Robolectric.buildActivity(UserPostandReview.class,
				new Intent().putExtra("title", "发表的帖子").putExtra("userid", "10002")).setup().get();
		Community.waitFor(() -> Community.find(activity.getWindow().getDecorView(), XListView.class).size() > 0);
		XListView list = Community.find(activity.getWindow().getDecorView(), XListView.class).get(0);
		Community.waitFor(() -> Community.rows(list).contains("宝宝六个月，辅食从什么开始加？"));
		assertTrue(Community.rows(list).contains("老婆孕吐严重，吃什么能缓解？"));
		int row = Community.row(list, "宝宝六个月");
		Community.click(list, row);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BBSWebInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("204", next.getStringExtra("aid"));
	}
}
