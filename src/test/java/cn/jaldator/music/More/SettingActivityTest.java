package cn.jaldator.music.More;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;
import cn.jaldator.music.ShareIBActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void tilesOpenTheirScreens() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		int[] tiles = { R.id.more_phone, R.id.btn_mryh, R.id.btn_wish, R.id.btn_scj, R.id.btn_off, R.id.btn_search,
				R.id.btn_app, R.id.btn_tools, R.id.btn_feedback, R.id.btn_about, R.id.btn_ysff };
		Class<?>[] screens = { SettingActivityPhone.class, MoreTXActivity.class, cn.jaldator.music.Wish.WishView2.class,
				SettingActivitySCJ.class, MoreOffActivity.class, MoreSearchActivity.class, MoreAPPActivity.class,
				MoreToolActivity.class, SettingActivityFanKui.class, SettingActivityAbout.class, SettingActivityYsfw.class };
		for (int i = 0; i < tiles.length; i++) {
			activity.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		}
		activity.findViewById(R.id.btn_score).performClick();
		assertEquals("market://details?id=cn.jaldator.music", shadow.getNextStartedActivity().getDataString());
	}

	@Test
	public void hiddenTilesFollowTheStoredSwitches() {
		UserDataStore store = new UserDataStore(org.robolectric.RuntimeEnvironment.getApplication());
		store.putInt(0, "yuesao");
		store.putInt(0, "400view");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.layout_ysff).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_phone).getVisibility());
	}

	@Test
	public void shareSendsTheAppsShareInfo() throws Exception {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.btn_share).performClick();
		final Intent[] started = new Intent[1];
		UiWait.until(() -> (started[0] = shadow.getNextStartedActivity()) != null);
		assertEquals(ShareIBActivity.class.getName(), started[0].getComponent().getClassName());
		assertTrue(started[0].getStringExtra("url").endsWith("/page/share"));
		assertTrue(started[0].getStringExtra("content").contains("胎教"));
	}

	@Test
	public void cacheClearEmptiesTheCachedLists() throws Exception {
		final UserDataStore store = new UserDataStore(org.robolectric.RuntimeEnvironment.getApplication());
		store.putJsonArray(new org.json.JSONArray("[{\"f_id\":1}]"), "KnowledgeInfoList");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		activity.findViewById(R.id.btn_cache).performClick();
		UiWait.until(() -> store.getJsonArray("KnowledgeInfoList") == null || store.getJsonArray("KnowledgeInfoList").length() == 0);
	}
}
