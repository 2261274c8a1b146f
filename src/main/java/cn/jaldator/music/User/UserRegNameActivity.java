/*
 * Collects a new nickname when a social-login registration needs one, then resends the
 * registration. onLoader reads the login identifiers from the launching intent, binds the send
 * button and shows a toast saying the nickname is already taken. Each click starts a RegisterTask.
 * The task builds a multipart form from the intent values, stored preferences and the nickname
 * box, posts it to "OpenAutoLogin" in the background and keeps the JSON reply in its result field.
 * Back on the UI thread it reads that field. Error 0 saves the session values, broadcasts
 * "loginOK" and finishes the activity, and error 2 asks for another name.
 */
package cn.jaldator.music.User;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegNameActivity extends BasicActivity {

	private EditText userNameEdit;
	private Button sendButton;
	
	/**
	 * Login source read from the "openfrom" extra, defaulting to 3. A value of 2 adds a wxunionid
	 * part to the form and 0 adds a qqunionid part.
	 */
	private int openFrom;
	private String openId;
	private String wxUnionId;
	private String qqUnionId;
	private String regName;
	private String profileImage;

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public int getLayout() {
		return R.layout.activity_user_reg_name;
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
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onLoader() {
		// Missing string extras leave these fields null. The form builders prefix each one with
		// "", so a null value is sent as the text "null" instead of throwing.
		this.openId = this.getIntent().getStringExtra("openid");
		this.openFrom = this.getIntent().getIntExtra("openfrom", 3);
		this.wxUnionId = this.getIntent().getStringExtra("wxunionid");
		this.regName = this.getIntent().getStringExtra("regname");
		this.profileImage = this.getIntent().getStringExtra("profileImage");
		this.qqUnionId = this.getIntent().getStringExtra("qqunionid");
		
		this.userNameEdit = (EditText)this.thisActivity.findViewById(R.id.edit_username);
		
		this.sendButton = (Button)this.thisActivity.findViewById(R.id.btn_send);
		this.sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A new task is created on every click because an AsyncTask instance can be
				// executed only once. The empty-string argument is passed on but never read by
				// submitRegister.
				RegisterTask task = new RegisterTask();
				task.execute("");
			}
		});
		
		// Runs every time onLoader is called, so the prompt appears as soon as the screen loads.
		AppUtils.showToast(this.thisActivity, "您的账户昵称已经被占用，请填写新的昵称");
	}
	
	private class RegisterTask extends AsyncTask<String, Void, String> {

		private LoadingDialog progressDialog;
		
		/**
		 * Written by submitRegister on the background thread and read by onRegisterResult on the
		 * UI thread. The String that doInBackground returns is always null, so this field is the
		 * only path the reply takes.
		 */
		JSONObject result;
		
		@Override
		protected String doInBackground(String... params) {
			return	this.submitRegister(params);
		}

		@Override
		protected void onPostExecute(String result) {
			this.onRegisterResult(result);
		}

		@Override
		protected void onPreExecute() {
			// The dialog opened here is closed as the first step of onRegisterResult, so it closes
			// whatever the outcome.
			this.progressDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		protected String submitRegister(String... params) {
			ApiClient apiClient = new ApiClient(thisActivity);
			try {
				UserDataStore prefs = new UserDataStore(thisActivity);
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				String token = prefs.getString("userId");
				// A stored "none" is treated like an absent value, and no token part is added.
				if (token != null && !token.equals("none")) {
					entity.addPart("token", new StringBody(token,
							Charset.forName("UTF-8")));
				}
				
				entity.addPart("openfrom", new StringBody("" + UserRegNameActivity.this.openFrom, Charset.forName("UTF-8")));
				entity.addPart("openid", new StringBody("" + UserRegNameActivity.this.openId, Charset.forName("UTF-8")));
				
				// Province and city are always sent, even when they are 0. The zero check below
				// only controls the birthday parts.
				int province = prefs.getInt("province");
				int city =  prefs.getInt("city");
				entity.addPart("province", new StringBody("" + province,
						Charset.forName("UTF-8")));
				entity.addPart("city",
						new StringBody("" + city, Charset.forName("UTF-8")));

				// Birthday fields are added only when both province and city are nonzero and the
				// birthday text has three parts. bdstatus is 2 in that case and 4 otherwise.
				if ((prefs.getInt("province") != 0)
						&& (prefs.getInt("city") != 0)) {
					String birthday = prefs.getString("bithdayText");

					// The birthday is split as year-month-day. For example, "1990-05-20" gives
					// bzyear 1990, bzmouth 05 and bzday 20 from indices 0, 1 and 2.
					String[] birArr = birthday.split("-");
					if (birArr.length >= 3) {
					entity.addPart("bzday", new StringBody("" + birArr[2],
							Charset.forName("UTF-8")));
					entity.addPart("bzmouth", new StringBody("" + birArr[1],
							Charset.forName("UTF-8")));
					entity.addPart("bzyear", new StringBody("" + birArr[0],
							Charset.forName("UTF-8")));

					entity.addPart("bdstatus",
							new StringBody("2", Charset.forName("UTF-8")));
					} else {
						entity.addPart("bdstatus",
								new StringBody("4", Charset.forName("UTF-8")));
					}
				} else {
					entity.addPart("bdstatus",
							new StringBody("4", Charset.forName("UTF-8")));
				}
				
				if (UserRegNameActivity.this.openFrom == 2) {
					entity.addPart("wxunionid", new StringBody("" + UserRegNameActivity.this.wxUnionId, Charset.forName("UTF-8")));
				}
				if (UserRegNameActivity.this.openFrom == 0) {
					entity.addPart("qqunionid", new StringBody("" + UserRegNameActivity.this.qqUnionId, Charset.forName("UTF-8")));
				}
				
				// The name is taken from the edit box at submit time, not from the "regname" extra
				// stored in regName.
				entity.addPart("regname", new StringBody("" + UserRegNameActivity.this.userNameEdit.getText().toString(), Charset.forName("UTF-8")));
				entity.addPart("profileImage", new StringBody("" + UserRegNameActivity.this.profileImage, Charset.forName("UTF-8")));
				
				// Any of the three caught exceptions skips this assignment, so result stays null.
				this.result = apiClient.post("OpenAutoLogin", entity);

			} catch (ClientProtocolException e) {
				// Failures are logged. The result field stays null, so onRegisterResult shows a
				// failure message.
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

		protected void onRegisterResult(String result) {
			// Closed before any branching, so success, a server error and a parse error all
			// dismiss it.
			AppUtils.dismissLoadingDialog(thisActivity, this.progressDialog);
	
			// A null reply from a failed request closes the loading dialog and shows a message.
			if (this.result == null) {
				AppUtils.showToast(thisActivity, "无法登录");
			} else {
				try {
					// getInt throws JSONException when "error" is missing or not numeric. The
					// catch below then shows the same failure toast as a null reply.
					int error = this.result.getInt("error");
					
					switch (error) {
					case  0:
						UserDataStore userDataStoe = new UserDataStore(thisActivity);
						// putString takes the value first and the key second. optString gives ""
						// for a missing key, so an incomplete reply still stores entries.
						userDataStoe.putString(this.result.optString("sid"), "sid");
						userDataStoe.putString(this.result.optString("uid"), "uid");
						userDataStoe.putString(this.result.optString("code"), "code");
						userDataStoe.putString(this.result.optString("btime"), "btime");
						userDataStoe.putString(UserRegNameActivity.this.userNameEdit.getText().toString(), "uname");
					
						Intent intent = new Intent();
						// The action is "cn.jaldator.music" with extra msg=loginOK. Any receiver
						// registered for that action can react to the login.
						intent.setAction("cn.jaldator.music");
						intent.putExtra("msg", "loginOK");
						thisActivity.sendBroadcast(intent);
						
						thisActivity.finish();
						break;
						
					// Error 2 leaves the screen open so the user can type another name and press
					// send again. Error codes other than 0 and 2 show no message.
					case 2:
						AppUtils.showToast(thisActivity, "对不起该用户名已经存在，请重新输入");
					}
					
				} catch (JSONException e) {
					AppUtils.showToast(thisActivity, "无法登录");
				}
			}
		}
	}
}
