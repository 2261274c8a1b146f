/*
 * Tests of the photo collection and the simple photo and box screens. MoreCheckImg loads
 * collection 1201 from the TestServer and shows a count and a caption for each page; from its
 * music panel, the play-all button sends one broadcast to add a song and then one to add and play
 * the other. The second test checks that the overlay closes when its empty area is tapped and that
 * the box screen shows.
 */
package cn.jaldator.music.More;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.music.Ibox.BoxContentActivity;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoCollectTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void collectionPagesThroughPhotosAndPlaysItsSongs() throws Exception {
		final MoreCheckImg activity = Robolectric.buildActivity(MoreCheckImg.class, new Intent().putExtra("id", "1201")).setup().get();
		final TextView count = (TextView) activity.findViewById(R.id.checkImg_count);
		// The collection holds 3 photos, and the count starts at (1/3).
		UiWait.until(() -> "(1/3)".equals(count.getText().toString()));
		assertEquals("孕12周的小脚丫", ((TextView) activity.findViewById(R.id.checkImg_content)).getText().toString());
		((ViewPager) activity.findViewById(R.id.checkImg_viewPager)).setCurrentItem(2);
		assertEquals("孕32周的小拳头", ((TextView) activity.findViewById(R.id.checkImg_content)).getText().toString());

		activity.findViewById(R.id.checkImg_music).performClick();
		((android.view.View) org.robolectric.util.ReflectionHelpers.getField(activity, "playAllText")).performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent play = sent.get(sent.size() - 1);
		assertEquals("addAndPlayMusic", play.getStringExtra("msg"));
		// The second-to-last broadcast adds 小星星 and the last adds and plays 摇篮曲, so order matters.
		assertEquals("addMusic", sent.get(sent.size() - 2).getStringExtra("msg"));
		assertEquals("小星星", sent.get(sent.size() - 2).getStringExtra("f_name"));
		assertEquals("摇篮曲", play.getStringExtra("f_name"));
	}

	@Test
	public void overlayAndBoxPagesOpenAndClose() {
		OpenLocalPhoto overlay = Robolectric.buildActivity(OpenLocalPhoto.class).setup().get();
		// Tapping the empty area finishes the overlay screen.
		overlay.findViewById(R.id.empty_view).performClick();
		assertTrue(overlay.isFinishing());
		assertTrue(Robolectric.buildActivity(BoxContentActivity.class).setup().get().getWindow().getDecorView().isShown());
	}
}
