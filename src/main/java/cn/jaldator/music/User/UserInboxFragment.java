/*
 * Shows the signed-in user's inbox as a paged, pull-to-refresh list. createView inflates the
 * layout and calls initData, which sets up the XListView, wires the item-click and
 * refresh/load-more listeners and starts the first loadMessages. Each loadMessages runs an
 * AsyncTask that posts the page number and session fields to GetInBox in the background. Back on
 * the UI thread, the task appends the returned list to the shared mails array and refreshes
 * MessageAdapter. The listeners, the task and the adapter share page, totalPages and mails: page
 * is zero-based, totalPages comes from the latest response, and a page-0 result restarts the list.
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

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.frame.BaseFragment;
import cn.jaldator.framework.library.net.ApiClient;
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

public class UserInboxFragment extends BaseFragment {

	private Activity activity;

	private XListView listView = null;

	private LayoutInflater inflater;

	/**
	 * Zero-based index of the page to request; the listeners change it before calling
	 * loadMessages, and page 0 means the list is rebuilt from scratch.
	 */
	private int page = 0;

	/**
	 * All rows loaded so far, in arrival order. It is replaced by an empty array when a page-0
	 * result arrives, and MessageAdapter reads it directly, so it must be non-null before an
	 * adapter is set.
	 */
	private JSONArray mails;

	/**
	 * Page count from the latest response's "total". doInBackground writes it on the background
	 * thread, and onLoadMore reads it on the UI thread.
	 */
	private int totalPages = 1;

	/**
	 * True until the empty-content image has been shown once.
	 */
	private boolean firstLoad;

	/**
	 * Time of the last accepted refresh, used by the 5-second throttle in onRefresh; refreshTime
	 * holds its formatted text.
	 */
	private long refreshTimeMillis;

	private String refreshTime;

	private MessageAdapter adapter;

	@Override
	public View createView(LayoutInflater inflater, Activity activity, Bundle savedInstanceState) {
		firstLoad = true;
		this.activity = activity;
		this.inflater = inflater;
		// Resetting to page 0 makes the first result build a fresh mails array and a fresh
		// adapter.
		this.page = 0;
		rootView = inflater.inflate(R.layout.user_msg_inbox_list, null);
		initData(new Bundle());
		return rootView;
	}

	@Override
	public void initData(Bundle saveInstanceState) {

		this.listView = (XListView) rootView.findViewById(R.id.meun_listView);

		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		refreshTimeMillis = System.currentTimeMillis();
		refreshTime = AppUtils.formatTime(refreshTimeMillis);
		listView.setRefreshTime(refreshTime);

		this.loadMessages();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				JSONObject mail;
				// getItemId returns the position, so id indexes mails directly.
				mail = mails.optJSONObject((int) id);
				
				intent.putExtra("mid", mail.optInt("f_subject_id")+"");
				intent.putExtra("photourl",  mail.optString("f_sender_avatar"));
				intent.putExtra("type", "inBox");
				intent.setClass(activity, UserMsgBoxListActivity.class);
				activity.startActivity(intent);
			}
		});
		
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A pull within 5000 ms of the last accepted refresh only stops the indicator. For
				// example, a pull 3000 ms after the last one sends no request.
				if ((System.currentTimeMillis() - refreshTimeMillis) < 5000) {
					listView.stopRefresh();
				} else {
					// Shows the previous refresh's time, then records the current time for the
					// next pull and for the throttle.
					listView.setRefreshTime(refreshTime);
					refreshTimeMillis = System.currentTimeMillis();
					refreshTime = AppUtils.formatTime(refreshTimeMillis);

					page = 0;
					loadMessages();
				}

			}

			@Override
			public void onLoadMore() {
				// page is zero-based: with totalPages 3 and page 2, 2 + 1 >= 3, so the last-page
				// dialog appears instead of a request.
				if (page + 1 >= totalPages) {
					new AlertDialog.Builder(activity).setMessage("已经达到最后一页").setNegativeButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();

					listView.stopLoadMore();
					return;
				}
				// page is advanced only when a network is available, so an offline attempt does
				// not skip a page.
				if (AppUtils.isNetworkAvailable(activity)) {
					page++;
					AppUtils.log("p", page + "=" + totalPages);
					loadMessages();
				} else {
					listView.stopLoadMore();
				}

			}
		});

	}

	private void loadMessages() {

		new AsyncTask<Void, Void, Void>() {
			JSONObject mail_object;
			JSONArray mails_object;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// A skipped request leaves mails_object null, so onPostExecute takes the
				// empty-page path. Page 0 is always requested, so a refresh still loads after
				// the server last said total 0.
				if (page > 0 && !(page + 1 <= totalPages)) {
					return null;
				}
				ApiClient apiClient = new ApiClient(activity);
				try {
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore dataStore = new UserDataStore(activity);
					entity.addPart("userid", new StringBody(dataStore.getString("uid")));
					entity.addPart("sid", new StringBody(dataStore.getString("sid")));
					entity.addPart("code", new StringBody(dataStore.getString("code")));
					entity.addPart("btime", new StringBody(dataStore.getString("btime")));
					entity.addPart("sid", new StringBody(dataStore.getString("sid")));
					entity.addPart("page", new StringBody(page + ""));
					mail_object = apiClient.post("GetInBox", entity);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (mail_object == null) {
					return null;
				}
				// A missing "total" gives 0. After that, load-more always shows the last-page
				// dialog.
				totalPages = mail_object.optInt("total");
				if (totalPages != 0) {
					mails_object = mail_object.optJSONArray("list");
					AppUtils.log("in", String.valueOf(mails_object));
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A page-0 result starts a new list, dropping the rows from earlier loads.
				if (page == 0) {
					mails = new JSONArray();
				}
				// A failed request, a skipped request or an empty list ends here without touching
				// the adapter. The list is hidden only when no rows are held at all.
				if (mails_object == null || mails_object.length() < 1) {
					listView.stopRefresh();
					listView.stopLoadMore();
					if (mails == null || mails.length() < 1) {
						if (firstLoad) {
							rootView.findViewById(R.id.iv_empty_content).setVisibility(View.VISIBLE);
							firstLoad = false;
						}
						listView.setVisibility(View.INVISIBLE);
					}
					return;
				}

				if (totalPages == 0) {
					listView.stopRefresh();
					listView.stopLoadMore();
					listView.setVisibility(View.INVISIBLE);
					return;
				}
				// Appends this page's rows after the earlier ones; a row that cannot be read is
				// skipped.
				for (int i = 0; i < mails_object.length(); i++) {
					try {
						mails.put(mails_object.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				updateAdapter();
				// On error 0, the response's sid, uid, code and btime values are passed to the
				// data store; any other error shows the server's msg as a toast.
				if(mail_object.optInt("error") == 0) {
					UserDataStore dataStore = new UserDataStore(activity);
					dataStore.putString( mail_object.optString("sid"), "sid");
					dataStore.putString( mail_object.optString("uid"), "uid");
					dataStore.putString( mail_object.optString("code"), "code");
					dataStore.putString( mail_object.optString("btime"), "btime");
					
				}else {
					AppUtils.showToast(activity, mail_object.optString("msg"));
				}
			}

		}.execute();
	}

	private void updateAdapter() {

		listView.stopRefresh();
		listView.stopLoadMore();

		// Page 0 installs a new adapter over the fresh mails array. Later pages only notify,
		// because their rows were appended to the same array.
		if (page == 0) {
			adapter = new MessageAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows a toast whenever no rows are held, including while the first request is still running.
	 */
	@Override
	public void loadData() {
		if (mails == null || mails.length() < 1) {
			AppUtils.showToast(activity, "您没有相关信息");
		}
	}

	public class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return mails.length();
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
			// A new row view is inflated on every call instead of reusing convertView, so a
			// new-mail icon hidden for a read mail never carries over to another row.
			convertView = inflater.inflate(R.layout.user_msg_cell, null);
			TextView sendname = (TextView) convertView.findViewById(R.id.msg_sendName);
			TextView content = (TextView) convertView.findViewById(R.id.msg_content);
			MyCircleImageView photoImag = (MyCircleImageView) convertView.findViewById(R.id.user_message_circleiv_photo);
			TextView atTime = (TextView) convertView.findViewById(R.id.user_message_post_times);

			JSONObject mail = mails.optJSONObject(position);
			content.setText(mail.optString("f_content"));
			sendname.setText(mail.optString("f_sender_name"));
			atTime.setText(AppUtils.formatTime(mail.optString("f_timefield")));
			// The avatar is loaded only when an address is present; otherwise the image view is
			// left as inflated.
			if (!TextUtils.isEmpty(mail.optString("f_sender_avatar"))) {
				AppUtils.loadImage(mail.optString("f_sender_avatar"), photoImag, null, 0);
			}

			ImageView newIco = (ImageView) convertView.findViewById(R.id.imageView_new_ico);
			// Only f_read equal to 1 hides the new-mail icon; any other value, or a missing field,
			// leaves it shown.
			if (mail.optInt("f_read") == 1) {
				newIco.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

}
