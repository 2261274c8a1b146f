/*
 * Posts a user's rating and text comment on an album whose id arrives in the launch intent's
 * "f_id" extra. onLoader binds the views, builds the custom top bar and reads that id. When the
 * top bar's post action fires, onPostClick runs its checks and only then starts SubmitTask. The
 * task sends the stored credentials, id, rating and text as a multipart request to
 * "ReviewSpecial". On the UI thread it closes the loading dialog, and on success it sets a result
 * and finishes the activity.
 */
package cn.jaldator.music.Music;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopBar;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 评论界面
 *
 */
public class MusicPost extends BasicActivity implements TopBar.TopBarListener {

	private RatingBar ratingBar;
	/**
	 * Returned through setResult only after a successful post, carrying the ISTRUE extra.
	 */
	private Intent resultIntent;
	private Intent launchIntent;
	private TopBar topBar;
	private SubmitTask submitTask;
	private EditText commentEditText;
	/**
	 * Read once in onLoader from the "f_id" extra; while it is null, onPostClick refuses to
	 * submit.
	 */
	private String targetId;
	private UserDataStore userInfo;
	private InputMethodManager inputMethodManager;

	/**
	 * 
	 * 绑定界面控件
	 */
	private void bindViews() {

		commentEditText = (EditText) findViewById(R.id.musicpost_editText);
		ratingBar = (RatingBar) findViewById(R.id.musicpost_ratingbar);
	}

	/**
	 * 
	 * 
	 * 确定评论
	 */
	@Override
	public void onPostClick() {

		// Checks run in this order: login, empty text, network, length, then target id. Only input
		// that passes all of them starts the task, and each failure shows a toast and sends
		// nothing.
		if (!AppUtils.isLoggedIn(thisActivity)) {

			// 用户没有登陆
			thisActivity.startActivity(new Intent(thisActivity, UserLoginActivity.class));
		} else {

			if (commentEditText.getText().length() == 0) {

				AppUtils.showToast(thisActivity, "请输入内容");
			} else {
				if (!AppUtils.isNetworkAvailable(thisActivity)) {

					AppUtils.showToast(thisActivity, "提交失败请检查您的网络");

				} else {

					// The length is counted in characters of the edited text, so 512 characters
					// are accepted and 513 are refused.
					if (commentEditText.getText().length() > 512) {

						AppUtils.showToast(thisActivity, "输入内容过长");

					} else {

						if (targetId == null) {

							AppUtils.showToast(thisActivity, "评论失败");

						} else {

							// 提交信息
							submitTask = new SubmitTask();
							// The string argument reaches postComment but is not read there; the
							// request is built from userInfo, targetId and the two views.
							submitTask.execute(new String[] { "" });
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * 顶部返回点击事件
	 */
	@Override
	public void onBackClick() {
		finish();
	}

	/**
	 * 
	 * 页面布局
	 */
	@Override
	public int getLayout() {

		return R.layout.activity_music_post;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {

		return null;
	}

	/**
	 * 
	 * 页面初始化控件
	 */
	@Override
	public void onLoader() {

		bindViews();

		// 自定义顶部
		topBar = new TopBar(this);
		topBar.setTitle("评价");
		topBar.setListener(this);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Supplies the uid, sid, code and btime values that postComment sends with every comment.
		userInfo = new UserDataStore(thisActivity);

		resultIntent = new Intent();
		launchIntent = getIntent();
		targetId = launchIntent.getStringExtra("f_id");

	}

	public void onRefresh() {

	}

	public void onLoadMore() {

	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	/**
	 * 
	 * 评论请求
	 * 
	 */
	public class SubmitTask extends AsyncTask {

		/**
		 * Filled on the background thread and read in handleResponse on the UI thread.
		 * doInBackground returns null, so this field, not the result argument, carries the reply.
		 */
		private JSONObject response;
		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog stays up until handleResponse dismisses it, whatever the outcome.
			progressDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected Object doInBackground(Object[] params) {

			return postComment((String[]) params);
		}

		protected void onPostExecute(Object result) {

			handleResponse((String) result);
		}

		protected String postComment(String... params) {

			ApiClient apiClient = new ApiClient(thisActivity);

			try {

				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				multipartEntity.addPart("uid", new StringBody(userInfo.getString("uid"), Charset.forName("UTF-8")));
				multipartEntity.addPart("sid", new StringBody(userInfo.getString("sid"), Charset.forName("UTF-8")));
				multipartEntity.addPart("code", new StringBody(userInfo.getString("code"), Charset.forName("UTF-8")));
				multipartEntity.addPart("btime", new StringBody(userInfo.getString("btime"), Charset.forName("UTF-8")));
				multipartEntity.addPart("id", new StringBody(targetId, Charset.forName("UTF-8")));
				// The float rating is turned into text by concatenation, so 3.5 stars is sent as
				// "3.5" and 4 stars as "4.0".
				multipartEntity.addPart("mark", new StringBody("" + ratingBar.getRating(), Charset.forName("UTF-8")));
				multipartEntity.addPart("comment", new StringBody(commentEditText.getText() + "", Charset.forName("UTF-8")));

				// If any of the caught exceptions is thrown, response stays null and
				// handleResponse shows the failure toast.
				response = apiClient.post("ReviewSpecial", multipartEntity);

			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (JSONException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			return null;
		}

		protected void handleResponse(String result) {
			super.onPostExecute(result);

			AppUtils.dismissLoadingDialog(thisActivity, progressDialog);

			// A null or empty reply closes the dialog and shows a failure message.
			if (response != null && response.length() != 0) {

				// optInt yields 0 when "error" is missing, so a non-empty reply without that key
				// also counts as success.
				if (response.optInt("error") == 0) {

					AppUtils.showToast(thisActivity, "评论发表成功");
					resultIntent.putExtra("ISTRUE", 0);
					// The launching screen receives result code 0 with ISTRUE set to 0, and then
					// this screen closes.
					thisActivity.setResult(0, resultIntent);
					thisActivity.finish();

				} else {
					// On a non-zero error code the server's "msg" text is shown, and the screen
					// stays open so the user can retry.
					AppUtils.showToast(thisActivity, response.optString("msg"));
				}
			} else {
				AppUtils.showToast(thisActivity, "评论失败");
			}
		}

	}

}
