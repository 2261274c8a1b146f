/*
 * Runs a feedback form that collects an email address and a message and posts them to the server.
 * onCreate creates the ApiClient, forces the soft keyboard visible and finds the two text fields.
 * The TopBar post button calls submitFeedback. It checks connectivity, the email format and
 * non-empty content, then starts FeedbackTask. That task URL-encodes both fields into a Suggest
 * request and shows the server's fk text in a dialog whose OK button finishes the activity.
 */
package cn.jaldator.music.More;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopBar;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SettingActivityFanKui extends BasicActivity implements TopBar.TopBarListener {

	private FeedbackTask feedbackTask;
	
	private EditText emailText;
	private EditText contentText;
	
	/**
	 * Written by sendFeedback on the worker thread and read in showFeedbackResult after the task
	 * completes.
	 */
	private String response;
	private ApiClient httpClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		httpClient = new ApiClient(thisActivity);

		// ALWAYS_VISIBLE shows the soft keyboard whenever this window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// No setContentView appears in this class, so these ids resolve only against a layout set
		// up by super.onCreate.
		emailText   = (EditText) thisActivity.findViewById(R.id.email_text);
		contentText = (EditText) thisActivity.findViewById(R.id.fankui_text);
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.setting_fankui;
	}

	@Override
	public TopWidget getTopWidget() {

		TopBar topBar = new TopBar(thisActivity);
		topBar.setTitle("意见与反馈");
		// Registering this activity routes the bar's post button to onPostClick and its back
		// button to onBackClick.
		topBar.setListener(this);

		return topWidget;
	}

	@Override
	public void onDestroy() {
		if (feedbackTask != null) {
			feedbackTask.cancel(true);
			AppUtils.dismissLoadingDialog(thisActivity, feedbackTask.dialog);
		}
		super.onDestroy();
	}

	@Override
	public void onLoader() {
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

	/**
	 * The checks run in a fixed order: connectivity, then email, then content. Only the first
	 * failing check shows its message, and the task starts only when all three pass.
	 */
	public void submitFeedback() {
		if (isNetworkAvailable(thisActivity)) {
			
			// 验证邮箱格式
			Pattern emailPattern = Pattern.compile("^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$"); 
			Matcher emailMatcher = emailPattern.matcher(emailText.getText().toString());
			if (emailMatcher.matches() == false) {
				new AlertDialog.Builder(thisActivity)
				.setTitle(thisActivity.getResources().getText(R.string.app_name)) 
				.setMessage("请输入正确的邮箱地址")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface alertDialog, int which) {
								alertDialog.cancel();
							}
						}).show();
			}else{
				// 验证内容是否为空
				if(contentText.getText().length() == 0)
				{
					new AlertDialog.Builder(thisActivity)
					.setTitle(thisActivity.getResources().getText(R.string.app_name)) 
					.setMessage("反馈不能为空")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface alertDialog, int which) {
									alertDialog.cancel();
								}
							}).show();
				}else{
					// 提交反馈
					feedbackTask = new FeedbackTask();
					feedbackTask.execute(new String[]{""});
				}
				
			}
		} else {
			AppUtils.showNetworkError(thisActivity, false);
		}
	}
	
	private class FeedbackTask extends AsyncTask<Object, Object, Object> {

		private LoadingDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return sendFeedback((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showFeedbackResult((String) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(thisActivity, dialog);
		}

		protected String sendFeedback(String... params) {
			// The one-argument encode uses the platform default charset, and spaces become plus
			// signs, so "a b" is sent as "a+b".
			String postStr = "&mail=" + java.net.URLEncoder.encode(emailText.getText().toString()) + "&content=" + java.net.URLEncoder.encode(contentText.getText().toString()) + "&from=2";
			response = requestData("Suggest", postStr);
			return null;
		}

		protected void showFeedbackResult(String result) {
			
			AppUtils.dismissLoadingDialog(thisActivity, dialog);
			
			// response is null when requestData caught an exception; otherwise the server's text
			// is shown as it stands.
			if (response == null) {
				AppUtils.showNetworkError(thisActivity, false);
				return;
			}
			
			//返回结果提示
			new AlertDialog.Builder(thisActivity)
			.setTitle(thisActivity.getResources().getText(R.string.app_name)) 
			.setMessage(response)
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface alertDialog, int which) {
							alertDialog.cancel();
							// The activity is closed only after the user dismisses the result
							// dialog.
							finish();
						}
					}).show();

		}
	}

	public String requestData(String method, String param) {
		String response = null;

		try {
			httpClient.request(method, param);

			// Returns the fk field of the reply to the request just sent, not the whole response
			// body.
			response = httpClient.getString("fk");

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
		// No active network, or one that is not connected, makes submitFeedback show the network
		// error instead of validating.
		return ni != null && ni.isConnected();
	}
	
	@Override  
	public void onResume() {  
	    super.onResume();     
	    StatService.onResume(thisActivity);
	}
	 @Override  
	public void onPause() {  
	       super.onPause();  
	       StatService.onPause(thisActivity);
	}

	@Override
	public void onPostClick() {
		// The post button reruns every check, so tapping it again while a task is running starts
		// another request.
		submitFeedback();	
	}

	@Override
	public void onBackClick() {
		finish();	
	}
}
