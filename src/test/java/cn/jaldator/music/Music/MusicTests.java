package cn.jaldator.music.Music;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.os.Looper;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.service.MusicService;


/** What the music tests share: the player service, songs the device already keeps, waiting for replies. */
public class MusicTests {

	/** Starts the player service as the application does. */
	public static MusicService startService() {
		return Robolectric.setupService(MusicService.class);
	}

	/** Tells the device's player the length of a song file at this address (an hour: no song ends by itself here). */
	public static void knowSource(String path) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
	}

	/** A song already downloaded to the player's music folder, known to the device's player. */
	public static void keepSong(String id) throws Exception {
		String path = AppUtils.getRootPath(RuntimeEnvironment.getApplication()) + "music/" + id + ".jaldator";
		new File(path).getParentFile().mkdirs();
		new FileOutputStream(path).close();
		knowSource(path);
	}

	/** Logs the seed account 小雨妈妈 in and keeps its session in the store, as the login screen does. */
	public static void login() throws Exception {
		MultipartEntity form = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		form.addPart("useremail", new StringBody("小雨妈妈", Charset.forName("UTF-8")));
		form.addPart("userpwd", new StringBody("123456", Charset.forName("UTF-8")));
		JSONObject session = new ApiClient(RuntimeEnvironment.getApplication()).post("login", form);
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			store.putString(session.getString(key), key);
		}
	}

	/** Sends a command to the player service as the screens do. */
	public static void command(String msg, String... extras) {
		Intent intent = new Intent("cn.jaldator.music").putExtra("msg", msg);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle(0);
	}

	/** Runs the main looper for this long (ms) of its clock. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds (the server's reply has come), at most 20 s. */
	public static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
