/*
 * Abstract base activity that either shows a fixed URL in a WebView or fetches paged JSON through
 * subclass hooks, driven by an optional pull-to-refresh view. onLoader reads the subclass's views
 * and URL, wires the WebView client and refresh listeners, then starts a header refresh. With a
 * non-empty URL the page is loaded directly. Otherwise a PageLoadTask runs doRequest on a
 * background thread, and handleResult parses the reply on the main thread. pageIndex and pageCount
 * are shared by the footer handler and the task, so a page beyond the first can only be requested
 * after parsePageCount has raised pageCount.
 */
package cn.jaldator.framework.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.PullToRefresh.PullToRefreshView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebViewActivity extends BasicActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	
	/**
	 * Captured once in onLoader. A non-empty value makes every header refresh load this page
	 * instead of running PageLoadTask.
	 */
	public String url;
	public String pendingUrl;

	public WebView webView;
	
	public PullToRefreshView refreshView;
	
	public JSONObject listData;
	
	/**
	 * Zero-based page number: reset to 0 on header refresh, advanced by a footer refresh, and
	 * rolled back when that footer refresh cannot proceed.
	 */
	public int pageIndex = 0;
	
	/**
	 * Starts at 0, so a footer refresh before any successful reply moves pageIndex to 1, and 1 >=
	 * 0 shows the last-page alert.
	 */
	public int pageCount = 0;
	
	@Override
	public void onLoader() {
		// Both values are read only here, so the subclass must be able to supply its WebView when
		// onLoader runs; a null WebView fails on the next call.
		webView = getWebView();
		url = getUrl();
		
		// Every navigation inside the WebView is passed to shouldOverrideUrl; returning true stops
		// the WebView from loading it itself.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return shouldOverrideUrl(view, url);
			}
		});
		refreshView = getRefreshView();
		if(refreshView != null){
			refreshView.setOnHeaderRefreshListener(this);
			refreshView.setOnFooterRefreshListener(this);
		}
		
		onRefresh();
	}
	
	@Override
	public void onHeaderRefresh(final PullToRefreshView pullToRefreshView) {
		// Stored in the inherited waitdialog field so that handleResult can dismiss it after the
		// task finishes.
		waitdialog = AppUtils.showLoadingDialog(thisActivity);
		pendingUrl = null;
		// Blanking the page and clearing the cache first keeps stale content from showing while
		// the new load runs.
		webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
		webView.clearCache(true);
		pageIndex = 0;
		if (url != null && url.length() != 0) {
			// loadUrl only starts the load, so the dialog and header are closed at once rather
			// than when the page finishes.
			webView.loadUrl(url);
			AppUtils.dismissLoadingDialog(thisActivity, waitdialog);
			if(refreshView != null) refreshView.onHeaderRefreshComplete();
		} else {
			if (!AppUtils.isNetworkAvailable(thisActivity)) {
				AppUtils.dismissLoadingDialog(thisActivity, waitdialog);
				if(refreshView != null) refreshView.onHeaderRefreshComplete();
			} else {
				new WebViewActivity.PageLoadTask().execute(new String[]{""});
			}
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView pullToRefreshView) {
		pageIndex += 1;
		// Example: with pageCount 3 and pageIndex 2, the increment gives 3, 3 >= 3 shows the
		// alert, and the index returns to 2.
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
			// Rolled back so the next pull asks for the same page again.
			pageIndex -= 1;
			if(refreshView != null) refreshView.onFooterRefreshComplete();
			return;
		}
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			new WebViewActivity.PageLoadTask().execute(new String[]{""});
		} else {
			pageIndex -= 1;
			if(refreshView != null) refreshView.onFooterRefreshComplete();
		}
	}
	
	@Override
	public void onRefresh() {
		// The listener ignores its argument, so passing null is harmless.
		onHeaderRefresh(null);
	}

	@Override
	public void onLoadMore() {
		onFooterRefresh(null);
	}

	public abstract String getUrl();
	
	public abstract WebView getWebView();
	
	public abstract PullToRefreshView getRefreshView();

	/**
	 * Called on the background thread. A JSONException or IOException, including
	 * ClientProtocolException as a subclass, marks the task failed instead of crashing it.
	 */
	public abstract JSONObject doRequest(ApiClient aClient,
			MultipartEntity reqEntity, UserDataStore userDataStore)
			throws ClientProtocolException, JSONException, IOException;

	public abstract JSONObject parseResult(JSONObject result);

	public abstract int parsePageCount(JSONObject result);

	public abstract void showData(JSONObject result);

	public abstract boolean shouldOverrideUrl(WebView view, String url);

	public class PageLoadTask extends AsyncTask {

		/**
		 * Written only in requestPage and read in handleResult after the background work ends.
		 */
		Boolean failed = false;

		JSONObject result;

		protected void onPreExecute() {
		}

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

			// The stored session values are sent as multipart string parts only when the inherited
			// isUseAccount flag is set.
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

			try {
				result = doRequest(aClient, reqEntity, userDataStore);
			} catch (JSONException | IOException e) {
				failed = true;
			}

			// The outcome travels through the result and failed fields, not through this return
			// value.
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void handleResult(String result) {
			AppUtils.dismissLoadingDialog(thisActivity, waitdialog);
			if (pageIndex == 0) {
			}
			if (failed) {
				AppUtils.showToast(WebViewActivity.this.thisActivity, "获取列表数据错误");
			}
			AppUtils.dismissLoadingDialog(thisActivity, waitdialog);
			// result stays null whenever doRequest throws, so a failed or empty reply produces
			// exactly one error toast.
			if (this.result == null) {
				if (!failed) AppUtils.showToast(WebViewActivity.this.thisActivity, "获取列表数据错误");
			} else {
				// optInt returns 0 when "error" is absent, so a reply without that field counts as
				// success.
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
					// The parsed data is kept in listData and shown, while pageCount is read from
					// the full reply.
					listData = parseResult(this.result);
					pageCount = parsePageCount(this.result);

					showData(listData);

				}
			}
			// Both refresh states are completed whether or not a reply arrived.
			if(refreshView != null) {
				refreshView.onFooterRefreshComplete();
				refreshView.onHeaderRefreshComplete();
			}
		}
	}

}
