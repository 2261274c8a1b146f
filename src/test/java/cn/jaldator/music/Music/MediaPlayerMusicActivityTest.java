package cn.jaldator.music.Music;

import static cn.jaldator.music.Music.MusicTests.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerMusicActivityTest {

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
	public void playerShowsAndSwitchesSongs() throws Exception {
		MediaPlayerMusicActivity player = Robolectric.buildActivity(MediaPlayerMusicActivity.class).setup().get();
		idle(600);
		TextView title = (TextView) player.findViewById(R.id.textView_music_name);
		assertEquals("摇篮曲", title.getText().toString());
		player.findViewById(R.id.btn_next).performClick();
		idle(600);
		assertEquals("小星星", title.getText().toString());
	}
}
