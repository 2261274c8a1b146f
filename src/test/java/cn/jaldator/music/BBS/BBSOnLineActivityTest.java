/*
 * Checks three list screens against the TestServer. The online activities list is checked for its
 * order, the ended marker on one row, and opening an activity by id. The list of users approved
 * for activity 801 is checked along with its search, which filters by phone number and shows an
 * empty-result toast when nothing matches. The sample list is checked for its rows and title
 * straight after setup, with no wait for the server.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import cn.jaldator.TestServer;
import cn.jaldator.music.R;

/** The online activities: the list and one opened; the users approved for one, and a search among them. */
@RunWith(RobolectricTestRunner.class)
public class BBSOnLineActivityTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void listsTheActivitiesAndOpensOne() throws Exception {
		BBSOnLineActivity activity = Robolectric.buildActivity(BBSOnLineActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.onLine_ListView);
		Forum.waitFor(() -> Forum.rows(list).contains("新手妈妈育儿讲座"));
		String rows = Forum.rows(list);
		// Order is judged by each title's first index in the joined rows, so every title is taken
		// to appear once.
		assertTrue(rows, rows.indexOf("胎教音乐打卡21天") < rows.indexOf("晒出你的孕肚照") && rows.contains("37"));
		View ended = Forum.row(list, "新手妈妈育儿讲座");
		// Only the ended activity shows huodong_endImg; for a running one it is GONE, not
		// INVISIBLE.
		assertEquals(View.VISIBLE, ended.findViewById(R.id.huodong_endImg).getVisibility());
		assertEquals(View.GONE, Forum.row(list, "胎教音乐打卡21天").findViewById(R.id.huodong_endImg).getVisibility());

		Forum.clickRow(list, "晒出你的孕肚照");
		Intent open = Forum.started(shadowOf(activity), "cn.jaldator.music.Activities.ActivityViewInfo");
		assertEquals("801", open.getStringExtra("aid"));
	}

	@Test
	public void listsAndSearchesTheUsersApprovedForAnActivity() throws Exception {
		BBSPassNameActivity activity = Robolectric.buildActivity(BBSPassNameActivity.class,
				new Intent().putExtra("id", "801")).setup().get();
		final ListView grid = (ListView) activity.findViewById(R.id.pass_gridView);
		Forum.waitFor(() -> Forum.rows(grid).contains("小雨妈妈 糖糖爸爸"));

		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.pass_edittext));
		((EditText) activity.findViewById(R.id.pass_edittext)).setText("13800000002");
		// A phone number matches one approved user, so the other must drop out of the rows. A name
		// with no approved match gives the empty-result toast instead.
		activity.findViewById(R.id.pass_search).performClick();
		Forum.waitFor(() -> Forum.rows(grid).contains("糖糖爸爸") && !Forum.rows(grid).contains("小雨妈妈"));
		((EditText) activity.findViewById(R.id.pass_edittext)).setText("乐乐");
		activity.findViewById(R.id.pass_search).performClick();
		Forum.waitFor(() -> "暂未查询到任何结果~".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theSampleListShowsItsRows() throws Exception {
		OnLineActivity activity = Robolectric.buildActivity(OnLineActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.onLine_ListView);
		// Header and footer views are counted by the adapter, so they are subtracted to leave the
		// data rows. For example, an adapter count of 11 with one footer gives 10.
		assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("在线活动", ((android.widget.TextView) activity.findViewById(R.id.top_title)).getText().toString());
	}
}
