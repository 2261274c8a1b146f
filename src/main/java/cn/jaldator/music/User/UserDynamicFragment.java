/*
 * Shows the user's friend feed as a paged list with pull-to-refresh and load-more. loadFeedPage
 * posts GetFeedByUid for the current zero-based page with the stored session fields. On the UI
 * thread it resets dynamicArray on page 0, appends the reply's "info" items and takes totalPages
 * from "total". refreshAdapter then either installs a new adapter or notifies the existing one.
 * The fields page, totalPages, response and dynamicArray are shared by the list listener, the
 * background task and the adapter. Row clicks open a target chosen by each item's f_from.
 */
package cn.jaldator.music.User;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.framework.library.frame.BaseFragment;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.BBS.BBSWebInfoHFActivity;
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

public class UserDynamicFragment  extends BaseFragment  {
	private XListView listView;
	private Activity activity;
	private LinearLayout waitingLayout;
	private JSONObject response;
	private long lastRefreshTime;
	private String refreshTimeText;
	private int page = 0;
	private DynamicAdapter adapter;
	private LayoutInflater inflater;
	private JSONArray dynamicArray;
	private int totalPages = 1;
	private boolean showEmptyHint;

	@Override
	public View createView(LayoutInflater inflater, Activity activity,	Bundle savedInstanceState) {
		this.inflater = inflater;
		page = 0;
		this.activity = activity;
		rootView = inflater.inflate(R.layout.user_dynamic_listview, null);
		waitingLayout = (LinearLayout)rootView.findViewById(R.id.waiting_layout);
		// initData assigns listView and starts the first load, so it must run before the click
		// listener is attached below.
		initData(new Bundle());
		// Set after the load starts, but onPostExecute runs later on this same UI thread, so the
		// flag is already true when the first reply is handled.
		showEmptyHint = true;
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				try {
					// The list position is one past the dynamicArray index, so row 1 maps to item
					// 0.
					JSONObject mData = dynamicArray.getJSONObject(position-1);
					String from = mData.optString("f_from");
					JSONObject f_data = mData.optJSONObject("f_data");
				
					// f_from is matched ignoring case, and any other value opens nothing. A
					// missing topicid or reviewid makes getInt throw, which is only logged.
					if (from.equalsIgnoreCase("R")){
						String topid =	f_data.getInt("topicid")+"";
						String rid = f_data.getInt("reviewid")+"";
						
						Intent intent = new Intent("bccsclient.action.RESPONSE");
						intent.putExtra("aid", topid);
						intent.putExtra("rid", rid);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(UserDynamicFragment.this.activity,BBSWebInfoHFActivity.class);
						UserDynamicFragment.this.activity.startActivity(intent);
					}
					else if(from.equalsIgnoreCase("T")){
						String topicId =	f_data.getInt("topicid")+"";
						
						AppUtils.openTarget(UserDynamicFragment.this.activity, from, topicId, null);
					}
					
					else if(from.equalsIgnoreCase("U")){
						JSONArray toUsers = f_data.optJSONArray("touser");
						// Only the first followed user is opened, even when touser lists several.
						JSONObject firstUser = toUsers.getJSONObject(0);
						Intent intent = new Intent();
						intent.putExtra("uid", firstUser.getInt("fid")+"");
						intent.setClass(UserDynamicFragment.this.activity, UserOtherPersonInfo.class);
						UserDynamicFragment.this.activity.startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return rootView;
	}

	@Override
	public void initData(Bundle savedState) {
		listView = (XListView) rootView.findViewById(R.id.lv_focus_dynmic);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);
		
		loadFeedPage();
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh within 5000 ms of the last one only stops the spinner. For example,
				// refreshes at t and t+3000 load once, while one at t+6000 reloads page 0.
				if ((System.currentTimeMillis() - lastRefreshTime) < 5000) {
					listView.stopRefresh();
				} else {
					// The header shows the previous refresh time, and the stored text is then
					// updated for the next pull.
					listView.setRefreshTime(refreshTimeText);
					lastRefreshTime = System.currentTimeMillis();
					refreshTimeText = AppUtils.formatTime(lastRefreshTime);
					page = 0;
					loadFeedPage();
				}
			}
			@Override
			public void onLoadMore() {
				// page is zero-based and totalPages is a count. With total 3, pages 0 to 2 load,
				// and at page 2 the check 2+1>=3 shows the last-page toast.
				if (page+1 >= totalPages) {
					AppUtils.showToast(activity, "已经达到最后一页");
					listView.stopLoadMore();
				} else if (AppUtils.isNetworkAvailable(activity)) {
					// page is advanced before loading. handleResult steps it back if the request
					// fails, so the next load-more retries the same page.
					page++;
					loadFeedPage();
				} else {
					listView.stopLoadMore();
				}
			}
		});
	}
	
	public void loadFeedPage() {
		new AsyncTask<Void, Integer, Void>() {
			private JSONArray infoArray;

			@Override
			protected Void doInBackground(Void... params) {				
				return request(params);
			}
			
			@Override
			protected void onPreExecute() {
				
			}
			protected Void request(Void... params) {
				// Same bound as onLoadMore, except that page 0 is always requested, so a refresh
				// still loads after the server last said total 0. Beyond it no request is made,
				// and the previous response is handled again.
				if(page == 0 || (page+1) <= totalPages){
				// Cleared first so that a thrown exception leaves null, which handleResult reads
				// as failure.
				response = null;
				ApiClient apiClient = new ApiClient(activity);
				MultipartEntity mBuilder;
				try {
					mBuilder = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore userData = new UserDataStore(activity);
					mBuilder.addPart("userid", new StringBody(userData.getString("uid")));
					mBuilder.addPart("sid", new StringBody(userData.getString("sid")));
					mBuilder.addPart("code", new StringBody(userData.getString("code")));
					mBuilder.addPart("btime", new StringBody(userData.getString("btime")));
					// Sends the zero-based page number as text.
					mBuilder.addPart("p", new StringBody(page+""));
					mBuilder.addPart("clienttype", new StringBody("1"));
					response = apiClient.post("GetFeedByUid", mBuilder);
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				handleResult(result);
			}

			protected void handleResult(Void result) {
				if (response == null) {
					// Rolls back the increment made in onLoadMore so that page keeps pointing at
					// the last page actually loaded.
					if (page > 0) {
						page--;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
					return;
				}
				// Overwritten on every reply. optInt gives 0 when "total" is absent, after which
				// every load-more hits the last-page branch.
				totalPages = response.optInt("total");
				infoArray = response.optJSONArray("info");
				if (page == 0) {
					// Starting a new array on page 0 drops earlier rows, so a refresh replaces the
					// list instead of appending.
					dynamicArray = new JSONArray();
				}
				// An empty page stops both indicators and keeps the existing rows. The empty image
				// and toast appear at most once, because showEmptyHint is then cleared.
				if (infoArray == null || infoArray.length() < 1) {
					listView.stopRefresh();
					listView.stopLoadMore();
					waitingLayout.setVisibility(View.INVISIBLE);
					if ((dynamicArray == null || dynamicArray.length() < 1)	&& showEmptyHint) {
						rootView.findViewById(R.id.iv_empty_content).setVisibility(View.VISIBLE);
						AppUtils.showToast(activity, "您暂时没有动态信息");
						showEmptyHint = false;
					}
				} else {
					for (int i = 0; i < infoArray.length(); i++) {
						try {
							dynamicArray.put(infoArray.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Called after all items are appended, so the adapter sees the whole page at
					// once.
					refreshAdapter();
					waitingLayout.setVisibility(View.GONE);
				}
			}
		}.execute();
	}

	// 刷新
	private void refreshAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Page 0 gets a fresh adapter. Later pages only notify the adapter, because it reads
		// dynamicArray directly.
		if (page == 0) {
			adapter = new DynamicAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void loadData() {
		if (dynamicArray != null && dynamicArray.length() <= 1) {
		}
	}

	class ViewHolder{
		//用户名
		TextView userNameText;
		//动态内容
		TextView contentText;
		//动态主题
		TextView topicText;
		//动态时间
		TextView timeText;
		ImageView photoImage;
		ImageView dynamicImage;
	}

	public class DynamicAdapter extends BaseAdapter {
		private ViewHolder holder;
		@Override
		public int getCount() {
			// Counts the shared array itself, so appended items appear after notifyDataSetChanged
			// without copying.
			return dynamicArray.length();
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
			// Rows are inflated only when none is recycled. The holder kept in the view's tag
			// saves repeating the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.user_dynamic_listview_new_item, null);
				holder.timeText = (TextView)convertView.findViewById(R.id.tv_dynamic_time_write);
				holder.userNameText = (TextView)convertView.findViewById(R.id.tv_user_name_content);
				holder.contentText = (TextView)convertView.findViewById(R.id.tv_user_content);
				holder.topicText = (TextView)convertView.findViewById(R.id.tv_user_content_topic);
				holder.photoImage =(ImageView)convertView.findViewById(R.id.iv_user_dynamicofphtoto);
				holder.dynamicImage = (ImageView)convertView.findViewById(R.id.dynamic_img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			try {
				JSONObject mData = dynamicArray.getJSONObject(position);
				String date = mData.optString("f_timefield");
				String time = AppUtils.formatTime(date);
				holder.timeText.setText(time);
				int dateFlag = mData.optInt("f_today");
				// f_today equal to 1 selects dynamic_img, and any other value, including a missing
				// one, selects dynamic_img2.
				if (dateFlag!=1) {
					holder.dynamicImage.setImageResource(R.drawable.dynamic_img2);
				}else{
					holder.dynamicImage.setImageResource(R.drawable.dynamic_img);
				}
				holder.userNameText.setText(mData.optString("f_uname"));
				JSONObject f_data = mData.optJSONObject("f_data");
				String f_from = mData.optString("f_from");
				// Cleared on every bind because rows are recycled. Otherwise a follow row could
				// show the subject left from a forum row.
				holder.topicText.setText("");
				
				if (f_from.equalsIgnoreCase("U")) {
					JSONArray array = f_data.optJSONArray("touser");
					StringBuilder sb = new StringBuilder();
					// Each fname is appended with a leading space. Two users A and B give "关注了 A
					// B".
					for (int i = 0; i < array.length(); i++) {
						try {
							 sb.append(" "+array.getJSONObject(i).optString("fname"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if ((String) holder.topicText.getText()==null) {
						holder.contentText.setText("关注了" + sb.toString());
					}else{
						holder.contentText.setText("关注了" + sb.toString());
						holder.topicText.setText("");
					}
				}else if(f_from.equalsIgnoreCase("S")){
					holder.contentText.setText("在" + AppUtils.formatTime(f_data.optString("times")) + "完成签到啦!");
					if (!TextUtils.isEmpty(f_data.optString("subject"))) {
					holder.topicText.setText(f_data.optString("subject"));
					}
				}else if(f_from.equalsIgnoreCase("R")){
					holder.contentText.setText("回复了论坛帖");
					if (!TextUtils.isEmpty(f_data.optString("subject"))) {
					holder.topicText.setText(f_data.optString("subject"));	
					}
				}else if(f_from.equalsIgnoreCase("T")){
					holder.contentText.setText("在论坛上发表了新帖!");
					if (!TextUtils.isEmpty(f_data.optString("subject"))) {
					holder.topicText.setText(f_data.optString("subject"));
					}
				}
				// Visibility is set in both branches because a recycled row may still be hidden or
				// showing an earlier picture.
				if (TextUtils.isEmpty(mData.optString("f_picurl"))) {
					holder.photoImage.setVisibility(View.GONE);
				}else{
					holder.photoImage.setVisibility(View.VISIBLE);
					AppUtils.loadImage(mData.optString("f_picurl"), holder.photoImage, null, 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

}
