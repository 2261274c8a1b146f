/*
 * Shows the ultrasound items for one pregnancy week, each with its normal range and the value
 * recorded. The week lives in the tag of the week title view: LoadTask reads it when created,
 * sends it to "BtypeList" ("0" while no week is known yet), and on success stores the week from
 * the response back into the tag and the title. The previous and next buttons step the tag by one
 * within weeks 1 to 40 and reload. A tap passes the week and the item's fields to
 * ToolActivityBCindex, and the public static instance lets other screens call refresh.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;
import cn.jaldator.music.SexSelectAcitivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具箱-->>B超单：一周的B超项目（正常范围和已记录的数值），点击进入该项目
 */
public class ToolActivityBC extends BasicActivity {

	/**
	 * Static reference to the open screen, set in onLoader and cleared in onDestroy only if it
	 * still points to this one.
	 */
	public static ToolActivityBC instance;
	/** 身份未选时的提示 */
	public View hintView;
	/** 周数标题，tag为显示的周数；为null时按用户的孕周加载 */
	public View taggedView;
	private ListView listView;
	/**
	 * Parallel to the list rows, so a tapped position indexes it directly.
	 */
	private JSONArray items = new JSONArray();

	@Override
	public int getLayout() {
		return R.layout.tool_bc_view;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("B超单");
		return topWidget;
	}

	@Override
	public void onLoader() {
		instance = this;
		hintView = findViewById(R.id.textView1);
		taggedView = findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.listview);
		// The hint stays visible only while the stored identity is "none".
		if (!"none".equals(new UserDataStore(thisActivity).getString("sex"))) {
			hintView.setVisibility(View.GONE);
		}
		hintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(thisActivity, SexSelectAcitivity.class));
			}
		});
		findViewById(R.id.btn_pre).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWeek(-1);
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWeek(1);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = items.optJSONObject(position);
				Intent intent = new Intent(thisActivity, ToolActivityBCindex.class);
				// The tag is an Integer once a load has succeeded, and only a successful load
				// fills items with rows to tap.
				intent.putExtra("week", (Integer) taggedView.getTag());
				intent.putExtra("f_id", item.optInt("f_id"));
				intent.putExtra("f_ultrasonic_id", item.optInt("f_ultrasonic_id"));
				intent.putExtra("f_name", item.optString("f_name"));
				intent.putExtra("f_start_limit", item.optString("f_start_limit"));
				intent.putExtra("f_end_limit", item.optString("f_end_limit"));
				intent.putExtra("f_unit", item.optString("f_unit"));
				startActivity(intent);
			}
		});
		refresh();
	}

	/** 前后翻一周（1到40周） */
	private void showWeek(int step) {
		Object week = taggedView.getTag();
		// Nothing happens before the first load, while the tag is null. Out-of-range steps are
		// refused; for example, week 40 plus 1 gives 41 and is ignored, and week 1 minus 1 gives 0
		// and is ignored.
		if (week != null && (Integer) week + step >= 1 && (Integer) week + step <= 40) {
			// The tag is changed before refresh because LoadTask reads it when it is constructed.
			taggedView.setTag((Integer) week + step);
			refresh();
		}
	}

	/** 重新加载当前周的项目 */
	public void refresh() {
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			new LoadTask().execute();
		} else {
			AppUtils.showToast(thisActivity, "请检查您的网络后重试~", true);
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
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {
		JSONObject result;
		LoadingDialog loadingDialog;
		/**
		 * Initialised when new LoadTask() runs on the UI thread, so the request uses the week as
		 * it was at that moment, even if the tag changes during the load.
		 */
		Object week = taggedView.getTag();

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			MultipartEntity request = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				request.addPart("userid", new StringBody(new UserDataStore(thisActivity).getString("uid")));
				// "0" asks for the default week while no week has been loaded yet.
				request.addPart("week", new StringBody(week == null ? "0" : week.toString()));
				result = new ApiClient(thisActivity).post("BtypeList", request);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
			// On failure the old list, tag and title stay as they were.
			if (result == null || result.optInt("error") != 0) {
				AppUtils.showToast(thisActivity, result == null ? "获取数据失败" : result.optString("msg"));
				return;
			}
			// The week in the response replaces the tag, so after a "0" request the screen knows
			// the actual week and can step from it.
			taggedView.setTag(result.optInt("week"));
			((TextView) taggedView).setText("孕" + result.optInt("week") + "周");
			items = result.optJSONArray("list");
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				Map<String, String> row = new HashMap<String, String>();
				// Name and value are joined by two spaces; for example, a name "A" with value "5"
				// shows "A  5", and limits 1 and 2 with unit "cm" show "1-2cm".
				row.put("name", item.optString("f_name") + "  " + item.optString("value"));
				row.put("range", item.optString("f_start_limit") + "-" + item.optString("f_end_limit") + item.optString("f_unit"));
				rows.add(row);
			}
			// The "name" and "range" keys go to the two text lines of the standard two-line list
			// row.
			listView.setAdapter(new SimpleAdapter(thisActivity, rows, android.R.layout.simple_list_item_2,
					new String[] { "name", "range" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		}
	}
}
