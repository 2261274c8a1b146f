/*
 * Shows the hotline page from the server in a web view, at the muying base URL plus "phone". Links
 * starting with "tel:" open the dialer and every other link loads inside the web view. The refresh
 * button reloads the current page and the close button finishes the screen; this screen has no
 * list data, so onRefresh and onLoadMore do nothing.
 */
package cn.jaldator.music.More;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiUrls;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

/**
 * 客服热线：服务器的热线页面（母婴站的 phone 页），页面里的 tel: 链接交给拨号。
 */
public class SettingActivityPhone extends BasicActivity {

	public WebView webView;

	@Override
	public int getLayout() {
		return R.layout.setting_ysfw;
	}

	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public void onLoader() {
		((TextView) findViewById(R.id.album_title)).setText("客服热线");
		webView = (WebView) findViewById(R.id.webView_info);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// ACTION_DIAL only opens the dialer with the number filled in, and returning true
				// keeps the web view from trying to load the tel: link itself.
				if (url.startsWith("tel:")) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
					return true;
				}
				// Returning false lets the web view load every other link in place.
				return false;
			}
		});
		webView.loadUrl(ApiUrls.getMuyingUrl() + "phone");
		new BackButtonBinder(this).bindGoBack(webView);
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		((Button) findViewById(R.id.button_go_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
}
