package cn.jaldator.music;

import static cn.jaldator.music.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.jaldator.TestServer;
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
		page.findViewById(R.id.button_go_back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void bottomAdBannerOpensTheAdsPage() throws Exception {
		// the main screen keeps the server's bottom ad, which the screens with a banner show
		Robolectric.buildActivity(MainActivity.class).setup();
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		await(() -> store.getJsonObject("advjson") != null);
		final SettingActivityAbout about = Robolectric.buildActivity(SettingActivityAbout.class).setup().get();
		// the banner spans the screen
		final View banner = about.findViewById(R.id.adv_image);
		await(() -> banner.getWidth() == about.getWindow().getDecorView().getWidth());
		banner.performClick();
		AdvActivity page = Robolectric.buildActivity(AdvActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		final WebView web = (WebView) page.findViewById(R.id.ProgresswebView_info);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(server + "/page/ad/902", shadowOf(web).getLastLoadedUrl());
	}
}
