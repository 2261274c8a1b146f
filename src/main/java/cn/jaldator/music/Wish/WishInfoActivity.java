/*
 * Shows the detail page of one wish in a ProgressWebView. The wish id arrives as the intent extra
 * "aid" and is posted to the "wishgetid" action, and the HTML in the reply's "sHTML" field is
 * rendered. Loading runs on start and on each refresh tap, but only when a connected network is
 * reported; otherwise AppUtils.setHeaderVisible is called with false. A LoadInfoTask owns the
 * loading dialog, and onDestroy cancels the task and dismisses that dialog.
 */
package cn.jaldator.music.Wish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.ProgressWebView.ProgressWebView;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class WishInfoActivity extends Activity {
	private Activity activity;
	private ApiClient netClient;
	private String wishId;
	private LoadInfoTask loadTask;
	private BackButtonBinder helper;
	private ProgressWebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings({ "deprecation" })
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wish_info_view);
		AppUtils.applyTheme(this, 0);
		activity = this;
		netClient = new ApiClient(activity);
		AdvView advView = new AdvView(this);
		advView.showAdv();
		helper = new BackButtonBinder(this);
		helper.bindGoBack();
		
		TextView headTitle = (TextView) activity.findViewById(R.id.album_title);
		
		webView = (ProgressWebView) activity.findViewById(R.id.webView_info);
		wishId =getIntent().getStringExtra("aid");
		headTitle.setText("许愿树");
		
		final Button refresh = (Button) activity.findViewById(R.id.button_refresh);
		refresh.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(final View view) {
				loadData();
			}
		});
		
		loadData();
	}
	
	/**
	 * Each call starts a new task and overwrites loadTask, so onDestroy can only cancel the most
	 * recent one.
	 */
	public void loadData() {
		if (isNetworkAvailable(activity)) {
			loadTask = new LoadInfoTask();
			loadTask.execute("");
		} else {		
			AppUtils.setHeaderVisible(activity, false);
		}
	}
	
    /**
     * getActiveNetworkInfo returns null when there is no default network, so the result is false
     * then and also when a network exists but is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume and onPause are called as a pair around the time this page is
		// visible, for the statistics service's page tracking.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
	
	@Override
	public void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			AppUtils.dismissLoadingDialog(activity, loadTask.progressDialog);
		}
		super.onDestroy();
	}

	/**
	 * Runs one detail request: response is written in doInBackground and read in showInfo. The
	 * String result is always null, so echo carries nothing.
	 */
	private class LoadInfoTask extends AsyncTask<String, Void, String>
    {
		private LoadingDialog progressDialog;
        JSONObject response;

        @Override
        protected void onPreExecute() {
            progressDialog = AppUtils.showLoadingDialog(activity);
            //清除缓存
            webView.clearCache(true);
        }

        @Override
        protected String doInBackground(String[] objects) {
        	final ApiClient client = new ApiClient(activity);
        	try {
        		MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        		// The id is encoded explicitly as UTF-8. Any network or JSON failure is caught and
        		// leaves response null.
        		params.addPart("id", new StringBody(wishId, Charset.forName("UTF-8")));
        		response = client.post("wishgetid", params);             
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
         * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the dialog has to
         * be dismissed here as well.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppUtils.dismissLoadingDialog(activity, progressDialog);
        }

        @Override
        protected void onPostExecute(String echo) {
            showInfo(echo);
        }

        protected void showInfo(final String echo) {   
        	AppUtils.dismissLoadingDialog(activity, progressDialog);        	
        	
            // A null response leaves the web view as it was. A reply without "sHTML" loads an
            // empty page, because optString returns "" for a missing key.
            if (response != null) {
            	String html = response.optString("sHTML");
            	webView.getSettings().setJavaScriptEnabled(true);
            	// JavaScript is switched on just before loading, so scripts in the returned HTML
            	// run. Relative links in that HTML resolve against the about:blank base.
            	webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
            }
        }
    }
}
