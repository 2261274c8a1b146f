package cn.jaldator.music.BBS;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.ListView;
import cn.jaldator.TestServer;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class BBSListContentActivityTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void opensABoardAndListsItsTopics() throws Exception {
		Intent intent = new Intent().putExtra("istop", 1).putExtra("cid", "2").putExtra("eid", "2");
		final BBSListContentActivity activity = Robolectric.buildActivity(BBSListContentActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_toptopic_posts);
		Forum.waitFor(() -> Forum.rows(list).contains("孕8周建档"));
		String rows = Forum.rows(list);
		System.out.println(rows);
		assertTrue(rows, rows.contains("老婆孕吐严重"));
	}
}
