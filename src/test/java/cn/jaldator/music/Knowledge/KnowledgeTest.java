/*
 * Covers the knowledge screens against the test server: the category menu, a category's paged
 * article list, and an article with its previous and next buttons, links, favourite, share and
 * picture save. It also covers the week table, the week pages and the favourites screen. The
 * static helpers wait on the shown web content and on started screens. link calls the web view
 * client directly, so a link's effect shows as new page data, as a started screen or as nothing.
 * started consumes each intent it returns, so expected screens are taken in the order they were
 * started.
 */
package cn.jaldator.music.Knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.music.MoreKnowledgeActivity;
import cn.jaldator.music.More.SettingActivitySCJ;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;
import cn.jaldator.music.prenataledu.HMPEStep;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeTest {

	private String base;

	@Before
	public void setUp() {
		base = TestServer.start();
	}

	/** The text of a view of the list's row at a position (headers counted). */
	public static String row(ListView list, int position, int id) {
		ListAdapter adapter = list.getAdapter();
		// getView with no view to reuse builds a new row, so its text reflects the adapter's state
		// at this moment.
		return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Waits for the web view to show a page holding the text. */
	public static void page(Activity a, String text) throws Exception {
		ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.webView_info));
		UiWait.until(() -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().data.contains(text));
	}

	/** Taps a link of the page: the screen handles every link itself. */
	public static void link(Activity a, String url) {
		WebView web = (WebView) a.findViewById(R.id.webView_info);
		// A true result means the client took the link instead of letting the web view load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	/** Waits for the next screen the activity starts; checks its class when one is given. */
	public static Intent started(Activity a, Class<?> screen) throws Exception {
		// Peeking waits without consuming; the get then takes the intent, so the next call sees
		// the following one.
		UiWait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		if (screen != null) {
			assertEquals(screen.getName(), next.getComponent().getClassName());
		}
		return next;
	}

	@Test
	public void allCategoriesOpenTheirList() throws Exception {
		MoreKnowledgeActivity a = Robolectric.buildActivity(MoreKnowledgeActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.moreKnowedge_listViewId);
		UiWait.until(() -> list.getAdapter() != null);
		// Ten category rows; position 5 opens category 27.
		assertEquals(10, list.getCount());
		assertEquals("饮食营养", row(list, 8, R.id.moreknowledge_item_title));
		list.performItemClick(null, 5, 0);
		Intent next = started(a, KnowledgeListActivity.class);
		assertEquals("27", next.getStringExtra("aid"));
		assertEquals("胎教", next.getStringExtra("title"));
	}

	@Test
	public void categoryListPagesSwitchesAndMarksRead() throws Exception {
		KnowledgeListActivity a = Robolectric.buildActivity(KnowledgeListActivity.class,
				new Intent().putExtra("aid", "27").putExtra("title", "胎教")).setup().get();
		ListView list = (ListView) a.findViewById(R.id.tj_listView);
		UiWait.until(() -> list.getAdapter() != null);
		assertEquals("胎教", ((TextView) a.findViewById(R.id.top_title)).getText().toString());
		// txt6Id starts unclickable; after txt1Id is tapped, txt1Id is the unclickable one.
		assertFalse(a.findViewById(R.id.txt6Id).isClickable());
		// header, the category's ad, five articles, footer
		assertEquals(8, list.getCount());
		assertEquals("音乐胎教的正确方法", row(list, 2, R.id.knowledge_list_text));
		// Clicking the footer row at 7 loads the next page: one more article makes 9 rows and
		// moves the footer to 8.
		list.getAdapter().getView(7, null, list).performClick();
		UiWait.until(() -> list.getCount() == 9);
		assertEquals("光照胎教的方法", row(list, 7, R.id.knowledge_list_text));
		list.getAdapter().getView(8, null, list).performClick();
		// A footer click with no further page gives this message.
		UiWait.toast("已经到达最后一页了~");

		View read = list.getAdapter().getView(3, null, list);
		list.performItemClick(read, 3, 0);
		Intent next = started(a, KnowledgeActivityInfo.class);
		assertEquals("105", next.getStringExtra("aid"));
		assertEquals("给宝宝讲故事的语言胎教", next.getStringExtra("title"));
		// The opened row's title turns to 0xFFF26685 once its screen starts.
		assertEquals(0xFFF26685, ((TextView) list.getAdapter().getView(3, null, list)
				.findViewById(R.id.knowledge_list_text)).getCurrentTextColor());

		a.findViewById(R.id.txt1Id).performClick();
		// The switch replaces the list, leaving three rows.
		UiWait.until(() -> list.getCount() == 3);
		assertEquals("孕12周胎儿发育情况", row(list, 1, R.id.knowledge_list_text));
		assertFalse(a.findViewById(R.id.txt1Id).isClickable());
	}

	private KnowledgeActivityInfo article(String aid) {
		return Robolectric.buildActivity(KnowledgeActivityInfo.class,
				new Intent().putExtra("aid", aid).putExtra("title", "")).setup().get();
	}

	@Test
	public void articleTurnsPagesAndFollowsLinks() throws Exception {
		KnowledgeActivityInfo a = article("105");
		page(a, "给宝宝讲故事的语言胎教");
		// knowledge_lastId goes to the previous article; at the first one it shows the toast
		// instead.
		a.findViewById(R.id.knowledge_lastId).performClick();
		page(a, "音乐胎教的正确方法");
		a.findViewById(R.id.knowledge_lastId).performClick();
		UiWait.toast("没有上一篇了");
		a.findViewById(R.id.knowledge_next).performClick();
		page(a, "给宝宝讲故事的语言胎教");

		// A weekly link loads into the same screen. Article and ad links start screens, an app
		// download link opens a dialog, and a module link starts nothing.
		link(a, base + "/page/weekly/1216");
		page(a, "胎儿开始能听到声音");
		link(a, base + "/page/article/108");
		assertEquals("108", started(a, KnowledgeActivityInfo.class).getStringExtra("aid"));
		link(a, base + "/page/adment/905");
		// The ad link becomes /page/ad/ with the same id as the started intent's data.
		assertEquals(base + "/page/ad/905", started(a, null).getDataString());
		link(a, base + "/page/module/2");
		assertNull(shadowOf(a).getNextStartedActivity());
		link(a, base + "/page/appdown/7");
		a.findViewById(R.id.btn_conflrm).performClick();
		List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
		// Confirming the download dialog broadcasts msg DOWNLOAD with id 7, checked on the last
		// broadcast sent.
		assertEquals("DOWNLOAD 7", sent.get(sent.size() - 1).getStringExtra("msg") + " " + sent.get(sent.size() - 1).getStringExtra("id"));
	}

	@Test
	public void articleFavouriteShareAndSavedImage() throws Exception {
		KnowledgeActivityInfo a = article("110");
		page(a, "孕妇瑜伽入门");
		a.findViewById(R.id.button_go_more_select).performClick();
		// Signed out, the favourite button opens login instead of saving.
		started(a, UserLoginActivity.class);
		UiWait.login(10001);
		a.findViewById(R.id.button_go_more_select).performClick();
		UiWait.toast("添加收藏成功");
		a.findViewById(R.id.button_go_more_select).performClick();
		// A second favourite of the same article is refused.
		UiWait.toast("已经收藏过了");

		a.findViewById(R.id.button_go_more_share).performClick();
		Intent share = started(a, null);
		// Article shares use the A path with the article id.
		assertEquals(base + "/page/share/A/110", share.getStringExtra("url"));

		saveImage(a, "jaldator");
	}

	/** Long-presses a picture of the page and saves it: the message names the folder that gets the file. */
	private void saveImage(Activity a, String folder) throws Exception {
		WebView web = (WebView) a.findViewById(R.id.webView_info);
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/files/pic.png"));
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		web.createContextMenu(menu);
		menu.performItemAction(menu.getItem(0), 0);
		UiWait.toast("图片已保存至：SD卡的DCIM的" + folder + "目录中");
		// Exactly one file must be in the folder afterwards.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder).list().length);
	}

	@Test
	public void missingArticleClosesWithItsMessage() throws Exception {
		KnowledgeActivityInfo a = article("999");
		UiWait.toast("该文章不存在");
		assertTrue(a.isFinishing());
	}

	@Test
	public void weekTableOpensOneWeek() throws Exception {
		KnowledgeActivity a = Robolectric.buildActivity(KnowledgeActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.zq_listView);
		UiWait.until(() -> list.getAdapter() != null);
		// Twenty rows mix period headings, at rows 0 and 6, with week rows such as row 14.
		assertEquals(20, list.getCount());
		assertEquals("孕早期注意事项", row(list, 0, R.id.title));
		assertEquals("孕中期注意事项", row(list, 6, R.id.title));
		assertEquals("孕29周", row(list, 14, R.id.zq_title1));
		// zq_title2 of row 6 opens 1214 as a weekly page.
		list.getAdapter().getView(6, null, list).findViewById(R.id.zq_title2).performClick();
		Intent next = started(a, YunKnowledgeActivityInfo.class);
		assertEquals("1214", next.getStringExtra("aid"));
		assertTrue(next.getBooleanExtra("isWeekly", false));

		YunKnowledgeActivityInfo week = Robolectric.buildActivity(YunKnowledgeActivityInfo.class, next).setup().get();
		page(week, "<h3>孕14周</h3>");
	}

	@Test
	public void weekFavouriteAndShare() throws Exception {
		YunKnowledgeActivityInfo a = Robolectric.buildActivity(YunKnowledgeActivityInfo.class,
				new Intent().putExtra("aid", "1220").putExtra("isWeekly", true).putExtra("title", "孕20周")).setup().get();
		page(a, "胎动越来越明显");
		// Week pages save pictures to a different folder from articles.
		saveImage(a, "exampleapp");
		a.findViewById(R.id.button_go_more_sc).performClick();
		UiWait.toast("添加收藏成功"); // logged out: kept under the device's push registration id
		// Clearing the toast makes the next wait need a new message.
		org.robolectric.shadows.ShadowToast.reset();
		UiWait.login(10002);
		a.findViewById(R.id.button_go_more_sc).performClick();
		UiWait.toast("添加收藏成功");

		a.findViewById(R.id.button_go_more_share).performClick();
		// Week shares use the Z path, and after a weekly link the share follows the page now
		// shown.
		assertEquals(base + "/page/share/Z/1220", started(a, null).getStringExtra("url"));
		link(a, base + "/page/weekly/1221");
		page(a, "孕21周");
		a.findViewById(R.id.button_go_more_share).performClick();
		assertEquals(base + "/page/share/Z/1221", started(a, null).getStringExtra("url"));
		link(a, base + "/page/weekly/9999");
		a.findViewById(R.id.button_go_more_share).performClick();
		// Week 9999 has no share data, so the share shows this message.
		UiWait.toast("分享内容不存在");
	}

	@Test
	public void weekAndCraftFavouritesShowTheirTitlesAndOpen() throws Exception {
		YunKnowledgeActivityInfo week = Robolectric.buildActivity(YunKnowledgeActivityInfo.class,
				new Intent().putExtra("aid", "1220").putExtra("isWeekly", true).putExtra("title", "孕20周")).setup().get();
		page(week, "胎动越来越明显");
		week.findViewById(R.id.button_go_more_sc).performClick();
		UiWait.toast("添加收藏成功");
		org.robolectric.shadows.ShadowToast.reset();
		HMPEStep craft = Robolectric.buildActivity(HMPEStep.class, new Intent().putExtra("aid", "1303")).setup().get();
		UiWait.until(() -> ((TextView) craft.findViewById(R.id.step_title)).getText().toString().equals("对折"));
		craft.findViewById(R.id.collect_icontext).performClick();
		UiWait.toast("添加收藏成功");

		SettingActivitySCJ favourites = Robolectric.buildActivity(SettingActivitySCJ.class).setup().get();
		ListView list = (ListView) favourites.findViewById(R.id.tool_listView);
		// One week favourite and one craft favourite make two rows. Their order is not assumed, so
		// each row is judged by its title.
		UiWait.until(() -> list.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			list.performItemClick(null, i, i);
			Intent next = started(favourites, null);
			if ("孕20周".equals(list.getAdapter().getItem(i))) {
				page(Robolectric.buildActivity(YunKnowledgeActivityInfo.class, next).setup().get(), "胎动越来越明显");
			} else {
				assertEquals("折一只纸鹤", list.getAdapter().getItem(i));
				HMPEStep steps = Robolectric.buildActivity(HMPEStep.class, next).setup().get();
				UiWait.until(() -> ((TextView) steps.findViewById(R.id.step_title)).getText().toString().equals("对折"));
			}
		}
	}
}
