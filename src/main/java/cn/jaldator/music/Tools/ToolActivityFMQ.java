/*
 * Shows a screen where the user picks a date on three wheels and types a short cycle-length value,
 * then posts both to the "GetToolsInfo" API under code "fenmian" and shows the three returned
 * fields. onLoader binds the views and two click handlers. Tapping the date text opens the wheel
 * panel through setupDatePickers, and tapping the calculate button calls submit. The wheel
 * listeners and the panel's OK button share the year, month and day fields and rewrite dateText as
 * "year-month-day" without zero padding. submit checks that text and the input, then starts a
 * QueryTask, which posts off the UI thread and fills the result views on it.
 */
package cn.jaldator.music.Tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.Wheel.ArrayWheelAdapter;
import cn.jaldator.framework.library.widget.Wheel.OnWheelChangedListener;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class ToolActivityFMQ extends  BasicActivity{

	private TextView dateText,overtimeText,bornText,wdText;
	private ScrollView resultView;
	private EditText weekInput;
	/**
	 * Unpadded date parts shared by the three wheel listeners and the OK button. They keep their
	 * values between openings of the panel, except month, which setupDatePickers resets each time.
	 */
	private String year,month,day;
	/**
	 * listening is set true on each opening and is read only by the year listener. dayFlag and
	 * monthFlag are only assigned in the shown code.
	 */
	private boolean listening,dayFlag,monthFlag;
	private InputMethodManager inputManager;
	private String message;
	private ApiClient api;
	private QueryTask queryTask;
	/**
	 * Kept in fields so the next call to setupDatePickers can detach the previous month and day
	 * listeners before it attaches new ones. The year listener is instead detached by the OK
	 * button.
	 */
	private OnWheelChangedListener monthListener,dayListener;
	
	
	
	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget tp=new TopWidget(thisActivity);
		tp.hideEdit();
		tp.setTitle("分娩期自测");
		return tp;
	}

	@Override
	public int getLayout() {
		return R.layout.tools_newview_fmq;
	}

	@Override
	public void onLoader() {
		api=new ApiClient(thisActivity);
		AdvView av=new AdvView(this);
		av.showAdv();
		overtimeText=(TextView)thisActivity.findViewById(R.id.fmq_showShouyun);
		bornText=(TextView)thisActivity.findViewById(R.id.fmq_showYcq);
		wdText=(TextView)thisActivity.findViewById(R.id.fmq_showZhouqi);
		resultView =(ScrollView)thisActivity.findViewById(R.id.fmq_result);
		dateText =(TextView)thisActivity.findViewById(R.id.nidexuexing_text);
		weekInput=(EditText)thisActivity.findViewById(R.id.peiyouxuexing_text);
        final Button jsButton=(Button)thisActivity.findViewById(R.id.js_button);
		inputManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		jsButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The keyboard is closed using the button's own window token before validation
				// runs.
				inputManager.hideSoftInputFromWindow(jsButton.getWindowToken(), 0);
				submit();
			}
		});
		// Opening the picker first closes any keyboard left open by the cycle field.
		dateText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();
				setupDatePickers();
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
	 * Each call rebuilds all three wheel adapters and listeners and shows the picker panel. The
	 * panel stays open until its OK button is pressed.
	 */
	public void setupDatePickers() {
		monthFlag=false;
		listening=true;
		dayFlag=false;
		// Month is preset to the current month, which the month wheel is set to below.
		month=(Calendar.getInstance().get(Calendar.MONTH)+1)+"";
		final Calendar calendar = Calendar.getInstance();
		final WheelView yearWheel=(WheelView)thisActivity.findViewById(R.id.wheelView);
		final WheelView monthWheel =(WheelView)thisActivity.findViewById(R.id.wheelView2);
		final WheelView dayWheel=(WheelView)thisActivity.findViewById(R.id.wheelView3);
		// Without this removal, every reopening would add one more month and day listener, and
		// each of them would rewrite the shared fields and the date text.
		if(monthListener!=null){
			monthWheel.removeChangingListener(monthListener);
		}
		if(dayListener!=null){
			dayWheel.removeChangingListener(dayListener);
		}
		monthWheel.setVisibility(View.VISIBLE);
		dayWheel.setVisibility(View.VISIBLE);
		final LinearLayout layout=(LinearLayout)thisActivity.findViewById(R.id.select_type_layout);
		final Button button=(Button)thisActivity.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);
		// Years run from 1980 to the later of the current year and 2019. For example, in 2024 this
		// gives 2024-1980+1 = 45 entries, "1980" to "2024".
		final String[] years = new String[Math.max(calendar.get(Calendar.YEAR),2019)-1980+1];
		for(int i=0;i<years.length;i++){
			years[i]=(1980+i)+"";
		}
		yearWheel.setVisibleItems(5);
		yearWheel.setAdapter(new ArrayWheelAdapter<String>(years));
		// If the current year is before 1980, no year is preselected.
		for(int i=0;i<years.length;i++){
			if(years[i].equals(""+calendar.get(Calendar.YEAR))){
				// The year listener is attached only after this, so preselecting the current year
				// writes neither year nor the date text.
				yearWheel.setCurrentItem(i);
			}
		}
		
		final OnWheelChangedListener yearListener=new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Missing parts are taken from today. For example, choosing 2020 on 5 March with
				// nothing else set writes "2020-3-5".
				if(listening){
					ToolActivityFMQ.this.year=years[newValue];
					if(ToolActivityFMQ.this.month==null){
						ToolActivityFMQ.this.month=(calendar.get(Calendar.MONTH)+1)+"";
					}
					if(ToolActivityFMQ.this.day==null){
						ToolActivityFMQ.this.day=calendar.get(Calendar.DAY_OF_MONTH)+"";
					}
					dateText.setText(ToolActivityFMQ.this.year+"-"+ToolActivityFMQ.this.month+"-"+ToolActivityFMQ.this.day);
				}
			}
		};
		yearWheel.addChangingListener(yearListener);
		final String[] months = {"1", "2", "3", "4", "5", "6", "7", "8",  
		        "9", "10", "11", "12"
		};
		monthWheel.setVisibleItems(5);
		monthWheel.setAdapter(new ArrayWheelAdapter<String>(months));
		monthListener=new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Unlike the day listener, this one fills only day from today, not year. It is
				// attached before the wheel is moved to the current month below.
				ToolActivityFMQ.this.month=months[newValue];
				if(ToolActivityFMQ.this.day==null){
					ToolActivityFMQ.this.day=calendar.get(Calendar.DAY_OF_MONTH)+"";
				}
				dateText.setText(ToolActivityFMQ.this.year+"-"+ToolActivityFMQ.this.month+"-"+ToolActivityFMQ.this.day);
				
			}
		};
		monthWheel.addChangingListener(monthListener);
		for(int i=0;i<months.length;i++){
			if(months[i].equals(""+(calendar.get(Calendar.MONTH)+1))){
				monthWheel.setCurrentItem(i);
			}
		}
		// The day list always has 31 entries, whatever month is chosen. The composed date is checked
		// in submit before it is sent.
		final String[] days = {"1", "2", "3", "4", "5", "6", "7", "8",  
		        "9", "10", "11", "12", "13", "14", "15", "16", "17", "18",  
		        "19", "20", "21", "22", "23", "24", "25", "26", "27", "28",  
		        "29", "30", "31"
		};
		dayWheel.setVisibleItems(5);
		dayWheel.setAdapter(new ArrayWheelAdapter<String>(days));
		dayListener=new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Fills both month and year from today when they are unset, so a day pick alone
				// yields a full date.
				ToolActivityFMQ.this.day=days[newValue];
				if(ToolActivityFMQ.this.month==null){
					ToolActivityFMQ.this.month=(calendar.get(Calendar.MONTH)+1)+"";
				}
				if(ToolActivityFMQ.this.year==null){
					ToolActivityFMQ.this.year=calendar.get(Calendar.YEAR)+"";
				}
				dateText.setText(ToolActivityFMQ.this.year+"-"+ToolActivityFMQ.this.month+"-"+ToolActivityFMQ.this.day);
				
			}
		};
		dayWheel.addChangingListener(dayListener);
		for(int i=0;i<days.length;i++){
			if(days[i].equals(""+calendar.get(Calendar.DAY_OF_MONTH))){
				dayWheel.setCurrentItem(i);
			}
		}
		// The OK button hides the panel and its month and day wheels. The next call to
		// setupDatePickers shows them again.
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
				monthWheel.setVisibility(View.GONE);
				dayWheel.setVisibility(View.GONE);
				// When all three parts are set, the text the listeners already wrote is kept
				// unchanged.
				if(ToolActivityFMQ.this.year!=null&&ToolActivityFMQ.this.month!=null&&ToolActivityFMQ.this.day!=null){
					
				}else{
					// Nothing fully picked: fall back to today's date
					ToolActivityFMQ.this.year=calendar.get(Calendar.YEAR)+"";
					ToolActivityFMQ.this.month=(calendar.get(Calendar.MONTH)+1)+"";
					ToolActivityFMQ.this.day=calendar.get(Calendar.DAY_OF_MONTH)+"";
					dateText.setText(ToolActivityFMQ.this.year+"-"+ToolActivityFMQ.this.month+"-"+ToolActivityFMQ.this.day);
				}
				// Only the year listener is detached here. The month and day listeners stay
				// attached until the next opening removes them.
				yearWheel.removeChangingListener(yearListener);
			}
		});
	}    
	/**
	 * This checks that the date text is a real date and that the cycle field has 1 to 3
	 * characters. It does not check that the value is numeric.
	 */
	public void submit(){
		if(isNetworkAvailable(thisActivity)){
			if(weekInput.getText().length()==0){
				AppUtils.showToast(thisActivity,"平均月经周期不能为空");
			}else if(weekInput.getText().length()>3){
				AppUtils.showToast(thisActivity,"请输入正确的平均月经周期天数");
			}else if(!isValidDate(dateText.getText()+"")){
				AppUtils.showToast(thisActivity,"请选择正确的日期");
			}else{
				// A new task is made on each submit, because an AsyncTask instance can be executed
				// only once. The "" argument is not read by requestInfo.
				queryTask=new QueryTask();
				queryTask.execute("");
			}
		}else{
			AppUtils.showToast(thisActivity,"请将您手机的移动数据或WIFI打开");
		}

	}
	/**
	 * Returns false when there is no active network at all, and otherwise reports whether the
	 * active network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {  
	    NetworkInfo activeNetworkInfo = ((ConnectivityManager) context  
	            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();  
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();  
	}

	@Override
	public void onResume() {
		super.onResume();
		// The statistics calls in onResume and onPause are paired, so each visit to the screen is
		// reported with a start and an end.
		StatService.onResume(thisActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(thisActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Non-lenient parsing rejects impossible dates: "2023-2-30" fails and "2023-2-28" passes. The
	 * "M" and "d" fields accept the unpadded one- or two-digit parts the listeners write. A text
	 * with a part still unset, such as "null-3-5", also fails.
	 */
	private boolean isValidDate(String text){
		SimpleDateFormat format=new SimpleDateFormat("yyyy-M-d",Locale.US);
		format.setLenient(false);
		try {
			format.parse(text);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
	private void hideKeyboard(){
		// Does nothing when no view has focus. HIDE_NOT_ALWAYS leaves a keyboard that the user
		// opened explicitly.
		if (getCurrentFocus() != null) 
		{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} 
	}
	/**
	 * The reply is kept in the result field, and doInBackground always returns null. showResult
	 * reads that field, not its parameter. On any exception the field stays null, and the dialog
	 * closes with an error toast shown.
	 */
	private class QueryTask extends AsyncTask<String,Integer,String>{
		private LoadingDialog dialog;
		ApiClient api=new ApiClient(thisActivity);
		/**
		 * Written on the worker thread in requestInfo and read in showResult. AsyncTask runs
		 * onPostExecute after doInBackground completes, so the value written there is visible on
		 * the UI thread.
		 */
		JSONObject result;
		
		@Override
		protected void onPreExecute() {
			// The dialog opened here is closed either in showResult or in onCancelled.
			dialog=AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected String doInBackground(String... params) {
			return requestInfo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}
		protected String requestInfo(String...params){
			try {
				// Three text parts are sent: the fixed code, the date text and the raw cycle-field
				// text.
				MultipartEntity entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("code", new StringBody("fenmian"));
				// This sends whatever the date text shows. submit checks that it is a real date
				// before the task starts.
				entity.addPart("date", new StringBody(dateText.getText()+""));
				entity.addPart("mweek", new StringBody(weekInput.getText()+""));
				result=api.post("GetToolsInfo", entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onCancelled() {
			// A cancelled task only closes the dialog. It shows no result or toast.
			super.onCancelled();
			AppUtils.dismissLoadingDialog(thisActivity,dialog);
		}
		
		protected void showResult(String result){
			if(this.result!=null){
				// optInt returns 0 when "error" is missing or not a number, so such a reply is
				// treated as a success. Missing result fields then show as empty text.
				if(this.result.optInt("error")==0){
					overtimeText.setText(this.result.optString("overtime"));
					bornText.setText(this.result.optString("born"));
					wdText.setText(this.result.optString("wd"));
					resultView.setVisibility(View.VISIBLE);
				}else{
					// The server message is kept in the activity's message field before it is
					// shown.
					message=this.result.optString("msg");
					AppUtils.showToast(thisActivity, message);
				}
			}else{
				AppUtils.showToast(thisActivity,"网络请求失败，请稍后重试");
			}
			// The dialog is closed on every path, whether the request succeeded, the server
			// reported an error or the network failed.
			AppUtils.dismissLoadingDialog(thisActivity,dialog);
		}
	}
}
