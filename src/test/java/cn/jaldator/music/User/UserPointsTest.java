/*
 * Signs in as seeded users and drives the points summary and history, the gift shop with its rules
 * and records, one record's detail and the user's events. The balance is read through points() and
 * records through my() with the session's fields. Gift rows hold two gifts each, so they are
 * tapped with touch events after a manual layout, letting the touched child view rather than the
 * row take the tap. One test seeds its own record with add() to confirm receipt on a fresh record.
 */
package cn.jaldator.music.User;

import static cn.jaldator.music.User.Community.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

/** Points, the gifts they buy and the exchange records; my activities. */
@RunWith(RobolectricTestRunner.class)
public class UserPointsTest {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The balance is the user's f_fortune, always for 10001, the uid 小雨妈妈 signs in as.
	 */
	private static int points() throws Exception {
		return post("GetUserScoreLimit", "userid", "10001").getJSONObject("user").getInt("f_fortune");
	}

	@Test
	public void summaryShowsThePointsAndTheWaysToEarnThem() throws Exception {
		login("乐乐妈咪", "111111");
		UserIntegral activity = start(UserIntegral.class, "userid", "10003");
		waitFor(() -> text(activity).contains("乐乐妈咪|"));
		// The screen text doubles as the failure message, so a miss prints the whole screen.
		assertTrue(text(activity), text(activity).contains("260|") && text(activity).contains("每日签到|5|"));
		assertTrue(rows((ListView) activity.findViewById(R.id.listview)).contains("积分可在积分商城兑换礼品|"));
		activity.findViewById(R.id.inte_exchange).performClick();
		assertEquals(UserIntegralBuy.class.getName(), next(activity).getComponent().getClassName());
	}

	@Test
	public void historyListsThePointChanges() throws Exception {
		login("小雨妈妈", "123456");
		UserIntegral activity = start(UserIntegral.class, "userid", "10001");
		// The detail title switches to the history, which list() then waits for on page 0.
		activity.findViewById(R.id.title_detail).performClick();
		String rows = rows(list(activity, 0, "发表新帖|"));
		assertTrue(rows, rows.contains("+80|") && rows.contains("帖子被设为精华|"));
	}

	/** Taps the view where the laid-out list shows it, as a finger does. */
	private static void tap(ListView list, View view) {
		Rect where = new Rect();
		view.getDrawingRect(where);
		// Maps the view's drawing rectangle into list coordinates, so the events land on the
		// view's centre as the list sees it.
		list.offsetDescendantRectToMyCoords(view, where);
		// A down at time 0 and an up at time 50 make a short tap. Idling the main looper then runs
		// the click the view posts on release.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, where.centerX(), where.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, where.centerX(), where.centerY(), 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void giftListOpensEachGift() throws Exception {
		login("小雨妈妈", "123456");
		UserIntegralBuy activity = start(UserIntegralBuy.class);
		XListView list = list(activity, 0, "孕妇护肤套装");
		assertTrue(rows(list).contains("胎教音乐早教机|"));
		// the last row holds one gift: the right one's container is hidden
		assertEquals(View.GONE, ((View) rowView(list, "胎教音乐早教机").findViewById(R.id.rl_right).getParent()).getVisibility());
		// Lays the list out by hand, 480 wide and 4000 tall, so its rows exist as child views with
		// real positions to touch.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		// With an unscrolled layout this tall, child indexes match adapter positions, header
		// included.
		View row = list.getChildAt(row(list, "婴儿纯棉口水巾"));
		// One row holds two gifts: its image opens 601 and its second name opens 602.
		tap(list, row.findViewById(R.id.img_gift));
		assertEquals("601", next(activity).getStringExtra("id"));
		tap(list, row.findViewById(R.id.tv_name2));
		Intent detail = next(activity);
		assertEquals(UserIntegralGiftDetailActivity.class.getName() + " 602", detail.getComponent().getClassName() + " " + detail.getStringExtra("id"));
	}

	@Test
	public void giftDetailLeadsToTheExchangeOrToLogin() throws Exception {
		// Signing in with empty credentials leaves the buy button leading to the login screen.
		login("", "");
		UserIntegralGiftDetailActivity activity = start(UserIntegralGiftDetailActivity.class, "id", "603");
		waitFor(() -> text(activity).contains("胎教音乐早教机|"));
		activity.findViewById(R.id.btn_buy).performClick();
		assertEquals(UserLoginActivity.class.getName(), next(activity).getComponent().getClassName());
		// After a real login, the same open screen moves on to the exchange with the gift's id as
		// f_id.
		login("小雨妈妈", "123456");
		activity.findViewById(R.id.btn_buy).performClick();
		assertEquals("603", next(activity).getStringExtra("f_id"));
	}

	private static UserIntegralBuyGiftActivity exchange(String gift) throws Exception {
		UserIntegralBuyGiftActivity activity = start(UserIntegralBuyGiftActivity.class, "f_id", gift);
		// The screen is ready once the gift name has come from the server.
		waitFor(() -> ((TextView) activity.findViewById(R.id.f_name)).getText().length() > 0);
		return activity;
	}

	@Test
	public void anExchangeSpendsPointsAndShowsInTheRecords() throws Exception {
		login("小雨妈妈", "123456");
		UserIntegralBuyGiftActivity tooDear = exchange("602");
		TextView refused = (TextView) tooDear.findViewById(R.id.cantexchange);
		assertEquals(View.VISIBLE, refused.getVisibility());
		assertEquals("您的积分不足，无法兑换该礼品", refused.getText().toString());
		assertFalse(tooDear.findViewById(R.id.post).isShown());
		// The balance is read just before the exchange, so exactly gift 601's price of 100 is
		// expected to be taken.
		int before = points();
		UserIntegralBuyGiftActivity activity = exchange("601");
		activity.findViewById(R.id.post).performClick();
		waitFor(() -> "请填写收货人、电话和地址".equals(toast()));
		type(activity, R.id.edit_name, "王小雨");
		type(activity, R.id.edit_phone, "13800000001");
		type(activity, R.id.edit_address, "北京市朝阳区幸福路1号");
		activity.findViewById(R.id.post).performClick();
		waitFor(() -> "兑换申请已提交，请等待审核".equals(toast()));
		assertEquals(before - 100, points());
		// Index 0 is expected to be this exchange, with the status 申请中.
		JSONObject record = post("GetGiftRecordList", my("page", "0")).getJSONArray("list").getJSONObject(0);
		assertEquals("婴儿纯棉口水巾 申请中", record.getString("f_name") + " " + record.getString("flag_r"));
		assertTrue(post("GetMyJifenList", my("p", "0")).toString().contains("兑换礼品：婴儿纯棉口水巾"));
	}

	@Test
	public void rulesPageShowsTheServersRules() throws Exception {
		login("小雨妈妈", "123456");
		UserIntegralBuy activity = start(UserIntegralBuy.class);
		// Page 1 holds the rules. Its web view's content is checked through the data of its last
		// loadDataWithBaseURL call.
		find(activity.getWindow().getDecorView(), ViewPager.class).get(0).setCurrentItem(1, false);
		waitFor(() -> {
			WebView web = (WebView) activity.findViewById(R.id.webView_info);
			return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null
					&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("礼品兑换规则");
		});
	}

	@Test
	public void recordsListConfirmsReceipt() throws Exception {
		login("小雨妈妈", "123456");
		UserIntegralBuy activity = start(UserIntegralBuy.class);
		// Page 2 holds the exchange records. The test waits for a row in the 发货中 state.
		XListView list = list(activity, 2, "发货中");
		assertTrue(rows(list).contains("未通过|"));
		// Confirming receipt turns the row to 兑换成功. Its detail then opens with flag 6 and hides
		// the confirm button.
		rowView(list, "发货中").findViewById(R.id.sure_get).performClick();
		tapDialog("确认");
		waitFor(() -> rows(list).contains("兑换成功|"));
		click(list, "兑换成功");
		Intent detail = next(activity);
		assertEquals(UserIntegralExDetailActivity.class.getName() + " 6", detail.getComponent().getClassName() + " " + detail.getStringExtra("f_flag"));
		UserIntegralExDetailActivity done = Robolectric.buildActivity(UserIntegralExDetailActivity.class, detail).setup().get();
		assertEquals(View.GONE, done.findViewById(R.id.sure_toget).getVisibility());
	}

	@Test
	public void oneRecordShowsItsStepsAndConfirmsReceipt() throws Exception {
		login("小雨妈妈", "123456");
		// Seeds a record for gift 603 with flag 4, zero days old, so the test does not depend on
		// the shared seed records.
		String id = add("giftrecords", "", 0, "f_gift_id", "603", "f_flag", "4", "f_uname", "王小雨", "f_address", "幸福路1号");
		// The extras carry the same flag and status text as the record itself.
		UserIntegralExDetailActivity activity = start(UserIntegralExDetailActivity.class, "f_id", id, "f_flag", "4", "flag_r", "发货中");
		waitFor(() -> text(activity).contains("收货人：王小雨|"));
		assertTrue(text(activity).contains("确认收货|"));
		activity.findViewById(R.id.sure_toget).performClick();
		tapDialog("确认");
		waitFor(() -> activity.findViewById(R.id.sure_toget).getVisibility() == View.GONE);
		assertEquals("确认收货成功", toast());
		assertEquals("兑换成功", post("GetGiftRecordById", my("pid", id)).getJSONObject("info").getString("flag_r"));
	}

	@Test
	public void receiptButtonDoesNothingWhileTheRecordIsMissing() throws Exception {
		login("小雨妈妈", "123456");
		// Id 999 matches no record. The screen reports this, and a later tap on the confirm button
		// must not finish it.
		UserIntegralExDetailActivity activity = start(UserIntegralExDetailActivity.class, "f_id", "999", "f_flag", "4", "flag_r", "发货中");
		waitFor(() -> "兑换记录不存在".equals(toast()));
		activity.findViewById(R.id.sure_toget).performClick();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void joinedEventsListedAndOneOpened() throws Exception {
		login("小雨妈妈", "123456");
		UserMyHD activity = start(UserMyHD.class);
		click(list(activity, 0, "晒出你的孕肚照|"), "晒出你的孕肚照");
		Intent next = next(activity);
		assertEquals("cn.jaldator.music.Activities.ActivityViewInfo 801", next.getComponent().getClassName() + " " + next.getStringExtra("aid"));
	}

	@Test
	public void aReportAddressIsAskedForAndSent() throws Exception {
		login("小雨妈妈", "123456");
		XListView list = list(start(UserMyHD.class), 0, "晒出你的孕肚照|");
		// The row's image opens the report address dialog, which appears later, hence the wait.
		rowView(list, "晒出你的孕肚照").findViewById(R.id.imageView_image).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		dialog.findViewById(R.id.sure).performClick();
		assertEquals("报告的访问地址不能为空", toast());
		((EditText) dialog.findViewById(R.id.edit_post)).setText("not an address");
		// Non-empty text that is not an address gets its own message, which is waited for rather
		// than read at once.
		dialog.findViewById(R.id.sure).performClick();
		waitFor(() -> "请输入正确的报道地址".equals(toast()));
		((EditText) dialog.findViewById(R.id.edit_post)).setText("http://example.com/report/1");
		dialog.findViewById(R.id.sure).performClick();
		waitFor(() -> "提交报道成功！".equals(toast()));
		// The accepted address is stored on the sign-up for event 1401 and read back as f_url.
		assertEquals("http://example.com/report/1", post("IsSignActivity", "activityid", "1401").getJSONObject("info").getString("f_url"));
	}
}
