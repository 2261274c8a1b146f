/*
 * Robolectric tests of the shopping screens and of the tool settings and web calculator screens.
 * They cover category and product lists, the chain of checkout screens, the on and off choice for
 * each tool, and page links. Each test starts the server and opens a screen through
 * ToolsTesting.start. It checks the intent each click starts via next() instead of following it,
 * and starts the next screen fresh. One exception is the address result, which is fed back to the
 * buy screen by hand.
 */
package cn.jaldator.music.Tools;

import static cn.jaldator.music.Tools.ToolsTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;
import cn.jaldator.music.index.ToolsIndexFragment;

@RunWith(RobolectricTestRunner.class)
public class ShopToolTest {

	private String base;

	@Before
	public void setUp() {
		// start returns the server's base URL. The expected product and page links are built from
		// it.
		base = TestServer.start();
	}

	/** Sub-categories of the picked category (one row selected) open their product list. */
	@Test
	public void shoppingCategoriesOpenProducts() throws Exception {
		ToolActivityBuyCate a = start(ToolActivityBuyCate.class);
		ListView parents = (ListView) a.findViewById(R.id.parent_list);
		ListView children = (ListView) a.findViewById(R.id.child_list);
		// The child list fills for parent row 0 before any click, and its first row reads 共2件.
		waitRows(children, 2);
		assertEquals("共2件", text(row(children, 0), R.id.buycate_child_number));
		// Clicking parent row 1's name switches the children. Rows rebuilt by row() show the
		// picked parent in #f26685 and the other in #525252.
		row(parents, 1).findViewById(R.id.buycate_name).performClick();
		assertEquals("奶瓶", text(row(children, 0), R.id.buycate_child_name));
		assertEquals(Color.parseColor("#525252"), ((TextView) row(parents, 0).findViewById(R.id.buycate_name)).getCurrentTextColor());
		assertEquals(Color.parseColor("#f26685"), ((TextView) row(parents, 1).findViewById(R.id.buycate_name)).getCurrentTextColor());
		row(children, 0).performClick();
		Intent open = next(a);
		// Child row 0 opens the product list with id 903 and name 奶瓶.
		assertEquals(903, open.getIntExtra("id", 0));
		assertEquals("奶瓶", open.getStringExtra("name"));
	}

	@Test
	public void productsOpenTheirLinks() throws Exception {
		// Uses the same id and name extras that the category screen puts on its intent.
		ToolActivityBuy a = start(ToolActivityBuy.class, "id", 901, "name", "孕妇装");
		ListView list = (ListView) a.findViewById(R.id.buy_listview);
		waitRows(list, 3);
		// Row 1 holds two products side by side, one in buy_list_layout1 and one in
		// buy_list_layout2.
		View first = row(list, 1);
		assertEquals("孕妇连衣裙", text(first, R.id.buy_list_name1));
		assertEquals("￥129", text(first, R.id.buy_list_money1));
		assertEquals("孕妇打底裤", text(first, R.id.buy_list_name2));
		first.findViewById(R.id.buy_list_layout1).performClick();
		// The left product opens its link as the intent's data. The right one starts AdvActivity
		// instead.
		assertEquals(base + "/page/tb/701", next(a).getDataString());
		first.findViewById(R.id.buy_list_layout2).performClick();
		assertEquals(".Adv.AdvActivity", next(a).getComponent().getShortClassName());
	}

	/** The demo product, cart, checkout, address, coupon and payment screens lead from one to the next. */
	@Test
	public void demoCheckoutScreens() throws Exception {
		// Each step checks only the class of the next started screen, then starts that screen with
		// no extras.
		ToolActivityTaoBaoIndex product = start(ToolActivityTaoBaoIndex.class);
		product.findViewById(R.id.shopCar).performClick();
		assertEquals(ToolActivityShopCar.class.getName(), next(product).getComponent().getClassName());
		ToolActivityShopCar car = start(ToolActivityShopCar.class);
		car.findViewById(R.id.goJiesuan).performClick();
		assertEquals(ToolActivityToBuy.class.getName(), next(car).getComponent().getClassName());
		ToolActivityToBuy buy = start(ToolActivityToBuy.class);
		buy.findViewById(R.id.address_layout).performClick();
		Intent address = next(buy);
		ToolActivityAddress pick = org.robolectric.Robolectric.buildActivity(ToolActivityAddress.class, address).setup().get();
		((ListView) pick.findViewById(R.id.address_listview)).performItemClick(null, 0, 0);
		assertEquals(100, shadowOf(pick).getResultCode());
		// receiveResult hands that result to buy by hand, and buy then toasts 您点击了地址.
		shadowOf(buy).receiveResult(address, 100, null);
		assertEquals("您点击了地址", ShadowToast.getTextOfLatestToast());
		buy.findViewById(R.id.goJiesuan).performClick();
		assertEquals(ToolActivityPaySuccess.class.getName(), next(buy).getComponent().getClassName());
		ToolActivityPaySuccess paid = start(ToolActivityPaySuccess.class);
		// pay_trueText leads to ToolActivityPayFalse.
		paid.findViewById(R.id.pay_trueText).performClick();
		assertEquals(ToolActivityPayFalse.class.getName(), next(paid).getComponent().getClassName());
	}

	/** Unchecking a tool stores 1 under its title; checking it again clears the key. */
	@Test
	public void toolSettingsKeepChoice() throws Exception {
		new ToolsIndexFragment();
		// The static titles are set to defaultTitles before the settings screen starts. Row 1 is
		// the tool titled 胎梦解析.
		ToolsIndexFragment.titles = ToolsIndexFragment.defaultTitles;
		ToolSetActivity a = start(ToolSetActivity.class);
		ListView list = (ListView) a.findViewById(R.id.tool_set_listview);
		CheckBox box = (CheckBox) row(list, 1).findViewById(R.id.tool_set_list_item_checkBox);
		box.performClick();
		UserDataStore store = new UserDataStore(a);
		assertEquals(1, store.getInt("胎梦解析"));
		box.performClick();
		// The read after checking the box again returns 0.
		assertEquals(0, store.getInt("胎梦解析"));
	}

	@Test
	public void webCalculatorOpensPageAndLinks() throws Exception {
		ToolWebActivity a = start(ToolWebActivity.class, "title", "体重计算", "url", base + "/page/tb/701");
		// The header shows 孕期体重计算, not the title extra 体重计算.
		assertEquals("孕期体重计算", text(a, R.id.wish_webTitle));
		WebView web = (WebView) a.findViewById(R.id.webView_info);
		assertEquals(base + "/page/tb/701", shadowOf(web).getLastLoadedUrl());
		// shouldOverrideUrl is called directly, and the new link loads in the same WebView.
		a.shouldOverrideUrl(web, base + "/page/tb/702");
		assertEquals(base + "/page/tb/702", shadowOf(web).getLastLoadedUrl());
		// MinJianInfo, started with no extras, shows the 民间预测 header.
		assertEquals("民间预测", text(start(MinJianInfo.class), R.id.top_title));
	}
}
