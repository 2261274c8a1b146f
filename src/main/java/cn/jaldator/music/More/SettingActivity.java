/*
 * Builds a settings menu screen whose image buttons each either open another activity or start a
 * background task. Two stored integers decide whether two optional rows are hidden and a filler
 * layout is shown in their place. CacheClearTask shows a waiting overlay, clears seven cached list
 * strings on a worker thread, then hides the overlay and confirms with a dialog. ShareTask posts a
 * share-info request and passes the returned content, url and picture fields to
 * AppUtils.shareContent, or shows a toast. Pressing back opens a three-button dialog that goes to
 * the home screen, closes the dialog, or stops MusicService and ends the process.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.ActCity.ActCityActivity;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.Wish.WishView2;
import cn.jaldator.service.MusicService;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {
	/**
	 * Set to this in onCreate and then used as the context by every anonymous listener and both
	 * inner tasks.
	 */
	private Activity activity;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_view);
		this.activity = this;
		// Used only for the layout setup below; the rating listener and CacheClearTask each create
		// their own UserDataStore when they run.
		final UserDataStore userDataStore = new UserDataStore(this);
		
		AppUtils.applyTheme(this,0);
		
		// Each cast assumes setting_view declares the id as an ImageView; an id that is missing
		// gives null and fails at its setOnClickListener call below.
		ImageView imageView_Phone     = (ImageView) activity.findViewById(R.id.more_phone);
		ImageView imageView_Mryh      = (ImageView) activity.findViewById(R.id.btn_mryh);
		ImageView imageView_Ysff      = (ImageView) activity.findViewById(R.id.btn_ysff);
		ImageView imageView_Wish      = (ImageView) activity.findViewById(R.id.btn_wish);
		ImageView imageView_SCJ       = (ImageView) activity.findViewById(R.id.btn_scj);
		ImageView imageView_Timing    = (ImageView) activity.findViewById(R.id.btn_timing);
		ImageView imageView_Off       = (ImageView) activity.findViewById(R.id.btn_off);
		ImageView imageView_App       = (ImageView) activity.findViewById(R.id.btn_app);
		ImageView imageView_Search    = (ImageView) activity.findViewById(R.id.btn_search);
		ImageView imageView_Tool      = (ImageView) activity.findViewById(R.id.btn_tools);
		ImageView imageView_Feedback  = (ImageView) activity.findViewById(R.id.btn_feedback);
		ImageView imageView_Cache     = (ImageView) activity.findViewById(R.id.btn_cache);
		ImageView imageView_ChangeCity = (ImageView) activity.findViewById(R.id.btn_ccity);
		ImageView imageView_Share     = (ImageView) activity.findViewById(R.id.btn_share);
		ImageView imageView_About     = (ImageView) activity.findViewById(R.id.btn_about);
		ImageView imageView_Score     = (ImageView) activity.findViewById(R.id.btn_score);
			
		// layout_w1 and layout_w2 are only made visible as fillers when the ysff row or the phone
		// row is hidden.
		LinearLayout layout_w1 = (LinearLayout)activity.findViewById(R.id.layout_w1);
		LinearLayout layout_w2 = (LinearLayout)activity.findViewById(R.id.layout_w2);
		LinearLayout layout_Phone = (LinearLayout)activity.findViewById(R.id.layout_phone);
		LinearLayout layout_Ysff = (LinearLayout)activity.findViewById(R.id.layout_ysff);
		TextView textView_yuesao = (TextView)activity.findViewById(R.id.textView_yuesao);
		// The stored value "none" means no name is set, and the TextView then keeps the text from
		// the layout.
		String yuesaoname =   userDataStore.getString("yuesaoname");
		if (yuesaoname.equals("none") == false) {
			textView_yuesao.setText(yuesaoname);
		}
		
		// Only the value 0 hides a row; any other value leaves that row and its filler as the
		// layout inflated them.
		int yuesao = userDataStore.getInt("yuesao");
		int v400 = userDataStore.getInt("400view");
		
		// Example: yuesao 0 makes layout_Ysff GONE and layout_w1 VISIBLE; yuesao 1 skips this
		// block.
		if(yuesao==0){
			layout_Ysff.setVisibility(View.GONE);
			layout_w1.setVisibility(View.VISIBLE);
			
		}
		if(v400==0){
			layout_Phone.setVisibility(View.GONE);
			layout_w2.setVisibility(View.VISIBLE);
		}
			
		
		imageView_Phone.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, SettingActivityPhone.class);
				activity.startActivity(intent);
			}
		});
		
		// 学做妈妈
		imageView_Mryh.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// 添加学做妈妈的点击事件
				Intent intent = new Intent();
				intent.setClass(activity, MoreTXActivity.class);
				activity.startActivity(intent);
			}
		});
		
		// 约小月嫂
		imageView_Ysff.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// 添加约小月嫂的点击事件
				Intent intent = new Intent();
				intent.setClass(activity, SettingActivityYsfw.class);
				activity.startActivity(intent);
			}
		});
		
		// 许心愿
		imageView_Wish.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// 添加许心愿的点击事件
				Intent intent = new Intent();
				intent.setClass(activity, WishView2.class);
				activity.startActivity(intent);
			}
		});
		
		// 产检日
		imageView_SCJ.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// 添加产检日的点击事件
				Intent intent = new Intent();
				intent.setClass(activity, SettingActivitySCJ.class);
				activity.startActivity(intent);
			}
		});
		
		// 好评
		imageView_Score.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
					// The try block only catches ActivityNotFoundException from startActivity; the
					// flag write before it has already happened by then.
					try {
						UserDataStore userDataStore = new UserDataStore(activity);
						
						int is_lock = userDataStore.getInt("is_lock");
						boolean isLog = AppUtils.isLoggedIn(activity);
						// 未登录且处于锁定状态时，将播放次数设为 999
						if(isLog==false&&is_lock == 1){
							int isnum = 999;
							// This store takes the value first and the key second.
							userDataStore.putInt(isnum,"notloginplaynumber");
						}
						
						// The market scheme needs an installed app store to resolve it; if none
						// does, startActivity throws and the toast is shown instead.
						Uri uri=Uri.parse("market://details?id=cn.jaldator.music");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						AppUtils.showToast(activity, "亲，您的应用商店暂时不支持胎教盒子的好评！~");
					}

				
			}
		});
		
		// 定时方案
		imageView_Timing.setOnClickListener(new View.OnClickListener() {
			// Opens the same MoreTXActivity as the btn_mryh button.
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreTXActivity.class);
				activity.startActivity(intent);

			}
		});

		// 关闭
		imageView_Off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreOffActivity.class);
				activity.startActivity(intent);
			}
		});

		// 搜索
		imageView_Search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreSearchActivity.class);
				// The isBack extra is set to 1 only when MoreSearchActivity is opened from here.
				intent.putExtra("isBack", 1);
				activity.startActivity(intent);
			}
		});

		//APP推荐
		imageView_App.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreAPPActivity.class);
				activity.startActivity(intent);
			}
		});

		// 常用工具
		imageView_Tool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, MoreToolActivity.class);
				activity.startActivity(intent);

			}
		});

		// 意见反馈
		imageView_Feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, SettingActivityFanKui.class);
				activity.startActivity(intent);
			}
		});

		// 清楚缓存
		imageView_Cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A new task is made on each click because an AsyncTask instance can be executed
				// only once.
				CacheClearTask cacheClearTask = new CacheClearTask();
				// The String[] passed here becomes the params array, which is why the String[]
				// cast in doInBackground succeeds.
				cacheClearTask.execute(new String[]{""});

			}
		});

		// 切换城市
		imageView_ChangeCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, ActCityActivity.class);
				// The back extra is set to true only when ActActivity is opened from this screen.
				intent.putExtra("back", true);
				activity.startActivity(intent);

			}
		});

		// 分享
		imageView_Share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like the cache task, a new instance is made per click, so repeated taps can run
				// several requests at the same time.
				ShareTask shareTask = new ShareTask();
				shareTask.execute(new String[]{""});
			}
		});

		// 关于
		imageView_About.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, SettingActivityAbout.class);
				activity.startActivity(intent);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// The StatService onResume and onPause calls are made as a pair from the matching
		// lifecycle methods.
		StatService.onResume(activity);
	}
	 @Override
	public void onPause() {
		super.onPause();
		 StatService.onPause(activity);
	}
	
	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour, so this activity is never finished by the back key
		// alone.
		new AlertDialog.Builder(SettingActivity.this).setMessage("是否退出")
				.setPositiveButton("最小化", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface alertDialog, int which) {
						// ACTION_MAIN with CATEGORY_HOME brings up the launcher, and this activity
						// and the process stay alive in the background.
						Intent i = new Intent(Intent.ACTION_MAIN);// 关键参数
						i.addCategory(Intent.CATEGORY_HOME);
						startActivity(i);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface alertDialog, int which) {
						alertDialog.cancel();
					}
				}).setNeutralButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface alertDialog, int which) {
						// 停止后台服务
						if (MusicService.instance != null)
							MusicService.instance.stopSelf();
						// The service is asked to stop only when its static instance is non-null;
						// exit(0) then ends the whole process along with every activity in it.
						System.exit(0);
					}
				}).show();
	}

	/**
	 * Shows the waiting overlay before the work starts and hides it in onPostExecute; all of these
	 * steps except clearCache run on the UI thread.
	 */
	private class CacheClearTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set in onPreExecute and read in showCacheCleared, so showCacheCleared depends on
		 * onPreExecute having run first.
		 */
		RelativeLayout waitingLayout;
		@Override
		protected void onPreExecute() {
			waitingLayout = (RelativeLayout) activity .findViewById(R.id.waitting_layout);
			waitingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The String[] cast works only because execute is given a String[]; params themselves
			// are ignored.
			return clearCache((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// clearCache always returns null, so result is null here and showCacheCleared does not
			// use it.
			showCacheCleared((String) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Runs on the worker thread and clears exactly seven cached list keys; no other stored
		 * data is touched.
		 */
		protected String clearCache(String... params) {
			UserDataStore userDataStore = new UserDataStore(activity);
			userDataStore.clearString("AlbumInfoList");
			userDataStore.clearString("KnowledgeFlashInfoList");
			userDataStore.clearString("KnowledgeInfoList");
			userDataStore.clearString("KnowledgeWeeklyList");
			userDataStore.clearString("ActivityFlashInfoList");
			userDataStore.clearString("ActivityInfoList");
			userDataStore.clearString("ReceiveToolInfoList");
			return null;
		}

		protected void showCacheCleared(String result) {
			// The overlay is hidden before the dialog is built, so it is gone even if the user
			// never taps OK.
			waitingLayout.setVisibility(View.GONE);
			new AlertDialog.Builder(activity)
			.setTitle(activity.getResources().getText(R.string.app_name)) 
			.setMessage("缓存清理完毕")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface alertDialog, int which) {
							alertDialog.cancel();
						}
					}).show();
			
		}
	}

	// 以下为分享任务
	private class ShareTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Written by fetchShareInfo on the worker thread and read in onPostExecute; AsyncTask
		 * makes writes in doInBackground visible to onPostExecute.
		 */
		JSONObject shareInfo;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Object doInBackground(Object... params) {
			return fetchShareInfo((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showShareInfo((String) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String fetchShareInfo(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			
			// Before each request, sharefrom and shareid are set to empty strings in the
			// application-level preference store.
			UserDataStore prefStore = MusicApplication.getInstance().getPrefStore(activity);
			prefStore.putString("", "sharefrom");
			prefStore.putString("", "shareid");

			try {
				// Each caught exception is only logged, so on failure shareInfo stays null and
				// showShareInfo treats that as a network break.
				shareInfo = apiClient.post("GetShareInfo");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void showShareInfo(String result) {

			// optInt returns 0 when error is absent, so a reply with no error key counts as
			// success.
			if (shareInfo != null && shareInfo.optInt("error") == 0) {
				JSONObject shareData = shareInfo.optJSONObject("info");
				// A successful reply without an info object shows nothing at all, neither the
				// share sheet nor a toast.
				if (shareData != null) {
					AppUtils.shareContent(activity, shareData.optString("content"), shareData.optString("url"), shareData.optString("picurl"));
				}

			} else {
				// A null reply shows the network message; any reply with a nonzero error shows the
				// server's msg text.
				AppUtils.showToast(activity, shareInfo == null ? "亲，网络中断啦！" : shareInfo.optString("msg"));
			}
		}

	}

}
