/*
 * Drives phone registration, the terms page and both password paths through their screens, with
 * the test server issuing the SMS codes and holding the accounts. The tests use helpers inherited
 * from AccountTest. validatePhone is the shared first step: it gets past the phone screen with a
 * wrong code and then the real one, and returns the intent that screen started. The registration
 * test opens that intent as the second registration screen, and the recovery test, which passes
 * the recovery extra, opens it as the reset screen. Tests that register use distinct phone
 * numbers, so their accounts do not collide.
 */
package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;

/** Registration by phone, the terms, and the passwords: recovery by phone and change while logged in. */
public class UserRegActivityTest extends AccountTest {

	/** Phone, a wrong code, then the code the server sent: the intent of the screen it goes on to. */
	private static Intent validatePhone(Intent intent, String phone) throws Exception {
		UserRegActivity screen = open(UserRegActivity.class, intent);
		type(screen, R.id.edit_phone, phone);
		click(screen, R.id.btn_code);
		// The code arrives through the server, so the test polls until one is recorded for this
		// phone before reading it.
		until(() -> TestServer.server().lastSmsCode(phone) != null);
		String code = TestServer.server().lastSmsCode(phone);
		// Picks a code that cannot match: "000000", or "111111" when the sent code happens to be
		// "000000", so the error toast is always reached.
		type(screen, R.id.edit_code, code.equals("000000") ? "111111" : "000000");
		click(screen, R.id.btn_next);
		toast("验证码错误");
		type(screen, R.id.edit_code, code);
		click(screen, R.id.btn_next);
		// The screen finishes only after a correct code, so the started intent is read after that.
		until(() -> screen.isFinishing());
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void registersByPhoneAndIsLoggedIn() throws Exception {
		UserRegAcitivityTwo two = open(UserRegAcitivityTwo.class, validatePhone(new Intent(), "13912340011"));
		type(two, R.id.edit_username, "新手妈妈");
		type(two, R.id.edit_password, "abc123");
		type(two, R.id.edit_repassword, "abc123");
		click(two, R.id.btn_send);
		until(() -> two.isFinishing());
		// The chosen name is kept locally under "uname", and the account accepts the phone number
		// with the new password.
		assertEquals("新手妈妈", store.getString("uname"));
		assertTrue(canLogIn("13912340011", "abc123"));
	}

	@Test
	public void registrationRules() throws Exception {
		UserRegActivity screen = open(UserRegActivity.class, new Intent());
		type(screen, R.id.edit_phone, "13800000001");
		click(screen, R.id.btn_code);
		// This number is already registered, so the code request is refused, and Next with an
		// empty code stops on the empty-code check.
		toast("抱歉！该用户已存在。");
		click(screen, R.id.btn_next);
		assertEquals("验证码不能为空", toast());

		// Opened without the first step's intent, the second screen still checks its fields in
		// order: an empty name, then mismatched passwords, then a name already taken, which leaves
		// the screen open.
		UserRegAcitivityTwo two = open(UserRegAcitivityTwo.class, new Intent());
		click(two, R.id.btn_send);
		assertEquals("用户名不能为空", toast());
		type(two, R.id.edit_username, "小雨妈妈");
		type(two, R.id.edit_password, "abc123");
		type(two, R.id.edit_repassword, "abc124");
		click(two, R.id.btn_send);
		assertEquals("两次输入密码不同", toast());
		type(two, R.id.edit_repassword, "abc123");
		click(two, R.id.btn_send);
		toast("该用户名已被注册");
		assertFalse(two.isFinishing());
	}

	@Test
	public void readsTheTerms() throws Exception {
		UserRegAcitivityTwo two = open(UserRegAcitivityTwo.class, new Intent());
		click(two, R.id.jaldator_xieyi);
		WebView web = (WebView) open(UserAgreement.class, shadowOf(two).getNextStartedActivity()).findViewById(R.id.agreement_webView);
		until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("协议"));
	}

	@Test
	public void recoversAForgottenPasswordByPhone() throws Exception {
		register("忘记密码妈妈", "old123", "13912340012");
		// With this extra the phone screen works in recovery mode, so an unknown number is
		// refused, where registration refuses a known one.
		Intent recover = new Intent().putExtra("isGetPassword", "isGetPassword");
		UserRegActivity unknown = open(UserRegActivity.class, recover);
		type(unknown, R.id.edit_phone, "13912349999");
		click(unknown, R.id.btn_code);
		toast("该用户没有注册!");

		UserChangePassword reset = open(UserChangePassword.class, validatePhone(recover, "13912340012"));
		// After phone verification the old-password field is hidden.
		assertEquals(View.GONE, reset.findViewById(R.id.edit_password).getVisibility());
		type(reset, R.id.edit_newpassword, "new123");
		type(reset, R.id.edit_repassword, "new123");
		click(reset, R.id.btn_send);
		until(() -> reset.isFinishing());
		assertEquals("密码重置成功！", toast());
		// Logs in by name this time, not by phone.
		assertTrue(canLogIn("忘记密码妈妈", "new123"));
	}

	@Test
	public void changesThePasswordWhileLoggedIn() throws Exception {
		register("改密码妈妈", "old123", "13912340013");
		login("改密码妈妈", "old123");
		UserChangePassword screen = open(UserChangePassword.class, new Intent());
		type(screen, R.id.edit_password, "bad123");
		type(screen, R.id.edit_newpassword, "new456");
		type(screen, R.id.edit_repassword, "new456");
		click(screen, R.id.btn_send);
		// A wrong old password is refused and the screen stays open for the retry.
		toast("原密码错误");
		type(screen, R.id.edit_password, "old123");
		click(screen, R.id.btn_send);
		until(() -> screen.isFinishing());
		assertTrue(canLogIn("改密码妈妈", "new456"));
	}
}
