/*
 * Runs one API POST off the main thread and hands the parsed JSON back on the main thread. A
 * caller builds the task with the activity, method name, multipart parameters and a tag,
 * configures it through the setters, then executes it. onPreExecute may show a loading dialog,
 * doInBackground calls request, and onPostExecute passes the result to handleResult, which closes
 * the dialog and picks a callback by resultMode. Any caught network or JSON failure yields null,
 * which ends in a toast instead of a callback.
 */
package cn.jaldator.framework.library.net;

import android.app.Activity;
import android.os.AsyncTask;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.MusicApplication;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *  调用接口异步线程类
 * </p>
 */

public class ApiRequestTask extends AsyncTask<Void, Void, JSONObject> {

	private ApiClient apiClient;
	private Activity activity;
	private LoadingDialog loadingDialog;
	private int callbackTag;
	private MultipartEntity params;
	private String apiMethod;
	private int dialogMode;
	private int resultMode;
	private String requestAction;
	private ResponseCallback callback;
	private JsonCallback jsonCallback;
	
	
	public ApiRequestTask setRequestAction(String action){
		this.requestAction = action;
		return this;
	}
	/**
	 * 构造方法
	 * @param activity	请求界面对象
	 * @param apiMethod	接口名称
	 * @param params	接口参数
	 * @param callbackTag	回调标识
	 */
	public ApiRequestTask(Activity activity, String apiMethod, MultipartEntity params, 
			int callbackTag) {
		this.apiClient = MusicApplication.getInstance().getNetHelper(activity);
		this.activity = activity;
		this.apiMethod = apiMethod;
		this.params = params;
		this.callbackTag = callbackTag;
	}
	
	/**
	 * 设置对话框类型
	 */
	public ApiRequestTask setDialogMode(int dialogMode) {
		this.dialogMode = dialogMode;
		return this;
	}
	
	/**
	 * 设置完成回调模式
	 */
	public void setResultMode(int resultMode) {
		// Unlike the other setters this returns void, so it has to be called as a separate
		// statement rather than in a chain.
		this.resultMode = resultMode;
	}
	
	/**
	 * 设置回调方法
	 */
	public ApiRequestTask setCallback(ResponseCallback callback) {
		this.callback = callback;
		return this;
	}
	
	/**
	 * 设置回调方法
	 */
	public ApiRequestTask setJsonCallback(JsonCallback jsonCallback) {
		this.jsonCallback = jsonCallback;
		return this;
	}
	
	/**
	 * 发起请求
	 */
	protected JSONObject request(Void... args) {
		JSONObject jsonObject = null;
		try {
			if(this.requestAction != null && this.requestAction.equals("music")){
				jsonObject = apiClient.post(this.apiMethod, params);
			}else{
				jsonObject = apiClient.post(this.apiMethod, params);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stays null when post throws one of the caught exceptions; handleResult treats that null
		// as a network failure.
		return jsonObject;
	}

	/**
	 * 请求完成后处理请求结果
	 * 
	 * @param result	回调参数
	 */

	protected void handleResult(JSONObject result) {
		// The dialog is closed before the branch, so it goes away on failure as well as on
		// success.
		AppUtils.dismissLoadingDialog(activity, loadingDialog);
		if (result == null) {
			AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
		} else {
			// 100: ResponseCallback, 101: JsonCallback
			switch(resultMode) {
			case 101:
				if (jsonCallback != null) {
					jsonCallback.onJsonResult(result);
				}
				break;
			// resultMode defaults to 0, which lands here together with 100, so unless it is set to
			// 101 a ResponseCallback must have been set; it is called without a null check.
			case 100:
			default:
				callback.onResponse(result, callbackTag);
				break;
			}
		}
	}
	
	/**
	 * 请求开始
	 */
	protected void onPreExecute() {
		// Only mode 1 shows a dialog; the default 0 and any other value run without one.
		switch (dialogMode) {
		case 1:
			loadingDialog = AppUtils.showLoadingDialog(activity);
			break;
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		return request(params);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		handleResult(result);
	}

	/**
	 * 异步线程返回处理数据接口
	 *
	 */
	public interface ResponseCallback {
		/**
		 * 请求完成后回调
		 * 
		 * @param result
		 *            请求返回的结果
		 * @param callbackTag
		 *            回调标识
		 */
		public void onResponse(JSONObject result, int callbackTag);
	}
	
	/**
	 * json数据返回接口
	 *
	 */
	public interface JsonCallback {
		public void onJsonResult(JSONObject jsonObject);
	}

}
