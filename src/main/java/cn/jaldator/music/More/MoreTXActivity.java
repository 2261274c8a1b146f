/*
 * Lets the user view and edit a reminder schedule (a time of day, a repeat cycle and an on/off
 * switch), held in string fields and synced with a server. onCreate sets defaults, wires the views
 * and starts LoadTask, which fills both the current fields and the saved copies from the server
 * reply. The two picker methods share one overlay layout, its OK button and the first wheel view,
 * and use the active flags so only the picker opened last updates its field. saveSettings copies
 * the current fields into the saved ones and hands a query fragment to SaveTask, which closes the
 * screen when the server reports error 0.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.Wheel.ArrayWheelAdapter;
import cn.jaldator.framework.library.widget.Wheel.OnWheelChangedListener;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreTXActivity extends Activity {
	private TextView timeText;
	private TextView reportText;
	private CheckBox switchBox;
	
	/**
	 * Guard the listeners on the shared first wheel: showTimePicker sets hourWheelActive and
	 * clears typeWheelActive, showCyclePicker does the reverse, so a listener left over from the
	 * other picker ignores changes.
	 */
	private boolean hourWheelActive;
	private boolean typeWheelActive;
	/**
	 * Set when the cycle wheel moves while the cycle picker is open; reset each time that picker
	 * opens.
	 */
	private boolean typeChanged;
	
	/**
	 * Current values, kept as strings for the request; cycle is an index into the cycle names, and
	 * the switch sets closeNotice to "0" or "1".
	 */
	private String closeNotice;
	private String minute;
	private String hour;
	private String cycle;
	
	/**
	 * Values last loaded from or sent to the server; the back button compares them with the
	 * current fields. They stay null until a load succeeds or a save starts.
	 */
	private String savedHour;
	private String savedMinute;
	private String savedCycle;
	private String savedCloseNotice;
	
	private Activity activity;
	
	private LoadTask loadTask;
	private SaveTask saveTask;
	
	private BackButtonBinder helper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_tx_view);
		AppUtils.applyTheme(this, 0);
		helper = new BackButtonBinder(this);
		
		new AdvView(this).showAdv();
		
		activity = this;
		switchBox = (CheckBox)activity.findViewById(R.id.checkBox_switch);
		timeText = (TextView)activity.findViewById(R.id.textView_time);
		reportText = (TextView)activity.findViewById(R.id.textView_report);
		Button sendButton = (Button)activity.findViewById(R.id.button_send);
		switchBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// a checked switch means the notice is closed
				if (switchBox.isChecked()) {
					closeNotice = "0";
				} else {
					closeNotice = "1";
				}
					
			}
		});
		
		timeText.setText("8:00");
		
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
			}
		});
		
		timeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		reportText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCyclePicker();
			}
		});
		// Defaults that stay in place until LoadTask gets a reply with error 0.
		hour = "8";
		minute = "00";
		cycle = "1";
		closeNotice = "1";
		timeText.setText("8:00");
		reportText.setText("工作日");
		
		// Runs after the defaults are set, so a successful reply overwrites them.
		loadSettings();
		
		Button goBackButton = (Button)activity.findViewById(R.id.button_go_back);
		goBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the saved fields are still null, equals returns false and the save dialog
				// is shown.
				if (hour.equals(savedHour) && minute.equals(savedMinute)
						&& cycle.equals(savedCycle) && closeNotice.equals(savedCloseNotice)) {
					activity.finish();
				} else {
					new AlertDialog.Builder(activity).setMessage("是否保存提醒").setPositiveButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saving closes the screen only when the reply has error 0; otherwise
							// the activity stays open and shows a message.
							saveSettings();
						}
					}).setNegativeButton("否", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					}).show();
				}
			}
		});
	}
	
	public void saveSettings() {
		// Takes closeNotice from the switch state at save time, so the sent value matches what the
		// switch shows.
		if (switchBox.isChecked()) {
			closeNotice = "0";
		} else {
			closeNotice = "1";
		}
		// With the defaults this gives "&close=1&hour=8&m=00&cycle=1", which postSchedule appends
		// after the token.
		String msg = "&close=" + closeNotice + "&hour=" + hour + "&m=" + minute + "&cycle=" + cycle;
		// The saved copies are updated before the request runs, so a later back press sees no
		// change even if the request fails.
		savedCloseNotice = closeNotice;
		savedHour = hour;
		savedMinute = minute;
		savedCycle = cycle;
		sendSchedule(msg);
	}
	
	public void sendSchedule(String msg) {
		// Without a connected network no task starts and only the network error is shown.
		if (isNetworkAvailable(activity) == true) {
			saveTask = new SaveTask();
			saveTask.execute(new String[]{msg});
		} else {
			AppUtils.showNetworkError(activity, false);
		}
	}
	
	/**
	 * The empty string argument is ignored, because fetchSchedule reads no parameters.
	 */
	public void loadSettings() {
		if (isNetworkAvailable(activity) == true) {
			loadTask = new LoadTask();
			loadTask.execute(new String[]{""});
		} else {
			// When offline, the defaults from onCreate stay in the fields and the saved fields
			// remain null.
			new AlertDialog.Builder(activity)
			.setTitle(activity.getResources().getText(R.string.app_name))
			.setMessage("请将您手机的移动数据或WIFI打开")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.show();
		}
	}
	
	public void showTimePicker() {
		hourWheelActive = true;
		typeWheelActive = false;
		// The first wheel view doubles as the cycle wheel in showCyclePicker; here it shows hours,
		// the second shows minutes and the third is hidden.
		WheelView hourView = (WheelView)activity.findViewById(R.id.wheelView);
		WheelView minView = (WheelView)activity.findViewById(R.id.wheelView2);
		WheelView typeView = (WheelView)activity.findViewById(R.id.wheelView3);
		
		minView.setVisibility(WheelView.VISIBLE);
		typeView.setVisibility(WheelView.GONE);
		
		final LinearLayout layout = (LinearLayout)activity.findViewById(R.id.select_type_layout);
		final Button button = (Button)activity.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);
		
		// Hours run from 8 to 24, and the wheel opens on the index of the current hour, so "10"
		// selects index 2. A value not in the list leaves the wheel where it was.
		final String[] hours = {"8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};
		hourView.setVisibleItems(5);
		hourView.setAdapter(new ArrayWheelAdapter<String>(hours));
		for (int i = 0; i < hours.length; i++) {
			if (hours[i].equals(hour) == true) {
				hourView.setCurrentItem(i);
			}
		}
		
		// Ignores changes while the cycle picker owns the first wheel; otherwise it stores the
		// picked hour and refreshes the time text, using minute "00" when none is set.
		final OnWheelChangedListener hourListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue,
					int newValue) {
				if (hourWheelActive == true) {
					hour = hours[newValue];
					if (minute == null) {
						minute = "00";
					}
					timeText.setText(hour + ":" + minute);
				}
			}
		};
		
		hourView.addChangingListener(hourListener);
		
		// Minutes come in quarter-hour steps, so "30" selects index 2.
		final String[] minutes = {"00", "15", "30", "45"};
		minView.setVisibleItems(5);
		minView.setAdapter(new ArrayWheelAdapter<String>(minutes));
		minView.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				minute = minutes[newValue];
				if (hour == null) {
					hour = "00";
				}
				timeText.setText(hour + ":" + minute);
			}
		});
		
		for (int i = 0; i < minutes.length; i ++) {
			if (minutes[i].equals(minute) == true) {
				minView.setCurrentItem(i);
			}
		}
		
		
		// setOnClickListener replaces any earlier handler, so the shared OK button acts for the
		// picker opened last. Confirming hides the overlay, restores 8:00 if either part is
		// missing, and detaches the hour listener so the cycle picker can reuse the first wheel.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
				minView.setVisibility(WheelView.GONE);
				typeView.setVisibility(WheelView.GONE);
				if (hour == null || minute == null) {
					hour = "8";
					minute = "00";
					timeText.setText(hour + ":" + minute);
				}
				hourView.removeChangingListener(hourListener);
			}
		});
	}
	
	public void showCyclePicker() {
		hourWheelActive = false;
		typeWheelActive = true;
		typeChanged = false;
		// The first wheel view carries the cycle names here, and the other two views are hidden.
		WheelView typeView = (WheelView)activity.findViewById(R.id.wheelView);
		WheelView minView = (WheelView)activity.findViewById(R.id.wheelView2);
		WheelView hourView = (WheelView)activity.findViewById(R.id.wheelView3);
		minView.setVisibility(WheelView.GONE);
		hourView.setVisibility(WheelView.GONE);
		
		final LinearLayout layout = (LinearLayout)activity.findViewById(R.id.select_type_layout);
		final Button button = (Button)activity.findViewById(R.id.button_type_ok);
		layout.setVisibility(View.VISIBLE);
		
		// Positions 0, 1 and 2 are sent as cycle "0", "1" and "2".
		final String[] cycleNames = {"不重复", "工作日", "周末"};
		typeView.setVisibleItems(5);
		typeView.setAdapter(new ArrayWheelAdapter<String>(cycleNames));
		// An empty cycle from a partial reply falls back to the workday default.
		if (cycle.length() == 0) {
			cycle = "1";
		}
		// The wheel opens on the cycle currently set.
		typeView.setCurrentItem(Integer.parseInt(cycle));
		
		// Stores the wheel index as the cycle string, so moving to position 2 sets cycle "2" and
		// shows the third name.
		final OnWheelChangedListener cycleListener = new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (typeWheelActive == true) {
					reportText.setText(cycleNames[newValue]);
					cycle = "" + newValue;
					typeChanged = true;
				}
			}
		};
		
		typeView.addChangingListener(cycleListener);
				
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
				minView.setVisibility(WheelView.GONE);
				hourView.setVisibility(WheelView.GONE);
				// Confirming without moving the wheel keeps the cycle that was set.
				if (typeChanged == false) {
					reportText.setText(cycleNames[Integer.parseInt(cycle)]);
				}
				// Detaching on confirm lets showTimePicker reuse the first wheel for hours.
				typeView.removeChangingListener(cycleListener);
			}
		});
	}
	
	/**
	 * True only when an active network exists and reports itself connected; a null active network
	 * counts as offline.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the statistics service can record sessions on this page.
		StatService.onResume(activity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Shows msg with a single button that only dismisses the dialog.
	 */
	public static void showMessage(Activity activity, String msg) {
		new AlertDialog.Builder(activity).setMessage(msg).setNegativeButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}
	
	/**
	 * Posts the schedule off the UI thread and keeps the parsed reply in its result field;
	 * doInBackground always returns null, so onScheduleSaved reads the field instead of its
	 * argument.
	 */
	private class SaveTask extends AsyncTask {
		JSONObject result;
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return postSchedule( (String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onScheduleSaved((String)result);
		}

		@Override
		protected void onPreExecute() {
			// This dialog is dismissed in onScheduleSaved or in onCancelled.
			loadingDialog = AppUtils.showLoadingDialog(activity );
		}

		protected String postSchedule(String... params) {
			ApiClient client = new ApiClient(activity);
			try {
				UserDataStore dataStore = new UserDataStore(activity);
				 // The stored userId value is sent as the token in the query.
				 String token = dataStore.getString("userId");
				
				// params[0] is the query fragment built in saveSettings. On any exception result
				// stays null and a failure message is shown.
				result = client.post("crontab&token=" + token + params[0], (MultipartEntity) null);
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
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
		}

		protected void onScheduleSaved(String result) {
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			// Error 0 closes the screen and any other code shows the server's msg; optInt reads a
			// missing error key as 0.
			if ( this.result != null) {
				String msg = this.result.optString("msg");
				int error = this.result.optInt("error");
				if (error == 0) {
					activity.finish();
				} else {
					showMessage(activity, msg);
				}
			} else {
				showMessage(activity, "保存失败，请重试");
			}
		}
	}
	
	/**
	 * Fetches the stored schedule the same way SaveTask posts it, keeping the parsed reply in its
	 * result field.
	 */
	private class LoadTask extends AsyncTask {
		JSONObject result;
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchSchedule( (String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onScheduleLoaded((String)result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(activity );
		}

		protected String fetchSchedule(String... params) {
			ApiClient client = new ApiClient(activity);
			try {
				UserDataStore dataStore = new UserDataStore(activity);
				 String token = dataStore.getString("userId");
				
				// No query fragment is appended here; only the token goes with the request.
				result = client.post("crontabget&token=" + token, (MultipartEntity) null);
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
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
		}

		protected void onScheduleLoaded(String result) {
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			// A null reply or a non-zero error leaves the defaults in place and shows nothing.
			if ( this.result != null) {
				int error = this.result.optInt("error");
				if (error == 0) {
					// Current and saved fields get the same values, so the back button treats the
					// loaded schedule as unchanged. optString turns a missing key into an empty
					// string, which showCyclePicker maps back to cycle "1".
					JSONObject conf = this.result.optJSONObject("info");
					hour = conf.optString("f_hour");
					minute = conf.optString("f_minute");
					cycle =  conf.optString("f_cycle");
					closeNotice = conf.optString("f_close_notice");
					
					savedHour = conf.optString("f_hour");
					savedMinute = conf.optString("f_minute");
					savedCycle = conf.optString("f_cycle");
					savedCloseNotice = conf.optString("f_close_notice");
					
					// The switch is only checked here and never cleared, so any other value leaves
					// the switch as the layout set it.
					if (closeNotice.equals("0")) {
						switchBox.setChecked(true); 
					}
					
					timeText.setText(hour + ":" + minute);
					// Cycle codes other than "0", "1" and "2" leave the label at its default.
					if (cycle.equals("0")) {
						reportText.setText("不重复");
					} else if (cycle.equals("1")) {
						reportText.setText("工作日");
					} else if (cycle.equals("2")) {
						reportText.setText("周末");
					}
				}
			}
		}
	}
}
