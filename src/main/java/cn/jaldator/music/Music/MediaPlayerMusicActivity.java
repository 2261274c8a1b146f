/*
 * Drives a full-screen music player screen that mirrors and commands a running MusicService
 * through its static instance. A Handler loop polls the service every 500 ms to refresh the time
 * labels, seek bar, title, cover art and play icon, and caches the current track's id, name and
 * size for the download, share and cover actions. Commands such as play, pause, next, previous,
 * mode change and download go out as broadcasts with action "cn.jaldator.music" and a "msg" extra,
 * and a receiver on the same action restarts or stops the disc rotation on "refresh". A
 * sleep-timer panel picks a minute value and starts or cancels OffService's timer. Two AsyncTasks
 * fetch share data and cover art through ApiClient on a worker thread and apply the results on the
 * UI thread.
 */
package cn.jaldator.music.Music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldator.model.MusicItem;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;
import cn.jaldator.service.OffService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐播放器界面
 */
public class MediaPlayerMusicActivity extends Activity{   
	public static MediaPlayerMusicActivity instance=null; 
	private Activity activity;//该Activity
	private RelativeLayout albumLayout;//专辑布局
	public ImageView discImage;//所有图片图像	
	private RelativeLayout discLayout;
	public TextView musicNameView,currentTimeView,maxTimeView, timeView; //歌曲名，当前时间，总时间，时间 
	private SeekBar seekBar;//播放进度条
	private Button backButton,playButton,nextButton,preButton,sequenceButton,timingButton;
	private Button downloadButton,shareButton,listButton;
	//定时
	private RelativeLayout timingLayout;
	private Button closeButton,okButton;
	private ListView timingList; 
	/**
	 * Cached copy of MusicService.isPlaying, refreshed by the polling loop, the receiver and
	 * onResume; it chooses the play icon and whether the play button sends PAUSE or PLAY.
	 */
	private boolean playing;
	/**
	 * True while the user drags the seek bar, so the polling loop leaves the bar alone instead of
	 * pulling the thumb back to the service position.
	 */
	private boolean seekBarTracking;
	private TimingAdapter timingAdapter;
	private String[] timingOptions;
	/**
	 * Chosen sleep-timer minutes as a string; the adapter highlights the option whose text equals
	 * it exactly, so "05" and "5" do not match.
	 */
	private String selectedTiming;;  
	public ImageView playImage;
	private RotateAnimation playAnimation,discAnimation;
	/**
	 * Copy of the service's play mode, read when polling starts and by the sequence button;
	 * updateModeIcon draws from it.
	 */
	private int playMode;
	private RelativeLayout guideLayout;
	private String musicId;
	/**
	 * Copy of the service's isLocalMode, taken only when the download button is pressed; CoverTask
	 * also uses it to pick which song list receives the cover.
	 */
	private boolean downloadMode;//播放列表下载模式
	private PlayerReceiver receiver;
    private GestureDetector  gestureDetector; //用检测手势滑动操作  
    /**
     * musicId, musicName and musicSize are overwritten on every polling tick while the service
     * exists, and stay null until then; musicSize holds the total-time text.
     */
    private String musicName;
    private String musicSize;
    private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.gc();
		setContentView(R.layout.mediaplay_music);
		AppUtils.applyTheme(MediaPlayerMusicActivity.this, 0);
		// Published before any view is bound, and on every recreation the static field points at
		// the newest activity.
		instance=this;
		activity=this;
		//布局
		albumLayout=(RelativeLayout)activity.findViewById(R.id.relativeLayout_album);
		discLayout=(RelativeLayout)activity.findViewById(R.id.relativeLayout_disc);
		timingLayout=(RelativeLayout)activity.findViewById(R.id.relativeLayout_timing);
		guideLayout=(RelativeLayout)activity.findViewById(R.id.RelativeLayout_guide);
		//textview
		musicNameView=(TextView)activity.findViewById(R.id.textView_music_name);
		currentTimeView=(TextView)activity.findViewById(R.id.time_this);
		maxTimeView=(TextView)activity.findViewById(R.id.time_max);
		timeView=(TextView)activity.findViewById(R.id.textView_time);
		//进度栏
		seekBar=(SeekBar)activity.findViewById(R.id.SeekBar);
		//image
		discImage=(ImageView)activity.findViewById(R.id.imageView_disc);
		playImage=(ImageView)activity.findViewById(R.id.image_play);
		
		//按钮
		backButton=(Button)activity.findViewById(R.id.btn_back);	
		playButton=(Button)activity.findViewById(R.id.btn_play);	
		nextButton=(Button)activity.findViewById(R.id.btn_next);	
		preButton=(Button)activity.findViewById(R.id.btn_pre);	
		sequenceButton=(Button)activity.findViewById(R.id.btn_sequence);	
		timingButton=(Button)activity.findViewById(R.id.btn_timing);
		downloadButton=(Button)activity.findViewById(R.id.btn_download);
		shareButton=(Button)activity.findViewById(R.id.btn_share);
		listButton=(Button)activity.findViewById(R.id.btn_list);
		//定时框中的按钮
		closeButton= (Button)activity.findViewById(R.id.btn_close);
		okButton= (Button)activity.findViewById(R.id.btn_ok);
		
		//引导层
		final UserDataStore store=new UserDataStore(this);
	    // The guide overlay shows until the user taps it once; the tap stores 1 under
	    // "guide_mediaplay", so later launches skip it.
	    if(store.getInt("guide_mediaplay")!=1){
	    	guideLayout.setVisibility(View.VISIBLE);
	    }
	    guideLayout.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				guideLayout.setVisibility(View.GONE);
				store.putInt(1, "guide_mediaplay");
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {						
				activity.finish();
			}
		});
		
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			
			// onStopTrackingTouch gets no position, so the last value from onProgressChanged is
			// kept here; it also changes when the polling loop calls setProgress.
			private int progress;		
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {			
				this.progress = progress;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seekBarTracking = true;
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBarTracking = false;
				// Without a service or player there is nothing to seek, and the drag is dropped.
				if(MusicService.instance==null||MusicService.mediaPlayer==null)return;
				if(AppUtils.isNetworkAvailable(activity)&&MusicService.instance.isLocalMode){
					int buffer=0;
					MusicService.instance.bufferedPosition=progress;
					if(progress==0||MusicService.instance.currentDuration==0){
						buffer=0;
					}else{
						// Seek target as a percentage of the duration, truncated: progress 30000
						// of duration 120000 gives 25.
						buffer=(int)(((double)progress/(double)MusicService.instance.currentDuration)*100);
					}
					MusicService.instance.bufferThreshold=buffer;
					
					//只能跳到已缓冲的位置
					int max;
					if(!MusicService.instance.isLocalMode){//如果是在线的
						max=MusicService.instance.currentDuration;
					}else{
						// Highest reachable position from the buffered percentage: bufferPercent
						// 40 of duration 200000 gives 80000.
						max=(int) (((double)MusicService.instance.bufferPercent/(double)100)*(double)MusicService.instance.currentDuration);
					}
					// A drop past the reachable position lands 200 ms before it, never below 0:
					// with max 80000, a drop at 100000 seeks to 79800.
					if(progress>max){
						MusicService.mediaPlayer.seekTo(Math.max(0, max-200));
						MusicService.instance.currentPosition=Math.max(0, max-200);
					}else{
						MusicService.mediaPlayer.seekTo(progress);
						MusicService.instance.currentPosition=progress;
					}
					if(MusicService.instance.isLocalMode){							
					}
				}else{			
					// Other branch: seek straight to the dropped position and record it in the
					// service so the next poll does not jump back.
					if(MusicService.mediaPlayer!=null){
						MusicService.mediaPlayer.seekTo(progress);
					}
					MusicService.instance.currentPosition=progress;
				}
				
			}
			
		});

		
		listButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MediaPlayerMusicListActivity.class);
				activity.startActivity(intent);
			}
		});
		
		downloadButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {		
				// Refreshed from the service at click time; with no service the previous value,
				// false at first, is kept.
				if(MusicService.instance!=null){
					downloadMode=MusicService.instance.isLocalMode;
				}
				if(musicId!=null&&musicName!=null){
					// On Wi-Fi the broadcast goes out at once; otherwise a confirm dialog sends
					// the same broadcast only after the user agrees.
					if(AppUtils.isWifiConnected(activity)){
						Intent intent = new Intent();   
						intent.setAction("cn.jaldator.music");
						if(downloadMode){//本地列表
							// "download" is sent when the service is in local mode and
							// "redownload" otherwise, with the id, name and total-time text as
							// extras.
							intent.putExtra("msg", "download");	
						}else{//网络列表
							intent.putExtra("msg", "redownload");	
						}
						intent.putExtra("f_id", musicId);	
						intent.putExtra("f_name", musicName);	
						intent.putExtra("f_music_size", musicSize);
						intent.putExtra("f_file", "");
						activity.sendBroadcast(intent); 
						
						
						// The toast follows the broadcast immediately and does not wait for any
						// reply.
						AppUtils.showToast(activity, musicName+" 添加离线播放列表成功");	
					}else{
						final View dialogView=AppUtils.showConfirmDialog(activity, "提示", "当前网络处在非wifi环境，'"+musicName+"'是否允许下载？",false);
						Button confirmButton = (Button) dialogView.findViewById(R.id.btn_conflrm);
						confirmButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();   
								intent.setAction("cn.jaldator.music");
								if(downloadMode){
									intent.putExtra("msg", "download");										
								}else{
									intent.putExtra("msg", "redownload");	
								}
								intent.putExtra("f_id", musicId);	
								intent.putExtra("f_name", musicName);	
								intent.putExtra("f_music_size", musicSize);
								intent.putExtra("f_file", "");
								activity.sendBroadcast(intent); 
								
								
								AppUtils.showToast(activity, musicName+" 添加离线播放列表成功");
								AppUtils.dismissDialog(activity, dialogView);
							}
						});
						Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
						cancelButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {						
								AppUtils.dismissDialog(activity, dialogView);
							}
						});
					}
				}else{
					AppUtils.showToast(activity, "当前播放曲目为空！");
				}	
			}
		});
		
		timingButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {				
				// Redrawn first so the highlighted row matches selectedTiming as it stands now.
				timingAdapter.notifyDataSetChanged();
				timingLayout.setVisibility(View.VISIBLE);
				// A non-zero remaining time means a timer is running, so the panel hides the
				// picker, shows the time view and turns the button into a stop action.
				if(OffService.instance!=null&&OffService.instance.getRemainingTime()!=0){
					timingList.setVisibility(View.GONE);
					timeView.setVisibility(View.VISIBLE);
					okButton.setText("关闭定时");
				}else{
					timingList.setVisibility(View.VISIBLE);
					timeView.setVisibility(View.GONE);
					okButton.setText("启动定时");
				}
			}
		});
		
		closeButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {				
				timingLayout.setVisibility(View.GONE);
			}
		});
		
		okButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {					
				// Integer.valueOf turns "05" into 5; a null or zero choice asks the user to pick
				// first.
				if(selectedTiming==null||Integer.valueOf(selectedTiming)==0){
					AppUtils.showToast(activity, "请选择时间");
				}else{
					if(OffService.instance!=null){
						// Zero remaining time starts a timer with the chosen minutes; otherwise
						// this press cancels the running one. When OffService has no instance,
						// nothing happens.
						if(OffService.instance.getRemainingTime()==0){
							timingLayout.setVisibility(View.GONE);
							OffService.instance.setMinutes(Integer.valueOf(selectedTiming));
							OffService.instance.startTimer();
							AppUtils.showToast(activity, "定时启动成功");
							okButton.setText("关闭定时");
						}else{
							// Reset to "0" so no row stays highlighted and the next start needs a
							// new pick.
							selectedTiming="0";
							OffService.instance.setMinutes(0);
							OffService.instance.cancelTimer();
							AppUtils.showToast(activity, "定时停止成功");
							okButton.setText("启动定时");
							timingList.setVisibility(View.VISIBLE);
							timeView.setVisibility(View.GONE);
							timingAdapter.notifyDataSetChanged();
							timingLayout.setVisibility(View.GONE);
						}
					}		
				}
			}
		});
		shareButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {				
				// The array is only a placeholder; requestShareInfo ignores its contents and reads
				// musicId and musicName instead.
				new ShareTask().execute(new String[]{""});
			}
		});

		// initTimingList must run before the timing button can be pressed, since that handler uses
		// timingAdapter; initControls then binds the player buttons and starts polling.
		initTimingList();
		initAnimations();
		initControls();
		// Starts the rotation at once when music is already playing, rather than waiting for a
		// broadcast or a click.
		if(MusicService.instance!=null&&MusicService.instance.isPlaying){	
			startAnimations();
		}
		
		
		//实例化手势识别   
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){   
                   
            @Override   
            public boolean onFling(MotionEvent e1, MotionEvent e2,   
                    float velocityX, float velocityY) { 
                // Flings with a vertical speed below 100 px/s are consumed without action; a
                // downward move of more than 200 px closes the screen (y 300 to 600 gives 300),
                // and an upward one of the same size is consumed without action.
                if(e1==null||e2==null)return true;
                if( Math.abs(velocityY)<100){
                       return true;
                }
                if(e2.getRawY()-e1.getRawY()>200){//下滑
                	MediaPlayerMusicActivity.this.finish();
                	return true; 
                }else if(e1.getRawY()-e2.getRawY()>200){//上滑
                	return true; 
                }  
                return super.onFling(e1, e2, velocityX, velocityY);   
            }
                           
        });    
	}
	
	/**
	 * Both animations turn a full circle about their own center every 18000 ms at constant speed;
	 * 9999 repeats give 10000 turns, about 50 hours.
	 */
	public void initAnimations(){
		discAnimation= new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);		
		discAnimation.setInterpolator(new LinearInterpolator());
		discAnimation.setRepeatCount(9999);
		discAnimation.setFillAfter(true);
		discAnimation.setDuration(18000);
		
		playAnimation=new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);		
		playAnimation.setInterpolator(new LinearInterpolator());
		playAnimation.setRepeatCount(9999);
		playAnimation.setFillAfter(true);
		playAnimation.setDuration(18000);
	}
	
	/**
	 * startAnimation starts the rotation again from zero degrees, so each play, next or refresh
	 * restarts the turn.
	 */
	public void startAnimations(){
		if(discAnimation!=null){
			discLayout.startAnimation(discAnimation);	
		}
		if(playAnimation!=null){
		  playImage.startAnimation(playAnimation);
		}
	}
	
	/**
	 * clearAnimation drops the rotation and shows the view unrotated, even though fillAfter is
	 * set.
	 */
	public void stopAnimations(){
		if(discAnimation!=null){
			discLayout.clearAnimation();
		}
		if(playAnimation!=null){
			playImage.clearAnimation();
		}
	}
	
	/**
	 * Must run only once per activity: each call registers another receiver and starts another
	 * loop, and onDestroy releases only the most recent.
	 */
	public void initControls(){
		bindPlayControls();
		startProgressUpdates();
	}
	
	public void startProgressUpdates(){
		if(MusicService.instance!=null){
			// Mode is read once here; later only the sequence button reads it again from the
			// service.
			playMode=MusicService.instance.playMode;
		}
		updateModeIcon();
		handler = new Handler();
		//每500毫秒刷新一次播放状态
		Runnable runnable =new Runnable(){
			
			// Kept on the runnable so the last song name survives between ticks and feeds
			// musicName.
			String songName;
			
			@Override
			public void run() {
				// When the service is absent, nothing is updated, but the loop still reschedules,
				// so the screen catches up once the service appears.
				if(MusicService.instance!=null){
					playing = MusicService.instance.isPlaying;
					if(MusicService.instance.totalTimeText!=null&&MusicService.instance.currentTimeText!=null){
						String totalTimeText=MusicService.instance.totalTimeText;
						String currentTimeText=MusicService.instance.currentTimeText;
						maxTimeView.setText(totalTimeText);
						currentTimeView.setText(currentTimeText);	
					}	
					playing = MusicService.instance.isPlaying;
					
					if(MusicService.instance!=null&&!seekBarTracking){
						// Max is set before progress so the position is not clamped to an older
						// duration.
						seekBar.setMax(MusicService.instance.currentDuration); 
						seekBar.setProgress(MusicService.instance.currentPosition);
					}
					if(MusicService.instance!=null){
						songName= MusicService.instance.currentSongName;
						String songSize=MusicService.instance.currentSongSize;
						// When the service has a song size, it replaces the total-time text just
						// written to the same label.
						if(songSize!=null)maxTimeView.setText(songSize);			
					}
					if(songName!=null&&musicNameView!=null){
						// Cover work runs only when the service's song name differs from the shown
						// title, so a track change triggers one load rather than one per tick.
						if(!songName.equals(musicNameView.getText())){			
							musicNameView.setText(songName);	
							
							if(!songName.equals("欢迎使用")){
								// A known song file loads directly into the disc image; otherwise
								// the default disc is shown and CoverTask fetches the cover by id,
								// except while the title contains the buffering marker text.
								if(MusicService.instance.currentSongFile!=null){
									AppUtils.loadImage(MusicService.instance.currentSongFile, discImage,null,R.drawable.mediaplay_img_disc_default);
								}else{
									String title= musicNameView.getText().toString();							
									int bufferingIndex= title.indexOf("缓冲");
									if(bufferingIndex==-1){
										discImage.setImageResource(R.drawable.mediaplay_img_disc_default);
										new CoverTask().execute(new String[]{""});
									}
								}	
							}
						}
					}
					// An empty playlist resets the disc to the default image whatever the title
					// shows.
					if(MusicService.instance.playlist.size()==0){
						discImage.setImageResource(R.drawable.mediaplay_img_disc_default); 
					}
					
					updatePlayIcon();
					// Snapshot used by the download button, ShareTask and CoverTask.
					musicId=MusicService.instance.currentSongId;
					musicName=songName;
					musicSize=MusicService.instance.totalTimeText;
					// The loop only stops the rotation; starting it is left to the buttons, the
					// receiver and onResume.
					if(!playing){
						stopAnimations();
					}
				}	
				// Reschedules itself, giving a 500 ms loop that runs until onDestroy removes the
				// handler's callbacks.
				handler.postDelayed(this, 500);
			}
		};	
		handler.postDelayed(runnable, 500);		
		
		// Listens on the same action the activity sends its commands on, so it also receives its
		// own PLAY, NEXT and other messages and ignores all but "refresh".
		receiver=new PlayerReceiver();
		 IntentFilter filter = new IntentFilter();   		
		filter.addAction("cn.jaldator.music");  		
		registerReceiver(receiver, filter);  						
	}
	
	class PlayerReceiver extends BroadcastReceiver {  	     
		@Override  
		public void onReceive(Context context, Intent intent) {  	                 					
			// Every broadcast on this action must carry extras with a non-null "msg", or this line
			// throws.
			String msg = intent.getExtras().getString("msg");
			if(msg.equals("refresh")){					
				if(MusicService.instance!=null){
					playing = MusicService.instance.isPlaying;
				}
				if(!playing){
					stopAnimations();
				}else{
					startAnimations();
				}
			}
		}   	         
	} 
	
	
	
	public void bindPlayControls(){
		//播放，当前在播放就暂停，否则就播放音乐
		playButton.setOnClickListener(new OnClickListener(){			
			@Override
			public void onClick(View v) {
				// With no service, the press starts the services instead of sending a command; the
				// icon follows on a later tick.
				if(MusicService.instance==null){
					MusicApplication.getInstance().startServices();
				}else if(MusicService.instance.playlist!=null&&MusicService.instance.playlist.size()!=0){
					Intent intent = new Intent();   
					intent.setAction("cn.jaldator.music"); 
					// Relies on the cached flag, which can lag the service by up to one polling
					// interval; the rotation is switched before the service answers.
					if(playing){
						 intent.putExtra("msg", "PAUSE");	
						 stopAnimations();
					}else{
						 intent.putExtra("msg", "PLAY");	
						 startAnimations();
					}				
					activity.sendBroadcast(intent);
				}else{
					// The service instance is used as the toast's context here.
					AppUtils.showToast(MusicService.instance, "当前尚未添加音乐，请添加音乐后再播放");
				}				
			}
		});
		
		nextButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();   
				intent.setAction("cn.jaldator.music"); 
				intent.putExtra("msg", "NEXT");	
				// Next and previous always restart the rotation and send the command, even with an
				// empty playlist.
				startAnimations();
				activity.sendBroadcast(intent);
			}			
		});
		
		preButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();   
				intent.setAction("cn.jaldator.music"); 
				intent.putExtra("msg", "PRE");	
				startAnimations();
				activity.sendBroadcast(intent);				
			}		
		});
		
		sequenceButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(MusicService.instance==null)return;
				// Cycles normal to loop to random and back to normal by sending "Loop", "Random"
				// or "Normal" and drawing the new mode's icon before the service changes; the
				// local playMode field is not updated here.
				playMode=MusicService.instance.playMode;
				Intent intent = new Intent();   
				intent.setAction("cn.jaldator.music"); 
				if(playMode==MusicService.MODE_NORMAL){
					 intent.putExtra("msg", "Loop");	
					 Toast.makeText(activity, "单曲循环", Toast.LENGTH_SHORT).show();
					 sequenceButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.mediaplay_tabber_play_once));
				}else if(playMode==MusicService.MODE_LOOP){
					 intent.putExtra("msg", "Random");	
					 Toast.makeText(activity, "随机播放", Toast.LENGTH_SHORT).show();
					 sequenceButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.mediaplay_tabber_play_random));
				}else if(playMode==MusicService.MODE_RANDOM){
					 intent.putExtra("msg", "Normal");	
					 Toast.makeText(activity, "顺序播放", Toast.LENGTH_SHORT).show();
					 sequenceButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.mediaplay_tabber_play_sequence));
				}		
				activity.sendBroadcast(intent);				
			}		
		});
	}
	
	/**
	 * Sets both the background drawable and the button text from the cached playing flag.
	 */
	public void updatePlayIcon(){
		if(playing){
			playButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.mediaplay_btn_pause));			
		}else{
			playButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.mediaplay_btn_play));
		}
		playButton.setText(playing ? "暂停" : "播放");
	}
	
	/**
	 * Same icon for each mode as the sequence button draws after a switch.
	 */
	public void updateModeIcon(){
		if(playMode==MusicService.MODE_NORMAL){
			sequenceButton.setBackgroundDrawable(MediaPlayerMusicActivity.this.activity.getResources().getDrawable(R.drawable.mediaplay_tabber_play_sequence));
		}else if(playMode==MusicService.MODE_LOOP){
			sequenceButton.setBackgroundDrawable(MediaPlayerMusicActivity.this.activity.getResources().getDrawable(R.drawable.mediaplay_tabber_play_once));
		}else if(playMode==MusicService.MODE_RANDOM){
			sequenceButton.setBackgroundDrawable(MediaPlayerMusicActivity.this.activity.getResources().getDrawable(R.drawable.mediaplay_tabber_play_random));
		}
	}
	
	public void initTimingList(){
		// Twelve options from 05 to 60 in steps of 5; the two-digit form matters because rows are
		// matched to selectedTiming by string equality.
		timingOptions = new String[12];
		timingOptions[0]="05";
		timingOptions[1]="10";
		timingOptions[2]="15";
		timingOptions[3]="20";
		timingOptions[4]="25";
		timingOptions[5]="30";
		timingOptions[6]="35";
		timingOptions[7]="40";
		timingOptions[8]="45";
		timingOptions[9]="50";
		timingOptions[10]="55";
		timingOptions[11]="60";
		if(OffService.instance!=null){
			// Seeds the choice from the timer's remaining time, so an idle timer starts at "0" and
			// no row is highlighted.
			selectedTiming=OffService.instance.getRemainingTime()+"";
		}
		if(OffService.instance!=null&&OffService.instance.getRemainingTime()!=0){
			okButton.setText("关闭定时");
		}
		timingList= (ListView)activity.findViewById(R.id.listView);  
        timingAdapter = new TimingAdapter(activity,timingList);  
        timingList.setAdapter(timingAdapter);  
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every close, including the back button and the downward fling, uses this custom
		// transition.
		overridePendingTransition( R.anim.activity_open,R.anim.activity_close);			
	}
	
	/**
	 * Puts the timer panel back in picker mode: list shown, time view hidden, button set to start.
	 */
	public void showTimingList(){
		timingList.setVisibility(View.VISIBLE);
		timeView.setVisibility(View.GONE);
		okButton.setText("启动定时");
	}	
	
	/**
	 * Holds no items of its own: getCount reports the length of timingOptions, and getView reads
	 * each row from that array by position.
	 */
	public class TimingAdapter extends ArrayAdapter<java.lang.Object>{   
	        private final Activity activity;    
	          
	        public TimingAdapter(Activity activity,ListView listView) {  
	            super(activity, 0 );  
	            this.activity = activity;      
	        }  
	        @Override   
	        public View getView(int position, View convertView, ViewGroup parent) {  	  
	            View cell;   
	            LayoutInflater inflator = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // convertView is ignored, so every row is inflated again on every redraw.
	            cell = inflator.inflate(R.layout.mediaplay_music_timing_cell, null);  
				Button timeButton = (Button)cell.findViewById(R.id.btn_time); 
				final String minute = timingOptions[position];
				// The selected row shows a padded "minutes" label with highlight colors and
				// background; other rows show only the number.
				if(minute.equals(selectedTiming)){
					timeButton.setText("         "+minute+" 分钟");
					timeButton.setTextColor(Color.parseColor("#f26685"));
					timeButton.setBackgroundResource(R.drawable.mediaplay_timing_selected_bg);
				}else{
					timeButton.setText(minute);
				}			
				timeButton.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						// A tap only records the choice and redraws the list to move the
						// highlight; the timer starts only when OK is pressed.
						selectedTiming=minute;
						timingAdapter.notifyDataSetChanged();
					}
				});						
	          return cell;  
	      }  
	      
	        @Override       
	        public int getCount() {  
	            return timingOptions.length;  
	        }   
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {    
        // The activity gets only touches that no child view consumed, so flings starting on
        // buttons or the list never reach the detector.
        gestureDetector.onTouchEvent(ev);   //交前手势给手势识别   
        return super.onTouchEvent(ev);   
    }  
	
	@Override
	public void onResume() {
		super.onResume();
		AppUtils.registerActivity(this);
		// Brings the rotation back in line with the service when the screen returns to the
		// foreground.
		if(MusicService.instance!=null){
			playing = MusicService.instance.isPlaying;
		}
		if(!playing){
			stopAnimations();
		}else{
			startAnimations();
		}					
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This removes the receiver and stops the polling loop that startProgressUpdates started.
		unregisterReceiver(receiver);
		handler.removeCallbacksAndMessages(null);
	}
	
	
	/**
	 * onPreExecute shows a loading dialog, doInBackground posts the share request, and
	 * onPostExecute dismisses the dialog and acts on the response. The returned string is always
	 * null; the outcome travels in the info field, written on the worker thread and read after it
	 * finishes.
	 */
	private class ShareTask extends AsyncTask{
		private LoadingDialog loadingDialog;
		
		@Override
		protected String doInBackground(Object... params) {					
			return requestShareInfo((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {		
			showShareResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog= AppUtils.showLoadingDialog(activity);
		}
		JSONObject info;
		
		protected String requestShareInfo(String... params){
			ApiClient apiClient=new ApiClient(activity);		
			try {
				
				if(musicId!=null&&musicName!=null){
					// Stores "Y" under "sharefrom" and the track id under "shareid" before the
					// request; with no current track both keys are set to empty strings.
					UserDataStore store=MusicApplication.getInstance().getPrefStore(MediaPlayerMusicActivity.this);					
					store.putString("Y", "sharefrom");
					store.putString(musicId, "shareid");
					
					info=apiClient.post("GetShareInfo&from=Y&id="+musicId+"");
				}else{
					info=apiClient.post("GetShareInfo");
					UserDataStore store=MusicApplication.getInstance().getPrefStore(MediaPlayerMusicActivity.this);
					store.putString("", "sharefrom");
					store.putString("", "shareid");
				}
			} catch (ClientProtocolException e) {				
				e.printStackTrace();
			} catch (JSONException e) {				
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		protected void showShareResult(String result){
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			if(info==null){
				AppUtils.showToast(activity, "分享失败您的网络状态似乎不太好");
			}else{
				// A missing "error" field also reads as 0 and takes the success path; a success
				// without an "info" object shows nothing at all.
				int errorCode=info.optInt("error");
		    	if(errorCode==0){		    		 
		    		JSONObject shareInfo = info.optJSONObject("info");	
		    		if (shareInfo != null) {
		    			AppUtils.showShareDialog(activity, shareInfo.optString("title"), shareInfo.optString("content"), shareInfo.optString("url"), shareInfo.optString("picurl"));
		    		}
		    	}else{
			    	AppUtils.showToast(activity, info.optString("msg"));
			    }
			}
				
		}
	}
	
	/**
	 * Posts the current track id as a multipart form to GetMusicById and, after completion, loads
	 * the first result's cover and copies it into the matching song entries. Like ShareTask, it
	 * returns null and passes the response through its result field.
	 */
	private class CoverTask extends AsyncTask{
		
		@Override
		protected String doInBackground(java.lang.Object... params) {					
			return requestCover((String[])params);
		}

		@Override
		protected void onPostExecute(java.lang.Object result) {		
			applyCover((String) result);
		}

		@Override
		protected void onPreExecute() {
			
		}
		JSONArray result;
		
		protected String requestCover(String... params){
			ApiClient apiClient=new ApiClient(activity);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); 
				
			try {
				// A null id sends no request, so result stays null and applyCover does nothing.
				if(musicId!=null){
					entity.addPart("id", new StringBody(musicId,Charset.forName("UTF-8")));
					UserDataStore store=new UserDataStore(activity);
					if(AppUtils.isLoggedIn(activity)){
						// userid is the stored "uid" when logged in and "0" otherwise; token is
						// the stored "userId" unless that equals "none", which sends "0".
						entity.addPart("userid", new StringBody(store.getString("uid"),Charset.forName("UTF-8")));	
					}else{
						entity.addPart("userid", new StringBody("0",Charset.forName("UTF-8")));
					}
					if(!store.getString("userId").equals("none")){
						entity.addPart("token", new StringBody(store.getString("userId"),Charset.forName("UTF-8")));
					}else{
						entity.addPart("token", new StringBody("0",Charset.forName("UTF-8")));
					}
					result=apiClient.postForJsonArray("GetMusicById", entity);
				}			
			} catch (UnsupportedEncodingException e) {			
				e.printStackTrace();
			} catch (ClientProtocolException e) {			
				e.printStackTrace();
			} catch (JSONException e) {			
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		protected void applyCover(String result){		
			// Only the first array element is read, and its "musicCover" string is loaded into the
			// disc image.
			if(this.result!=null){
				String cover="";
				JSONObject resultJson=this.result.optJSONObject(0);
				if(resultJson==null)return;
				cover=resultJson.optString("musicCover");
				AppUtils.loadImage(cover, discImage,null,R.drawable.mediaplay_img_disc_default);
				// The list is chosen by downloadMode as last captured by the download button, not
				// by the service's current mode.
				if(downloadMode){
                	ArrayList<MusicItem> localList=MusicService.instance.localSongs;
                	for(int i=0;i<localList.size();i++){
                		// Every entry with a matching id gets the cover, not just the first.
                		if(localList.get(i).getId().equals(musicId)){
                			localList.get(i).setCover(cover);                			
                		}
                	}
                }else{
                	ArrayList<MusicItem> onlineList=MusicService.instance.onlineSongs;
                	for(int i=0;i<onlineList.size();i++){
                		if(onlineList.get(i).getId().equals(musicId)){
                			onlineList.get(i).setCover(cover);
                		}
                	}
                }
			}
			
		}
	}
}
