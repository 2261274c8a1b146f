/*
 * Tests the gift box screens against the test server, with a UserDataStore made for each test.
 * GiftActivity lists the winners, shows the box text and, on its first tab, loads the details into
 * a web view. GetIboxActivity is the application form: it sends a signed-out user to login, and
 * otherwise checks its fields in order, takes a photo from a picker result and posts the
 * application. A submitted application then shows on GiftActivity as the user's own, and can be
 * reopened for change, with the change reaching the server's stored row.
 */
package cn.jaldator.music.Ibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;
import cn.jaldator.music.Tools.ToolsTesting;
import cn.jaldator.music.User.UserLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class GiftBoxTest {

	private UserDataStore store;

	@Before
	public void setUp() {
		TestServer.start();
		store = new UserDataStore(RuntimeEnvironment.getApplication());
	}

	@Test
	public void campaignShowsWinnersBoxTextAndDetails() throws Exception {
		final GiftActivity activity = Robolectric.buildActivity(GiftActivity.class, new Intent().putExtra("adv", "adv")).setup().get();
		final ListView winners = (ListView) activity.findViewById(R.id.gift_lv);
		// Waits until the adapter exists and holds at least two winners.
		UiWait.until(() -> winners.getAdapter() != null && winners.getAdapter().getCount() >= 2);
		// The first row's StringPair holds the winner's name first.
		assertEquals("小雨妈妈", ((StringPair) winners.getAdapter().getItem(0)).getFirst());
		assertTrue(((TextView) activity.findViewById(R.id.box_content)).getText().toString().contains("孕育礼盒"));

		activity.topRb1.performClick();
		final WebView web = (WebView) activity.findViewById(R.id.activity_webView_info);
		UiWait.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("礼盒详情"));

	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void onAPhoneTheWinnersHaveRoomAndEachTabOpensItsOwnPane() throws Exception {
		final GiftActivity gift = Robolectric.buildActivity(GiftActivity.class, new Intent().putExtra("adv", "adv")).setup().get();
		final ListView winners = (ListView) gift.findViewById(R.id.gift_lv);
		UiWait.until(() -> winners.getAdapter() != null && winners.getAdapter().getCount() >= 2);
		// 100 ms of looper time lets layout run, so child counts and sizes are real.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// Two children mean both winners are laid out, not cut to one.
		assertEquals(2, winners.getChildCount());
		assertTrue(ToolsTesting.onScreen(winners));
		assertEquals(android.view.View.GONE, gift.findViewById(R.id.my_activity_lay).getVisibility());

		gift.topRb1.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals(android.view.View.GONE, gift.findViewById(R.id.ibox_lay).getVisibility());
		// The web pane must take more than half the window once the box pane is gone.
		assertTrue(gift.findViewById(R.id.wv_rl).getHeight() > gift.getWindow().getDecorView().getHeight() / 2);
	}

	@Test
	public void anApplicationMadeShowsAsTheUsersOwn() throws Exception {
		UiWait.login(10001);
		// Codes 3 and 301 are stored before either screen opens. The address comes back below as
		// "广东 广州" followed by the street.
		store.putInt(3, "province");
		store.putInt(301, "city");
		final GiftActivity gift = Robolectric.buildActivity(GiftActivity.class, new Intent().putExtra("adv", "adv")).setup().get();
		final GetIboxActivity form = Robolectric.buildActivity(GetIboxActivity.class).setup().get();
		form.nameEdit.setText("小雨");
		// The form checks the phone number before the address and the photo, so with only the name
		// set the phone message shows.
		clickSubmit(form);
		assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
		form.telEdit.setText("13800000001");
		form.addressEdit.setText("阳光路1号");
		clickSubmit(form);
		assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());

		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "belly.jpg");
		// A three-byte file serves as the chosen photo; its URI comes back as the picker's result.
		new FileOutputStream(photo).write(new byte[] { 1, 2, 3 });
		form.picText.performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		clickSubmit(form);
		// The form finishes once the application is sent.
		UiWait.until(form::isFinishing);

		// 照片传完的广播让"我的申请"刷新
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		final EditText name = (EditText) gift.findViewById(R.id.gt_user_name);
		UiWait.until(() -> "小雨".equals(name.getText().toString()));
		assertEquals("审核中", ((TextView) gift.findViewById(R.id.gt_user_shen)).getText().toString());
		assertEquals("广东 广州 阳光路1号", ((TextView) gift.findViewById(R.id.gt_user_real_add)).getText().toString());

		gift.findViewById(R.id.modify_info_btn).performClick();
		Intent modify = shadowOf(gift).getNextStartedActivity();
		// The change intent carries the stored fields as strings, so province 3 becomes "3".
		assertEquals("INFO", modify.getStringExtra("UPDATEINFO"));
		assertEquals("阳光路1号", modify.getStringExtra("ADD"));
		assertEquals("3", modify.getStringExtra("province"));
		ActivityController<GetIboxActivity> editing = Robolectric.buildActivity(GetIboxActivity.class, modify).setup();
		GetIboxActivity change = editing.get();
		assertEquals("小雨", change.nameEdit.getText().toString());
		// 在城市页改选同省的深圳后回到表单
		store.putInt(302, "city");
		// After pause and resume, the form uses city 302 from the store, as the server row checked
		// below shows.
		editing.pause().resume();
		change.addressEdit.setText("阳光路2号");
		clickSubmit(change);
		UiWait.until(change::isFinishing);
		// The server's iboxapplies row for user 10001 must hold the new address and city.
		assertEquals("阳光路2号", TestServer.server().state.find("iboxapplies", "f_user_id", 10001).getString("f_address"));
		assertEquals("302", TestServer.server().state.find("iboxapplies", "f_user_id", 10001).getString("f_city"));
	}

	/**
	 * Looks only among the direct children of the name field's parent and clicks each button whose
	 * text is the submit label. If none matches, nothing is clicked.
	 */
	private static void clickSubmit(GetIboxActivity form) {
		android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) form.nameEdit.getParent());
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof android.widget.Button && "提交申请".equals(((TextView) root.getChildAt(i)).getText().toString())) {
				root.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void applyingNeedsLoginFirst() {
		GetIboxActivity form = Robolectric.buildActivity(GetIboxActivity.class).setup().get();
		Intent login = shadowOf(form).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("IBOX", login.getStringExtra("GETIBOX"));
		// The form closes itself after sending the user to login.
		assertTrue(form.isFinishing());
	}

	@Test
	public void moreChancesPageShowsTheUsersCount() throws Exception {
		UiWait.login(10002);
		GetMoreOppActivity activity = Robolectric.buildActivity(GetMoreOppActivity.class).setup().get();
		final WebView web = firstWeb(activity.getWindow().getDecorView());
		UiWait.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// The page for user 10002 states that user's count of chances.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("2次抽选机会"));
	}

	/**
	 * Searches depth-first with children in order, and returns the first web view found or null.
	 */
	private static WebView firstWeb(android.view.View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				WebView found = firstWeb(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
