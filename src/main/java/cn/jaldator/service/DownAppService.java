/*
 * Downloads app packages and opens the system installer for them. onCreate registers DownReceiver
 * for the actions "cn.jaldator.service" and "cn.jaldator.music". A "UPDATE" message carries the
 * url and file name directly. A "DOWNLOAD" message carries an id that AppUrlTask resolves by
 * posting to "GetAdById" and taking info.f_url. Both paths end in download, which saves the file
 * under the app root's app/ folder through FileDownloader and, on completion, starts a view intent
 * on the file.
 */
package cn.jaldator.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import java.io.File;

/**
 * 下载应用：UpdateChecker 的升级包（广播 "cn.jaldator.service"，msg UPDATE，url，name）和广告、推送、
 * 知识页指向的应用（广播 "cn.jaldator.music"，msg DOWNLOAD，id：下载地址是该广告 GetAdById 的 f_url）。
 * 存到应用目录的 app/ 下，下完打开安装界面。
 */
public class DownAppService extends Service {

	private DownReceiver downReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because the service is not bound; it is driven by the broadcasts its
		// receiver gets.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downReceiver = new DownReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.jaldator.service");
		filter.addAction("cn.jaldator.music");
		// The export flag exists from Android 13 (TIRAMISU); registering the receiver as not
		// exported limits delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(downReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(downReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver does not outlive the service.
		unregisterReceiver(downReceiver);
		super.onDestroy();
	}

	public void download(String url, String name) {
		AppUtils.showToast(this, "开始下载" + name);
		// The name becomes the file name, so two downloads with the same name target the same
		// path.
		String path = AppUtils.getRootPath(this) + "app/" + name;
		FileDownloader.getImpl().create(url).setPath(path).setListener(new FileDownloadSampleListener() {
			@Override
			protected void completed(BaseDownloadTask task) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The package-archive MIME type is what makes this view intent open the package
				// installer.
				intent.setDataAndType(Uri.fromFile(new File(task.getTargetFilePath())), "application/vnd.android.package-archive");
				// A service has no activity task of its own, so starting an activity from it needs
				// NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			@Override
			protected void error(BaseDownloadTask task, Throwable e) {
				AppUtils.showToast(DownAppService.this, "下载失败");
			}
		}).start();
	}

	class DownReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions share one receiver, so the "msg" value alone picks the path; any other
			// value, or none, is ignored.
			String msg = intent.getStringExtra("msg");
			if ("UPDATE".equals(msg)) {
				download(intent.getStringExtra("url"), intent.getStringExtra("name"));
			} else if ("DOWNLOAD".equals(msg)) {
				// The download address has to be fetched over the network first, which AsyncTask
				// does off the main thread.
				new AppUrlTask().execute(intent.getStringExtra("id"));
			}
		}
	}

	/**
	 * 应用 id 即广告 id，下载地址为 GetAdById 返回的 info.f_url
	 */
	private class AppUrlTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("id", new StringBody(params[0]));
				return new ApiClient(DownAppService.this).post("GetAdById", entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A failed request, a missing "info" object and an empty f_url all end in the same
			// toast.
			JSONObject info = result == null ? null : result.optJSONObject("info");
			if (info == null || info.optString("f_url").equals("")) {
				AppUtils.showToast(DownAppService.this, "无法获取下载地址");
				return;
			}
			String url = info.optString("f_url");
			// The file name is the text after the last slash: a/b/demo.apk gives demo.apk. With no
			// slash, lastIndexOf returns -1 and the whole url is used.
			download(url, url.substring(url.lastIndexOf("/") + 1));
		}
	}
}
