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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;

/** The profile screens of a logged-in user: avatar, personal info, baby, contact, bindings, log out. */
@RunWith(RobolectricTestRunner.class)
public class UserEditActivityTest {

	private final UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		TestServer.start();
	}

	private JSONObject newUser(String name, String phone) throws Exception {
		Screens.register(name, "abc123", phone);
		return Screens.login(name, "abc123");
	}

	@Test
	public void uploadsACroppedAvatarFromTheGallery() throws Exception {
		newUser("头像妈妈", "13912340021");
		UserEditActivity screen = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		screen.findViewById(R.id.button_headface).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity shadow = shadowOf(screen);
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals(150, crop.getIntExtra("outputX", 0));
		shadow.receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		Screens.toast("上传成功");
		assertTrue(Screens.userInfo().getJSONObject("userinfo").getString("f_avatar").contains("/files/avatar/"));
	}

	@Test
	public void editsNicknameBabyAndContact() throws Exception {
		JSONObject login = newUser("资料妈妈", "13912340022");
		Intent info = new Intent().putExtra("userinfo", new JSONObject().put("f_loginname", "资料妈妈").toString());
		UserChangeInfo nickname = Robolectric.buildActivity(UserChangeInfo.class, info).setup().get();
		Screens.type(nickname, R.id.edit_name, " ");
		nickname.findViewById(R.id.btn_send).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		Screens.type(nickname, R.id.edit_name, "资料妈妈2");
		nickname.findViewById(R.id.btn_send).performClick();
		Screens.until(() -> nickname.isFinishing());
		assertEquals("资料妈妈2", store.getString("uname"));
		assertTrue(Screens.canLogIn("资料妈妈2", "abc123"));

		Intent baby = new Intent().putExtra("baby", new JSONObject().put("f_babybirth", "2027-02-03")
				.put("f_baby", new JSONObject().put("name", "").put("sex", "B").put("note", "")).toString());
		UserChangeBBInfo babyScreen = Robolectric.buildActivity(UserChangeBBInfo.class, baby).setup().get();
		Screens.type(babyScreen, R.id.edit_bbname, "小豆子");
		Screens.type(babyScreen, R.id.edit_note, "爱踢腿");
		babyScreen.findViewById(R.id.btn_send).performClick();
		Screens.until(() -> babyScreen.isFinishing());

		store.putJsonObject(new JSONObject().put("f_name", "").put("f_address", "").put("f_phone", "").put("f_qq", ""), "contact");
		UserChangeLink contact = Robolectric.buildActivity(UserChangeLink.class).setup().get();
		contact.findViewById(R.id.btn_send).performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		Screens.type(contact, R.id.edit_name, "李华");
		Screens.type(contact, R.id.edit_address, "杭州市西湖区1号");
		Screens.type(contact, R.id.edit_phone, "13912340022");
		Screens.type(contact, R.id.edit_qq, "12345");
		contact.findViewById(R.id.btn_send).performClick();
		Screens.until(() -> contact.isFinishing());

		JSONObject user = Screens.userInfo();
		assertEquals("小豆子", user.getJSONObject("baby").getJSONObject("f_baby").getString("name"));
		assertEquals("2027-02-03", user.getJSONObject("baby").getString("f_babybirth"));
		assertEquals("杭州市西湖区1号", user.getJSONObject("contact").getString("f_address"));
	}

	@Test
	public void bindsAndUnbindsWeibo() throws Exception {
		newUser("绑定妈妈", "13912340023");
		UserBindThreeActivity screen = Robolectric.buildActivity(UserBindThreeActivity.class).setup().get();
		ImageView weibo = (ImageView) screen.findViewById(R.id.img_weibo);
		Screens.until(() -> shadowOf(weibo.getDrawable()).getCreatedFromResId() == R.drawable.switch_close);
		screen.AllTouch(weibo);
		Screens.until(() -> shadowOf(weibo.getDrawable()).getCreatedFromResId() == R.drawable.switch_open);
		screen.AllTouch(weibo);
		Screens.until(() -> shadowOf(weibo.getDrawable()).getCreatedFromResId() == R.drawable.switch_close);
		assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAccountWithoutPasswordSetsOneBeforeUnbinding() throws Exception {
		Screens.keep(Screens.post("OpenAutoLogin", "openfrom", "1", "openid", "sina-np-1", "regname", "无密码妈妈"));
		UserBindThreeActivity again = Robolectric.buildActivity(UserBindThreeActivity.class).setup().get();
		ImageView weibo2 = (ImageView) again.findViewById(R.id.img_weibo);
		Screens.until(() -> shadowOf(weibo2.getDrawable()).getCreatedFromResId() == R.drawable.switch_open);
		again.AllTouch(weibo2);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.newpwd)).setText("set123");
		((android.widget.EditText) dialog.findViewById(R.id.surepwd)).setText("set123");
		dialog.findViewById(R.id.sure).performClick();
		Screens.until(() -> shadowOf(weibo2.getDrawable()).getCreatedFromResId() == R.drawable.switch_close);
		assertTrue(!dialog.isShowing());
		assertTrue(Screens.canLogIn("无密码妈妈", "set123"));
	}

	@Test
	public void logsOut() throws Exception {
		newUser("退出妈妈", "13912340025");
		UserEditActivity screen = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		screen.findViewById(R.id.button_logout).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("", store.getString("sid"));
		assertEquals("", store.getString("uid"));
		assertEquals("login", shadowOf(screen.getApplication()).getBroadcastIntents().get(0).getStringExtra("msg"));
	}
}
