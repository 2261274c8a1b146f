package cn.jaldator.framework.library.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 公用工具类：提示、加载框、登录状态、网络、时间格式、窗口、图片、分享，以及按服务器条目的 from 代码打开界面
 * </p>
 */
public class AppUtils {

	private static final String TAG = "jaldator";

	/** 登记过的界面，getTopActivity 取最后一个未结束的 */
	private static final List<Activity> activities = new ArrayList<Activity>();

	/** 网页链接 .../<类型>/<id> 中的类型对应的 from 代码 */
	private static final Map<String, String> LINK_FROM = new HashMap<String, String>();
	static {
		LINK_FROM.put("article", "A");
		LINK_FROM.put("activity", "T");
		LINK_FROM.put("topic", "T");
		LINK_FROM.put("adment3g", "D");
		LINK_FROM.put("adment", "W");
		LINK_FROM.put("appdown", "P");
	}

	// ---------------- 提示 ----------------

	public static void showToast(Context context, String msg) {
		showToast(context, msg, false);
	}

	public static void showToast(Context context, String msg, boolean isLong) {
		Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * 图标在上、文字在下的居中提示
	 */
	public static void showIconToast(Context context, int iconId, String msg, int duration) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		ImageView icon = new ImageView(context);
		icon.setImageResource(iconId);
		TextView text = new TextView(context);
		text.setText(msg);
		layout.addView(icon);
		layout.addView(text);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showNetworkError(Activity activity, boolean isLong) {
		showToast(activity, "网络不可用，请检查您的网络设置", isLong);
	}

	// ---------------- 加载框和确认框 ----------------

	public static LoadingDialog showLoadingDialog(Activity activity) {
		LoadingDialog dialog = new LoadingDialog(activity);
		if (!activity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	public static void dismissLoadingDialog(Activity activity, LoadingDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 在当前界面上盖一层 R.layout.confirm_box，返回它以便调用者给 btn_conflrm / btn_cancel 设监听，
	 * 用 dismissDialog 关闭。swapButtons 与 ConfirmDialog 一样只互换两个按钮的底色。
	 */
	public static View showConfirmDialog(Activity activity, String title, String msg, boolean swapButtons) {
		View view = LayoutInflater.from(activity).inflate(R.layout.confirm_box, null);
		((TextView) view.findViewById(R.id.text_c_title)).setText(title);
		((TextView) view.findViewById(R.id.text_c_msg)).setText(msg);
		Button cancel = (Button) view.findViewById(R.id.btn_cancel);
		Button confirm = (Button) view.findViewById(R.id.btn_conflrm);
		cancel.setBackgroundResource(swapButtons ? R.drawable.btn_sure_dialog_shape : R.drawable.btn_cancel_dialogshape);
		confirm.setBackgroundResource(swapButtons ? R.drawable.btn_cancel_dialogshape : R.drawable.btn_sure_dialog_shape);
		// 拦截点击事件，不让它落到下面的界面
		view.setClickable(true);
		activity.addContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	public static void dismissDialog(Activity activity, View dialogView) {
		ViewGroup parent = (ViewGroup) dialogView.getParent();
		if (parent != null) {
			parent.removeView(dialogView);
		}
	}

	// ---------------- 登录状态 ----------------

	/**
	 * 登录界面把 uid、sid、code、btime 写进 UserDataStore，退出时写成空串；没写过时读出 "none"
	 */
	public static boolean isLoggedIn(Context context) {
		UserDataStore store = new UserDataStore(context);
		return isSet(store.getString("uid")) && isSet(store.getString("sid"));
	}

	private static boolean isSet(String value) {
		return value != null && value.length() != 0 && !value.equals("none");
	}

	public static void logout(Activity activity) {
		UserDataStore store = new UserDataStore(activity);
		store.putString("", "sid");
		store.putString("", "uid");
		store.putString("", "code");
		store.putString("", "btime");
		store.putString("", "uname");
	}

	/**
	 * 崩溃报告带上当前登录的用户
	 */
	public static void initAnalytics(Activity activity) {
		if (isLoggedIn(activity)) {
			CrashReport.setUserId(activity, new UserDataStore(activity).getString("uid"));
		}
	}

	// ---------------- 网络 ----------------

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * "wifi"、"mobile"，无网络时 "none"
	 */
	public static String getNetworkType(Context context) {
		if (!isNetworkAvailable(context)) {
			return "none";
		}
		return isWifiConnected(context) ? "wifi" : "mobile";
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(100)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isValidUrl(String url) {
		return URLUtil.isNetworkUrl(url);
	}

	public static String getOsType(Activity activity) {
		return "android";
	}

	/**
	 * 平板返回 1，手机返回 0
	 */
	public static int getDeviceType(Activity activity) {
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
	}

	// ---------------- 时间 ----------------

	/**
	 * 毫秒时间，如刷新时间
	 */
	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}

	/**
	 * 0 表示现在
	 */
	public static String formatRefreshTime(long millis) {
		return formatTime(millis == 0 ? System.currentTimeMillis() : millis);
	}

	/**
	 * 服务器给的秒数文本（f_timefield、f_lasttime），不是数字时原样返回
	 */
	public static String formatTime(String seconds) {
		try {
			return formatTime(Long.parseLong(seconds.trim()) * 1000);
		} catch (NumberFormatException e) {
			return seconds;
		}
	}

	/**
	 * 毫秒时长，如 205000 为 "03:25"
	 */
	public static String formatTime(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * "03:25" 为 205000 毫秒，读不出时为 0
	 */
	public static int parseDuration(String text) {
		try {
			String[] parts = text.trim().split(":");
			int seconds = 0;
			for (String part : parts) {
				seconds = seconds * 60 + Integer.parseInt(part);
			}
			return seconds * 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 秒数到现在：刚刚、x分钟前、x小时前、x天前，30 天以上为日期
	 */
	public static String formatTimeToNow(long seconds) {
		long diff = System.currentTimeMillis() / 1000 - seconds;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (diff < 86400) {
			return diff / 3600 + "小时前";
		} else if (diff < 86400 * 30) {
			return diff / 86400 + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000));
	}

	public static boolean isOverThreeMonths(long seconds) {
		return System.currentTimeMillis() / 1000 - seconds > 90L * 86400;
	}

	public static String generateFileName() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
	}

	// ---------------- 窗口 ----------------

	/**
	 * 状态栏颜色：0 为应用的粉色，其他为白底深色图标。在 setContentView 前后调用都可以
	 */
	public static void applyTheme(Activity activity, int mode) {
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (mode == 0) {
			window.setStatusBarColor(activity.getResources().getColor(R.color.statusbar_bg));
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			window.setStatusBarColor(Color.WHITE);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
	}

	public static void setFullScreen(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void setPageTitle(Activity activity, String title) {
		((TextView) activity.findViewById(R.id.top_title)).setText(title);
	}

	public static void setHeaderVisible(Activity activity, boolean visible) {
		activity.findViewById(R.id.album_title).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 放在 ScrollView 里的 ListView 按全部行的高度撑开
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	// ---------------- 图片 ----------------

	/**
	 * progressBar 可为 null；defaultImage 为 0 时不设占位图
	 */
	public static void loadImage(String url, ImageView imageView, final ProgressBar progressBar, int defaultImage) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888);
		if (defaultImage != 0) {
			builder.showImageOnLoading(defaultImage).showImageForEmptyUri(defaultImage).showImageOnFail(defaultImage);
		}
		ImageLoader.getInstance().displayImage(url, imageView, builder.build(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				showProgress(progressBar, true);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				showProgress(progressBar, false);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				showProgress(progressBar, false);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				showProgress(progressBar, false);
			}
		});
	}

	private static void showProgress(ProgressBar progressBar, boolean show) {
		if (progressBar != null) {
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 应用自带的同名图片（如 "bbs_12"），没有时为 null，调用者再去下载
	 */
	public static Drawable getDrawableByName(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
		return id == 0 ? null : activity.getResources().getDrawable(id);
	}

	public static Bitmap readBitmap(Activity activity, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(activity.getResources(), resId, options);
	}

	/**
	 * 存为 <根目录>/tmp/<name>.jpg，返回路径
	 */
	public static String saveBitmap(String name, Bitmap bitmap, Activity activity) throws IOException {
		File dir = new File(getRootPath(activity) + "tmp");
		dir.mkdirs();
		File file = new File(dir, name + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
		return file.getPath();
	}

	// ---------------- 文件 ----------------

	/**
	 * <外部存储>/jaldator/，没有外部存储时 <files>/jaldator/，以 "/" 结尾
	 */
	public static String getRootPath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory() + "/jaldator/";
		}
		return context.getFilesDir() + "/jaldator/";
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static void moveFile(String from, String to) {
		File target = new File(to);
		target.getParentFile().mkdirs();
		new File(from).renameTo(target);
	}

	public static String getFilePath(Activity activity, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		if (cursor.moveToFirst()) {
			path = cursor.getString(0);
		}
		cursor.close();
		return path;
	}

	public static String encode(String content) {
		return Base64.encodeToString(content.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

	/**
	 * count 个随机字母
	 */
	public static String padding(int count) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append((char) ('a' + random.nextInt(26)));
		}
		return sb.toString();
	}

	// ---------------- 文本和 JSON ----------------

	public static boolean containsEmoji(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 分页数据拼接：first 在前，second 在后，null 当作空
	 */
	public static JSONArray mergeJsonArrays(JSONArray first, JSONArray second) {
		JSONArray merged = new JSONArray();
		if (first != null) {
			for (int i = 0; i < first.length(); i++) {
				merged.put(first.opt(i));
			}
		}
		if (second != null) {
			for (int i = 0; i < second.length(); i++) {
				merged.put(second.opt(i));
			}
		}
		return merged;
	}

	public static void log(String msg) {
		log(TAG, msg);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	// ---------------- 界面 ----------------

	public static void registerActivity(Activity activity) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).isFinishing() || activities.get(i) == activity) {
				activities.remove(i);
			}
		}
		activities.add(activity);
	}

	public static Activity getTopActivity() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}

	public static void openActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	/**
	 * 打开服务器条目（广告、启动图、首页条目、搜索结果…）指向的界面。from 为条目的 f_from，id 为 f_art_id，
	 * item 为整条数据（可为 null，用它的 f_title 做标题）。未知的 from 不做任何事。
	 */
	public static void openTarget(Activity activity, String from, String id, JSONObject item) {
		String title = item == null ? "" : item.optString("f_title");
		Intent intent = new Intent();
		if ("A".equals(from)) {
			intent.setClassName(activity, "cn.jaldator.music.Knowledge.KnowledgeActivityInfo");
			intent.putExtra("title", title);
			intent.putExtra("aid", id);
			intent.putExtra("isWeekly", false);
		} else if ("F".equals(from)) {
			intent.setClassName(activity, "cn.jaldator.music.Activities.ActivityViewInfo");
			intent.putExtra("title", title);
			intent.putExtra("aid", id);
		} else if ("D".equals(from)) {
			intent.setClassName(activity, "cn.jaldator.music.Adv.AdvActivity");
			intent.putExtra("title", title);
			intent.putExtra("aid", id);
		} else if ("W".equals(from)) {
			// AdvActivity 取 GetAdById 的 f_url 后用系统浏览器打开
			intent.setClassName(activity, "cn.jaldator.music.Adv.AdvActivity");
			intent.putExtra("aid", id);
			intent.putExtra("isBrowser", true);
		} else if ("X".equals(from)) {
			intent.setClassName(activity, "cn.jaldator.music.Ibox.GiftActivity");
			intent.putExtra("adv", "adv");
		} else if ("T".equals(from)) {
			intent.setClassName(activity, "cn.jaldator.music.BBS.BBSWebInfoActivity");
			intent.putExtra("aid", id);
		} else if ("M".equals(from)) {
			intent.setClassName(activity, "cn.jaldator.music.Album.AlbumInfoActivity");
			intent.putExtra("f_id", id);
		} else if ("Z".equals(from)) {
			intent.setClassName(activity, "cn.jaldator.music.Knowledge.YunKnowledgeActivityInfo");
			intent.putExtra("title", title);
			intent.putExtra("aid", id);
			intent.putExtra("isWeekly", true);
		} else if ("K".equals(from)) {
			intent.setClassName(activity, "cn.jaldator.music.prenataledu.HMPEStep");
			intent.putExtra("aid", id);
		} else if ("P".equals(from)) {
			confirmAppDownload(activity, id);
			return;
		} else {
			return;
		}
		activity.startActivity(intent);
	}

	/**
	 * 询问后让 DownAppService 下载应用 id
	 */
	private static void confirmAppDownload(final Activity activity, final String id) {
		final View dialogView = showConfirmDialog(activity, "软件下载", "是否开始下载应用软件？", false);
		dialogView.findViewById(R.id.btn_conflrm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isServiceRunning(activity, "cn.jaldator.service.DownAppService")) {
					Intent intent = new Intent();
					intent.setClassName(activity, "cn.jaldator.service.DownAppService");
					activity.startService(intent);
				}
				Intent intent = new Intent();
				intent.setAction("cn.jaldator.music");
				intent.putExtra("msg", "DOWNLOAD");
				intent.putExtra("id", id);
				activity.sendBroadcast(intent);
				dismissDialog(activity, dialogView);
			}
		});
		dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog(activity, dialogView);
			}
		});
	}

	/**
	 * 网页里的应用链接：musicbox:share 分享，tel: 交给系统，.../<类型>/<id> 按类型打开对应界面；
	 * 返回 false 时由 WebView 自己加载。webView、pageId、startUrl 为当前页面的，这里不用。
	 */
	public static boolean overrideUrlLoading(Activity activity, WebView webView, String url, String pageId, String startUrl) {
		if (url.contains("musicbox:share")) {
			shareLink(activity, "分享", url);
			return true;
		}
		if (url.startsWith("tel:")) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
		int slash = url.lastIndexOf("/");
		if (slash < 0) {
			return false;
		}
		String parent = url.substring(0, slash);
		String from = LINK_FROM.get(parent.substring(parent.lastIndexOf("/") + 1));
		if (from == null) {
			return false;
		}
		openTarget(activity, from, url.substring(slash + 1), null);
		return true;
	}

	// ---------------- 分享（ShareIBActivity 的分享面板） ----------------

	public static void showShareDialog(Activity activity, String title, String content, String url, String picurl) {
		openShare(activity, ShareBundles.newBundleWithTitle(content, url, title, picurl));
	}

	public static void shareContent(Activity activity, String content, String url, String picurl) {
		openShare(activity, ShareBundles.newBundle(content, url, picurl));
	}

	public static void shareLink(Activity activity, String content, String url) {
		openShare(activity, ShareBundles.newBundle(content, url, null));
	}

	/**
	 * platform 如 "QQ;SINA"，只列出这些平台
	 */
	public static void shareToPlatform(Activity activity, String title, String content, String url, String picurl, String platform) {
		openShare(activity, ShareBundles.newBundleWithPlatform(content, url, title, picurl, platform));
	}

	private static void openShare(Activity activity, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClassName(activity, "cn.jaldator.music.ShareIBActivity");
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
}
