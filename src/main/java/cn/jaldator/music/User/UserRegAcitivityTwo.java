/*
 * Collects a username and a password typed twice, and submits them as a registration that can also
 * carry a phone number and third-party login identifiers received as Intent extras. onLoader reads
 * the extras and wires the agreement link, the tap that hides the keyboard and the send button,
 * which checks input locally before register() starts RegisterTask. RegisterTask posts a UTF-8
 * multipart form to the "register" API on a background thread and keeps the parsed JSON in its own
 * field, which onPostExecute reads instead of its String argument. On error 0 it stores session
 * values in UserDataStore, broadcasts "loginOK" and finishes; otherwise it toasts the server's
 * message.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegAcitivityTwo extends BasicActivity {	
	private EditText usernameView, passwordView, repasswordView;
	private Activity activity;
	/**
	 * Filled from Intent extras in onLoader: phone, openId and qqUnionId are null when their extra
	 * is absent, and openFrom defaults to 0.
	 */
	private String phone;
	private String qqUnionId;
	private String openId;
	private int openFrom;	
	/**
	 * onLoader replaces this with the extra, which is null when absent, so every read checks for
	 * null before comparing with "isGetPassword".
	 */
	private String getPasswordFlag = "";// 找回密码用
	
	@Override
	public int getLayout() {
		return R.layout.user_register_view;
	}
	
	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this);
		topWidget.setTitle("注册");
		topWidget.hideEdit();
		
		// 找回密码用
		if (getPasswordFlag != null && getPasswordFlag.equals("isGetPassword")) {
			topWidget.setTitle("找回密码");
			// Looks the button up through the activity field, so it needs onLoader to have
			// assigned activity first.
			activity.findViewById(R.id.btn_pass).setVisibility(View.GONE);
		}		
		
		return topWidget;
	}	
	
	@Override
	public void onLoader() {
		// Listeners, the task and getTopWidget all reach the screen through this reference, so it
		// must be set before any of them run.
		activity = this;
		
		// 手机号数据传过来
		phone = getIntent().getStringExtra("phone");
		
		openId = getIntent().getStringExtra("openid");
        openFrom = getIntent().getIntExtra("openfrom", 0);
        qqUnionId = getIntent().getStringExtra("qqunionid");  
        
        // 找回密码用
		getPasswordFlag = getIntent().getStringExtra("isGetPassword");
		
		RelativeLayout layout_content = (RelativeLayout)activity.findViewById(R.id.layout_content);

		TextView jaldator_xieyi = (TextView)activity.findViewById(R.id.jaldator_xieyi);
		jaldator_xieyi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, UserAgreement.class));
			}
		});
		layout_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (manager.isActive()) {
					// Tapping the blank content area hides the soft keyboard while an input
					// method is active.
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
		// 输入注册信息
		usernameView = (EditText) activity.findViewById(R.id.edit_username);
		passwordView = (EditText) activity.findViewById(R.id.edit_password);
		repasswordView = (EditText) activity.findViewById(R.id.edit_repassword);
		
		// 注册验证
		Button sendButton = (Button) activity.findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks stop at the first failure, in this order: empty username, empty password,
				// then mismatch; a filled password with an empty confirmation fails on the
				// mismatch check.
				if (usernameView.getText().toString().length() == 0) {
					AppUtils.showToast(activity, "用户名不能为空");
				} else if (passwordView.getText().toString().length() == 0) {
					AppUtils.showToast(activity, "密码不能为空");
				} else if (!passwordView.getText().toString().equals(repasswordView.getText().toString())) {
					AppUtils.showToast(activity, "两次输入密码不同");
				} else {
					register();
				}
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
		
	/**
	 * With no network nothing happens and no message is shown; the empty-string argument is
	 * ignored by submitRegister.
	 */
	public void register() {
		if (AppUtils.isNetworkAvailable(activity)) {
			new RegisterTask().execute("");
		}
	}
	
	/**
	 * The response travels through the field result, set on the background thread; doInBackground
	 * returns submitRegister's value, which is null on every path.
	 */
	private class RegisterTask extends AsyncTask<String, Void, String> {
		private LoadingDialog dialog;
		JSONObject result;
		
		@Override
		protected void onPreExecute() {
			// Shown before the request starts and dismissed at the top of onRegisterResult.
			dialog = AppUtils.showLoadingDialog(activity);
		}
		
		@Override
		protected String doInBackground(String... params) {
			return submitRegister(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			onRegisterResult(result);
		}
		
		protected String submitRegister(String... params) {
        	
			ApiClient apiClient = new ApiClient(activity);
			
			try {
				// A missing phone extra is sent as an empty field rather than left out of the
				// form.
				if (phone == null) {
					phone = "";
				}
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(HTTP.UTF_8));				
				entity.addPart("regname", new StringBody(usernameView.getText().toString(), Charset.forName(HTTP.UTF_8)));
				entity.addPart("phone", new StringBody(phone, Charset.forName(HTTP.UTF_8)));
				entity.addPart("regpwd", new StringBody(passwordView.getText().toString(), Charset.forName(HTTP.UTF_8)));
				entity.addPart("rpwd", new StringBody(repasswordView.getText().toString(), Charset.forName(HTTP.UTF_8)));
				
				UserDataStore userStore = new UserDataStore(activity);
				// Both stored values are sent even when they are 0.
				int province = userStore.getInt("province");
				int city = userStore.getInt("city");
				entity.addPart("province", new StringBody(province+"", Charset.forName(HTTP.UTF_8)));
				entity.addPart("city", new StringBody(city+"", Charset.forName(HTTP.UTF_8)));
				// bdstatus is "2" only when both province and city are non-zero; province 0 with
				// city 5 sends "4".
				if(userStore.getInt("province") != 0 && userStore.getInt("city") != 0){
					entity.addPart("bdstatus", new StringBody("2", Charset.forName(HTTP.UTF_8)));
				}else{
					entity.addPart("bdstatus", new StringBody("4", Charset.forName(HTTP.UTF_8)));
				}
				
				// openfrom and openid are added only when an openid extra arrived, which marks a
				// third-party sign-up.
				if(openId != null){
					entity.addPart("openfrom", new StringBody(openFrom+"", Charset.forName(HTTP.UTF_8)));
					entity.addPart("openid", new StringBody(openId+"", Charset.forName(HTTP.UTF_8)));
				}
				
				// openFrom 0 is also the default for a missing extra, so a passed union id is sent
				// whenever no openfrom extra was given.
				if(openFrom == 0 && qqUnionId != null){
					entity.addPart("qqunionid", new StringBody(qqUnionId+"", Charset.forName(HTTP.UTF_8)));
				}
				
				// Expects the year first, then the month: "2014-05" gives bzyear 2014 and bzmouth
				// 05. Without a stored due date neither is sent.
				String[] ss = userStore.getString("bithdayText").split("-");
				// A stored text without "-" splits into one element and is skipped as well.
				if (ss.length > 1) {
				entity.addPart("bzmouth", new StringBody(ss[1]+"", Charset.forName(HTTP.UTF_8)));
				entity.addPart("bzyear", new StringBody(ss[0]+"", Charset.forName(HTTP.UTF_8)));
				}
				String userId = userStore.getString("userId");
				// The stored userId value is sent under the field name token.
				entity.addPart("token", new StringBody(userId, Charset.forName(HTTP.UTF_8)));
				// If any of the caught exceptions is thrown, result stays null and
				// onRegisterResult treats it as no response.
				result = apiClient.post("register", entity);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		
		protected void onRegisterResult(String result) {
			// Dismissed before any check so the dialog closes on every path, including a failed
			// request.
			AppUtils.dismissLoadingDialog(activity, dialog);
			
			// 请求失败时没有返回数据
			if (this.result == null) {
				return;
			}
			
			try {
				// getInt throws JSONException when error is absent; the catch below only prints
				// the trace, so the user sees nothing.
				int error = this.result.getInt("error");
				
				if (error == 0) {
					UserDataStore userStore = new UserDataStore(activity);
					// putString takes the value first and the key second. optString stores "" for a
					// missing key.
					userStore.putString(this.result.optString("sid"), "sid");
					userStore.putString(this.result.optString("uid"), "uid");
					userStore.putString(this.result.optString("code"), "code");
					userStore.putString(this.result.optString("btime"), "btime");
					// The username is taken from the input field, not from the response.
					userStore.putString(usernameView.getText().toString(), "uname");
					
					// 登陆成功发广播
					Intent intent = new Intent();
					intent.setAction("cn.jaldator.music");
					intent.putExtra("msg", "loginOK");
					// The broadcast is sent before finish() so listeners learn of the login while
					// this screen closes.
					activity.sendBroadcast(intent);
					activity.finish();
				} else {
					AppUtils.showToast(activity, this.result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
}
