/*
 * Registers a fresh user for each profile screen, drives the screen against the test server, then
 * reads back what the server stored. Each test uses its own name and phone, so the tests do not
 * collide on server data. The avatar test answers the gallery pick and the crop as two result
 * round-trips. The binding tests wait on the switch image's drawable to learn the bound state. The
 * logout test checks the emptied session and the broadcast sent.
 */
package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import cn.jaldator.music.R;
import cn.jaldator.music.index.UserIndexFragment;

/** The profile screens of a logged-in user: avatar, personal info, baby, contact, bindings, log out. */
public class UserEditActivityTest extends AccountTest {

	/**
	 * Registers and then signs in with the same fixed password, which later canLogIn checks reuse.
	 */
	private void newUser(String name, String phone) throws Exception {
		register(name, "abc123", phone);
		login(name, "abc123");
	}

	/**
	 * Polls until the image shows the given drawable resource, because the switch changes after
	 * the tap returns and a direct assertion would race.
	 */
	private static void untilSwitch(ImageView view, int drawable) throws Exception {
		until(() -> view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == drawable);
	}

	@Test
	public void uploadsACroppedAvatarFromTheGallery() throws Exception {
		newUser("头像妈妈", "13912340021");
		// the "me" tab is open behind, with the placeholder avatar the user has not yet changed
		click(open(cn.jaldator.music.MainActivity.class, new Intent()), R.id.iTView_user);
		// Waits until the "me" fragment has a view showing the new nickname, so the screen behind
		// is loaded before the edit screen opens.
		until(() -> UserIndexFragment.instance.getView() != null && "头像妈妈".equals(
				((android.widget.TextView) UserIndexFragment.instance.getView().findViewById(R.id.nick_name)).getText().toString()));
		UserEditActivity screen = open(UserEditActivity.class, new Intent());
		click(screen, R.id.button_link);
		assertEquals(UserChangeLink.class.getName(), next(screen));
		click(screen, R.id.button_headface);
		// Picks the second item of the avatar source dialog, which leads to the gallery request
		// below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity shadow = shadowOf(screen);
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		// Answers the gallery request with a content URI. The screen then starts a crop request,
		// which is answered next with a 150x150 bitmap in the data extra.
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		toast("上传成功");
		assertTrue(userInfo().getJSONObject("userinfo").getString("f_avatar").contains("/files/avatar/"));
	}

	@Test
	public void editsNicknameBabyAndContact() throws Exception {
		newUser("资料妈妈", "13912340022");
		UserChangeInfo nickname = open(UserChangeInfo.class,
				new Intent().putExtra("userinfo", new JSONObject().put("f_loginname", "资料妈妈").toString()));
		// A name of one space still gets the empty-nickname message.
		type(nickname, R.id.edit_name, " ");
		click(nickname, R.id.btn_send);
		assertEquals("昵称不能为空", toast());
		type(nickname, R.id.edit_name, "资料妈妈2");
		click(nickname, R.id.btn_send);
		until(() -> nickname.isFinishing());
		// The rename is proven by signing in under the new name with the unchanged password.
		assertTrue(canLogIn("资料妈妈2", "abc123"));

		JSONObject baby = new JSONObject().put("f_babybirth", "2027-02-03")
				.put("f_baby", new JSONObject().put("name", "").put("sex", "G").put("note", ""));
		UserChangeBBInfo babyScreen = open(UserChangeBBInfo.class, new Intent().putExtra("baby", baby.toString()));
		type(babyScreen, R.id.edit_bbname, "小豆子");
		// Moves focus to the birthday field before tapping OK. The saved baby is read back at the
		// end, where name and sex joined give 小豆子G.
		babyScreen.findViewById(R.id.edit_birthday).requestFocus();
		click(babyScreen, R.id.button_type_ok);
		click(babyScreen, R.id.btn_send);
		until(() -> babyScreen.isFinishing());

		// Seeds an all-empty stored contact, so the screen opens with empty fields and the first
		// send fails on the missing name.
		store.putJsonObject(new JSONObject().put("f_name", "").put("f_address", "").put("f_phone", "").put("f_qq", ""), "contact");
		UserChangeLink contact = open(UserChangeLink.class, new Intent());
		click(contact, R.id.btn_send);
		assertEquals("姓名不能为空", toast());
		type(contact, R.id.edit_name, "李华");
		type(contact, R.id.edit_address, "杭州市西湖区1号");
		type(contact, R.id.edit_phone, "13912340022");
		type(contact, R.id.edit_qq, "12345");
		click(contact, R.id.btn_send);
		until(() -> contact.isFinishing());

		JSONObject user = userInfo();
		JSONObject f_baby = user.getJSONObject("baby").getJSONObject("f_baby");
		assertEquals("小豆子G", f_baby.getString("name") + f_baby.getString("sex"));
		assertEquals("2027-02-03", user.getJSONObject("baby").getString("f_babybirth"));
		assertEquals("杭州市西湖区1号", user.getJSONObject("contact").getString("f_address"));
	}

	@Test
	public void bindsAndUnbindsWeibo() throws Exception {
		newUser("绑定妈妈", "13912340023");
		UserBindThreeActivity screen = open(UserBindThreeActivity.class, new Intent());
		ImageView weibo = (ImageView) screen.findViewById(R.id.img_weibo);
		untilSwitch(weibo, R.drawable.switch_close);
		// Each AllTouch toggles the binding, first closed to open and then back to closed, and
		// each change is waited for.
		screen.AllTouch(weibo);
		untilSwitch(weibo, R.drawable.switch_open);
		screen.AllTouch(weibo);
		untilSwitch(weibo, R.drawable.switch_close);
		assertEquals("解绑成功", toast());
	}

	@Test
	public void anAccountWithoutPasswordSetsOneBeforeUnbinding() throws Exception {
		// Creates and signs in an account through the third-party auto-login call, giving a bound
		// identity with no password of its own.
		keep(post("OpenAutoLogin", "openfrom", "1", "openid", "sina-np-1", "regname", "无密码妈妈"));
		UserBindThreeActivity screen = open(UserBindThreeActivity.class, new Intent());
		ImageView weibo = (ImageView) screen.findViewById(R.id.img_weibo);
		untilSwitch(weibo, R.drawable.switch_open);
		// Unbinding first asks for a new password. Entering it twice and confirming unbinds,
		// closes the dialog and makes the password usable for a normal login.
		screen.AllTouch(weibo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.newpwd)).setText("set123");
		((android.widget.EditText) dialog.findViewById(R.id.surepwd)).setText("set123");
		dialog.findViewById(R.id.sure).performClick();
		untilSwitch(weibo, R.drawable.switch_close);
		assertFalse(dialog.isShowing());
		assertTrue(canLogIn("无密码妈妈", "set123"));
	}

	@Test
	public void logsOut() throws Exception {
		newUser("退出妈妈", "13912340025");
		UserEditActivity screen = open(UserEditActivity.class, new Intent());
		click(screen, R.id.button_link);
		assertEquals(UserChangeLink.class.getName(), next(screen));
		// Logging out finishes the screen at once, empties the stored session id and sends a
		// broadcast whose msg extra is login.
		click(screen, R.id.button_logout);
		assertTrue(screen.isFinishing());
		assertEquals("", store.getString("sid"));
		assertEquals("login", shadowOf(screen.getApplication()).getBroadcastIntents().get(0).getStringExtra("msg"));
	}
}
