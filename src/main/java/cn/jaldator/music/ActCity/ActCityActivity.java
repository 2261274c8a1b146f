/*
 * Lets the user pick a province, a city and a due date, and saves them to the user store. onCreate
 * makes sure the territory database is in place, opens it, and fills the province spinner and then
 * the city spinner for the selected province; each later province change refills the cities. The
 * provinceIds and cityIds lists run parallel to the spinner entries, so a spinner position maps to
 * a territory id, and position 0 is always the prompt with id 0. save rejects a zero id, writes
 * the three values, broadcasts, and on the first setup moves on to the identity screen.
 */
package cn.jaldator.music.ActCity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import cn.jaldator.framework.library.data.TerritoryDbHelper;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;
import cn.jaldator.music.SexSelectAcitivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * City and due-date screen. The province and city are ids of em_territory (territory.db), kept
 * in UserDataStore as the ints "province" and "city" (0 = not chosen), and the due date as
 * "bithdayText" (yyyy-MM-dd); login, registration, push and config requests send them. Extra
 * "back" (default true): whether Back may leave without saving (false after the intro). Extra
 * "isFirst" (default: the opposite of "back"): the first setup, followed by the identity screen.
 */
public class ActCityActivity extends Activity {

	private Activity activity;
	private boolean canGoBack, isFirst;
	private Spinner provinceSpinner, citySpinner;
	private DatePicker datePicker;
	private List<Integer> provinceIds = new ArrayList<Integer>();
	private List<Integer> cityIds = new ArrayList<Integer>();
	private TerritoryDbHelper dbHelper;
	private SQLiteDatabase database;
	private UserDataStore store;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_city);
		activity = this;
		store = new UserDataStore(this);
		canGoBack = getIntent().getBooleanExtra("back", true);
		// With no "isFirst" extra, a screen opened with back=false counts as the first setup and a
		// screen opened with back=true does not.
		isFirst = getIntent().getBooleanExtra("isFirst", !canGoBack);

		TextView backView = (TextView) findViewById(R.id.city_back);
		backView.setVisibility(canGoBack ? View.VISIBLE : View.GONE);
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		dbHelper = new TerritoryDbHelper(this);
		// An IOException from preparing the database is ignored and openDatabase is still called.
		try {
			dbHelper.ensureDatabase();
		} catch (IOException e) {
		}
		database = dbHelper.openDatabase();

		provinceSpinner = (Spinner) findViewById(R.id.spinner_province);
		citySpinner = (Spinner) findViewById(R.id.spinner_city);
		provinceSpinner.setAdapter(territoryAdapter(0, provinceIds, "请选择省份"));
		// indexOf returns -1 when the stored id is not in the list, and Math.max turns that into
		// 0, the prompt; a stored 0 also lands on the prompt, because the prompt's id is 0.
		provinceSpinner.setSelection(Math.max(0, provinceIds.indexOf(store.getInt("province"))));
		provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Rebuilds cityIds for the newly chosen province, so cityIds always matches the
				// entries the city spinner currently shows; the stored city is reselected only if
				// it belongs to this province.
				citySpinner.setAdapter(territoryAdapter(provinceIds.get(position), cityIds, "请选择城市"));
				citySpinner.setSelection(Math.max(0, cityIds.indexOf(store.getInt("city"))));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Fills the city list right away for the restored province, so the city spinner has
		// entries and cityIds matches them before the first selection event arrives.
		citySpinner.setAdapter(territoryAdapter(provinceIds.get(provinceSpinner.getSelectedItemPosition()), cityIds, "请选择城市"));
		citySpinner.setSelection(Math.max(0, cityIds.indexOf(store.getInt("city"))));

		// The stored due date, else today.
		datePicker = (DatePicker) findViewById(R.id.datePicker_birth);
		Calendar calendar = Calendar.getInstance();
		// A stored "2015-01-07" splits into three parts and sets the calendar to month index 0,
		// because Calendar months start at 0; a year of "0000" or a value that does not split into
		// three parts leaves the calendar on today.
		String[] birth = store.getString("bithdayText").split("-");
		if (birth.length == 3 && !birth[0].equals("0000")) {
			calendar.set(Integer.parseInt(birth[0]), Integer.parseInt(birth[1]) - 1, Integer.parseInt(birth[2]));
		}
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		Button saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	/** The names of the territories under parentId (0: the provinces), their ids into ids, a prompt first (id 0). */
	private ArrayAdapter<String> territoryAdapter(int parentId, List<Integer> ids, String prompt) {
		// Clears ids and starts it with the prompt's id 0, so each call fully replaces the list
		// that the spinner positions index into.
		List<String> names = new ArrayList<String>();
		ids.clear();
		ids.add(0);
		names.add(prompt);
		// parentId 0 queries the provinces only when filling provinceIds; for the city list, 0
		// means no province is chosen yet, so it gets only the prompt. For example, parent 0 with
		// cityIds gives a one-entry list.
		if (parentId != 0 || ids == provinceIds) {
			Cursor cursor = database.rawQuery(
					"select f_id,f_description from em_territory where f_parentid = ? order by f_id",
					new String[] { String.valueOf(parentId) });
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
				names.add(cursor.getString(1));
			}
			cursor.close();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/** Stores province, city and due date; the "me" page hears "region" and passes it on as "province". */
	private void save() {
		// Positions are turned back into ids through the parallel lists; the prompt at position 0
		// yields 0 and is refused below.
		int province = provinceIds.get(provinceSpinner.getSelectedItemPosition());
		int city = cityIds.get(citySpinner.getSelectedItemPosition());
		if (province == 0 || city == 0) {
			AppUtils.showToast(activity, "请选择所在城市");
			return;
		}
		store.putInt(province, "province");
		store.putInt(city, "city");
		// DatePicker months are zero-based, so 1 is added and each part is zero-padded; month
		// index 0 with day 7 becomes "-01-07", the form that onCreate parses back.
		store.putString(String.format("%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1,
				datePicker.getDayOfMonth()), "bithdayText");

		// Broadcasts action cn.jaldator.music with msg "region" so listeners can pick up the new
		// place.
		Intent intent = new Intent();
		intent.setAction("cn.jaldator.music");
		intent.putExtra("msg", "region");
		sendBroadcast(intent);
		// Only the first setup goes on to the identity screen; in every case this screen then
		// closes.
		if (isFirst) {
			startActivity(new Intent(activity, SexSelectAcitivity.class));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// When Back is not allowed, the user stays here until save succeeds.
		if (canGoBack) {
			super.onBackPressed();
		} else {
			AppUtils.showToast(activity, "请选择所在城市和预产期");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The helper is closed here because it stays open for the spinner queries for the whole
		// life of the screen.
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}
}
