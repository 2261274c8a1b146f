/*
 * Signs in as seeded users and drives the feed, the follow and fan lists, another user's profile
 * and that user's topic lists against the test server. Lists are awaited through Community.list
 * with a pager page index, and started screens are checked through the next intent. Follows made
 * on screen are checked again by posting to the server. The last test recreates the topic screen
 * to check that its list loads again.
 */
package cn.jaldator.music.User;

import static cn.jaldator.music.User.Community.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

/** The friends' feed, follows and fans, another user's profile and topics. */
@RunWith(RobolectricTestRunner.class)
public class UserPeopleTest {

	@Test
	public void feedShowsFollowedUsersEventsAndOpensAFollowedUser() throws Exception {
		login("小雨妈妈", "123456");
		UserDynamicActivity activity = start(UserDynamicActivity.class);
		// Waits for the follow event, then checks the other event kinds in the same rows text.
		XListView list = list(activity, 0, "关注了 豆豆妈妈");
		String rows = rows(list);
		// The rows text doubles as the failure message, so a mismatch prints what the feed showed.
		assertTrue(rows, rows.contains("糖糖爸爸|在论坛上发表了新帖!|老婆孕吐严重，吃什么能缓解？|"));
		assertTrue(rows, rows.contains("糖糖爸爸|回复了论坛帖|孕12周第一次产检，心里好紧张|"));
		assertTrue(rows, rows.contains("完成签到啦!|产检一切正常，开心！|"));
		click(list, "关注了 豆豆妈妈");
		Intent next = next(activity);
		assertEquals(UserOtherPersonInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("10004", next.getStringExtra("uid"));
	}

	@Test
	public void followedUsersGetALetterAndAFanIsFollowedBack() throws Exception {
		login("小雨妈妈", "123456");
		UserFocusAndFans activity = start(UserFocusAndFans.class);
		// Page 0 lists the users 小雨妈妈 follows, each row with a name and a date.
		XListView focus = list(activity, 0, "乐乐妈咪|2026-11-20|");
		assertTrue(rows(focus).contains("糖糖爸爸|2026-08-09|"));
		// In the follow list, this row button starts a new letter to that user.
		rowView(focus, "乐乐妈咪").findViewById(R.id.user_focus_post_innews).performClick();
		Intent letter = next(activity);
		assertEquals(UserMsgBoxPostActivity.class.getName(), letter.getComponent().getClassName());
		assertEquals("乐乐妈咪 10003", letter.getStringExtra("acepter") + " " + letter.getStringExtra("acepterid"));

		XListView fans = list(activity, 1, "豆豆妈妈|宝宝生日未填写|加关注|");
		assertTrue(rows(fans).contains("糖糖爸爸|2026-08-09|已关注|"));
		// In the fans list the same button follows back. The row turns from 加关注 to 已关注, and both
		// users' lists change on the server.
		rowView(fans, "豆豆妈妈").findViewById(R.id.user_focus_post_innews).performClick();
		waitFor(() -> rows(fans).contains("豆豆妈妈|宝宝生日未填写|已关注|"));
		assertTrue(post("GetFollowByUid", "userid", "10001", "p", "0").toString().contains("豆豆妈妈"));
		assertTrue(post("GetFollowToMeByUid", "userid", "10004", "p", "0").toString().contains("小雨妈妈"));
	}

	private UserOtherPersonInfo profile() throws Exception {
		login("糖糖爸爸", "654321");
		UserOtherPersonInfo activity = start(UserOtherPersonInfo.class, "uid", "10003");
		waitFor(() -> text(activity).contains("乐乐妈咪|"));
		return activity;
	}

	@Test
	public void profileShowsTheUserAndFollowsThemOnce() throws Exception {
		UserOtherPersonInfo activity = profile();
		assertTrue(text(activity), text(activity).contains("LV3|") && text(activity).contains("260|"));
		activity.findViewById(R.id.other_user_add_guanzhu).performClick();
		waitFor(() -> "关注成功！".equals(toast()));
		// profile() signs in as 10002, so the followed user must appear in 10002's follow list.
		assertTrue(post("GetFollowByUid", "userid", "10002", "p", "0").toString().contains("乐乐妈咪"));
		ShadowToast.reset();
		activity.findViewById(R.id.other_user_add_guanzhu).performClick();
		// The second tap must show no toast. The sleep gives any request time to return, and
		// waitFor with a true condition idles the main looper once, so a late toast would count.
		Thread.sleep(200);
		waitFor(() -> true);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void profileButtonsOpenALetterAndTheUsersTopics() throws Exception {
		UserOtherPersonInfo activity = profile();
		activity.findViewById(R.id.other_user_send_message).performClick();
		assertEquals("10003", next(activity).getStringExtra("acepterid"));
		activity.findViewById(R.id.other_user_review_topic).performClick();
		Intent replied = next(activity);
		assertEquals(UserPostandReview.class.getName(), replied.getComponent().getClassName());
		assertEquals("回复的帖子 10003", replied.getStringExtra("title") + " " + replied.getStringExtra("userid"));
	}

	@Test
	public void anotherUsersPostedTopicsOpenATopic() throws Exception {
		login("糖糖爸爸", "654321");
		UserPostandReview activity = start(UserPostandReview.class, "title", "发表的帖子", "userid", "10002");
		XListView list = list(activity, 0, "宝宝六个月，辅食从什么开始加？");
		assertTrue(rows(list).contains("老婆孕吐严重，吃什么能缓解？"));
		click(list, "宝宝六个月");
		assertEquals("204", next(activity).getStringExtra("aid"));
	}

	@Test
	public void anotherUsersTopicsShowAgainWhenTheScreenIsRecreated() throws Exception {
		login("糖糖爸爸", "654321");
		// Each topic list is loaded, the screen is recreated, and the list must show the same
		// topic again.
		for (String title : new String[] { "发表的帖子", "回复的帖子" }) {
			Intent intent = new Intent().putExtra("title", title).putExtra("userid", "10002");
			ActivityController<UserPostandReview> controller = Robolectric.buildActivity(UserPostandReview.class, intent).setup();
			list(controller.get(), 0, "宝宝六个月");
			controller.recreate();
			list(controller.get(), 0, "宝宝六个月");
		}
	}
}
