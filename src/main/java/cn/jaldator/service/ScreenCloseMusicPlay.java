/*
 * Shows a music controller above the lock screen and keeps it in step with MusicService. A
 * two-page ViewPager opens on the music page with a blank page to its left; swiping onto the blank
 * page finishes the activity, and the back key does nothing. Every 500 ms a Handler task copies
 * the service's times, position, song name, cover and play state into the views. A receiver on the
 * "cn.jaldator.music" action reacts to "refresh" by starting or stopping the disc rotation, and
 * the play, next and previous buttons send their commands as broadcasts on that same action. While
 * resumed, the activity writes Screen_isShow=1 to UserDataStore, and writes 0 when destroyed;
 * ScreenCloseReceiver reads this flag before launching it.
 */
package cn.jaldator.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import java.util.ArrayList;
import java.util.List;

public class ScreenCloseMusicPlay extends Activity {
	/**
	 * Set in onCreate; the listeners and the page-change callback use it as their context and to
	 * finish the screen.
	 */
	public static Activity currentActivity;
	
	private RelativeLayout discLayout;//封面所在的布局 
	private TextView musicNameText;//歌曲名称
	private TextView maxTimeText;//歌曲总时间
	private TextView currentTimeText;//歌曲当前时间
	public TextView timeText;//歌曲时间
	private SeekBar seekBar;//进度条	
	private Button preButton,nextButton,playButton,closeButton,okButton;//按钮
	private ViewPager pager;//存放页面的
	/**
	 * Is 1 from onResume onward and 0 from onDestroy, mirrored into the store as "Screen_isShow".
	 */
	public int screenShown=0;
	
	private View musicPage,nullPage;//页面
	private ImageView discImage;//封面图片
	private UserDataStore screenStateStore;
	
	private String savedSongId, savedName, savedTotalTime;
	private boolean isPlaying;
	/**
	 * Is true between onStartTrackingTouch and onStopTrackingTouch, so the poller does not move
	 * the thumb under the user's finger.
	 */
	private boolean seekBarTracking;
	private RelativeLayout timingLayout;
	private RotateAnimation discAnimation,discAnimationAlt;//界面旋转动画
	private RefreshReceiver refreshReceiver;
	private Handler handler;
	
	/**
	 * Page order matters: index 0 is the blank page that closes the screen, and index 1 is the
	 * player.
	 */
	private List<View> pages=new ArrayList<View>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the window show on top of the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.screen_mediaplay_view);
		pager=(ViewPager)findViewById(R.id.screen_vPager);
		currentActivity = ScreenCloseMusicPlay.this;
		screenStateStore=new UserDataStore(currentActivity);
		musicPage=LayoutInflater.from(currentActivity).inflate(R.layout.screen_mediaplay_music, null);
		nullPage=LayoutInflater.from(currentActivity).inflate(R.layout.screen_mediaplay_null, null);
		pages.add(nullPage);
		pages.add(musicPage);
		// findViews reads from musicPage, so that page must be inflated first, and it must run
		// before any listener is attached to the views it assigns.
		findViews();
		pager.setAdapter(new PlayPagerAdapter());
		// Starting on page 1 leaves the blank page to the left; selecting page 0 by swiping
		// finishes the activity.
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(position==0){
					currentActivity.finish();
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		new UserDataStore(ScreenCloseMusicPlay.this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// Holds the last progress reported, because the seek is applied only when the finger
			// lifts.
			private int mProgress;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mProgress = progress;
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seekBarTracking = true;
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBarTracking = false;
				// Nothing is sought while the service is absent.
				if(MusicService.instance != null)
				{
					// With the network up and local mode on, the seek is capped just below the
					// buffered part and a buffering toast follows. Otherwise the player seeks
					// straight to the dragged position.
					if(AppUtils.isNetworkAvailable(currentActivity) && MusicService.instance.isLocalMode)
					{
						MusicService.instance.bufferedPosition = mProgress;
						// A duration of 0 gives a threshold of 0 instead of dividing by zero.
						MusicService.instance.bufferThreshold = MusicService.instance.currentDuration == 0 ? 0 : (int) ((double) mProgress / MusicService.instance.currentDuration * 100);
						// 拖动位置不能超过已缓冲的部分
						int offset = !MusicService.instance.isLocalMode ? MusicService.instance.currentDuration : ((int)(MusicService.instance.bufferPercent / 100.0 * MusicService.instance.currentDuration));
						// Example: with duration 200000, bufferPercent 40 and a drag to 100000,
						// bufferThreshold becomes 100000/200000*100 = 50 and offset becomes 80000.
						// Since 100000 > 80000, the player seeks to 79800.
						if(mProgress > offset)
						{
							// Stepping 200 back from the buffered edge, floored at 0, keeps
							// playback inside buffered data. currentPosition is set too, so the
							// next tick shows the new spot.
							MusicService.mediaPlayer.seekTo(Math.max(0, offset - 200));
							MusicService.instance.currentPosition = Math.max(0, offset - 200);
						}
						else
						{
							MusicService.mediaPlayer.seekTo(mProgress);
							MusicService.instance.currentPosition = mProgress;
						}
						
						if(MusicService.instance.isLocalMode)
							AppUtils.showToast(currentActivity, "正在缓冲请稍后");
					}
					else
					{
						MusicService.mediaPlayer.seekTo(mProgress);
						MusicService.instance.currentPosition = mProgress;
					}
				}
				
			}
			
		});
		// The close button only hides the timing panel; the activity stays open.
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timingLayout.setVisibility(View.GONE);
			}
		});
		initAnimations();
		initState();
		
		// Rotation starts at once when music is already playing, instead of waiting for a refresh
		// broadcast.
		if (MusicService.instance != null && MusicService.instance.isPlaying == true) {
			startDiscRotation();
		}
	}

	
	/**
	 * 寻找控件
	 */
	private void findViews(){
		
		discLayout=(RelativeLayout)musicPage.findViewById(R.id.relativeLayout_disc);
		timingLayout=(RelativeLayout)musicPage.findViewById(R.id.relativeLayout_timing);
		musicNameText=(TextView)musicPage.findViewById(R.id.textView_music_name);
		currentTimeText=(TextView)musicPage.findViewById(R.id.time_this);
		maxTimeText=(TextView)musicPage.findViewById(R.id.time_max);
		timeText=(TextView)musicPage.findViewById(R.id.textView_time);
		seekBar=(SeekBar)musicPage.findViewById(R.id.SeekBar);
		discImage=(ImageView)musicPage.findViewById(R.id.imageView_disc);
		playButton=(Button)musicPage.findViewById(R.id.btn_play);
		nextButton=(Button)musicPage.findViewById(R.id.btn_next);
		preButton=(Button)musicPage.findViewById(R.id.btn_pre);
		closeButton=(Button)musicPage.findViewById(R.id.btn_close);
		okButton=(Button)musicPage.findViewById(R.id.btn_ok);
	 }
	
	public void initAnimations() {
		// Turns the disc around its centre at one linear turn per 18000 ms, repeated 9999 times;
		// fillAfter keeps the last angle.
		discAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		discAnimation.setInterpolator(new LinearInterpolator());
		discAnimation.setRepeatCount(9999);
		discAnimation.setFillAfter(true);
		discAnimation.setDuration(18000);
		
		discAnimationAlt = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		discAnimationAlt.setInterpolator(new LinearInterpolator());
		discAnimationAlt.setRepeatCount(9999);
		discAnimationAlt.setFillAfter(true);
		discAnimationAlt.setDuration(18000);
	}
	
	public void startDiscRotation() {
		// startAnimation restarts from 0 degrees, so each call resets the disc angle.
		if (discAnimation != null) {
			discLayout.startAnimation(discAnimation);
		}
	}
	
	public void stopDiscRotation() {
		if (discAnimation != null) {
			// clearAnimation removes the rotation, and the disc is drawn at its unrotated angle
			// again.
			discLayout.clearAnimation();
		}
	}
	/**
	 * 初始化
	 * 绑定监听
	 */
	public void initState() {
		bindButtonListeners();
		startSyncTimer();
	}
	
	public void startSyncTimer() {
		handler = new Handler();
		// The task runs on the thread that created the Handler, which is the main thread since
		// onCreate leads here, so it may touch views directly. It reposts itself at the end,
		// ticking every 500 ms until onDestroy removes it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(MusicService.instance!=null){
					isPlaying = MusicService.instance.isPlaying;
					
					// The time labels keep their last values while the service has no time text.
					if (MusicService.instance.totalTimeText != null && MusicService.instance.currentTimeText != null) {
						String totalTime = MusicService.instance.totalTimeText;
						String currentTime=MusicService.instance.currentTimeText;
						maxTimeText.setText(totalTime);
						currentTimeText.setText(currentTime);
						
					}
					isPlaying = MusicService.instance.isPlaying;
					
					// While the user drags, max and progress are left alone; after release, the
					// next tick moves the bar to the service position.
					if(MusicService.instance!=null && !seekBarTracking){
						seekBar.setMax(MusicService.instance.currentDuration);
						seekBar.setProgress(MusicService.instance.currentPosition);
					}
					
				    String songName = MusicService.instance.currentSongName;
					// The cover is reloaded only when the name differs from the displayed one; a
					// null currentSongFile gives the default disc image.
					if(!songName.equals(musicNameText.getText())) {
						musicNameText.setText(songName);
						
						if(MusicService.instance.currentSongFile != null)
							AppUtils.loadImage(MusicService.instance.currentSongFile, discImage, null, R.drawable.mediaplay_img_disc_default);
						else
							discImage.setImageResource(R.drawable.mediaplay_img_disc_default);
					}
					
					// isPlaying was refreshed above, so the button icon and text follow the
					// service state on every tick.
					updatePlayButtonIcon();
					savedSongId = MusicService.instance.currentSongId;
					savedName = songName;
					savedTotalTime = MusicService.instance.totalTimeText;
					// The poller only stops the rotation; starting it is left to onCreate, the
					// buttons and refresh broadcasts.
					if (isPlaying == false) {
						stopDiscRotation();
					}
	
				}
	
				handler.postDelayed(this, 500);
				
			}
		}, 500);
		
		// This receiver is unregistered in onDestroy, so startSyncTimer must run only once per
		// activity instance.
		refreshReceiver=new RefreshReceiver();
		IntentFilter intentFilter=new IntentFilter();
		// The player service sends "refresh" on the same action the buttons send; only msg
		// "refresh" on it is handled.
		intentFilter.addAction("cn.jaldator.music");
		registerReceiver(refreshReceiver, intentFilter);
		
	}
	
	public void bindButtonListeners() {
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The toggle uses isPlaying as cached from the last tick or refresh, and changes
				// the rotation at once, before the service reacts.
				Intent intent = new Intent();
				intent.setAction("cn.jaldator.music");
				if(isPlaying){
					intent.putExtra("msg", "PAUSE");
					stopDiscRotation();
				}else{
					intent.putExtra("msg", "PLAY");
					startDiscRotation();
				}
				currentActivity.sendBroadcast(intent);
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setAction("cn.jaldator.music");
				intent.putExtra("msg", "NEXT");
				// Next and previous start the rotation whatever the current play state.
				startDiscRotation();
				currentActivity.sendBroadcast(intent);
			}
		});
		
		preButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setAction("cn.jaldator.music");
				intent.putExtra("msg", "PRE");
				startDiscRotation();
				currentActivity.sendBroadcast(intent);
			}
		});
		
	}
	
	/**
	 * Switches both the background and the label between the pause and play looks.
	 */
	public void updatePlayButtonIcon() {
		if (isPlaying) {
			playButton.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.drawable.screen_mediaplay_btn_pase));
		} else {
			playButton.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.drawable.screen_mediaplay_btn_play));
		}
		playButton.setText(isPlaying ? "暂停" : "播放");
	}
	class RefreshReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts on this action with other msg values, such as the buttons' own PLAY or
			// NEXT, are ignored. If the service is gone, the cached isPlaying decides the
			// rotation.
			Bundle bundle=intent.getExtras();
			String msg=bundle.getString("msg");
			if(msg.equals("refresh")){
				if(MusicService.instance!=null){
					isPlaying=MusicService.instance.isPlaying;
				}
				if(isPlaying==false){
					stopDiscRotation();
				}else{
					startDiscRotation();
				}
			}
		}
		
	}
	
	/**
	 * Serves the two fixed views from pages; nothing is created per position.
	 */
	class PlayPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			container.addView(pages.get(position));
			return pages.get(position);
		}
			/**
			 * 当页卡改变时销毁页面
			 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// The view is detached but stays in pages, so instantiateItem can add it again later.
			container.removeView(pages.get(position));
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		screenShown=1;
		screenStateStore.putInt(screenShown, "Screen_isShow");
		
	}
	@Override
	public void onBackPressed() {
		// Back is swallowed; the screen closes by swiping to the blank page.
		return;
	}
	

	@Override
	protected void onDestroy() {
		screenShown=0;
		screenStateStore.putInt(screenShown, "Screen_isShow");
		// Stopping the poller and unregistering the receiver here keeps them from touching the
		// views of a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
		
	}


}
