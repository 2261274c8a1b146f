/*
 * Runs the due-date calculator screen: the user picks a date on three wheels (year, month, day)
 * and a cycle length of 3, 4 or 5 weeks, then a background task posts both to the "GetToolsInfo"
 * call and shows the returned date and week count. onLoader binds the views and the two click
 * handlers. initDatePicker fills the shared selectedYear, selectedMonth and selectedDay fields and
 * writes them into dateText. ycqZhou sets cycleLabel. QueryTask sends dateText's text and
 * cycleLabel, and onBackClick hands the shown result back to the caller as the "yuchanqi" extra.
 */
package cn.jaldator.music.Tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolActivityYCQ extends BasicActivity implements TopWidget.BackClickListener {

	private TextView dateText, resultView, cycleWeekText, week3View, week4View, week5View;
	private QueryTask queryTask;
	private ApiClient netClient;
	private String selectedYear, selectedMonth, selectedDay;
	/**
	 * fromSettings comes from the launching intent's "isFromSetting" extra. It hides the top bar's
	 * right side and makes a successful query return to the caller at once. Of these flags, only
	 * listening is read in the code shown.
	 */
	private boolean listening, dateSelected, pendingUpdate, fromSettings;
	private ScrollView resultScroll;
	/**
	 * Sent as-is as the "mweek" field; only onLoader and ycqZhou assign it, always as a digit
	 * followed by 周.
	 */
	private String cycleLabel; // 默认4周

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topwidget = new TopWidget(thisActivity);
		topwidget.setTitle("预产期计算");
		topwidget.hideEdit();
		topwidget.setListener(this);
		fromSettings = getIntent().getBooleanExtra("isFromSetting", false);
		if (fromSettings) {// 若从设置里进入，则隐藏右侧布局
			topwidget.hideRightLayout();
		}
		return topwidget;
	}

	@Override
	public int getLayout() {

		return R.layout.tools_newview_ycq;
	}

	@Override
	public void onLoader() {
		thisActivity = this;
		netClient = new ApiClient(thisActivity);
		new AdvView(this).showAdv();
		dateText = (TextView) thisActivity
				.findViewById(R.id.peiyouxuexing_text);
		week3View = (TextView) thisActivity.findViewById(R.id.ycq_3zhou);
		week4View = (TextView) thisActivity.findViewById(R.id.ycq_4zhou);
		week5View = (TextView) thisActivity.findViewById(R.id.ycq_5zhou);
		resultView = (TextView) thisActivity.findViewById(R.id.fmq_showYcq);
		resultScroll = (ScrollView) thisActivity.findViewById(R.id.ycq_result);
		cycleWeekText = (TextView) thisActivity
				.findViewById(R.id.ycq_showZhouqi);

		
		// Highlighting week4View here matches the cycleLabel set just below; a different default
		// needs both lines changed together.
		week4View.setBackgroundResource(R.drawable.tv_red_shape);
		week4View.setTextColor(Color.rgb(255, 255, 255));
		cycleLabel = "4周";
		// Each tap rebuilds the wheel adapters and registers new listeners through initDatePicker;
		// the confirm button removes them again.
		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				initDatePicker();
			}
		});
		((Button) thisActivity.findViewById(R.id.js_button))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onQueryClick();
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

	public void initDatePicker() {

		// Setting listening to true again matters because the year listener ignores changes while
		// it is false.
		dateSelected = false;
		listening = true;
		pendingUpdate = false;
		// Month restarts at the current month on every opening, but year and day keep whatever an earlier pick
		// left. The null fallbacks in the listeners therefore only apply to the first opening.
		selectedMonth = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";

		final Calendar calendar = Calendar.getInstance();
		final WheelView yearWheel = (WheelView) thisActivity
				.findViewById(R.id.wheelView);
		final WheelView monthWheel = (WheelView) thisActivity
				.findViewById(R.id.wheelView2);
		final WheelView dayWheel = (WheelView) thisActivity
				.findViewById(R.id.wheelView3);

		monthWheel.setVisibility(View.VISIBLE);
		dayWheel.setVisibility(View.VISIBLE);

		final LinearLayout layout = (LinearLayout) thisActivity
				.findViewById(R.id.select_type_layout);
		final Button button = (Button) thisActivity
				.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);

		final OnWheelChangedListener yearListener;
		final OnWheelChangedListener monthListener;
		final OnWheelChangedListener dayListener;

		/*
		 * 年份wheelView listen
		 */
		final String[] year = new String[Math.max(calendar.get(Calendar.YEAR), 2019) - 1979];
		// The list runs from 1980 to the later of the current year and 2019; in 2024 the length is
		// 2024 - 1979 = 45, giving 1980 to 2024.
		for (int i = 0; i < year.length; i++) {
			year[i] = (1980 + i) + "";
		}

		yearWheel.setVisibleItems(5);
		yearWheel.setAdapter(new ArrayWheelAdapter<String>(year));

		// set current time
		for (int i = 0; i < year.length; i++) {
			// The year wheel's current item is set before its listener is added, while the month
			// and day wheels get their listeners before their current items are set. Any change
			// notice from setCurrentItem can therefore reach the month and day listeners but never
			// the year listener.
			if (year[i].equals(calendar.get(Calendar.YEAR) + "")) {// 获取系统年份
				yearWheel.setCurrentItem(i);
			}
		}

		// Only the year listener checks the listening flag. All three listeners are removed
		// on confirm.
		yearListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				if (listening) {

					// Wheel index maps straight to the list: index 0 gives "1980" and index 44
					// gives "2024".
					selectedYear = year[newValue];

					if (selectedMonth == null) {
						selectedMonth = (calendar.get(Calendar.MONTH) + 1) + "";
					}

					if (selectedDay == null) {
						selectedDay = calendar.get(Calendar.DATE) + "";
					}

					// The text has no zero padding, so March 7, 2024 reads "2024-3-7", and this
					// exact text is what QueryTask sends as "date".
					dateText.setText(selectedYear + "-" + selectedMonth + "-"
							+ selectedDay);

				}

			}

		};

		yearWheel.addChangingListener(yearListener);

		/*
		 * 月份wheelView listen
		 */
		final String[] month = { "1", "2", "3", "4", "5", "6", "7", "8", "9",
				"10", "11", "12" };
		monthWheel.setVisibleItems(5);// 设置wheelView显示成员的条目数
		monthWheel.setAdapter(new ArrayWheelAdapter<String>(month));

		monthListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

					// Index plus one is the month number: newValue 2 gives "3". This listener does
					// not check listening.
					selectedMonth = month[newValue];

					if (selectedDay == null) {
						selectedDay = calendar.get(Calendar.DATE) + "";
					}

					dateText.setText(selectedYear + "-" + selectedMonth + "-"
							+ selectedDay);

			}

		};

		monthWheel.addChangingListener(monthListener);
		
		
		 // set current time
				for (int i = 0; i < month.length; i++) {
					if (month[i].equals((calendar.get(Calendar.MONTH) + 1) + "")) {// 获取系统月份
						monthWheel.setCurrentItem(i);
					}
				}

		/*
		 * 日期wheelView listen
		 */
		final String[] day = { "1", "2", "3", "4", "5", "6", "7", "8", "9",
				"10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
				"20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
				"30", "31" };
		dayWheel.setVisibleItems(5);
		dayWheel.setAdapter(new ArrayWheelAdapter<String>(day));

		dayListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

					// Index plus one is the day number, newValue 30 giving "31", and the same 31
					// entries are offered for every month.
					selectedDay = day[newValue];

					if (selectedMonth == null) {
						selectedMonth = (calendar.get(Calendar.MONTH) + 1) + "";
					}

					if (selectedYear == null) {
						selectedYear = calendar.get(Calendar.YEAR) + "";
					}

					dateText.setText(selectedYear + "-" + selectedMonth + "-"
							+ selectedDay);

			}

		};

		dayWheel.addChangingListener(dayListener);
		

		// set current time
		for (int i = 0; i < day.length; i++) {
			if (day[i].equals((calendar.get(Calendar.DATE)) + "")) {// 获取系统日期
				dayWheel.setCurrentItem(i);
			}
		}

		// setOnClickListener replaces the previous handler, so only this opening's handler runs on
		// confirm.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				layout.setVisibility(View.GONE);
				monthWheel.setVisibility(View.GONE);
				dayWheel.setVisibility(View.GONE);

				// On confirm, any field still null resets all three to today's date, which covers
				// a first opening where no wheel was turned.
				if (selectedYear == null || selectedMonth == null
						|| selectedDay == null) {

					selectedYear = calendar.get(Calendar.YEAR) + "";
					selectedMonth = (calendar.get(Calendar.MONTH) + 1) + "";
					selectedDay = calendar.get(Calendar.DATE) + "";
					dateText.setText(selectedYear + "-" + selectedMonth + "-"
							+ selectedDay);
				}

				// The listeners are removed so that listeners from earlier openings are not still
				// attached when the next opening adds new ones.
				yearWheel.removeChangingListener(yearListener);
				monthWheel.removeChangingListener(monthListener);
				dayWheel.removeChangingListener(dayListener);

			}

		});

	}

	/**
	 * 点击事件
	 */
	public void onQueryClick() {
		// The network check comes first, so with no connection the empty-date toast is never
		// shown. Only the newest QueryTask stays in queryTask for onDestroy to cancel.
		if (isNetworkConnected(thisActivity)) {// 判断手机是否连上网络
			if (dateText.getText().length() == 0) {
				AppUtils.showToast(thisActivity, "末次月经时间不能为空");
			} else {
				queryTask = new QueryTask();
				queryTask.execute("");
			}
		} else {
			AppUtils.showToast(thisActivity, "请将您手机的移动数据或WIFI打开");
		}

	}

	/**
	 * onPreExecute shows the loading dialog. doInBackground stores the parsed reply in the
	 * response field and always returns null. showResult reads that field rather than its
	 * argument. A null response means an exception was caught during the post.
	 */
	private class QueryTask extends AsyncTask<String, Void, String> {

		private LoadingDialog loadingDialog;
		private ApiClient netClient;
		private JSONObject response;

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(thisActivity);
			netClient = new ApiClient(thisActivity);
		}

		@Override
		protected String doInBackground(String... para) {

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {

				// The three text parts are the tool code "expect", the cycle label such as "4周",
				// and the date text such as "2024-3-7".
				entity.addPart("code", new StringBody("expect"));// 类型：预产期计算“expect”
				entity.addPart("mweek", new StringBody(cycleLabel));// 周期
				entity.addPart("date", new StringBody(dateText.getText().toString()));// 指定的时间
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {

				// A protocol, I/O or JSON exception is printed and leaves response null, which
				// showResult reports with the failure toast.
				response = netClient.post("GetToolsInfo", entity);

			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (JSONException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();

			// The loading dialog is dismissed here on cancel and in showResult on completion;
			// onDestroy also dismisses it when the activity goes away.
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);

		}

		@Override
		protected void onPostExecute(String result) {

			showResult(result);

		}

		protected void showResult(String result) {

			// The dialog is dismissed before any branch, so it closes on success and on failure
			// alike.
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);

			if (response != null) {

				// optInt returns 0 when "error" is missing or not a number, so a reply without
				// that key is treated as success.
				int error = response.optInt("error");

				if (error == 0) {

					String ycqDate = response.optString("yuchan");
					String cycleWeek = response.optString("chaweek");

					resultView.setText(ycqDate);
					cycleWeekText.setText(cycleWeek + "周");
					// resultView is set before onBackClick runs, so a caller that opened this
					// screen from settings gets the new date in "yuchanqi".
					if (fromSettings) {// 从设置进入时，计算后自动返回结果
						onBackClick();
					}
					resultScroll.setVisibility(View.VISIBLE);
				} else {
					AppUtils.showToast(thisActivity, "请求数据失败，请重试");
				}
			} else {
				AppUtils.showToast(thisActivity, "请求数据失败，请重试");
			}

		}

	}

	/**
	 * 隐藏键盘方法
	 */
	private void hideKeyboard() {
		// With no focused view there is no window token, so the keyboard is left alone.
		if (ToolActivityYCQ.this.getCurrentFocus() != null) {
			((InputMethodManager) ToolActivityYCQ.this
					.getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(ToolActivityYCQ.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * No active network gives false; otherwise the result is whatever isConnected reports for the
	 * active network.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connectManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isConnected();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(thisActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(thisActivity);
	}

	@Override
	public void onDestroy() {
		if (queryTask != null) {
			// cancel(true) asks the task to stop. The dialog is dismissed here as well as in
			// onCancelled, so it closes even if the task already ended or is still running.
			queryTask.cancel(true);
			AppUtils.dismissLoadingDialog(thisActivity, queryTask.loadingDialog);
		}
		super.onDestroy();
	}

	/**
	 * 三个周期按钮的点击处理，切换字体色与控件背景，并记录所选周期
	 */
	public void ycqZhou(View view) {

		// Each case shows the picked view with the red shape and white text, resets the other two
		// to the gray shape with pink text (242, 102, 133), and records the label. Any other id
		// changes nothing.
		switch (view.getId()) {
		case R.id.ycq_3zhou:
			week3View.setBackgroundResource(R.drawable.tv_red_shape);
			week3View.setTextColor(Color.rgb(255, 255, 255));

			week4View.setBackgroundResource(R.drawable.tv_gray_shape);
			week4View.setTextColor(Color.rgb(242, 102, 133));

			week5View.setBackgroundResource(R.drawable.tv_gray_shape);
			week5View.setTextColor(Color.rgb(242, 102, 133));

			cycleLabel = "3" + "周";
			break;
		case R.id.ycq_4zhou:
			week4View.setBackgroundResource(R.drawable.tv_red_shape);
			week4View.setTextColor(Color.rgb(255, 255, 255));

			week3View.setBackgroundResource(R.drawable.tv_gray_shape);
			week3View.setTextColor(Color.rgb(242, 102, 133));

			week5View.setBackgroundResource(R.drawable.tv_gray_shape);
			week5View.setTextColor(Color.rgb(242, 102, 133));

			cycleLabel = "4" + "周";
			break;
		case R.id.ycq_5zhou:
			week5View.setBackgroundResource(R.drawable.tv_red_shape);
			week5View.setTextColor(Color.rgb(255, 255, 255));

			week4View.setBackgroundResource(R.drawable.tv_gray_shape);
			week4View.setTextColor(Color.rgb(242, 102, 133));

			week3View.setBackgroundResource(R.drawable.tv_gray_shape);
			week3View.setTextColor(Color.rgb(242, 102, 133));

			cycleLabel = "5" + "周";
			break;
		}
	}

	@Override
	public void onBackClick() {
		// RESULT_OK is set on every exit through this method, including the top bar's back button,
		// and the extra holds whatever resultView shows at that moment.
		Intent intentBack = new Intent();
		intentBack.putExtra("yuchanqi", resultView.getText().toString());
		this.setResult(RESULT_OK, intentBack);
		this.finish();
	}
}
