/*
 * Shows a splash screen, optionally with a downloaded promotional image, then moves on to
 * MainActivity. onCreate sets up crash reporting and reads the image URL, name, source and id from
 * UserDataStore. When the URL, source and id are all set and not "none", it loads the image after
 * 500 ms; otherwise it schedules the quick jump. Both jump helpers post delayed runnables that
 * check and set the shared jumped flag, so whichever fires first launches MainActivity and the
 * others do nothing. Tapping a loaded image opens its target instead and sets jumped itself.
 */
package cn.jaldator.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.bugly.crashreport.CrashReport;

public class LogoActvity extends Activity {

	private ImageView backgroundView;
	private TextView jumpView;
	private Activity activity;
	private String picUrl;
	private String picName;
	private String picFrom;
	private String picId;
	private boolean jumped = false;
	UserDataStore prefs;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		activity = this;
		prefs = new UserDataStore(activity);
		Context ctx = getApplicationContext();
		MainActivity.logoEnabled = false;

		// 获取当前版本号
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		int appVersion = info.versionCode;
		// 初始化腾讯Bugly异常采集工具
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(
				getApplicationContext());
		strategy.setAppChannel("developer"); // 设置渠道
		// The reported version is MusicBox_debug_ followed by the versionCode, e.g.
		// MusicBox_debug_12 for versionCode 12.
		strategy.setAppVersion("MusicBox_debug_" + appVersion);
		strategy.setAppReportDelay(5000);

		CrashReport.initCrashReport(ctx, "YOUR_BUGLY_APP_ID", false, strategy);
		jumpView = (TextView) activity.findViewById(R.id.logo_jump);
		backgroundView = (ImageView) findViewById(R.id.logo_bg_lay);

		// 获取图片相关信息
		picName = prefs.getString("picName");
		picUrl = prefs.getString("picUrl");
		picFrom = prefs.getString("picFrom");
		picId = prefs.getString("picId");

		// 闪屏的服务器信息齐全时加载广告
		if (picUrl != null && !picUrl.equals("") && !picUrl.equals("none")
				&& !picFrom.equals("none") && !picId.equals("none")) {
			// 延时0.5秒后加载广告
			new Handler().postDelayed(new Runnable() {
				public void run() {
					loadSplashImage();
				}
			}, 500);
		}
		// 广告内容为空，设置0.5秒后跳至主界面
		else {
			jumpToMainShortly();
		}
		// 跳过按钮监听器
		jumpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip still waits 500 ms; if a timer has already launched MainActivity, the
				// jumped flag turns this into a no-op.
				jumpToMainShortly();
			}
		});
	}
	

	@Override
	public void onBackPressed() {
		// Back is swallowed so the user cannot leave the splash before a jump runs.
		return; // 屏蔽返回键
	}

	/*
	 * 加载广告
	 */
	private void loadSplashImage() {

		// 图片名为空则采用应用内置图
		if (picName.equals("none") || picName.equals("default.png")) {
			// This branch uses the 3 s automatic jump.
			backgroundView.setImageResource(R.drawable.index_logo);
			// The built-in picture gets no click link; only the 3 s timer or skip leaves the
			// screen.
			jumpToMainAfterLogo();
		} else {
			ImageLoader imageLoader = ImageLoader.getInstance();
			MusicApplication musicApplication = (MusicApplication) activity
					.getApplicationContext();
			DisplayImageOptions options = MusicApplication
					.buildImageOptions();

			// The listener callbacks decide the outcome: a failure falls back to the 500 ms jump,
			// and a success enables the link and the 3 s timer. Start and cancel do nothing.
			imageLoader.displayImage(picUrl, backgroundView, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// 加载失败，则取消闪屏广告
							jumpToMainShortly();
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							/* 整个闪屏页面都可以响应链接 */
							if (!picFrom.equals("none")
									&& !picId.equals("none")) {
								// 跳过按钮
								jumpView.setVisibility(View.VISIBLE);
								// 闪屏图片响应链接
								backgroundView
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(
														activity,
														MainActivity.class);
												startActivity(intent);
												// Source "W" may carry a web link under
												// screen_redirect; any other source goes straight to
												// AppUtils.openTarget.
												if (picFrom.equals("W")) {
													// 读取闪屏的跳转链接
													String url = prefs
															.getString("screen_redirect");

													if (url == null
															|| url.equals("none")) {
														AppUtils.openTarget(activity,
																picFrom,
																picId, null);
													} else { // 广告链接获取到URL的话，打开浏览器浏览

														Uri uri = Uri
																.parse(url);

														Intent browserIntent = new Intent();
														browserIntent.setAction(Intent.ACTION_VIEW);
														browserIntent.setData(uri);

														browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														// If no app can handle the URL, this falls back to
														// AppUtils.openTarget with the same source and id.
														try {
															activity.startActivity(
																	browserIntent);
														} catch (ActivityNotFoundException e) {
															AppUtils.openTarget(activity,
																	picFrom,
																	picId, null);
														}
													}
												} else {
													AppUtils.openTarget(activity,
															picFrom, picId, null);
												}

												// Setting jumped stops the pending 3 s timer from
												// launching MainActivity a second time.
												jumped = true;
												activity.finish();
											}

										});
								// The timer starts only after a successful load, so a slow
								// download lengthens the splash.
								jumpToMainAfterLogo();

							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		}
	}

	/**
	 * 设置logo相关
	 */
	private void jumpToMainAfterLogo() {
		// 设置 logo的延时跳转页面
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// If a skip, a failed load or an image tap has already set jumped, this timer does
				// nothing.
				if (!jumped) {
					jumped = true;
					Intent intent = new Intent(activity, MainActivity.class);
					startActivity(intent);
					activity.finish();
				}
			}
		}, 3000);
	}

	/**
	 * 设置跳转页面
	 */
	private void jumpToMainShortly() {
		// 设置 跳转
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// This uses the same guard as the 3 s timer; e.g. a skip at 1 s launches at 1.5 s,
				// and the 3 s timer later finds jumped already set.
				if (!jumped) {
					jumped = true;
					Intent intent = new Intent(activity, MainActivity.class);
					startActivity(intent);
					activity.finish();
				}
			}
		}, 500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
