/*
 * Shows the FAQ page from the server in a WebView. onCreate binds the WebView and an ApiClient,
 * then starts FaqTask when the network is available and shows a toast otherwise. FaqTask posts the
 * "question" request with no form body in the background and keeps the JSON reply in faqData. On
 * the UI thread it loads the reply's sHTML field into the WebView and closes its loading dialog.
 */
package cn.jaldator.music.User;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSetting_wenti extends BasicActivity{
	
	//Web视图，JSONObject
	private WebView webView;
	/**
	 * Written by loadFaq on the background thread and read by onFaqLoaded on the UI thread.
	 * loadFaq always returns null, so this field carries the reply.
	 */
	private JSONObject faqData;
	private ApiClient apiClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		webView = (WebView) findViewById(R.id.webView_info);
		this.apiClient = new ApiClient(thisActivity);
		
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			new FaqTask().execute("");
		} else {
			AppUtils.showToast(thisActivity, "请先检查您的网络~");
		}
	}	
	
	//加载Web
	class FaqTask extends AsyncTask<String, Void, String> {

		private LoadingDialog progressDialog;
		@Override
		protected String doInBackground(String... params) {
			return loadFaq(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onFaqLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the request starts. onFaqLoaded dismisses it on every path, including
			// an empty reply.
			progressDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		protected String loadFaq(String... params) {
			try {
				// Failures leave faqData null and are logged here.
				faqData = apiClient.post("question",(MultipartEntity) null);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onFaqLoaded(String result) {
			super.onPostExecute(result);
			// The reply has three outcomes. A non-empty reply is rendered, an empty JSON object
			// leaves the page blank without a message, and null shows the retry toast. optString
			// returns "" when sHTML is absent, which also gives a blank page.
			if (faqData != null && faqData.length() != 0) {
				// The HTML is given an "about:blank" base URL, and the null final argument means
				// no history URL is recorded for it.
				webView.loadDataWithBaseURL("about:blank",faqData.optString("sHTML"), "text/html", "utf-8", null); 
			} else if (faqData == null) {
				AppUtils.showToast(thisActivity, "加载失败，请稍后重试~");
			}
			AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.setting_wenti;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.setTitle("常见问题");
		topWidget.hideEdit();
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
