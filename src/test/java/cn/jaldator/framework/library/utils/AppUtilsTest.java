/*
 * Checks two AppUtils helpers under Robolectric. openTarget turns a from-code plus an id into an
 * explicit Intent for one screen, and the test reads each result from the shadow activity's queue
 * of started intents. isLoggedIn reads the session kept in UserDataStore, and is checked before
 * and after values are stored under the keys uid and sid.
 */
package cn.jaldator.framework.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.jaldator.framework.library.data.UserDataStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

	@Test
	public void openTargetRoutesByFromCode() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ShadowActivity shadow = shadowOf(activity);

		// Code A opens the knowledge info screen and copies the JSON's f_title into the title
		// extra; the getter's default is true, so reading false proves isWeekly was written as
		// false.
		AppUtils.openTarget(activity, "A", "12", new JSONObject().put("f_title", "早孕"));
		Intent intent = shadow.getNextStartedActivity();
		assertEquals("cn.jaldator.music.Knowledge.KnowledgeActivityInfo", intent.getComponent().getClassName());
		assertEquals("12", intent.getStringExtra("aid"));
		assertEquals("早孕", intent.getStringExtra("title"));
		assertFalse(intent.getBooleanExtra("isWeekly", true));

		AppUtils.openTarget(activity, "W", "7", null);
		intent = shadow.getNextStartedActivity();
		assertEquals("cn.jaldator.music.Adv.AdvActivity", intent.getComponent().getClassName());
		assertEquals("7", intent.getStringExtra("aid"));
		// The default here is false, so true proves isBrowser was set for code W.
		assertTrue(intent.getBooleanExtra("isBrowser", false));

		// Code M opens the album screen and passes the id under f_id rather than aid.
		AppUtils.openTarget(activity, "M", "3", null);
		intent = shadow.getNextStartedActivity();
		assertEquals("cn.jaldator.music.Album.AlbumInfoActivity", intent.getComponent().getClassName());
		assertEquals("3", intent.getStringExtra("f_id"));

		AppUtils.openTarget(activity, "none", "0", null);
		// An unknown code starts nothing, so the queue is empty.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void loginStateFollowsStoredSession() {
		Application app = RuntimeEnvironment.getApplication();
		// A fresh application has no stored session.
		assertFalse(AppUtils.isLoggedIn(app));

		UserDataStore store = new UserDataStore(app);
		// putString takes the value first and the key second, so this stores 5 under uid.
		store.putString("5", "uid");
		store.putString("abc", "sid");
		assertTrue(AppUtils.isLoggedIn(app));

		// An empty uid counts as logged out even though sid still holds abc.
		store.putString("", "uid");
		assertFalse(AppUtils.isLoggedIn(app));
	}
}
