/*
 * Shows the messages returned by GetInBox as a paged pull-to-refresh list. onCreate or onLoader
 * calls onRefresh, which resets to page 0 and starts a LoadMsgTask. The task posts the stored
 * session fields and the page number off the main thread. Back on the main thread, applyResult
 * appends the returned rows to the shared messages array that the adapter reads. Load-more raises
 * page and runs the same task, guarded by the totalPages value from the last reply. Tapping a row
 * opens UserMsgBoxListActivity for that row's subject id.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.CircleImage.MyCircleImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMsgListActivity extends BasicActivity implements XListView.IXListViewListener {
	private Activity activity;

	private LinearLayout waitingLayout;
	private ProgressBar progressBar;

	private MsgListAdapter adapter;
	/**
	 * Rows shown by the adapter. A page-0 load replaces this with a new array and later pages
	 * append to it. It stays null until the first task finishes, and the adapter is only attached
	 * after it has been set.
	 */
	private JSONArray messages;
	private XListView listView;

	/**
	 * Zero-based page to request next; onRefresh sets it to 0 and onLoadMore raises it before
	 * starting a task.
	 */
	private int page = 0;
	/**
	 * Page count from the last reply's total field. It is 0 before any reply or when the field is
	 * missing, which makes load-more refuse until a refresh brings a real count.
	 */
	private int totalPages = 0;

	/* called when activity is create */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_msg_list);

		activity = this;

		waitingLayout = (LinearLayout) findViewById(R.id.waiting_layout);
		progressBar = (ProgressBar) findViewById(R.id.pb);

		AppUtils.registerActivity(this.activity);

		onRefresh();
	}

	/* bind list data */

	public void bindList(final JSONArray list) {
		// Called only for page-0 results. It builds a new adapter over the current messages array,
		// so rows from before a refresh drop out of view.
		listView = (XListView) activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		adapter = new MsgListAdapter(activity, listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				Intent intent = new Intent();
				// ArrayAdapter reports an item's index as its id, so id indexes list directly.
				// list is the same array that later pages are appended to, so rows from any page
				// resolve.
				intent.putExtra("mid",
						"" + list.optJSONObject((int) id).optInt("f_subject_id"));
				intent.putExtra("type", "inBox");
				intent.setClass(activity, UserMsgBoxListActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	@Override
	public void onRefresh() {
		// With page back at 0, applyResult replaces the list instead of appending to it.
		this.page = 0;
		LinearLayout lnwait=(LinearLayout) activity.findViewById(R.id.waiting_layout);
		// With no network no task is started, so the waiting layout is not shown.
		if (AppUtils.isNetworkAvailable(this.activity)) {
			lnwait.setVisibility(View.VISIBLE);
			new LoadMsgTask().execute(new String[]{""});
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more is refused once page + 1 reaches totalPages (pages count from 0). For example,
		// with total 2, page 0 goes on to page 1 and page 1 stops.
		if (this.page + 1 >= this.totalPages) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("已经达到最后一页").setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.show();
			listView.stopLoadMore();
		} else if (AppUtils.isNetworkAvailable(this.activity)) {
			this.page++;
			new LoadMsgTask().execute(new String[]{""});
		} else {
			listView.stopLoadMore();
		}
	}

	public class MsgListAdapter extends ArrayAdapter<Object> {
		private Activity context;

		public MsgListAdapter(Activity context, ListView listView) {
			super(context, 0);

			this.context = context;
		}

		@Override
		public int getCount() {
			// Reads the outer messages field directly, so the count follows appends once
			// notifyDataSetChanged is called.
			return messages.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.user_msg_cell, null);

			TextView txtSendName = (TextView) row
					.findViewById(R.id.msg_sendName);

			TextView txtContent = (TextView) row.findViewById(R.id.msg_content);

			MyCircleImageView avatar = (MyCircleImageView) row
					.findViewById(R.id.user_message_circleiv_photo);
			TextView txtTime = (TextView) row
					.findViewById(R.id.user_message_post_times);
			JSONObject jsonMsg = null;

			// position is the index into messages; fields missing from a row show as empty text
			// through optString.
			jsonMsg = messages.optJSONObject(position);

			txtContent.setText(jsonMsg.optString("f_content"));
			txtSendName.setText(jsonMsg.optString("f_sender_name"));
			txtTime.setText(AppUtils.formatTime(jsonMsg.optString("f_timefield")));
			// loadImage is only called when the row carries a non-empty avatar URL.
			if (!TextUtils.isEmpty(jsonMsg.optString("f_avatar"))) {
				AppUtils.loadImage(jsonMsg.optString("f_avatar"), avatar, null, 0);
			}

			return row;
		}
	}

	private class LoadMsgTask extends AsyncTask {
		/**
		 * Filled by loadPage on the worker thread and read by applyResult afterwards. Each load
		 * uses a new task, so both start null.
		 */
		JSONArray items;
		JSONObject response;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// execute receives the String[] itself as its varargs array, which is why this cast
			// back to String[] holds.
			return loadPage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// result is always null, because loadPage returns null on every path; applyResult
			// works from the response and items fields instead.
			applyResult((String) result);
		}

		protected String loadPage(String... args) {
			// Page 0 always loads. Later pages load only while page + 1 is within totalPages; for
			// example, total 3 allows pages 1 and 2.
			if (page + 1 <= totalPages || page == 0) {
				ApiClient client = new ApiClient(activity);
				try {
					MultipartEntity postData = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);

					UserDataStore store = new UserDataStore(activity);
					// Each request carries the stored uid, sid, code and btime along with the page
					// number.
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
							new StringBody(page + ""));

					// Any exception here is printed and swallowed, leaving response null for
					// applyResult to report as a connection failure.
					response = client.post("GetInBox", postData);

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
				// A missing total becomes 0 and a missing list stays null, which applyResult
				// treats as having no messages.
				totalPages = response.optInt("total");
				items = response.optJSONArray("list");

			}
			return null;
		}

		protected void applyResult(String parameter) {
			// A page-0 result rebinds the list to a fresh empty array before the checks below, so
			// even a failed refresh clears the earlier rows.
			if (page == 0) {
				messages = new JSONArray();
				bindList(messages);
			}

			// A failed request leaves response null; the list stays visible so it can be refreshed.
			if (response == null) {
				listView.stopRefresh();
				listView.stopLoadMore();
				AppUtils.showToast(activity, "网络连接失败");
				waitingLayout.setVisibility(View.INVISIBLE);
				return;
			}

			// items is null when the reply had no list field. In that case nothing is appended and
			// the list view is hidden.
			if (items == null) {
				listView.stopRefresh();
				listView.stopLoadMore();

				// 表示没有信息
				AppUtils.showToast(activity, "您没有信息");
				listView.setVisibility(View.INVISIBLE);
				waitingLayout.setVisibility(View.INVISIBLE);
			} else {
				// Rows are appended in reply order after any rows from earlier pages.
				for (int i = 0; i < items.length(); i++) {
					try {
						messages.put(items.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				adapter.notifyDataSetChanged();

				listView.stopRefresh();
				listView.stopLoadMore();

				// store the session values returned with the page
				if (response.optInt("error") == 0) {
					UserDataStore store = new UserDataStore(activity);
					store.putString(response.optString("sid"),
							"sid");
					store.putString(response.optString("uid"),
							"uid");
					store.putString(response.optString("code"),
							"code");
					store.putString(
							response.optString("btime"),
							"btime");
				} else {
					// A non-zero error still keeps the rows just appended; only the stored session
					// values are left as they were, and the server's message is shown.
					AppUtils.showToast(activity,
							response.optString("msg"));
				}

				LinearLayout lnwait=(LinearLayout) activity.findViewById(R.id.waiting_layout);
				// Success hides the waiting layout with GONE, while the failure paths use
				// INVISIBLE.
				lnwait.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public int getLayout() {
		return R.layout.user_msg_list;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {

		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	@Override
	public void onLoader() {
		// Repeats the setup done in onCreate without setContentView, then starts a page-0 load.
		activity = this;

		waitingLayout = (LinearLayout) findViewById(R.id.waiting_layout);
		progressBar = (ProgressBar) findViewById(R.id.pb);

		AppUtils.registerActivity(this.activity);

		onRefresh();
	}

	@Override
	public boolean isUseAccount() {

		return false;
	}
}
