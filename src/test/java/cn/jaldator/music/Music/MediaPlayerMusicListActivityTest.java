/*
 * Tests the playlist screen with four songs kept on disk: 11 and 12 are sent with addMusic and 13
 * and 14 with download. The tests find the first pair in the online tab and the second pair in the
 * offline tab. The activity is built after the commands, so both lists are filled when it opens.
 * Tests click rows and buttons, idle the looper so the service acts, then read the service's
 * current song fields and the count label. The helper for switching to a list shorter than the
 * current song number sets up the two final tests.
 */
package cn.jaldator.music.Music;

import static cn.jaldator.music.Music.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;

/** The playlist screen: the online and offline lists, playing from them, editing them. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerMusicListActivityTest {

	private MusicService service;
	private MediaPlayerMusicListActivity list;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// All four files exist before the service starts, so every song the commands name can be
		// played or found.
		for (String id : new String[] { "11", "12", "13", "14" }) {
			keepSong(id);
		}
		service = startService();
		command("addMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		command("addMusic", "f_id", "12", "f_name", "小星星", "f_music_size", "00:02", "f_file", "");
		// The download command puts 13 and 14 in the list the offline tab shows; both the count of
		// 2 there and play-all starting 月光 confirm this.
		command("download", "f_id", "13", "f_name", "月光", "f_music_size", "00:02", "f_file", "");
		command("download", "f_id", "14", "f_name", "致爱丽丝", "f_music_size", "00:02", "f_file", "");
		list = Robolectric.buildActivity(MediaPlayerMusicListActivity.class).setup().get();
	}

	private String count() {
		return ((TextView) list.findViewById(R.id.textView_music_num)).getText().toString();
	}

	private ListView rows() {
		return (ListView) list.findViewById(R.id.listView);
	}

	@Test
	public void switchesListsAndPlaysOneSongOrTheWholeList() {
		assertEquals("共2首", count());
		// Position 1 is the second online row, song 12, which becomes current once the looper has
		// run.
		rows().performItemClick(null, 1, 1);
		idle(600);
		assertEquals("12", service.currentSongId);

		list.findViewById(R.id.btn_playall).performClick();
		// Play-all on the list already playing only confirms with a toast.
		assertEquals("正在播放当前列表", ShadowToast.getTextOfLatestToast());

		list.findViewById(R.id.radio_button_offline).performClick();
		assertFalse(((RadioButton) list.findViewById(R.id.radio_button_online)).isChecked());
		assertEquals("共2首", count());
		list.findViewById(R.id.btn_playall).performClick();
		idle(600);
		// Play-all on the offline tab starts its first song, 月光, with isLocalMode false.
		assertFalse(service.isLocalMode);
		assertEquals("月光", service.currentSongName);
	}

	@Test
	public void withoutThePlayerOrItsServiceTheListStillAnswers() {
		// Clearing both statics makes the screen run as if neither the player nor its service
		// exists. Play-all then reports an empty list, and back still finishes the activity.
		MusicService.instance = null;
		MediaPlayerMusicActivity.instance = null;
		MediaPlayerMusicListActivity alone = Robolectric.buildActivity(MediaPlayerMusicListActivity.class).setup().get();
		alone.findViewById(R.id.btn_playall).performClick();
		assertEquals("当前列表为空", ShadowToast.getTextOfLatestToast());
		alone.findViewById(R.id.btn_back).performClick();
		assertTrue(alone.isFinishing());
	}

	@Test
	public void editsTheListAndSharesOrDeletesOneRow() throws Exception {
		list.findViewById(R.id.radio_button_offline).performClick();
		ListView rows = rows();
		// On the offline tab row 0 is 月光, so the share extras must name it; the share is awaited
		// because it starts after the click returns.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_share).performClick();
		await(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent share = shadowOf(list).getNextStartedActivity();
		assertTrue(share.getExtras().toString().contains("月光"));

		// Deleting row 0 removes 13 from service.onlineSongs, leaving 14 alone at index 0.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_del).performClick();
		assertEquals("14", service.onlineSongs.get(0).getId());
		assertEquals(1, service.onlineSongs.size());

		// In edit mode, select-all and confirmed download with one song left give exactly one
		// DownloadManager request. Deleting in edit mode then empties the list, and the label is
		// awaited because it updates later.
		list.findViewById(R.id.btn_edit).performClick();
		list.findViewById(R.id.checkBox_all).performClick();
		list.findViewById(R.id.btn_download).performClick();
		list.findViewById(R.id.btn_conflrm).performClick();
		DownloadManager manager = (DownloadManager) list.getSystemService(Context.DOWNLOAD_SERVICE);
		await(() -> shadowOf(manager).getRequestCount() == 1);
		assertEquals(1, shadowOf(manager).getRequestCount());
		list.findViewById(R.id.btn_del).performClick();
		await(() -> service.onlineSongs.isEmpty() && "共0首".equals(count()));
		assertEquals("共0首", count());
	}

	@Test
	public void deletingAnotherRowKeepsTheSongNowPlaying() throws Exception {
		// Adding 15 makes the online rows 11, 12 and 15. Row 1, song 12, is played, then rows
		// after and before it are deleted; song 12 must stay current through both deletes.
		keepSong("15");
		command("addMusic", "f_id", "15", "f_name", "蓝色多瑙河", "f_music_size", "00:02", "f_file", "");
		rows().performItemClick(null, 1, 1);
		idle(600);
		rows().getAdapter().getView(2, null, rows()).findViewById(R.id.btn_del).performClick();
		idle(600);
		assertEquals("12", service.currentSongId);
		rows().getAdapter().getView(0, null, rows()).findViewById(R.id.btn_del).performClick();
		idle(600);
		assertEquals("12", service.currentSongId);
	}

	/** Plays the second online song, then leaves one offline song and refuses mobile data: the service goes to that list. */
	private void switchToAListShorterThanTheSongNumber() {
		// Song 12 is played at index 1 of the online list. On the offline tab, row 1 (14) is
		// deleted, leaving only 13, so that index points past the list's one row.
		rows().performItemClick(null, 1, 1);
		idle(600);
		list.findViewById(R.id.radio_button_offline).performClick();
		rows().getAdapter().getView(1, null, rows()).findViewById(R.id.btn_del).performClick();
		list.findViewById(R.id.radio_button_online).performClick();
		// Refusing mobile data on the dialog that the switch back brings up leaves the service on
		// the one-song list, per the helper's comment.
		list.findViewById(R.id.btn_cancel).performClick();
	}

	@Test
	public void nextOnAListShorterThanTheSongNumberStartsItsFirstSong() {
		switchToAListShorterThanTheSongNumber();
		// With the song number past the end, NEXT wraps to the list's first song rather than
		// failing.
		command("NEXT");
		idle(600);
		assertEquals("月光", service.currentSongName);
	}

	@Test
	public void aRowOfAListShorterThanTheSongNumberCanBeDeleted() {
		switchToAListShorterThanTheSongNumber();
		idle(600);
		// The list shown holds a single row, so deleting row 0 brings the count to 0 even though
		// the song number is out of range.
		rows().getAdapter().getView(0, null, rows()).findViewById(R.id.btn_del).performClick();
		assertEquals("共0首", count());
	}
}
