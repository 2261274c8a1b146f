/*
 * Shows gift rules as server-supplied HTML in a WebView inside a fragment. onCreateView sets up
 * the WebView and posts a GetGiftRules request for page 0 with request code 200. onResponse stores
 * the returned sHTML in the html field and renders it. A header refresh blanks the WebView and its
 * cache. It then re-renders the stored html, or, when none is held and the network is up, requests
 * it again while a loading dialog covers the wait.
 */
package cn.jaldator.music.User;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.PullToRefresh.PullToRefreshView;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UserIntegralGiftRuleFragment extends Fragment implements ApiRequestTask.ResponseCallback, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	public WebView webView;

	private Activity activity;

	private View rootView;
	/**
	 * Last sHTML received; a null or empty value makes onHeaderRefresh fetch again rather than
	 * reuse it.
	 */
	public String html;
	public String url;
	/**
	 * Shown only by onHeaderRefresh; onResponse dismisses it and sets it back to null, so a reply
	 * to the first load finds it null and skips the dismissal.
	 */
	public LoadingDialog loadingDialog;

	public int page   = 0;
	public int total   = 0;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = this.getActivity();

		rootView = inflater.inflate(R.layout.frag_userintegralgiftrule, null);
		webView = (WebView) rootView.findViewById(R.id.webView_info);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		
		// Request code 200 is the only code onResponse renders.
		requestRules(0, 200);
		return rootView;
	}
	private void requestRules(int i,int request) {
		MultipartEntity me = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			me.addPart("page", new StringBody(i + ""));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ApiRequestTask requestTask = new ApiRequestTask(this.getActivity(),
				"GetGiftRules", me, request);
		requestTask.setDialogMode(1);
		requestTask.setCallback(this);
		requestTask.execute();
		
	}


	@Override
	public void onResponse(JSONObject json, int request) {
		// optInt yields 0 when the field is absent, so only an explicit 1 is treated as an error.
		int error = json.optInt("error");
		if (loadingDialog != null) {
			AppUtils.dismissLoadingDialog(activity,loadingDialog);
			loadingDialog = null;
		}
		if (error == 1) {
			AppUtils.showToast(activity, json.optString("msg"));
		} else {
			switch (request) {
			case 200:
				html = json.optString("sHTML");
				// Renders the string directly instead of fetching a URL, with about:blank as the
				// base.
				webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
			}

		}
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		loadingDialog = AppUtils.showLoadingDialog(activity);
		url = null;
		// Blanking first means the old page is gone whichever branch below runs.
		webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
		webView.clearCache(true);
		page = 0;
		// Without network the dialog is closed at once and the WebView stays blank.
		if (html == null||html.length()==0) {
			if (AppUtils.isNetworkAvailable(activity)) {
				requestRules(0, 200);
			} else {
				AppUtils.dismissLoadingDialog(activity,loadingDialog);
			}		
		}else{
			webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
			AppUtils.dismissLoadingDialog(activity,loadingDialog);
		}

	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {

	}

}
