/*
 * Shows one article or weekly issue in a WebView and reacts to taps on links inside it. The page
 * is fetched by id on a background task. Tapped links are sorted by their second-to-last path
 * segment: some open other screens, one starts an app download, and others reload this screen with
 * a new id. The fields aid and isWeekly are the shared state: the intent sets them first, link
 * taps can change them, and loadContent, FavoriteTask and ShareTask read whatever values they hold
 * when they run. A hidden panel offers share and favorite, and long-pressing an image offers to
 * save it to external storage.
 */
package cn.jaldator.music.Knowledge;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.Adv.AdvActivity;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.Ibox.GiftActivity;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.Tools.ToolActivityBuyCate;
import cn.jaldator.service.DownAppService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class YunKnowledgeActivityInfo extends BasicActivity {
	private ApiClient netClient;
	private WebView webView;
	/**
	 * Id of the item on screen. A tapped link can replace it, and later content, favorite and
	 * share requests use the new value.
	 */
	private String aid;
	/**
	 * Picks the endpoint (GetWeeklyById or GetZSInfoByIdNew) and which JSON key holds the page
	 * HTML.
	 */
	private boolean isWeekly;
	private String title;
	private UserDataStore prefs;
	private ContentLoadTask contentTask;
	/**
	 * Set from the response's pre and next fields, and only for non-weekly content.
	 */
	private int preId, nextId;
	/**
	 * Options panel, opened by button_go_more and hidden again by its buttons and when a favorite
	 * or share request ends.
	 */
	private LinearLayout boxLayout;
	private String htmlCache;
	/**
	 * While true, the next response's html field goes into htmlCache and the flag is cleared, so
	 * at most one response is stored per arming.
	 */
	private boolean needSaveHtml = false;
	/**
	 * URL of the image last long-pressed; onCreateContextMenu sets it and the save menu item reads
	 * it.
	 */
	private String imageUrl;

	/**
	 * Both widget getters return null, because back and options are handled by the buttons wired
	 * in onLoader.
	 */
	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}
	@Override
	public TopWidget getTopWidget() {
		return null;
	}
	@Override
	public int getLayout() {
		return R.layout.yun_knowledge_view_info;
	}
	/**
	 * Reads aid, isWeekly and title from the launching intent, wires the WebView long-press menu
	 * and the options buttons, then starts the first load. isWeekly is false when the extra is
	 * absent.
	 */
	@Override
	public void onLoader() {
		prefs = new UserDataStore(thisActivity);
		aid = getIntent().getStringExtra("aid");
		// Stores the id under the name share_aid; ShareTask writes an empty string to the same
		// name when it finishes.
		prefs.putString(aid, "share_aid");
		isWeekly = getIntent().getBooleanExtra("isWeekly", false);
		title = getIntent().getStringExtra("title");
		netClient = new ApiClient(thisActivity);
		webView = (WebView) thisActivity.findViewById(R.id.webView_info);
		// Needed so a long press on the WebView reaches onCreateContextMenu below.
		webView.setOnCreateContextMenuListener(thisActivity);
		boxLayout = (LinearLayout) thisActivity.findViewById(R.id.layout_box);
		Button button_go_more = (Button) findViewById(R.id.button_go_more);
		button_go_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boxLayout.setVisibility(View.VISIBLE);
			}
		});
		ImageView button_go_back = (ImageView) thisActivity.findViewById(R.id.button_go_back);
		button_go_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				thisActivity.finish();
			}
		});
		Button button_go_more_select = (Button) thisActivity.findViewById(R.id.button_go_more_select);
		button_go_more_select.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boxLayout.setVisibility(View.GONE);
			}
		});
		Button button_go_more_share = (Button) thisActivity.findViewById(R.id.button_go_more_share);
		button_go_more_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new ShareTask().execute("");
			}
		});
		Button button_go_more_sc = (Button) thisActivity.findViewById(R.id.button_go_more_sc);
		button_go_more_sc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new FavoriteTask().execute("");
			}
		});
		Button button_go_more_back = (Button) thisActivity.findViewById(R.id.button_go_more_back);
		button_go_more_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the panel before closing, so it is not left showing if the finish is
				// delayed.
				boxLayout.setVisibility(View.GONE);
				thisActivity.finish();
			}
		});
		loadContent();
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
	
	/**
	 * Starts a fetch only when a network is connected; otherwise it just shows a toast. The task
	 * reads aid and isWeekly while it runs, so callers set those first.
	 */
	public void loadContent(){
		if( isNetworkAvailable(thisActivity)){
			contentTask =new ContentLoadTask();
			contentTask.execute("");
		}else{
			AppUtils.showToast(thisActivity, "网络请求数据失败，请打开wifi或移动数据连接");
		}
	}

	/**
	 * 文章内容加载
	 */
	private class ContentLoadTask extends AsyncTask<String, String, String> {

		private LoadingDialog progressDialog;
		/**
		 * The parsed response is kept in this field. doInBackground always returns null, so the
		 * String handed to onPostExecute carries nothing.
		 */
		JSONObject result;

		@Override
		protected String doInBackground(String... params) {
			return requestContent(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showContent(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
		}

		/**
		 * Sends id=aid as multipart form data to the endpoint isWeekly selects. Any exception
		 * leaves result null, and showContent then leaves the page as it was.
		 */
		protected String requestContent(String... params) {
			MultipartEntity reqEntity = new MultipartEntity();
			try {
				reqEntity.addPart("id", new StringBody(aid));
				if (isWeekly) {
					result = netClient.post("GetWeeklyById", reqEntity);
				} else {
					result = netClient.post("GetZSInfoByIdNew", reqEntity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showContent(String result) {
			AppUtils.dismissLoadingDialog(thisActivity, progressDialog);

			// A null or empty response skips loading, but the link handler below is still
			// installed.
			if (this.result != null && this.result.length() !=0 ) {
				if (isWeekly) {
					// Weekly pages come from the html key. Articles are shown from sHTML, yet
					// their cache copy still reads html.
					webView.loadDataWithBaseURL("about:blank",
							this.result.optString("html"), "text/html", "utf-8",
							null);
					if (needSaveHtml) {
						htmlCache  = this.result.optString("html");
						needSaveHtml=false;
					}

				} else {
					webView.loadDataWithBaseURL("about:blank",
							this.result.optString("sHTML"), "text/html", "utf-8",
							null);
					if (needSaveHtml) {
						htmlCache  =  this.result.optString("html");
						needSaveHtml=false;
					}
					preId =  this.result.optInt("pre");
					nextId =  this.result.optInt("next");
				}
			}
			// Installed after every load. Returning true means the WebView never navigates by
			// itself; every tap goes through this routing.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					int lastIndexId = url.lastIndexOf("/");
					final String id = url.substring(lastIndexId + 1, url.length());
					int lastIndexFlag = lastIndexId < 0 ? -1 : url.substring(0, lastIndexId).lastIndexOf("/");
					String flag = lastIndexId < 0 ? "" : url.substring(0, lastIndexId).substring(lastIndexFlag + 1, url.substring(0, lastIndexId).length());
					if(flag.equals("module")){
						Intent go_cate = new Intent();
						// Only module id 1 opens the category screen; other numbers do nothing.
						if(Integer.parseInt(id)==1){
							//浏览分类跳转
							go_cate.setClass(thisActivity, ToolActivityBuyCate.class);
							thisActivity.startActivity(go_cate);
						}
					}else if(flag.equals("article")){
						//跳转文章详情
						Intent intent = new Intent();
						intent.putExtra("title", "");
						intent.putExtra("aid", id);
						intent.setClass(thisActivity, YunKnowledgeActivityInfo.class);
						thisActivity.startActivity(intent);
					}else if(flag.equals("activity")){
						//跳转活动详情
						Intent intent = new Intent();
						intent.putExtra("title", "");
						intent.putExtra("aid", id);
						intent.setClass(thisActivity, BBSWebInfoActivity.class);
						thisActivity.startActivity(intent);
					}else if(flag.equals("adment3g")){
						//跳广告详情
						Intent intent = new Intent();
						intent.putExtra("title", "");
						intent.putExtra("aid", id);
						intent.setClass(thisActivity, AdvActivity.class);
						thisActivity.startActivity(intent);
					}else if(flag.equals("adment")){
						//加载广告链接并打开
						new AdLoadTask().execute(id);
					}else if(flag.equals("appdown")){
						// Asks first. Confirming starts DownAppService if it is not already
						// running, then broadcasts a DOWNLOAD message carrying the id.
						final View v = AppUtils.showConfirmDialog(thisActivity, "软件下载", "是否开始下载应用软件？", false);
						Button btn_conflrm = (Button) v.findViewById(R.id.btn_conflrm);
						btn_conflrm.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View view) {
								//检测服务是否已启动
								if(!AppUtils.isServiceRunning(thisActivity, "cn.jaldator.service.DownAppService")){
									//启动下载服务
									Intent serviceIntent = new Intent();
									serviceIntent.setClass(thisActivity, DownAppService.class);
									startService(serviceIntent);
								}
								//向服务发送下载指令
								Intent downintent = new Intent();
								downintent.setAction("cn.jaldator.music");
								downintent.putExtra("msg", "DOWNLOAD");
								downintent.putExtra("id", id);
								// Sent whether the service was just started or was already
								// running.
								thisActivity.sendBroadcast(downintent);
								AppUtils.dismissDialog(thisActivity, v);
							}
						});
						Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
						btn_cancel.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View view) {
								AppUtils.dismissDialog(thisActivity, v);
							}
						});
					}else {
						// Opens the gift screen with the current article's aid and title, then
						// closes this screen and ends routing at once.
						if (flag.equals("ibox")) {
							Intent toiboxgo = new Intent(thisActivity,GiftActivity.class);
							toiboxgo.putExtra("iboxId",id);
							toiboxgo.putExtra("aid", aid);
							toiboxgo.putExtra("title", title);
							thisActivity.startActivity(toiboxgo);
							finish();
							return true;
						}
						if(flag.equals("weekly")){
							// Switches to weekly mode. It blanks the page so old content doesn't
							// linger while the new issue loads.
							isWeekly = true;
							aid = id;
							webView.loadDataWithBaseURL("about:blank",
									" ", "text/html", "utf-8", null);
							loadContent();
						}else if (url.length() != url.replace("musicbox:share","").length()) {
							UserDataStore prefStore = MusicApplication.getInstance().getPrefStore(thisActivity);
							prefStore.putString("", "sharefrom");
							prefStore.putString("", "shareid");
							AppUtils.shareLink(thisActivity, "分享", url);
						}else if (url.length()!=url.replace("tel:","").length()) {
							final Intent intentTel = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							thisActivity.startActivity(intentTel);
						}else {
							isWeekly = false;
							aid = id;
							webView.loadDataWithBaseURL("about:blank",
									" ", "text/html", "utf-8", null);
							loadContent();
						}
					}
					return true;
				}

			});
		}
	}

	/**
	 * 
	 * 广告信息加载
	 * 
	 */
	private class AdLoadTask extends AsyncTask<String, String, String> {
		JSONObject result;
		private LoadingDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			return fetchAdInfo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			openAdUrl(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
		}

		/**
		 * Posts the id from params[0] to GetAdById with its own client. On failure result stays
		 * null and openAdUrl does nothing.
		 */
		protected String fetchAdInfo(String... params) {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// multipart/form-data
			ApiClient netClient = new ApiClient(thisActivity);
			try {
				reqEntity.addPart("id", new StringBody(params[0]));
				result = netClient.post("GetAdById",reqEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Opens info.f_url in an external viewer. A missing info object or an empty f_url leaves
		 * nothing opened.
		 */
		protected void openAdUrl(String defaultResult) {
			AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
			if (result != null) {
				JSONObject info = result.optJSONObject("info");
				String f_url = info == null ? "" : info.optString("f_url");
				if (f_url != null && f_url.length() > 0) {
					Uri uri = Uri.parse(f_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					thisActivity.startActivity(intent);
				}
			}
		}
	}
	/**
	 * 
	 * 收藏文章请求
	 * 
	 */
	private class FavoriteTask extends AsyncTask<String, String, String> {
		JSONObject result;
		/**
		 * Starts true and becomes false only when the post returns without throwing, which tells a
		 * network failure apart from a null reply.
		 */
		boolean failed = true;
		protected String doInBackground(String... params) {
			return requestFavorite(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showFavoriteResult(result);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Sends the favorite as query parameters. The token comes from userId, and userid is added
		 * only when uid is neither "none" nor empty.
		 */
		protected String requestFavorite(String... params) {
			UserDataStore loginInfo = new UserDataStore(thisActivity);
			ApiClient netClient = new ApiClient(thisActivity);
			try {
				if(loginInfo.getString("uid").equals("none")||"".equals(loginInfo.getString("uid"))){
					result = netClient.post("SetFavoriteBy&token="+loginInfo.getString("userId")+"&from=Z&aid="+aid);
				}else{
					result = netClient.post("SetFavoriteBy&token="+loginInfo.getString("userId")+"&userid="+loginInfo.getString("uid")+"&from=Z&aid="+aid);
				}
				failed = false;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void showFavoriteResult(String result) {
			boxLayout.setVisibility(View.GONE);
			// A null result shows the already-favorited message, unless the request threw.
			if (this.result != null) {
				// Error 0 means success; any other code shows the server's msg text.
				if(this.result.optInt("error") == 0){
					AppUtils.showToast(thisActivity, "添加收藏成功");
				}else{
					AppUtils.showToast(thisActivity, this.result.optString("msg"));
				}
			} else if (failed) {
				AppUtils.showToast(thisActivity, "收藏失败您的网络状态似乎不太好");
			} else {
				AppUtils.showToast(thisActivity, "已经收藏过此篇文章");
			}
		}
	}
	/**
	 * 
	 * 分享文章请求
	 * 
	 */
	private class ShareTask extends AsyncTask<String, String, String> {
		JSONObject result;
		private String shareAid;
		private LoadingDialog progressDialog;
		private ApiClient netClient;
		private UserDataStore prefs;

		protected String doInBackground(String... params) {
			return requestShare(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showShareResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.showLoadingDialog(thisActivity);
			prefs = new UserDataStore(thisActivity);
			netClient = new ApiClient(thisActivity);
			// Read on the UI thread before doInBackground runs, so the background request sees a
			// fixed value: the item shown now.
			shareAid = aid;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Posts from=Z and the id captured in onPreExecute. An exception leaves result null, which
		 * is reported as a network failure.
		 */
		protected String requestShare(String... params) {
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				reqEntity.addPart("from", new StringBody("Z"));
				reqEntity.addPart("id", new StringBody(shareAid));
				result = netClient.post("GetShareInfo", reqEntity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showShareResult(String result) {
			if (progressDialog != null) {
				AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
			}
			// Empties the share_aid entry on every outcome, success or not.
			prefs.putString("", "share_aid");
			boxLayout.setVisibility(View.GONE);
			if (this.result != null) {
				if (this.result.optInt("error") == 0) {
					JSONObject info;
					try {
						// getJSONObject throws when info is absent; the catch then swallows it, so
						// no dialog and no toast appear.
						info = this.result.getJSONObject("info");
						AppUtils.showShareDialog(thisActivity , info.optString("title"), info.optString("content"), info.optString("url"), info.optString("picurl"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					AppUtils.showToast(thisActivity, this.result.optString("msg"));
				}
			} else {
				AppUtils.showToast(thisActivity, "分享失败您的网络状态似乎不太好");
			}
		}
	}
	//网络检测
	public static boolean isNetworkAvailable(Context context) {
		// No active network gives false; otherwise the answer is whether that network is
		// connected.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
		NetworkInfo  info = connectivity.getActiveNetworkInfo();    
		if (info == null) {    
		return false;
		}
		return info.isConnected();
	}

	private class SaveImageTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {

			return saveImage(params);
		}

		@Override
		protected void onPostExecute(String result){
			showSaveResult(result);
		}
		
		protected String saveImage(String... params) {
			String imageUrl = params[0];
			String result;
			HttpURLConnection cn = null;
			InputStream inStream = null;
			FileOutputStream out = null;
			java.io.File myCaptureFile = null;
			try {
				File root = Environment.getExternalStorageDirectory();
				String path = root.toString();
				java.io.File dir = new java.io.File(path+"/DCIM/exampleapp");
				if(!dir.exists()){
					dir.mkdirs();
				}
				String subffixName = null;
				subffixName = imageUrl.substring(imageUrl.lastIndexOf("."));
				myCaptureFile = new java.io.File(path+"/DCIM/exampleapp/"+(new java.util.Date()).getTime() + subffixName);
				// The suffix comes straight from the URL and may contain "/" or "..". Comparing
				// the canonical parent with the target directory refuses any name that would
				// resolve outside it.
				java.io.File captureParent = myCaptureFile.getCanonicalFile().getParentFile();
				if (captureParent == null || !captureParent.equals(dir.getCanonicalFile())) {
					throw new IOException("Invalid file name: " + myCaptureFile.getName());
				}
				URL url = new URL(imageUrl);
				cn = (HttpURLConnection)url.openConnection();
				cn.setRequestMethod("GET");
				cn.setConnectTimeout(20 * 1000);
				// On any other status inStream stays null. The read loop then throws, and the catch
				// reports it as "保存失败！".
				if(cn.getResponseCode()==HttpURLConnection.HTTP_OK){
					inStream = cn.getInputStream();
				}
				byte[] buffer = new byte[4096];
				int len = 0;
				// The output file is created only after the connection succeeds. The catch deletes
				// it only when it was opened, so a failure before this leaves no partial file.
				out = new FileOutputStream(myCaptureFile);
				while((len = inStream.read(buffer))!=-1){
					out.write(buffer, 0, len);
				}
				out.close();
				result = "图片已保存至：SD卡的DCIM的exampleapp目录中";
			} catch (Exception e) {
				result = "保存失败！" + e.getLocalizedMessage();
				if (out != null) {
					closeQuietly(out);
					myCaptureFile.delete();
				}
			} finally {
				closeQuietly(inStream);
				if (cn != null) {
					cn.disconnect();
				}
			}
			return result;
		}

		/**
		 * Close errors are only printed so that cleanup in catch and finally can't replace the
		 * result message.
		 */
		private void closeQuietly(java.io.Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		protected void showSaveResult(String result){
			// The message is either the saved-location text or "保存失败！" plus the exception's
			// message.
			AppUtils.showToast(thisActivity, result);
		}
	}

	//webview ContextMenu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() { 
			@Override
			public boolean onMenuItemClick(MenuItem item) {
			// Only the save item is handled: it hands the stored imageUrl to SaveImageTask. Other
			// items return false and keep default handling.
			if(item.getTitle()=="保存到手机"){
				new SaveImageTask().execute(imageUrl);
				return true;
			}
				return false;
			}
		};
		// The menu is registered only on the WebView, but the check keeps the cast below from
		// failing for any other view.
		if (!(v instanceof WebView))
			return;
		WebView.HitTestResult result = ((WebView)v).getHitTestResult();
		if(null == result)
			return;
		int type = result.getType();
		// Fires for a plain image or an image inside a link. getExtra gives the image URL, which
		// is kept in imageUrl until the save item hands it to SaveImageTask.
		if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
			imageUrl = result.getExtra();
			menu.setHeaderTitle("提示");
			menu.add(0, v.getId(), 0, "保存到手机").setOnMenuItemClickListener(handler);
			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
