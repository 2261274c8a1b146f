/*
 * Estimates a baby's weight from three measurements by querying a remote service. onLoader binds
 * the three fields, a full-screen help popup toggled by the help icon, and the calculate button,
 * which hides the keyboard and calls calculate. calculate validates input and starts a WeightTask.
 * The task shows a loading dialog, calls requestValue off the UI thread, stores the answer in the
 * shared weightResult field, then shows it or a failure message in a toast.
 */
package cn.jaldator.music.Tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 胎儿体重测试
 *
 */
public class ToolActivityTZ extends BasicActivity{
	
	/**
	 * Created in onLoader and used by requestValue on the task's background thread.
	 */
	private ApiClient netClient;
	private InputMethodManager inputMethodManager;
	private EditText bpdEdit;
	private EditText acEdit;
	private EditText flEdit;
	private ImageView helpIcon;
	private View helpView;
	private PopupWindow helpPopup;
	/**
	 * Tracks whether helpPopup is showing. Only the help icon's listener updates it.
	 */
	private boolean helpShown = false;
	/**
	 * Written by fetchWeight on the background thread and read in showResult on the UI thread.
	 * AsyncTask runs onPostExecute after doInBackground completes, so the read sees the new value.
	 * Each run overwrites it.
	 */
	private String weightResult;
	private WeightTask weightTask;
	
	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this);
		topWidget.setTitle("胎儿体重测试");
		topWidget.hideEdit();
		return topWidget;
	}

	@Override
	public int getLayout() {
		return R.layout.tools_newview_tz;
	}

	@Override
	public void onLoader() {
		netClient = new ApiClient(this);
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		bpdEdit = (EditText)thisActivity.findViewById(R.id.shuangding_text);
		acEdit = (EditText)thisActivity.findViewById(R.id.fuwei_text);
		flEdit = (EditText)thisActivity.findViewById(R.id.guguchang_text);
		helpIcon = (ImageView)findViewById(R.id.tool_tz_help);
		helpView = LayoutInflater.from(thisActivity).inflate(R.layout.tool_tz_help, null);
		// A full-screen popup with a white background. Outside touches are not set to dismiss it,
		// so it closes through the help icon toggle.
		helpPopup = new PopupWindow(helpView,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		helpPopup.setOutsideTouchable(false);
		helpPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		final Button jisuanButton = (Button)thisActivity.findViewById(R.id.tools_tz_jisuan);
		jisuanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the soft keyboard, using the button's window token, before validation
				// runs.
				inputMethodManager.hideSoftInputFromWindow(jisuanButton.getWindowToken(), 0);
				calculate();
			}
		});
		helpIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!helpShown){
					// Drops the popup below the icon and swaps the icon to a cancel image. The
					// next tap reverses both.
					helpPopup.showAsDropDown(helpIcon);
					helpIcon.setImageResource(R.drawable.refresh_cancel);
					helpShown = true;
				}else{
					helpPopup.dismiss();
					helpIcon.setImageResource(R.drawable.tools_help);
					helpShown = false;
				}
			}
		});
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
	 * Checks run in order: network, then each empty field, then each zero value. Only the first
	 * failure is reported. Text such as "0.00" parses to 0.0 and is rejected as zero. Text that is
	 * not a number is reported with a toast and no request is made.
	 */
	public void calculate(){
		if(!AppUtils.isNetworkAvailable(thisActivity)){
			AppUtils.showToast(thisActivity, "网络请求数据失败，请打开wifi或移动数据连接");
			return;
		}
		if(bpdEdit.getText().length()==0){
			AppUtils.showToast(thisActivity, "双顶径不能为空");
		}else if(acEdit.getText().length()==0){
			AppUtils.showToast(thisActivity, "腹围不能为空");
		}else if(flEdit.getText().length()==0){
			AppUtils.showToast(thisActivity, "股骨长不能为空");
		}else {
			if(bpdEdit.getText().toString().length()==0){
				AppUtils.showToast(thisActivity, "双顶径不能为0");
			}else if(acEdit.getText().toString().length()==0){
				AppUtils.showToast(thisActivity, "腹围不能为0");
			}else if(flEdit.getText().toString().length()==0){
				AppUtils.showToast(thisActivity, "股骨长不能为0");
			}else{
				double bpdValue, acValue, flValue;
				try{
					bpdValue = Double.parseDouble(bpdEdit.getText().toString());
					acValue = Double.parseDouble(acEdit.getText().toString());
					flValue = Double.parseDouble(flEdit.getText().toString());
				}catch(NumberFormatException e){
					AppUtils.showToast(thisActivity, "请输入有效的数值");
					return;
				}
				if(bpdValue == 0.0){
					AppUtils.showToast(thisActivity, "双顶径不能为0");
				}else if(acValue == 0.0){
					AppUtils.showToast(thisActivity, "腹围不能为0");
				}else if(flValue == 0.0){
					AppUtils.showToast(thisActivity, "股骨长不能为0");
				}else{
					// A new task is created each time, because an AsyncTask instance can be
					// executed only once. The string argument is not used by fetchWeight.
					weightTask = new WeightTask();
					weightTask.execute("");
				}
			}
		}
	}
	
	/**
	 * 获取胎儿体重
	 *
	 */
	private class WeightTask extends AsyncTask<String,Integer,String>{
		private LoadingDialog loadingDialog;
		@Override
		protected String doInBackground(String... params) {
			fetchWeight(params);
			return null;
		}
		@Override
		protected void onCancelled() {
			// onPostExecute is not called for a cancelled task, so the loading dialog is dismissed
			// here instead.
			super.onCancelled();
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
		}
		/**
		 * doInBackground always returns null, so the message is built from weightResult rather
		 * than from the passed result.
		 */
		protected void showResult(String result) {
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
			// A failed request leaves weightResult null.
			AppUtils.showToast(thisActivity, weightResult == null ? "获取数据失败" : "您的宝宝体重为:\n\n"+weightResult+"斤");
		}
		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}
		@Override
		protected void onPreExecute() {
			loadingDialog= AppUtils.showLoadingDialog(thisActivity);
		}
		protected String fetchWeight(String... params) {
			// The field text is joined as typed. For example, BPD 9.1, AC 30 and FL 7 give
			// "&code=babyweight&BPD=9.1&AC=30&FL=7".
			String babyQuery = "&code=babyweight&BPD="+bpdEdit.getText()+"&AC="+acEdit.getText()+"&FL="+flEdit.getText();
			weightResult = requestValue("GetToolsInfo",babyQuery);
			return null;
		}
	}
	
	
	/**
	 * Sends the action and query through netClient, then reads its "value" string. Any protocol,
	 * JSON or I/O exception is printed and null is returned.
	 */
	public String requestValue(String action,String babyQuery){
		String value = null;
		try {
			netClient.request(action,babyQuery);
			value = netClient.getString("value");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}
}
