/*
 * Seeds the data store with a splash picture name, a picture URL, source "A" and id "101". It then
 * opens the splash screen and waits for the background click listener to be set. Tapping the
 * background must start the article screen for id 101 and then the main screen. A second splash
 * whose picture name is "none" must start the main screen on its own.
 */
package cn.jaldator.music;

import static cn.jaldator.music.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;

/** The splash with the server's splash ad: tapping it opens the main screen and the ad's target. */
@RunWith(RobolectricTestRunner.class)
public class LogoActvityTest {

	@Test
	public void tappingTheSplashAdOpensItsTarget() throws Exception {
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		store.putString("splash_1.png", "picName");
		// TestServer.start returns the base URL, so the picture comes from the test server.
		store.putString(TestServer.start() + "/files/pic.png", "picUrl");
		store.putString("A", "picFrom");
		store.putString("101", "picId");
		final LogoActvity logo = Robolectric.buildActivity(LogoActvity.class).setup().get();
		await(() -> shadowOf((android.view.View) logo.findViewById(R.id.logo_bg_lay)).getOnClickListener() != null);

		logo.findViewById(R.id.logo_bg_lay).performClick();
		// The ad's target is started before the main screen, and the two get calls take them in
		// that order.
		Intent target = shadowOf(logo).getNextStartedActivity();
		assertEquals("cn.jaldator.music.Knowledge.KnowledgeActivityInfo", target.getComponent().getClassName());
		assertEquals("101", target.getStringExtra("aid"));
		assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());

		// with the built-in picture the splash still goes on to the main screen
		store.putString("none", "picName");
		final LogoActvity plain = Robolectric.buildActivity(LogoActvity.class).setup().get();
		await(() -> shadowOf(plain).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
	}
}
