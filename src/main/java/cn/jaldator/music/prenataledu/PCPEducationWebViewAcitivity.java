/*
 * Shows one article's HTML in a WebView and offers like, favorite, share and comment actions for
 * it. onLoader reads the ids from the launching Intent and starts ZSInfoTask through loadInfo; the
 * icon clicks go through AllTouch, which starts one AsyncTask per click. Each task keeps the
 * server's JSON reply in its own response field during doInBackground and reads that field in
 * onPostExecute. Links tapped in the loaded page are caught by the WebViewClient set in
 * showZSInfo. Depending on the link, it opens another screen, runs a task, or rewrites articleId
 * and isWeekly and reloads through loadInfo.
 */
package cn.jaldator.music.prenataledu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.jaldator.customview.IconTextView;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.Activities.ActivityViewInfo;
import cn.jaldator.music.Adv.AdvActivity;
import cn.jaldator.music.Ibox.GiftActivity;
import cn.jaldator.music.Knowledge.KnowledgeActivityInfo;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.service.DownAppService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PCPEducationWebViewAcitivity extends BasicActivity{
	private WebView webView;
	private Activity activity;
	/**
	 * Id from the "aid" extra; it is sent when fetching the page, adding a favorite and fetching
	 * share info, and link handling can replace it.
	 */
	private String articleId;
	/**
	 * Id from the "id" extra, used for likes and passed to the comment screen.
	 */
	private String infoId;
	private ZSInfoTask infoTask;
	/**
	 * Chooses between the weekly and the normal endpoint, and which JSON key holds the HTML.
	 */
	private boolean isWeekly;
	private String emptyText = "";
	private ApiClient netClient;
	private String title;
	private TopWidget topWidget;
	private UserDataStore accountStore;

	private LinearLayout contentLayout;
	
	/**
	 * Removes the top widget's receiver when the screen closes. Exceptions are swallowed because
	 * unregisterReceiver throws if the receiver was never registered.
	 */
	@Override
	public void onDestroy() {
		 super.onDestroy();
			if(topWidget.receiver!=null){
				try{
					this.unregisterReceiver(topWidget.receiver);
				}catch(Exception e){}
			}
	  }
	


	@Override
	public int getLayout() {
		return R.layout.pcpe_webviewlayout;
	}


	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	/**
	 * Keeps the widget in a field so that onDestroy can reach its receiver; the title is a fixed
	 * string and the edit control is hidden.
	 */
	@Override
	public TopWidget getTopWidget() {
		topWidget = new TopWidget(this);
		topWidget.setTitle("\u8be6\u60c5");
		topWidget.hideEdit();
		return topWidget;
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Sets activity first, because every task and the link handler use it. The ApiClient and
	 * UserDataStore made here are shared by ZSInfoTask and LikeTask, so they must exist before any
	 * of those tasks runs.
	 */
	@Override
	public void onLoader() {
		
		activity = this;
		
		articleId = getIntent().getStringExtra("aid");
		infoId = getIntent().getStringExtra("id");
		netClient = new ApiClient(activity);
		
		webView = (WebView) activity.findViewById(R.id.webView_info);
		webView.setOnCreateContextMenuListener(activity);
		
		isWeekly = getIntent().getBooleanExtra("isWeekly", false);
		title = getIntent().getStringExtra("title");
		
		accountStore = new UserDataStore(activity);
		
		initActionIcons();
		
		loadInfo();
	}
	
	/**
	 * When no network is available, no task starts and an error is shown. The single empty-string
	 * argument is ignored by fetchZSInfo.
	 */
	public void loadInfo() {
		if (AppUtils.isNetworkAvailable(activity)) {
			infoTask = new ZSInfoTask();
			infoTask.execute(new String[]{""});
		} else {
			AppUtils.showNetworkError(activity, false);
		}
	}
	
	/**
	 * Gives the four action icons their labels and images; AllTouch switches on these same four
	 * view ids.
	 */
	private void initActionIcons(){
		IconTextView pointIcon = (IconTextView) findViewById(R.id.point_icontext);
		pointIcon.setText("\u559c\u6b22");
		pointIcon.setImageResource(R.drawable.pcpe_pointzan);
		
		IconTextView collectIcon = (IconTextView) findViewById(R.id.collect_icontext);
		collectIcon.setText("\u6536\u85cf");
		collectIcon.setImageResource(R.drawable.bbs_idetail_collect);
		
		IconTextView shareIcon = (IconTextView) findViewById(R.id.share_icontext);
		shareIcon.setText("\u5206\u4eab");
		shareIcon.setImageResource(R.drawable.bbs_idetail_share);
		
		IconTextView commentIcon = (IconTextView) findViewById(R.id.comment_icontext);
		commentIcon.setText("\u8bc4\u8bba");
		commentIcon.setImageResource(R.drawable.bbs_idetail_reply);
		
	}

    /**
     * Each click builds a new task instance, because an AsyncTask can execute only once. The
     * comment screen gets both ids plus the list and action names it should call.
     */
    public void AllTouch(View view){
		Intent intent;
		switch (view.getId()) {
		
		case R.id.point_icontext:
			new LikeTask().execute(new String[]{""});
			break;
		case R.id.collect_icontext:
			new FavoriteTask().execute(new String[]{""});
			break;
		case R.id.share_icontext:
			new ShareTask().execute(new String[]{""});
			break;
		case R.id.comment_icontext:
			intent = new Intent();
			intent.putExtra("ListAction", "GetParentingReviews");
			intent.putExtra("action", "ReviewParenting");
			intent.putExtra("id", infoId);
			intent.putExtra("aid", articleId);
			intent.setClass(activity, PCHMCommentAcitivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

		
	
	/**
	 * Adds the current article to the user's favorites and reports the outcome as a toast.
	 */
	private class FavoriteTask extends AsyncTask {
		JSONObject response;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Object doInBackground(Object[] params) {
			return addFavorite((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showFavoriteResult((String)result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();		
		}

		/**
		 * Always returns null; the outcome is carried by the response field, which stays null if
		 * any of the caught exceptions occurs.
		 */
		protected String addFavorite(String... params) {
			UserDataStore dataStore = new UserDataStore(activity);
			ApiClient netclient = new ApiClient(activity);

			try {
				// The userid parameter is added only when the stored "uid" is neither "none" nor
				// empty. For example, uid "42", token "t" and articleId "7" give
				// "SetFavoriteBy&token=t&userid=42&from=A&aid=7".
				if (!dataStore.getString("uid").equals("none") && !"".equals(dataStore.getString("uid"))) {
					response = netclient.post("SetFavoriteBy&token="+dataStore.getString("userId")+"&userid="+dataStore.getString("uid")+"&from=A&aid="+articleId);
				}else{
					response = netclient.post("SetFavoriteBy&token="+dataStore.getString("userId")+"&from=A&aid="+articleId);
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

		/**
		 * An error code of 0 shows a fixed success toast, any other code shows the server's msg,
		 * and a null response shows the network error.
		 */
		protected void showFavoriteResult(String result) {
			if(response!=null){
				if(response.optInt("error")==0){
					AppUtils.showToast(activity,"\u6dfb\u52a0\u6536\u85cf\u6210\u529f");
				}else{
					AppUtils.showToast(activity,response.optString("msg"));
				}
			}else{
				AppUtils.showNetworkError(activity, false);
			}
		}
	}
	
	/**
	 * Started only from the page's "adment" links; params[0] is the id taken from the link.
	 */
	private class AdTask extends AsyncTask {
		JSONObject response;
		private LoadingDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchAd((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			openAd((String)result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(activity, dialog);
		}

		protected String fetchAd(String... params) {
			MultipartEntity entitys = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			ApiClient netclient = new ApiClient(activity);
			
			try {
				entitys.addPart("id", new StringBody(params[0]));

				response = netclient.post("GetAdById", entitys);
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
		 * Opens info.f_url in an external viewer with ACTION_VIEW. A missing info object or an
		 * empty URL ends the task silently once the dialog is dismissed.
		 */
		protected void openAd(String result) {
			AppUtils.dismissLoadingDialog(activity, dialog);
			if(response!=null){
				JSONObject info = response.optJSONObject("info");
				if (info == null) return;
				String url = info.optString("f_url");
				if(url.length()!=0){
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
				
			}
		}
	}
	
	/**
	 * Fetches share text for the article and hands it to the platform share flow.
	 */
	private class ShareTask extends AsyncTask {
		JSONObject response;
		private LoadingDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchShareInfo((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showShareResult((String)result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String fetchShareInfo(String... params) {
			ApiClient netclient = new ApiClient(activity);
			
			// Records "A" with "sharefrom" and the article id with "shareid" before the request is
			// sent. A "musicbox:share" link in the page later clears both entries with empty
			// strings.
			UserDataStore store = MusicApplication.getInstance().getPrefStore(activity);
			store.putString("A", "sharefrom");
			store.putString(articleId, "shareid");

			try {
				response = netclient.post("GetShareInfo"+"&from=A&id="+articleId);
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
		 * A null response shows a fixed failure toast and hides contentLayout if it has been set.
		 * Sharing starts only when error is 0 and an info object is present.
		 */
		protected void showShareResult(String result) {
			AppUtils.dismissLoadingDialog(activity, dialog);
			if(response==null){
				AppUtils.showToast(activity, "\u5206\u4eab\u5931\u8d25\u60a8\u7684\u7f51\u7edc\u72b6\u6001\u4f3c\u4e4e\u4e0d\u592a\u597d");
				if(contentLayout!=null){
					contentLayout.setVisibility(View.GONE);
				}
				return;
			}
			if(response.optInt("error")==0){
				JSONObject info = response.optJSONObject("info");
				if (info != null) {
					AppUtils.shareContent(activity, info.optString("content"), info.optString("url"), info.optString("picurl"));
				}
			}else{
				AppUtils.showToast(activity, response.optString("msg"));
			}
		}
	}
	
	/**
	 * Sends a like for infoId and shows the server's message.
	 */
	private class LikeTask extends AsyncTask {
		JSONObject response;
		private LoadingDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return postLike((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showLikeResult((String)result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(activity, dialog);
		}

		protected String postLike(String... params) {
			
			// Every multipart field is encoded as UTF-8, unlike AdTask and ZSInfoTask, which use
			// the StringBody default.
			MultipartEntity entitys = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			ApiClient netclient = new ApiClient(activity);
			try {
				entitys.addPart("token", new StringBody(accountStore.getString("userId"), Charset.forName("UTF-8")));
				entitys.addPart("id", new StringBody(infoId,Charset.forName("UTF-8")));
				entitys.addPart("from", new StringBody("A",Charset.forName("UTF-8")));
				response = netclient.post("SetLike", entitys);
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
		 * The server's msg is shown whatever the error code is; a null response only dismisses the
		 * dialog.
		 */
		protected void showLikeResult(String result) {
			AppUtils.dismissLoadingDialog(activity, dialog);
			if(response==null){
				return;
			}
			int err = response.optInt("error");
			AppUtils.showToast(activity, response.optString("msg"));
		}
	}

	/**
	 * Loads the article HTML and installs the link handler for the page.
	 */
	private class ZSInfoTask extends AsyncTask {
		JSONObject response;
		private LoadingDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchZSInfo((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showZSInfo((String)result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(activity, dialog);
		}

		protected String fetchZSInfo(String... params) {

			MultipartEntity entitys = new MultipartEntity();
			try {
				entitys.addPart("id", new StringBody(articleId));
				// Uses the activity's shared netClient; any exception, not only network errors,
				// leaves response null.
				response = netClient.post(isWeekly ? "GetWeeklyById" : "GetZSInfoByIdNew", entitys);
			} catch (Exception e) {
				e.printStackTrace();
			} 

			return null;
		}

		/**
		 * A null or empty response leaves the WebView as it was. The link handler is installed in
		 * both cases, so it is replaced on every load.
		 */
		protected void showZSInfo(String result) {

			AppUtils.dismissLoadingDialog(activity, dialog);
			
			if(response!=null && response.length()!=0){
				// The base URL about:blank means relative links in the HTML do not resolve against
				// any server.
				webView.loadDataWithBaseURL("about:blank", response.optString(isWeekly ? "html" : "sHTML"), "text/html", "utf-8", null);
			}
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// links look like .../<kind>/<id>
					int index = url.lastIndexOf("/");
					final String aid = url.substring(index+1, url.length());
					String parentPath = url.substring(0, Math.max(index, 0));
					String kind = parentPath.substring(parentPath.lastIndexOf("/")+1, parentPath.length());
					Intent intent = null;
					// The article, activity and adment3g kinds each open their own screen with the
					// link id and an empty title.
					if(kind.equals("article")){	
						intent = new Intent();         
						intent.putExtra("title","" );
						intent.putExtra("aid", aid);
						intent.setClass(activity,KnowledgeActivityInfo.class);
						activity.startActivity(intent);
					} else {
					if(kind.equals("activity")){	
						intent = new Intent();        
						intent.putExtra("title","" );
						intent.putExtra("aid", aid);
						intent.setClass(activity, ActivityViewInfo.class);
						activity.startActivity(intent);
					} else {
					if(kind.equals("adment3g")){	
						intent = new Intent();         
						intent.putExtra("title","" );
						intent.putExtra("aid", aid);
						intent.setClass(activity, AdvActivity.class);
						activity.startActivity(intent);
					} else {
					if(kind.equals("adment")){	
						new AdTask().execute(new String[]{aid});
					} else {
					if(kind.equals("appdown")){
						// Asks for confirmation before downloading; nothing happens until the
						// confirm button is pressed.
						final View promptView = AppUtils.showConfirmDialog(activity, "\u8f6f\u4ef6\u4e0b\u8f7d", "\u662f\u5426\u5f00\u59cb\u4e0b\u8f7d\u5e94\u7528\u8f6f\u4ef6\uff1f",false);
						((Button) promptView.findViewById(R.id.btn_conflrm)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Starts DownAppService only when it is not running, then
								// broadcasts a DOWNLOAD message that carries the link id.
								if (!AppUtils.isServiceRunning(activity, "cn.jaldator.service.DownAppService")) {
									Intent intent = new Intent();
									intent.setClass(activity, DownAppService.class);
									startService(intent);
								}
								Intent intent = new Intent();
								intent.setAction("cn.jaldator.music");
								intent.putExtra("msg", "DOWNLOAD");
								intent.putExtra("id", aid);
								activity.sendBroadcast(intent);
								
								AppUtils.dismissDialog(activity, promptView);
							}
							
						});	
						((Button) promptView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								AppUtils.dismissDialog(activity, promptView);
								
							}
							
						});	
					} else {
					// Passes both the link id and the current article's id and title to the gift
					// screen, then closes this screen.
					if(kind.equals("ibox")){	
						intent = new Intent(activity, GiftActivity.class);
						intent.putExtra("iboxId", aid);
						intent.putExtra("aid",articleId);
						intent.putExtra("title", title);
						activity.startActivity(intent);
						finish();
						return true;
					}
					// A weekly link switches this screen to weekly mode for the new id. The page
					// is blanked first, so old content does not stay visible while the new fetch
					// runs; if no network is available, it stays blank.
					if(kind.equals("weekly")){	
						isWeekly = true;
						articleId = aid;
						webView.loadDataWithBaseURL("about:blank", " ", "text/html", "utf-8", null);
						loadInfo();
					}else{
					int urlLength = url.length();	
					// A length change after the replace means the URL contains "musicbox:share"
					// anywhere in it.
					int lengthWithoutShare = url.replace("musicbox:share", "").length();
					if(urlLength!=lengthWithoutShare){
						// Clears the share source and id that ShareTask may have stored, because
						// this shares the raw link rather than the article.
						UserDataStore store = MusicApplication.getInstance().getPrefStore(activity);
						store.putString("", "sharefrom");
						store.putString("", "shareid");
						AppUtils.shareLink(activity, "\u5206\u4eab", url);
					}else{
					// Any URL containing "tel:" is handed to the system viewer.
					if(url.length()!=url.replace("tel:", "").length()){	
							Intent telIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							activity.startActivity(telIntent);
						}else{
							// Every other link is treated as a normal article id and reloaded in
							// this screen. Returning true for all links keeps the WebView from
							// navigating by itself.
							isWeekly = false;
							articleId = aid;
							webView.loadDataWithBaseURL("about:blank", " ", "text/html", "utf-8", null);
							loadInfo();
						}
						}
					}
					}
				}}}}return true;}});
			}
		}

}
