/*
 * Exercises the frame's web screens against the test server. The WeChat test waits for the page's
 * HTML, checks the back button and saves a picture twice through the web view's context menu. The
 * ad test drives the page's JavaScript bridge by reflection from worker threads. The last test
 * lets the main screen store the bottom ad, then follows its banner from the About screen.
 */
package cn.jaldator.music;

import static cn.jaldator.music.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.android.internal.view.menu.ContextMenuBuilder;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.Adv.AdvActivity;
import cn.jaldator.music.More.SettingActivityAbout;
import cn.jaldator.music.weixin.WeiXinActivity;

/** The frame's web pages: the WeChat page of the side menu and the bottom ad's page. */
@RunWith(RobolectricTestRunner.class)
public class FramePagesTest {

	private String server;

	@Before
	public void setUp() {
		server = TestServer.start();
		// Runnable::run executes each AsyncTask body directly, so results do not wait on
		// background threads.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void weChatPageShowsTheServersPage() throws Exception {
		WeiXinActivity page = Robolectric.buildActivity(WeiXinActivity.class).setup().get();
		final WebView web = (WebView) page.findViewById(R.id.webView_info);
		await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.length() > 0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("乐享微信"));

		// back steps back in the page before it closes the screen
		shadowOf(web).setCanGoBack(true);
		// With canGoBack set, the button must call goBack once rather than finish the screen.
		page.findViewById(R.id.button_go_back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// two saved pictures are two files
		for (int i = 1; i <= 2; i++) {
			// Each round fakes a long press on an image URL and picks the first menu item, the
			// save action.
			shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server + "/files/pic.png"));
			ContextMenuBuilder menu = new ContextMenuBuilder(page);
			web.createContextMenu(menu);
			menu.performItemAction(menu.getItem(0), 0);
			UiWait.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("图片已保存至"));
			// Clearing the toast makes the next round wait for its own message, not the previous
			// one.
			ShadowToast.reset();
		}
		// Two files mean the second save took a new name instead of replacing the first.
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "DCIM/jaldator").list().length);
	}

	/** The page's calls come on a thread of their own; a share asked for before the page's share data takes the server's, without the sign-in. */
	@Test
	public void adPageSharesOnTheBridgesCallWithoutTheSignIn() throws Exception {
		UiWait.login(10001);
		// The screen fills the @ fields from the session, so the loaded URL must hold the
		// signed-in uid 10001.
		String url = server + "/page/ad/902?from=examplebrand&uid=@&sid=@&btime=@&code=@";
		AdvActivity page = Robolectric.buildActivity(AdvActivity.class, new Intent().putExtra("url", url).putExtra("aid", "902")).setup().get();
		final WebView web = (WebView) page.findViewById(R.id.ProgresswebView_info);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("uid=10001"));
		Object bridge = shadowOf(web).getJavascriptInterface("nxhapp");
		// The bridge method runs on a single-thread executor, as a page's calls do, and get()
		// blocks until it returns. The config call sets the screen's shareReady flag, which is
		// awaited next.
		Executors.newSingleThreadExecutor().submit(() -> ReflectionHelpers.callInstanceMethod(bridge, "NXHMusicBoxCallAPP", ClassParameter.from(String.class, "NXHMusicBoxNXHConfig"),
				ClassParameter.from(String.class, "{\"appId\":\"902\",\"timestamp\":\"1\",\"nonceStr\":\"n\",\"signature\":\"s\"}"))).get();
		UiWait.until(() -> ReflectionHelpers.<Boolean>getField(page, "shareReady"));
		Executors.newSingleThreadExecutor().submit(() -> ReflectionHelpers.callInstanceMethod(bridge, "NXHMusicBoxCallAPP", ClassParameter.from(String.class, "NXHMusicBoxAppShare"),
				ClassParameter.from(String.class, "{\"platform\":\"WEIXIN\"}"))).get();
		final Intent[] share = new Intent[1];
		UiWait.until(() -> (share[0] = shadowOf(page).getNextStartedActivity()) != null);
		// The share carries the URL as given, with the @ fields unfilled, so the session does not
		// go out with it.
		assertEquals(server + "/page/ad/902?from=examplebrand&uid=@&sid=@&btime=@&code=@", share[0].getStringExtra("url"));
	}

	@Test
	public void bottomAdBannerOpensTheAdsPage() throws Exception {
		// the main screen keeps the server's bottom ad, which the screens with a banner show
		Robolectric.buildActivity(MainActivity.class).setup();
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		// advjson appears once the main screen has fetched and stored the ad.
		await(() -> store.getJsonObject("advjson") != null);
		final SettingActivityAbout about = Robolectric.buildActivity(SettingActivityAbout.class).setup().get();
		// the banner spans the screen
		final View banner = about.findViewById(R.id.adv_image);
		await(() -> banner.getWidth() == about.getWindow().getDecorView().getWidth());
		banner.performClick();
		// The banner's intent is fed into a real AdvActivity to see which URL it loads.
		AdvActivity page = Robolectric.buildActivity(AdvActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		final WebView web = (WebView) page.findViewById(R.id.ProgresswebView_info);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(server + "/page/ad/902", shadowOf(web).getLastLoadedUrl());
	}
}
