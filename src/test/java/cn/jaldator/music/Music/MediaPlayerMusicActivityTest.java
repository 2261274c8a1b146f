/*
 * Exercises the full-screen player against a MusicService started in setUp. Two songs are kept on
 * disk and queued through broadcast commands: the first with addAndPlayMusic so it plays, the
 * second with addMusic. The activity is built afterwards so it opens on the playing song. Each
 * test clicks the player's controls, then advances the main looper's clock with idle so that
 * posted updates, the sleep-timer countdown and OffService can run. Assertions read the service's
 * public fields and the static MediaPlayer directly.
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;
import cn.jaldator.music.Tools.ToolsTesting;
import cn.jaldator.service.MusicService;
import cn.jaldator.service.OffService;

/** The full-screen player: controls, sleep timer, saving and sharing the song now playing. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerMusicActivityTest {

	/**
	 * The instance returned by startService; tests read its isPlaying, playMode and onlineSongs to
	 * see what the player's clicks did.
	 */
	private MusicService service;
	private MediaPlayerMusicActivity player;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// keepSong creates each file and registers it as an hour long, so the player can prepare
		// it and no song ends during the long idles of the timer test.
		keepSong("11");
		keepSong("12");
		service = startService();
		// The sleep timer reads and cancels through OffService.instance, so that service must
		// exist too.
		Robolectric.setupService(OffService.class);
		// Order matters: song 11 is added and played first, so it is current, and song 12 is
		// appended after it as the next song.
		command("addAndPlayMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		command("addMusic", "f_id", "12", "f_name", "小星星", "f_music_size", "00:02", "f_file", "");
		player = Robolectric.buildActivity(MediaPlayerMusicActivity.class).setup().get();
		// Lets the playback start and the screen's posted title update run before any test looks.
		idle(600);
	}

	private String title() {
		return ((TextView) player.findViewById(R.id.textView_music_name)).getText().toString();
	}

	@Test
	public void controlsPlayPauseSkipSeekAndCycleMode() {
		assertEquals("摇篮曲", title());
		assertTrue(MusicService.mediaPlayer.isPlaying());
		// The same button toggles: the first click pauses and the second resumes. Each click is
		// followed by idle so the change reaches the service.
		player.findViewById(R.id.btn_play).performClick();
		idle(600);
		assertFalse(service.isPlaying);
		player.findViewById(R.id.btn_play).performClick();
		idle(600);
		assertTrue(MusicService.mediaPlayer.isPlaying());

		// Next moves from song 11 to 12 and previous moves back, so the title is checked after
		// each step.
		player.findViewById(R.id.btn_next).performClick();
		idle(600);
		assertEquals("小星星", title());
		player.findViewById(R.id.btn_pre).performClick();
		idle(600);
		assertEquals("摇篮曲", title());

		SeekBar seekBar = (SeekBar) player.findViewById(R.id.SeekBar);
		// The listener is called directly, as a drag by the user would call it: progress 1500 with
		// fromUser true, then stop-tracking, after which the player reports position 1500.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle(0);
		assertEquals(1500, MusicService.mediaPlayer.getCurrentPosition());

		// Each click of the sequence button moves to the next mode, so the modes expected after
		// three clicks starting from normal are loop, random, then normal again.
		int[] modes = { MusicService.MODE_LOOP, MusicService.MODE_RANDOM, MusicService.MODE_NORMAL };
		for (int mode : modes) {
			player.findViewById(R.id.btn_sequence).performClick();
			idle(0);
			assertEquals(mode, service.playMode);
		}
	}

	@Test
	public void sleepTimerPausesTheMusicOrIsCancelled() {
		player.findViewById(R.id.btn_timing).performClick();
		// OK with no time row chosen only toasts a prompt and starts nothing.
		player.findViewById(R.id.btn_ok).performClick();
		assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) player.findViewById(R.id.listView);
		// getView builds a fresh row, and clicking its time button chooses row 0. After 60.5 s the
		// countdown reads 04:00, so row 0 is five minutes. After another 240 s, 300.5 s in all,
		// the music is paused and the list is shown again.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_time).performClick();
		player.findViewById(R.id.btn_ok).performClick();
		assertEquals("定时启动成功", ShadowToast.getTextOfLatestToast());
		idle(60_500);
		assertEquals("04:00", ((TextView) player.findViewById(R.id.textView_time)).getText().toString());
		idle(240_000);
		assertFalse(service.isPlaying);
		assertEquals(View.VISIBLE, list.getVisibility());

		// After row 1 is chosen, the first OK starts the timer and the second OK stops it, which
		// leaves a remaining time of 0.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_time).performClick();
		player.findViewById(R.id.btn_ok).performClick();
		player.findViewById(R.id.btn_ok).performClick();
		assertEquals("定时停止成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, OffService.instance.getRemainingTime());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void onAPhoneTheTimerListAndItsOkAreOnScreenAndSetATimer() {
		View panel = player.findViewById(R.id.relativeLayout_timing);
		assertEquals(View.GONE, panel.getVisibility());
		player.findViewById(R.id.btn_timing).performClick();
		idle(100);
		ListView list = (ListView) player.findViewById(R.id.listView);
		View ok = player.findViewById(R.id.btn_ok);
		assertTrue(list.getChildCount() > 3);
		assertTrue(ToolsTesting.onScreen(ok));

		// getChildAt uses a laid-out row. Row 1 gives 600 remaining, twice the 300 of row 0 traced
		// above, and choosing it closes the timing panel.
		list.getChildAt(1).findViewById(R.id.btn_time).performClick();
		ok.performClick();
		assertEquals("定时启动成功", ShadowToast.getTextOfLatestToast());
		assertEquals(600, OffService.instance.getRemainingTime());
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void savesTheSongForOfflineAfterMobileDataConfirm() {
		// The download click asks for confirmation before using mobile data; confirming saves song
		// 11, which then heads the service's onlineSongs.
		player.findViewById(R.id.btn_download).performClick();
		player.findViewById(R.id.btn_conflrm).performClick();
		idle(0);
		assertEquals("摇篮曲 添加离线播放列表成功", ShadowToast.getTextOfLatestToast());
		assertEquals("11", service.onlineSongs.get(0).getId());
	}

	@Test
	public void sharesTheSongNowPlaying() throws Exception {
		player.findViewById(R.id.btn_share).performClick();
		// The share intent is started only later, so the test polls with peek, which leaves the
		// intent in place for getNextStartedActivity to take.
		await(() -> shadowOf(player).peekNextStartedActivity() != null);
		Intent share = shadowOf(player).getNextStartedActivity();
		assertTrue(share.getExtras().toString().contains("摇篮曲"));
	}
}
