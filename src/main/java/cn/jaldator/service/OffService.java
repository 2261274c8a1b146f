package cn.jaldator.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.Music.MediaPlayerMusicActivity;

/**
 * 定时关闭音乐: the sleep timer. setMinutes then startTimer counts down by the second, showing the
 * time left on the player's timing panel; at zero the music is paused through MusicService's
 * command broadcast and the panel offers the choices again.
 */
public class OffService extends Service {

	public static OffService instance;
	public boolean timerRunning;
	private int minutes;
	private int remaining;// 剩余秒数
	private Handler handler = new Handler();
	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			remaining--;
			if (remaining > 0) {
				if (MediaPlayerMusicActivity.instance != null) {
					MediaPlayerMusicActivity.instance.timeView.setText(AppUtils.formatTime(remaining * 1000));
				}
				handler.postDelayed(this, 1000);
				return;
			}
			cancelTimer();
			if (MediaPlayerMusicActivity.instance != null) {
				MediaPlayerMusicActivity.instance.showTimingList();
			}
			Intent intent = new Intent("cn.jaldator.music");
			intent.putExtra("msg", "PAUSE");
			sendBroadcast(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		cancelTimer();
		instance = null;
		super.onDestroy();
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public void startTimer() {
		handler.removeCallbacks(tick);
		remaining = minutes * 60;
		timerRunning = remaining > 0;
		if (timerRunning) {
			handler.postDelayed(tick, 1000);
		}
	}

	public void cancelTimer() {
		handler.removeCallbacks(tick);
		remaining = 0;
		timerRunning = false;
	}

	public int getRemainingTime() {
		return remaining;
	}
}
