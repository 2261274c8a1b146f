/*
 * Binds an identity from an open login to an existing account. The user enters a username and a
 * password of at least six characters. onCreate reads the openid, openfrom and qqunionid extras
 * and wires the password-recovery link, the login button and keyboard hiding. Then it registers
 * FinishReceiver, which onDestroy removes again. The login button runs BindAccountTask, which
 * posts the credentials, the stored token and the open identity to "BindAccount". On success the
 * task saves the session values and refreshes UserIndexFragment. It then resumes
 * UserLoginActivity's pending target, broadcasts loginOK and finishes.
 */
package cn.jaldator.music.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;
import cn.jaldator.music.index.UserIndexFragment;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBindActivity extends BasicActivity{
	private String openId;
	private String qqUnionId;
	/**
	 * Defaults to 0 when the extra is missing, and 0 selects the branch in BindAccountTask that
	 * also sends qqunionid.
	 */
	private int openFrom;
	private EditText usernameField, passwordField;
	private FinishReceiver receiver;

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget top = new TopWidget(thisActivity);
		top.hideRightLayout();
		top.hideEdit();
		top.setTitle("用户绑定");
		
		return top;
	}

	@Override
	public int getLayout() {
		return R.layout.user_bind;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openId = getIntent().getStringExtra("openid");
		openFrom = getIntent().getIntExtra("openfrom", 0);
		qqUnionId = getIntent().getStringExtra("qqunionid");
		usernameField = (EditText) thisActivity.findViewById(R.id.edit_username);
		passwordField = (EditText) thisActivity.findViewById(R.id.edit_password);
		TextView tv_backPwd = (TextView) thisActivity.findViewById(R.id.textView_back_password);
		tv_backPwd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("isGetPassword", "isGetPassword");
				intent.setClass(thisActivity, UserRegActivity.class);
				thisActivity.startActivity(intent);
			}
			
		});
		
		final Button login = (Button)thisActivity.findViewById(R.id.btn_login);
		RelativeLayout content = (RelativeLayout)thisActivity.findViewById(R.id.layout_content);
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order and only the first failure shows a toast. For example,
				// an empty username with password "abc" reports only the empty username. A
				// username with "abc" reports the short password.
				if(usernameField.getText().length() == 0){
					AppUtils.showToast(thisActivity, "用户名不能为空");
				} else if(passwordField.getText().length() == 0){
					AppUtils.showToast(thisActivity, "密码不能为空");
				} else if(passwordField.getText().length() < 6){
					AppUtils.showToast(thisActivity, "密码长度低于6位");
				} else {
					// When the network is unavailable the tap does nothing and shows no message.
					if(AppUtils.isNetworkAvailable(thisActivity) == true){
						new BindAccountTask().execute("");
					}
				}
			}
		});
		
		content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// hide the soft keyboard when tapping outside the inputs
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isActive()){
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
		// Paired with stopListeningLoginBroadcast in onDestroy, so the receiver lives only as long
		// as this screen.
		listenForLoginBroadcast();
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
	 * Registered in onCreate and unregistered in onDestroy. The receiver finishes this screen when
	 * a "cn.jaldator.bbsclient" broadcast carries msg "region".
	 */
	public void listenForLoginBroadcast(){
		receiver = new FinishReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.jaldator.bbsclient");
		thisActivity.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopListeningLoginBroadcast();
	}
	
	public void stopListeningLoginBroadcast(){
		if(receiver != null){
			thisActivity.unregisterReceiver(receiver);
		}
	}
	
	class FinishReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getExtras().getString("msg");
			
			if(msg.equals("region")){
				thisActivity.finish();
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume and onPause are called in pairs so Baidu statistics can time each
		// visit to this page.
		StatService.onResume(thisActivity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(thisActivity);
	}
	
	private class BindAccountTask extends AsyncTask<String, String, String>{
		/**
		 * Stays null when the request throws. onPostExecute treats that as a silent failure.
		 */
		JSONObject result;
		LinearLayout waitingLayout;

		@Override
		protected String doInBackground(String... arg0) {
			ApiClient api = new ApiClient(thisActivity);
			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// Username and password are taken from the fields as they are when the task runs,
				// not as they were when the button was pressed.
				entity.addPart("useremail", new StringBody(usernameField.getText().toString(), Charset.forName("UTF-8")));
				entity.addPart("userpwd", new StringBody(passwordField.getText().toString(), Charset.forName("UTF-8")));
				UserDataStore ds = new UserDataStore(thisActivity);
				// The "userId" value from UserDataStore is sent under the part name "token".
				String userToken = ds.getString("userId");
				entity.addPart("token", new StringBody(userToken));
				entity.addPart("openfrom", new StringBody(openFrom + "", Charset.forName("UTF-8")));
				entity.addPart("openid", new StringBody(openId + "", Charset.forName("UTF-8")));
				
				// Only openFrom 0 adds qqunionid and the fixed qqbind value "unionid".
				if(openFrom == 0){
					entity.addPart("qqunionid", new StringBody(qqUnionId + "", Charset.forName("UTF-8")));
					entity.addPart("qqbind", new StringBody("unionid", Charset.forName("UTF-8")));
				}
				
				result = api.post("BindAccount", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			// Shown before the request and hidden first thing in onPostExecute, so every outcome
			// hides it again.
			waitingLayout = (LinearLayout) thisActivity.findViewById(R.id.waitting_layout);
			waitingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String r) {
			waitingLayout.setVisibility(View.GONE);
			// A failed request just returns here, with the waiting layout already hidden and no
			// toast.
			if(result == null){
				return;
			}
			try {
				// optInt yields 0 when "error" is absent, so a reply without that key counts as
				// success.
				if(result.optInt("error") == 0){
					UserDataStore ds = new UserDataStore(thisActivity);
					// putString takes the value first and the key second, as the "uname" line
					// below shows.
					ds.putString(result.optString("sid"), "sid");
					ds.putString(result.optString("uid"), "uid");
					ds.putString(result.optString("code"), "code");
					ds.putString(result.optString("btime"), "btime");
					ds.putString(usernameField.getText().toString(), "uname");
					if(UserIndexFragment.instance != null){
						UserIndexFragment.instance.loadData();
					}
					// Resolves the screen UserLoginActivity was opened for by its class name. If
					// that class is not found the error is only logged, and the broadcast and
					// finish still run.
					if(UserLoginActivity.current != null && UserLoginActivity.current.targetActivityName != null){
						try {
							UserLoginActivity.current.startNextActivity(Class.forName(UserLoginActivity.current.targetActivityName));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
					
					// Other receivers listening for action "cn.jaldator.music" learn of the login
					// through msg "loginOK".
					Intent intent = new Intent();
					intent.setAction("cn.jaldator.music");
					intent.putExtra("msg", "loginOK");
					thisActivity.sendBroadcast(intent);
					
					thisActivity.finish();
				} else {
					// getString throws when "msg" is missing. The catch below only logs it, so the
					// user sees no message.
					AppUtils.showToast(thisActivity, result.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
