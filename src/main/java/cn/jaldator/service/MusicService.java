/*
 * Runs background music playback: screens send commands as broadcasts on the "cn.jaldator.music"
 * action, CommandReceiver routes them to the play, pause, skip, mode and list-editing methods, and
 * the service broadcasts "refresh" and "music_clear" back on the same action. Songs are kept in
 * two lists, localSongs and onlineSongs, and playlist points at one of them according to listType
 * and isLocalMode, with currentIndex, history and lastSongId tracking position. A song whose file
 * exists under music/ plays directly. Otherwise a background task fetches its URL, FileDownloader
 * writes it into tmp/, and download callbacks start playback from there; the DownloadManager path
 * also fills tmp/ and moves finished files into music/. A 500 ms progressUpdater loop keeps the
 * public name, time and position fields current, and onCreate must run first because the static
 * instance serves as the Context throughout.
 */
package cn.jaldator.service;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.customview.GoodCommentDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.net.DownloadStatusQuery;
import cn.jaldator.framework.library.data.FileStore;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.model.DownloadRecord;
import cn.jaldator.model.MusicItem;
import cn.jaldator.music.MainActivity;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 后台播放听音服务
 *
 */
public class MusicService extends Service implements
		MediaPlayer.OnCompletionListener {
	// 广播接受器，用于接受从界面操作发回的数据
	class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Precondition: the intent carries extras with a "msg" string. That string selects
			// exactly one branch, and a value matching none of them, such as the "refresh" this
			// service broadcasts itself, is ignored.
			String msg = intent.getExtras().getString("msg");
			if (msg.equals("PLAY")) {
				resume();
			} else if (msg.equals("PAUSE")) {
				pause();
			} else if (msg.equals("playZDMusicById")) {
				String id = intent.getExtras().getString("id");
				// When the sender omits isOnline it defaults to true, which playById maps to list
				// type 0, the localSongs list.
				Boolean isOnline = intent.getExtras().getBoolean("isOnline", true);

				playById(id, isOnline);
			} else if (msg.equals("NEXT")) {
				playNext();
			} else if (msg.equals("PRE")) {
				playPrevious();
			} else if (msg.equals("Normal")) {
				setPlayMode(MODE_NORMAL);
			} else if (msg.equals("STOP")) {
				// STOP is handled the same as PAUSE, so the player and its position are kept
				// rather than released.
				pause();
			} else if (msg.equals("Loop")) {
				setPlayMode(MODE_LOOP);
			} else if (msg.equals("Random")) {
				setPlayMode(MODE_RANDOM);
			} else if (msg.equals("download")) {

				// Concatenating the name with "" turns a missing f_name into the text "null"
				// instead of a null reference.
				MusicItem song = new MusicItem();
				song.setId(intent.getExtras().getString("f_id"));
				song.setName(intent.getExtras().getString("f_name") + "");
				song.setMusicSize(intent.getExtras().getString("f_music_size"));
				song.setFile(intent.getExtras().getString("f_file"));

				// With the flag false, addSong puts the song in onlineSongs and starts a URL fetch
				// and download unless its file already exists.
				addSong(song, false);
			} else if (msg.equals("redownload")) {
				MusicItem song = new MusicItem();
				song.setId(intent.getExtras().getString("f_id"));
				song.setName(intent.getExtras().getString("f_name") + "");
				song.setMusicSize(intent.getExtras().getString("f_music_size"));
				song.setFile(intent.getExtras().getString("f_file"));
				redownloadSong(song);
			} else if (msg.equals("errplay")) {
			} else if (msg.equals("addMusic")) {
				MusicItem song = new MusicItem();
				song.setId(intent.getExtras().getString("f_id"));
				song.setName(intent.getExtras().getString("f_name") + "");
				song.setMusicSize(intent.getExtras().getString("f_music_size"));
				song.setFile(intent.getExtras().getString("f_file"));
				// With the flag true, addSong only adds the song to localSongs and its map; no
				// download is started.
				addSong(song, true);
			} else if (msg.equals("addAndPlayMusic")) {
				MusicItem song = new MusicItem();
				song.setId(intent.getExtras().getString("f_id"));
				song.setName(intent.getExtras().getString("f_name") + "");
				song.setMusicSize(intent.getExtras().getString("f_music_size"));
				song.setFile(intent.getExtras().getString("f_file"));
				Boolean isOnline = intent.getExtras().getBoolean("isOnline", true);

				// The song is added before playById runs, so the id lookup in the selected list
				// can find it.
				addSong(song, isOnline);
				playById(song.getId(), isOnline);
			}
		}
	}

	// 下载完成广播接收器
	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a download id yields 0, which onDownloadFinished still queries.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			onDownloadFinished(id);
		}
	}

	// 电话状态监听器
	class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// Playback resumes only if the pause came from a call, so music the user had
				// paused stays paused after hanging up.
				if (pausedByCall) {
					mediaPlayer.start();
					isPlaying = true;
					pausedByCall = false;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// instance is this same service object once onCreate has run, so
				// instance.isPlaying is the field cleared just below.
				if (instance.isPlaying) {
					mediaPlayer.pause();
					isPlaying = false;
					pausedByCall = true;
				}
			// The off-hook case has no break and runs on into this check; because isPlaying was
			// just cleared, the second check finds nothing to do.
			case TelephonyManager.CALL_STATE_RINGING:
				if (instance.isPlaying) {
					mediaPlayer.pause();
					isPlaying = false;
					pausedByCall = true;
				}
				break;
			}
		}

	}

	// 内容观察者
	class DownloadObserver extends ContentObserver {
		public DownloadObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
		}
	}

	/**
	 * 提交播放错误反馈
	 * 
	 */
	private class ErrorReportTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// The raw AsyncTask receives the String[] built in reportError, so this cast matches
			// what execute is given.
			return sendFeedback((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((String) result);
		}

		protected void onResult(String string) {

		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String sendFeedback(String... msgs) {
			// Only the first message is sent; any further parameters are ignored.
			String content = msgs[0];

			ApiClient client = new ApiClient(MusicService.instance);
			try {
				// The message is URL-encoded into a feedback post; every network or parse
				// exception is swallowed and null is returned, so onResult always receives null.
				client.post("Suggest&mail="
						+ "musicerror@feedback.example" + "&content="
						+ URLEncoder.encode(content) + "&from=2");
			} catch (ClientProtocolException e) {
			} catch (JSONException e) {
			} catch (IOException e) {
			}
			return null;
		}
	}

	/**
	 * 获取下载地址并开始下载
	 * 
	 */
	private class FetchUrlTask extends AsyncTask {
		/**
		 * song and tries live on the task object, so the recursive retries below share one
		 * counter.
		 */
		MusicItem song;
		int tries = 0;

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchUrl((MusicItem[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((String) result);
		}

		protected void onResult(String string) {

		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String fetchUrl(MusicItem... params) {
			song = params[0];
			ApiClient client = new ApiClient(MusicService.instance);
			try {
				// The response body of the GetMusicURL request is stored on the song as its
				// download URL.
				client.request("GetMusicURL", song.getId());
				song.setUrl(client.getResponse());

				// If a song with the same id was already fetched, the method returns before
				// registering listeners or enqueueing, so each id is downloaded at most once per
				// service lifetime; the URL on the passed object has still been updated.
				for (int i = 0; i < fetchedSongs.size(); i++) {
					if (fetchedSongs.get(i).getId().equals(song.getId())) { return null; }
				}
				// Listeners are registered before the enqueue so the completion broadcast for this
				// download is caught, and the song is recorded only after the enqueue succeeds.
				registerDownloadListeners(song);
				enqueueDownload(song);
				fetchedSongs.add(song);

			} catch (ClientProtocolException e) {
				// tries is incremented before the comparison, giving at most three attempts:
				// failures raise it to 1 and 2, which retry, and the third failure raises it to 3
				// and stops.
				if (++tries < 3) fetchUrl(song);
			} catch (JSONException e) {
				if (++tries < 3) fetchUrl(song);
			} catch (IOException e) {
				if (++tries < 3) fetchUrl(song);
			}

			return null;
		}
	}

	/**
	 * 获取播放地址并开始缓冲
	 * 
	 */
	private class PlayUrlTask extends AsyncTask {
		MusicItem song;
		int tries = 0;

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchPlayUrl((MusicItem[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// fetchPlayUrl always returns null, and showConnecting ignores its argument, so the
			// connecting label is set after every run.
			showConnecting((String) result);
		}

		protected void showConnecting(String string) {
			// progressUpdater overwrites this label on its next tick unless isBuffering is set,
			// which playSong does before fetching.
			currentSongName = "正在连接……";
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String fetchPlayUrl(MusicItem... params) {
			song = params[0];
			ApiClient client = new ApiClient(MusicService.instance);
			try {
				// A song without an id is skipped entirely: no URL request, no download and no
				// play count.
				if (song.getId() != null) {
					client.request("GetMusicURL", song.getId() + "");
					song.setUrl(client.getResponse());
					// The FileDownloader task started here writes to the temp path, and its
					// progress callback starts playback once enough is buffered.
					startDownload(song);
					// For a user who is not logged in while is_lock is 1, each fetched play adds
					// one to notloginplaynumber, the counter showTrialDialog reads; once the
					// counter reads 999 it is no longer changed.
					int is_lock = settings.getInt("is_lock");
					if (!AppUtils.isLoggedIn(instance)) {
						if (is_lock == 1) {
							int num = settings.getInt("notloginplaynumber");
							if (num != 999) {
								num = num + 1;
								settings.putInt(num, "notloginplaynumber");
							}
						}
					}
				}
			} catch (ClientProtocolException e) {
				currentSongName = "获取播放地址失败，正在重试……";
				// Same three-attempt retry as FetchUrlTask, with a retry label shown meanwhile.
				if (++tries < 3) fetchPlayUrl(song);
			} catch (JSONException e) {
				currentSongName = "获取播放地址失败，正在重试……";
				if (++tries < 3) fetchPlayUrl(song);
			} catch (IOException e) {
				currentSongName = "获取播放地址失败，正在重试……";
				if (++tries < 3) fetchPlayUrl(song);
			}

			return null;
		}
	}

	/**
	 * Assigned in onCreate and used as the Context by the tasks, broadcasts and storage helpers,
	 * so none of them can run before the service is created.
	 */
	public static MusicService instance;
	/*
	 * 播放模式定义
	 */
	public static int MODE_NORMAL = 0;
	public static int MODE_LOOP = 1;
	public static int MODE_RANDOM = 2;

	/*
	 * 播放器相关变量
	 */
	public static MediaPlayer mediaPlayer = null;

	private Map<MusicItem, FileDownloader> downloaderMap = new HashMap<MusicItem, FileDownloader>();

	/*
	 * 广播接受模块
	 */
	private CommandReceiver commandReceiver;
	/**
	 * Kept so onDestroy can unregister the same listener object with LISTEN_NONE.
	 */
	private CallStateListener callStateListener;

	/*
	 * 播放列表类型
	 */
	public int listType;

	/*
	 * 下载相关
	 */
	private DownloadCompleteReceiver downloadReceiver;
	/**
	 * Obtained in registerDownloadListeners, so removeSong and onDownloadFinished rely on a fetch
	 * having run at least once.
	 */
	private DownloadManager downloadManager;
	/**
	 * At most one observer is registered at a time, since registerDownloadListeners unregisters
	 * the previous one first.
	 */
	private DownloadObserver downloadObserver;
	// 下载记录
	private List<DownloadRecord> downloadRecords;
	/**
	 * Holds the most recent FileDownloader task; startDownload pauses all others before creating
	 * it.
	 */
	private BaseDownloadTask downloadTask;
	/**
	 * Persists the playlist and both song lists; saveState creates it lazily if it is missing.
	 */
	public ApiClient apiClient;

	/*
	 * 状态监听
	 */
	final Handler handler = new Handler();
	/*
	 * 当前播放模式
	 */
	public int playMode = MODE_NORMAL;

	/**
	 * 当前播放列表
	 */
	public ArrayList<MusicItem> playlist;
	/**
	 * 当前播放歌曲的记录
	 */
	public ArrayList<MusicItem> history;
	/**
	 * 当前播放歌曲名称
	 */
	public String currentSongName;
	/**
	 * 存储已经获取地址的歌曲
	 */
	public ArrayList<MusicItem> fetchedSongs;
	/**
	 * The two song lists that playlist switches between: setListType uses type 0 for localSongs
	 * and any other type for onlineSongs.
	 */
	public ArrayList<MusicItem> localSongs;
	public ArrayList<MusicItem> onlineSongs;
	/**
	 * Id-keyed maps mirroring the two lists, used by addSong to reject duplicates; they are built
	 * in onCreate and kept in step by addSong and removeSong.
	 */
	public Map<String, MusicItem> localSongMap;
	public Map<String, MusicItem> onlineSongMap;
	/**
	 * 当前播放歌曲下标
	 */
	public int currentIndex = 0;

	/**
	 * 当前播放时间与播放时长信息
	 */
	public int currentPosition = 0;

	/**
	 * 当前歌曲总时长
	 */
	public int currentDuration = 0;
	/**
	 * 当前缓冲位置
	 */
	public int bufferedPosition = 0;

	/**
	 * 当前缓冲阈值
	 */
	public int bufferThreshold = 0;

	/**
	 * 当前缓冲百分比
	 */
	public int bufferPercent = 0;
	/**
	 * 当前歌曲大小
	 */
	public String currentSongSize;

	/**
	 * 当前总时长文本
	 */
	public String totalTimeText;

	/**
	 * 当前播放时间文本
	 */
	public String currentTimeText;

	/**
	 * 当前播放歌曲id
	 */
	public String currentSongId;

	/**
	 * 当前播放歌曲文件
	 */
	public String currentSongFile;

	/**
	 * 判断当前状态是否为播放
	 */
	public boolean isPlaying = false;
	/**
	 * Set only by CallStateListener, so returning to idle restarts only what a call interrupted.
	 */
	private boolean pausedByCall = false;

	/**
	 * 判断当前状态是否为缓冲
	 */
	private boolean isBuffering = false;

	/**
	 * 用于自动跳转到下一首的计时器
	 */
	private Timer autoNextTimer;

	/**
	 * 当前状态——期望的播放状态，用于缓冲时自动处理播放状态
	 */
	public boolean wantsPlay = false;

	/**
	 * 手机是否允许非wifi下播放
	 */
	public boolean allowMobileData = false;
	/**
	 * 决定是否允许当前播放模式为本地还是在线
	 */
	public boolean isLocalMode = true;

	/**
	 * 上一首歌的id，用于防止随机播放时出现重复
	 */
	public String lastSongId;
	/**
	 * Id of the song most recently enqueued with DownloadManager; addSong skips a new fetch for
	 * that same id.
	 */
	private String lastDownloadId;
	/**
	 * 用户设置存储
	 */
	private UserDataStore settings;

	/*
	 * 用于保证连接条件
	 */
	private WifiManager.WifiLock wifiLock;

	/**
	 * 恢复播放
	 */
	private void resume() {
		// With nothing in the list, a toast is shown and no state changes.
		if (playlist == null || playlist.size() == 0) {
			AppUtils.showToast(instance, "当前尚未添加音乐，请添加音乐后再播放");
			return;
		}
		isPlaying = true;
		wantsPlay = true;
		if (playlist != null && playlist.size() != 0) {
			// An existing player is simply restarted; start() on a player in the wrong state
			// throws IllegalStateException, which is ignored here.
			if (mediaPlayer != null) {
				try {
					mediaPlayer.start();
				} catch (IllegalStateException e) {
				}
			} else {
				// After stop() has cleared the player, resuming rebuilds it and replays the entry
				// at currentIndex from the start.
				resetPlayer();
				playSong(playlist.get(currentIndex), true);
			}
		}
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		// Clearing mediaPlayer means the next resume goes through resetPlayer and playSong instead
		// of restarting this player.
		isPlaying = false;
		wantsPlay = false;
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer = null;
		}
		// The "refresh" message asks listeners on this action to redraw; this service's own
		// CommandReceiver also receives it but has no branch for it.
		Intent intent = new Intent();
		intent.setAction("cn.jaldator.music");
		intent.putExtra("msg", "refresh");
		instance.sendBroadcast(intent);
	}

	/**
	 * 播放下一首
	 */
	private void playNext() {
		System.gc();
		if (playlist == null || playlist.size() == 0) { return; }
		// With a single song, or an index left past the end by a removal, playback restarts at
		// entry 0 without consulting the play mode.
		if (playlist.size() == 1 || currentIndex >= playlist.size()) {
			// 如果当前歌曲播放完毕时列表中只剩一首歌曲，或下标已超出列表，从第一首播放
			currentIndex = 0;
			playSong(playlist.get(currentIndex), true);
			return;
		}

		// Normal and loop modes step forward cyclically, for example index 3 in a four-song list
		// wraps to 0.
		if (playMode == MODE_NORMAL || playMode == MODE_LOOP) {
			if (playlist.size() - 1 == currentIndex) {
				currentIndex = 0;
			} else {
				currentIndex++;
			}
			// If the new entry has the same id as the song just played, the method recurses and
			// steps again. For example, in [a, b, c] at index 0 with lastSongId a, index 1 holds
			// b, so b plays.
			if (lastSongId != null
					&& playlist.get(currentIndex).getId().equals(lastSongId)) {
				playNext();
			} else {
				lastSongId = playlist.get(currentIndex).getId();
				playSong(playlist.get(currentIndex), true);
			}
		} else if (playMode == MODE_RANDOM) {

			int size = playlist.size();
			// The index falls in 0 to size-1; a draw equal to lastSongId is discarded by
			// recursing, so random mode never repeats the same song twice in a row when the list
			// holds other ids.
			int index = new Random().nextInt(size) % (size + 1);

			if (playlist.get(index).getId().equals(lastSongId)) {
				playNext();
			} else {
				currentIndex = index;
				lastSongId = playlist.get(currentIndex).getId();
				playSong(playlist.get(currentIndex), true);
			}

		}
	}

	/**
	 * 如果播放错误自动转到下一首播放
	 */
	private void scheduleAutoNext() {
		// Three seconds later, on the handler's thread, playback advances only if the service
		// still means to play, the player is silent and no buffering label is showing.
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// 在主线程上切歌，与界面和播放器的其他操作同一线程
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mediaPlayer == null) { return; }
						// A name containing 缓冲, as set by the buffering paths, means data is still
						// arriving, so no skip is made.
						if (currentSongName != null && currentSongName.indexOf("缓冲") != -1) { return; }
						if (isPlaying && !mediaPlayer.isPlaying()) {
							playNext();
						}
					}
				});
			}
		};
		// Cancelling the earlier timer keeps at most one pending auto-skip.
		if (autoNextTimer != null) {
			autoNextTimer.cancel();
		}
		autoNextTimer = new Timer();
		autoNextTimer.schedule(timerTask, 3000);
	}

	/**
	 * 播放前面一首
	 */
	private void playPrevious() {

		if (playlist == null || playlist.size() == 0) { return; }
		if (playMode == MODE_NORMAL || playMode == MODE_LOOP) {
			if (currentIndex == 0) {
				currentIndex = playlist.size() - 1;
			} else {
				currentIndex--;
			}
			// In normal and loop modes, stepping back onto an entry with the current song's id
			// does nothing.
			if (lastSongId != null
					&& playlist.get(currentIndex).getId().equals(lastSongId)) {
				return;
			} else {
				lastSongId = playlist.get(currentIndex).getId();
				// The last history entry is dropped so history keeps pace with backward steps.
				if (history.size() != 0) {
					history.remove(history.size() - 1);
				}
				playSong(playlist.get(currentIndex), false);
			}
		} else if (playMode == MODE_RANDOM) {
			// Random mode with at most one history entry has nothing to go back to, so it steps
			// back by index, wrapping from 0 to the last entry.
			if (history.size() == 0 || history.size() == 1) {
				if (currentIndex == 0) {
					currentIndex = playlist.size() - 1;
				} else {
					currentIndex--;
				}
				playSong(playlist.get(currentIndex), false);
			} else {
				// The current song is popped and the one before it replayed; playSong does not
				// re-add it because it is now the last history entry.
				history.remove(history.size() - 1);
				playSong(history.get(history.size() - 1), false);
				// currentIndex is moved to the last playlist entry whose id matches the replayed
				// song.
				for (int i = 0; i < playlist.size(); i++) {
					if (history.get(history.size() - 1).getId()
							.equals(playlist.get(i).getId())) currentIndex = i;
				}
			}
		}
	}

	/**
	 * 播放指定ID的音乐
	 * 
	 * @param id
	 */

	private boolean playById(String id, Boolean isOnline) {
		// A null id replays the current entry of the list selected before the list switch below,
		// and then the lookup loop matches nothing.
		resetPlayer();
		if (id == null) {
			playSong(playlist.get(currentIndex), true);
		}
		// isOnline true selects list type 0, localSongs; false selects onlineSongs.
		if (isOnline) {
			setListType(0);
		} else {
			setListType(1);
		}
		// Every entry with a matching id starts playback and sets currentIndex; the method returns
		// false in every case.
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.get(i).getId().equals(id)) {
				currentIndex = i;
				playSong(playlist.get(i), true);
			}
		}
		return false;
	}

	/**
	 * 播放歌曲
	 * 
	 * @param song
	 *            要播放的歌曲
	 * @param isForward
	 *            无法播放时是否转到下一首（否则转到上一首）
	 */
	private void playSong(MusicItem song, boolean isForward) {
		if (playlist == null || playlist.size() == 0) { return; }
		if (song == null) { return; }

		/*
		 * 初始化各个参数
		 */
		isPlaying = true;
		currentPosition = 0;
		// bufferThreshold is the download percentage the FileDownloader progress callback waits
		// for before starting playback from the temp file.
		bufferThreshold = 10;
		bufferedPosition = 0;
		// The expected duration is derived from the song's size field by AppUtils.parseDuration;
		// onCompletion compares the played position against it.
		currentDuration = AppUtils.parseDuration(song.getMusicSize());

		/*
		 * 记录用户播放历史
		 */
		if (history.size() > 0) {
			if (song != null
					&& !history.get(history.size() - 1).getId().equals(song.getId())) {
				history.add(song);
			}
		} else {
			history.add(song);
		}

		// The index is saved under "cursor", which onCreate reads back on the next start.
		new UserDataStore(instance).putInt(currentIndex, "cursor");

		// Three cases: in local mode with a file present it plays the file; in online mode it goes
		// straight to startPlayback, which skips to a neighbour if no file exists; in local mode
		// without a file it fetches the URL and streams through a download.
		if (AppUtils.fileExists(getMusicFilePath(song)) && isLocalMode) {
			startPlayback(song, false, isForward);
			isBuffering = false;
		} else if (!isLocalMode) {
			startPlayback(song, false, isForward);
			isBuffering = true;
		} else {
			isBuffering = true;
			fetchAndPlay(song);
		}

		// lastSongId tracks the entry at currentIndex, which playNext and playPrevious compare
		// against to avoid repeating it.
		if (currentIndex < playlist.size()) {
			lastSongId = playlist.get(currentIndex).getId();
		}
	}

	/**
	 * 用本地文件或缓冲文件创建播放器并开始播放
	 * 
	 * @param song
	 *            要播放的歌曲
	 * @param fromTemp
	 *            是否从缓冲目录播放
	 * @param isForward
	 *            无法播放时是否转到下一首（否则转到上一首）
	 */
	private void startPlayback(MusicItem song, boolean fromTemp, boolean isForward) {
		if (playlist == null || playlist.size() == 0) { return; }
		bufferPercent = 100;
		resetPlayer();
		String path;
		// Playing from music/ clears wantsPlay so later download callbacks, which require it, do
		// not restart playback over a finished file.
		if (fromTemp) {
			path = getTempFilePath(song);
		} else {
			path = getMusicFilePath(song);
			wantsPlay = false;
		}
		Uri uri = Uri.parse(path);
		currentDuration = AppUtils.parseDuration(song.getMusicSize());
		// This check always uses the music/ path, even when fromTemp is set. In online mode a
		// missing file skips forward or back; in local mode the code always goes on to create a
		// player.
		if (!AppUtils.fileExists(getMusicFilePath(song)) && !isLocalMode) {
			if (mediaPlayer != null) {
				resetPlayer();
			}
			if (isForward) {
				playNext();
			} else {
				playPrevious();
			}
		} else {
			// MediaPlayer.create returns null when the file cannot be prepared; the file is then
			// deleted and resume is retried three seconds later on a Timer thread.
			mediaPlayer = MediaPlayer.create(this, uri);
			if (mediaPlayer == null) {
				// 文件无法播放，删除后稍后重试
				mediaPlayer = new MediaPlayer();
				AppUtils.deleteFile(path);
				currentSongName = "文件错误，正在重试播放";
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						if (playlist.size() != 0) {
							resume();
						}
						cancel();
					}
				}, 3000);
			} else {
				// resetPlayer above has zeroed currentPosition, so playback starts from the
				// beginning.
				mediaPlayer.seekTo(currentPosition);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.start();
				isPlaying = true;
				// setLooping makes the player repeat on its own; onCompletion runs again only once
				// the mode is no longer loop when a new player is built.
				if (playMode == MODE_LOOP) {
					mediaPlayer.setLooping(true);
				}
				// The entry marked downloaded and shown in the labels is the one at currentIndex,
				// which need not be the song argument.
				if (playlist != null && currentIndex < playlist.size()) {
					playlist.get(currentIndex).setDownloaded(true);
					saveState();
					currentSongName = playlist.get(currentIndex).getName();
					currentSongId = playlist.get(currentIndex).getId();
					currentSongFile = playlist.get(currentIndex).getFile();
					totalTimeText = AppUtils.formatTime(currentDuration);
					currentTimeText = AppUtils.formatTime(currentPosition);
					mediaPlayer.start();
					Intent intent = new Intent();
					intent.setAction("cn.jaldator.music");
					intent.putExtra("msg", "refresh");
					instance.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * 获取url地址并开始播放
	 * 
	 * @param song
	 */
	private void fetchAndPlay(MusicItem song) {
		if (playlist == null || playlist.size() == 0) { return; }
		resetPlayer();
		if (AppUtils.isNetworkAvailable(instance)) {
			isPlaying = true;
			wantsPlay = true;
			bufferPercent = 0;
			currentSongName = "正在获取播放地址……";
			// The trial dialog is shown before PlayUrlTask raises the play count, so it sees the
			// count from the previous plays.
			if (!AppUtils.fileExists(getMusicFilePath(song))) {
				if (settings.getInt("is_lock") == 1) {
					showTrialDialog();
				}
				new PlayUrlTask().execute(new MusicItem[] { song });
			} else {
				// When the file already exists, playSong takes its direct-play branch, provided
				// local mode is on.
				playSong(playlist.get(currentIndex), true);
			}

			// The song id is published right away so listeners can highlight it while the URL is
			// still being fetched.
			currentSongId = playlist.get(currentIndex).getId();

			Intent intent = new Intent();
			intent.setAction("cn.jaldator.music");
			intent.putExtra("msg", "refresh");
			instance.sendBroadcast(intent);
		} else {
			if (MainActivity.instance != null) {
			}
		}
	}

	/**
	 * 如果未登录的话弹出福利试听版弹窗
	 */
	private void showTrialDialog() {
		// Logged-out users see a prompt when the count is 3, 5, 7, 9, 11 or 12. From 13 on, i is 1
		// to 10 and only 1 shows a prompt, about one play in ten. A count of 999 never shows one.
		if (!AppUtils.isLoggedIn(instance)) {
			Activity activity = AppUtils.getTopActivity();
			GoodCommentDialog goodCommentDialog = new GoodCommentDialog(
					activity);
			int num = settings.getInt("notloginplaynumber");
			if (num == 3) {
				goodCommentDialog
						.setTitle("畅听版福利")
						.setContent(
								"亲爱的，恭喜你获得一个尊享畅听版福利：\n只需打赏个好评即可畅听无弹窗")
						.setGoodText("马上领取").setRefuseText("下次再说").show();
			} else if (num == 5) {
				goodCommentDialog
						.setTitle("升级畅听版")
						.setContent("音乐如此美妙，何不赏个好评？\n还能轻松升级无弹窗畅听版，岂不美哉？")
						.setGoodText("马上升级").setRefuseText("下次再说").show();
			} else if (num == 7) {
				goodCommentDialog
						.setTitle("尊享畅听版")
						.setContent(
								"都说事不过三，你说咱们都这个交情了，\n你送我一个好评，我许你无限畅听")
						.setGoodText("马上享有").setRefuseText("下次再说").show();
			} else if (num == 9) {
				goodCommentDialog
						.setTitle("升级畅听版")
						.setContent("Hi，又见面啦！看来任性如你，就是爱我弹弹弹！\n真的不想再见求评价解脱！")
						.setGoodText("马上解脱").setRefuseText("下次再说").show();
			} else if (num == 11) {
				goodCommentDialog
						.setTitle("尊享畅听版")
						.setContent(
								"当你再看到我，我已明白你的心！\n来啊！互相伤害啊~")
						.setGoodText("不再伤害").setRefuseText("继续伤害").show();
			} else if (num == 12) {
				goodCommentDialog
						.setTitle("升级畅听版")
						.setContent("评价升级无弹窗畅听版后，\n觉得自己都美了呢，你要吗？")
						.setGoodText("不要").setRefuseText("我要").show();
			} else if (num >= 13 && num != 999) {
				int i = (int) (1 + (Math.random() * 10));
				if (i == 1) {
					goodCommentDialog
							.setTitle("升级畅听版")
							.setContent("评价升级无弹窗畅听版后，\n觉得自己都美了呢，你要吗？")
							.setGoodText("不要").setRefuseText("我要").show();
				}
			}
		}
	}

	/**
	 * 暂停播放当前音乐
	 */
	private void pause() {
		isPlaying = false;
		wantsPlay = false;
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		} else {
			// Without a player, resetPlayer creates an idle one so later calls have a target.
			resetPlayer();
		}
		Intent intent = new Intent();
		intent.setAction("cn.jaldator.music");
		intent.putExtra("msg", "refresh");
		instance.sendBroadcast(intent);
	}

	/**
	 * 设置播放模式
	 */
	private void setPlayMode(int mode) {
		// The mode is saved under "playType"; looping is applied to a player only in
		// startPlayback, so the current player keeps its setting until the next song starts.
		playMode = mode;
		new UserDataStore(instance).putInt(playMode, "playType");

	}

	/**
	 * 错误反馈
	 */
	public void reportError(String message) {
		new ErrorReportTask().execute(new String[] { message });
	}

	/**
	 * 从播放列表中删除指定ID的歌曲
	 * 
	 * @param id
	 * @param isOnline
	 */

	public void removeSong(String id, Boolean isOnline) {
		// The playlist and history are touched only when the flag names the list currently shown:
		// true means localSongs, matching isLocalMode being true.
		if (isLocalMode == isOnline) {
			if (playlist != null && playlist.size() != 0) {

				// If the song being removed is playing, the player is stopped and a neighbour from
				// the same list starts before the removal.
				if (playlist.get(currentIndex).getId().equals(id)) {
					isPlaying = false;
					if (mediaPlayer != null) mediaPlayer.stop();
					resetPlayer();
					if (isOnline) {
						if (localSongs.size() > 1) {
							// The neighbour index wraps, for example index 2 in a three-song list
							// gives 0.
							playSong(localSongs.get((currentIndex + 1) % localSongs.size()), false);
						}
					} else {
						if (onlineSongs.size() > 1) {
							playSong(onlineSongs.get((currentIndex + 1) % onlineSongs.size()), false);
						}
					}
				}
			}
			// Removing an entry before the current one shifts currentIndex down. For example,
			// removing a from [a, b, c] with index 2 leaves index 1, still on c.
			for (int i = 0; i < playlist.size(); i++) {
				if (playlist.get(i).getId().equals(id)) {
					playlist.remove(i);
					if (i < currentIndex) {
						currentIndex--;
					}
					// currentIndex is clamped to the new last entry, which gives -1 for an emptied
					// list.
					if (playlist.size() <= currentIndex) {
						currentIndex = playlist.size() - 1;
					}
				}
			}
			for (int i = 0; i < history.size(); i++) {
				if (history.get(i).getId().equals(id)) {
					history.remove(i);
				}
			}
		}

		// The flag also selects the backing list: true removes the song from localSongs and pauses
		// every FileDownloader task; false removes it from onlineSongs and cancels its
		// DownloadManager jobs.
		if (isOnline) {
			localSongMap.remove(id);
			for (int i = 0; i < localSongs.size(); i++) {
				if (localSongs.get(i).getId().equals(id)) {
					resetPlayer();
					localSongs.remove(i);
				}
			}
			FileDownloader.getImpl().pauseAll();
		} else {
			onlineSongMap.remove(id);
			for (int i = 0; i < onlineSongs.size(); i++) {
				if (onlineSongs.get(i).getId().equals(id)) {
					onlineSongs.remove(i);
				}
			}

			for (int i = 0; i < downloadRecords.size(); i++) {
				DownloadRecord dr = downloadRecords.get(i);
				if (id.equals(dr.getSong().getId())) {
					downloadManager.remove(dr.getDownloadId());
				}
			}

		}
		// The stored file is deleted only when the id remains in neither list and passes
		// isFileName, so the path stays inside music/.
		Boolean hasDown = false;
		for (int i = 0; i < localSongs.size(); i++) {
			if (localSongs.get(i).getId().equals(id)) {
				hasDown = true;
			}
		}
		for (int i = 0; i < onlineSongs.size(); i++) {
			if (onlineSongs.get(i).getId().equals(id)) {
				hasDown = true;
			}
		}
		if (!hasDown && isFileName(id)) {
			FileStore.deleteAbsolute(AppUtils.getRootPath(instance) + "music/" + id
					+ ".jaldator");
		}
		saveState();
	}

	private boolean addSong(MusicItem song, Boolean isOnline) {
		// Ids with directory parts are rejected because they become file names under music/ and
		// tmp/; a null id passes this check.
		if (song.getId() != null && !isFileName(song.getId())) {
			return false;
		}
		/*
		 * 对播放列表类型进行初始化，防止因为空指针造成错误导致闪退
		 */
		if (playlist == null) {
			initPlaylists();
		}
		if (localSongs == null) {
			initLocalList();
		}
		if (onlineSongs == null) {
			initOnlineList();
		}

		/*
		 * 判断添加到本地还是在线列表中
		 */

		if (isOnline) {
			// The maps reject an id already present, so adding a song twice leaves one entry.
			if (localSongMap.get(song.getId()) == null) {
				localSongs.add(song);
				localSongMap.put(song.getId(), song);
			}
		} else {
			if (onlineSongMap.get(song.getId()) == null) {
				onlineSongs.add(song);
				onlineSongMap.put(song.getId(), song);
			}
			// A fetch starts only when no finished file exists and the id differs from the last
			// one enqueued.
			if (!AppUtils.fileExists(getMusicFilePath(song))
					&& (lastDownloadId == null || !lastDownloadId.equals(song
							.getId()))) {
				new FetchUrlTask().execute(new MusicItem[] { song });
			}
		}
		// Re-applying the current list type points playlist at the list that was just changed and
		// clamps currentIndex.
		setListType(listType);
		saveState();
		return true;
	}

	/**
	 * 重新下载歌曲
	 * 
	 * @param song
	 */
	private void redownloadSong(MusicItem song) {
		if (song.getId() != null && !isFileName(song.getId())) {
			return;
		}
		// Unlike addSong this ignores existing files and lastDownloadId, but FetchUrlTask still
		// returns early for an id already in fetchedSongs.
		new FetchUrlTask().execute(new MusicItem[] { song });
	}

	/**
	 * 判断歌曲id是否为单一文件名（不含目录部分）
	 */
	private static boolean isFileName(String id) {
		// Accepts only a single path segment. For example, "123" passes, "a/b" fails because
		// getName gives "b", and "", "." and ".." are rejected outright.
		return id.length() != 0 && !id.equals(".") && !id.equals("..")
				&& new File(id).getName().equals(id);
	}

	/**
	 * 将状态信息保存到本地文件
	 */
	private void saveState() {
		if (apiClient == null) {
			apiClient = new ApiClient(this);
		}
		// The three lists are saved together so they stay in step after any edit.
		apiClient.savePlaylist(playlist);
		apiClient.saveLocalSongs(localSongs, instance);
		apiClient.saveOnlineSongs(onlineSongs, instance);
	}

	/**
	 * 设置播放列表类型
	 */
	private void setListType(int type) {
		if (playlist == null) {
			initPlaylists();
		}
		if (localSongs == null) {
			initLocalList();
		}
		if (onlineSongs == null) {
			initOnlineList();
		}
		// Type 0 selects localSongs; any other value selects onlineSongs.
		if (type == 0) {
			playlist = localSongs;
			isLocalMode = true;
		} else {
			playlist = onlineSongs;
			isLocalMode = false;
		}
		listType = type;
		// Switching to a shorter list resets the index to 0 rather than pointing past its end.
		if (currentIndex >= playlist.size()) {
			currentIndex = 0;
		}
		new UserDataStore(instance).putInt(listType, "listType");

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; they talk to the service only through
		// broadcasts.
		return null;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Without a network the counters are reset and a skip is tried three seconds later, if
		// playback is still wanted and the player is silent.
		if (!AppUtils.isNetworkAvailable(instance)) {
			currentPosition = 0;
			currentDuration = 0;
			bufferThreshold = 10;
			scheduleAutoNext();
			return;
		}
		/**
		 * 播放进度不少于2秒却比总时长短2秒以上时，视为文件损坏或尚未缓冲完毕
		 */
		if (currentPosition >= 2 * 1000) {
			if (currentPosition + 2 * 1000 < currentDuration) {
				final MusicItem song = playlist.get(currentIndex);
				// When FileDownloader reports a status other than 3 for this song's task, the song
				// is reported as damaged and skipped; otherwise the code waits for more data.
				if (FileDownloader.getImpl().getStatusIgnoreCompleted(song.getDownloadId()) != 3) {
					reportError("音乐ID:" + song.getId() + " 歌曲名称：" + song.getName()
							+ " 音乐时间与实际不符，文件可能已经损坏");
					if (isPlaying) {
						bufferedPosition = 0;
						currentPosition = 0;
						currentDuration = 0;
						if (playMode == MODE_LOOP) {
							playById(playlist.get(currentIndex).getId(),
									isLocalMode);
						} else {
							playNext();
						}
					}
					return;
				}
				// The threshold becomes the played fraction plus 10 points. For example,
				// 60000/240000 gives 0.25, so the threshold is 35. Playback restarts from the temp
				// file only if bufferPercent exceeds percent × 10, here 2.5.
				bufferedPosition = currentPosition;
				double percent = (double) currentPosition
						/ (double) currentDuration;
				bufferThreshold = (int) (100.0 * percent + 10.0);
				currentSongName = "正在缓冲";
				if (bufferPercent > percent * 10.0) {
					startPlayback(song, true, true);
				}
			} else {
				// A completion within 2 s of the expected end counts as a normal finish: loop mode
				// replays the same id, other modes advance.
				if (isPlaying) {
					bufferedPosition = 0;
					currentPosition = 0;
					currentDuration = 0;
					if (playMode == MODE_LOOP) {
						playById(playlist.get(currentIndex).getId(), isLocalMode);
					} else {
						playNext();
					}
				}
			}
		}
	}
	

	/**
	 * 初始化播放列表类型
	 */
	private void initPlaylists() {
		// Also resets history, so calling this after playback started loses the back-step trail.
		playlist = new ArrayList<MusicItem>();
		history = new ArrayList<MusicItem>();
	}

	private void initLocalList() {
		localSongs = new ArrayList<MusicItem>();
	}

	private void initOnlineList() {
		onlineSongs = new ArrayList<MusicItem>();
	}

	/**
	 * 注册下载监听器
	 * 
	 * @param song
	 */
	private void registerDownloadListeners(MusicItem song) {
		if (downloadReceiver != null) {
			// Unregistering a receiver that is not registered throws IllegalArgumentException, in
			// which case the reference is dropped and a new one is made below.
			try {
				unregisterReceiver(downloadReceiver);
			} catch (IllegalArgumentException e) {
				downloadReceiver = null;
			}
		}
		if (downloadObserver != null) {
			getContentResolver().unregisterContentObserver(downloadObserver);
		}

		if (downloadRecords == null) {
			downloadRecords = new ArrayList<DownloadRecord>();
		}

		// After the old ones are removed, one fresh receiver and one fresh observer are
		// registered, so repeated fetches never stack duplicates.
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadReceiver = new DownloadCompleteReceiver();
		registerReceiver(downloadReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		downloadObserver = new DownloadObserver(null);
		getContentResolver().registerContentObserver(
				DownloadStatusQuery.DOWNLOADS_URI, true, downloadObserver);
	}

	/**
	 * 注册电话状态监听，用于处理来电时自动暂停音乐
	 */
	private void listenPhoneState() {
		// 获取电话通讯服务
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 通过电话通讯服务注册电话状态监听器

		callStateListener = new CallStateListener();
		telephonyManager.listen(callStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The Wi-Fi lock is acquired once for the whole life of the service and released in
		// onDestroy.
		if (wifiLock == null) {
			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			wifiLock = wm.createWifiLock("MusicBox");
			wifiLock.acquire();
		}

		// instance must be set before registerCommandReceiver and UserDataStore, which both use
		// it.
		instance = this;

		registerCommandReceiver();
		settings = new UserDataStore(instance);
		// music/ holds finished files and tmp/ holds files still downloading, matching
		// getMusicFilePath and getTempFilePath.
		File musicDir = new File(AppUtils.getRootPath(instance)
				+ "music");
		if (!musicDir.exists()) {
			musicDir.mkdirs();
		}

		File musicDirTmp = new File(AppUtils.getRootPath(instance)
				+ "tmp");
		if (!musicDirTmp.exists()) {
			musicDirTmp.mkdirs();
		}

		File musicDirAlbum = new File(AppUtils.getRootPath(instance)
				+ "album");
		if (!musicDirAlbum.exists()) {
			musicDirAlbum.mkdirs();
		}
		apiClient = new ApiClient(this);
		if (playlist == null) {
			initPlaylists();
		}
		// A load returning null is replaced by an empty list, so later code can rely on both lists
		// existing.
		localSongs = apiClient.loadLocalSongs(instance);
		if (localSongs == null) {
			initLocalList();
		}
		onlineSongs = apiClient.loadOnlineSongs(instance);
		if (onlineSongs == null) {
			initOnlineList();
		}
		downloadRecords = new ArrayList<DownloadRecord>();

		UserDataStore settings = new UserDataStore(instance);
		// Restores the saved cursor, play mode and list type; an index past the end of the chosen
		// list falls back to 0.
		currentIndex = settings.getInt("cursor");
		playMode = settings.getInt("playType");
		listType = settings.getInt("listType");
		if (currentIndex > (listType == 0 ? localSongs : onlineSongs).size() - 1) {
			currentIndex = 0;
		}
		if (listType == 0) {
			playlist = localSongs;
			isLocalMode = true;
		} else {
			playlist = onlineSongs;
			isLocalMode = false;
		}
		// setListType also persists listType and re-checks the index.
		setListType(listType);

		// History starts empty on each service start; only the lists and the cursor survive a
		// restart.
		history = new ArrayList<MusicItem>();
		fetchedSongs = new ArrayList<MusicItem>();
		// The id maps are rebuilt from the loaded lists so addSong's duplicate check covers saved
		// songs.
		localSongMap = new HashMap<String, MusicItem>();
		onlineSongMap = new HashMap<String, MusicItem>();
		for (int i = 0; i < localSongs.size(); i++) {

			localSongMap.put(localSongs.get(i).getId(), localSongs.get(i));
		}
		for (int i = 0; i < onlineSongs.size(); i++) {

			onlineSongMap.put(onlineSongs.get(i).getId(), onlineSongs.get(i));
		}
		// Starts the progress loop, which reschedules itself every 500 ms until onDestroy clears
		// the handler.
		handler.postDelayed(progressUpdater, 500);

		// The mobile-data prompt appears only on a network that is not Wi-Fi, and only if the main
		// screen exists.
		if (AppUtils.isNetworkAvailable(instance) && !AppUtils.isWifiConnected(instance)) {

			int isNotice = settings.getInt("isNotice");

			// isNotice 0 asks on every start; isNotice 1 asks once, tracked by noticeNum.
			if (isNotice == 0) {
				if (MainActivity.instance != null) {
					new ConfirmDialog(MainActivity.instance, "提示",
							"当前网络处在非wifi环境，是否允许在线播放？", "是", "否", true,
							new ConfirmDialog.ConfirmListener() {

								@Override
								public void onConfirm() {
									// Confirming switches playlist to onlineSongs and sets
									// isLocalMode false, while allowMobileData is set false.
									allowMobileData = false;
									playlist = onlineSongs;
									isLocalMode = false;
								}

								@Override
								public void onCancel() {
									allowMobileData = true;
								}
							}).show();
				}
			} else if (isNotice == 1) {
				int noticeNum = settings.getInt("noticeNum");
				if (noticeNum == 0) {
					if (MainActivity.instance != null) {
						new ConfirmDialog(MainActivity.instance, "提示",
								"当前网络处在非wifi环境，是否允许在线播放？", "是", "否", true,
								new ConfirmDialog.ConfirmListener() {

									@Override
									public void onConfirm() {
										allowMobileData = false;
										playlist = onlineSongs;
										isLocalMode = false;
									}

									@Override
									public void onCancel() {
										allowMobileData = true;
									}
								}).show();
					}
					// noticeNum is set even when the main screen was absent and no dialog
					// appeared.
					settings.putInt(1, "noticeNum");
				}
			}

		}

		/*
		 * 监听电话状态，防止播放与通话混杂在一起
		 */
		listenPhoneState();
	}

	/**
	 * 重置mediaplayer
	 */
	private void resetPlayer() {
		// Precondition: playlist is not null. With an empty list nothing happens, and any existing
		// player is kept.
		if (playlist.size() != 0) {

			if (mediaPlayer != null) {
				try {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}

					// release() can throw IllegalStateException for some player states; the
					// reference is dropped either way.
					mediaPlayer.release();
				} catch (IllegalStateException e) {
				}

				mediaPlayer = null;
			}
			currentPosition = 0;
			bufferThreshold = 10;
			bufferedPosition = 0;

			Intent intent = new Intent();
			intent.setAction("cn.jaldator.music");
			intent.putExtra("msg", "music_clear");
			// "music_clear" tells listeners the previous track's display should be reset.
			instance.sendBroadcast(intent);

			// A fresh idle player is left behind so pause() and the completion listener always
			// have an object to act on.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy undoes onCreate and registerDownloadListeners: lock, receivers, observer, call
		// listener, pending handler tasks and player.
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		unregisterReceiver(commandReceiver);
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		if (downloadObserver != null) {
			getContentResolver().unregisterContentObserver(downloadObserver);
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(
				callStateListener, PhoneStateListener.LISTEN_NONE);
		// Removing all callbacks also stops the progressUpdater loop and any pending auto-skip.
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * 注册命令接收器
	 */
	public void registerCommandReceiver() {
		commandReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.jaldator.music");
		// The filter is the same action the service broadcasts on, so its own refresh messages
		// reach this receiver too.
		registerReceiver(commandReceiver, filter);
	}

	private void startDownload(MusicItem song) {
		String url = song.getUrl();
		// Every other FileDownloader task is paused so only this song streams.
		FileDownloader.getImpl().pauseAll();
		downloadTask = FileDownloader.getImpl().create(url);
		downloadTask.setPath(getTempFilePath(song));
		// Progress callbacks arrive at most once per 1000 ms.
		downloadTask.setMinIntervalUpdateSpeed(1000);
		downloadTask.setListener(new FileDownloadListener() {

			@Override
			protected void pending(BaseDownloadTask task, int soFarBytes,
					int totalBytes) {
			}

			@Override
			protected void connected(BaseDownloadTask task, String etag,
					boolean isContinue, int soFarBytes, int totalBytes) {
			}

			@Override
			protected void progress(BaseDownloadTask task, int soFarBytes,
					int totalBytes) {
				if (mediaPlayer == null) return;
				if (playlist == null || playlist.size() == 0) return;
				if (currentIndex >= playlist.size()) return;
				// Progress for any song other than the current one is ignored, matched by URL.
				if (!song.getUrl().equals(
						playlist.get(currentIndex).getUrl())) {
					return;
				}
				
				
				// For example, 1500000 of 5000000 bytes gives 30. Below bufferThreshold the
				// buffering label is shown; at or above it, an idle player starts from the temp
				// file if playback is wanted.
				bufferPercent = (int) (((double) soFarBytes / (double) totalBytes) * 100);
				if (bufferPercent < bufferThreshold) {
					currentSongName = "正在缓冲" + bufferPercent + "%";
					totalTimeText = "00:00";
					currentTimeText = "00:00";
					currentDuration = 100;
					currentPosition = 0;
					isBuffering = true;

				} else {
					if (mediaPlayer != null && !mediaPlayer.isPlaying()
							&& wantsPlay && currentIndex < playlist.size()) {
						startPlayback(playlist.get(currentIndex), true, true);

					}
					isBuffering = false;
				}
			}

			@Override
			protected void blockComplete(BaseDownloadTask task) {
			}

			@Override
			protected void retry(final BaseDownloadTask task, Throwable ex,
					int retryingTimes, int soFarBytes) {
			}

			@Override
			protected void completed(BaseDownloadTask task) {
				// On completion the temp file is moved into music/, the song is marked downloaded,
				// and an idle player starts if wanted.
				if (playlist == null || playlist.size() == 0) { return; }
				if (currentIndex < playlist.size()) {
					AppUtils.moveFile(
							getTempFilePath(song),
							getMusicFilePath(song));
				}
				song.setDownloaded(true);
				apiClient.savePlaylist(playlist);
				if (mediaPlayer != null && !mediaPlayer.isPlaying()
						&& wantsPlay) {
					startPlayback(playlist.get(currentIndex), true, true);
				}

				isBuffering = false;
			}

			@Override
			protected void paused(BaseDownloadTask task, int soFarBytes,
					int totalBytes) {
			}

			@Override
			protected void error(BaseDownloadTask task, Throwable e) {
				// A failed download shows an expired-URL message and advances to the next song.
				currentSongName = "获取播放地址失败，该地址已经失效";
				playNext();
			}

			@Override
			protected void warn(BaseDownloadTask task) {
			}
		});
		// The returned id is stored on the song; onCompletion later queries FileDownloader with
		// it.
		song.setDownloadId(downloadTask.start());
		apiClient.savePlaylist(playlist);
	}

	final Runnable progressUpdater = new Runnable() {
		public boolean repeating = true;

		@Override
		public void run() {
			// The position is read up front but copied into currentPosition only while the player
			// is playing.
			int playerPosition = 0;
			if (mediaPlayer != null) {
				try {

					playerPosition = mediaPlayer.getCurrentPosition();

				} catch (IllegalStateException e) {
					// A player in an invalid state skips this tick but keeps the loop alive.
					scheduleNext();
					return;
				}
			}
			// playlist is re-pointed from isLocalMode every tick, so a direct change to playlist
			// alone reverts within 500 ms.
			if (isLocalMode) {
				playlist = localSongs;
			} else {
				playlist = onlineSongs;
			}
			if (currentIndex >= playlist.size()) {
				currentIndex = 0;
			}
			// An empty list shows the welcome label and clears the song id.
			if (playlist.size() == 0) {

				if (playlist.size() == 0) {
					currentSongName = "欢迎使用";
					currentSongId = null;
				} else {
					currentSongName = (playlist.get(currentIndex).getName());

					currentSongId = (playlist.get(currentIndex).getId());
					currentSongSize = (playlist.get(currentIndex).getMusicSize());
				}
				totalTimeText = AppUtils.formatTime(currentDuration);
				currentTimeText = AppUtils.formatTime(currentPosition);
				currentDuration = 0;
				currentPosition = 0;
			} else {
				// While buffering, the name is left alone so the buffering label set by the
				// download callbacks stays visible.
				if (!isBuffering && currentIndex < playlist.size()
						&& currentIndex >= 0) {
					currentSongName = (playlist.get(currentIndex).getName());
					currentSongId = (playlist.get(currentIndex).getId());
					currentSongSize = (playlist.get(currentIndex).getMusicSize());
				}
				totalTimeText = AppUtils.formatTime(currentDuration);
				currentTimeText = AppUtils.formatTime(currentPosition);
			}

			if (mediaPlayer == null)
				scheduleNext(); // Player has gone missing
			else {

				if (mediaPlayer.isPlaying())
					currentPosition = playerPosition;

				if (repeating) scheduleNext();
			}
		}

		public void scheduleNext() {
			handler.postDelayed(this, 500);
		}
	};

	private void enqueueDownload(MusicItem song) {
		// Invalid URLs are dropped before reaching DownloadManager.
		if (!AppUtils.isValidUrl(song.getUrl())) return;
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(song.getUrl()));
		// The temp folder is no standard public folder, which the download manager refuses
		// since Android 10; it is named by its file address instead.
		request.setDestinationUri(Uri.fromFile(new File(getTempFilePath(song))));
		request.setTitle(song.getName());
		request.setDescription(song.getName());
		request.setShowRunningNotification(true);
		request.setVisibleInDownloadsUi(true);
		request.setMimeType("application/cn.mamashoucedownload.file");
		// The job id and song are recorded together so onDownloadFinished can find the song when
		// the broadcast names the id.
		long id = downloadManager.enqueue(request);

		lastDownloadId = song.getId();
		DownloadRecord record = new DownloadRecord();
		record.setDownloadId(id);
		record.setSong(song);
		downloadRecords.add(record);
	}

	public String getMusicFilePath(MusicItem song) {
		// Both paths use the same file name, root plus the id plus ".jaldator", so moving from
		// tmp/ to music/ keeps the name.
		return AppUtils.getRootPath(instance)
				+ "music/"
				+ song.getId() + ".jaldator";
	}

	public String getTempFilePath(MusicItem song) {
		return AppUtils.getRootPath(instance)
				+ "tmp/"
				+ song.getId() + ".jaldator";
	}

	/**
	 * 接受到下载完毕事件后检测下载任务的执行情况，成功时将文件移到music目录，然后移除下载任务
	 * 
	 * @param id
	 */
	private void onDownloadFinished(long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		// The DownloadManager job is looked up by the broadcast id; a missing row is ignored.
		Cursor cursor = downloadManager.query(query);
		if (cursor != null && cursor.moveToFirst()) {
			int status = cursor
					.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int totalIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			int doneIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

			int totalBytes = cursor.getInt(totalIndex);
			// bufferPercent is done over total bytes, rounded down; for example, 2000000 of
			// 4000000 gives 50.
			bufferPercent = (int) Math.floor(cursor.getInt(doneIndex)
					/ (double) totalBytes * 100);
			switch (status) {
			case DownloadManager.STATUS_SUCCESSFUL:
				// Every record with this id has its file moved from tmp/ to music/ before the job
				// is removed.
				for (int i = 0; i < downloadRecords.size(); i++) {
					DownloadRecord record = downloadRecords.get(i);
					if (record.getDownloadId() == id) {
						MusicItem song = record.getSong();
						/* 将已经下载完成的歌曲移动到music下，以供离线播放 */
						AppUtils.moveFile(getTempFilePath(song),
								getMusicFilePath(song));

					}
				}
				downloadManager.remove(id);// 移除对应任务
				break;
			case DownloadManager.STATUS_FAILED:
				// Failed jobs are removed without touching any file.
				downloadManager.remove(id);// 移除对应任务
				break;
			}
		}
	}

	public void stopIfCurrent(MusicItem song) {
		try {
			// Matching is by name, not id; any exception, including an index out of range, is
			// printed and ignored.
			if (playlist.get(currentIndex) != null
					&& playlist.get(currentIndex).getName().equals(song.getName())
					&& mediaPlayer != null) {
				mediaPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
