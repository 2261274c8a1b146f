package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;

/** Registration by phone, the terms, and the passwords: recovery by phone and change while logged in. */
@RunWith(RobolectricTestRunner.class)
public class UserRegActivityTest {

	private final UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		TestServer.start();
	}

	/** Phone, the code the server sent, then the next screen's name and password; the intent it opens. */
	private static Intent validatePhone(Intent intent, String phone) throws Exception {
		UserRegActivity screen = Robolectric.buildActivity(UserRegActivity.class, intent).setup().get();
		Screens.type(screen, R.id.edit_phone, phone);
		screen.findViewById(R.id.btn_code).performClick();
		Screens.until(() -> TestServer.server().lastSmsCode(phone) != null);
		Screens.type(screen, R.id.edit_code, "000000".equals(TestServer.server().lastSmsCode(phone)) ? "111111" : "000000");
		screen.findViewById(R.id.btn_next).performClick();
		Screens.toast("验证码错误");
		Screens.type(screen, R.id.edit_code, TestServer.server().lastSmsCode(phone));
		screen.findViewById(R.id.btn_next).performClick();
		Screens.until(() -> screen.isFinishing());
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void registersByPhoneAndIsLoggedIn() throws Exception {
		Intent next = validatePhone(new Intent(), "13912340011");
		assertEquals("13912340011", next.getStringExtra("phone"));
		UserRegAcitivityTwo two = Robolectric.buildActivity(UserRegAcitivityTwo.class, next).setup().get();
		Screens.type(two, R.id.edit_username, "新手妈妈");
		Screens.type(two, R.id.edit_password, "abc123");
		Screens.type(two, R.id.edit_repassword, "abc123");
		two.findViewById(R.id.btn_send).performClick();
		Screens.until(() -> two.isFinishing());
		assertEquals("新手妈妈", store.getString("uname"));
		assertTrue(Screens.canLogIn("新手妈妈", "abc123"));
		assertTrue(Screens.canLogIn("13912340011", "abc123"));
	}

	@Test
	public void registrationRules() throws Exception {
		UserRegActivity screen = Robolectric.buildActivity(UserRegActivity.class).setup().get();
		Screens.type(screen, R.id.edit_phone, "13800000001");
		screen.findViewById(R.id.btn_code).performClick();
		Screens.toast("抱歉！该用户已存在。");
		screen.findViewById(R.id.btn_next).performClick();
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());

		UserRegAcitivityTwo two = Robolectric.buildActivity(UserRegAcitivityTwo.class).setup().get();
		two.findViewById(R.id.btn_send).performClick();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		Screens.type(two, R.id.edit_username, "小雨妈妈");
		Screens.type(two, R.id.edit_password, "abc123");
		Screens.type(two, R.id.edit_repassword, "abc124");
		two.findViewById(R.id.btn_send).performClick();
		assertEquals("两次输入密码不同", ShadowToast.getTextOfLatestToast());
		Screens.type(two, R.id.edit_repassword, "abc123");
		two.findViewById(R.id.btn_send).performClick();
		Screens.toast("该用户名已被注册");
		assertFalse(two.isFinishing());
	}

	@Test
	public void readsTheTerms() throws Exception {
		UserRegAcitivityTwo two = Robolectric.buildActivity(UserRegAcitivityTwo.class).setup().get();
		two.findViewById(R.id.jaldator_xieyi).performClick();
		Intent intent = shadowOf(two).getNextStartedActivity();
		UserAgreement terms = Robolectric.buildActivity(UserAgreement.class, intent).setup().get();
		WebView web = (WebView) terms.findViewById(R.id.agreement_webView);
		Screens.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("协议"));
	}

	@Test
	public void recoversAForgottenPasswordByPhone() throws Exception {
		Screens.register("忘记密码妈妈", "old123", "13912340012");
		Intent recover = new Intent().putExtra("isGetPassword", "isGetPassword");
		UserRegActivity unknown = Robolectric.buildActivity(UserRegActivity.class, recover).setup().get();
		Screens.type(unknown, R.id.edit_phone, "13912349999");
		unknown.findViewById(R.id.btn_code).performClick();
		Screens.toast("该用户没有注册!");

		Intent next = validatePhone(recover, "13912340012");
		assertEquals(UserChangePassword.class.getName(), next.getComponent().getClassName());
		UserChangePassword reset = Robolectric.buildActivity(UserChangePassword.class, next).setup().get();
		assertEquals(View.GONE, reset.findViewById(R.id.edit_password).getVisibility());
		Screens.type(reset, R.id.edit_newpassword, "new123");
		Screens.type(reset, R.id.edit_repassword, "new123");
		reset.findViewById(R.id.btn_send).performClick();
		Screens.until(() -> reset.isFinishing());
		assertEquals("密码重置成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.canLogIn("忘记密码妈妈", "new123"));
		assertFalse(Screens.canLogIn("忘记密码妈妈", "old123"));
	}

	@Test
	public void changesThePasswordWhileLoggedIn() throws Exception {
		Screens.register("改密码妈妈", "old123", "13912340013");
		Screens.login("改密码妈妈", "old123");
		UserChangePassword screen = Robolectric.buildActivity(UserChangePassword.class).setup().get();
		Screens.type(screen, R.id.edit_password, "bad123");
		Screens.type(screen, R.id.edit_newpassword, "new456");
		Screens.type(screen, R.id.edit_repassword, "new456");
		screen.findViewById(R.id.btn_send).performClick();
		Screens.toast("原密码错误");
		Screens.type(screen, R.id.edit_password, "old123");
		screen.findViewById(R.id.btn_send).performClick();
		Screens.until(() -> screen.isFinishing());
		assertTrue(Screens.canLogIn("改密码妈妈", "new456"));
	}
}
