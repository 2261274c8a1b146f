package cn.jaldator.service;

import static cn.jaldator.music.Music.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;

/** The lock-screen player, opened by the screen watcher each time the screen turns on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCloseMusicPlayTest {

	private MusicService service;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		keepSong("11");
		keepSong("12");
		service = startService();
		command("addAndPlayMusic", "f_id", "11", "f_name", "摇篮曲", "f_music_size", "00:02", "f_file", "");
		command("addMusic", "f_id", "12", "f_name", "小星星", "f_music_size", "00:02", "f_file", "");
	}

	@Test
	public void screenOnOpensTheLockScreenPlayerThatControlsTheMusic() {
		Robolectric.setupService(ScreenCloseReceiver.class);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ScreenCloseMusicPlay.class.getName(), started.getComponent().getClassName());

		ActivityController<ScreenCloseMusicPlay> controller = Robolectric.buildActivity(ScreenCloseMusicPlay.class, started).setup();
		ScreenCloseMusicPlay screen = controller.get();
		idle(600);
		assertEquals("摇篮曲", ((TextView) screen.findViewById(R.id.textView_music_name)).getText().toString());
		screen.findViewById(R.id.btn_next).performClick();
		idle(600);
		assertEquals("小星星", ((TextView) screen.findViewById(R.id.textView_music_name)).getText().toString());
		screen.findViewById(R.id.btn_play).performClick();
		idle(600);
		assertFalse(service.isPlaying);

		// while it shows, turning the screen on again opens no second one
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		controller.pause().stop().destroy();
	}
}
