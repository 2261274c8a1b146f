package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.SexSelectAcitivity;
import cn.jaldator.music.index.UserIndexFragment;

/** Settings, reminder mode, FAQ, identity, the daily sign-in and deleting one's own things. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {

	private final UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void switchesWifiImagesAndLockPlayerAndClearsTheCache() throws Exception {
		UserSetting screen = Robolectric.buildActivity(UserSetting.class).setup().get();
		screen.findViewById(R.id.setting_WifiImgClose).performClick();
		assertEquals(1, store.getInt("isWifi"));
		screen.findViewById(R.id.setting_WifiImgOpen).performClick();
		assertEquals(0, store.getInt("isWifi"));
		screen.findViewById(R.id.setting_suoping).performClick();
		assertEquals(1, store.getInt("isClose"));
		screen.findViewById(R.id.setting_clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_conflrm).performClick();
		Screens.toast("内存清理完毕");
		assertEquals("0KB", ((TextView) screen.findViewById(R.id.setting_huancun)).getText().toString());
	}

	@Test
	public void choosesTheReminderModeAndSettingsShowsIt() {
		UserSetting settings = Robolectric.buildActivity(UserSetting.class).setup().get();
		settings.findViewById(R.id.setting_tixing).performClick();
		Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
		UserSetting_tixing screen = Robolectric.buildActivity(UserSetting_tixing.class, open).setup().get();
		screen.findViewById(R.id.never).performClick();
		assertEquals(2, store.getInt("isNotice"));
		assertEquals(UserSetting.requestCodeTixing, shadowOf(screen).getResultCode());
		shadowOf(settings).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("永不提醒", ((TextView) settings.findViewById(R.id.setting_tixing_txt)).getText().toString());
		UserSetting again = Robolectric.buildActivity(UserSetting.class).setup().get();
		assertEquals("永不提醒", ((TextView) again.findViewById(R.id.setting_tixing_txt)).getText().toString());
	}

	@Test
	public void readsTheFaq() throws Exception {
		UserSetting settings = Robolectric.buildActivity(UserSetting.class).setup().get();
		settings.findViewById(R.id.setting_wenti).performClick();
		UserSetting_wenti faq = Robolectric.buildActivity(UserSetting_wenti.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		WebView web = (WebView) faq.findViewById(R.id.webView_info);
		Screens.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.length() > 20);
	}

	@Test
	public void choosesTheIdentityOnlyOnceChosen() {
		MainActivity.instance = null;
		UserIndexFragment.instance = null;
		SexSelectAcitivity screen = Robolectric.buildActivity(SexSelectAcitivity.class).setup().get();
		screen.onBackPressed();
		assertEquals("请选择您的身份", ShadowToast.getTextOfLatestToast());
		screen.AllTouch(screen.findViewById(R.id.button_ok));
		assertTrue(!screen.isFinishing());
		screen.AllTouch(screen.findViewById(R.id.women));
		screen.AllTouch(screen.findViewById(R.id.button_ok));
		assertEquals("1", store.getString("sex"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void signsInOnceADay() throws Exception {
		Screens.register("签到妈妈", "abc123", "13912340031");
		Screens.login("签到妈妈", "abc123");
		UserSignInActivity screen = Robolectric.buildActivity(UserSignInActivity.class).setup().get();
		Screens.until(() -> "0".equals(((TextView) screen.findViewById(R.id.sign_count)).getText().toString()));
		screen.onPostClick();
		assertEquals("签到内容不能为空", ShadowToast.getTextOfLatestToast());
		Screens.type(screen, R.id.sign_edit, "宝宝今天很乖");
		screen.onPostClick();
		Screens.until(() -> screen.isFinishing());
		assertEquals("签到成功，积分+5", ShadowToast.getTextOfLatestToast());
		JSONObject info = Screens.userInfo();
		assertEquals(0, info.getJSONObject("sign").getInt("isview"));
		assertEquals("5", info.getJSONObject("userinfo").getString("f_fortune"));
	}

	@Test
	public void deletesOwnTopicsAndDraftsOnly() throws Exception {
		JSONObject login = Screens.login("小雨妈妈", "123456");
		synchronized (TestServer.server().state) {
			TestServer.server().state.list("topics").put(new JSONObject().put("f_id", 9901).put("f_user_id", 10001));
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] said = new String[1];
		DeleteTask.DeleteListener listener = new DeleteTask.DeleteListener() {
			public void onSuccess(String message) { said[0] = "ok:" + message; }
			public void onError(String message) { said[0] = "error:" + message; }
		};
		new DeleteTask(activity, "topic", "9901", listener).execute();
		Screens.until(() -> "ok:删除成功".equals(said[0]));
		new DeleteTask(activity, "topic", "9901", listener).execute();
		Screens.until(() -> "error:内容不存在或已删除".equals(said[0]));
		new DeleteTask(activity, "502", true, listener).execute();
		Screens.until(() -> "error:只能删除自己的内容".equals(said[0]));
		new DeleteTask(activity, "501", true, listener).execute();
		Screens.until(() -> "ok:删除成功".equals(said[0]));
	}
}
