package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;

/** Logging in by name and password, going on afterwards, and the third-party login with its bind and register paths. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	private final UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		TestServer.start();
	}

	private static UserLoginActivity submit(Intent intent, String name, String password) {
		UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
		Screens.type(screen, R.id.edit_username, name);
		Screens.type(screen, R.id.edit_password, password);
		screen.findViewById(R.id.btn_login).performClick();
		return screen;
	}

	@Test
	public void logsInWithThePasswordAndGoesOnToTheScreenThatAsked() throws Exception {
		submit(new Intent(), "小雨妈妈", "wrong123");
		Screens.toast("用户名或密码错误");
		assertTrue(store.getString("sid").equals("none"));

		Intent intent = new Intent().putExtra("activity", "cn.jaldator.music.User.UserSystemMsgListActivity")
				.putExtra("cid", "2");
		UserLoginActivity screen = submit(intent, "小雨妈妈", "123456");
		Screens.until(() -> screen.isFinishing());
		assertEquals("10001", store.getString("uid"));
		assertEquals("小雨妈妈", store.getString("uname"));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserSystemMsgListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("cid"));
	}

	@Test
	public void emptyOrShortFieldsGetTheirMessage() {
		submit(new Intent(), "", "123456");
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		submit(new Intent(), "小雨妈妈", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		submit(new Intent(), "小雨妈妈", "12345");
		assertEquals("密码不能少于6个字符", ShadowToast.getTextOfLatestToast());
	}

	/** The QQ identity of oauth.properties is new to the server: bind it to an existing account. */
	@Test
	public void firstQQLoginOffersBindingAndBindsToAnAccount() throws Exception {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login_qq).performClick();
		Screens.until(() -> login.isFinishing());
		Intent dialogIntent = shadowOf(login).getNextStartedActivity();
		assertEquals(UserBindDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
		assertEquals("qq-10001", dialogIntent.getStringExtra("openid"));

		UserBindDialogActivity dialog = Robolectric.buildActivity(UserBindDialogActivity.class, dialogIntent).setup().get();
		dialog.AllTouch(dialog.findViewById(R.id.tv_bindnow));
		Intent bindIntent = shadowOf(dialog).getNextStartedActivity();
		UserBindActivity bind = Robolectric.buildActivity(UserBindActivity.class, bindIntent).setup().get();
		Screens.type(bind, R.id.edit_username, "糖糖爸爸");
		Screens.type(bind, R.id.edit_password, "");
		bind.findViewById(R.id.btn_login).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		Screens.type(bind, R.id.edit_password, "654321");
		bind.findViewById(R.id.btn_login).performClick();
		Screens.until(() -> bind.isFinishing());
		assertEquals("10002", store.getString("uid"));

		// Bound now: the same QQ login goes straight in.
		store.putString("", "uid");
		UserLoginActivity again = Robolectric.buildActivity(UserLoginActivity.class, new Intent().putExtra("QQ", "xx")).setup().get();
		Screens.until(() -> again.isFinishing());
		assertEquals("10002", store.getString("uid"));
	}

	/** The WeChat identity is new and its nickname taken: registering it asks for another name. */
	@Test
	public void registeringAThirdPartyIdentityAsksANewNameWhenTaken() throws Exception {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login_weixin).performClick();
		Screens.until(() -> login.isFinishing());
		Intent dialogIntent = shadowOf(login).getNextStartedActivity();
		UserBindDialogActivity dialog = Robolectric.buildActivity(UserBindDialogActivity.class, dialogIntent).setup().get();
		dialog.AllTouch(dialog.findViewById(R.id.tv_regisnow));
		Screens.until(() -> dialog.isFinishing());
		Intent nameIntent = shadowOf(dialog).getNextStartedActivity();
		assertEquals(UserRegNameActivity.class.getName(), nameIntent.getComponent().getClassName());

		UserRegNameActivity name = Robolectric.buildActivity(UserRegNameActivity.class, nameIntent).setup().get();
		Screens.type(name, R.id.edit_username, "小雨妈妈");
		name.findViewById(R.id.btn_send).performClick();
		Screens.toast("对不起该用户名已经存在，请重新输入");
		Screens.type(name, R.id.edit_username, "微信新妈妈");
		name.findViewById(R.id.btn_send).performClick();
		Screens.until(() -> name.isFinishing());
		assertEquals("微信新妈妈", store.getString("uname"));
		assertTrue(Integer.parseInt(store.getString("uid")) > 10002);
	}
}
