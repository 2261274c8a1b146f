/*
 * Tests AlbumInfoActivity for album 1 with the MusicTests helpers keepSong, startService, await,
 * idle and login. Each test opens the screen through open(), which waits until both the review
 * count and the song list have loaded. The test then works the row buttons, the review tab or the
 * header menu, and checks the MusicService lists, the toasts or the started activity.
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
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;
import cn.jaldator.music.Music.MusicPost;
import cn.jaldator.music.User.UserLoginActivity;
import cn.jaldator.service.MusicService;

/** One album: its songs and what a row offers, its reviews, favouring, sharing and reviewing it. */
@RunWith(RobolectricTestRunner.class)
public class AlbumInfoActivityTest {

	private MusicService service;
	private AlbumInfoActivity album;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// keepSong is called for the album's two song ids before MusicService starts, and the
		// service is held so its lists and current song id can be read.
		keepSong("11");
		keepSong("12");
		service = startService();
	}

	private void open() throws Exception {
		album = Robolectric.buildActivity(AlbumInfoActivity.class, new Intent().putExtra("f_id", "1")).setup().get();
		// Waits both for the review label to show twelve and for the song adapter, so every test
		// starts with both loaded.
		await(() -> "评价(12)".equals(text(R.id.pingjia_text)) && songs().getAdapter() != null);
	}

	private String text(int id) {
		return ((TextView) album.findViewById(id)).getText().toString();
	}

	private ListView songs() {
		return (ListView) album.findViewById(R.id.info_ListView);
	}

	/** The header buttons, wired by the layout to albumMenu. */
	private void menu(int id) {
		// albumMenu picks its action from the view's id, so a new View given that id is enough to
		// call it.
		View button = new View(album);
		button.setId(id);
		album.albumMenu(button);
	}

	private void sharedWith(String title) throws Exception {
		// peekNextStartedActivity leaves the intent on the queue, so getNextStartedActivity can
		// still take it; the album or song title must appear somewhere in its extras.
		await(() -> shadowOf(album).peekNextStartedActivity() != null);
		assertTrue(shadowOf(album).getNextStartedActivity().getExtras().toString().contains(title));
	}

	@Test
	public void showsTheAlbumAndPlaysAddsDownloadsOrSharesItsSongs() throws Exception {
		open();
		assertEquals("睡前摇篮曲", text(R.id.music_item_titleId));
		assertEquals("2首", text(R.id.music_item_numId));
		ListView songs = songs();
		assertEquals(2, songs.getAdapter().getCount());

		// getView builds a fresh row for position 1; its add button puts song 12 into the
		// service's local list, and idle(0) runs the queued work.
		songs.getAdapter().getView(1, null, songs).findViewById(R.id.music_item_tianjia).performClick();
		idle(0);
		assertEquals("12", service.localSongs.get(0).getId());
		songs.getAdapter().getView(0, null, songs).findViewById(R.id.music_nameId).performClick();
		// idle(600) gives the player time to start song 11.
		idle(600);
		assertEquals("11", service.currentSongId);
		assertTrue(MusicService.mediaPlayer.isPlaying());

		songs.getAdapter().getView(1, null, songs).findViewById(R.id.music_item_xiazai).performClick();
		// Downloading asks for confirmation; once confirmed, song 12 is first in onlineSongs.
		album.findViewById(R.id.btn_conflrm).performClick();
		idle(0);
		assertEquals("12", service.onlineSongs.get(0).getId());

		songs.getAdapter().getView(1, null, songs).findViewById(R.id.music_item_fenxiang).performClick();
		sharedWith("小星星");
	}

	@Test
	public void playsTheWholeAlbum() throws Exception {
		open();
		menu(R.id.album_playAll);
		await(() -> service.localSongs.size() == 2 && "11".equals(service.currentSongId));
		assertEquals(2, service.localSongs.size());
		assertEquals("11", service.currentSongId);
	}

	@Test
	public void showsTheReviewsPageByPage() throws Exception {
		open();
		// The review tab shows the score panel with its percentages and a first page of ten
		// reviews.
		album.findViewById(R.id.vPagerTitle_pingjia).performClick();
		assertEquals(View.VISIBLE, album.findViewById(R.id.pingfenView).getVisibility());
		assertEquals("58%", text(R.id.pingfenTxt1));
		assertEquals("8%", text(R.id.pingfenTxt4));
		ListView reviews = (ListView) album.findViewById(R.id.ping_ListView);
		assertEquals(10, album.reviewArray.length());
		// The last adapter row is the more row; pressing it loads the next page, bringing the
		// reviews to all twelve, and pressing again gives the last-page toast.
		View more = reviews.getAdapter().getView(reviews.getAdapter().getCount() - 1, null, reviews);
		more.performClick();
		await(() -> album.reviewArray.length() == 12);
		assertEquals(12, album.reviewArray.length());
		more.performClick();
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favoursTheAlbumOnceWhenLoggedIn() throws Exception {
		open();
		menu(R.id.album_collect);
		// When logged out, favouring opens the login screen.
		assertEquals(UserLoginActivity.class.getName(), shadowOf(album).getNextStartedActivity().getComponent().getClassName());

		login();
		menu(R.id.album_collect);
		await(() -> "添加收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("添加收藏成功", ShadowToast.getTextOfLatestToast());
		// A second favour after a success gives the already-favoured toast.
		menu(R.id.album_collect);
		await(() -> "已经收藏过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已经收藏过了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheAlbumAndOpensItsReviewForm() throws Exception {
		open();
		menu(R.id.album_share);
		sharedWith("睡前摇篮曲");
		menu(R.id.album_pingjia);
		Intent review = shadowOf(album).getNextStartedActivity();
		assertEquals(MusicPost.class.getName(), review.getComponent().getClassName());
		// The review form gets album id 1 under f_id.
		assertEquals("1", review.getStringExtra("f_id"));
	}
}
