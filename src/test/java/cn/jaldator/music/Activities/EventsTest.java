/*
 * Exercises the events screens, with TestServer started before each test. ActivityView lists
 * events under a banner, ActivityViewInfo shows one event with sign-up, share and favourite
 * buttons, and ActivityViewInfoReg is the sign-up form. Loads finish after the actions that start
 * them, so UiWait.until polls for the expected state before each assertion. What the server kept,
 * such as sign-ups and the last SMS code sent, is read back through TestServer.server().
 */
package cn.jaldator.music.Activities;

import static cn.jaldator.music.Tools.ToolsTesting.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.ActCity.ActivityView;
import cn.jaldator.music.More.SettingActivitySCJ;
import cn.jaldator.music.R;
import cn.jaldator.music.ShareIBActivity;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void eventsListWithBannerOpensAnEvent() throws Exception {
		ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.activity_listView);
		final android.widget.ViewFlipper banner = (android.widget.ViewFlipper) activity.findViewById(R.id.adv_flipper);
		// Waits for four list rows and four banner pages before tapping.
		UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4 && banner.getChildCount() == 4);
		// A tap at position 1 opens the event with aid 802.
		list.performItemClick(null, 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityViewInfo.class.getName(), opened.getComponent().getClassName());
		assertEquals("802", opened.getStringExtra("aid"));

		// a load that fails keeps the rows kept from the last one
		String server = System.getProperty("jaldator.server");
		// Points jaldator.server at a port where nothing is expected to answer, so the second
		// screen's load fails; the finally block restores the old value for later tests.
		System.setProperty("jaldator.server", "http://127.0.0.1:1");
		try {
			final ActivityView again = Robolectric.buildActivity(ActivityView.class).setup().get();
			// Reads the screen's private listTask field and polls until that AsyncTask is
			// FINISHED, so the failed load has fully run before the rows are counted.
			UiWait.until(() -> ReflectionHelpers.<android.os.AsyncTask<?, ?, ?>>getField(again, "listTask").getStatus() == android.os.AsyncTask.Status.FINISHED);
			assertEquals(4, ((ListView) again.findViewById(R.id.activity_listView)).getAdapter().getCount());
		} finally {
			System.setProperty("jaldator.server", server);
		}
	}

	@Test
	public void eventIsReadSharedAndKeptInFavourites() throws Exception {
		// logged out: kept under the device's push registration id
		final ActivityViewInfo activity = Robolectric.buildActivity(ActivityViewInfo.class,
				new Intent().putExtra("aid", "801").putExtra("title", "晒出你的孕肚照")).setup().get();
		final WebView web = (WebView) activity.findViewById(R.id.webView_info);
		UiWait.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// The event body arrives through loadDataWithBaseURL, so the shadow's last such call holds
		// the page text checked here.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("孕肚照片"));

		activity.findViewById(R.id.button_bm).performClick();
		Intent signUp = shadowOf(activity).getNextStartedActivity();
		// Sign-up opens the form for the same aid.
		assertEquals(ActivityViewInfoReg.class.getName(), signUp.getComponent().getClassName());
		assertEquals("801", signUp.getStringExtra("aid"));

		activity.findViewById(R.id.button_go_more_share).performClick();
		final Intent[] share = new Intent[1];
		// The share intent is started only later, so the poll stores it in a one-slot array, which
		// the lambda may fill because the array reference itself does not change.
		UiWait.until(() -> (share[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(ShareIBActivity.class.getName(), share[0].getComponent().getClassName());
		assertTrue(share[0].getStringExtra("url").endsWith("/page/share/F/801"));

		activity.findViewById(R.id.button_go_more_sc).performClick();
		// Favouring shows a success toast; a new favourites screen then lists the event by its
		// title, and a tap on it opens ActivityViewInfo again.
		UiWait.until(() -> "添加收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		SettingActivitySCJ favourites = Robolectric.buildActivity(SettingActivitySCJ.class).setup().get();
		final ListView list = (ListView) favourites.findViewById(R.id.tool_listView);
		UiWait.until(() -> list.getAdapter().getCount() == 1);
		assertEquals("晒出你的孕肚照", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertEquals(ActivityViewInfo.class.getName(), shadowOf(favourites).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpWithSmsCodeIsKept() throws Exception {
		final ActivityViewInfoReg activity = Robolectric.buildActivity(ActivityViewInfoReg.class,
				new Intent().putExtra("aid", "801").putExtra("title", "晒出你的孕肚照").putExtra("f_is_address", "1")).setup().get();
		final TextView title = (TextView) activity.findViewById(R.id.activity_title);
		UiWait.until(() -> title.getText().toString().equals("晒出你的孕肚照"));
		activity.findViewById(R.id.send_sys).performClick();
		// With the phone empty, pressing send stops at the empty-phone toast.
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.phone)).setText("13800000055");
		((EditText) activity.findViewById(R.id.bbname)).setText("乐乐妈");
		((EditText) activity.findViewById(R.id.expected)).setText("2027-04-01");
		((EditText) activity.findViewById(R.id.address)).setText("花园路2号");
		activity.findViewById(R.id.send_sys).performClick();
		// Every field but bbSex is filled, so the form now stops at the bbSex check.
		assertEquals("宝宝性别不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.bbSex)).setText("男");
		activity.findViewById(R.id.send_sys).performClick();
		final EditText code = (EditText) activity.findViewById(R.id.code);
		// With the form complete, the first press asks for a code, and the code field becoming
		// visible marks that.
		UiWait.until(() -> code.getVisibility() == View.VISIBLE);
		// The code typed is the last one the server recorded for that phone; the next press
		// submits it.
		code.setText(TestServer.server().lastSmsCode("13800000055"));
		activity.findViewById(R.id.send_sys).performClick();
		UiWait.until(() -> "手机认证和活动报名成功!".equals(ShadowToast.getTextOfLatestToast()));

		// The server keeps the sign-up under the phone, with event id 801 as a number and the
		// address from the form.
		JSONObject kept = TestServer.server().state.find("eventsigns", "phone", "13800000055");
		assertEquals(801, kept.getInt("f_event_id"));
		assertEquals("花园路2号", kept.getString("address"));
		activity.findViewById(R.id.send_sys).performClick();
		// A further press for the same phone gives the already-signed-up toast.
		UiWait.until(() -> "您已经报名成功，请等待通知！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** On a phone the sign-up form is on screen; its date picker opens with 确定 on screen, and 确定 puts the picked date in the field. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void signUpDatePickerFitsAPhone() {
		ActivityViewInfoReg activity = Robolectric.buildActivity(ActivityViewInfoReg.class, new Intent().putExtra("aid", "801")).setup().get();
		// The qualifiers give a 360 by 640 dp screen at xhdpi, so both checks hold on a
		// phone-sized window.
		assertTrue(onScreen(activity.findViewById(R.id.send_sys)));
		EditText date = (EditText) activity.findViewById(R.id.expected);
		date.performClick();
		assertTrue(onScreen(activity.findViewById(R.id.button_type_ok)));
		((WheelView) activity.findViewById(R.id.wheelView)).setCurrentItem(1);
		activity.findViewById(R.id.button_type_ok).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.select_type_layout).getVisibility());
		assertTrue(date.getText().toString().startsWith("1981-"));
	}
}
