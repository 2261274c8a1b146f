/*
 * Composes a new station letter to a recipient named by the intent extras "acepterid" and
 * "acepter". Both onCreate and onLoader bind the layout views, show the recipient label and wire
 * the send button. The button needs a network, a non-empty title and content, and a logged-in
 * user; without a login it opens UserLoginActivity instead. SendMessageTask posts the stored
 * session values, subject, recipient id as "frid" and content to "WriteMessage", then shows the
 * server's "msg" as a toast on success and on failure; unlike the reply screen it neither
 * broadcasts nor finishes.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMsgBoxPostActivity extends BasicActivity {
	private Activity activity;
	private EditText contentEdit;
	private EditText nameEdit;
	private EditText titleEdit;
	/**
	 * Sent as the "frid" part of the request; read from the "acepterid" extra.
	 */
	private String accepterId;
	private String accepter;

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	/**
	 * Holds the parsed server reply in response for handleResult; the field stays null if post
	 * throws.
	 */
	private class SendMessageTask extends AsyncTask<String, Void, String> {

		LinearLayout waitingLayout;

		JSONObject response;

		@Override
		protected String doInBackground(String... params) {

			return this.sendRequest(params);
		}

		@Override
		protected void onPostExecute(String result) {

			this.handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			waitingLayout = (LinearLayout) activity
					.findViewById(R.id.waitting_layout);
			// Hidden again at the start of handleResult, whatever the outcome.
			waitingLayout.setVisibility(View.VISIBLE);
		}

		protected String sendRequest(String... parmas) {
			ApiClient client = new ApiClient(activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset
								.forName("UTF-8"));
				UserDataStore prefs = new UserDataStore(activity);
				entity.addPart("userid", new StringBody(prefs.getString("uid")));
				entity.addPart("sid", new StringBody(prefs.getString("sid")));
				entity.addPart("code", new StringBody(prefs.getString("code")));
				entity.addPart("btime", new StringBody(prefs
						.getString("btime")));
				// The user name is encoded explicitly as UTF-8 like the typed fields, while the
				// other session values use the single-argument StringBody.
				entity.addPart("uname", new StringBody(prefs
						.getString("uname"),Charset.forName("UTF-8")));
				entity.addPart("subject", new StringBody(titleEdit
						.getText().toString(),Charset.forName("UTF-8")));
				entity.addPart("frid", new StringBody(accepterId,Charset.forName("UTF-8")));
				entity.addPart("content", new StringBody(
						contentEdit.getText().toString(),Charset.forName("UTF-8")));

				// Any of the three caught exceptions leaves response null, which handleResult
				// reports as a network failure.
				response = client.post("WriteMessage", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The return value is not used; handleResult reads the response field instead.
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void handleResult(String result) {
			waitingLayout.setVisibility(View.GONE);
			if (response == null) {
				AppUtils.showToast(activity, "发送失败，请检查网络!");
				return;
			}
			// optInt gives 0 for a missing "error", so that also counts as success; success uses
			// the three-argument showToast overload with true, failure the two-argument one.
			if (response.optInt("error") == 0) {
				AppUtils.showToast(activity, response.optString("msg"),
						true);
			} else {
				AppUtils.showToast(activity, response.optString("msg"));

			}
		}
	}

	/**
	 * Sets the content view itself and then performs the same binding as onLoader, so any change
	 * to the view setup needs to be made in both places.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_msg_postnews);
		activity = this;
		AppUtils.registerActivity(activity);
		// Callers must use these exact extra keys, "acepterid" and "acepter".
		accepterId = getIntent().getStringExtra("acepterid");
        accepter=   getIntent().getStringExtra("acepter");
		nameEdit=(EditText) activity.findViewById(R.id.editText_name);
		titleEdit=(EditText) activity.findViewById(R.id.editText_title);
		contentEdit=(EditText) activity.findViewById(R.id.editText_info);	
		// A missing "acepter" extra shows "null" after the label, because of string concatenation.
		nameEdit.setText("收件人："+accepter);
		((ImageButton) activity.findViewById(R.id.Button_fs))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Without a network the click does nothing and shows no message.
						if (AppUtils.isNetworkAvailable(activity))
						{
							if (TextUtils.isEmpty(titleEdit.getText().toString())
									||TextUtils.isEmpty(contentEdit.getText().toString()))
							{
								AppUtils.showToast(activity, "主题或内容不能为空!");
								return;
							}
							// The login check comes after validation, so a user who is not logged
							// in sees the empty-field toast first.
							if (AppUtils.isLoggedIn(activity)) {
								new UserMsgBoxPostActivity.SendMessageTask().execute("");
							}
							else
								UserMsgBoxPostActivity.this.startActivity(new Intent(UserMsgBoxPostActivity.this, UserLoginActivity.class));
						}
						
					}
				});
	}

	@Override
	public int getLayout() {
		return R.layout.user_msg_postnews;
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onLoader() {
		// Repeats onCreate's setup without calling setContentView, so it relies on the layout
		// already being set.
		activity = this;
		AppUtils.registerActivity(activity);
		accepterId = getIntent().getStringExtra("acepterid");
	    accepter=   getIntent().getStringExtra("acepter");
		nameEdit=(EditText) activity.findViewById(R.id.editText_name);
		titleEdit=(EditText) activity.findViewById(R.id.editText_title);
		contentEdit=(EditText) activity.findViewById(R.id.editText_info);	
		nameEdit.setText("收件人："+accepter);
		((ImageButton) activity.findViewById(R.id.Button_fs))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if (AppUtils.isNetworkAvailable(activity))
						{
							if (TextUtils.isEmpty(titleEdit.getText().toString())
									||TextUtils.isEmpty(contentEdit.getText().toString()))
							{
								AppUtils.showToast(activity, "主题或内容不能为空!");
								return;
							}
							if (AppUtils.isLoggedIn(activity)) {
								new UserMsgBoxPostActivity.SendMessageTask().execute("");
							}
							else
								UserMsgBoxPostActivity.this.startActivity(new Intent(UserMsgBoxPostActivity.this, UserLoginActivity.class));
						}
						
					}
				});
	}
}
