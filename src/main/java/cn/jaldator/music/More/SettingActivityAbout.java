/*
 * Shows an About page in a WebView, inside the BasicActivity framework. The framework callback
 * onLoader sets the activity and client fields, shows an ad, finds the WebView and calls
 * loadAbout. loadAbout checks connectivity and then runs AboutLoadTask, which fetches the page
 * text on a worker thread and renders it as HTML. A loading dialog covers the request and is
 * dismissed on completion, on cancellation or in onDestroy.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SettingActivityAbout extends BasicActivity {

	/**
	 * These fields stay null until onLoader runs, so loadAbout and requestData must not be called
	 * before it.
	 */
	private Activity activity;
	private WebView webView;
	private String aboutHtml;
	private AboutLoadTask loadTask;
	private ApiClient httpClient;

	public void loadAbout() {
		if (isNetworkAvailable(activity)) {
			loadTask = new AboutLoadTask();
			loadTask.execute(new String[]{""});
		} else {
			AppUtils.showNetworkError(activity, false);
		}
	}

	private class AboutLoadTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Also read by onDestroy, so the dialog can be dismissed after the task has been
		 * cancelled.
		 */
		private LoadingDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadAboutInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showAbout((String) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(activity, dialog);
		}

		protected String loadAboutInBackground(String... params) {
			// Stores the raw response text in the outer aboutHtml field and returns null, so
			// showAbout reads the field, not its result argument.
			aboutHtml = requestData("about&s=1", "NO");
			return null;
		}

		protected void showAbout(String result) {
			AppUtils.dismissLoadingDialog(activity, dialog);
			// aboutHtml is null when requestData caught an exception, and the network error is
			// shown instead of a blank page.
			if (aboutHtml == null) {
				AppUtils.showNetworkError(activity, false);
				return;
			}
			// The HTML is loaded with about:blank as its base URL, so relative links in the page
			// have no server origin.
			webView.loadDataWithBaseURL("about:blank", aboutHtml, "text/html", "utf-8", null);
		}
	}

	/**
	 * Returns null whenever the request throws one of the caught exceptions, which are only
	 * logged.
	 */
	public String requestData(String method, String param) {
		String response = null;

		try {
			httpClient.request(method, param);

			response = httpClient.getResponse();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}

	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, which counts as unavailable.
		return ni != null && ni.isConnected();
	}

	@Override  
	public void onResume() {  
	    super.onResume();     
	    StatService.onResume(activity);
	}
	 @Override  
	public void onPause() {  
	       super.onPause();  
	       StatService.onPause(activity);
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.setting_about;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this);
		topWidget.hideEdit();
		topWidget.setTitle("关于我们");
		return topWidget;
	}

	@Override
	public void onDestroy() {
		// A task that was never started leaves loadTask null, and the cancel and dismiss are then
		// skipped.
		if (loadTask != null) {
			loadTask.cancel(true);
			AppUtils.dismissLoadingDialog(activity, loadTask.dialog);
		}
		super.onDestroy();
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
		// Must come first, because loadAbout and the task callbacks all use activity and
		// httpClient.
		activity = this;
		httpClient = new ApiClient(activity);
		
		AdvView advView = new AdvView(this );
		advView.showAdv();
		
		TextView albumTitle = (TextView) activity.findViewById(R.id.album_title);
		webView = (WebView) activity.findViewById(R.id.webView_info);
		loadAbout();

	}

}
