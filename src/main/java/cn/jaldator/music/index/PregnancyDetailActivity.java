/*
 * Shows one pregnancy reminder article by filling in WebViewActivity's hooks. getWebView captures
 * the "aid" extra, doRequest posts it as "id" to "GetRemindByRid", parseResult keeps the "info"
 * object, and showData renders that object's "f_html" HTML. The remaining hooks return null, 0 or
 * false, so there is no start URL, refresh view, paging, back-button binder or account
 * requirement.
 */
package cn.jaldator.music.index;

import android.webkit.WebView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.WebViewActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.PullToRefresh.PullToRefreshView;
import cn.jaldator.music.R;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class PregnancyDetailActivity extends WebViewActivity {

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public WebView getWebView() {
		// Captures the article id from the launching intent here, and doRequest reads it later.
		// The id must be set before the request runs.
		articleId = thisActivity.getIntent().getStringExtra("aid");
		return (WebView) findViewById(R.id.webView_info);
	}

	@Override
	public PullToRefreshView getRefreshView() {
		return null;
	}

	@Override
	public boolean shouldOverrideUrl(WebView view, String url) {
		return false;
	}

	@Override
	public JSONObject doRequest(ApiClient api, MultipartEntity param,
			UserDataStore user) throws ClientProtocolException, JSONException,
			IOException {
		// The id is sent as a UTF-8 multipart string part.
		param.addPart("id", new StringBody(articleId, Charset.forName("UTF-8")));
		return api.post("GetRemindByRid", param);
	}

	@Override
	public JSONObject parseResult(JSONObject result) {
		// Returns null when the response has no "info" object.
		return result.optJSONObject("info");
	}

	@Override
	public int parsePageCount(JSONObject data) {
		return 0;
	}

	@Override
	public void showData(JSONObject data) {
		// Uses about:blank as the base URL, so relative links in the HTML have no server to
		// resolve against.
		webView.loadDataWithBaseURL("about:blank", data.optString("f_html"),
				"text/html", "utf-8", null);
	}

	@Override
	public int getLayout() {
		return R.layout.pregnancy_info_activity;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		// Builds the title bar with a fixed title and with the edit control hidden.
		topWidget = new TopWidget(this);
		topWidget.setTitle("孕期提醒");
		topWidget.hideEdit();
		return topWidget;
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	private TopWidget topWidget;
	private String articleId;
}
