/*
 * Shows today's date and weekday, loads the signed-in user's sign-in count, and posts a sign-in
 * message. The count request is an ApiRequestTask whose answer arrives in onResponse and fills the
 * count view. A tap on the top bar's post action starts SubmitSignTask. Its background step stores
 * the server reply in the signResult field, and onSubmitted then reads that field on the UI thread
 * rather than the task's return value. Both a successful submit and the back action broadcast
 * "userInfoUpdata" so that other screens can refresh the user's info.
 */
package cn.jaldator.music.User;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.jaldator.customview.TopBar;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户签到页面
 */

public class UserSignInActivity extends BasicActivity implements TopBar.TopBarListener, ApiRequestTask.ResponseCallback{

	private Activity activity;
	private EditText signEdit;
	private TextView yearView;
	private TextView dayView;
	private TextView countView;
	private JSONObject signResult;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onLoader() {
		// Keeps the soft keyboard open on entry so the sign text can be typed at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		activity = this;
		
		// 设置顶部Top栏控件
		TopBar topWidget = new TopBar(this);
		topWidget.setTitle("签到");
		topWidget.setListener(this);
		
		// 获取签到信息编辑框对象
		signEdit = (EditText)findViewById(R.id.sign_edit);
		
		// 年份文本对象
		yearView = (TextView)findViewById(R.id.date_year);
		// 日期文本对象
		dayView = (TextView)findViewById(R.id.date_day);
		// 签到总数文本对象
		countView = (TextView)findViewById(R.id.sign_count);
		
		// 获取系统当前时间
		Calendar dateNow = Calendar.getInstance();
		Date date = dateNow.getTime();
		
		SimpleDateFormat time;
		SimpleDateFormat simpleDateFormat;
		
		// 格式化时间(年月日)为YYYY-MM-dd格式
		time = new SimpleDateFormat("yyyy-MM-dd");
		// 格式化周
		simpleDateFormat = new SimpleDateFormat("EEEE");
		// 星期几
		String week = simpleDateFormat.format(date.getTime());
		
		// 年月日
		String dateTime = time.format(date.getTime());
		// The "yyyy-MM-dd" format always yields three parts. Part 0 goes beside the weekday name,
		// and parts 1 and 2 are shown as "month.day".
		String[] dateStr = dateTime.split("-");
		yearView.setText(dateStr[0] + " " + week);
		dayView.setText(dateStr[1] + "." + dateStr[2]);
		
		// Fills the count request from the stored account, the id under "uid" as the submit
		// request reads it.
		UserDataStore account = MusicApplication.getInstance().getPrefStore(this);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// The account's "uid" is sent under the part name "userid", as the submit request
			// does.
			reqEntity.addPart("userid", new StringBody(account.getString("uid")));
			reqEntity.addPart("sid",new StringBody(account.getString("sid")));
			reqEntity.addPart("code", new StringBody(account.getString("code")));
			reqEntity.addPart("btime", new StringBody(account.getString("btime")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// 请求获取当前登录用户签到总数
		ApiRequestTask task = new ApiRequestTask(this, "signcheck", reqEntity, 0).setDialogMode(1);

		task.setCallback(this);
		task.setResultMode(100);
		task.setDialogMode(1);
		task.execute();
	}	
	@Override
	public void onPostClick() {
		// Appending "" turns the Editable into a String, so an empty field gives "" and shows the
		// toast instead of submitting.
		if (!TextUtils.isEmpty(signEdit.getText() + "")) {
			//提交签到信息
			new SubmitSignTask().execute(new String[]{""});
		} else {
			AppUtils.showToast(activity, "签到内容不能为空");
		}
	}
	
	@Override
	public void onBackClick() {
		Intent broadcast = new Intent();
		broadcast.setAction("cn.jaldator.music");
		broadcast.putExtra("msg", "userInfoUpdata");
		sendBroadcast(broadcast);
		finish();
	}
	
	/**
	 * <ul>
	 *  <li>提交签到内容异步任务</li>
	 * </ul>
	 */
	private class SubmitSignTask extends AsyncTask<Object, Object, Object>{
		@Override
		protected Object doInBackground(Object... params) {
			
			// The String[] given to execute becomes the varargs array itself, so this cast
			// succeeds.
			return submitSignRequest((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// submitSignRequest always returns null, so the cast passes null. onSubmitted works
			// from the signResult field instead.
			onSubmitted((String) result);
		}
		
		/**
		 * <ul>
		 *  <li>提交签到内容</li>
		 * </ul>
		 * 
		 * */
		protected String submitSignRequest(String...strings) {
			ApiClient apiClient = new ApiClient(activity);
			try {
				UserDataStore account = new UserDataStore(activity);
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("userid", new StringBody(account.getString("uid")));
				reqEntity.addPart("sid",new StringBody(account.getString("sid")));
				reqEntity.addPart("code", new StringBody(account.getString("code")));
				reqEntity.addPart("btime", new StringBody(account.getString("btime")));
				// Only the sign text is encoded as explicit UTF-8. The credential parts use
				// StringBody's default charset.
				reqEntity.addPart("sign",new StringBody(signEdit.getText() + "",Charset.forName("UTF-8")));
				// If building or posting the request throws, signResult is left unassigned, which
				// onSubmitted reports as the retry toast.
				signResult = apiClient.post("sign", reqEntity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * 提交后执行
		 * */
		protected void onSubmitted(String result) {
			if (signResult == null) {
				AppUtils.showToast(activity, "签到失败，请稍后重试");
				return;
			}
			// optInt gives 0 when "error" is absent, so a reply without that key counts as
			// success.
			int error = signResult.optInt("error");
			String msg = signResult.optString("msg");
			// Both branches toast the server's msg and close the screen. Only success also
			// broadcasts the info update.
			if (error == 0) {
				Intent broadcast = new Intent();
				broadcast.setAction("cn.jaldator.music");
				broadcast.putExtra("msg", "userInfoUpdata");
				sendBroadcast(broadcast);
				AppUtils.showToast(getApplicationContext(), msg);
				finish();
			} else {
				AppUtils.showToast(getApplicationContext(), msg);
				finish();
			}
		}
	}

	@Override
	public void onRefresh() {
	}
	@Override
	public void onLoadMore() {
	}

	@Override
	public void onResponse(JSONObject resultObject, int index) {
		// 签到统计
		int error = resultObject.optInt("error");
		// On error 0 the count is read from "f_length" inside the "sign" object. A missing "sign"
		// object is caught and leaves the count view unchanged.
		if (error == 0) {
			try {
				JSONObject signObject = resultObject.getJSONObject("sign");
				countView.setText(signObject.optString("f_length"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}
	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.activity_sign_in;
	}
}
