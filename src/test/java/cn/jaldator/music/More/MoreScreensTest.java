/*
 * Tests of the More screens, each built on its own against the TestServer: the reminder time, the
 * sleep timer, search, recommended apps, tools, feedback, and the about, hotline and nurse pages.
 * Results are checked in the views, in the intents the screens start, or in the server's stored
 * rows. firstRow lays a list out and reads the first row that has a given view. search types a
 * word and clicks the search button.
 */
package cn.jaldator.music.More;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;
import cn.jaldator.service.OffService;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

	private UserDataStore store;

	@Before
	public void setUp() {
		TestServer.start();
		store = new UserDataStore(RuntimeEnvironment.getApplication());
	}


	@Test
	public void reminderTimeIsSavedAndShownAgain() throws Exception {
		// The userId is sent as the token, and the saved crontab row is looked up by it.
		store.putString("dev-tx", "userId");
		final MoreTXActivity activity = Robolectric.buildActivity(MoreTXActivity.class).setup().get();
		final TextView report = (TextView) activity.findViewById(R.id.textView_report);
		final TextView time = (TextView) activity.findViewById(R.id.textView_time);
		// The time loads as 21:00 with no repeat set.
		UiWait.until(() -> time.getText().toString().equals("21:00"));
		assertEquals("不重复", report.getText().toString());

		report.performClick();
		activity.findViewById(R.id.button_type_ok).performClick();
		// Confirming the picker without moving the wheel keeps 不重复.
		assertEquals("不重复", report.getText().toString());
		report.performClick();
		((WheelView) activity.findViewById(R.id.wheelView)).setCurrentItem(2);
		activity.findViewById(R.id.button_type_ok).performClick();
		activity.findViewById(R.id.button_send).performClick();
		// Sending finishes the screen once it has saved.
		UiWait.until(activity::isFinishing);

		JSONObject saved = TestServer.server().state.find("crontabs", "token", "dev-tx");
		assertEquals("2", saved.getString("f_cycle"));
		MoreTXActivity again = Robolectric.buildActivity(MoreTXActivity.class).setup().get();
		final TextView report2 = (TextView) again.findViewById(R.id.textView_report);
		UiWait.until(() -> report2.getText().toString().equals("周末"));
	}

	@Test
	public void sleepTimerStartsAndCancels() {
		// The service must exist so that OffService.instance is set when the switch is clicked.
		Robolectric.setupService(OffService.class);
		MoreOffActivity activity = Robolectric.buildActivity(MoreOffActivity.class).setup().get();
		activity.findViewById(R.id.textView_time).performClick();
		((WheelView) activity.findViewById(R.id.wheelView)).setCurrentItem(2);
		// Wheel item 2 is 20 minutes, so the timer starts with 20 × 60 = 1200 s left.
		activity.findViewById(R.id.button_type_ok).performClick();
		assertEquals("20分钟", ((TextView) activity.findViewById(R.id.textView_time)).getText().toString());
		activity.findViewById(R.id.checkBox_switch).performClick();
		assertTrue(OffService.instance.timerRunning);
		assertEquals(20 * 60, OffService.instance.getRemainingTime());
		activity.findViewById(R.id.checkBox_switch).performClick();
		assertFalse(OffService.instance.timerRunning);

		// A fresh screen where nothing is picked starts the timer with 10 minutes left.
		MoreOffActivity fresh = Robolectric.buildActivity(MoreOffActivity.class).setup().get();
		fresh.findViewById(R.id.checkBox_switch).performClick();
		assertEquals(10 * 60, OffService.instance.getRemainingTime());
	}

	/** The text of view id in the first laid-out row that has it, or "". */
	private static String firstRow(ListView list, int id) {
		// Without a measure and a fixed layout the ListView has no child rows to search.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			android.view.View view = list.getChildAt(i).findViewById(id);
			if (view != null) {
				return ((TextView) view).getText().toString();
			}
		}
		// Returning an empty string while nothing is loaded keeps the polling checks false instead
		// of throwing.
		return "";
	}

	private static void search(MoreSearchActivity activity, String word) {
		EditText edit = (EditText) activity.findViewById(R.id.search_editText);
		edit.setText(word);
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches text that contains the word, ignoring case, so the instanceof
		// check limits the clicks to Button views.
		activity.getWindow().getDecorView().findViewsWithText(found, "搜索", View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button) {
				view.performClick();
			}
		}
	}

	@Test
	public void searchFindsArticlesSongsAndTopicsAndOpensThem() throws Exception {
		final MoreSearchActivity activity = Robolectric.buildActivity(MoreSearchActivity.class,
				new Intent().putExtra("CODE", 0)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.search_xlistView);
		search(activity, "孕吐");
		UiWait.until(() -> firstRow(list, R.id.knowledge_title).contains("孕吐"));

		// Switching to the music category changes the list's rows to songs, read through
		// music_name.
		activity.findViewById(R.id.search_yinyue).performClick();
		search(activity, "摇篮曲");
		UiWait.until(() -> firstRow(list, R.id.music_name).startsWith("摇篮曲"));

		activity.findViewById(R.id.search_shequ).performClick();
		search(activity, "产检");
		UiWait.until(() -> firstRow(list, R.id.knowledge_title).contains("产检"));
		// Clicks the first laid-out row that has a title, using the child index as the position.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.knowledge_title) != null) {
				list.performItemClick(list.getChildAt(i), i, i);
				break;
			}
		}
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("cn.jaldator.music.BBS.BBSWebInfoActivity", opened.getComponent().getClassName());
	}

	@Test
	public void searchNeedsAKeyword() {
		MoreSearchActivity activity = Robolectric.buildActivity(MoreSearchActivity.class).setup().get();
		search(activity, "");
		assertEquals("请先输入内容", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recommendedAppsListAndOpen() throws Exception {
		MoreAPPActivity activity = Robolectric.buildActivity(MoreAPPActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.tool_listView);
		// Exactly two apps are expected.
		UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString().endsWith("/page/app/1302"));
		// the browser opens the app's page
		assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(opened.getDataString()).openConnection()).getResponseCode());
	}

	@Test
	public void toolsListServerToolsThenCalculators() throws Exception {
		MoreToolActivity activity = Robolectric.buildActivity(MoreToolActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.tool_listView);
		// Six rows are expected in all.
		UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		// Row 5 opens the web tool page at tie.htm; row 0 opens a ToolActivity class.
		list.performItemClick(null, 5, 5);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("cn.jaldator.music.Tools.ToolWebActivity", opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("url").endsWith("tie.htm"));
		list.performItemClick(null, 0, 0);
		assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().startsWith("cn.jaldator.music.Tools.ToolActivity"));
		// the second server tool is the one its row names
		assertEquals("胎儿血型计算", ((cn.jaldator.model.ToolItem) list.getAdapter().getItem(1)).getTitle());
		list.performItemClick(null, 1, 1);
		// Row 1 opens ToolActivityXX, and its item title is checked first so that the row and the
		// screen match.
		assertEquals("cn.jaldator.music.Tools.ToolActivityXX", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackIsSentAndAnswered() throws Exception {
		SettingActivityFanKui activity = Robolectric.buildActivity(SettingActivityFanKui.class).setup().get();
		((EditText) activity.findViewById(R.id.email_text)).setText("mama@example.com");
		activity.findViewById(R.id.top_post).performClick();
		// With an email but no feedback text, the first check to fail is the empty content.
		assertEquals("反馈不能为空", UiWait.dialogMessage());
		((EditText) activity.findViewById(R.id.email_text)).setText("mama");
		activity.findViewById(R.id.top_post).performClick();
		// An address without @ and a domain is rejected.
		assertEquals("请输入正确的邮箱地址", UiWait.dialogMessage());

		((EditText) activity.findViewById(R.id.email_text)).setText("mama@example.com");
		((EditText) activity.findViewById(R.id.fankui_text)).setText("希望增加更多胎教音乐");
		activity.findViewById(R.id.top_post).performClick();
		UiWait.until(() -> "感谢您的反馈，我们会尽快处理".equals(UiWait.dialogMessage()));
		// The server stores the feedback under the sender's email.
		assertEquals("希望增加更多胎教音乐", TestServer.server().state.find("suggestions", "mail", "mama@example.com").getString("content"));
	}

	@Test
	public void aboutHotlineAndNursePagesLoad() throws Exception {
		SettingActivityAbout about = Robolectric.buildActivity(SettingActivityAbout.class).setup().get();
		final WebView aboutView = (WebView) about.findViewById(R.id.webView_info);
		// String.valueOf turns a missing load into the text "null", so the check stays false until
		// the page data arrives.
		UiWait.until(() -> String.valueOf(shadowOf(aboutView).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(aboutView).getLastLoadDataWithBaseURL().data).contains("关于我们"));

		SettingActivityPhone phone = Robolectric.buildActivity(SettingActivityPhone.class).setup().get();
		// TestServer.start() returns the server's base address; the hotline page loads a URL under
		// it.
		assertEquals(TestServer.start() + "/muying/ys/phone", shadowOf((WebView) phone.findViewById(R.id.webView_info)).getLastLoadedUrl());
		// The stored nurse name becomes the nurse page's title.
		store.putString("金牌月嫂", "yuesaoname");
		SettingActivityYsfw ysfw = Robolectric.buildActivity(SettingActivityYsfw.class).setup().get();
		assertEquals("金牌月嫂", ((TextView) ysfw.findViewById(R.id.album_title)).getText().toString());
		assertEquals(TestServer.start() + "/muying/ys/", shadowOf((WebView) ysfw.findViewById(R.id.webView_info)).getLastLoadedUrl());
	}
}
