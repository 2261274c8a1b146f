/*
 * Shows an input form with two numeric fields, a submit button and a fixed table image, and asks a
 * server for a result from the two numbers. A tap runs submitQuery, which checks that the age is
 * 18 to 45, the month is 1 to 12 and the network is up, showing a toast and stopping at the first
 * failure. GenderQueryTask then posts both numbers to "GetTableResult" in the background. On the
 * UI thread it passes 1 or 2 to ToolActivityBaby.instance.showBabyResult.
 * ToolActivityBaby.instance supplies the context for every toast, dialog and bitmap call here.
 */
package cn.jaldator.music.Tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class ToolQGFragment extends Fragment{
	private View rootView;
	private EditText ageEditText;//年龄的EditText
	private EditText monthEditText;//受孕农历月份的EditText
	private Button submitButton;//提交查询的按钮
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		//加载视图文件
		rootView = inflater.inflate(R.layout.fragment_qinggong_view, container, false);
		//初始化界面上的控件
		initViews();
		//初始化界面的监听器
		initListeners();
		return rootView;
	}
	
	/***
	 * 初始化界面上的控件
	 */
	private void initViews() {
		//初始化获取年龄输入框
		ageEditText = (EditText) rootView.findViewById(R.id.ageEdit);
		ageEditText.setHintTextColor(Color.parseColor("#939393"));
		//初始化获取受孕农历月份的输入框
		monthEditText = (EditText) rootView.findViewById(R.id.monthEdit);
		monthEditText.setHintTextColor(Color.parseColor("#939393"));
		//初始化查询清宫表的提交按钮
		submitButton = (Button) rootView.findViewById(R.id.js_button);
		//初始化清宫表图片
		ImageView qinggongImage = (ImageView) rootView.findViewById(R.id.qinggongbiaoImg);
		// The bitmap is read with ToolActivityBaby.instance as context, so that static instance
		// must already be set when this view is built.
		Bitmap bm = AppUtils.readBitmap(ToolActivityBaby.instance, R.drawable.qinggongbiao);
		qinggongImage.setImageBitmap(bm);
	}
	
	/***
	 * 初始化界面的监听器
	 */
	private void initListeners() {
		submitButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				submitQuery();
			}
		});
	}
	
	/**
	 * 提交查询
	 */
	private void submitQuery() {
		// Blank fields are rejected first, so parsing below only ever sees non-empty text.
		if(ageEditText.getText().toString() == null || ageEditText.getText().toString().length() < 1){
			AppUtils.showToast(ToolActivityBaby.instance, "\u5e74\u9f84\u4e0d\u80fd\u4e3a\u7a7a");
			return;
		}
		
		if(monthEditText.getText().toString() == null || monthEditText.getText().toString().length() < 1){
			AppUtils.showToast(ToolActivityBaby.instance, "\u53d7\u5b55\u519c\u5386\u6708\u4efd\u4e0d\u80fd\u4e3a\u7a7a");
			return;
		}
		
		int age;
		// Non-numeric text becomes -1, which the range check rejects, so "abc" gets the same toast
		// as "17".
		try{
			age = Integer.parseInt(ageEditText.getText().toString());
		}catch(NumberFormatException e){
			age = -1;
		}
		// The bounds are inclusive: 18 and 45 pass, 17 and 46 fail.
		if(age < 18 || age > 45){
			AppUtils.showToast(ToolActivityBaby.instance, "\u5e74\u9f84\u8bf7\u586b\u519918-45\u4e4b\u95f4\u7684\u6574\u6570");
			return;
		}
		
		int month;
		// Unparseable text becomes 0, which lies outside 1-12, so it is rejected the same way as
		// "13".
		try{
			month = Integer.parseInt(monthEditText.getText().toString());
		}catch(NumberFormatException e){
			month = 0;
		}
		if(month < 1 || month > 12){
			AppUtils.showToast(ToolActivityBaby.instance, "\u6708\u4efd\u8bf7\u586b\u51991-12\u4e4b\u95f4\u7684\u6574\u6570");
			return;
		}
		if(!AppUtils.isNetworkAvailable(ToolActivityBaby.instance)){
			AppUtils.showToast(ToolActivityBaby.instance, "\u8bf7\u5148\u68c0\u67e5\u60a8\u7684\u7f51\u7edc");
			return;
		}
		// Validated values reach the task through its constructor; doInBackground ignores the
		// empty-string argument.
		new GenderQueryTask(age,month).execute("");
	}
	
	/**
	 * Holds the validated pair and shows a loading dialog before the request. The parsed response
	 * is kept in the result field, and onPostExecute reads that field instead of the returned
	 * String.
	 */
	class GenderQueryTask extends AsyncTask<String,Integer,String>{
		LoadingDialog progressDialog;
		ApiClient apiClient;
		JSONObject result;
		int age;
		int month;
		
		public GenderQueryTask(int age,int month){
			this.age = age;
			this.month = month;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			progressDialog = AppUtils.showLoadingDialog(ToolActivityBaby.instance);
			apiClient = new ApiClient(ToolActivityBaby.instance);
		}

		@Override
		protected String doInBackground(String... params) {
			try{
				// Both numbers are sent as UTF-8 text parts of a browser-compatible multipart
				// body, for example age "30" and month "5".
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("age", new StringBody(this.age + "", Charset.forName(HTTP.UTF_8)));
				reqEntity.addPart("month", new StringBody(this.month + "", Charset.forName(HTTP.UTF_8)));
				result = apiClient.post("GetTableResult", reqEntity);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String success){
			super.onPostExecute(success);
			// The dialog is dismissed before the outcome is checked, so it closes on success and
			// on failure alike.
			AppUtils.dismissLoadingDialog(ToolActivityBaby.instance, progressDialog);
			
			// A missing response or a non-zero "error" field counts as failure; optInt treats an
			// absent field as 0.
			if (result == null || result.optInt("error") != 0) {
				AppUtils.showToast(ToolActivityBaby.instance, "\u67e5\u8be2\u5931\u8d25");
				return;
			}
			String msg = result.optString("msg");
			// Only two exact msg values are recognised, mapped to 1 and 2. Any other text shows
			// the failure toast, including the empty string that optString gives when "msg" is
			// absent.
			if (msg.equals("\u7537")){
				ToolActivityBaby.instance.showBabyResult(1);
			} else if (msg.equals("\u5973")) {
				ToolActivityBaby.instance.showBabyResult(2);
			} else {
				AppUtils.showToast(ToolActivityBaby.instance, "\u67e5\u8be2\u5931\u8d25");
			}
		}
	}
}
