/*
 * Runs the phone step of registration or, when the isGetPassword extra equals "isGetPassword", of
 * password recovery. With an openid extra, onLoader forwards straight to UserRegAcitivityTwo;
 * otherwise initView builds the phone form. The code button chains CheckRegisteredTask and
 * SendSmsTask: the number must be unregistered for sign-up or registered for recovery, and a
 * successful send starts a 120-second CountdownTask on a Timer that relabels the button each
 * second and re-enables it through handler. The next button runs PhoneValidateTask, which opens
 * UserChangePassword in recovery or UserRegAcitivityTwo otherwise, and the three social buttons
 * hand off to UserLoginActivity.
 */
package cn.jaldator.music.User;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册类
 * */
@SuppressLint("HandlerLeak")
public class UserRegActivity extends BasicActivity {
	private EditText phoneView, codeView;
	private Button codeButton;
	private Activity activity;
	/**
	 * Seconds left before the code button is enabled again; set to 120 in onSmsSent, decremented
	 * on the Timer thread and read on the UI thread.
	 */
	public int countdown;
	/**
	 * Assigned by both getTopWidget and initView; onLoader and onDestroy use whichever instance
	 * was assigned last.
	 */
	private TopWidget topWidget;
	/**
	 * Created anew for each successful SMS send and cancelled by CountdownTask when countdown
	 * reaches 0, or in onDestroy.
	 */
	private Timer timer;
	private String openId;
	private String qqUnionId;
	private int openFrom;
	/**
	 * onLoader overwrites this with the extra, which is null when absent, so each comparison
	 * checks for null first.
	 */
	private String getPasswordFlag = "";// 找回密码用
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a countdown that is still running so no further ticks reach codeButton.
		if (timer != null) {
			timer.cancel();
		}
		// Any exception from unregisterReceiver, such as for a receiver that was never registered,
		// is ignored.
		if (topWidget.receiver != null) {
			try {
				unregisterReceiver(topWidget.receiver);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Sets user_phone_view as the content view and builds a separate TopWidget with the same title
	 * and hidden parts as getTopWidget.
	 */
	public void initView(){
		setContentView(R.layout.user_phone_view);
		topWidget = new TopWidget(this);
		topWidget.hideEdit();
		topWidget.hideRightLayout();
		topWidget.setTitle("注册");

		View weiboConnect = activity.findViewById(R.id.btn_login_sina);
		View qqConnect = activity.findViewById(R.id.btn_login_qq);
		View weixinConnect = activity.findViewById(R.id.btn_login_weixin);
	
		// Each social button opens UserLoginActivity with a single extra keyed SA, QQ or WX, then
		// closes this screen.
		weiboConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, UserLoginActivity.class);
				intent.putExtra("SA", "xx");
				startActivity(intent);
				activity.finish();
			}
		});
		
		qqConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, UserLoginActivity.class);
				intent.putExtra("QQ", "xx");
				startActivity(intent);
				activity.finish();
			}
		});

		weixinConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, UserLoginActivity.class);
				intent.putExtra("WX", "xx");
				startActivity(intent);
				activity.finish();
			}
		});
		
		// 获取帐号数据
		if (phoneView != null) {
			// When the fields are already bound, the typed phone and code are copied onto the
			// freshly looked-up views so input survives the new content view.
			String phone = phoneView.getText().toString();
			String code = codeView.getText().toString();
			
			phoneView = (EditText)activity.findViewById(R.id.edit_phone);
			codeView = (EditText)activity.findViewById(R.id.edit_code);
			
			phoneView.setText(phone);
			codeView.setText(code);
		} else {
			phoneView = (EditText) activity.findViewById(R.id.edit_phone);
			codeView = (EditText) activity.findViewById(R.id.edit_code);
		}
		codeButton = (Button) activity.findViewById(R.id.btn_code);
		Button nextButton = (Button) activity.findViewById(R.id.btn_next);
		Button passButton = (Button) activity.findViewById(R.id.btn_pass);
		
		codeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Only the length is checked: any 10 or more characters pass, while a 9-digit
				// entry is rejected.
				if (phoneView.getText().length() < 10) {
					AppUtils.showToast(activity, "请先输入正确的手机号码！");
				} else {
					// Stays disabled until a failure path or the end of the countdown enables it,
					// so repeated taps cannot start parallel checks.
					codeButton.setEnabled(false);
					new CheckRegisteredTask().execute("");
				}
			}
		});
		
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phoneView.getText().toString().length() == 0) {
					AppUtils.showToast(activity, "手机号码不能为空");
				} else if (codeView.getText().toString().length() == 0) {
					AppUtils.showToast(activity, "验证码不能为空");
				} else {
					new PhoneValidateTask().execute("");
				}
			}
		});
		
		passButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips SMS verification and passes the phone exactly as typed, which may be
				// empty.
				Intent intent = new Intent(UserRegActivity.this, UserRegAcitivityTwo.class);
				intent.putExtra("phone", phoneView.getText().toString());
				startActivity(intent);
				activity.finish();
			}
		});		
		
		
	}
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
		topWidget = new TopWidget(this);
		topWidget.hideEdit();
		topWidget.hideRightLayout();
		topWidget.setTitle("注册");
		return topWidget;
	}
	
	@Override
	public void onLoader() {
		activity = this;
		
        openId = getIntent().getStringExtra("openid");
        openFrom = getIntent().getIntExtra("openfrom", 0);
        getPasswordFlag = getIntent().getStringExtra("isGetPassword");
        qqUnionId = getIntent().getStringExtra("qqunionid");

		// A third-party sign-up skips the phone form; qqunionid is forwarded only when openFrom is
		// 0.
		if(openId != null){
			Intent intent = new Intent(this, UserRegAcitivityTwo.class);
			intent.putExtra("openid", openId);
			intent.putExtra("openfrom", openFrom);
			if(openFrom==0){
				intent.putExtra("qqunionid", qqUnionId);
			}
			startActivity(intent);
			activity.finish();
		}else{
			initView();
		}
		
		// 找回密码用
		if (getPasswordFlag != null && getPasswordFlag.equals("isGetPassword")) {
			// In recovery mode the title changes and the skip button is hidden, so only verified
			// numbers go on.
			topWidget.setTitle("找回密码");
			activity.findViewById(R.id.btn_pass).setVisibility(View.GONE);
		}
		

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
	 * Posts the phone and the typed code to PhoneValidate; like the other tasks it returns null
	 * and passes the response through its result field.
	 */
	private class PhoneValidateTask extends AsyncTask<String, Void, String> {
		private LoadingDialog dialog;
		JSONObject result;
		
		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(activity);
		}
		
		@Override
		protected String doInBackground(String... params) {
			return validateCode(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			onCodeValidated(result);
		}
		
		protected String validateCode(String... params) {
			ApiClient apiClient = new ApiClient(activity);
			
			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(HTTP.UTF_8));				
				entity.addPart("phone", new StringBody(phoneView.getText().toString(), Charset.forName(HTTP.UTF_8)));
				entity.addPart("code", new StringBody(codeView.getText().toString(), Charset.forName(HTTP.UTF_8)));
				
				result = apiClient.post("PhoneValidate", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		
		protected void onCodeValidated(String result) {
			AppUtils.dismissLoadingDialog(activity, dialog);

	        if (this.result != null) {
		        // optInt gives 0 when error is absent, so a response without that key takes the
		        // success branch.
		        int error = this.result.optInt("error");
	
		        if (error == 0) {
		        	if (getPasswordFlag != null && getPasswordFlag.equals("isGetPassword")) {
		        		Intent intent = new Intent(activity, UserChangePassword.class);
		        		intent.putExtra("phone", phoneView.getText().toString());
		        		activity.startActivity(intent);
		        		activity.finish();		        		
		        	} else {
		        		Intent intent = new Intent(UserRegActivity.this, UserRegAcitivityTwo.class);
				        intent.putExtra("phone", phoneView.getText().toString());
				    	// onLoader leaves this screen whenever openId is set, so a null openid is
				    	// forwarded here, along with openFrom as received (0 by default).
				    	intent.putExtra("openid", openId);
				    	intent.putExtra("openfrom", openFrom);
				    	if(openFrom==0){
							intent.putExtra("qqunionid", qqUnionId);
						}
		        		startActivity(intent);
		        		activity.finish();
		        	}
		        } else {
					AppUtils.showToast(activity, this.result.optString("msg"));
		        }
	        }
		}
		
	}
	
	/**
	 * Runs every 1000 ms on the Timer thread, starting at once: from 120 the first tick shows 119
	 * and the tick at 119 s shows 0. The tick at 120 s finds 0, cancels the timer and sends
	 * message 0 to handler.
	 */
	public class CountdownTask extends TimerTask {
		@Override
		public void run() {
			if (countdown != 0) {
				countdown--;
				runOnUiThread(new Runnable() {
					public void run() {
						codeButton.setText("重发短信（" + countdown + "秒后）");
					}
				});
			} else {
				timer.cancel();
				handler.sendEmptyMessage(0);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				codeButton.setEnabled(true);
			}
			
			codeButton.setText("免费获取短信验证码");
		}
	};
	
	/**
	 * Started only from onCheckResult once the number's registration state fits the current mode.
	 */
	private class SendSmsTask extends AsyncTask<String, Void, String> {
		
		private JSONObject result;
		private LoadingDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(activity);
		}
		
		@Override
		protected String doInBackground(String... params) {
			return sendSms(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			onSmsSent(result);
		}
		
		protected String sendSms(String... params) {	
			ApiClient apiClient = new ApiClient(activity);

			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(HTTP.UTF_8));				
				entity.addPart("phone", new StringBody(phoneView.getText().toString(), Charset.forName(HTTP.UTF_8)));

				result = apiClient.post("PhoneSendSms", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
		
		protected void onSmsSent(String result) {
			AppUtils.dismissLoadingDialog(activity, dialog);
			
			// 请求失败时没有返回数据
			if (this.result == null) {
				// Enables the button again so the user can retry after a request that returned
				// nothing.
				codeButton.setEnabled(true);
				return;
			}
			
			int error = this.result.optInt("error");
					
			if (error == 0) {
				// Timer(true) runs its ticks on a daemon thread, and the first tick runs with no
				// delay.
				countdown = 120;
				timer = new Timer(true);
				// Each successful send creates a new Timer and replaces the reference held in
				// timer.
				timer.schedule(new CountdownTask(), 0, 1000);
			} else {
				AppUtils.showToast(activity, this.result.optString("msg"));
				codeButton.setEnabled(true);
			}
		}
	}
	
	// 判断用户名是否存在
	private class CheckRegisteredTask extends AsyncTask<String, Void, String> {
		private LoadingDialog dialog;
		JSONObject result;
		
		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(activity);
		}
		
		@Override
		protected String doInBackground(String... params) {
			return checkRegistered(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			onCheckResult(result);
		}
		
		/**
		 * Posts only the phone to IsRegByPhone to learn whether an account already uses it.
		 */
		protected String checkRegistered(String... params) {
			ApiClient apiClient = new ApiClient(activity);

			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(HTTP.UTF_8));				
				entity.addPart("phone", new StringBody(phoneView.getText().toString(), Charset.forName(HTTP.UTF_8)));
				
				result = apiClient.post("IsRegByPhone", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		
		protected void onCheckResult(String result) {
			AppUtils.dismissLoadingDialog(activity, dialog);

			// 请求失败时没有返回数据
			if (this.result == null) {
				codeButton.setEnabled(true);
				return;
			}

			try {
				int error = this.result.getInt("error");
		
				// Error 0 is handled as an existing account and 1 as a free number: recovery needs
				// 0 to send the SMS, sign-up needs 1. Any other code shows the server's message
				// and enables the button.
				if (error == 0) {
					if (getPasswordFlag != null && getPasswordFlag.equals("isGetPassword")) {
						new SendSmsTask().execute("");
					} else {
						AppUtils.showToast(activity, "抱歉！该用户已存在。");
						codeButton.setEnabled(true);
				 	}
				} else if (error == 1){
					if (getPasswordFlag != null && getPasswordFlag.equals("isGetPassword")) {
						AppUtils.showToast(activity, "该用户没有注册!");
						codeButton.setEnabled(true);
					} else {
						new SendSmsTask().execute("");
					}
				} else {
					AppUtils.showToast(activity, this.result.getString("msg"));
					codeButton.setEnabled(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

}
