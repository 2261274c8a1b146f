/*
 * Shows the signed-in user's sent messages, page by page, in a pull-to-refresh XListView that
 * loads from the GetOutBox endpoint. createView resets the page and empty-hint state and calls
 * initData, which wires the click, refresh and load-more listeners and starts the first
 * loadMessages. Each loadMessages task posts the stored session fields with a copy of the current
 * page. On success it replaces or extends messages and then refreshes the adapter; on failure it
 * stops the indicators and may roll back the page. page, totalPages, messages and adapter are
 * shared between the listeners and the tasks.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.framework.library.frame.BaseFragment;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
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

/**
 * 已发送
 * */
public class UserOutboxFragment extends BaseFragment {

	private Activity activity;
	private LayoutInflater inflater;
	private OutboxAdapter adapter;
	private XListView listView;
	private long lastRefreshTime;
	private String refreshTimeText;
	/**
	 * Messages from all pages loaded so far; a page-0 result replaces it, and OutboxAdapter and
	 * the click handler index it directly.
	 */
	private JSONArray messages;

	// 页码
	private int page = 0;
	/**
	 * Server page count from "total", written by the background task; starting at 1 makes page 0
	 * count as the last page until a response arrives.
	 */
	private int totalPages = 1;
	private boolean showEmptyHint;

	/**
	 * Resets page and showEmptyHint each time the view is built. initData gets an empty Bundle and
	 * does not read it.
	 */
	@Override
	public View createView(LayoutInflater inflater, Activity activity,
			Bundle savedInstanceState) {
		showEmptyHint = true;
		this.activity = activity;
		this.inflater = inflater;
		page = 0;
		// Each call inflates a new root and starts a new first-page load through initData.
		rootView = inflater.inflate(R.layout.user_msg_list, null);
		initData(new Bundle());
		return rootView;
	}

	@Override
	public void initData(Bundle params) {

		listView = (XListView) rootView.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);

		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);

		loadMessages();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				JSONObject object = messages.optJSONObject((int) id);
				// Opens the conversation with the message's subject id, the receiver's avatar URL
				// and "outBox" as the box type.
				intent.putExtra("mid", "" + object.optInt("f_subject_id"));
				intent.putExtra("photourl", object.optString("f_rec_avatar"));
				intent.putExtra("type", "outBox");
				intent.setClass(activity, UserMsgBoxListActivity.class);
				activity.startActivity(intent);
			}
		});

		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {

				// Refreshes within 5000 ms of the last accepted one only stop the spinner.
				if (System.currentTimeMillis() - lastRefreshTime < 1000 * 5) {
					listView.stopRefresh();
				} else {
					listView.setRefreshTime(refreshTimeText);

					lastRefreshTime = System.currentTimeMillis();
					refreshTimeText = AppUtils.formatTime(lastRefreshTime);
					// Page 0 makes the task's result replace messages instead of appending to it.
					page = 0;
					loadMessages();
				}
			}

			@Override
			public void onLoadMore() {
				// With totalPages 2, the pages are 0 and 1; at page 1 the check 1 + 1 >= 2 shows
				// the last-page dialog and loads nothing.
				if (page + 1 >= totalPages) {
					AlertDialog dialog = new AlertDialog.Builder(activity)
							.setMessage("已经达到最后一页")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
					listView.stopLoadMore();
					return;
				}

				if (AppUtils.isNetworkAvailable(activity)) {
					page++;
					loadMessages();
				} else {
					listView.stopLoadMore();
				}
			}
		});
	}

	private void refreshAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Every page-0 load (or the first load to finish) sets a new adapter; later pages only
		// notify the current one.
		if (page == 0 || adapter == null) {
			adapter = new OutboxAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void loadMessages() {
		new AsyncTask<Void, Void, Void>() {

			private JSONObject response;
			private JSONArray list;
			// Copy of page taken when the task is created, so the request, the reset and the
			// rollback all refer to the page this task asked for, even if page changes meanwhile.
			private final int taskPage = page;
			// Set only when the request throws; a skipped request leaves it false and is then
			// handled as an empty result.
			private boolean failed;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Page 0 always runs, so a refresh still loads after the server last said total 0;
				// later pages are skipped once they run past the total.
				if (taskPage > 0 && taskPage + 1 > totalPages)
					return null;

				ApiClient client = new ApiClient(activity);
				try {
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore store = new UserDataStore(activity);

					entity.addPart("userid",
							new StringBody(store.getString("uid")));
					entity.addPart("sid",
							new StringBody(store.getString("sid")));
					entity.addPart("code",
							new StringBody(store.getString("code")));
					entity.addPart("btime",
							new StringBody(store.getString("btime")));
					entity.addPart("sid",
							new StringBody(store.getString("sid")));
					// The page number is sent as its decimal string.
					entity.addPart("page", new StringBody("" + taskPage));

					response = client.post("GetOutBox", entity);

					AppUtils.log("outjson", response.toString());

				} catch (ClientProtocolException e) {
					failed = true;
					e.printStackTrace();
				} catch (JSONException e) {
					failed = true;
					e.printStackTrace();
				} catch (IOException e) {
					failed = true;
					e.printStackTrace();
				}

				// 请求失败时没有响应
				if (response != null) {
					// optInt gives 0 when "total" is missing; with 0 the list is not read, so the
					// result is handled as empty.
					totalPages = response.optInt("total");
					// 获取消息列表
					if (totalPages != 0) {
						list = response.optJSONArray("list");
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (failed) {
					listView.stopRefresh();
					listView.stopLoadMore();
					// Rolls back only if nothing changed page since this task started; for
					// example, a failed page-2 load while page is still 2 sets it to 1, but not
					// after a refresh has reset page to 0.
					if (taskPage > 0 && page == taskPage) {
						page--;
					}
					return;
				}

				if (taskPage == 0) {
					messages = new JSONArray();
					// The cleared array is shown at once, before any new rows are added.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				// 1.没有新消息,直接返回
				if (list == null || list.length() < 1) {
					listView.stopRefresh();
					listView.stopLoadMore();
					if (messages == null || messages.length() < 1) {
						if (showEmptyHint) {
							rootView.findViewById(R.id.iv_empty_content)
									.setVisibility(View.VISIBLE);
							showEmptyHint = false;
						}
						// The list is hidden only when no messages are loaded at all; an empty
						// later page keeps the rows already shown.
						listView.setVisibility(View.INVISIBLE);
					}
					return;
				}

				else if (totalPages == 0) {
					listView.stopRefresh();
					listView.stopLoadMore();
					listView.setVisibility(View.INVISIBLE);
					return;
				} else {
					// 2.有新消息,添加到列表中
					for (int i = 0; i < list.length(); i++) {
						try {
							messages.put(list.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Creates a new adapter for page 0, otherwise notifies the current one.
					refreshAdapter();

					if (response.optInt("error") == 0) {
						// On a successful response, the session values it returns are stored
						// again, each passed to putString with its key name.
						UserDataStore store = new UserDataStore(activity);
						store.putString(response.optString("sid"), "sid");
						store.putString(response.optString("uid"), "uid");
						store.putString(response.optString("code"), "code");
						store.putString(response.optString("btime"), "btime");
					} else {
						// A response with rows but a nonzero error still adds the rows, then shows
						// the server's "msg".
						AppUtils.showToast(activity, response.optString("msg"));
					}
				}

			}

		}.execute();
	}

	@Override
	public void loadData() {
		if (messages == null || messages.length() < 1) {
			AppUtils.showToast(activity, "您没有相关信息");
		}
	}

	public class OutboxAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return messages.length();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each call inflates a new row; convertView is not reused.
			View view = inflater.inflate(R.layout.user_msg_cell, null);

			TextView msg_sendName = (TextView) view
					.findViewById(R.id.msg_sendName);

			TextView msg_content = (TextView) view.findViewById(R.id.msg_content);

			MyCircleImageView msg_photo = (MyCircleImageView) view
					.findViewById(R.id.user_message_circleiv_photo);

			TextView msg_sendTimes = (TextView) view
					.findViewById(R.id.user_message_post_times);

			JSONObject object = messages.optJSONObject(position);

			msg_content.setText(object.optString("f_content"));
			msg_sendName.setText(object.optString("f_rec_name"));
			// f_timefield is read as a string and passed to formatTime.
			msg_sendTimes.setText(AppUtils.formatTime(object.optString("f_timefield")));

			// The avatar is loaded only when the message has a non-empty f_rec_avatar URL.
			if (!TextUtils.isEmpty(object.optString("f_rec_avatar"))) {
				AppUtils.loadImage(object.optString("f_rec_avatar"), msg_photo, null, 0);
			}

			ImageView imgUnRead = (ImageView) view
					.findViewById(R.id.imageView_new_ico);
			// Sent messages never show the unread icon.
			imgUnRead.setVisibility(View.GONE);
			return view;
		}
	}
}
