/*
 * Shows a web page whose address and title come from the launching intent's "url" and "title"
 * extras. All setup runs inside getWebView, which also loads the page. The request and paging
 * hooks return null or 0 and showData does nothing, so this page supplies no data through them.
 * Links stay inside the WebView. Downloads with an http or https address go to an ACTION_VIEW
 * intent.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.WebViewActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.ProgressWebView.ProgressWebView;
import cn.jaldator.framework.library.widget.PullToRefresh.PullToRefreshView;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolWebActivity extends WebViewActivity {
	private ProgressWebView progressWebView;
	private ImageView refreshButton;
	private TextView titleText;
	/**
	 * Stays null until getWebView reads the intent, so getUrl returns null before that call.
	 */
	private String pageUrl;

	@Override
	public PullToRefreshView getRefreshView() {
		return null;
	}

	@Override
	public String getUrl() {
		return pageUrl;
	}

	@Override
	public boolean shouldOverrideUrl(WebView view, String url) {
		// Opens the tapped url in the same view.
		view.loadUrl(url);
		return false;
	}

	/**
	 * Besides returning the view, this shows the ad, sets both titles, wires the listeners and
	 * starts loading pageUrl.
	 */
	@Override
	public WebView getWebView() {
		/*** 显示广告图 **/
		AdvView adv = new AdvView(this);
		adv.showAdv();
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		//用于接收主页传值url和标题用于显示到数联网页上
		Intent intent = getIntent();
		topWidget.setTitle(intent.getStringExtra("title"));
		progressWebView = (ProgressWebView) thisActivity.findViewById(R.id.webView_info);
		pageUrl = intent.getStringExtra("url");
		// 初始化title的textview
		titleText = (TextView) thisActivity.findViewById(R.id.wish_webTitle);
		// A fixed prefix is joined to the title extra. If the extra is missing, Java string
		// concatenation appends the literal text "null".
		titleText.setText("\u5b55\u671f"+intent.getStringExtra("title"));
		refreshButton = (ImageView) thisActivity.findViewById(R.id.Image_refresh);
		// Despite the field name, tapping this image finishes the activity.
		refreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		WebSettings settings = progressWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		progressWebView.setDownloadListener(new DownloadListener() {
		
				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
						return;
					}
			
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// Hands the address to whichever app handles ACTION_VIEW for it.
					startActivity(intent);   
				}
		});
		progressWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded in this same WebView; returning true tells the
				// WebView that the client has handled it.
				view.loadUrl(url);
				return true;
			}
		});
		// The load starts here with the "url" extra, which is null if the intent did not carry it.
		progressWebView.loadUrl(pageUrl);
		return progressWebView;
	}

	@Override
	public JSONObject doRequest(ApiClient apiClient, MultipartEntity reqEntity,
			UserDataStore dataStore) throws ClientProtocolException, JSONException,
			IOException {
		// Returns null, so this activity sends no request of its own.
		return null;
	}

	@Override
	public JSONObject parseResult(JSONObject jsonObject) {
		return null;
	}

	@Override
	public int parsePageCount(JSONObject jsonObject) {
		return 0;
	}

	@Override
	public void showData(JSONObject jsonObject) {
	}

	@Override
	public int getLayout() {
		return R.layout.wish_info_newview;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget view = new TopWidget(this);
		// The top bar title is a fixed string, separate from the intent-based title shown in
		// titleText.
		view.setTitle("\u5b55\u671f\u5de5\u5177");
		return view;
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

}
