/*
 * Exercises the settings screen and the user screens reached from it, and checks each tap through
 * the values it writes to the local store (isWifi, isClose, isNotice, sex). The sign-in and delete
 * cases are checked through the test server's state instead. The reminder test hands the result of
 * the mode screen back to settings by hand, because both activities are built directly rather than
 * navigated. deletesOwnTopicsAndDraftsOnly seeds the server's topic and draft lists itself and
 * drives DeleteTask through its listener. It records the last callback in a one-element array that
 * the waits read.
 */
package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import cn.jaldator.TestServer;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.SexSelectAcitivity;
import cn.jaldator.music.Tools.ToolsTesting;
import cn.jaldator.music.index.UserIndexFragment;

/** Settings, reminder mode, FAQ, identity, the daily sign-in and deleting one's own things. */
public class UserSettingTest extends AccountTest {

	/**
	 * A fixed screen size and density give the layout real bounds for the onScreen check below.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void switchesWifiImagesAndLockPlayerAndClearsTheCache() throws Exception {
		UserSetting screen = open(UserSetting.class, new Intent());
		// The two controls toggle isWifi: close stores 1 and brings the open control on screen,
		// and open stores 0 again.
		click(screen, R.id.setting_WifiImgClose);
		assertEquals(1, store.getInt("isWifi"));
		assertTrue(ToolsTesting.onScreen(screen.findViewById(R.id.setting_WifiImgOpen)));
		click(screen, R.id.setting_WifiImgOpen);
		assertEquals(0, store.getInt("isWifi"));
		click(screen, R.id.setting_suoping);
		assertEquals(1, store.getInt("isClose"));
		click(screen, R.id.setting_clear);
		// The cache is cleared only once the confirmation dialog's button is pressed, after which
		// the size label reads 0KB.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_conflrm).performClick();
		toast("内存清理完毕");
		assertEquals("0KB", text(screen, R.id.setting_huancun));
	}

	@Test
	public void choosesTheReminderModeAndSettingsShowsIt() {
		UserSetting settings = open(UserSetting.class, new Intent());
		click(settings, R.id.setting_tixing);
		// Settings starts the reminder screen for a result; the test opens that intent itself and
		// hands the result back by hand two lines below.
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		UserSetting_tixing screen = open(UserSetting_tixing.class, intent);
		click(screen, R.id.never);
		assertEquals(2, store.getInt("isNotice"));
		shadowOf(settings).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("永不提醒", text(settings, R.id.setting_tixing_txt));
		// A new settings screen reads the saved mode, so its label is right without any result
		// being delivered.
		assertEquals("永不提醒", text(open(UserSetting.class, new Intent()), R.id.setting_tixing_txt));
	}

	@Test
	public void readsTheFaq() throws Exception {
		UserSetting settings = open(UserSetting.class, new Intent());
		click(settings, R.id.setting_wenti);
		WebView web = (WebView) open(UserSetting_wenti.class, shadowOf(settings).getNextStartedActivity()).findViewById(R.id.webView_info);
		until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// Only checks that the FAQ page loaded some content, more than 20 characters.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.length() > 20);
	}

	@Test
	public void choosesTheIdentityOnlyOnceChosen() {
		// Both static instances are cleared, so the identity screen runs with no main screen or
		// index fragment left over from another test.
		MainActivity.instance = null;
		UserIndexFragment.instance = null;
		SexSelectAcitivity screen = open(SexSelectAcitivity.class, new Intent());
		// Leaving before choosing is refused with a toast, and OK without a choice keeps the
		// screen open; choosing "women" stores sex "1" and closes it.
		screen.onBackPressed();
		assertEquals("请选择您的身份", toast());
		screen.AllTouch(screen.findViewById(R.id.button_ok));
		assertFalse(screen.isFinishing());
		screen.AllTouch(screen.findViewById(R.id.women));
		screen.AllTouch(screen.findViewById(R.id.button_ok));
		assertEquals("1", store.getString("sex"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void signsInOnceADay() throws Exception {
		register("签到妈妈", "abc123", "13912340031");
		login("签到妈妈", "abc123");
		UserSignInActivity screen = open(UserSignInActivity.class, new Intent());
		// A fresh account shows a sign-in count of 0, and empty content is refused.
		until(() -> "0".equals(text(screen, R.id.sign_count)));
		screen.onPostClick();
		assertEquals("签到内容不能为空", toast());
		type(screen, R.id.sign_edit, "宝宝今天很乖");
		screen.onPostClick();
		until(() -> screen.isFinishing());
		assertEquals("签到成功，积分+5", toast());
		// The server records the sign-in: isview is 0 and f_fortune is 5, matching the +5 in the
		// toast.
		JSONObject info = userInfo();
		assertEquals(0, info.getJSONObject("sign").getInt("isview"));
		assertEquals("5", info.getJSONObject("userinfo").getString("f_fortune"));
	}

	@Test
	public void deletesOwnTopicsAndDraftsOnly() throws Exception {
		login("小雨妈妈", "123456");
		// The lists are seeded while holding the lock on the server's state object.
		synchronized (TestServer.server().state) {
			// Topic 9901 and draft 501 belong to user 10001, whose deletes are expected to
			// succeed; draft 502 belongs to 10002.
			TestServer.server().state.list("topics").put(new JSONObject().put("f_id", 9901).put("f_user_id", 10001));
			TestServer.server().state.list("bbs_drafts").put(new JSONObject().put("f_id", 501).put("f_user_id", 10001))
					.put(new JSONObject().put("f_id", 502).put("f_user_id", 10002));
		}
		Activity activity = open(Activity.class, new Intent());
		// A one-element array lets the anonymous listener record the last callback for the waits.
		String[] said = new String[1];
		DeleteTask.DeleteListener listener = new DeleteTask.DeleteListener() {
			public void onSuccess(String message) { said[0] = "ok:" + message; }
			public void onError(String message) { said[0] = "error:" + message; }
		};
		new DeleteTask(activity, "topic", "9901", listener).execute();
		until(() -> "ok:删除成功".equals(said[0]));
		// A second delete of the same topic fails with no permission, and another user's draft is
		// reported as not existing.
		new DeleteTask(activity, "topic", "9901", listener).execute();
		until(() -> "error:删除失败，没有权限".equals(said[0]));
		new DeleteTask(activity, "502", true, listener).execute();
		until(() -> "error:草稿不存在".equals(said[0]));
		new DeleteTask(activity, "501", true, listener).execute();
		until(() -> "ok:删除成功".equals(said[0]));
	}
}
