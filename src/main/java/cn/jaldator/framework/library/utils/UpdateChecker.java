/*
 * Checks the server for a newer app version and offers to download it. The constructor reads the
 * installed versionCode, and checkUpdate starts UpdateCheckTask only when a network is connected.
 * The task posts region, OS and market channel to the config method, then on the main thread
 * compares the returned version with the installed one; when newer it stores the url and shows a
 * confirm dialog. Confirming starts DownAppService if needed and broadcasts an UPDATE request with
 * that url.
 */
package cn.jaldator.framework.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;
import cn.jaldator.service.DownAppService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 检查版本更新
 * </p>
 */

public class UpdateChecker {
	
	private ApiClient apiClient;
	public Activity activity = null;
	/**
	 * Stays 0 if the package lookup fails, so any positive server version then counts as newer.
	 */
	public int currentVersionCode = 0;
	public String currentVersionName = "";
	private String pendingDescription = "";
	private String pendingTitle = "";
	private String pendingMessage = "";
	private String pendingTag = "";
	/**
	 * Written by applyUpdate just before the dialog is shown and read when the user confirms.
	 */
	private String downloadUrl = "";
	private int newVersionCode;
	
	public UpdateChecker(Activity activity) {
		this.activity = activity;
		apiClient = new ApiClient(activity);
        loadVersionInfo();
	}
	
	public void checkUpdate() {
		if ( isNetworkAvailable( activity ) ) {
			startCheck();
		}
	}
	
	/**
	 * Unlike checkUpdate, this starts the request without testing the network.
	 */
	public void startCheck() {
        new UpdateCheckTask().execute("");
	}
	
	/**
	 * False when there is no active network, when it is not connected, or when the lookup throws.
	 */
	public static boolean isNetworkAvailable( Context context ) {
        try {
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if ( ni == null || !ni.isConnected() ) {
	                return false;
	        }
	        
	    } catch ( Exception e ) {
	            e.printStackTrace();
	            return false;
	    }
	    
	    return true;
	}
	
	public void showUpdateDialog(String msg) {
		Log.e("showUpdateDialog","-------");
		final View dialogView = AppUtils.showConfirmDialog(activity, "系统更新", msg, false);
		Button btn_confirm = (Button) dialogView.findViewById(R.id.btn_conflrm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startDownload(downloadUrl);
				AppUtils.dismissDialog(activity, dialogView);
			}
		});
		Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AppUtils.dismissDialog(activity, dialogView);
			}
		});
	}
	
	public void loadVersionInfo() {
        try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo( activity.getPackageName(), 0 );
			currentVersionCode = packageInfo.versionCode;
			currentVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * The UPDATE broadcast names the file update.apk; the service is started first only when it
     * isn't running.
     */
    private void startDownload(String url) {
    	if (!AppUtils.isServiceRunning(activity, "cn.jaldator.service.DownAppService")) {
			Intent intent = new Intent();
			intent.setClass(activity, DownAppService.class);
			activity.startService(intent);
		}
		Intent intent = new Intent();
		intent.setAction("cn.jaldator.service");
		intent.putExtra("msg", "UPDATE");
		intent.putExtra("url", url);
		intent.putExtra("name", "update.apk");
		activity.sendBroadcast(intent);
    }
    
    /**
     * The response is kept in the result field; doInBackground returns null, and onPostExecute's
     * parameter of the same name is that null, not the field.
     */
    private class UpdateCheckTask extends AsyncTask<String, Void, String> {
		JSONObject result;
        
		@Override
        protected void onPreExecute() {
        }
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
        
        protected String requestConfig(String... params) {
        	UserDataStore userDataStore = new UserDataStore(activity);
    		// Province and city come from local storage and are sent as decimal strings.
    		int province = userDataStore.getInt("province");
    		int city = userDataStore.getInt("city");
    		MultipartEntity param = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    		ApiClient apiClient = new ApiClient(activity);
    		try {
    			param.addPart("province", new StringBody("" + province));
    			param.addPart("city", new StringBody("" + city));
    			param.addPart("os", new StringBody("" + AppUtils.getOsType(activity)));
    			// Bundle.getString gives null for a missing key, and "" + null then sends the text
    			// null as market.
    			String channel = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("BaiduMobAd_CHANNEL");
    			param.addPart("market", new StringBody("" + channel));
    			result = apiClient.post("config", param);
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    		} catch (JSONException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return null;
        }
        

		protected void applyUpdate(String r) {
			if (result != null) {
				// A missing version reads as 0; with installed code 12, a server version 13 shows
				// the dialog while 12 or less shows nothing.
				newVersionCode = result.optInt("version", 0);
				if (newVersionCode > currentVersionCode) {
					downloadUrl = result.optString("url");
	        		showUpdateDialog(result.optString("msg"));
				}
			}		
        }

        @Override
        protected String doInBackground(String... params) {
        	return requestConfig(params);
        }

        @Override
        protected void onPostExecute(String result) {
        	applyUpdate(result);
        }
    }
}
