/*
 * Abstract activity that shows either a fixed URL or server-fetched paged JSON in a WebView, with
 * an XRefreshView for pull-to-refresh and load-more. onLoader configures the WebView's client and
 * settings, then calls onRefresh. A non-empty URL is loaded straight into the WebView. Otherwise a
 * PageLoadTask runs the subclass's doRequest in the background, and handleResult stops the
 * matching refresh indicator, saves session values and passes parsed data to showData. pageIndex
 * and pageCount are shared by onLoadMore and the task, so further pages are only allowed after
 * parsePageCount has raised pageCount.
 */
package cn.jaldator.framework.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;

import com.andview.refreshview.XRefreshView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebViewPullActivity extends BasicActivity {

	public String url;

	public String pageHtml;

	public WebView webView;
	
	public XRefreshView refreshView;

	public JSONObject listData;

	/**
	 * Zero-based; onRefresh resets it to 0, and handleResult uses 0 to tell a refresh from a
	 * load-more.
	 */
	public int pageIndex = 0;

	/**
	 * Stays 0 until a successful reply, so load-more before then always shows the last-page alert.
	 */
	public int pageCount = 0;

	@Override
	public void onLoader() {
		webView = getWebView();
		url = getUrl();

		// Each navigation is handed to shouldOverrideUrl; a true result keeps the WebView from
		// loading it.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return shouldOverrideUrl(view, url);
			}
		});

		refreshView = getRefreshView();

		// JavaScript is enabled and may open windows, zoom is off, and form data and passwords are
		// not saved.
		WebSettings settings = webView.getSettings();
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// A fixed token is appended to the default user agent, so pages and servers receive it
		// with each request.
		settings.setUserAgentString(settings.getUserAgentString()
				+ " NXHMusicBox");
		settings.setLoadWithOverviewMode(true);
		
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// Kept in the inherited waitdialog field so handleResult can close it.
		waitdialog = AppUtils.showLoadingDialog(thisActivity);
		pageHtml = null;
		// Clearing the page and cache before reloading keeps old content from showing during the
		// new load.
		webView.loadDataWithBaseURL("about:blank", "",
				"text/html", "utf-8", null);
		webView.clearCache(true);
		pageIndex = 0;
		if (url != null && url.length() != 0) {
			// loadUrl only starts the load, so the dialog and refresh indicator are stopped right
			// away.
			webView.loadUrl(url);
			AppUtils.dismissLoadingDialog(thisActivity, waitdialog);
			if(refreshView != null) refreshView.stopRefresh();
		} else {
			if (!AppUtils.isNetworkAvailable(thisActivity)) {
				AppUtils.dismissLoadingDialog(thisActivity, waitdialog);
				if(refreshView != null) refreshView.stopRefresh();
			} else {
				new WebViewPullActivity.PageLoadTask().execute(new String[]{""});
			}
		}
	}

	@Override
	public void onLoadMore() {

		pageIndex += 1;
		// Example: with pageCount 2 and pageIndex 1, the increment gives 2, 2 >= 2 shows the
		// alert, and the index goes back to 1.
		if (pageIndex >= pageCount) {
			new AlertDialog.Builder(thisActivity).setMessage("已经达到最后一页")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					}).show();
			pageIndex -= 1;
			if(refreshView != null) refreshView.stopLoadMore();
			return;
		}
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			new WebViewPullActivity.PageLoadTask().execute(new String[]{""});
		}

	}

	public abstract String getUrl();
	
	public abstract XRefreshView getRefreshView();

	public abstract WebView getWebView();

	public abstract JSONObject doRequest(ApiClient aClient,
			MultipartEntity reqEntity, UserDataStore userDataStore)
			throws ClientProtocolException, JSONException, IOException;

	public abstract JSONObject parseResult(JSONObject result);

	public abstract int parsePageCount(JSONObject result);

	public abstract void showData(JSONObject result);

	public abstract boolean shouldOverrideUrl(WebView view, String url);

	public class PageLoadTask extends AsyncTask {

		Boolean failed = false;

		JSONObject result;

		protected void onPreExecute() {
		}

		/**
		 * The empty string passed to execute is not read by requestPage.
		 */
		protected Object doInBackground(Object[] params) {
			return requestPage((String[]) params);
		}

		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

		protected String requestPage(String... params) {

			ApiClient aClient = new ApiClient(thisActivity);
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore userDataStore = new UserDataStore(thisActivity);

			// Session fields from UserDataStore are attached only when the inherited isUseAccount
			// flag is set.
			if (isUseAccount) {
				try {
					reqEntity.addPart("userid", new StringBody(userDataStore
							.getString("uid")));
					reqEntity.addPart("sid", new StringBody(userDataStore
							.getString("sid")));
					reqEntity.addPart("code", new StringBody(userDataStore
							.getString("code")));
					reqEntity.addPart("btime", new StringBody(userDataStore
							.getString("btime")));
					reqEntity.addPart("sid", new StringBody(userDataStore
							.getString("sid")));
				} catch (UnsupportedEncodingException e) {
				}

			}

			// Runs on the background thread; a JSONException or IOException only sets failed.
			try {
				result = doRequest(aClient, reqEntity, userDataStore);
			} catch (JSONException | IOException e) {
				failed = true;
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void handleResult(String result) {
			AppUtils.dismissLoadingDialog(thisActivity, waitdialog);
			// Index 0 means the task came from onRefresh; any other value means it came from
			// onLoadMore.
			if (pageIndex == 0) {
				if(refreshView != null) refreshView.stopRefresh();
			} else {
				refreshView.stopLoadMore();
			}
			if (failed) {
				AppUtils.showToast(WebViewPullActivity.this.thisActivity, "获取列表数据错误");
			}
			AppUtils.dismissLoadingDialog(thisActivity, waitdialog);
			// result stays null when doRequest throws, so one error toast is shown whether the
			// request failed or returned nothing.
			if (this.result == null) {
				if (!failed) AppUtils.showToast(WebViewPullActivity.this.thisActivity, "获取列表数据错误");
			} else {
				// optInt gives 0 for a missing "error" field, which is treated as success.
				if (this.result.optInt("error") == 0) {

					if (isUseAccount) {
						UserDataStore userDataStore = new UserDataStore(
								thisActivity);
						userDataStore.putString(this.result
								.optString("sid"), "sid");
						userDataStore.putString(this.result
								.optString("uid"), "uid");
						userDataStore.putString(this.result
								.optString("code"), "code");
						userDataStore.putString(this.result
								.optString("btime"), "btime");
					}
					// listData is replaced rather than appended, and pageCount is refreshed from
					// every successful reply.
					listData = parseResult(this.result);
					pageCount = parsePageCount(this.result);

					showData(listData);

				}
			}
		}
	}
}
