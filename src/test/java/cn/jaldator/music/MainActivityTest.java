/*
 * Robolectric tests that drive MainActivity and the screens it opens against the local TestServer,
 * from the guide on first run to the tabs, side menu, home page, badge, update offer, back
 * handling and rating prompt. Before each test, setUp starts the server, runs background tasks
 * inline, marks both guides as seen and switches off the splash. start() then builds the activity,
 * waits through await until the home is filled, and empties the queue of started activities, so
 * next() returns only what the test itself opened. Tests share MainActivity's static fields and
 * the server's config object, and some change that config and put it back in finally blocks.
 */
package cn.jaldator.music;

import static cn.jaldator.music.Tools.ToolsTesting.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import cn.jaldator.TestServer;
import cn.jaldator.customview.GuideDialog;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.music.index.BBSNewIndexFragment;
import cn.jaldator.music.index.NewMainActivity;
import cn.jaldator.music.index.PregnancyDetailActivity;
import cn.jaldator.music.index.PregnancyIndexFragment;

/** The main frame as a returning user meets it after the splash: tabs, side menu, home page, badge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Preference store on the application context; its put methods take the value first and the
	 * key second, as in putInt(2, "guide").
	 */
	private UserDataStore store;

	@Before
	public void setUp() {
		// Started before each test; the screens load their data from it.
		TestServer.start();
		// background tasks run in turn, so none outlives its test
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		store = new UserDataStore(RuntimeEnvironment.getApplication());
		// With guide at 2 and guide2 at 1, a build shows neither the guide nor its hints; the
		// first-run test sets both to 0 to get them back.
		store.putInt(2, "guide");
		store.putInt(1, "guide2");
		// Keeps the splash screen from being started; the first-run test turns it on to check that
		// LogoActvity opens.
		MainActivity.logoEnabled = false;
	}

	/**
	 * Polls done up to 800 times, each round sleeping 25 ms of real time and advancing the main
	 * looper by 25 ms, so the wait runs about 20 s at most. Server replies may come from other
	 * threads and then post to the main looper, so both kinds of time must pass. The last
	 * assertTrue makes a timeout fail the test.
	 */
	public static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 800 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		assertTrue(done.call());
	}

	/**
	 * setup() runs create, start and resume. The wait then holds until the hot-topics list has
	 * rows and picName has left its "none" value, which marks the home as fully loaded.
	 */
	private MainActivity start() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> ((AdapterView<?>) main.findViewById(R.id.home_reyi_ListViewId)).getCount() > 0
				&& !store.getString("picName").equals("none"));
		// getNextStartedActivity removes one intent each call, so this loop empties the queue of
		// everything opened during startup.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		return main;
	}

	/**
	 * The newest broadcast the application sent; it throws IndexOutOfBoundsException if nothing
	 * was sent.
	 */
	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/** The short class name (or the address) of the screen the activity opened last. */
	private static String next(MainActivity main) {
		// Removes the next intent from the queue. An explicit intent gives its class name relative
		// to the package, such as ".LogoActvity", and an implicit one gives its data, such as the
		// market link. A NullPointerException results if nothing was started.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
	}

	@Test
	public void firstRunOpensGuideAndHintsAndLaterRunsTheSplash() {
		// Resets both guide flags so this build behaves as a first run.
		store.putInt(0, "guide");
		store.putInt(0, "guide2");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(".Guide.GuideAnimActivity", next(main));
		// Clicking guide_button on every GuideDialog shown is what sets guide2 to 1, as the next
		// assertion checks.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof GuideDialog) {
				dialog.findViewById(R.id.guide_button).performClick();
			}
		}
		assertEquals(1, store.getInt("guide2"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.bbs_guide).getVisibility());
		// Clicking the image closes the forum hint.
		main.findViewById(R.id.bbs_guide_image).performClick();

		// the hints once closed stay closed
		store.putInt(2, "guide");
		// With the guide already seen and the splash enabled, the next build opens LogoActvity
		// instead of the guide.
		MainActivity.logoEnabled = true;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(".LogoActvity", next(main));
		assertEquals(View.GONE, main.findViewById(R.id.guide_lay).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bbs_guide).getVisibility());
	}

	@Test
	public void eachTabShowsItsPage() throws Exception {
		MainActivity main = start();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vPager_tab);
		// The arrays run in parallel: tab i must select page pages[i] and show the title
		// titles[i]. For example, the tools tab gives page 3 and the title 工具.
		int[] tabs = { R.id.iTView_tools, R.id.iTView_user, R.id.iTView_home, R.id.iTView_bbs };
		int[] pages = { 3, 4, 0, 2 };
		String[] titles = { "工具", "我的", "首页", "社区" };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// Runs the posted page switch before the pager is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(pages[i], pager.getCurrentItem());
			if (i < titles.length) {
				assertEquals(titles[i], ((TextView) main.findViewById(R.id.top_title)).getText().toString());
			}
		}
	}

	/** Whether a laid-out row of the list shows the text inside the list. */
	static boolean rowShown(ListView list, String text) {
		// findViewsWithText matches text anywhere inside the list. A match only counts if it is on
		// screen and its bottom edge, in window coordinates, is not below the list's bottom edge.
		// For example, with the list at y=100 and 500 high, a row at y=560 and 50 high ends at 610
		// > 600, so it is cut off and does not count.
		ArrayList<View> found = new ArrayList<View>();
		list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (onScreen(view)) {
				int[] row = new int[2];
				int[] inList = new int[2];
				view.getLocationInWindow(row);
				list.getLocationInWindow(inList);
				if (row[1] + view.getHeight() <= inList[1] + list.getHeight()) {
					return true;
				}
			}
		}
		return false;
	}

	/** On a phone the title bar, the pager with the home's hot topics and the tabs are on screen, the home scrolls to its last 胎教 row and its ad, and the forum's boards start in view. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aPhoneShowsTheTitleBarTheHomeListsAndTheForumsBoards() throws Exception {
		MainActivity main = start();
		for (int id : new int[] { R.id.left_menu, R.id.vPager_tab, R.id.home_reyi_ListViewId, R.id.iTView_user }) {
			// The resource entry name is the failure message, so a failing check names the view
			// that is off screen.
			assertTrue(main.getResources().getResourceEntryName(id), onScreen(main.findViewById(id)));
		}
		ListView home = (ListView) main.findViewById(R.id.fragment_taijiao_xListViewId);
		// Jumping to the last row brings the end of the 胎教 list into view.
		home.setSelection(home.getCount() - 1);
		assertTrue(rowShown(home, "光照胎教的方法"));
		// the ad's picture comes from the server
		await(() -> main.findViewById(R.id.home_adImg) != null && onScreen(main.findViewById(R.id.home_adImg)));
		main.findViewById(R.id.iTView_bbs).performClick();
		// The forum fragment is reached through its static instance once the tab is clicked.
		final ListView boards = BBSNewIndexFragment.instance.oldListView;
		await(() -> rowShown(boards, "备孕交流"));
	}

	@Test
	public void eachSideMenuEntryOpensWhatItNames() throws Exception {
		MainActivity main = start();
		ListView menu = (ListView) main.findViewById(R.id.listView);
		// Each pair holds a menu title and what next() must return for it. The rating entry opens
		// an implicit intent, so its expected value is the market address and not a class.
		String[][] entries = { { "搜索", ".More.MoreSearchActivity" }, { "月嫂服务", ".More.SettingActivityYsfw" },
				{ "给个好评吧", "market://details?id=cn.jaldator.music" }, { "应用推荐", ".More.MoreAPPActivity" },
				{ "乐享微信", ".weixin.WeiXinActivity" }, { "关于我们", ".More.SettingActivityAbout" },
				{ "分享好友", ".ShareIBActivity" } };
		final ShadowActivity shadow = shadowOf(main);
		for (String[] entry : entries) {
			// The entry is looked up by title, so the test does not depend on the menu's order,
			// which changes with the server config.
			int index = indexOf(menu, entry[0]);
			menu.performItemClick(null, index, index);
			// Some entries may start their screen later, so the test waits for an intent before
			// taking it.
			await(() -> shadow.peekNextStartedActivity() != null);
			// entry[0] is the failure message, naming the entry that opened the wrong screen.
			assertEquals(entry[0], entry[1], next(main));
		}
		// logged out, system messages ask for the login, which then opens the message list
		int index = indexOf(menu, "系统消息");
		menu.performItemClick(null, index, index);
		Intent login = shadow.getNextStartedActivity();
		assertEquals(".User.UserLoginActivity", login.getComponent().getShortClassName());
		// The login intent carries the class name to open after login, and that name must resolve
		// to a class.
		assertNotNull(Class.forName(login.getStringExtra("activity")));

		// with 月嫂服务 off and a page on, the last row is still 关于我们
		JSONObject config = TestServer.server().state.seed.getJSONObject("config");
		// This changes the shared server config; the finally block puts back yuesao 1 and viewpage
		// 0 so that later tests see the defaults.
		config.put("yuesao", 0).put("viewpage", 1);
		try {
			main = start();
			menu = (ListView) main.findViewById(R.id.listView);
			// Clicks the last row by count, so the test checks that 关于我们 stays last whatever rows
			// are added or removed above it.
			menu.performItemClick(null, menu.getCount() - 1, 0);
			assertEquals(".More.SettingActivityAbout", next(main));
		} finally {
			config.put("yuesao", 1).put("viewpage", 0);
		}
	}

	/**
	 * Inflates each row through the adapter, with no view to reuse, and compares its
	 * side_cell_title text. Rows without that view are skipped. A missing title throws
	 * AssertionError.
	 */
	private static int indexOf(ListView menu, String title) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			TextView text = (TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.side_cell_title);
			if (text != null && text.getText().toString().equals(title)) {
				return i;
			}
		}
		throw new AssertionError("no side-menu entry " + title);
	}

	@Test
	public void pregnancyPageListsTheWeeksReminders() throws Exception {
		long day = 86400000L;
		// The due date is 196 days from today. Counting back from a 280-day pregnancy leaves 84
		// days, which is 12 weeks and 0 days, so the header must read 孕12周0天.
		store.putString(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 196 * day)), "bithdayText");
		MainActivity main = start();
		((ViewPager) main.findViewById(R.id.vPager_tab)).setCurrentItem(1);
		// The page's children are used by position: child 1 is the week header and child 2 is the
		// reminder list.
		final ViewGroup page = (ViewGroup) MainActivity.pregnancyFragment.getView();
		await(() -> ((ListView) page.getChildAt(2)).getCount() > 0);
		assertEquals("孕12周0天", ((TextView) page.getChildAt(1)).getText().toString());
		ListView list = (ListView) page.getChildAt(2);
		assertEquals("孕12周：建档和NT检查", list.getItemAtPosition(0));
		// The tab bar is hidden while the pregnancy page is shown.
		assertEquals(View.GONE, main.findViewById(R.id.relativeLayout_tabber).getVisibility());

		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		// The detail screen is built from the intent the list click produced, so it gets the same
		// extras.
		final PregnancyDetailActivity reminder = Robolectric.buildActivity(PregnancyDetailActivity.class, detail).setup().get();
		final WebView web = (WebView) reminder.findViewById(R.id.webView_info);
		// The reminder text arrives as data passed to loadDataWithBaseURL, not as a URL, so the
		// test waits for that call.
		await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("NT检查"));
		// the title bar's music icon leads to the player
		reminder.findViewById(R.id.top_right_music).performClick();
		assertEquals(".Music.MediaPlayerMusicActivity", shadowOf(reminder).getNextStartedActivity().getComponent().getShortClassName());
	}

	@Test
	public void homeOpensItsItemsAndSectionsAndPlaysTheSong() throws Exception {
		MainActivity main = start();
		((ListView) main.findViewById(R.id.home_reyi_ListViewId)).performItemClick(null, 0, 0);
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(".BBS.BBSWebInfoActivity", topic.getComponent().getShortClassName());
		// The first hot topic opens the forum page for item 201.
		assertEquals("201", topic.getStringExtra("aid"));
		// The arrays run in parallel: clicking ids[i] must open screens[i].
		int[] ids = { R.id.allMusicId, R.id.MusicTaijiaoId, R.id.ParentsTaijiaoId, R.id.moreknowId, R.id.taierfayuId };
		String[] screens = { ".Music.MusicSpecialActivity", ".prenataledu.HMPEducation", ".prenataledu.PCPEducation",
				".MoreKnowledgeActivity", ".Knowledge.KnowledgeListActivity" };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertEquals(screens[i], next(main));
		}
		main.findViewById(R.id.PlayMusicId).performClick();
		assertEquals("addAndPlayMusic", lastBroadcast().getStringExtra("msg"));
		// The song broadcast carries the title that the home shows.
		assertEquals(((TextView) main.findViewById(R.id.home_tj_name)).getText().toString(), lastBroadcast().getStringExtra("f_name"));
		main.findViewById(R.id.more_reyiId).performClick();
		// The more-topics link switches the main pager to page 2, the forum page.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vPager_tab)).getCurrentItem());
	}

	/** The 测试 entry opens the two-tab home; its headers switch tabs and open the menu, its hot-topics entry the forum tab. */
	@Test
	public void testEntryOpensTheTwoTabHome() throws Exception {
		MainActivity main = start();
		ArrayList<View> entry = new ArrayList<View>();
		// The first view whose text contains 测试 is clicked.
		main.getWindow().getDecorView().findViewsWithText(entry, "测试", View.FIND_VIEWS_WITH_TEXT);
		entry.get(0).performClick();
		// The controller is kept so that the screen can be destroyed at the end of the test.
		org.robolectric.android.controller.ActivityController<NewMainActivity> homeScreen = Robolectric.buildActivity(NewMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		NewMainActivity home = homeScreen.get();
		home.findViewById(R.id.home_title_tixing).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.new_forFragmentId) instanceof PregnancyIndexFragment);
		home.findViewById(R.id.home_title_taijiao).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// AllTouch on the more-topics view moves the pager of the original MainActivity, not a
		// pager inside the new screen.
		home.AllTouch(home.findViewById(R.id.more_reyiId));
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vPager_tab)).getCurrentItem());
		home.findViewById(R.id.home_left_menu).performClick();
		assertTrue(MainActivity.slideMenu.isMenuOpen());

		// closed, it no longer listens for the player
		Object receiver = ReflectionHelpers.getField(home, "receiver");
		homeScreen.destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("cn.jaldator.music")).contains(receiver));
	}

	@Test
	public void unreadSystemMessagesMarkTheMeTab() throws Exception {
		// Logs in through the API client and copies the session fields into the store, so the
		// activity starts as a logged-in user.
		JSONObject login = new ApiClient(RuntimeEnvironment.getApplication()).post("login",
				new String[][] { { "useremail", "小雨妈妈" }, { "userpwd", "123456" } });
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			store.putString(login.optString(key), key);
		}
		final MainActivity main = start();
		// The badge state is a private field, read by reflection on each poll.
		await(() -> ReflectionHelpers.<Boolean>getField(main.findViewById(R.id.iTView_user), "badgeShown"));
	}

	@Test
	public void newerVersionOffersTheUpdateDownload() throws Exception {
		JSONObject config = TestServer.server().state.seed.getJSONObject("config");
		// A server version above the default 1 makes the app offer an update; the finally block
		// restores version 1 with an empty url and msg.
		config.put("version", "2").put("url", "/files/app.apk").put("msg", "新版本上线");
		try {
			final MainActivity main = start();
			await(() -> main.findViewById(R.id.btn_conflrm) != null);
			assertEquals("新版本上线", ((TextView) main.findViewById(R.id.text_c_msg)).getText().toString());
			main.findViewById(R.id.btn_conflrm).performClick();
			Intent update = lastBroadcast();
			assertEquals("UPDATE", update.getStringExtra("msg"));
			// Only the end of the address is checked, so the test does not depend on how the
			// server's base address is added.
			assertTrue(update.getStringExtra("url").endsWith("/files/app.apk"));
		} finally {
			config.put("version", "1").put("url", "").put("msg", "");
		}
	}

	@Test
	public void backOpensTheMenuThenOffersToMinimise() throws Exception {
		MainActivity main = start();
		// The first back press opens the side menu; the second shows the exit dialog.
		main.onBackPressed();
		assertTrue(MainActivity.slideMenu.isMenuOpen());
		main.onBackPressed();
		Dialog out = ShadowDialog.getLatestDialog();
		assertEquals("是否退出?", ((TextView) out.findViewById(R.id.tx)).getText().toString());
		out.findViewById(R.id.btn_small).performClick();
		// Minimising starts an intent in the home category.
		assertEquals(Intent.CATEGORY_HOME, shadowOf(main).getNextStartedActivity().getCategories().iterator().next());
	}

	@Test
	public void aMinuteInTheAppAsksForARating() throws Exception {
		MainActivity main = start();
		// Advancing the looper clock by 60 s fires the delayed rating prompt without any real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		ShadowDialog.getLatestDialog().findViewById(R.id.good).performClick();
		assertEquals("market://details?id=cn.jaldator.music", next(main));
		// Choosing the good rating records score1 as 1.
		assertEquals(1, store.getInt("score1"));
	}
}
