/*
 * Drives MusicService through the MusicTests helpers: startService, command, which sends a message
 * with extras, keepSong, idle, which advances the main looper, and await. Downloads are checked
 * through the shadow DownloadManager. Call pauses go through the shadow TelephonyManager, and
 * broken or short files through ShadowMediaPlayer media info. Reports of faulty songs land in the
 * test server's "suggestions" list. Tests read the service's fields and the static
 * MusicService.mediaPlayer directly, and the last test checks that onDestroy releases the player
 * and its receivers and listeners.
 */
package cn.jaldator.service;

import static cn.jaldator.music.Music.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.utils.AppUtils;


/** The background player: downloads for offline, calls, broken files, the state it tells the screens. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	private MusicService service;
	private Context app;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// A fresh service is started for each test, after the server is running.
		service = startService();
	}

	@Test
	public void downloadsASongForOfflineListening() throws Exception {
		command("download", "f_id", "14", "f_name", "致爱丽丝", "f_music_size", "00:02", "f_file", "");
		// The song goes into the online list at index 0.
		assertEquals("14", service.onlineSongs.get(0).getId());
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		await(() -> shadowOf(manager).getRequestCount() == 1);
		// TestServer.start returns the base URL again here, so the request must point at the
		// server's song file.
		assertEquals(TestServer.start() + "/files/song.wav", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());

		// the device's download manager has written the file and says so
		new FileOutputStream(service.getTempFilePath(service.onlineSongs.get(0))).close();
		shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The completion broadcast tells the service the request has finished.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		// idle(0) runs the main-looper work the broadcast queued, without advancing the clock.
		idle(0);
		// After completion the song is found at its kept music path as well as the temp path
		// written above.
		assertTrue(new File(service.getMusicFilePath(service.onlineSongs.get(0))).exists());
	}

	@Test
	public void pausesForACallAndGoesOnAfterIt() throws Exception {
		keepSong("11");
		command("addAndPlayMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow calls the registered phone-state listener at once, so the player's state can
		// be checked right after.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(MusicService.mediaPlayer.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(MusicService.mediaPlayer.isPlaying());
	}

	@Test
	public void reportsASongThatEndsWellBeforeItsLength() throws Exception {
		String path = AppUtils.getRootPath(app) + "music/12.jaldator";
		new File(path).getParentFile().mkdirs();
		new FileOutputStream(path).close();
		// The file really lasts 3000 ms while the song says 01:00, i.e. 60 s, so it ends well
		// before its length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		command("addAndPlayMusic", "f_id", "12", "f_name", "小星星", "f_music_size", "01:00", "f_file", "");
		keepSong("11");
		command("addMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		// Advancing 4000 ms passes the real end at 3000 ms.
		idle(4000);
		JSONArray reports = TestServer.server().state.list("suggestions");
		await(() -> reports.length() > 0);
		// The latest report names song 12.
		assertTrue(reports.getJSONObject(reports.length() - 1).getString("content").contains("音乐ID:12"));
		// the next song plays on
		assertEquals("11", service.currentSongId);
		assertTrue(MusicService.mediaPlayer.isPlaying());
	}

	@Test
	public void goesOnTellingTheTimeAfterThePlayerFailsOnce() throws Exception {
		keepSong("11");
		keepSong("12");
		command("addAndPlayMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		// the device's player has gone into its error state and refuses to say where it is
		shadowOf(MusicService.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// With EMULATE the shadow acts as a real player in the END state, so position queries
		// fail.
		shadowOf(MusicService.mediaPlayer).setState(ShadowMediaPlayer.State.END);
		// A second of clock time lets the position timer run against the failing player.
		idle(1000);
		command("addAndPlayMusic", "f_id", "12", "f_name", "小星星", "f_music_size", "00:03", "f_file", "");
		idle(1500);
		// After a new song plays, the position updates again, so the failure did not stop the
		// timer.
		assertTrue(service.currentPosition > 0);
	}

	@Test
	public void tellsTheScreensWhenItPauses() throws Exception {
		keepSong("11");
		command("addAndPlayMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		command("PAUSE");
		Intent last = null;
		// Keeps only the last broadcast sent, which is checked below.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			last = sent;
		}
		assertEquals("cn.jaldator.music", last.getAction());
		assertEquals("refresh", last.getStringExtra("msg"));
		assertFalse(service.isPlaying);
	}

	@Test
	public void goesOnToTheNextSongOnTheMainThreadWhenOneEndsWithoutNetwork() throws Exception {
		String path = AppUtils.getRootPath(app) + "music/12.jaldator";
		new File(path).getParentFile().mkdirs();
		new FileOutputStream(path).close();
		// A 3000 ms file whose size also reads 00:03.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		keepSong("11");
		command("addAndPlayMusic", "f_id", "12", "f_name", "小星星", "f_music_size", "00:03", "f_file", "");
		command("addMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		// No active network from here on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// 3500 ms passes the end of the 3000 ms song.
		idle(3500);
		// the three seconds of the next-song timer pass while the main thread is busy elsewhere
		Thread.sleep(3500);
		// The index is still 0 after the sleep, since the next-song step is posted to the main
		// looper, which has not run yet.
		assertEquals(0, service.currentIndex);
		// Running the queued main-looper work moves play on to index 1.
		idle(0);
		assertEquals(1, service.currentIndex);
		assertTrue(MusicService.mediaPlayer.isPlaying());
	}

	@Test
	public void stopsTheMusicAndItsListenersWhenDestroyed() throws Exception {
		keepSong("11");
		command("addAndPlayMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		service.onDestroy();
		// onDestroy clears the static player.
		assertNull(MusicService.mediaPlayer);
		for (ShadowApplication.Wrapper registered : shadowOf((Application) app).getRegisteredReceivers()) {
			// No receiver left registered may be a class nested in MusicService.
			assertNotEquals(MusicService.class, registered.getBroadcastReceiver().getClass().getEnclosingClass());
		}
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone-state listener is unregistered, so no events are listened for.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
	}
}
