/*
 * Settings screen with Wi-Fi-only and lock-screen switches, links to the FAQ and reminder screens,
 * and a cache cleaner. onCreate reads isWifi and isClose from UserDataStore before initViews draws
 * the switches, and the click listeners write changes straight back to the store. The reminder
 * screen is started for a result, and onActivityResult copies its label into remindText.
 * ClearCacheTask clears the cached list strings and deletes the whole cacheDir tree in the
 * background. It then recreates the expected subdirectories and resets the size label on the UI
 * thread.
 */
package cn.jaldator.music.User;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.FileSizeUtils;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;
import cn.jaldator.service.ScreenCloseReceiver;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UserSetting extends BasicActivity implements View.OnClickListener {

	private RelativeLayout faqLayout;
	private RelativeLayout remindLayout;
	private RelativeLayout clearLayout;
	/**
	 * The stored isWifi value, 0 or 1, read once to choose which of the two Wi-Fi images starts
	 * visible. Later clicks update the store but not this field.
	 */
	private int wifiState;
	private int lockState;
	
	private ImageView wifiOnImage;
	private ImageView wifiOffImage;
	private ImageView lockImage;
	
	private TextView cacheText;
	private TextView remindText;
	private UserDataStore prefs;
	
	/**
	 * Passed to startActivityForResult and also used by UserSetting_tixing as its result code.
	 * This is why onActivityResult compares the two.
	 */
	public static int requestCodeTixing = 1117;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new UserDataStore(thisActivity);

		// These values must be read before initViews, because initViews uses them to pick the
		// initial images.
		wifiState = prefs.getInt("isWifi");
		lockState = prefs.getInt("isClose");
		prefs.getInt("isNotice");

		initViews();
		setListeners();

		cacheText = (TextView) thisActivity.findViewById(R.id.setting_huancun);
		// The cache size is measured on the UI thread each time the screen is created.
		cacheText.setText(FileSizeUtils.getFileSize(cacheDir));
	}

	private void setListeners() {

		// Wi-Fi is shown as two images, with only one visible at a time. Tapping the visible one
		// swaps them and stores 0 for off or 1 for on.
		wifiOnImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wifiOnImage.setVisibility(View.GONE);
				wifiOffImage.setVisibility(View.VISIBLE);

				prefs.putInt(0, "isWifi");
			}
		});

		wifiOffImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wifiOnImage.setVisibility(View.VISIBLE);
				wifiOffImage.setVisibility(View.GONE);
				prefs.putInt(1, "isWifi");
			}
		});

		lockImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current value is read from the store on each tap, not from lockState, so
				// repeated taps alternate. A stored 0 switches on and starts ScreenCloseReceiver,
				// 1 switches off and stops it, and any other value does nothing.
				int i = prefs.getInt("isClose");
				if (i == 0) {
					lockImage.setImageResource(R.drawable.switch_open);
					prefs.putInt(1, "isClose");
					startService(new Intent(thisActivity, ScreenCloseReceiver.class));
				} else if (i == 1) {
					lockImage.setImageResource(R.drawable.switch_close);
					prefs.putInt(0, "isClose");
					stopService(new Intent(thisActivity, ScreenCloseReceiver.class));
				}
			}
		});
	}

//	设置缓存目录
	private static String cacheDir = Environment.getExternalStorageDirectory()
			+ "/jaldator/";

	private void initViews() {
		
//		WIFI转换控件初始化
		wifiOnImage = (ImageView) findViewById(R.id.setting_WifiImgOpen);
		wifiOffImage = (ImageView) findViewById(R.id.setting_WifiImgClose);

		// A stored value other than 0 or 1 leaves both Wi-Fi images as the layout defines them.
		if (wifiState == 0) {
			wifiOnImage.setVisibility(View.GONE);
			wifiOffImage.setVisibility(View.VISIBLE);
		} else if (wifiState == 1) {
			wifiOnImage.setVisibility(View.VISIBLE);
			wifiOffImage.setVisibility(View.GONE);
		}
		
//		锁屏转换控件初始化
		lockImage = (ImageView) findViewById(R.id.setting_suoping);
		if (lockState == 0) {
			lockImage.setImageResource(R.drawable.switch_close);
		} else if (lockState == 1) {
			lockImage.setImageResource(R.drawable.switch_open);
		}
		
//		常见问题控件初始化
		faqLayout = (RelativeLayout) findViewById(R.id.setting_wenti);
		faqLayout.setOnClickListener(this);

//		消息提醒控件初始化
		remindLayout = (RelativeLayout) findViewById(R.id.setting_tixing);
		remindLayout.setOnClickListener(this);

//		缓存清除控件初始化
		clearLayout = (RelativeLayout) findViewById(R.id.setting_clear);
		clearLayout.setOnClickListener(this);

		remindText = (TextView) findViewById(R.id.setting_tixing_txt);
		// With neither "tixing" nor a non-zero isNotice stored no reminder choice was made, so the default
		// label is shown. Otherwise isNotice 0, 1 and 2 map to always, once and never.
		if (!prefs.getString("tixing").equals("none") || prefs.getInt("isNotice") != 0) {
			int notic = prefs.getInt("isNotice");
			if (notic == 0) {
				remindText.setText("始终提醒");
			} else if (notic == 1) {
				remindText.setText("提醒一次");
			} else if (notic == 2) {
				remindText.setText("永不提醒");
			}
		} else {
			remindText.setText("始终提醒");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_wenti:
			thisActivity.startActivity(new Intent(thisActivity, UserSetting_wenti.class));
			break;

		case R.id.setting_tixing:
			Intent tixingIntent = new Intent();
			tixingIntent.setClass(thisActivity, UserSetting_tixing.class);
			// Started for a result so the reminder label can be refreshed without reading the
			// store again when the user returns.
			thisActivity.startActivityForResult(tixingIntent, requestCodeTixing);
			break;

		case R.id.setting_clear:
			// The cache is cleared only from onConfirm. Cancelling does nothing.
			ConfirmDialog dialog = new ConfirmDialog(thisActivity, "提示", "您缓存了胎教音乐将被清理，是否确认清除？", "否", "是", false, new ConfirmDialog.ConfirmListener() {
				
				@Override
				public void onConfirm() {
					ClearCacheTask clearCacheTask = new ClearCacheTask();
					clearCacheTask.execute("");
				}
				
				@Override
				public void onCancel() {
					
				}
			});
			dialog.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// UserSetting_tixing sets its result code equal to requestCodeTixing only when a row is
		// tapped. Leaving without a choice returns a different code and no data, so the label
		// stays as it was.
		if(requestCode == resultCode && data != null) {
			Bundle b = data.getExtras();
			 remindText.setText(b.getString("tixing"));
		}
	}

	private class ClearCacheTask extends AsyncTask<String, Void, String> {

		private LoadingDialog progressDialog;
		
		@Override
		protected String doInBackground(String... params) {
			return	this.clearCache(params);
		}

		@Override
		protected void onPostExecute(String result) {
			this.onCacheCleared(result);
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		protected String clearCache(String... params) {
			UserDataStore userDataStore = new UserDataStore(thisActivity);
			
			// These cached list keys are cleared, and the loop below clears 18 more, from
			// "15_knowledge" to "32_knowledge".
			userDataStore.clearString("AlbumInfoList");
			userDataStore.clearString("KnowledgeFlashInfoList");
			userDataStore.clearString("KnowledgeInfoList");
			userDataStore.clearString("KnowledgeWeeklyList");
			userDataStore.clearString("ActivityFlashInfoList");
			userDataStore.clearString("ActivityInfoList");
			userDataStore.clearString("ReceiveToolInfoList");
			
			for (int i = 15; i <= 32; i++) {
				userDataStore.clearString("" + i + "_knowledge");
			}
			
			// Playback through the shared MusicService player is stopped before the cache tree is
			// deleted.
			if (MusicService.mediaPlayer != null) {
				MusicService.mediaPlayer.stop();
			}
			
			// Removes cacheDir itself along with its contents. Each mkdirs below recreates
			// cacheDir as a parent along with its own subdirectory.
			deletePath(cacheDir);

			File musicDir = new File(cacheDir + "music");
			
			if (!musicDir.exists()) {
				musicDir.mkdirs();
			}

			File logoDir = new File(cacheDir + "logo");
			
			if (!logoDir.exists()) {
				logoDir.mkdirs();
			}
			
			File tmpDir = new File(cacheDir + "tmp");
			
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			
			File albumDir = new File(cacheDir + "album");
			
			if (!albumDir.exists()) {
				albumDir.mkdirs();
			}
			
			File appDir = new File(cacheDir + "app");
			
			if (!appDir.exists()) {
				appDir.mkdirs();
			}
			
			// When appshare2.jpg is absent from cacheDir, the bundled appshare.jpg asset is copied
			// into the logo subdirectory under that name.
			File appImage = new File(cacheDir + "appshare2.jpg");
			if (!appImage.exists()) {
				copyAssetToFile("appshare.jpg", cacheDir + "logo/appshare2.jpg");
			}
			
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onCacheCleared(String result) {
			// The label is set to "0KB" directly rather than measured again.
			cacheText.setText("0KB");
			
			AppUtils.dismissLoadingDialog(thisActivity, this.progressDialog);
			AppUtils.showToast(thisActivity, "内存清理完毕");
		}
	}
	
	// 复制
	public boolean copyAssetToFile(String fileName, String filePath) {
		// Returns true only when the whole copy runs without an exception. Any failure is
		// swallowed and returns false. The read loop copies up to 1024 bytes per pass and stops
		// when read returns 0 or -1. The finally block closes both streams again; closeQuietly
		// ignores the errors from that.
		boolean copied = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = this.getAssets().open(fileName);
				out = new FileOutputStream(filePath);
				byte[] buffer = new byte[1024];
				int readBytes = 0;
				while ((readBytes = in.read(buffer)) > 0) {
					out.write(buffer, 0, readBytes);
				}
				out.flush();
				out.close();
				in.close();
				copied = true;
		} catch (Exception e) {
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
		return copied;
	}

	/**
	 * Ignores a null stream and swallows any exception thrown by close.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	// Start 删除目录
	public static void deletePath(String pathName) {
		// Converts the path to a File and deletes that directory tree, including the directory
		// itself.
		deleteRecursively(new File(pathName));
	}
	
	/**
	 * Does nothing for a null, missing, non-directory or unlistable path. Files are deleted first
	 * and subdirectories recursively, so the directory is empty when it is deleted last.
	 */
	public static void deleteRecursively(File file) {
		if (file == null || !file.exists() || !file.isDirectory()) {
			return;
		}

		File[] children = file.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isFile()) {
				child.delete();
			} else if (child.isDirectory()) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}
	// End 删除目录
	@Override
	public int getLayout() {
		return R.layout.user_setting;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this);
		topWidget.hideEdit();
		topWidget.setTitle("设置");
		return topWidget;
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public void onLoader() {
		
	}
}
