/*
 * Lets the user edit a baby's name, sex, birthday and note, then posts them to the server's
 * EditBaby call. onLoader parses the JSON passed in the "baby" intent extra and fills the form.
 * The sex and birthday fields take no typed text; focusing them opens wheel pickers that share one
 * bottom layout and first wheel. The chosen values live in the sex, year, month and day fields. On
 * save, SaveBabyTask uploads them with the stored session values; on success it stores the
 * returned session values, broadcasts an update and closes the screen.
 */
package cn.jaldator.music.User;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChangeBBInfo extends BasicActivity {

	/**
	 * Birth date parts as strings. setBirthday fills them at load, and the birthday wheels
	 * overwrite them; the save request sends them as they are.
	 */
	private String year;
	private String month;
	private String day;
	private JSONObject babyJson;
	private EditText nameEdit;
	private EditText sexEdit;
	private EditText birthdayEdit;
	private EditText noteEdit;
	/**
	 * Either "B" or "G", matching the server's sex code. It is kept apart from sexEdit, which
	 * shows the display text.
	 */
	private String sex;
	/**
	 * Index last reported by the sex wheel; the sex picker's OK button reads it.
	 */
	private int sexIndex;
	/**
	 * Birthday wheel listeners act only while this is true. It becomes true only after the three
	 * wheels have been positioned on today's date.
	 */
	private boolean pickingBirthday;
	/**
	 * Gates the sex wheel listener. That listener stays attached to the shared first wheel, so the
	 * birthday picker clears this flag to keep year changes from rewriting the sex.
	 */
	private boolean pickingSex;
	private UserDataStore storage;

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.setTitle("修改宝宝信息");
		topWidget.hideEdit();
		return topWidget;
	}

	@Override
	public int getLayout() {
		return R.layout.user_bbinfo_view;
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public void onLoader() {
		// If the extra is missing or malformed, the error is only printed and babyJson stays null.
		try {
			babyJson = new JSONObject(getIntent().getStringExtra("baby"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		nameEdit = (EditText) thisActivity.findViewById(R.id.edit_bbname);
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		sexEdit = (EditText) thisActivity.findViewById(R.id.edit_sex);
		birthdayEdit = (EditText) thisActivity.findViewById(R.id.edit_birthday);
		noteEdit = (EditText) thisActivity.findViewById(R.id.edit_note);
		Button saveButton = (Button) thisActivity.findViewById(R.id.btn_send);
		storage = new UserDataStore(thisActivity);
		// Input type NULL blocks keyboard entry, so these two fields change only through the
		// pickers.
		birthdayEdit.setInputType(InputType.TYPE_NULL);
		sexEdit.setInputType(InputType.TYPE_NULL);
		JSONObject baby = null;
		try {
			// Name, note and sex come from the nested "f_baby" object, while the birth date is
			// read from the top level.
			baby = babyJson.getJSONObject("f_baby");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		birthdayEdit.setText(babyJson.optString("f_babybirth"));
		if (babyJson.optString("f_babybirth") != null) {
			// Splits a stored "2015-6-3" into year "2015", month "6" and day "3", so saving
			// without touching the picker resends the old date.
			setBirthday(babyJson.optString("f_babybirth"));
		}
		noteEdit.setText(baby.optString("note"));
		nameEdit.setText(baby.optString("name"));
		// Any value other than "G", including a missing one, is shown and sent as "B".
		if (baby.optString("sex").equals("G")) {
			sexEdit.setText("女");
			sex = "G";
		} else {
			sexEdit.setText("男");
			sex = "B";
		}

		sexEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					showSexPicker();
				}
			}
		});
		birthdayEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					showBirthdayPicker();
				}
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The parse acts as a check: if a part is not numeric (for example
					// "null-6-3"), a ParseException skips the upload. With no network the click
					// does nothing.
					String time = year + "-" + month + "-" + day;
					SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
					Date d = simple.parse(time);
					Date date = new Date(Long.parseLong(System.currentTimeMillis() + ""));

					if (AppUtils.isNetworkAvailable(thisActivity) == true) {

						new SaveBabyTask().execute("");
					}
				} catch (ParseException e) {
					e.printStackTrace();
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

	/**
	 * doInBackground keeps the parsed reply in the result field and returns null. handleResult
	 * therefore reads that field, not the string it is given.
	 */
	private class SaveBabyTask extends AsyncTask<String, Void, String> {

		private LoadingDialog progressDialog;
		JSONObject result;

		@Override
		protected String doInBackground(String... params) {
			return postBabyInfo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the UI thread before the request, and handleResult always
			// dismisses it first.
			progressDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Sends the stored session values (uid, sid, code, btime) along with the form values as
		 * UTF-8 multipart text parts. Any network or JSON exception is printed and leaves result
		 * null.
		 */
		protected String postBabyInfo(String... parms) {
			ApiClient client = new ApiClient(thisActivity);
			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore store = new UserDataStore(thisActivity);
				entity.addPart("userid", new StringBody(store.getString("uid"), Charset.forName("UTF-8")));
				entity.addPart("sid", new StringBody(store.getString("sid"), Charset.forName("UTF-8")));
				entity.addPart("code", new StringBody(store.getString("code"), Charset.forName("UTF-8")));
				entity.addPart("btime", new StringBody(store.getString("btime"), Charset.forName("UTF-8")));
				entity.addPart("sid", new StringBody(store.getString("sid"), Charset.forName("UTF-8")));
				entity.addPart("name", new StringBody(nameEdit.getText().toString(), Charset.forName("UTF-8")));
				entity.addPart("sex", new StringBody(sex + "", Charset.forName("UTF-8")));
				entity.addPart("year", new StringBody(year + "", Charset.forName("UTF-8")));
				entity.addPart("mouth", new StringBody(month + "", Charset.forName("UTF-8")));
				entity.addPart("day", new StringBody(day + "", Charset.forName("UTF-8")));
				entity.addPart("note", new StringBody(noteEdit.getText().toString(), Charset.forName("UTF-8")));
				entity.addPart("v", new StringBody("312", Charset.forName("UTF-8")));
				result = client.post("EditBaby", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResult(String resultString) {

			AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
			// The request failed before any response was parsed
			if (result == null) {
				AppUtils.showToast(thisActivity, "保存失败，请检查网络");
				return;
			}
			try {
				// error 0 means success. The reply's session values replace the stored ones, a
				// broadcast with msg "userInfoUpdata" goes out on action "cn.jaldator.music", and
				// the activity closes. Any other code shows the server's msg text in a toast.
				if (result.getInt("error") == 0) {
					UserDataStore storage = new UserDataStore(thisActivity);
					storage.putString(result.optString("sid"), "sid");
					storage.putString(result.optString("uid"), "uid");
					storage.putString(result.optString("code"), "code");
					storage.putString(result.optString("btime"), "btime");
					Intent intent = new Intent();
					intent.setAction("cn.jaldator.music");
					intent.putExtra("msg", "userInfoUpdata");
					thisActivity.sendBroadcast(intent);
					thisActivity.finish();
				} else {
					AppUtils.showToast(thisActivity, result.getString("msg"));
				}
			} catch (JSONException e) {
				// A reply without an integer "error" ends up here; the dialog is already gone, so
				// the screen stays open with no message.
				e.printStackTrace();
			}

		}

	}

	/**
	 * Shows only the first wheel with two items and resets the choice to index 0, "B", before the
	 * user scrolls.
	 */
	public void showSexPicker() {
		sexIndex = 0;
		pickingBirthday = false;
		// Set before the listener is added, so the setCurrentItem(0) call below goes through the
		// sex branch.
		pickingSex = true;
		WheelView wheelView = (WheelView) thisActivity.findViewById(R.id.wheelView);
		LinearLayout selectLayout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button = (Button) thisActivity.findViewById(R.id.button_type_ok);
		selectLayout.setVisibility(View.VISIBLE);
		WheelView wheelView2 = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		WheelView wheelView3 = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.GONE);
		wheelView3.setVisibility(View.GONE);
		final String[] items = new String[] { "男", "女 " };
		sexEdit.setText("男");
		sex = "B";
		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(items));
		wheelView.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				sexIndex = newValue;
				if (pickingSex == true) {
					sexEdit.setText(items[newValue]);
					if (newValue == 0) {

						sex = "B";
					} else {
						sex = "G";
					}
				}
			}
		});
		wheelView.setCurrentItem(0);
		// OK writes the label for sexIndex and hides the picker. Clearing focus means the next tap
		// on the field gains focus again and reopens the picker.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sexEdit.setText(items[sexIndex]);
				selectLayout.setVisibility(View.GONE);
				sexEdit.clearFocus();
			}
		});
	}

	/**
	 * Three-wheel date picker: years 1980 to next year, months 1 to 12, days 1 to 31 for every month.
	 * Each wheel starts on today's value when today is in its list.
	 */
	public void showBirthdayPicker() {
		// Turning both flags off stops the earlier sex listener and these new listeners from
		// reacting while the wheels are filled and positioned.
		pickingBirthday = false;
		pickingSex = false;
		final Calendar calendar = Calendar.getInstance();
		WheelView wheelView = (WheelView) thisActivity.findViewById(R.id.wheelView);
		WheelView wheelView2 = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		WheelView wheelView3 = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		wheelView2.setVisibility(View.VISIBLE);
		wheelView3.setVisibility(View.VISIBLE);
		final LinearLayout selectLayout = (LinearLayout) thisActivity.findViewById(R.id.select_type_layout);
		Button button = (Button) thisActivity.findViewById(R.id.button_type_ok);
		selectLayout.setVisibility(View.VISIBLE);
		// The list runs from 1980 to the later of next year and 2019. When that end is 2019 it
		// holds 2019 - 1980 + 1 = 40 entries.
		final String[] years = new String[Math.max(calendar.get(Calendar.YEAR) + 1, 2019) - 1980 + 1];
		for (int i = 0; i < years.length; i++) {
			years[i] = (1980 + i) + "";
		}

		wheelView.setVisibleItems(5);
		wheelView.setAdapter(new ArrayWheelAdapter<String>(years));

		int currentYear = calendar.get(Calendar.YEAR);
		// If the current year is not in the list, the wheel keeps whatever position it already
		// had.
		for (int i = 0; i < years.length; i++) {
			if (years[i].equals(currentYear + "")) {
				wheelView.setCurrentItem(i);
			}
		}
		final OnWheelChangedListener yearListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (pickingBirthday == true) {
					year = years[newValue];
					// A part that has not been picked yet is filled from today, so the field
					// always shows three parts.
					if (month == null) {
						month = (calendar.get(Calendar.MONTH) + 1) + "";
					}
					if (day == null) {
						day = calendar.get(Calendar.DAY_OF_MONTH) + "";
					}
					birthdayEdit.setText(year + "-" + month + "-" + day);
				}
			}
		};
		wheelView.addChangingListener(yearListener);
		final String[] months = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };
		wheelView2.setVisibleItems(5);
		wheelView2.setAdapter(new ArrayWheelAdapter<String>(months));
		wheelView2.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (pickingBirthday == true) {
					month = months[newValue];
					if (day == null) {
						day = calendar.get(Calendar.DAY_OF_MONTH) + "";
					}
					birthdayEdit.setText(year + "-" + month + "-" + day);
				}
			}
		});
		int currentMonth = calendar.get(Calendar.MONTH) + 1;
		for (int i = 0; i < months.length; i++) {
			if (months[i].equals(currentMonth + "")) {
				wheelView2.setCurrentItem(i);
			}
		}
		// Every month offers 31 days, so a combination such as 2-31 can be chosen here.
		final String[] days = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
				"15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31" };
		wheelView3.setVisibleItems(5);
		wheelView3.setAdapter(new ArrayWheelAdapter<String>(days));
		wheelView3.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (pickingBirthday == true) {
					day = days[newValue];
					if (month == null) {
						month = (calendar.get(Calendar.MONTH) + 1) + "";
					}
					if (year == null) {
						year = calendar.get(Calendar.YEAR) + "";
					}
					birthdayEdit.setText(year + "-" + month + "-" + day);
				}
			}
		});
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < days.length; i++) {
			if (days[i].equals(currentDay + "")) {
				wheelView3.setCurrentItem(i);
			}
		}
		// From here on, scrolling any wheel updates the field and the date fields.
		pickingBirthday = true;
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectLayout.setVisibility(View.GONE);
				wheelView2.setVisibility(View.GONE);
				wheelView3.setVisibility(View.GONE);
				// If any part is still missing, all three are replaced with today's date, not only
				// the missing one.
				if (year == null || month == null || day == null) {
					year = calendar.get(Calendar.YEAR) + "";
					month = (calendar.get(Calendar.MONTH) + 1) + "";
					day = calendar.get(Calendar.DAY_OF_MONTH) + "";
					birthdayEdit.setText(year + "-" + month + "-" + day);
				} else {
					birthdayEdit.setText(year + "-" + month + "-" + day);
				}
				// The year listener is removed because the first wheel is reused by the sex
				// picker. The month and day listeners stay on wheels that showSexPicker hides, and
				// it also clears pickingBirthday.
				wheelView.removeChangingListener(yearListener);
				birthdayEdit.clearFocus();
			}
		});
	}

	/**
	 * Splits on "-". Any count other than three, such as an empty string which gives one part,
	 * falls back to "0000", "00", "00".
	 */
	public void setBirthday(String birth) {
		List<String> information = Arrays.asList(birth.split("\\-"));
		if (information.size() != 3) {
			year = "0000";
			month = "00";
			day = "00";
			return;
		}
		year = information.get(0);
		month = information.get(1);
		day = information.get(2);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
