/*
 * Runs the sign-up form for one event. onLoader splits a stored birthday into year, month and day
 * strings, binds the form fields, fetches the event named by the "aid" intent extra, and wires the
 * tap and focus handlers. LoadActivityTask reads the reply to show or hide the sex, time-of-day
 * and address fields, prefill earlier answers and record whether login is required. The three
 * pickers share one overlay and the same three wheel views, and pickerMode tells each listener
 * which picker currently owns the main wheel. submitRegistration validates the fields and starts
 * RegisterTask, whose reply either reveals the code field, so the next submit goes to the
 * validation endpoint, or reports the outcome.
 */
package cn.jaldator.music.Activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.Wheel.ArrayWheelAdapter;
import cn.jaldator.framework.library.widget.Wheel.OnWheelChangedListener;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import com.baidu.mobstat.StatService;

import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen built on BasicActivity: getLayout supplies the layout, getTopWidget the title bar, and
 * onLoader holds all setup of views and handlers.
 */
public class ActivityViewInfoReg extends BasicActivity {
	
	private EditText			  phoneEdit;          //手机
	private EditText  		      codeEdit;           //验证码
	private EditText              addressEdit;        //地址
	private EditText              nameEdit;           //宝宝名字
	private EditText              dateEdit;           //预产期
	private EditText              sexEdit;            //宝宝性别
	private EditText			  ampmEdit;				//参与时间
	
	private TextView              titleView;          //活动标题

	private ApiClient	  		  netHelper;          //网络
	private RegisterTask   		  submitTask;         //数据请求task
    private InputMethodManager    inputMethodManager; //软键盘管理类
	
	/**
	 * Set from the event's f_is_address flag; it makes the address field visible and mandatory in
	 * submitRegistration.
	 */
	private boolean               addressRequired;     //是否需要地址
	/**
	 * Becomes true only when a registration reply carries validate == 1; it makes the code
	 * mandatory and switches the post from "sendsmsmore" to "validatemore".
	 */
	private boolean               validateRequired;    //是否需要验证码
	
    /**
     * Earlier answers from the event reply, copied into the form fields when present.
     */
    private JSONObject historyInfo;
	private JSONObject paramJson;
	
	/**
	 * Holds the last chosen time-of-day option; it is only ever assigned entries of the picker's
	 * option list.
	 */
	private String ampmValue = "上午";
	private String sexValue = "男宝宝";
	private String activityId;	             //活动ID
	
	/**
	 * Set to 1 from f_is_login; the send button then opens the login screen instead of submitting
	 * while no user is logged in.
	 */
	private int loginRequired;
	/**
	 * ampmFlag and sexFlag are 1 when the event's "param" object asks for that field; they control
	 * its visibility, its validation and whether it is posted.
	 */
	private int ampmFlag;
	private int sexFlag;
	//年月日
	private String year;
	/**
	 * Two-digit strings such as "03" and "07" taken from the birthday, so they match the padded
	 * wheel entries; the date wheels rewrite them and join them as year-month-day.
	 */
	private String month;
	private String day;
	
	private UserDataStore prefStore;
	
	/**
	 * Looked up again by each picker, since all three pickers share these views.
	 */
	private WheelView wheelMain;// 滚轮列表
	private WheelView wheelSecond;// 滚轮列表
	private WheelView wheelThird;// 滚轮列表
	private LinearLayout selectTypeLayout;
	//当前滚轮用途：0 参与时间，1 宝宝性别，2 日期
	private int pickerMode = 0;
	/**
	 * Kept as fields so the next showDatePicker can detach the previous listener before adding a
	 * new one, so the month and day wheels never carry more than one listener each.
	 */
	private OnWheelChangedListener monthListener;
	private OnWheelChangedListener dayListener;
	
	  // 获取活动详情
    private void loadActivityInfo(){
    	// The fetch starts only with a network; otherwise a toast appears and the fields keep
    	// their layout defaults.
    	if(AppUtils.isNetworkAvailable(thisActivity)){
				LoadActivityTask activityTask = new LoadActivityTask();
			    // fetchActivity ignores the argument; the empty string only fills the varargs.
			    activityTask.execute(new String[]{""});
		    }else{
			    AppUtils.showToast(thisActivity, "无法连接至服务器，请先检查您的网络");
		    }
    }
	
	public void showSexPicker()
	{
		// Set before anything else, so listeners left on the shared main wheel by other pickers
		// ignore its scrolling.
		pickerMode = 1;
		// The field shows "未出生" at once, and the loop below selects the same option (index 2), so
		// field and wheel agree before any scroll.
		sexEdit.setText("未出生");
		wheelMain = (WheelView) thisActivity.findViewById(R.id.wheelView);
		wheelSecond = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		wheelThird = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		// The sex choice needs only the main wheel, so the month and day wheels are hidden.
		wheelSecond.setVisibility(View.GONE);
		wheelThird.setVisibility(View.GONE);
		
		selectTypeLayout = (LinearLayout)thisActivity.findViewById(R.id.select_type_layout);
		Button buttonOk =(Button) thisActivity.findViewById(R.id.button_type_ok);
		selectTypeLayout.setVisibility(View.VISIBLE);
		
	    final String options[] = { "男宝宝","女宝宝", "未出生"};
		wheelMain.setVisibleItems(5);
	    wheelMain.setAdapter(new ArrayWheelAdapter<String>(options));
	    
	    for(int i=0; i<options.length; i++)
	    {
	    	
	    	if(options[i].equals("未出生"))
	    	{
		    	wheelMain.setCurrentItem(i);
	    	}
	    }
	    
	    // The pickerMode == 1 guard matters because closing the overlay by losing focus does not
	    // remove this listener; if another picker later reuses the main wheel, scrolling it will
	    // not write into sexEdit.
	    OnWheelChangedListener listener = new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (pickerMode == 1)
				{
					sexValue = options[newValue];
					sexEdit.setText(sexValue);
				}
			}
		};
		
		wheelMain.addChangingListener(listener);
	    
		
		// setOnClickListener replaces the OK handler installed by the previous picker, so only the
		// current picker's cleanup runs.
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTypeLayout.setVisibility(View.GONE);
				if ((sexValue == null) && pickerMode == 1)
				{
					sexValue = "未出生";
					sexEdit.setText(sexValue);
				}
				// Detaching here stops later pickers' scrolling from reaching this listener at
				// all.
				wheelMain.removeChangingListener(listener);
			}
		});
	}
	    
	public void showAmPmPicker()
	{
		// Claims the main wheel for the time-of-day choice, mirroring showSexPicker with mode 0
		// and "上午" preselected at index 0.
		pickerMode = 0;
		ampmEdit.setText("上午");
		wheelMain = (WheelView) thisActivity.findViewById(R.id.wheelView);
		wheelSecond = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		wheelThird = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		wheelSecond.setVisibility(View.GONE);
		wheelThird.setVisibility(View.GONE);
		
		selectTypeLayout = (LinearLayout)thisActivity.findViewById(R.id.select_type_layout);
		Button buttonOk =(Button) thisActivity.findViewById(R.id.button_type_ok);
		selectTypeLayout.setVisibility(View.VISIBLE);
		
	    final String options[] = { "上午","下午"};
		wheelMain.setVisibleItems(5);
	    wheelMain.setAdapter(new ArrayWheelAdapter<String>(options));
	    
	    for(int i=0; i<options.length; i++)
	    {
	    	
	    	if(options[i].equals("上午"))
	    	{
		    	wheelMain.setCurrentItem(i);
	    	}
	    }
	    
	    OnWheelChangedListener listener = new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Guarded like the sex listener, so a scroll made while another picker owns the
				// wheel does not change ampmEdit.
				if (pickerMode == 0)
				{
					ampmValue = options[newValue];
					ampmEdit.setText(ampmValue);
				}
			}
		};
		
		wheelMain.addChangingListener(listener);
	    
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTypeLayout.setVisibility(View.GONE);
				if ((ampmValue == null) && pickerMode == 0)
				{
					ampmValue = "上午";
					ampmEdit.setText(ampmValue);
				}
				wheelMain.removeChangingListener(listener);
			}
		});
	}
	
    public void showDatePicker()
    {
    	// Placeholder parts from a "0000-00-00" birthday are replaced so the wheels have a real
    	// item to select: year "0000" becomes the current year, and month and day "00" become
    	// "01".
    	pickerMode = 2;
		if (year.equals("0000"))
		{
			year = "" + Calendar.getInstance().get(Calendar.YEAR);
		}
		if (month.equals("00"))
		{
			month = "01";
		}
		if (day.equals("00"))
		{
			day = "01";
		}
		// Calendar snapshot used for the length of the year list and for the fallback values in
		// the listeners below.
		final Calendar c = Calendar.getInstance();

		wheelMain = (WheelView) thisActivity.findViewById(R.id.wheelView);
		wheelSecond = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		wheelThird = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		// Unlike the other pickers, the date needs all three wheels; the OK handler and the
		// focus-loss handler hide them again.
		wheelSecond.setVisibility(View.VISIBLE);
		wheelThird.setVisibility(View.VISIBLE);
		
		selectTypeLayout = (LinearLayout)thisActivity.findViewById(R.id.select_type_layout);
		Button buttonOk =(Button) thisActivity.findViewById(R.id.button_type_ok);
		selectTypeLayout.setVisibility(View.VISIBLE);
		

		// Years run from 1980 to next year, and the index is the year minus 1980, so "2015" selects
		// item 35. A year not in the list leaves the wheel's current item unchanged.
		final String years[] = new String[c.get(Calendar.YEAR) + 2 - 1980];
		for (int i = 0; i < years.length; i++) {
			years[i] = "" + (1980 + i);
		}
		wheelMain.setVisibleItems(5);
		wheelMain.setAdapter(new ArrayWheelAdapter<String>(years));
		for (int i = 0; i < years.length; i++) {
			if (years[i].equals("" + year) && pickerMode == 2) {
				wheelMain.setCurrentItem(i);
			}
		}
		// Each year scroll stores the new year and rewrites the whole field, e.g. "2016" with
		// month "03" and day "07" gives "2016-03-07".
		OnWheelChangedListener listener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView arg0, int arg1, int newValue) {
		
				if (pickerMode == 2)
				{
					year = years[newValue];
					if (month == null) {
						month = "" + (c.get(Calendar.MONTH));
					}
					if (day == null) {
						day = "" + (c.get(Calendar.DAY_OF_MONTH));
					}
			        dateEdit.setText(year+"-"+month+"-"+day);
				}


			}
		};
		wheelMain.addChangingListener(listener);
		
		// Zero-padded so a month taken from the birthday, such as "03", matches an entry.
		final String months[] = {"01","02","03","04","05","06","07","08","09","10","11","12"};
		
		wheelSecond.setVisibleItems(5);
		wheelSecond.setAdapter(new ArrayWheelAdapter<String>(months));
	    // Drops the listener from the previous opening before the new one is added.
	    if (monthListener != null) {
	    	wheelSecond.removeChangingListener(monthListener);
	    }
	    // No pickerMode guard is needed here because only the date picker makes the second wheel
	    // visible.
	    monthListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				month = months[newValue];
				if (day == null && pickerMode == 2)
				{
					day = "" + (c.get(Calendar.DAY_OF_MONTH));
				}
		        dateEdit.setText(year+"-"+month+"-"+day);
			}
		};
	    wheelSecond.addChangingListener(monthListener);
		
	    // Compares "" + month with the padded entries; an unpadded value such as "3" matches
	    // nothing, and the wheel keeps its position.
	    for(int i=0; i<months.length; i++)
	    {
	    	
	    	if(months[i].equals(""+month))
	    	{
		    	wheelSecond.setCurrentItem(i);
	    	}
	    }
	    
		final String days[] = {"01","02","03","04","05","06","07","08","09","10","11","12","13","14","15",
    			"16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","31"};
		
		wheelThird.setVisibleItems(5);
		wheelThird.setAdapter(new ArrayWheelAdapter<String>(days));
		// Same detach-then-add step as for the month wheel.
		if (dayListener != null) {
			wheelThird.removeChangingListener(dayListener);
		}
		dayListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				day = days[newValue];
				if (month == null)
				{
					month = "" + (c.get(Calendar.MONTH));
				}
				if (year == null)
				{
					year = "" + (c.get(Calendar.YEAR));
				}
		        dateEdit.setText(year+"-"+month+"-"+day);
			}
		};
		wheelThird.addChangingListener(dayListener);
		
		// Selects the day matching the stored string, e.g. "07" gives index 6.
		for(int i=0; i<days.length; i++)
	    {
	    	if(days[i].equals(""+day))
	    	{
		    	wheelThird.setCurrentItem(i);
	    	}
	    }

		// Hides the overlay and both extra wheels but removes only the year listener; the month
		// and day listeners stay until the next showDatePicker replaces them.
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTypeLayout.setVisibility(View.GONE);
				wheelSecond.setVisibility(View.GONE);
				wheelThird.setVisibility(View.GONE);
				// If any part is missing, all three parts are reset from the calendar together, so
				// the field never mixes old and new values.
				if (year == null || month == null || day == null) {
					year = "" + (c.get(Calendar.YEAR));
					month = "" + (c.get(Calendar.MONTH));
					day = "" + (c.get(Calendar.DAY_OF_MONTH));
					dateEdit.setText(year + "-" + month + "-" + day);
				}
				wheelMain.removeChangingListener(listener);
			}
		});
    }
    	
	// 提交报名
	public void submitRegistration()
	{
       // The keyboard is hidden first so that the toasts below are not covered.
       inputMethodManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);	
	   
	   // The checks run in order and the first failing one shows its toast and stops, so at most
	   // one message appears; e.g. a 12-digit phone gives "手机号码不合法" even if the name is also
	   // empty.
	   if(AppUtils.isNetworkAvailable(thisActivity)){
			    String phoneNo = phoneEdit.getText().toString().trim();
				if (phoneEdit.getText().length() == 0) {
					AppUtils.showToast(thisActivity,"手机号码不能为空");
				}
				else if (phoneNo.length()>11) {
					AppUtils.showToast(thisActivity,"手机号码不合法");
				} else if (nameEdit.getText().length() == 0) {
					AppUtils.showToast(thisActivity,"姓名不能为空");
				} else if(dateEdit.getText().length() == 0){
					AppUtils.showToast(thisActivity,"预产期不能为空");		
				} else if(addressEdit.getText().length() == 0 && addressRequired){
					AppUtils.showToast(thisActivity,"收件地址不能为空");
				} else if (validateRequired && codeEdit.getText().length() == 0) {
					AppUtils.showToast(thisActivity,"验证码不能为空");
				} else if ((sexFlag == 1) && sexEdit.getText().length() == 0) {
					AppUtils.showToast(thisActivity,"宝宝性别不能为空");
				} else if ((ampmFlag == 1) && ampmEdit.getText().length() == 0) {
					AppUtils.showToast(thisActivity,"参与时间不能为空");
				} else {
					// A new task is created on each submit, since an AsyncTask instance runs only
					// once.
					submitTask = new RegisterTask();
					submitTask.execute(new String[]{""});
				}
		    }else{
			    AppUtils.showToast(thisActivity, "请将您手机的移动数据或WIFI打开");
		    }
	}
	
	// 活动报名
	private class RegisterTask extends AsyncTask {
		JSONObject result;
		private LoadingDialog loadingDialog;
	    @Override
	    protected Object doInBackground(Object... params) {
			// The cast works because execute receives a String[], which Java passes as the varargs
			// array itself.
			return postRegistration((String[]) params);
	   }
	    
	    @Override
	    protected void onPostExecute(Object result) {
	       onRegisterResult((String) result);
	    }
	    
	    @Override
	    protected void onPreExecute() {
		   loadingDialog = AppUtils.showLoadingDialog(thisActivity);
	    }
	  
		/**
		 * Reads the token (userId) and uid from preferences and the channel from the manifest
		 * meta-data, then posts the form as multipart; any exception, such as missing meta-data or
		 * a failed request, is printed and leaves result as it was.
		 */
		protected String postRegistration(String... param) {
               try{
            	   UserDataStore pref = new UserDataStore(thisActivity);
           		   String userId = pref.getString("userId");
 		               
           		   String uid = pref.getString("uid");
           		   
		           String channel = "";
		           ApplicationInfo appInfo = null;
				    appInfo = thisActivity.getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
			        channel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");

		
            	   MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
		            entity.addPart("channel", new StringBody(channel));
	            	entity.addPart("userid", new StringBody(uid,Charset.forName("UTF-8")));
		            entity.addPart("topicid", new StringBody(activityId,Charset.forName("UTF-8")));
			        entity.addPart("name", new StringBody(nameEdit.getText().toString(),Charset.forName("UTF-8")));
		            entity.addPart("expected", new StringBody(dateEdit.getText().toString(),Charset.forName("UTF-8")));
		            entity.addPart("from", new StringBody("2",Charset.forName("UTF-8")));
		            entity.addPart("phone", new StringBody(phoneEdit.getText().toString(),Charset.forName("UTF-8")));
		            entity.addPart("address", new StringBody(addressEdit.getText().toString(),Charset.forName("UTF-8")));
		            entity.addPart("token", new StringBody(userId,Charset.forName("UTF-8")));
		            	
		            // The sex part is added only when the event asked for sex (sexFlag == 1) and
		            // ampmValue is set.
		            if((ampmValue!=null) && (sexFlag == 1))
				    {
		            	entity.addPart("paramsex", new StringBody(sexEdit.getText().toString(),Charset.forName("UTF-8")));
		            }
				    // The time-of-day part is added only when the event asked for it.
				    if((ampmValue!=null) && (ampmFlag == 1))
				    {
		            	entity.addPart("paramampm", new StringBody(ampmEdit.getText().toString(),Charset.forName("UTF-8")));
		            }
				    if(year!=null){
		            	entity.addPart("paramdate", new StringBody(dateEdit.getText().toString(),Charset.forName("UTF-8")));
		            }
				    entity.addPart("paramname", new StringBody(nameEdit.getText().toString(),Charset.forName("UTF-8")));
				    // Once the server has asked for a code, the code is posted with the form to
				    // "validatemore"; before that the form goes to "sendsmsmore".
				    if (validateRequired) {
		            	entity.addPart("checknum", new StringBody(codeEdit.getText().toString(),Charset.forName("UTF-8")));
					    result = netHelper.post("validatemore", entity);	
		            }else{
		            	result = netHelper.post("sendsmsmore", entity);
		            }
                } catch (Exception e) {
	            	e.printStackTrace();	
	            }
              return null;
         }
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		     AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
		}

		protected void onRegisterResult(String result1) {
			// error starts at 1, so a reply without an "error" key makes getInt throw, the
			// exception is caught, and the reply is handled as a failure showing "msg".
			int error = 1;
			if (result != null) {
				
				try {
					error = result.getInt("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}
                //数据请求成功
				if(error == 0){
					// validate == 1 reveals the code field, locks the phone so the code stays tied
					// to that number, and moves focus to the code; the next submit then requires
					// the code.
					int needValidate = result.optInt("validate");
					if (needValidate == 1) {
						validateRequired = true;
						codeEdit.setVisibility(View.VISIBLE);
						phoneEdit.setEnabled(false);
						codeEdit.setFocusable(true);
						codeEdit.setFocusableInTouchMode(true);
						codeEdit.requestFocus();
						codeEdit.requestFocusFromTouch();
						
						AppUtils.showToast(thisActivity,"验证码已发送到您的手机，请填写验证码完成报名！");
					} else {
						validateRequired = false;
						int successid = result.optInt("successid");
					    // successid values 1 to 4 each show a message; any other value shows
					    // nothing.
					    switch (successid) { 
					      case 1: 
					    	  AppUtils.showToast(thisActivity,"手机认证和活动报名成功!",true);
			            	  break;
					      case 2: 
					    	  AppUtils.showToast(thisActivity,"您已经报名成功，请等待通知！",true);
			            	  break;
					      case 3: 
					    	  AppUtils.showToast(thisActivity,"您已经成功报名，请等待通知！",true);
			            	  break;
					      case 4: 
					    	  AppUtils.showToast(thisActivity,"获取信息异常",true);
			            	  break;
                         }
					}
				}else{
					String msg   = result.optString("msg");
		        	AppUtils.showToast(thisActivity, msg);
				}
		      //数据请求失败
			} else {
	        	AppUtils.showToast(thisActivity, "连接服务器失败");
			}	 
			// Reached on every path, so the dialog from onPreExecute is always dismissed.
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
		}
	}
	
	// 获取活动详情
	class LoadActivityTask extends AsyncTask {
		JSONObject result;
		private LoadingDialog loadingDialog;
	    @Override
	    protected Object doInBackground(Object... params) {
			return fetchActivity((String[]) params);
	    }
	
	    @Override
	    protected void onPostExecute(Object result) {
	        onActivityLoaded((String) result);
	    }
	    
	    @Override
	    protected void onPreExecute() {
		   loadingDialog = AppUtils.showLoadingDialog(thisActivity);
	       super.onPreExecute();
	    }
	  
	    /**
	     * Posts the event id from the intent, adding the stored uid only when a user is logged in,
	     * so the server can return that user's earlier answers.
	     */
	    protected String fetchActivity(String... param) {
        	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
	           entity.addPart("activityid", new StringBody(activityId,Charset.forName("UTF-8")));
	          
	           if(AppUtils.isLoggedIn(thisActivity)){
		    	    UserDataStore pref = new UserDataStore(thisActivity);
		    	    String uid = pref.getString("uid");
		    	    entity.addPart("userid", new StringBody(uid,Charset.forName("UTF-8")));
		       }
	                   
               result = netHelper.post("GetActivityById", entity);
            } catch (Exception e) {
            	e.printStackTrace();	
            }
            return null;
        }

	    protected void onActivityLoaded(String s) {
	          super.onPostExecute(s);
	          if (result != null) {	
	    			
					int error = -1;
					// optInt returns 0 for a missing key, so a reply without "error" is handled as
					// a success.
					error = result.optInt("error");
					//请求成功
					if(error == 0){
						String history = result.optString("history");
						if ((history!=null) && (history.length() != 0)) {
					    }

                        paramJson = result.optJSONObject("param");
						historyInfo  = result.optJSONObject("history");
						
						//宝宝性别和参与时间是否存在
						ampmFlag = paramJson.optInt("ampm");
						sexFlag  = paramJson.optInt("sex");
						
						if (ampmFlag == 1) {
							ampmEdit.setVisibility(View.VISIBLE);
						} else {
							ampmEdit.setVisibility(View.GONE);
						}

						if (sexFlag == 1) {
							sexEdit.setVisibility(View.VISIBLE);
						} else {
							sexEdit.setVisibility(View.GONE);
						}

						if(historyInfo != null){
							phoneEdit.setText(historyInfo.optString("phone"));
							// The server may send the literal text "null"; name and sex are copied
							// only when they differ from it.
							if(!historyInfo.optString("name").equals("null")){
								nameEdit.setText(historyInfo.optString("name"));
							}
							dateEdit.setText(historyInfo.optString("date"));
							addressEdit .setText(historyInfo.optString("address"));
							if(!historyInfo.optString("sex").equals("null")){
								sexEdit.setText(historyInfo.optString("sex"));
							}
							ampmEdit.setText(historyInfo.optString("ampm"));
						}
						
						JSONObject info = result.optJSONObject("info");
						String title = info.optString("f_title");
						titleView.setText(title);
						
						int isFinish = info.optInt("f_is_end");
						
						loginRequired = info.optInt("f_is_login");
						// Opens the login screen at once when login is required and nobody is
						// logged in; loginRequired also gates the send button.
						if(loginRequired == 1){
							redirectToLogin();
						}
						
						// For a finished event only a toast is shown, and the address field keeps
						// its layout visibility.
						if(isFinish == 1){
							AppUtils.showToast(thisActivity,"很抱歉，活动已经结束",true);
						}else{
							if(info.optInt("f_is_address") == 1){
								addressRequired = true;
								addressEdit.setVisibility(View.VISIBLE);
							}else{
								addressRequired = false;
								addressEdit.setVisibility(View.GONE);
							}
					   }
				}else{
						String msg   = result.optString("msg");
			        	AppUtils.showToast(thisActivity, msg);
				} 
			}else{
	        	AppUtils.showToast(thisActivity, "连接服务器失败");
			}
		AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
	  }
	}
	
	@Override
	public int getLayout() {
		return R.layout.activity_view_baoming;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget top = new TopWidget(thisActivity);
		top.hideRightLayout();
		top.hideEdit();
		top.setTitle("活动报名");
		return top;
	}

	@Override
	public void onLoader() {
		   prefStore = new UserDataStore(thisActivity);
           // Stored birthday text; "none" is replaced by today's date in yyyy-MM-dd form so the
           // parsing below always finds two dashes.
           String birthday = prefStore.getString("bithdayText");
           if (birthday.equals("none")) {
               birthday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
           }
        // For "2015-03-07": day is the text after the last dash ("07"), month the text between the
        // first two dashes ("03"), and year the text before the first dash ("2015").
        day = birthday.substring(birthday.lastIndexOf("-")+1, birthday.length());  
        month = birthday.substring(birthday.indexOf("-", 0)+1, birthday.indexOf("-", birthday.indexOf("-", 0)+1));
        year = birthday.substring(0, birthday.indexOf("-", 0));     
	   netHelper = new ApiClient(thisActivity);
       //获取活动ID
	   activityId = getIntent().getStringExtra("aid");
	   
       titleView = (TextView)thisActivity.findViewById(R.id.activity_title);

	   phoneEdit   = (EditText)thisActivity.findViewById(R.id.phone);
	   codeEdit	   = (EditText)thisActivity.findViewById(R.id.code);

	   nameEdit    = (EditText)thisActivity.findViewById(R.id.bbname);
	   sexEdit     = (EditText)thisActivity.findViewById(R.id.bbSex);
	   ampmEdit     = (EditText)thisActivity.findViewById(R.id.ampm);
	   dateEdit    = (EditText)thisActivity.findViewById(R.id.expected);
       UserDataStore prefs = new UserDataStore(thisActivity);
       // The birthday becomes only a hint for the date field, and only when it holds a real date,
       // not "none" or "0000-00-00".
       if ((prefs.getString("bithdayText") != null) && !(prefs.getString("bithdayText").equals("none")) && !(prefs.getString("bithdayText").equals("0000-00-00")))
       {
           dateEdit.setHint(prefs.getString("bithdayText"));
       }
	   addressEdit = (EditText)thisActivity.findViewById(R.id.address);
		   
	   // Hidden until a registration reply asks for a code.
	   codeEdit.setVisibility(View.GONE);
			  	  
	   // Started after the fields are bound, because the reply writes into them.
	   loadActivityInfo();

       //报名
	   ((Button) thisActivity.findViewById(R.id.send_sys)).setOnClickListener(new View.OnClickListener() {
	   @Override
	    public void onClick(View v) {
			//判断是否需要登陆
			   if(loginRequired == 1 && !AppUtils.isLoggedIn(thisActivity)){
				    Intent intent = new Intent();
	                intent.setClass(thisActivity,UserLoginActivity.class);
	                thisActivity.startActivity(intent);
			   }else{
				   submitRegistration();
			   }
		   }
	   });
  
       // Needed by submitRegistration and the focus handlers below.
       inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

       //锁定EditText控件
	   dateEdit.setInputType(InputType.TYPE_NULL);
		dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus hides the keyboard and opens the picker, and losing focus closes
				// the overlay; the click handler below reopens the picker when the field is tapped
				// while it already has focus.
				if (hasFocus) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 0);
					showDatePicker();
				} else {
					selectTypeLayout.setVisibility(View.GONE);
					wheelSecond.setVisibility(View.GONE);
					wheelThird.setVisibility(View.GONE);
				}
			}
		});
		dateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		
	   sexEdit.setInputType(InputType.TYPE_NULL);
		// Same focus and click pairing as the date field, opening the sex picker instead.
		sexEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 0);
					showSexPicker();
				} else {
					selectTypeLayout.setVisibility(View.GONE);
					wheelSecond.setVisibility(View.GONE);
					wheelThird.setVisibility(View.GONE);
				}
			}
		});
		sexEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSexPicker();
			}
		});
 
	   // This field has only a click handler, so moving focus away does not close its picker.
	   ampmEdit.setInputType(InputType.TYPE_NULL);
		ampmEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAmPmPicker();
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
	 * 统计跳转
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the statistics session covers the time the screen is
		// visible.
		StatService.onResume(thisActivity);
	}

	/**
	 * 统计跳转
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Ends the statistics session that onResume started.
		StatService.onPause(thisActivity);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	//跳转至登陆界面
	private void redirectToLogin(){
		    // Opens the login screen only when no user is logged in; this activity stays
		    // underneath.
		    if(!AppUtils.isLoggedIn(thisActivity)){
			     Intent intent = new Intent();
                 intent.setClass(thisActivity,UserLoginActivity.class);
                 thisActivity.startActivity(intent);
		    }
	}
}
