/*
 * Hosts the home screen: it swaps two fragments in one container, spins a music icon to match
 * playback, and routes clicks from layout buttons to other screens. onCreate builds both fragments
 * once, shows the home fragment, registers a receiver for the "cn.jaldator.music" action, and
 * starts the spin if the MusicService singleton already reports playing. homeSelected records
 * which tab is showing, and AllTouch checks it so switchTab runs only on a real change. The static
 * instance field, together with MainActivity.instance and MainActivity.slideMenu, is state shared
 * across activities. The receiver registered in onCreate is unregistered in onDestroy.
 */
package cn.jaldator.music.index;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.OutDialog;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.UpdateChecker;
import cn.jaldator.music.Knowledge.KnowledgeListActivity;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.MoreKnowledgeActivity;
import cn.jaldator.music.Music.MusicSpecialActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.prenataledu.HMPEducation;
import cn.jaldator.music.prenataledu.PCPEducation;
import cn.jaldator.service.MusicService;

import com.baidu.mobstat.StatService;

public class NewMainActivity extends FragmentActivity {

	/**
	 * Holds the most recently constructed instance, so other classes can reach this screen without
	 * a reference to it.
	 */
	public static NewMainActivity instance;
	private Fragment homeFragment;// 胎教音乐首页
	private Fragment pregnancyFragment;// 孕期提醒
	/**
	 * Starts true because onCreate shows homeFragment first. It must stay in step with which
	 * fragment is in the container.
	 */
	private boolean homeSelected = true;

	private FragmentTransaction fragmentTransaction;

	// 音乐动画
	private ImageView musicAnimView;
	private RotateAnimation rotateAnimation;
	private MusicReceiver receiver;

	private Activity activity;
	private TextView titleTaijiao;
	private TextView titleTixing;
	private NotificationManager notificationManager;

	public NewMainActivity() {
		// Set in the constructor, before onCreate. The activity field points at
		// MainActivity.instance only until onCreate replaces it with this.
		instance = this;
		activity = MainActivity.instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_main_activity);
		AppUtils.applyTheme(this, 0);
		activity = this;
		AppUtils.registerActivity(activity);
		musicAnimView = (ImageView) this
				.findViewById(R.id.music_anim);
		titleTaijiao = (TextView) findViewById(R.id.home_title_taijiao);
		titleTixing = (TextView) findViewById(R.id.home_title_tixing);

		homeFragment = new HomeIndexFragment();
		pregnancyFragment = new PregnancyIndexFragment();

		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.new_forFragmentId, homeFragment);// 代替
		// Back never pops this entry, because onBackPressed below does not call super.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		registerMusicReceiver();
		initAnimation();
		// Playback may already be running when this screen is created, so the icon is synced here
		// rather than waiting for the next broadcast.
		if (MusicService.instance != null && MusicService.instance.isPlaying) {
			startMusicAnimation();
		}
		notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		//检查更新
		UpdateChecker updateChecker=new UpdateChecker(this);
		updateChecker.checkUpdate();
	}

	/**
	 * Index 1 shows the home tab and index 2 shows the reminder tab; any other value does nothing.
	 * The chosen title gets the active drawable and the accent color, and the other title turns
	 * white. commitAllowingStateLoss lets this run even after the state has been saved. Case 1
	 * leaves homeSelected unchanged, so the caller must set it.
	 */
	public void switchTab(int index) {
		switch (index) {
		case 1:
			titleTaijiao.setBackgroundResource(R.drawable.home_title_left);
			titleTaijiao.setTextColor(Color.rgb(0xF2, 0x66, 0x85));
			titleTixing.setBackgroundResource(R.drawable.home_title_right_lose);
			titleTixing.setTextColor(Color.WHITE);

			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.new_forFragmentId, homeFragment);// 代替
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commitAllowingStateLoss();

			// Requires MainActivity.instance to be non-null. The main tab bar is shown only while
			// the home tab is active.
			MainActivity.instance.tabBar.setVisibility(View.VISIBLE);
			break;
		case 2:
			titleTaijiao.setBackgroundResource(R.drawable.home_title_left_lose);
			titleTaijiao.setTextColor(Color.WHITE);
			titleTixing.setBackgroundResource(R.drawable.home_title_right);
			titleTixing.setTextColor(Color.rgb(0xF2, 0x66, 0x85));
			fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.new_forFragmentId,
					pregnancyFragment);// 代替
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commitAllowingStateLoss();
			homeSelected = false;
			MainActivity.instance.tabBar.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Closes the slide menu before the dialog opens. The dialog replaces the default back
		// behavior, so Back never finishes the activity directly.
		if (MainActivity.instance != null) {
			MainActivity.slideMenu.closeMenu();
		}
		OutDialog dialog = new OutDialog(activity, "是否退出?", "最小化", "退出",
				"取消", new OutDialog.OutDialogListener() {

					@Override
					public void onSmall() {
						// Minimizing launches the launcher's home intent, which leaves this task
						// running in the background.
						Intent home = new Intent(Intent.ACTION_MAIN);
						home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						home.addCategory(Intent.CATEGORY_HOME);
						startActivity(home);
					}

					@Override
					public void onOut() {
						// Stops the service if it exists, clears every notification posted by this
						// app, then ends the process.
						if (MusicService.instance != null) {
							MusicService.instance.stopSelf();
						}
						notificationManager.cancelAll();
						System.exit(0);
					}

					@Override
					public void onCancel() {
					}
				});
		dialog.show();
	}

	public void initAnimation() {
		// Pivots at the view's center (0.5, 0.5 relative to itself). Each turn takes 8000 ms at
		// constant speed. With 9999 repeats there are 10000 runs, about 80000 s, or roughly 22
		// hours of spinning.
		rotateAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		LinearInterpolator lir = new LinearInterpolator();

		rotateAnimation.setInterpolator(lir);
		rotateAnimation.setRepeatCount(9999);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(8000);
	}

	public void startMusicAnimation() {
		// The null check turns calls made before initAnimation into no-ops.
		if (rotateAnimation != null) {
			musicAnimView.startAnimation(rotateAnimation);
		}
	}

	public void stopMusicAnimation() {
		if (rotateAnimation != null) {
			musicAnimView.clearAnimation();
		}
	}

	public void registerMusicReceiver() {
		receiver = new MusicReceiver();
		IntentFilter filter = new IntentFilter();
		// Only broadcasts with exactly this action reach MusicReceiver, and their senders must
		// supply a "msg" extra.
		filter.addAction("cn.jaldator.music");
		registerReceiver(receiver, filter);
	}

	// 调用方式要参考文件XML中Button的onClick注册
	public void AllTouch(View view) {
		// Shared by the knowledge cases; each of them sets the target class itself before
		// starting.
		Intent intent = new Intent();
		switch (view.getId()) {

		case R.id.zaoyunfanyingId:
			intent.putExtra("aid", "16");
			intent.putExtra("title", "早孕反应");
			intent.setClass(activity, KnowledgeListActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.allMusicId:
			startActivity(new Intent(activity,
					MusicSpecialActivity.class));
			break;

		case R.id.yunqijibingId:
			intent.putExtra("aid", "28");
			intent.putExtra("title", "孕期疾病");
			intent.setClass(activity, KnowledgeListActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.yunqijianchaId:
			intent.putExtra("aid", "17");
			intent.putExtra("title", "孕期检查");
			intent.setClass(activity, KnowledgeListActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.taijiaoId:
			intent.putExtra("aid", "27");
			intent.putExtra("title", "胎教");
			intent.setClass(activity, KnowledgeListActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.taierfayuId:
			intent.putExtra("aid", "15");
			intent.putExtra("title", "胎儿发育");
			intent.setClass(activity, KnowledgeListActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.moreknowId:
			AppUtils.openActivity(this.activity, MoreKnowledgeActivity.class);
			break;
		case R.id.MusicTaijiaoId:
			Intent it = new Intent(activity, HMPEducation.class);
			startActivity(it);

			break;
		case R.id.ParentsTaijiaoId:
			it = new Intent(activity, PCPEducation.class);
			startActivity(it);
			break;
		case R.id.yangyubaikeId:
			intent.putExtra("aid", "19");
			intent.putExtra("title", "养育百科");
			intent.setClass(activity, KnowledgeListActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.liuchanzaochanId:
			intent.putExtra("aid", "18");
			intent.putExtra("title", "流产早产");
			intent.setClass(activity, KnowledgeListActivity.class);
			activity.startActivity(intent);
			break;
		case R.id.home_left_menu:
			// Toggles the shared slide menu owned by MainActivity.
			if (MainActivity.slideMenu.isMenuOpen()) {
				MainActivity.slideMenu.closeMenu();
			} else {
				MainActivity.slideMenu.openMenu();
			}
			break;
		case R.id.home_title_taijiao:
			// Skips the fragment replacement when the home tab is already showing.
			if (!homeSelected) {
				this.switchTab(1);
				homeSelected = true;
			}
			break;
		case R.id.home_title_tixing:
			if (homeSelected) {
				this.switchTab(2);
				homeSelected = false;
			}
			break;
		case R.id.more_reyiId:
			// Hands off to MainActivity's forum tab by simulating a click on its tab view.
			MainActivity.instance.findViewById(R.id.iTView_bbs).performClick();
			break;
		}
	}
	
	
	/********百度数据统计********/

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with StatService.onPause below, using the same context.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registration in onCreate, so the receiver is released once per created
		// instance.
		unregisterReceiver(receiver);
	}

	// 播放状态改变
	class MusicReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			// Precondition: the broadcast carries extras that contain a "msg" string.
			String message = bundle.getString("msg");

			// "PLAY" and "PAUSE" set the spin directly. "refresh" re-reads the service state and
			// treats a missing service as not playing. Any other message is ignored.
			if (message.equals("PLAY")) {
				startMusicAnimation();
			} else if (message.equals("PAUSE")) {
				stopMusicAnimation();
			} else if (message.equals("refresh")) {
				boolean isPlaying;
				if (MusicService.instance != null) {
					isPlaying = MusicService.instance.isPlaying;
				} else {
					isPlaying = false;
				}
				if (!isPlaying) {
					stopMusicAnimation();
				} else {
					startMusicAnimation();
				}
			}
		}

	}

}
