/*
 * A password screen that works in one of two modes. With a "phone" extra the old-password field is
 * hidden, and the send button posts ResetPassword with that phone and both new entries. Without
 * it, the button posts EditPassword with the stored session fields (uid, sid, code, btime) and all
 * three entries. For a logged-in user, onCreate also queries CheckPwds, which may hide the
 * old-password field. Each task writes its JSON reply to its own response field in the background
 * and reads it in onPostExecute on the UI thread.
 */
package cn.jaldator.music.User;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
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

public class UserChangePassword extends BasicActivity{
	private EditText oldPassword;
	private EditText newPassword;
	private EditText rePassword;
	private String reGetPasswordFlag = "";
	private String telNumber = "";
	private String phone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reGetPasswordFlag = getIntent().getStringExtra("reGetPassword");
		telNumber = getIntent().getStringExtra("telNum");
		oldPassword = (EditText)thisActivity.findViewById(R.id.edit_password);
		newPassword = (EditText)thisActivity.findViewById(R.id.edit_newpassword);
		rePassword = (EditText)thisActivity.findViewById(R.id.edit_repassword);
		Button sendButton = (Button)thisActivity.findViewById(R.id.btn_send);
		// The "reGetPassword" extra only hides the old-password field. It does not choose the
		// task, so unless "phone" is also set, the button still runs EditPasswordTask.
		if(reGetPasswordFlag!= null && reGetPasswordFlag.equals("reGetPassword"))  {
			oldPassword.setVisibility(View.GONE);
		}
		//重置密码
		phone = getIntent().getStringExtra("phone");
		// A non-null "phone" extra both hides the old-password field and, in the click handler
		// below, switches the request to ResetPasswordTask.
		if(phone!=null)
			oldPassword.setVisibility(View.GONE);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network the click does nothing and gives no message.
				if(AppUtils.isNetworkAvailable(thisActivity)) {
					if(phone != null){
						new ResetPasswordTask().execute("");
					}else{
						// The old-password text is sent here even when its field was hidden by one
						// of the checks above.
						new EditPasswordTask().execute("");
					}
			}
		  }
		});
		// The check runs only for logged-in users. Its reply arrives after the screen is shown, so
		// the old-password field can disappear a moment after display.
		if(AppUtils.isLoggedIn(thisActivity)) {
			new CheckPasswordTask().execute("");
		}
	}
	
	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("修改密码");
		return topWidget;
	}

	@Override
	public int getLayout() {
		return R.layout.user_repassword_view;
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
	public void onDestroy() {
		// Whenever this screen closes, bindChanged is set on the live binding screen, if there is
		// one, whether or not a password was changed.
		if(UserBindThreeActivity.instance != null) {
			UserBindThreeActivity.instance.bindChanged = true;
		}
		super.onDestroy();
	}
	
	/**
	 * 重置密码
	 */
	private class ResetPasswordTask extends AsyncTask<String, Integer, String> {
		/**
		 * Stays null when the request throws, and handleResult treats null as failure.
		 */
		JSONObject response;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			return request(params);
		}
		
		/**
		 * Posts the phone and both new-password entries to ResetPassword. Any network or JSON
		 * failure is only logged and leaves response null, which handleResult reports to the user
		 * with a toast.
		 */
		protected String request(String... params) {
			ApiClient apiClient = new ApiClient(thisActivity);
			try {
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
				// The phone is non-null here, because this task is started only when the "phone"
				// extra was present.
				multipartEntity.addPart("phone", new StringBody(phone.toString(), Charset.forName("UTF-8")));
				multipartEntity.addPart("inputpwd", new StringBody(newPassword.getText().toString(), Charset.forName("UTF-8")));
				multipartEntity.addPart("rinputpwd", new StringBody(rePassword.getText().toString(), Charset.forName("UTF-8")));
				response = apiClient.post("ResetPassword", multipartEntity);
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
		protected void onPostExecute(String result) {
			handleResult(result);
		}
		protected void handleResult(String result) {
			if (response == null) {
				AppUtils.showToast(thisActivity, "密码重置失败，请稍后重试！");
				return;
			}
			// optInt yields 0 when "error" is absent, so a reply without that key is treated as a
			// success and closes the screen.
			if (response.optInt("error") == 0) {
				AppUtils.showToast(thisActivity, "密码重置成功！");
				thisActivity.finish();
			} else {
				// Any non-zero error shows the server's "msg" text, and the screen stays open so
				// the user can retry.
				AppUtils.showToast(thisActivity, response.optString("msg"));
			}
		}
	}
	
	
	/**
	 * 修改密码
	 */
	private class EditPasswordTask extends AsyncTask<String, Integer, String> {
		JSONObject response;
		/**
		 * Shown in onPreExecute and hidden again in onPostExecute, so it covers the whole request.
		 */
		LinearLayout waitLayout;

		@Override
		protected void onPreExecute() {
			waitLayout = (LinearLayout) thisActivity.findViewById(R.id.waitting_layout);
			waitLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			return request(params);
		}
		
		/**
		 * The same session fields that are read here are written back in handleResult after a
		 * success.
		 */
		protected String request(String... params) {
			ApiClient apiClient = new ApiClient(thisActivity);
			try {
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore userData = new UserDataStore(thisActivity);
				String uid = userData.getString("uid");
				String sid = userData.getString("sid");
				String code = userData.getString("code");
				String btime = userData.getString("btime");
				multipartEntity.addPart("userid", new StringBody(uid, Charset.forName("UTF-8")));
				multipartEntity.addPart("sid", new StringBody(sid, Charset.forName("UTF-8")));
				multipartEntity.addPart("code", new StringBody(code, Charset.forName("UTF-8")));
				multipartEntity.addPart("btime", new StringBody(btime, Charset.forName("UTF-8")));
				multipartEntity.addPart("oldpwd", new StringBody(oldPassword.getText().toString(), Charset.forName("UTF-8")));
				multipartEntity.addPart("inputpwd", new StringBody(newPassword.getText().toString(), Charset.forName("UTF-8")));
				multipartEntity.addPart("rinputpwd", new StringBody(rePassword.getText().toString(), Charset.forName("UTF-8")));
				response = apiClient.post("EditPassword", multipartEntity);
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
		protected void onPostExecute(String result) {
			waitLayout.setVisibility(View.GONE);
			handleResult(result);
		}
		protected void handleResult(String result) {
			if (response == null) {
				AppUtils.showToast(thisActivity, "密码修改失败，请稍后重试！");
				return;
			}
			try {
				// Unlike the reset task, getInt throws when "error" is missing. The catch below
				// only logs it, so no toast appears and the screen stays open.
				if (response.getInt("error") == 0) {
					//修改密码后如果有第三方绑定，则取消绑定
					if(UserBindThreeActivity.instance!= null)
						UserBindThreeActivity.instance.unbindAccount(UserBindThreeActivity.instance.openFrom);
					UserDataStore userData = new UserDataStore(thisActivity);
					// Each call passes the reply value first and the key second, under the keys
					// that request reads. A field missing from the reply is stored as an empty
					// string.
					userData.putString(response.optString("sid"), "sid");
					userData.putString(response.optString("uid"), "uid");
					userData.putString(response.optString("code"), "code");
					userData.putString(response.optString("btime"), "btime");
					thisActivity.finish();
				}else{
					AppUtils.showToast(thisActivity, response.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 查询密码
	 */
	private class CheckPasswordTask extends AsyncTask<String, Integer, String> {
		JSONObject response;
		/**
		 * Opened in onPreExecute and dismissed in onPostExecute before the reply is handled.
		 */
		LoadingDialog loadingDialog; 
		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected String doInBackground(String... params) {
			return request(params);
		}
		
		protected String request(String... params) {
			ApiClient apiClient = new ApiClient(thisActivity);
			try {
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore userData = new UserDataStore(thisActivity);
				String uid = userData.getString("uid");
				String sid = userData.getString("sid");
				String code = userData.getString("code");
				String btime = userData.getString("btime");
				multipartEntity.addPart("userid", new StringBody(uid, Charset.forName("UTF-8")));
				multipartEntity.addPart("sid", new StringBody(sid, Charset.forName("UTF-8")));
				multipartEntity.addPart("code", new StringBody(code, Charset.forName("UTF-8")));
				multipartEntity.addPart("btime", new StringBody(btime, Charset.forName("UTF-8")));
				multipartEntity.addPart("sid", new StringBody(userData.getString("sid"), Charset.forName("UTF-8")));
				response = apiClient.post("CheckPwds", multipartEntity);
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
		protected void onPostExecute(String result) {
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
			handleResult(result);
		}
		protected void handleResult(String result) {
			// A failed request is ignored silently: no toast, and the old-password field stays
			// visible.
			if(response != null) {
				if (response.optInt("error") == 0) {
					// The old-password field is hidden only when the server reports setpasswd
					// equal to 1.
					if(response.optInt("setpasswd") == 1) {
						oldPassword.setVisibility(View.GONE);
					}
				}else{
					AppUtils.showToast(thisActivity, response.optString("msg"));
				}
			}
			
		}
	}
}
