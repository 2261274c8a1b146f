/*
 * Lists the user's activities page by page in a pull-to-refresh list and lets the user sign an
 * activity and submit a report address for it. onLoader stamps the refresh label and calls
 * onRefresh, which runs LoadActivityTask against GetMyActivity. That task appends rows to the
 * shared items array that the adapter reads. Tapping a row's sign image calls signActivity, and
 * its IsSignActivity reply (request code 1) opens a text dialog prefilled with the current URL.
 * Submitting that dialog calls setActivityUrl, whose ActivitySetURL reply (request code 0) ends in
 * a toast. Both replies go through onResponse, which branches on the request code.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.customview.EditTextDialog;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMyHD extends BasicActivity implements ApiRequestTask.ResponseCallback,
		XListView.IXListViewListener {

	private long lastRefreshTime;
	private String refreshTimeText;
	private XListView listView;
	private ActivityListAdapter adapter;
	/**
	 * Rows the adapter reads. A page-0 load replaces this array and rebinds the list to it; later
	 * pages append to it.
	 */
	private JSONArray items;
	/**
	 * Zero-based page for the next GetMyActivity request.
	 */
	private int currentPage = 0;
	/**
	 * Starts at 1, so the load-more guard refuses paging before the first reply (0 + 1 >= 1).
	 * After that it holds the reply's total.
	 */
	private int totalPages = 1;
	private Boolean firstLoad = true;

	/**
	 * Holds the id of the last tapped row, set again to the request's row when its sign reply
	 * arrives. Each URL dialog keeps the copy taken when it opens.
	 */
	private String activityId;

	@Override
	public BackButtonBinder getPublicWidgets() {

		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("我的活动");
		return topWidget;
	}

	@Override
	public int getLayout() {
		return R.layout.user_my_hd;
	}

	@Override
	public void onLoader() {
		currentPage = 0;
		listView = (XListView) thisActivity.findViewById(R.id.meun_listView);
		// The pull-down header shows the time this screen was loaded.
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);
		onRefresh();

	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	public class ActivityListAdapter extends ArrayAdapter<Object> {

		private Activity context;

		public ActivityListAdapter(Activity context, ListView listView) {
			super(context, 0);
			this.context = context;
		}

		@Override
		public int getCount() {
			// Reads the outer items field directly, so appended rows count once
			// notifyDataSetChanged runs.
			return items.length();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.user_my_hd_cell, null);

			TextView tv_hd_title = (TextView) row
					.findViewById(R.id.menu_tz_title);
			TextView tv_hd_from = (TextView) row
					.findViewById(R.id.menu_tz_username);
			TextView tv_hd_date = (TextView) row
					.findViewById(R.id.menu_tz_time);

			ImageView imgHdSign = (ImageView) row
					.findViewById(R.id.imageView_image);

			// position is final, so each row's listener reads its own row from items at tap time.
			// The id is stored in activityId before the sign request starts.
			imgHdSign.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						activityId = items.getJSONObject(position).optString(
								"f_id");
						signActivity(activityId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			JSONObject activity;
			// getString throws when a key is missing. The catch then returns the row with only the
			// fields set before the failure.
			try {
				activity = items.getJSONObject(position);
				String hd_title = activity.getString("f_title");
				// Titles longer than 25 characters keep their first 23 and gain a two-character
				// ellipsis; for example, a 30-character title shows as 25 characters.
				if (hd_title.length() > 25) {
					hd_title = hd_title.substring(0, 23) + "……";
				}
				String hd_from = "  报名时间：";

				// Only rows with f_status 1 show the sign control's container. INVISIBLE keeps its
				// space in the row, so the layout does not shift.
				if (activity.optInt("f_status") == 1) {
					((View) imgHdSign.getParent()).setVisibility(View.VISIBLE);

				} else {
					((View) imgHdSign.getParent()).setVisibility(View.INVISIBLE);
				}
				tv_hd_title.setText(hd_title);
				tv_hd_from.setText(hd_from);
				tv_hd_date.setText(AppUtils.formatTime(activity.getString("f_timefield")));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return row;
		}

	}

	public void bindList(final JSONArray data) {
		listView = (XListView) thisActivity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		// A transparent selector removes the pressed highlight from rows.
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		adapter = new ActivityListAdapter(thisActivity, listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				try {
					// ArrayAdapter reports the item's index as its id, so id indexes data, the
					// same array that later pages append to. A missing f_topic_id makes getInt
					// throw, and then nothing opens.
					JSONObject info = data.getJSONObject((int) id);
					AppUtils.openTarget(thisActivity, "F",
							info.getInt("f_topic_id") + "", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void signActivity(final String id) {
		MultipartEntity postData = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			postData.addPart("activityid", new StringBody(id));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Request code 1 sends this reply to the sign branch of onResponse.
		ApiRequestTask task = new ApiRequestTask(thisActivity,
				"IsSignActivity", postData, 1);
		task.setCallback(new ApiRequestTask.ResponseCallback() {
			@Override
			public void onResponse(JSONObject result, int requestCode) {
				// Restoring this request's id before delegating lets onResponse see the row that
				// was signed, even if another row was tapped while the request was in flight.
				activityId = id;
				UserMyHD.this.onResponse(result, requestCode);
			}
		});
		task.setResultMode(100);
		task.setRequestAction("music");

		task.execute(new Void[0]);
	}

	private void setActivityUrl(String activityId, String reportUrl) {
		MultipartEntity postData = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			postData.addPart("activityid", new StringBody(
					activityId));
			postData.addPart("sURL", new StringBody(reportUrl));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Request code 0 sends this reply to the report-submit branch of onResponse.
		ApiRequestTask task = new ApiRequestTask(thisActivity,
				"ActivitySetURL", postData, 0);
		task.setCallback(this);
		task.setRequestAction("music");

		task.execute(new Void[0]);
	}

	@Override
	public void onRefresh() {
		// Back at page 0, applyResult rebinds the list to a fresh array.
		currentPage = 0;

		if (AppUtils.isNetworkAvailable(this.thisActivity)) {
			new LoadActivityTask().execute(new String[]{""});
		}
	}

	@Override
	public void onLoadMore() {
		// Pages count from 0, so with total 3 pages 1 and 2 can be loaded, and a request past page
		// 2 shows the last-page dialog.
		if (currentPage + 1 >= totalPages) {
			AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
			builder.setMessage("已经达到最后一页").setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.show();
			listView.stopLoadMore();
		} else if (AppUtils.isNetworkAvailable(this.thisActivity)) {
			currentPage++;
			new LoadActivityTask().execute(new String[]{""});
		} else {
			listView.stopLoadMore();
		}
	}

	@Override
	public void onResponse(JSONObject result, int requestCode) {
		// Both reply types report their status in the result field; 0 takes the success path.
		int error = result.optInt("result");
		if (requestCode == 0) {

			if (error == 0) {
				AppUtils.showToast(thisActivity, "提交报道成功！");
			} else {
				AppUtils.showToast(thisActivity, result.optString("msg"));
			}
		}
		if (requestCode == 1) {

			if (error == 0) {
				JSONObject info = result.optJSONObject("info");
				// optString returns the text null for a JSON null, so it is cleared before it
				// prefills the dialog.
				String activityUrl = info.optString("f_url");
				if (activityUrl.equals("null")) {
					activityUrl = "";
				}
				final String signedActivityId = activityId;
				EditTextDialog dialog = new EditTextDialog(this,
						new EditTextDialog.EditDialogListener() {
							@Override
							public void onSubmit(String data) {
								// An empty address is not sent; only a toast is shown.
								if (data.length() == 0) {
									AppUtils.showToast(thisActivity, "报告的访问地址不能为空");
								} else {
									InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									m.toggleSoftInput(0,
											InputMethodManager.HIDE_NOT_ALWAYS);
									setActivityUrl(signedActivityId, data);
								}
							}

							@Override
							public void onCancel() {

							}
						}, activityUrl);
				dialog.show();
			} else {
				AppUtils.showToast(thisActivity, result.optString("msg"));
			}
		}
	}

	private class LoadActivityTask extends AsyncTask {

		JSONArray list;
		JSONObject response;
		/**
		 * Shown in onPreExecute and dismissed first thing in applyResult, so it closes on every
		 * reply path.
		 */
		private LoadingDialog loadingDialog;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadPage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyResult((String) result);
		}

		protected String loadPage(String... args) {
			// Because totalPages starts at 1, page 0 always passes. Later pages pass while
			// currentPage + 1 is within totalPages.
			if (currentPage + 1 <= totalPages || currentPage == 0) {
				ApiClient client = new ApiClient(thisActivity);
				try {
					MultipartEntity postData = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);

					UserDataStore store = new UserDataStore(thisActivity);
					postData.addPart("userid",
							new StringBody(store.getString("uid")));

					postData.addPart("sid", new StringBody(
							store.getString("sid")));

					postData.addPart("code", new StringBody(store
							.getString("code")));
					postData.addPart("btime", new StringBody(store
							.getString("btime")));

					postData.addPart("sid", new StringBody(
							store.getString("sid")));
					postData.addPart("page",
							new StringBody(currentPage + ""));

					response = client.post("GetMyActivity", postData);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (response == null) {
					return null;
				}
				try {
					// getInt and getJSONArray throw on a missing key. The empty catch leaves list
					// null, and it also leaves totalPages unchanged if total was the missing key.
					totalPages = response.getInt("total");
					list = response.getJSONArray("list");
				} catch (JSONException e) {
				}
			}
			return null;
		}

		protected void applyResult(String parameter) {
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
			// A page-0 result rebinds to a new empty items array before the reply is checked, so a
			// failed refresh clears the list.
			if (currentPage == 0) {
				items = new JSONArray();
				bindList(items);
			}

			// An empty or missing list shows the empty-content image and at most one toast. The
			// order is network failure, then the server's error message, then the no-activities
			// notice, which appears only when no rows are held at all.
			if (list == null || list.length() < 1) {
				thisActivity.findViewById(R.id.iv_empty_content).setVisibility(
						View.VISIBLE);
				listView.stopRefresh();
				listView.stopLoadMore();

				if (response == null) {
					AppUtils.showToast(thisActivity, "网络请求失败，请稍后重试");
				} else if (response.optInt("error") != 0) {
					AppUtils.showToast(thisActivity, response.optString("msg"));
				} else if (items == null || items.length() < 1) {
					// 表示没有活动
					AppUtils.showToast(thisActivity, "您没有参加活动");
					listView.setVisibility(View.INVISIBLE);
				}
			} else {
				thisActivity.findViewById(R.id.iv_empty_content).setVisibility(
						View.GONE);

				for (int i = 0; i < list.length(); i++) {
					try {
						items.put(list.get(i));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				adapter.notifyDataSetChanged();

				listView.stopRefresh();
				listView.stopLoadMore();

				// store the session values returned with the page
				try {
					// getInt and getString throw when error or msg is missing. The catch then
					// skips both the session save and the toast.
					if (response.getInt("error") == 0) {
						UserDataStore store = new UserDataStore(thisActivity);

						store.putString(response.optString("sid"), "sid");
						store.putString(response.optString("uid"), "uid");
						store.putString(response.optString("code"), "code");
						store.putString(response.optString("btime"),
								"btime");

					} else {
						AppUtils.showToast(thisActivity,
								response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
