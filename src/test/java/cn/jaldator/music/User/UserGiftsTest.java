package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;
import stubserver.State;

/** The points shop: gifts, one gift, the exchange, the rules, my records and one record. */
@RunWith(RobolectricTestRunner.class)
public class UserGiftsTest {

	@Test
	public void giftListOpensEachGift() throws Exception {
		Community.login("小雨妈妈", "123456");
		UserIntegralBuy activity = Robolectric.buildActivity(UserIntegralBuy.class).setup().get();
		XListView list = Community.pageList(activity, 0, "孕妇护肤套装");
		assertTrue(Community.rows(list).contains("胎教音乐早教机|"));
		View row = list.getAdapter().getView(Community.row(list, "婴儿纯棉口水巾"), null, list);
		row.findViewById(R.id.rl_left).performClick();
		assertEquals("601", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
		row.findViewById(R.id.rl_right).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserIntegralGiftDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("602", detail.getStringExtra("id"));
	}

	@Test
	public void giftDetailLeadsToTheExchangeOrToLogin() throws Exception {
		TestServer.start();
		UserIntegralGiftDetailActivity activity = Robolectric.buildActivity(UserIntegralGiftDetailActivity.class,
				new Intent().putExtra("id", "603")).setup().get();
		Community.waitFor(() -> "胎教音乐早教机".contentEquals(((TextView) activity.findViewById(R.id.f_name)).getText()));
		activity.findViewById(R.id.btn_buy).performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Community.login("小雨妈妈", "123456");
		activity.findViewById(R.id.btn_buy).performClick();
		assertEquals("603", shadowOf(activity).getNextStartedActivity().getStringExtra("f_id"));
	}

	private UserIntegralBuyGiftActivity exchange(String gift) throws Exception {
		UserIntegralBuyGiftActivity activity = Robolectric.buildActivity(UserIntegralBuyGiftActivity.class,
				new Intent().putExtra("f_id", gift)).setup().get();
		Community.waitFor(() -> ((TextView) activity.findViewById(R.id.f_name)).getText().length() > 0);
		return activity;
	}

	@Test
	public void anExchangeSpendsPointsAndShowsInTheRecords() throws Exception {
		Community.login("小雨妈妈", "123456");
		UserIntegralBuyGiftActivity refused = exchange("602");
		assertEquals(View.VISIBLE, refused.findViewById(R.id.cantexchange).getVisibility());
		assertEquals("您的积分不足，无法兑换该礼品", ((TextView) refused.findViewById(R.id.cantexchange)).getText().toString());
		int points = Community.post("GetUserScoreLimit", "userid", "10001").getJSONObject("user").getInt("f_fortune");
		UserIntegralBuyGiftActivity activity = exchange("601");
		activity.findViewById(R.id.post).performClick();
		Community.waitFor(() -> "请填写收货人、电话和地址".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) activity.findViewById(R.id.edit_name)).setText("王小雨");
		((EditText) activity.findViewById(R.id.edit_phone)).setText("13800000001");
		((EditText) activity.findViewById(R.id.edit_address)).setText("北京市朝阳区幸福路1号");
		activity.findViewById(R.id.post).performClick();
		Community.waitFor(() -> "兑换申请已提交，请等待审核".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(points - 100, Community.post("GetUserScoreLimit", "userid", "10001").getJSONObject("user").getInt("f_fortune"));
		JSONObject first = Community.post("GetGiftRecordList", Community.session("page", "0")).getJSONArray("list").getJSONObject(0);
		assertEquals("婴儿纯棉口水巾 申请中", first.getString("f_name") + " " + first.getString("flag_r"));
		assertTrue(Community.post("GetMyJifenList", Community.session("p", "0")).toString().contains("兑换礼品：婴儿纯棉口水巾"));
	}

	@Test
	public void rulesPageShowsTheServersRules() throws Exception {
		Community.login("小雨妈妈", "123456");
		UserIntegralBuy activity = Robolectric.buildActivity(UserIntegralBuy.class).setup().get();
		Community.find(activity.getWindow().getDecorView(), ViewPager.class).get(0).setCurrentItem(1, false);
		Community.waitFor(() -> {
			WebView web = (WebView) activity.findViewById(R.id.webView_info);
			return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null
					&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("礼品兑换规则");
		});
	}

	@Test
	public void recordsListConfirmsReceipt() throws Exception {
		Community.login("小雨妈妈", "123456");
		UserIntegralBuy activity = Robolectric.buildActivity(UserIntegralBuy.class).setup().get();
		XListView list = Community.pageList(activity, 2, "发货中");
		assertTrue(Community.rows(list).contains("未通过|"));
		View row = list.getAdapter().getView(Community.row(list, "发货中"), null, list);
		row.findViewById(R.id.sure_get).performClick();
		Community.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
		Community.waitFor(() -> Community.rows(list).contains("兑换成功|"));
		Community.click(list, Community.row(list, "兑换成功"));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserIntegralExDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("6", detail.getStringExtra("f_flag"));
	}

	@Test
	public void oneRecordShowsItsStepsAndConfirmsReceipt() throws Exception {
		Community.login("小雨妈妈", "123456");
		State state = TestServer.server().state;
		String id;
		synchronized (state) {
			id = String.valueOf(state.newId());
			state.list("giftrecords").put(new JSONObject().put("f_id", id).put("f_user_id", 10001).put("f_gift_id", 603)
					.put("f_flag", "4").put("f_timefield", state.now()).put("f_uname", "王小雨").put("f_phone", "13800000001")
					.put("f_address", "北京市朝阳区幸福路1号"));
		}
		UserIntegralExDetailActivity activity = Robolectric.buildActivity(UserIntegralExDetailActivity.class,
				new Intent().putExtra("f_id", id).putExtra("f_flag", "4").putExtra("flag_r", "发货中")).setup().get();
		Community.waitFor(() -> Community.text(activity.getWindow().getDecorView()).contains("收货人：王小雨|"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sure_toget).getVisibility());
		activity.findViewById(R.id.sure_toget).performClick();
		Community.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
		Community.waitFor(() -> activity.findViewById(R.id.sure_toget).getVisibility() == View.GONE);
		assertEquals("确认收货成功", ShadowToast.getTextOfLatestToast());
		assertEquals("兑换成功", Community.post("GetGiftRecordById", Community.session("pid", id)).getJSONObject("info").getString("flag_r"));
	}
}
