package cn.jaldator.service;

import static cn.jaldator.music.Music.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.utils.AppUtils;

import com.liulishuo.filedownloader.services.FileDownloadService;


/** The background player streams an online song while it downloads, and keeps it (a class of its own: the downloader's state outlives a test). */
@RunWith(RobolectricTestRunner.class)
public class MusicStreamTest {

	private MusicService service;
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		service = startService();
		// the device runs the download service in the app's process
		FileDownloadService.SeparateProcessService downloads = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloads.onBind(new Intent()));
	}

	@Test
	public void streamsAnOnlineSongWhileItDownloadsAndKeepsIt() throws Exception {
		knowSource(AppUtils.getRootPath(app) + "tmp/15.jaldator");
		// as the album screen asks it
		app.sendBroadcast(new Intent("cn.jaldator.music").putExtra("msg", "addAndPlayMusic").putExtra("f_id", "15")
				.putExtra("f_name", "林间溪流").putExtra("f_music_size", "00:02").putExtra("f_file", "").putExtra("isOnline", true));
		idle(0);
		File kept = new File(service.getMusicFilePath(service.localSongs.get(0)));
		// the download reports its progress every half second
		for (int i = 0; i < 100 && !(kept.exists() && MusicService.mediaPlayer.isPlaying()); i++) {
			Thread.sleep(100);
			idle(500);
		}
		assertEquals(TestServer.start() + "/files/song.wav", service.localSongs.get(0).getUrl());
		assertTrue(MusicService.mediaPlayer.isPlaying());
		assertTrue(kept.exists());

		// 致爱丽丝 is chosen, and 摇篮曲 straight after it, before its download has begun: it is kept all the same
		keepSong("11");
		app.sendBroadcast(new Intent("cn.jaldator.music").putExtra("msg", "addAndPlayMusic").putExtra("f_id", "14")
				.putExtra("f_name", "致爱丽丝").putExtra("f_music_size", "00:02").putExtra("f_file", ""));
		command("addAndPlayMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		File keptToo = new File(service.getMusicFilePath(service.localSongs.get(1)));
		for (int i = 0; i < 100 && !keptToo.exists(); i++) {
			Thread.sleep(100);
			idle(500);
		}
		assertTrue(keptToo.exists());
		assertFalse(new File(service.getTempFilePath(service.localSongs.get(1))).exists());
		assertEquals("11", service.currentSongId);
	}
}
