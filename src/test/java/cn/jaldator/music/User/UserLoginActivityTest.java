/*
 * Drives the login screen and the third-party flows it starts, checking what lands in the user
 * store and which screen starts next. A wrong password leaves the session at none. A right one
 * stores uid and name and forwards to the screen named by the activity extra with its other
 * extras. Unknown QQ and WeChat identities go through the bind dialog, then either bind to an
 * existing account or register under a fresh name.
 */
package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;

import cn.jaldator.music.R;

/** Login by name and password, going on afterwards, third-party login with its bind and register paths. */
public class UserLoginActivityTest extends AccountTest {

	/**
	 * Opens the screen with the given intent, fills both fields and taps login. Validation or a
	 * server reply follows, so callers check the toast or wait.
	 */
	private static UserLoginActivity submit(Intent intent, String name, String password) {
		UserLoginActivity screen = open(UserLoginActivity.class, intent);
		type(screen, R.id.edit_username, name);
		type(screen, R.id.edit_password, password);
		click(screen, R.id.btn_login);
		return screen;
	}

	@Test
	public void logsInWithThePasswordAndGoesOnToTheScreenThatAsked() throws Exception {
		submit(new Intent(), "小雨妈妈", "wrong123");
		toast("用户名或密码错误");
		// The failed attempt leaves the stored session id at none.
		assertEquals("none", store.getString("sid"));

		// The activity extra names the screen to continue to, and the cid extra must reach it
		// unchanged.
		Intent intent = new Intent().putExtra("activity", UserSystemMsgListActivity.class.getName()).putExtra("cid", "2");
		UserLoginActivity screen = submit(intent, "小雨妈妈", "123456");
		until(() -> screen.isFinishing());
		assertEquals("10001", store.getString("uid"));
		assertEquals("小雨妈妈", store.getString("uname"));
		Intent nextIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserSystemMsgListActivity.class.getName(), nextIntent.getComponent().getClassName());
		assertEquals("2", nextIntent.getStringExtra("cid"));
	}

	@Test
	public void emptyOrShortFieldsGetTheirMessage() {
		submit(new Intent(), "", "123456");
		assertEquals("用户名不能为空", toast());
		submit(new Intent(), "小雨妈妈", "");
		assertEquals("密码不能为空", toast());
		// Five characters is one below the six-character minimum.
		submit(new Intent(), "小雨妈妈", "12345");
		assertEquals("密码不能少于6个字符", toast());
	}

	/** The QQ identity of stubs/data/oauth.properties is new: bind it to an existing account. */
	@Test
	public void firstQQLoginOffersBindingAndBindsToAnAccount() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class,
				new Intent().putExtra("activity", UserSystemMsgListActivity.class.getName()));
		click(login, R.id.btn_login_qq);
		// The QQ login answers asynchronously, so the test waits until the bind dialog screen has
		// been started.
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent dialogIntent = shadowOf(login).getNextStartedActivity();
		assertEquals("qq-10001", dialogIntent.getStringExtra("openid"));
		UserBindDialogActivity dialog = open(UserBindDialogActivity.class, dialogIntent);
		dialog.AllTouch(dialog.findViewById(R.id.tv_bindnow));

		UserBindActivity bind = open(UserBindActivity.class, shadowOf(dialog).getNextStartedActivity());
		type(bind, R.id.edit_username, "糖糖爸爸");
		click(bind, R.id.btn_login);
		assertEquals("密码不能为空", toast());
		type(bind, R.id.edit_password, "654321");
		click(bind, R.id.btn_login);
		until(() -> bind.isFinishing());
		assertEquals("10002", store.getString("uid"));
		// Once the bind finishes, the first login screen forwards to the screen it was asked for
		// and finishes as well.
		assertEquals(UserSystemMsgListActivity.class.getName(), next(login));
		assertTrue(login.isFinishing());

		// With uid emptied, a login screen opened with the QQ extra signs in through the now-bound
		// identity by itself and restores uid 10002.
		store.putString("", "uid");
		UserLoginActivity again = open(UserLoginActivity.class, new Intent().putExtra("QQ", "xx"));
		until(() -> again.isFinishing());
		assertEquals("10002", store.getString("uid"));
	}

	/** The WeChat identity is new and its nickname taken: registering it asks for another name. */
	@Test
	public void registeringAThirdPartyIdentityAsksANewNameWhenTaken() throws Exception {
		UserLoginActivity login = open(UserLoginActivity.class, new Intent());
		click(login, R.id.btn_login_weixin);
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		UserBindDialogActivity dialog = open(UserBindDialogActivity.class, shadowOf(login).getNextStartedActivity());
		dialog.AllTouch(dialog.findViewById(R.id.tv_regisnow));
		until(() -> dialog.isFinishing());

		UserRegNameActivity name = open(UserRegNameActivity.class, shadowOf(dialog).getNextStartedActivity());
		type(name, R.id.edit_username, "小雨妈妈");
		click(name, R.id.btn_send);
		toast("对不起该用户名已经存在，请重新输入");
		type(name, R.id.edit_username, "微信新妈妈");
		click(name, R.id.btn_send);
		until(() -> name.isFinishing());
		assertEquals("微信新妈妈", store.getString("uname"));
		assertTrue(Integer.parseInt(store.getString("uid")) > 10002);
	}
}
