/*
 * Shows the service terms in a WebView. onCreate builds the screen, and if the network is
 * available it starts TermsLoadTask. The task shows a loading dialog, posts an empty request to
 * the "terms" endpoint on a background thread and stores the reply in the activity's terms field.
 * Back on the UI thread, it renders that reply's HTML and dismisses the dialog. AsyncTask runs its
 * callbacks in order, so onPostExecute reads terms only after doInBackground has written it.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAgreement extends Activity {
	
	/**
	 * Written only by doInBackground and read only by onPostExecute. It stays null when the
	 * request throws.
	 */
	private JSONObject terms;
	private ApiClient api;
	private WebView webView;
	private WebSettings settings;
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_agreement);
		
		AppUtils.applyTheme(UserAgreement.this, 0);
		
		activity = this;
		
		TopWidget top = new TopWidget(activity);
		top.setTitle("宝宝地带服务条款");
		top.hideRightLayout();
		top.hideEdit();
		
		api = new ApiClient(activity);
		webView = (WebView) findViewById(R.id.agreement_webView);
		
		settings = webView.getSettings();
		settings.setTextSize(WebSettings.TextSize.LARGER);
		
		// When offline no task starts, so no dialog appears and the WebView stays empty apart from
		// the toast.
		if(AppUtils.isNetworkAvailable(activity) == true){
			// The "" argument is ignored by doInBackground.
			new TermsLoadTask().execute("");
		} else {
			AppUtils.showToast(activity, "请先检查您的网络~");
		}
	}
	
	class TermsLoadTask extends AsyncTask<String, String, String>{
		private LoadingDialog dialog;

		@Override
		protected String doInBackground(String... params) {
			try {
				// The multipart body has no parts, because the terms request sends no fields.
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				terms = api.post("terms", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The return value carries nothing, so onPostExecute reads the terms field instead of
			// its result parameter.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A failed request leaves terms null, and a toast says so. An empty object has length 0
			// and leaves the page blank. Either way the dialog below is still dismissed. optString
			// yields "" when "sHTML" is absent.
			if(terms != null){
				if(terms.length() != 0){
					// The HTML string is rendered directly, and about:blank is the base that any
					// relative URLs in it resolve against.
					webView.loadDataWithBaseURL("about:blank", terms.optString("sHTML"), "text/html", "utf-8", null);
				}
			} else {
				AppUtils.showToast(activity, "加载失败，请稍后重试~");
			}
			
			AppUtils.dismissLoadingDialog(activity, dialog);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Created on the UI thread before doInBackground starts, so onPostExecute always has
			// this dialog to dismiss.
			dialog = AppUtils.showLoadingDialog(activity);
		}
		
	}
}
