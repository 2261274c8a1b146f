/*
 * Form-screen base. onLoader shows a loading dialog and lets the subclass build its views. If
 * needsRefresh is true, it fetches initial data through FetchTask, which calls requestList, then
 * parseList, then onListLoaded. submitForm checks a list of FormItem, then SubmitTask sends their
 * key/value pairs through requestForm and passes the parsed reply to onFormLoaded. Both tasks
 * build a multipart body, adding stored account fields when isUseAccount is set. They run the
 * subclass request off the main thread and handle the JSON reply on it, treating error 0 as
 * success and saving the returned account fields.
 */
package cn.jaldator.framework.activity;

import android.os.AsyncTask;

import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FormActivity extends BasicActivity {
	/** form 节点 **/
	public JSONObject formResult;
	/** 表单项 **/
	public List<FormItem> formItems;

	@Override
	public void onLoader() {
		// waitdialog is shared with both tasks. It stays up until FetchTask finishes, or is closed
		// here at once when no refresh is needed.
		this.waitdialog = AppUtils.showLoadingDialog(this.thisActivity);
		
		this.initViews();
		
		if (this.needsRefresh()) {
			this.onRefresh();
		}else{
			AppUtils.dismissLoadingDialog(this.thisActivity, this.waitdialog);
		}
	}
	

	/**
	 * 填写初始化views代码到此类
	 */
	public abstract void initViews();

	/**
	 * 根据情况决定第一次获取列表数据的时候是否需要刷新
	 * 
	 * @return
	 */
	public abstract boolean needsRefresh();

	public class FormItem {
		public String key;
		public String value;
		public String hint;

		/**
		 * 
		 * @param key
		 *            表达key
		 * @param value
		 *            表达value
		 * @param hint
		 *            表达提示
		 */
		public FormItem(String key, String value, String hint) {
			// Empty strings become null, so later checks only test for null. Passing null itself
			// throws NullPointerException from length(). Example: ("phone", "", "Enter phone")
			// keeps key "phone" and the hint, and sets value to null.
			if (key.length() != 0) {
				this.key = key;
			} else {
				this.key = null;
			}
			if (value.length() != 0) {
				this.value = value;
			} else {
				this.value = null;
			}

			if (hint.length() != 0) {
				this.hint = hint;
			} else {
				this.hint = null;
			}

		}

		public String getKey() {
			return this.key;
		}

		public String getValue() {
			return this.value;
		}

		public String getHint() {
			return this.hint;
		}
	}

	/**
	 * Validation stops at the first bad item. A null key shows a generic error, and a null value
	 * shows the item's hint when it has one. A null value with no hint passes and is later left
	 * out of the request. Example: items (a,"1",-) and (b,"","Need b") stop at b with the toast
	 * "Need b".
	 */
	public void submitForm(List<FormItem> formItems) {
		// 验证
		for (int i = 0; i < formItems.size(); i++) {
			FormItem item = formItems.get(i);
			if (item.getKey() == null) {
				AppUtils.showToast(this.thisActivity, "key参数错误");
				return;
			} else if (item.getValue() == null && item.getHint() != null) {
				AppUtils.showToast(this.thisActivity, item.getHint());
				return;
			}
		}
		// 提交数据

		this.formItems = formItems;
		// Without network nothing is sent and no loading dialog is opened.
		if (AppUtils.isNetworkAvailable(this.thisActivity)) {
			new SubmitTask().execute("");
		} else {
			AppUtils.showNetworkError(this.thisActivity, false);
		}
	}

	private class SubmitTask extends AsyncTask<String, Void, String> {
		JSONObject result;
		Boolean failed = false;

		@Override
		protected void onPreExecute() {
			// Opens the dialog on the main thread before doInBackground starts and stores it in
			// waitdialog, which handleResult closes.
			waitdialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected String doInBackground(String... params) {
			ApiClient api = new ApiClient(FormActivity.this.thisActivity);
			MultipartEntity meEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore store = new UserDataStore(thisActivity);
			if (isUseAccount) {
				try {
					meEntity.addPart("userid", new StringBody(store
							.getString("uid"), Charset.forName("UTF-8")));
					meEntity.addPart(
							"sid",
							new StringBody(store.getString("sid"), Charset
									.forName("UTF-8")));
					meEntity
							.addPart("code", new StringBody(store
									.getString("code"), Charset
									.forName("UTF-8")));
					meEntity.addPart("btime", new StringBody(store
							.getString("btime"), Charset.forName("UTF-8")));
					meEntity.addPart(
							"sid",
							new StringBody(store.getString("sid"), Charset
									.forName("UTF-8")));

				} catch (UnsupportedEncodingException e) {
				}
			}
			for (int i = 0; i < formItems.size(); i++) {
				FormItem item = formItems.get(i);
				// Items whose value is null are skipped, so only filled fields are sent. Each
				// field goes as a UTF-8 text part named by its key.
				if (item.getKey() != null && item.getValue() != null) {
					try {
						meEntity.addPart(item.getKey(), new StringBody(item
								.getValue(), Charset.forName("UTF-8")));
					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}

				}
			}
			try {

				// The subclass performs the HTTP call with the prepared entity. A JSON or IO
				// exception sets failed and leaves result null.
				result = FormActivity.this.requestForm(api, meEntity, store);
			} catch (JSONException | IOException e) {
				this.failed = true;
			}
			// Returns null on every path; the outcome travels in the result and failed fields.
			return null;
		}

		@Override
		protected void onPostExecute(String id) {

			handleResult(id);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Runs on the main thread after the request. It closes the dialog and shows an error toast
		 * when failed is set, or when result is null without failure. For a reply with error 0 it
		 * saves the returned account values and passes parseForm's output to onFormLoaded. A
		 * non-zero error shows msg only when msg is non-empty.
		 */
		protected void handleResult(String data) {
			AppUtils.dismissLoadingDialog(FormActivity.this.thisActivity, waitdialog);
			if (this.failed) {
				AppUtils.showToast(FormActivity.this.thisActivity, "获取列表数据错误");
			}
			AppUtils.dismissLoadingDialog(FormActivity.this.thisActivity, waitdialog);
			if (result != null) {
				// optInt returns 0 when "error" is absent or not numeric, so a reply without that
				// key is handled as success.
				int error = result.optInt("error");
				if (error == 0) {
					if (isUseAccount) {
						UserDataStore store = new UserDataStore(
								FormActivity.this.thisActivity);
						// Each call hands putString the server's returned value together with its
						// field name, so the next request uses the refreshed session values.
						store.putString(result.optString("sid"),"sid");
						store.putString(result.optString("uid"),"uid");
						store.putString(result.optString("code"),"code");
						store.putString(result.optString("btime"),"btime");
					}
					formResult = FormActivity.this.parseForm(result);
					String formText = formResult.toString();
					FormActivity.this.onFormLoaded(formResult);
				}else if(result.optString("msg").length() != 0){
					AppUtils.showToast(FormActivity.this.thisActivity, result.optString("msg"));
				}

			} else if (!this.failed) {
				AppUtils.showToast(FormActivity.this.thisActivity, "获取列表数据错误");
			}
		}
	}

	/**
	 * Only starts FetchTask. Without network it closes the loading dialog and shows no message.
	 */
	@Override
	public void onRefresh() {
		if (AppUtils.isNetworkAvailable(this.thisActivity)) {
			new FetchTask().execute("");
		} else {
			AppUtils.dismissLoadingDialog(this.thisActivity, this.waitdialog);
		}
	}

	@Override
	public void onLoadMore() {
		// 表单页面不需要此功能
	}

	private class FetchTask extends AsyncTask<String, Void, String> {
		JSONObject result;
		Boolean failed = false;

		/**
		 * Opens no dialog; when started from onLoader, the task closes the waitdialog opened
		 * there.
		 */
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			ApiClient api = new ApiClient(FormActivity.this.thisActivity);
			MultipartEntity meEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore store = new UserDataStore(thisActivity);
			if (isUseAccount) {
				try {
					meEntity.addPart("userid", new StringBody(store
							.getString("uid"), Charset.forName("UTF-8")));
					meEntity.addPart(
							"sid",
							new StringBody(store.getString("sid"), Charset
									.forName("UTF-8")));
					meEntity
							.addPart("code", new StringBody(store
									.getString("code"), Charset
									.forName("UTF-8")));
					meEntity.addPart("btime", new StringBody(store
							.getString("btime"), Charset.forName("UTF-8")));
					meEntity.addPart(
							"sid",
							new StringBody(store.getString("sid"), Charset
									.forName("UTF-8")));

				} catch (UnsupportedEncodingException e) {
				}
			}
			try {
				// No form fields are added here, so the body holds only the account fields, and
				// only when isUseAccount is set.
				result = FormActivity.this.requestList(api, meEntity, store);
			} catch (JSONException | IOException e) {
				this.failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String id) {

			handleResult(id);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Handles the reply like SubmitTask, but passes it through parseList and onListLoaded, and
		 * ignores a non-zero error without any message.
		 */
		protected void handleResult(String data) {
			AppUtils.dismissLoadingDialog(FormActivity.this.thisActivity, waitdialog);
			if (this.failed) {
				AppUtils.showToast(FormActivity.this.thisActivity, "获取列表数据错误");
			}
			AppUtils.dismissLoadingDialog(FormActivity.this.thisActivity, waitdialog);
			if (result == null) {
				if (!this.failed) {
					AppUtils.showToast(FormActivity.this.thisActivity, "获取列表数据错误");
				}
			} else {
				int error = result.optInt("error");
				if (error == 0) {
					if (isUseAccount) {
						UserDataStore store = new UserDataStore(
								FormActivity.this.thisActivity);
						store.putString(result.optString("sid"),"sid");
						store.putString(result.optString("uid"),"uid");
						store.putString(result.optString("code"),"code");
						store.putString(result.optString("btime"),"btime");
					}
					// The parsed object goes into formResult, the same field SubmitTask fills, so
					// formResult holds whichever reply was handled last.
					formResult = FormActivity.this.parseList(result);
					FormActivity.this.onListLoaded(formResult);

				}
			}
		}
	}

	/**
	 * 解析列表请求结果
	 * 
	 * @param result
	 * @return
	 */
	public abstract JSONObject parseList(JSONObject result);

	/**
	 * 请求列表的子线程请求
	 * 
	 * @param httpClient
	 * @param entity
	 *            参数
	 * @param store
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public abstract JSONObject requestList(ApiClient httpClient, MultipartEntity entity,
			UserDataStore store) throws ClientProtocolException, JSONException,
			IOException;

	/**
	 * 解析model
	 * 
	 * @param result
	 * @return
	 */
	public abstract JSONObject parseForm(JSONObject result);

	/**
	 * 表单提交结果回调
	 * 
	 * @param result
	 */
	public abstract void onFormLoaded(JSONObject result);

	/***param result解析列表回调**/
	public abstract void onListLoaded(JSONObject result);
	
	/**
	 * 提交表单回掉
	 * @param httpClient
	 * @param entity
	 * @param store
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public abstract JSONObject requestForm(ApiClient httpClient, MultipartEntity entity,
			UserDataStore store) throws ClientProtocolException, JSONException,
			IOException;
}
