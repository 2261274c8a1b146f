/*
 * Shows a paged list of the users the current user follows, fetched from GetFollowByUid, with a
 * button on each row that opens UserMsgBoxPostActivity for that user. initData sets up the
 * XListView refresh and load-more callbacks. loadFocusList fetches one page on an AsyncTask behind
 * a loading dialog and appends it to focusArray, and refreshList rebuilds or notifies the adapter.
 * getView records each row's name and id in friendNames and friendIds by position, and the button
 * handler reads them back when tapped.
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.frame.BaseFragment;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.CircleImage.MyCircleImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFocusFragment extends BaseFragment {
	private Activity activity;
	private LayoutInflater inflater;
	private int page = 0;
	/**
	 * Starts at 1 and is overwritten by each response's "total"; onLoadMore loads another page
	 * only while page + 1 is below it.
	 */
	private int totalPages = 1;
	private JSONArray focusArray;
	private XListView listView;
	private FocusAdapter adapter;
	private long lastRefreshMillis;
	private String refreshTimeText;
	private boolean showEmptyHint = true;
	/**
	 * Keyed by list position and filled as rows are bound. Rebinding overwrites an entry, and only
	 * createView clears the maps.
	 */
	private Map<Integer, String> friendNames = new HashMap<Integer, String>(),
			friendIds = new HashMap<Integer, String>();

	@Override
	public View createView(LayoutInflater inflater, Activity activity,
			Bundle saved) {
		showEmptyHint = true;
		this.activity = activity;
		this.inflater = inflater;
		friendNames.clear();
		friendIds.clear();
		page = 0;
		rootView = inflater.inflate(R.layout.user_focus_listview, null);
		initData(new Bundle());
		return rootView;
	}

	@Override
	public void initData(Bundle b) {
		listView = (XListView) rootView.findViewById(R.id.lv_focus_list);
		boolean mIsFooter = true; // 是否启用footer
		listView.setPullLoadEnable(mIsFooter);
		listView.setPullRefreshEnable(true);
		lastRefreshMillis = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshMillis);
		listView.setRefreshTime(refreshTimeText);
		loadFocusList();
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				long nowRefreshMillis = System.currentTimeMillis();
				// For example, a second pull 2000 ms after the last accepted refresh only closes
				// the header.
				if (nowRefreshMillis - lastRefreshMillis < 5000) {
					listView.stopRefresh();
					return;
				}
				listView.setRefreshTime(refreshTimeText);
				lastRefreshMillis = System.currentTimeMillis();
				refreshTimeText = AppUtils.formatTime(lastRefreshMillis);
				// A page 0 response replaces focusArray and installs a new adapter.
				page = 0;
				loadFocusList();
			}

			@Override
			public void onLoadMore() {
				// Example: with totalPages 2 and page 1, 2 < 2 is false, so the last-page dialog
				// is shown and the footer is stopped.
				if (!(page + 1 < totalPages)) {
					new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.cancel();
								}
							}).show();
					listView.stopLoadMore();
				} else if (AppUtils.isNetworkAvailable(activity)) {
					page++;
					loadFocusList();
				} else {
					listView.stopLoadMore();
				}
			}
		});

	}

	private void loadFocusList() {
		new AsyncTask<Void, Void, Void>() {
			private JSONObject response;
			private JSONArray list;
			// Shown in onPreExecute and dismissed first in onPostExecute, so it closes on every
			// path, including a failed request.
			private LoadingDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = AppUtils.showLoadingDialog(activity);
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				// Skips the request once page runs past the total. Page 0 is always requested, so
				// a refresh still loads after the server last said total 0.
				if (page > 0 && !(page + 1 <= totalPages)) {
					return null;
				}

				ApiClient client = new ApiClient(activity);

				try {
					MultipartEntity multipartEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore config = new UserDataStore(activity);
					String uid = config.getString("uid");
					multipartEntity.addPart("userid", new StringBody(uid));
					multipartEntity.addPart("p", new StringBody(page + ""));

					// Any exception caught below leaves response null.
					response = client.post("GetFollowByUid",
							multipartEntity);
					AppUtils.log("focus", response.toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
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
			protected void onPostExecute(Void result) {
				AppUtils.dismissLoadingDialog(activity, dialog);
				if (response == null) {
					// Undoes the increment from onLoadMore so that the same page is requested on
					// the next load-more.
					if (page > 0) {
						page--;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
					return;
				}
				try {
					// A missing "total" gives 0, which makes the next load-more show the last-page
					// dialog.
					totalPages = response.optInt("total");
					list = response.optJSONArray("list");

					if (page == 0) {
						focusArray = new JSONArray();
					}
					if (list == null || list.length() < 1) {
						listView.stopLoadMore();
						listView.stopRefresh();
						if ((focusArray == null || focusArray.length() < 1)
								&& showEmptyHint) {
							rootView.findViewById(R.id.iv_empty_content)
									.setVisibility(View.VISIBLE);
							showEmptyHint = false;
						}
						// The list stays visible if earlier pages have rows, even when this page
						// is empty.
						listView.setVisibility((focusArray == null || focusArray.length() < 1)
								? View.INVISIBLE : View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
					}

					for (int i = 0; list != null && i < list.length(); i++) {
						focusArray.put(list.get(i));
					}
					refreshList();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();

	}

	/**
	 * On page 0 a new adapter resets the list; later pages only notify the existing adapter about
	 * appended rows.
	 */
	private void refreshList() {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (page == 0) {
			adapter = new FocusAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void loadData() {

	}

	class FocusViewHolder {
		MyCircleImageView avatar;
		TextView nameView;
		TextView timesView;
		ImageButton followButton;
	}

	public class FocusAdapter extends BaseAdapter {
		private FocusViewHolder holder;
		/**
		 * Overwritten on every getView call, so they only hold the row being bound.
		 */
		private String friendName, friendId, birthday;

		@Override
		public int getCount() {
			return focusArray.length();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_focus_list_item, null);
				// -Convert View是新的，所以是要findViewById的，然后拿到其中的控件，setTag
				holder = new FocusViewHolder();
				holder.avatar = (MyCircleImageView) convertView
						.findViewById(R.id.user_focus_circleiv_photo);
				holder.nameView = (TextView) convertView.findViewById(R.id.user_focus_name);
				holder.timesView = (TextView) convertView.findViewById(R.id.user_focus_times);
				holder.followButton = (ImageButton) convertView
						.findViewById(R.id.user_focus_post_innews);
				convertView.setTag(holder);
			} else {
				holder = (FocusViewHolder) convertView.getTag();
			}
			// Rows are bound by position from focusArray, which holds every page loaded so far.
			JSONObject object = focusArray.optJSONObject(position);
			friendName = object.optString("f_frd_name");
			friendId = object.optString("f_frd_id");
			// Stored by position because the click handler runs later, after friendName and
			// friendId have been overwritten by other rows.
			friendNames.put(position, friendName);
			friendIds.put(position, friendId);

			holder.nameView.setText(friendName);
			if (object.has("f_babybirth")
					&& !TextUtils.isEmpty(object.optString("f_babybirth"))) {
				birthday = object.optString("f_babybirth");
			} else {
				birthday = "宝宝生日未填写";
			}
			holder.timesView.setText(birthday);
			// Hides the avatar when there is no URL and shows it again otherwise, because a
			// recycled row may arrive hidden.
			if (TextUtils.isEmpty(object.optString("f_frd_avatar"))) {
				holder.avatar.setVisibility(View.GONE);
			} else {
				holder.avatar.setVisibility(View.VISIBLE);
				AppUtils.loadImage(object.optString("f_frd_avatar"), holder.avatar, null, 0);
			}
			holder.followButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					// Passes the tapped row's name and id as the "acepter" and "acepterid" extras.
					intent.putExtra("acepter", friendNames.get(position));
					intent.putExtra("acepterid", friendIds.get(position));
					intent.setClass(activity, UserMsgBoxPostActivity.class);
					activity.startActivity(intent);
				}
			});

			return convertView;
		}
	}
}
