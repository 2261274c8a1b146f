/*
 * Shows a bottom banner ad inside the activity's miniplay_view container, using ad data saved
 * earlier in UserDataStore. showAdv reads the stored ad JSON and the adbottom value, hides the
 * container when the JSON is missing or adbottom is 0, and otherwise loads the picture and
 * attaches a click handler. The click routes on f_from: some codes open a screen in the app, W
 * fetches a link through AdvFetchTask and opens it with a viewer, and P asks to download an app
 * through DownAppService.
 */
package cn.jaldator.framework.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.Activities.ActivityViewInfo;
import cn.jaldator.music.Adv.AdvActivity;
import cn.jaldator.music.Ibox.GiftActivity;
import cn.jaldator.music.Knowledge.KnowledgeActivityInfo;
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
 * 主界面底部广告图类
 * </p>
 */

public class AdvView {

    private LinearLayout container;
    private Activity activity;
    private View advView;
    
	/**
	 * Must run after the activity's layout is set, because the container is looked up in it; the
	 * ad view is inflated without a parent and attached only by showAdv.
	 */
	public AdvView(Activity activity) {
		this.activity = activity;
        container = (LinearLayout) activity.findViewById(
				R.id.miniplay_view);
        advView = LayoutInflater.from(activity).inflate(R.layout.adv_view_item, null);
	}
	
	/**
	 * 显示广告图
	 */
	public void showAdv() {
		ImageView adv = (ImageView) advView.findViewById(R.id.adv_image);
		ProgressBar advProgress = (ProgressBar) advView.findViewById(R.id.waiting_bar);
		// 获取广告图信息
		UserDataStore dataStore = new UserDataStore(activity);
		final JSONObject advJson = dataStore.getJsonObject("advjson");
		// With no stored ad, or adbottom equal to 0, the whole container is hidden and nothing is
		// added.
		if (advJson == null) {
			container.setVisibility(View.GONE);
		} else {
			if (dataStore.getInt("adbottom") == 0) {
				container.setVisibility(View.GONE);
			} else {
				// 获取广告图url
				String picUrl = advJson.optString("f_picurl");
				// optString gives an empty string for a missing key, so an ad without f_picurl
				// hides both the image and its progress bar.
				if (picUrl.length() != 0) {
					AppUtils.loadImage(picUrl, adv, advProgress, 0);
				} else {
					adv.setImageResource(R.drawable.no_pic);
					adv.setVisibility(View.GONE);
					advProgress.setVisibility(View.GONE);
				}
				adv.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						// A, F and D each open an in-app screen with the ad's title and f_art_id
						// as aid, A also passing isWeekly false; X opens the gift screen; a code
						// with no branch does nothing.
						if(advJson.optString("f_from").equals("A")) {
							intent.putExtra("title",advJson.optString("f_title"));
							intent.putExtra("aid",advJson.optString("f_art_id"));
							intent.putExtra("isWeekly", false);
							intent.setClass(activity, KnowledgeActivityInfo.class);
							activity.startActivity(intent);
						} else if(advJson.optString("f_from").equals("F")) {
							intent.putExtra("title",advJson.optString("f_title"));
							intent.putExtra("aid",advJson.optString("f_art_id"));
							intent.setClass(activity, ActivityViewInfo.class);
							activity.startActivity(intent);
						} else if(advJson.optString("f_from").equals("D")) {
							intent.putExtra("title",advJson.optString("f_title"));
							intent.putExtra("aid",advJson.optString("f_art_id"));
							intent.setClass(activity, AdvActivity.class);
							activity.startActivity(intent);
						} else if(advJson.optString("f_from").equals("X")) {
							intent.putExtra("adv", "adv");
							intent.setClass(activity, GiftActivity.class);
							activity.startActivity(intent);
						} else if(advJson.optString("f_from").equals("W")) {
					    	String advId = advJson.optString("f_art_id");
							// For W the target address is fetched by id in the background and
							// opened when the task finishes.
							new AdvFetchTask().execute(advId);
						} else if(advJson.optString("f_from").equals("P")) {
							final View dialogView = AppUtils.showConfirmDialog(activity, "软件下载", "是否开始下载应用软件？", false);
							Button btn_confirm = (Button) dialogView.findViewById(R.id.btn_conflrm);
							btn_confirm.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									// The service is started only when it isn't already running;
									// then the DOWNLOAD broadcast carries the ad's f_art_id as id
									// and the dialog closes.
									if (!AppUtils.isServiceRunning(activity, "cn.jaldator.service.DownAppService")) {
										Intent intent = new Intent();
										intent.setClass(activity, DownAppService.class);
										activity.startService(intent);
									}
									Intent intent = new Intent();
									intent.setAction("cn.jaldator.music");
									intent.putExtra("msg", "DOWNLOAD");
									intent.putExtra("id", "" + advJson.optString("f_art_id"));
									activity.sendBroadcast(intent);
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
					}
				});
				// addView throws if advView already has a parent, so each AdvView can show its ad
				// only once.
				container.addView(advView);
			}
		}
		
	}
	
	/**
	 * doInBackground keeps the response in the advInfo field and returns null; onPostExecute reads
	 * the field, so the String result carries nothing.
	 */
	private class AdvFetchTask extends AsyncTask<String, Void, String> {
		private LoadingDialog loadingDialog;
		JSONObject advInfo;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
		}

		/**
		 * Sends params[0] as id to GetAdById; on any caught failure advInfo stays null and
		 * openAdvUrl opens nothing.
		 */
		protected String fetchAdById(String... params) {
			MultipartEntity param = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			ApiClient apiClient = new ApiClient(activity);
			try {
				param.addPart("id", new StringBody(params[0]));
				advInfo = apiClient.post("GetAdById", param);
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
		 * Ignores its argument; the page opens only when the response has an info object with a
		 * non-empty f_url, and the dialog closes in every case.
		 */
		protected void openAdvUrl(String result) {
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			if (advInfo != null) {
				JSONObject info = advInfo.optJSONObject("info");
				if (info == null) return;
				String url = info.optString("f_url");
				if (url.length() == 0) return;
		        Uri uri = Uri.parse(url);
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        activity.startActivity(intent);
			}
			
		}
		
        @Override
        protected void onPreExecute() {
    		loadingDialog = AppUtils.showLoadingDialog(activity);
        }
		
		@Override
		protected String doInBackground(String... params) {
			return fetchAdById(params);
		}

		@Override
		protected void onPostExecute(String result) {
			openAdvUrl(result);
		}
	}
}
