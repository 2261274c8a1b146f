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
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import android.content.Intent;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.Tools.ToolsTesting;
import cn.jaldator.music.User.UserSetting;

/** The lock-screen player, opened by the screen watcher (running while the settings' switch is on) each time the screen turns on. */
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

	private static String lastStartedService() {
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		return started.get(started.size() - 1).getComponent().getClassName();
	}

	@Test
	public void screenOnOpensTheLockScreenPlayerThatControlsTheMusic() {
		// the settings' lock-screen switch starts the screen watcher, and so does the app's start while it is on
		UserSetting settings = Robolectric.buildActivity(UserSetting.class).setup().get();
		settings.findViewById(R.id.setting_suoping).performClick();
		assertEquals(ScreenCloseReceiver.class.getName(), lastStartedService());
		((MusicApplication) RuntimeEnvironment.getApplication()).startServices();
		assertEquals(ScreenCloseReceiver.class.getName(), lastStartedService());
		ServiceController<ScreenCloseReceiver> watcher = Robolectric.buildService(ScreenCloseReceiver.class).create();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ScreenCloseMusicPlay.class.getName(), started.getComponent().getClassName());

		ActivityController<ScreenCloseMusicPlay> controller = Robolectric.buildActivity(ScreenCloseMusicPlay.class, started).setup();
		ScreenCloseMusicPlay screen = controller.get();
		idle(600);
		assertEquals("摇篮曲", ((TextView) screen.findViewById(R.id.textView_music_name)).getText().toString());
		// the timing panel (an empty time, 确定 and 关闭) stays closed at rest, as on the player
		assertFalse(ToolsTesting.onScreen(screen.findViewById(R.id.relativeLayout_timing)));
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

		// turned off, the watcher stops
		settings.findViewById(R.id.setting_suoping).performClick();
		assertEquals(ScreenCloseReceiver.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		watcher.destroy();
	}
}
