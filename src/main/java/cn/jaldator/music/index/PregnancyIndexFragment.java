/*
 * Shows the current pregnancy week and that week's reminders. onCreateView builds the layout in
 * code: a hint line that opens SexSelectAcitivity, a week line, and a list of reminder titles.
 * Tapping a title opens PregnancyDetailActivity with that item's "f_id" as "aid". refreshData
 * starts RemindTask, which posts the stored "bithdayText" as "yuchan" to "GetRemind" off the main
 * thread, then fills the week text and replaces the list on it. The static instance and the public
 * hintView and loaded fields let code outside the fragment reach it.
 */
package cn.jaldator.music.index;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.music.SexSelectAcitivity;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * 孕期提醒页：按预产期（bithdayText）由服务器算出的孕周和这一周的提醒（GetRemind），点一条看全文
 * （PregnancyDetailActivity）。还没选身份时上面显示提示（hintView），点它去选身份。
 */
public class PregnancyIndexFragment extends Fragment {

	/**
	 * Set by the constructor, so it refers to the most recently created fragment.
	 */
	public static PregnancyIndexFragment instance = null;

	/** 已成功取到提醒 */
	public boolean loaded = false;

	/**
	 * Kept so code outside the fragment can reach the hint after creation.
	 */
	public View hintView;

	private TextView weekText;
	private ArrayAdapter<String> remindAdapter;
	private JSONArray remindArray = new JSONArray();

	public PregnancyIndexFragment() {
		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView hint = new TextView(activity);
		hint.setText("选择您的身份，获取专属的孕期提醒");
		hint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, SexSelectAcitivity.class));
			}
		});
		// The stored "sex" is read only once, at creation, so a later change to it does not update
		// the hint unless hintView is changed from outside.
		hint.setVisibility(new UserDataStore(activity).getString("sex").equals("none") ? View.VISIBLE : View.GONE);
		hintView = hint;
		layout.addView(hint);

		weekText = new TextView(activity);
		layout.addView(weekText);

		ListView remindList = new ListView(activity);
		remindAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		remindList.setAdapter(remindAdapter);
		remindList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(activity, PregnancyDetailActivity.class);
				// remindArray keeps the same order as the adapter's titles, so the row position
				// indexes the matching JSON item directly.
				intent.putExtra("aid", remindArray.optJSONObject(position).optString("f_id"));
				startActivity(intent);
			}
		});
		layout.addView(remindList);

		refreshData();
		return layout;
	}

	public void refreshData() {
		// Without an attached activity there is no context for the store or the client, so the
		// refresh is skipped.
		if (getActivity() != null) {
			new RemindTask(getActivity()).execute();
		}
	}

	private class RemindTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Captured at creation, so the background work does not depend on getActivity, which can
		 * return null once the fragment is detached.
		 */
		private Activity activity;

		RemindTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("yuchan", new StringBody(new UserDataStore(activity).getString("bithdayText"), Charset.forName("UTF-8")));
				return new ApiClient(activity).post("GetRemind", entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A failed request, a nonzero error or views not yet built all leave the screen
			// unchanged and loaded false.
			if (result == null || result.optInt("error") != 0 || weekText == null) {
				return;
			}
			loaded = true;
			// -1 marks a missing "week". For example, week 12 and day 3 show 孕12周3天, while a
			// missing week shows that no due date is set.
			int week = result.optInt("week", -1);
			weekText.setText(week < 0 ? "还没有设置预产期" : "孕" + week + "周" + result.optInt("day") + "天");
			// A missing "list" becomes an empty array, so the loop below and later taps see length
			// 0.
			remindArray = result.optJSONArray("list") == null ? new JSONArray() : result.optJSONArray("list");
			// Clearing first replaces the rows instead of appending, so repeated refreshes do not
			// duplicate them.
			remindAdapter.clear();
			for (int i = 0; i < remindArray.length(); i++) {
				remindAdapter.add(remindArray.optJSONObject(i).optString("f_title"));
			}
		}
	}
}
