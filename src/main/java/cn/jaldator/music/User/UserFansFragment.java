/*
 * Shows a paged list of the current user's followers from the GetFollowToMeByUid endpoint, and
 * lets the user follow one of them back from their row. createView inflates the layout and calls
 * initData, which sets up the XListView pull-to-refresh and load-more callbacks and starts the
 * first loadFans. Each loadFans posts the stored uid and the page index on an AsyncTask. It then
 * appends the returned rows to fansArray on the UI thread and calls refreshList. The callbacks and
 * the adapter share page, totalPages and fansArray, and followedStates carries each row's follow
 * state from getView to the follow click handler.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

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

public class UserFansFragment extends BaseFragment {

	/**
	 * Context for API calls, dialogs, toasts and resource lookups; set in createView before any
	 * load starts.
	 */
	Activity activity;
	private LayoutInflater inflater;
	/**
	 * Zero-based index of the page last requested. onLoadMore increments it before loading, and
	 * onPostExecute steps it back when the request yields no response.
	 */
	private int page = 0;
	/**
	 * Starts at 1 so the state is consistent before any response arrives. Each response overwrites
	 * it with the server's "total".
	 */
	private int totalPages = 1;
	/**
	 * Rows from every page loaded so far. It is replaced by a new array only when a page 0
	 * response arrives, and later pages are appended.
	 */
	private JSONArray fansArray;
	private XListView listView;
	private FansAdapter adapter;
	/**
	 * Time of the last accepted refresh, used by onRefresh's 5-second throttle.
	 */
	private long lastRefreshMillis;
	/**
	 * Formatted time of the last accepted refresh. onRefresh shows it in the header before
	 * replacing it, so the header shows when the previous refresh happened.
	 */
	private String refreshTimeText;
	/**
	 * Lets the empty-content image be shown at most once until the next createView resets this
	 * flag.
	 */
	private boolean showEmptyHint = true;
	/**
	 * Follow state per list position. A row is true while it is mutual or while a follow request
	 * for it is in flight, which blocks repeated taps. Refresh clears the map because positions
	 * are rebuilt.
	 */
	Map<Integer, Boolean> followedStates = new HashMap<Integer, Boolean>();


	@Override
	public View createView(LayoutInflater inflater, Activity activity,
			Bundle saved) {
		this.activity = activity;
		this.inflater = inflater;
		// Reset before initData, because initData starts loadFans, which reads page.
		page = 0;
		rootView = inflater.inflate(R.layout.user_focus_listview, null);
		initData(new Bundle());
		// Setting this after initData still takes effect for the first load: onPostExecute runs on
		// the UI thread, so it cannot run until createView has returned.
		showEmptyHint = true;
		return rootView;
	}


	@Override
	public void initData(Bundle b) {
		listView = (XListView) rootView.findViewById(R.id.lv_focus_list);
        listView.setPullLoadEnable(true); //是否启用footer
        listView.setPullRefreshEnable(true);
		// Starting the throttle window here means a pull made within 5 seconds of opening the list
		// is ignored.
		lastRefreshMillis = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshMillis);
		listView.setRefreshTime(refreshTimeText);
		loadFans();
        listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				long nowRefreshMillis = System.currentTimeMillis();
				// For example, a pull 3000 ms after the last accepted refresh only closes the
				// header and sends no request.
				if (nowRefreshMillis - lastRefreshMillis < 5000) {
					listView.stopRefresh();
					return;
				}
				listView.setRefreshTime(refreshTimeText);
				lastRefreshMillis = System.currentTimeMillis();
				refreshTimeText = AppUtils.formatTime(lastRefreshMillis);
				// With page 0, onPostExecute replaces fansArray and refreshList installs a new
				// adapter instead of appending.
				page = 0;
				followedStates.clear();
				loadFans();
			}

			@Override
			public void onLoadMore() {
				// Example: with totalPages 3, page 1 gives 2 < 3, so page 2 is loaded; page 2
				// gives 3 < 3 false, so the last-page dialog is shown.
				if (!(page + 1 < totalPages)) {
					new AlertDialog.Builder(activity)
							.setMessage("已经达到最后一页")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int arg1) {
											dialog.cancel();
										}
									}).show();
					// Ends the footer's loading state, since no request will do it.
					listView.stopLoadMore();
				} else if (AppUtils.isNetworkAvailable(activity)) {
					page++;
					loadFans();
				} else {
					// Offline: page is left unchanged so the same page can be requested later.
					listView.stopLoadMore();
				}
			}
		});
	}

	private void loadFans(){
		new AsyncTask<Void, Void, Void>(){
			// Stays null if the request throws or doInBackground returns early; onPostExecute
			// treats null as failure.
			private JSONObject response;
			private JSONArray list;

			@Override
			protected void onPreExecute(){
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... arg0){
				// Skips the request once page runs past the total. Page 0 is always requested, so
				// a refresh still loads after the server last said total 0.
				if(page > 0 && !(page + 1 <= totalPages)){
					return null;
				}
				
				ApiClient client=new ApiClient(activity);

				try {
					MultipartEntity multipartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore config=new UserDataStore(activity);
					String uid=config.getString("uid");
					multipartEntity.addPart("userid", new StringBody(uid));
					// The page is sent as its decimal string in the "p" form field.
					multipartEntity.addPart("p", new StringBody(page+""));

					// Any exception caught below leaves response null.
					response=client.post("GetFollowToMeByUid", multipartEntity);
					AppUtils.log("fans", response.toString());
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
			protected void onPostExecute(Void result){
				// Undoes the increment from onLoadMore so that the next load-more asks for the
				// same page again.
				if(response==null){
					if(page > 0){
						page--;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
					return;
				}
				try {
					// optInt yields 0 when "total" is missing, and then the next load-more shows
					// the last-page dialog.
					totalPages = response.optInt("total");
					list = response.optJSONArray("list");

					// Only a first-page response discards the earlier rows.
					if(page==0){
						fansArray = new JSONArray();
					}
					// An empty page still ends the header and footer animations, then hides the
					// list only when nothing has been loaded at all.
					if(list==null||list.length()<1){
						listView.stopLoadMore();
						listView.stopRefresh();
						if((fansArray==null||fansArray.length()<1)&&showEmptyHint){
							rootView.findViewById(R.id.iv_empty_content).setVisibility(View.VISIBLE);
							showEmptyHint = false;
						}
						if(fansArray==null||fansArray.length()<1){
							listView.setVisibility(View.INVISIBLE);
						}
					} else {
						listView.setVisibility(View.VISIBLE);
					}
					
					// The null check lets an absent "list" skip the loop; refreshList still runs.
					for (int i = 0; list != null && i < list.length(); i++) {
						fansArray.put(list.get(i));
					}
					refreshList();
				} catch (JSONException e) {}
			}
		}.execute();
	}

	/**
	 * On page 0 a new adapter is set, which rebinds the whole list; for later pages the existing
	 * adapter is notified of the appended rows.
	 */
	private void refreshList() {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (page == 0) {
			adapter = new FansAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void loadData() {
		AppUtils.log("================");
	}

	/**
	 * Reads fansArray directly. It is only created after a page 0 response has set fansArray, so
	 * getCount never sees it unset.
	 */
	public class FansAdapter extends BaseAdapter {
		/**
		 * Reassigned on every getView call, so it only holds the holder of the row being bound.
		 */
		FansViewHolder holder;
		private String userId, birthday;

		@Override
		public int getCount() {
			return fansArray.length();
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
			// A recycled view reuses the holder stored in its tag, so findViewById runs only for
			// newly inflated rows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_fans_list_item, null);
				// -ConvertView是新的，所以是要findViewById的，然后拿到其中的控件，setTag
				holder = new FansViewHolder();
				holder.avatar = (MyCircleImageView) convertView
						.findViewById(R.id.user_focus_circleiv_photo);
				holder.nameView = (TextView) convertView.findViewById(R.id.user_focus_name);
				holder.timesView = (TextView) convertView.findViewById(R.id.user_focus_times);
				holder.followButton = (TextView) convertView
						.findViewById(R.id.user_focus_post_innews);
				convertView.setTag(holder);
			} else {
				holder = (FansViewHolder) convertView.getTag();
			}
			
			// Final so the click handler can capture this row's JSON and update it after a
			// successful follow.
			final JSONObject object = fansArray.optJSONObject(position);
			userId = object.optString("f_user_id");

			holder.nameView.setText(object.optString("f_frd_name"));
			// Falls back to the not-filled-in text when the field is absent or empty.
			if (object.has("f_babybirth") && !TextUtils.isEmpty(object.optString("f_babybirth"))) {
				birthday = object.optString("f_babybirth");
			} else {
				birthday = "宝宝生日未填写";
			}
			holder.timesView.setText(birthday);
			if (!TextUtils.isEmpty(object.optString("f_avatar"))) {
				AppUtils.loadImage(object.optString("f_avatar"), holder.avatar, null, 0);
			}
			
			if (//如果f_is_mutualfans=1,则是互相关注，这是就是“已关注”
				object.optInt("f_is_mutualfans") == 1){
				holder.followButton.setBackgroundResource(R.drawable.tv_gray_shape);
				holder.followButton.setText("已关注");
				holder.followButton.setTextColor(activity.getResources().getColor(R.color.user_hasfocus));
				// Written on every bind, so the map follows the row's JSON each time the row is
				// redrawn.
				followedStates.put(position, true);
			}else{
				followedStates.put(position, false);
				holder.followButton.setBackgroundResource(R.drawable.btn_red_shape);
				holder.followButton.setText("加关注");
				holder.followButton.setTextColor(activity.getResources().getColor(R.color.white));
			}
			holder.followButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// A missing entry counts as not followed. Setting true before the request
					// starts prevents a second tap from sending another one.
					if(!Boolean.TRUE.equals(followedStates.get(position))){
						followedStates.put(position, true);
						new AsyncTask<Void, Void,Void>(){

							private JSONObject response;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
							}

							@Override
							protected Void doInBackground(Void... arg0) {
								try {
									ApiClient client=new ApiClient(activity);

									MultipartEntity multipartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
									UserDataStore config=new UserDataStore(activity);


									// The follow request sends the session values stored in
									// UserDataStore together with the row's user id.
									multipartEntity.addPart("userid", new StringBody(config.getString("uid")));
									multipartEntity.addPart("sid", new StringBody(config.getString("sid")));
									multipartEntity.addPart("code", new StringBody(config.getString("code")));
									multipartEntity.addPart("btime", new StringBody(config.getString("btime")));
									multipartEntity.addPart("sid", new StringBody(config.getString("sid")));
									// The target of the follow is the row's f_user_id.
									multipartEntity.addPart("frienduid", new StringBody(object.optString("f_user_id")));

									response=client.post("FollowUser", multipartEntity);
									AppUtils.log("js", response.toString());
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
								super.onPostExecute(result);
								// No response: the entry is cleared so that the button can be
								// tapped again.
								if (response == null) {
									followedStates.put(position, false);
									return;
								}
								//友好提示是否成功
								if (response.optInt("error")==1){
									//更新界面
									try {
										// Marking the row mutual in its JSON makes the next
										// getView, triggered by notifyDataSetChanged, draw the
										// followed style.
										object.put("f_is_mutualfans", 1);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									notifyDataSetChanged();
									AppUtils.showToast(activity, response.optString("msg"));
								}else{
									// Any "error" other than 1 is treated as failure: the state is
									// reset and the server's message is shown.
									followedStates.put(position, false);
									AppUtils.showToast(activity, response.optString("msg"));
								}
							}
						}.execute();
					}
					else {
						// Reached while the row is mutual or a request is still in flight.
						AppUtils.showToast(activity, "已关注！");
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a row's views in its tag so that recycled rows skip findViewById.
	 */
	class FansViewHolder {
		MyCircleImageView avatar;
		TextView nameView;
		TextView timesView;
		TextView followButton;
	}

}
