/*
 * Shows a paged list of online activities. onLoader sets up the XListView and an ApiClient, then
 * calls loadData, which runs a LoadTask off the UI thread to post the page number "p" to
 * "GetActivitys". The parsed reply travels through the task's result field, not its return value.
 * Page 0 replaces dataList and builds a new adapter, and later pages are appended to it. The
 * listener, loadData and the task all share pageIndex: it is advanced before a load and stepped
 * back when the load cannot run or returns nothing.
 */
package cn.jaldator.music.BBS;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线活动
 */
public class BBSOnLineActivity extends BasicActivity {

	private ApiClient dataClient;
	private XListView listView;
	private OnlineActivityAdapter adapter;
	/**
	 * Zero-based page being requested. onLoadMore only advances it while pageIndex + 1 <
	 * pageCount, so with pageCount 3 the pages 0, 1 and 2 can be loaded.
	 */
	private int pageIndex = 0;
	/**
	 * Every row loaded so far, across all pages. The adapter reads this field directly instead of
	 * holding its own copy.
	 */
	private JSONArray dataList;
	/**
	 * Taken from "total" in a page-0 reply. It stays 0 until one arrives, so load-more before then
	 * only shows the last-page toast.
	 */
	private int pageCount;
	private LoadTask loadTask;
	private UserDataStore settings;

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("在线活动");
		return topWidget;
	}

	@Override
	public int getLayout() {
		return R.layout.activity_online;
	}

	@Override
	public void onLoader() {
		listView = (XListView) findViewById(R.id.onLine_ListView);
		listView.setDividerHeight(0);
		settings = new UserDataStore(thisActivity);
		// 请求服务端数据客户端程序
		dataClient = new ApiClient(thisActivity);
		loadData();
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Going back to page 0 makes showResult replace dataList and rebuild the adapter
				// instead of appending.
				pageIndex = 0;
				loadData();
			}

			@Override
			public void onLoadMore() {
				if (pageIndex + 1 < pageCount) {
					pageIndex++;
					loadData();
				} else {
					listView.stopLoadMore();
					AppUtils.showToast(thisActivity, "已经是最后一页了");
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
									long arg3) {
				// The tag is the ItemHolder set in getView, whose from and artId were filled from
				// this row's JSON.
				ItemHolder holder = (ItemHolder) view.getTag();
				AppUtils.openTarget(thisActivity, holder.from, holder.artId, null);
			}
		});
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	private void loadData() {
		// When offline, an advanced page number is stepped back so that the next attempt asks for
		// the same page again, e.g. 2 becomes 1. The pull indicators are also stopped here because
		// no task will stop them.
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			loadTask = new LoadTask();
			// The string argument reaches fetchData, but fetchData reads pageIndex from the field
			// instead.
			loadTask.execute(new String[]{""});
		} else {
			if (pageIndex > 0) {
				pageIndex--;
			}
			listView.stopLoadMore();
			listView.stopRefresh();
			AppUtils.showToast(thisActivity, "当前网络不可用，请检查您的网络");
		}
	}

	class LoadTask extends AsyncTask<Object, Object, Object> {

		JSONObject result;
		private LoadingDialog dialog;

		@Override
		protected Object doInBackground(Object... params) {
			return fetchData((String[]) params);
		}

		@Override
		protected void onPostExecute(Object s) {
			showResult((String) s);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = AppUtils.showLoadingDialog(thisActivity);
			// Both pull gestures stay off while the request is in flight. showResult turns them
			// back on whether the load succeeded or not.
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(false);
		}

		protected String fetchData(String... params) {

			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			try {
				entity.addPart("p", new StringBody(pageIndex + ""));
				// The reply is kept in this.result. Any exception is printed and leaves result
				// null, and showResult treats that as a failed load.
				this.result = dataClient.post("GetActivitys", entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showResult(String result) {
			// Runs on the UI thread from onPostExecute. The String argument is the null returned
			// by fetchData, so only this.result carries data.
			super.onPostExecute(result);

			// A missing or empty reply adds nothing. For a later page the counter is rolled back,
			// e.g. from 3 to 2, so the next load-more asks for page 3 again.
			if (this.result != null && this.result.length() != 0) {
				if (pageIndex == 0) {
					dataList = this.result.optJSONArray("list");
					setupAdapter();
					pageCount = this.result.optInt("total");
				} else {
					JSONArray temp = this.result.optJSONArray("list");
					// New rows are appended after the existing ones. With 10 rows loaded and 5
					// arriving, they land at indices 10 to 14.
					int lastIndex = dataList.length();

					for (int i = 0; i < temp.length(); i++) {
						try {
							dataList.put(lastIndex + i, temp.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					adapter.notifyDataSetChanged();
				}
			} else if (pageIndex > 0) {
				pageIndex--;
			}
			// This cleanup runs after every load, successful or not, so the dialog and the pull
			// indicators never stay active.
			AppUtils.dismissLoadingDialog(thisActivity, dialog);
			listView.stopLoadMore();
			listView.stopRefresh();
			listView.setPullLoadEnable(true);
			listView.setPullRefreshEnable(true);
		}
	}

	private void setupAdapter() {
		adapter = new OnlineActivityAdapter(thisActivity);
		listView.setAdapter(adapter);
	}

	class OnlineActivityAdapter extends BaseAdapter {
		private Activity activity;

		public OnlineActivityAdapter(Activity a) {
			activity = a;
		}

		@Override
		public int getCount() {
			// The row count comes straight from dataList, which is set just before setupAdapter
			// creates this adapter.
			return dataList.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.zaixianhuodong_item, null);
				holder.curNumText = (TextView) convertView
						.findViewById(R.id.huodong_curNum);
				holder.thumbImage = (ImageView) convertView
						.findViewById(R.id.huodong_img);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.huodong_time);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.huodong_title);
				holder.totalNumText = (TextView) convertView
						.findViewById(R.id.huodong_totalNum);
				holder.endImage = (ImageView) convertView
						.findViewById(R.id.huodong_endImg);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.huodong_bar);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			JSONObject jsonObject = dataList.optJSONObject(position);
			holder.isEnd = jsonObject.optInt("f_is_end");
			holder.artId = jsonObject.optString("f_art_id");
			holder.from = jsonObject.optString("f_from");
			holder.curNumText
					.setText(jsonObject.optString("f_success") + " ");
			holder.totalNumText.setText("/ "
					+ jsonObject.optString("f_show_num"));
			holder.titleText.setText(jsonObject.optString("f_title"));

			// A value of 1 shows the ended badge and 0 hides it. Any other value leaves the
			// recycled row's visibility unchanged.
			if (holder.isEnd == 1) {
				holder.endImage.setVisibility(View.VISIBLE);
			} else if (holder.isEnd == 0) {
				holder.endImage.setVisibility(View.GONE);
			}

			holder.timeText.setText(jsonObject.optString("f_endtime"));

			String src = jsonObject.optString("f_picurl");
			// When the stored "isWifi" setting is 1 and the device is not on Wi-Fi, the
			// placeholder is shown and no download starts.
			int wifiFlag = settings.getInt("isWifi");
			if (!AppUtils.isWifiConnected(activity) && wifiFlag == 1) {
				holder.thumbImage.setImageResource(R.drawable.default_long);
			} else {
				AppUtils.loadImage(src, holder.thumbImage, holder.progressBar,
						R.drawable.default_long);
			}
			return convertView;
		}

	}

	/**
	 * Caches one row's views so a recycled convertView skips findViewById. It also keeps the row's
	 * from and artId for the click handler.
	 */
	class ItemHolder {

		ImageView thumbImage;
		TextView curNumText;
		TextView totalNumText;
		TextView titleText;
		TextView timeText;
		ImageView endImage;
		ProgressBar progressBar;
		String artId;
		String from;
		int isEnd;
	}
}
