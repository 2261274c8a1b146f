/*
 * Checks two album list screens, MusicSpecialActivity and the older AlbumIndexActivity, with
 * TestServer started before each test. listOf waits until a list has more than four rows. In that
 * list the first album is at position 1 and an ad row is at position 2. opensAlbumOne checks that
 * tapping position 1 opens AlbumInfoActivity with f_id 1.
 */
package cn.jaldator.music.Album;

import static cn.jaldator.music.Music.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;
import cn.jaldator.music.Music.MusicSpecialActivity;

/** The album lists (and the older one): albums with the ad row, a tap opens the album. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	private static ListView listOf(Activity screen, int id) throws Exception {
		ListView list = (ListView) screen.findViewById(id);
		// More than four rows are needed because the checks read position 4.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void opensAlbumOne(Activity screen, ListView list) {
		// The click passes item id 0, so the f_id of 1 cannot come from the id argument and must
		// come from the row's data.
		list.performItemClick(null, 1, 0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AlbumInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("f_id"));
	}

	@Test
	public void albumListShowsAlbumsAndTheAdAndOpensAnAlbum() throws Exception {
		MusicSpecialActivity screen = Robolectric.buildActivity(MusicSpecialActivity.class).setup().get();
		ListView list = listOf(screen, R.id.music_list_listview);
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("睡前摇篮曲", text(first, R.id.music_item_title));
		assertEquals("2首", text(first, R.id.music_item_num));
		assertEquals("4.3", text(first, R.id.music_item_score));
		// Position 2 is the ad row, found by its music_adment view.
		assertNotNull(list.getAdapter().getView(2, null, list).findViewById(R.id.music_adment));
		assertEquals("自然之声", text(list.getAdapter().getView(4, null, list), R.id.music_item_title));
		opensAlbumOne(screen, list);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void noRowOpensAnAlbumWithoutItsIdAndAFingerOnAnAlbumOpensIt() throws Exception {
		MusicSpecialActivity screen = Robolectric.buildActivity(MusicSpecialActivity.class).setup().get();
		ListView list = listOf(screen, R.id.music_list_listview);
		// Taps every row from position 1 up to the one before the last; each tap must either start
		// nothing or start a screen with an all-digit f_id.
		for (int row = 1; row < list.getAdapter().getCount() - 1; row++) {
			list.performItemClick(null, row, 0);
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertTrue(next == null || next.getStringExtra("f_id").matches("\\d+"));
		}

		idle(100);
		// On the phone-sized screen a real touch goes through the window: a down and an up 100 ms
		// apart at the centre of list child 1, with idles so the list handles the tap before the
		// intent is read.
		View first = list.getChildAt(1);
		int[] at = new int[2];
		first.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		View window = screen.getWindow().getDecorView();
		// getLocationInWindow gives window coordinates, so the centre is the location plus half
		// the width and half the height.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + first.getWidth() / 2, at[1] + first.getHeight() / 2, 0));
		idle(100);
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + first.getWidth() / 2, at[1] + first.getHeight() / 2, 0));
		idle(500);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AlbumInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("f_id"));
	}

	@Test
	public void olderAlbumListOpensAnAlbumByItsId() throws Exception {
		AlbumIndexActivity screen = Robolectric.buildActivity(AlbumIndexActivity.class).setup().get();
		ListView list = listOf(screen, R.id.index_listView);
		// The older list shows the title in albumName and opens the album the same way.
		assertEquals("睡前摇篮曲", text(list.getAdapter().getView(1, null, list), R.id.albumName));
		opensAlbumOne(screen, list);
	}
}
