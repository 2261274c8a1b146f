/*
 * Opens a sponsor zone (istop 1, board 5) against the TestServer and checks its name, its topics
 * and its three tabs, which swap the topic list. It also checks a topic opened from a row, the web
 * link behind rb_usefree, and the follow button. That button needs a login, writes to the server's
 * follows table, and shows as followed when the zone is opened again.
 */
package cn.jaldator.music.BBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import cn.jaldator.TestServer;
import cn.jaldator.music.R;

/** A sponsor's zone: its topics and tabs, its links, following its owner. */
@RunWith(RobolectricTestRunner.class)
public class BBSListProductActivityTest {

	private BBSListProductActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	private void open() throws Exception {
		activity = Robolectric.buildActivity(BBSListProductActivity.class,
				new Intent().putExtra("istop", 1).putExtra("cid", "5").putExtra("eid", "5")).setup().get();
		list = (ListView) activity.findViewById(R.id.lv_products_news);
		// Every check runs only after this title has loaded, so the tests see the screen's first
		// server response.
		Forum.waitFor(() -> Forum.rows(list).contains("孕妇奶粉要喝到什么时候"));
	}

	@Test
	public void showsTheZoneItsTabsAndLinks() throws Exception {
		open();
		assertTrue(Forum.rows(list).contains("孕妇奶粉免费试用报名"));
		assertEquals("好孕奶粉专区", ((TextView) activity.findViewById(R.id.tv_product_name)).getText().toString());
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.rg_nav_content);
		assertEquals(3, tabs.getChildCount());
		assertEquals("试用报告", ((RadioButton) tabs.getChildAt(1)).getText().toString());
		// The second tab reloads the list. The condition needs both the new title and the absence
		// of the first tab's title, so a list still holding old rows does not pass.
		tabs.getChildAt(1).performClick();
		Forum.waitFor(() -> Forum.rows(list).contains("试用两周的真实感受") && !Forum.rows(list).contains("要喝到什么时候"));

		Forum.clickRow(list, "试用两周的真实感受");
		assertEquals("208", Forum.started(shadowOf(activity), BBSWebInfoActivity.class.getName()).getStringExtra("aid"));
		// This button opens an ACTION_VIEW link rather than a screen of the app; its URL ends in
		// the share path of topic 206.
		activity.findViewById(R.id.rb_usefree).performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().endsWith("/page/share/T/206"));
	}

	@Test
	public void followsTheOwnerOnceLoggedIn() throws Exception {
		open();
		// Without a session the follow button only opens the login screen.
		activity.findViewById(R.id.ib_product_addfocus).performClick();
		Forum.started(shadowOf(activity), "cn.jaldator.music.User.UserLoginActivity");

		Forum.login("乐乐妈咪", "111111");
		activity.findViewById(R.id.ib_product_addfocus).performClick();
		Forum.waitFor(() -> TestServer.server().state.rows("follows").toString().contains(
				"{\"f_user_id\":10003,\"f_frd_id\":10002"));
		// A fresh screen is built, so the followed drawable must come from loading the zone again,
		// not from the earlier click on the old screen.
		open();
		assertEquals(R.drawable.bbs_product_hasfocus,
				shadowOf(activity.findViewById(R.id.ib_product_addfocus).getBackground()).getCreatedFromResId());
	}
}
