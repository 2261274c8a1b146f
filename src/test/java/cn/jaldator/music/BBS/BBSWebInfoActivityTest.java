/*
 * Checks the topic page, which renders a topic into its WebView as HTML loaded from the
 * TestServer. open() loads a topic and returns the full HTML once it holds a closing body tag.
 * Later loads are read either as a whole reload through loadDataWithBaseURL or as an added page
 * through a javascript: URL. The tests cover paging and author-only views, the toolbar's
 * favourite, share, copy and reply, the phone-sized layout and more-menu, event sign-up, and
 * saving a picture from the context menu.
 */
package cn.jaldator.music.BBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import android.widget.RadioGroup;
import android.widget.TextView;
import cn.jaldator.TestServer;
import cn.jaldator.music.Tools.ToolsTesting;
import cn.jaldator.music.R;
import cn.jaldator.music.Activities.ActivityViewInfoReg;
import cn.jaldator.music.More.SettingActivitySCJ;

/** The topic page: its HTML in the WebView, paging, author-only, favourite, share, copy, sign-up, reply. */
@RunWith(RobolectricTestRunner.class)
public class BBSWebInfoActivityTest {

	private BBSWebInfoActivity activity;
	private WebView web;

	@Before
	public void setUp() {
		TestServer.start();
	}

	private String open(String aid) throws Exception {
		activity = Robolectric.buildActivity(BBSWebInfoActivity.class,
				new Intent().putExtra("aid", aid).putExtra("cid", "2").putExtra("eid", "2")).setup().get();
		web = (WebView) activity.findViewById(R.id.webView_info);
		// Waiting for </body> means the HTML is complete, not just begun. The about:blank base URL
		// is checked on each open.
		Forum.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("</body>"));
		assertEquals("about:blank", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsTheTopicItsRepliesAndTheRepliesToThem() throws Exception {
		String html = open("201");
		assertTrue(html, html.contains("孕12周第一次产检") && html.contains("明天去建档做NT"));
		// Reply order is judged by first index in the HTML, and a reply to a reply must appear as
		// well.
		assertTrue(html.indexOf("NT不用空腹") < html.indexOf("谢谢，那我吃完早饭再去"));
		assertTrue(html.contains("原来如此，谢谢爸爸！") && html.contains("style.css"));
		html = open("202");
		assertTrue(html.contains("少吃多餐") && !html.contains("NT不用空腹"));
		// Topic 202 is not an event, so the sign-up button stays GONE, unlike topic 210 below.
		assertEquals(View.GONE, activity.findViewById(R.id.it_detail_bm).getVisibility());
	}

	/** On a phone the body takes most of the page; the more-menu and the page picker open on request. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aPhoneGivesTheTopicItsRoomAndOpensItsMenus() throws Exception {
		open("201");
		View body = activity.findViewById(R.id.main_pull_refresh_view);
		// At the w360dp-h640dp-xhdpi configuration, the body must be on screen and taller than
		// half the root view's height.
		assertTrue(ToolsTesting.onScreen(body) && body.getHeight() > body.getRootView().getHeight() / 2);
		assertTrue(ToolsTesting.onScreen(activity.findViewById(R.id.it_detail_reply)));
		assertEquals(View.GONE, activity.findViewById(R.id.layout_box).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rl_paging).getVisibility());

		activity.findViewById(R.id.button_go_more).performClick();
		Forum.waitFor(() -> ToolsTesting.onScreen(activity.findViewById(R.id.img_copy_addr)));
		// The page picker is reached in two steps, more_select and then txt_paging. It counts as
		// open once its first page button is on screen.
		activity.findViewById(R.id.button_go_more_select).performClick();
		activity.findViewById(R.id.txt_paging).performClick();
		Forum.waitFor(() -> ToolsTesting.onScreen(((RadioGroup) activity.findViewById(R.id.rg_paging)).getChildAt(0)));
	}

	@Test
	public void pagesThroughLongTopicsAndShowsOnlyTheAuthor() throws Exception {
		org.json.JSONObject x = Forum.login("小雨妈妈", "123456");
		// One reply by another user goes in first, then eleven numbered replies by the topic's
		// author. With these, page one ends before the ninth numbered reply and the picker holds 2
		// pages.
		Forum.call("reply", "userid", x.getString("uid"), "sid", x.getString("sid"), "code", x.getString("code"),
				"btime", x.getString("btime"), "topicid", "204", "message", "不算");
		org.json.JSONObject s = Forum.login("糖糖爸爸", "654321");
		for (int i = 1; i <= 11; i++) {
			Forum.call("reply", "userid", s.getString("uid"), "sid", s.getString("sid"), "code", s.getString("code"),
					"btime", s.getString("btime"), "topicid", "204", "message", "第" + i + "条回复");
		}
		String html = open("204");
		assertTrue(html.contains("第8条回复") && !html.contains("第9条回复"));
		assertEquals(2, ((RadioGroup) activity.findViewById(R.id.rg_paging)).getChildCount());

		// Loading more does not reload the page. It appends the next page through a
		// javascript:insertCell( URL, which is read with getLastLoadedUrl rather than
		// loadDataWithBaseURL.
		activity.onLoadMore();
		Forum.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("第11条回复"));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:insertCell("));

		// The home-page button reloads the whole HTML from page one, which again holds the other
		// user's reply.
		activity.findViewById(R.id.txt_home_page).performClick();
		Forum.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("第1条回复"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("不算"));
		// only the author: 糖糖爸爸 wrote the topic, 小雨妈妈 the first reply
		activity.findViewById(R.id.img_landlord).performClick();
		// Author-only reloads the HTML without the other user's reply.
		Forum.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("宝宝六个月"));
		assertFalse(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("不算"));
	}

	@Test
	public void favouritesSharesCopiesAndReplies() throws Exception {
		open("203");
		activity.findViewById(R.id.it_detail_collect).performClick();
		// Without a session the favourite button only opens login.
		Forum.started(shadowOf(activity), "cn.jaldator.music.User.UserLoginActivity");

		Forum.login("小雨妈妈", "123456");
		activity.findViewById(R.id.it_detail_collect).performClick();
		Forum.waitFor(() -> "添加收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// Adding the same topic a second time gives the already-kept toast.
		activity.findViewById(R.id.it_detail_collect).performClick();
		Forum.waitFor(() -> "已经收藏过了".equals(ShadowToast.getTextOfLatestToast()));
		// the favourites screen lists what the logged-in user kept
		SettingActivitySCJ favourites = Robolectric.buildActivity(SettingActivitySCJ.class).setup().get();
		android.widget.ListView kept = (android.widget.ListView) favourites.findViewById(R.id.tool_listView);
		Forum.waitFor(() -> Forum.rows(kept).contains("备孕三个月终于好孕了"));

		activity.findViewById(R.id.it_detail_share).performClick();
		Intent share = Forum.started(shadowOf(activity), "cn.jaldator.music.ShareIBActivity");
		assertTrue(share.getExtras().toString().contains("备孕三个月终于好孕了"));

		// The copy button writes the topic's share URL to the clipboard, even though the more-menu
		// was not opened first.
		activity.findViewById(R.id.img_copy_addr).performClick();
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getText().toString().endsWith("/page/share/T/203"));

		activity.findViewById(R.id.it_detail_reply).performClick();
		Intent reply = Forum.started(shadowOf(activity), BBSPostingActivity.class.getName());
		assertEquals("203", reply.getStringExtra("aid"));
	}

	@Test
	public void eventTopicsShowTheEventAndSignUp() throws Exception {
		String html = open("210");
		assertTrue(html.contains("活动时间：12月1日至12月31日"));
		// The sign-up button is shown here, for an event topic; topic 202 above keeps it GONE.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.it_detail_bm).getVisibility());
		activity.findViewById(R.id.it_detail_bm).performClick();
		Intent signup = Forum.started(shadowOf(activity), ActivityViewInfoReg.class.getName());
		assertEquals("210", signup.getStringExtra("aid"));
		assertEquals("【活动】晒出你的孕肚照", signup.getStringExtra("title"));
		ActivityViewInfoReg form = Robolectric.buildActivity(ActivityViewInfoReg.class, signup).setup().get();
		Forum.waitFor(() -> "晒孕肚照评选".equals(((TextView) form.findViewById(R.id.activity_title)).getText().toString()));
		((TextView) form.findViewById(R.id.phone)).setText("13800000066");
		((TextView) form.findViewById(R.id.bbname)).setText("晒肚妈妈");
		((TextView) form.findViewById(R.id.expected)).setText("2027-05-01");
		((TextView) form.findViewById(R.id.address)).setText("幸福路6号");
		form.findViewById(R.id.send_sys).performClick();
		Forum.waitFor(() -> "您已经成功报名，请等待通知！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void savesAPictureOfTheTopicToThePhone() throws Exception {
		// An image path is added to topic 201 in the server state before opening, so the HTML
		// holds an img right after the body text.
		TestServer.server().state.find("topics", "f_id", 201).getJSONArray("f_images").put("/files/pic.png");
		String html = open("201");
		WebView.HitTestResult hit = new WebView.HitTestResult();
		hit.setType(WebView.HitTestResult.IMAGE_TYPE);
		// Cuts out the src of the img that follows the body text. If the pattern does not match,
		// replaceAll leaves the whole HTML as the extra.
		hit.setExtra(html.replaceAll("(?s).*有经验的妈妈说说。<br/><img src=\"([^\"]*)\".*", "$1"));
		// The hit test result makes the WebView report an image under the finger, which is the
		// case the context menu is built for; menuInfo is passed as null.
		shadowOf(web).setHitTestResult(hit);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, web, null);
		assertEquals("保存到手机", menu.getItem(0).getTitle().toString());
		((MenuItemImpl) menu.getItem(0)).invoke();
		Forum.waitFor(() -> "图片已保存至：SD卡的DCIM的demoapp目录中".equals(ShadowToast.getTextOfLatestToast()));
		java.io.File[] saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/demoapp").listFiles();
		// Exactly one PNG holding data must have been written under external storage at
		// DCIM/demoapp.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
	}
}
