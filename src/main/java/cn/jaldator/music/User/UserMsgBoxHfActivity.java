/*
 * Composes and sends a reply within an existing station-letter thread. onLoader reads the thread's
 * subject id, subject, quoted message, recipient id and recipient name from the launching intent,
 * shows the recipient and quoted text, and loads the avatar URL kept in UserDataStore. The reply
 * button checks the network and non-empty input, then starts SendReplyTask, which posts the stored
 * session values, the thread fields and the typed text to "ReplyStationLetters". On success the
 * task broadcasts "hfrefresh" on the "cn.jaldator.bbsclient" action, which
 * UserMsgBoxListActivity's receiver handles by reloading, and then finishes this screen.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.CircleImage.MyCircleImageView;
import cn.jaldator.music.R;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMsgBoxHfActivity extends BasicActivity {
	private Activity activity;
	/**
	 * Thread values copied from the intent in onLoader; SendReplyTask reads them later when it
	 * builds the request.
	 */
	private String  subjectId; 
	private String  subject;
    private String  content;
	private String  accept;
	private String  photoUrl;
	private String  acceptName;
	
	private EditText contentEdit;
	private TextView contentView;
	private TextView sendNameView;
	private MyCircleImageView photoView;
	private UserDataStore prefs;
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
	 * Keeps the parsed server reply in the response field instead of returning it, so handleResult
	 * reads that field after doInBackground; response stays null whenever post throws.
	 */
	private class SendReplyTask extends AsyncTask<String, Void, String> {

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
			// The overlay shown here is hidden at the start of handleResult, for both success and
			// failure.
			waitingLayout.setVisibility(View.VISIBLE);
		}

		protected String sendRequest(String... parmas) {
			ApiClient client = new ApiClient(activity);
			try {
				
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset
								.forName("UTF-8"));
				// Session values are read again from storage here rather than through the
				// activity's prefs field.
				UserDataStore prefs=new UserDataStore(activity);
				entity.addPart("userid", new StringBody(prefs.getString("uid")));
				entity.addPart("uid", new StringBody(prefs.getString("uid")));
				entity.addPart("sid", new StringBody(prefs.getString("sid")));
				entity.addPart("code", new StringBody(prefs.getString("code")));
				entity.addPart("btime", new StringBody(prefs
						.getString("btime")));
				entity.addPart("sid", new StringBody(prefs.getString("sid")));
				entity.addPart("uname", new StringBody(prefs.getString("uname")));
				
				// User-entered and thread fields are encoded explicitly as UTF-8, while the
				// session fields above use the single-argument StringBody.
				entity.addPart("subject_id", new StringBody(subjectId,Charset.forName("UTF-8")));
				entity.addPart("subject", new StringBody(subject,Charset.forName("UTF-8")));
				entity.addPart("accept", new StringBody(accept,Charset.forName("UTF-8")));
				entity.addPart("accetp_name", new StringBody(acceptName,Charset.forName("UTF-8")));
				entity.addPart("content", new StringBody(contentEdit.getText().toString(),Charset.forName("UTF-8")));

				// If post throws, response keeps its null value and handleResult shows the
				// network-failure toast.
				response = client.post("ReplyStationLetters", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The result is always null; the outcome travels through the response field.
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

			// optInt returns 0 for a missing key, so a reply without "error" is also handled as
			// success.
			if (response.optInt("error") == 0) {
				Intent intent = new Intent();
			    // The action and the "msg" value must match what
			    // UserMsgBoxListActivity.ReplyReceiver checks, or the list will not reload.
			    intent.setAction("cn.jaldator.bbsclient");
				intent.putExtra("msg", "hfrefresh");
				activity.sendBroadcast(intent);
				activity.finish();
			} else {
				AppUtils.showToast(activity, response.optString("msg"));
			}
		}
	}

	@Override
	public int getLayout() {
		return R.layout.user_msg_hf;
	}

	@Override
	public void onLoader() {
		
		activity = this;
		prefs = new UserDataStore(activity);
		AppUtils.registerActivity(activity);
		
		// Extra keys must match those put by UserMsgBoxListActivity's reply button, including the
		// "accetp_name" spelling.
		subjectId = getIntent().getStringExtra("subject_id");
		subject = getIntent().getStringExtra("subject");
        content = getIntent().getStringExtra("content");
		accept = getIntent().getStringExtra("accept");
		
		// The avatar URL comes from stored preferences, not the intent; ic_launcher is the
		// placeholder and nothing loads when the URL is empty.
		photoUrl =  prefs.getString("photoUrl");
		acceptName = getIntent().getStringExtra("accetp_name");
		sendNameView = (TextView)activity.findViewById(R.id.msg_sendName);
		contentView = (TextView)activity.findViewById(R.id.msg_content);
		contentEdit = (EditText)activity.findViewById(R.id.editText_info);
		photoView = (MyCircleImageView)activity.findViewById(R.id.user_message_circleiv_photo);
		
		sendNameView.setText("收件人："+acceptName);
		contentView.setText(content);
		
		if (!TextUtils.isEmpty(photoUrl)) {
			AppUtils.loadImage(photoUrl, photoView,
					null, R.drawable.ic_launcher);
		}
		
		((TextView)activity.findViewById(R.id.Button_hf)).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without a network the click returns silently, with no toast.
						if (AppUtils.isNetworkAvailable(activity)) {
							if (TextUtils.isEmpty(contentEdit.getText()
									.toString())) {
								AppUtils.showToast(activity, "请输入内容!");
								return;
							}
						} else
							return;

						// The string argument is passed through to sendRequest but not read there.
						new SendReplyTask().execute("");
					}
				});
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

}
