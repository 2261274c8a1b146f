/*
 * Drives a screen's shared title bar: back, title, edit, search, a music shortcut and a spinning
 * music indicator. The constructor registers a broadcast receiver for the music action, binds the
 * bar's views from the activity, wires the click handlers, and starts the spin if the music
 * service is already playing. After that, play-state broadcasts start or stop the spin. The back
 * handler is the only place in this class that unregisters the receiver, and the public receiver
 * field lets the host unregister it on other exits.
 */
package cn.jaldator.customview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.music.More.MoreSearchActivity;
import cn.jaldator.music.Music.MediaPlayerMusicActivity;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;

public class TopWidget {

	private Activity activity;
	private View backView;
	private TextView titleView;
	private ImageView editView , searchView;
	
	private ImageView musicIcon;
	private ImageView musicAnim;
	private RelativeLayout rightLayout;
	private RotateAnimation rotateAnimation;
	/**
	 * Public so the host activity can unregister it; null means it is not registered.
	 */
	public musicPlayReceiver receiver;
	/**
	 * Sent to the search screen as the CODE extra; it stays 0 until setSearchCode is called.
	 */
	private int currentCode = 0;
	
	public TopWidget(Activity activity){
		this.activity = activity;
		// Registering before the views are bound is harmless: broadcasts are delivered on the main
		// thread, which is busy running this constructor.
		this.registerReceiver();
		
		rightLayout = ((RelativeLayout)activity.findViewById(R.id.right_lay));
		backView = activity.findViewById(R.id.left_back);
		musicIcon = ((ImageView)activity.findViewById(R.id.top_right_music));
		musicAnim = ((ImageView)activity.findViewById(R.id.music_anim));
		titleView = ((TextView)activity.findViewById(R.id.top_title));
		editView = ((ImageView)activity.findViewById(R.id.top_edit));
		searchView = ((ImageView)activity.findViewById(R.id.top_search));
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(listener != null)
					listener.onBackClick();
				else
					activity.finish();
				// Unregistering stops play-state broadcasts once the screen is left; nulling the
				// field keeps a second tap from unregistering twice, which would throw
				// IllegalArgumentException.
				if(receiver != null){
					activity.unregisterReceiver(receiver);
					receiver = null;
				}
			}
		});
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent();
				mainIntent.putExtra("CODE", currentCode);
				mainIntent.setClass(activity, MoreSearchActivity.class);
				activity.startActivity(mainIntent);
			}
		});
		musicIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent();
				mainIntent.setClass(activity, MediaPlayerMusicActivity.class);
				activity.startActivity(mainIntent);
				activity.overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
			}
		});
		this.initAnimation();
		// A screen opened during playback starts spinning right away instead of waiting for the
		// next broadcast.
		if(MusicService.instance!=null){
			if(MusicService.instance.isPlaying){
				this.startMusicAnim();
			}
		}
	}
	
	public void setTitle(String title){
		this.titleView.setText(title);
	}
	
	public void hideEdit(){
		this.editView.setVisibility(View.GONE);
	}
	
	public void setSearchCode(int code){
		this.currentCode = code;
		this.searchView.setVisibility(View.VISIBLE);
	}
	
	public void hideRightLayout(){
		this.rightLayout.setVisibility(View.GONE);
	}
	
	public void hideBack(){
		this.backView.setVisibility(View.GONE);
	}
	
	public interface BackClickListener{
		void onBackClick();
	}
	private BackClickListener listener;
	public void setListener(BackClickListener listener) {
		this.listener = listener;
	}
	
	public void initAnimation(){
		// Spins about the view's center (0.5 of its width and height) at a constant 360 degrees
		// per 8000 ms, i.e. 45 degrees a second; 9999 repeats of 8 s last about 80,000 s, roughly
		// 22 hours.
		rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setRepeatCount(9999);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(8000);
	}
	public void startMusicAnim(){
		if(rotateAnimation!=null){
			musicAnim.startAnimation(rotateAnimation);
		}
	}
	public void stopMusicAnim(){
		if(rotateAnimation!=null){
			// clearAnimation removes the running rotation, so the fill-after transform no longer
			// holds the icon at its rotated angle.
			musicAnim.clearAnimation();
		}
	}
	/**注册音乐播放广播**/
	public void registerReceiver() {
		if(receiver==null){
			receiver = new musicPlayReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.jaldator.music");
			activity.registerReceiver(receiver, filter);
		}
	}
	/**广播接收**/
	public class musicPlayReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String msg = intent.getExtras().getString("msg");
			// PLAY and PAUSE set the spin directly, while refresh and addAndPlayMusic read the
			// service's isPlaying flag; a missing service counts as not playing, so a refresh with
			// no service stops the spin.
			if(msg.equals("PLAY")){
				startMusicAnim();
			}else if(msg.equals("PAUSE")){
				stopMusicAnim();
			}else if(msg.equals("refresh")){
				if(((MusicService.instance!=null)?!MusicService.instance.isPlaying:true)){
					stopMusicAnim();
				}else{
					startMusicAnim();
				}
			}else if(msg.equals("addAndPlayMusic")){
				if(((MusicService.instance!=null)?!MusicService.instance.isPlaying:true)){
					stopMusicAnim();
				}else{
					startMusicAnim();
				}
			}
		}
	}
}
