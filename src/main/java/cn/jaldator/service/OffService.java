package cn.jaldator.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * 定时关闭音乐: the sleep timer. setMinutes then startTimer counts down by the second; at zero the
 * music is paused through MusicService's command broadcast.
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
				handler.postDelayed(this, 1000);
				return;
			}
			cancelTimer();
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
