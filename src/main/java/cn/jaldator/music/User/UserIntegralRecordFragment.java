/*
 * Lists the user's gift exchange records in a paged pull-to-refresh list and lets the user confirm
 * receipt of a gift. Every request goes through ApiRequestTask with this fragment as callback.
 * onResponse tells replies apart by request code: 200 for the first load, 201 for a refresh, 202
 * for the next page and 1 for a receipt confirmation. The page and total fields are shared between
 * the list listeners and onResponse. onResponse replaces the adapter's JSONArray on 200 or 201 and
 * appends to it on 202, and a confirmed receipt reloads page 0.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIntegralRecordFragment extends Fragment implements ApiRequestTask.ResponseCallback {
	private XListView listView;
	/**
	 * Zero-based index of the last requested page; onLoadMore raises it before the request, and
	 * onResponse lowers it again if that request fails.
	 */
	private int page   = 0;
	/**
	 * Page count from the last 200 or 201 reply; it is 0 until then, which sends any load-more
	 * before the first reply to the last-page branch.
	 */
	private int total   = 0;
	private Activity activity;
	private LayoutInflater inflater;
	private RecordAdapter adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		activity = this.getActivity();
		View view = inflater
				.inflate(R.layout.user_fragment_integralrecord, null);
		listView = (XListView) view.findViewById(R.id.xlistview);
		adapter = new RecordAdapter();
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// the list has a header row, so shift the position by one
				int index = position - 1;
				try {
					// Reads the adapter's array directly, since getItem returns null.
					JSONObject item = adapter.getData().getJSONObject(index);
					String fid = item.optString("f_id");
					String flag = item.optString("f_flag");
					Intent intent = new Intent(activity,UserIntegralExDetailActivity.class);
					intent.putExtra("f_id", fid);
					intent.putExtra("f_flag", flag);
					intent.putExtra("flag_r", item.optString("flag_r"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Refresh uses code 201 so onResponse replaces the rows instead of appending.
				page=0;
				requestRecords(page,201);
			}

			@Override
			public void onLoadMore() {
				// With total 3: on page 1, 2 >= 3 is false and page 2 is fetched; on page 2, 3 >=
				// 3 shows the last-page notice.
				if (page+1>= total ) {
					new AlertDialog.Builder(getActivity())
					.setMessage("已经达到最后一页")
					.setNegativeButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
					// No request is sent on this path, so onResponse will not stop the footer and
					// it is stopped here.
					listView.stopLoadMore();
				} else {
					if (AppUtils.isNetworkAvailable(getActivity())) {
						page++;
						requestRecords(page,202);
					} else {
						// Offline, the page is not advanced and the footer is stopped, since no
						// reply will arrive.
						listView.stopLoadMore();
					}
				}
			}

		});
		requestRecords(0,200);
		return view;
	}

	/**
	 * 获取一页记录
	 * @param i 页码
	 * @param request 请求编号
	 */
	private void requestRecords(int i,int request) {
		// The session fields sid, code and btime are sent as UTF-8 parts, while page and userid
		// use StringBody's default charset.
		MultipartEntity me = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore store = new UserDataStore(getActivity());
		try {
			me.addPart("page", new StringBody(i + ""));
			String uid = store.getString("uid");
			me.addPart("userid", new StringBody(uid));
			me.addPart("sid",new StringBody(store.getString("sid"),Charset.forName(HTTP.UTF_8)));
			me.addPart("code", new StringBody(store.getString("code"),Charset.forName(HTTP.UTF_8)));
			me.addPart("btime", new StringBody(store.getString("btime"),Charset.forName(HTTP.UTF_8)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ApiRequestTask requestTask = new ApiRequestTask(this.getActivity(),
				"GetGiftRecordList", me, request);
		requestTask.setDialogMode(1);
		requestTask.setCallback(this);
		requestTask.execute();
	}

	/**
	 * 确认收货
	 */
	private void requestConfirmReceipt(String pid,int request) {
		// Sends the same session parts as requestRecords plus the gift id as pid, posted to
		// AffirmReceiptGift; the only caller passes code 1, so the reply triggers a toast and a
		// reload.
		MultipartEntity me = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore store = new UserDataStore(getActivity());
		try {
			String uid = store.getString("uid");
			me.addPart("userid", new StringBody(uid));
			me.addPart("pid", new StringBody(pid));
			me.addPart("sid",new StringBody(store.getString("sid"),Charset.forName(HTTP.UTF_8)));
			me.addPart("code", new StringBody(store.getString("code"),Charset.forName(HTTP.UTF_8)));
			me.addPart("btime", new StringBody(store.getString("btime"),Charset.forName(HTTP.UTF_8)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ApiRequestTask requestTask = new ApiRequestTask(this.getActivity(),
				"AffirmReceiptGift", me, request);
		requestTask.setDialogMode(1);
		requestTask.setCallback(this);
		requestTask.execute();
	}
	
	@Override
	public void onResponse(JSONObject json, int request) {
		// Both indicators are stopped for every reply, whichever request it answers.
		listView.stopLoadMore();
		listView.stopRefresh();
		int error = json.optInt("error");
		if (error == 1) {
			// Undoes the increment from onLoadMore, so the next load-more asks for the same page
			// again.
			if (request == 202) {
				page--;
			}
		} else {
			switch (request) {
			case 1:
				AppUtils.showToast(activity, json.optString("msg"));
				// After a confirmation the list is rebuilt from page 0 with code 200, so the
				// changed record state shows.
				page = 0;
				requestRecords(0,200);
				break;
			case 200:
			case 201:
				// Only error 0 updates the list here, and other codes besides 1 leave it as it is,
				// whereas 202 merges whatever it gets.
				if (error == 0) {
					total = json.optInt("total");
					JSONArray arr = json.optJSONArray("list");
					adapter.setData(arr);
					// Setting the adapter again makes the list redraw from the new array.
					listView.setAdapter(adapter);
				}
				break;
			case 202:
				JSONArray array = json.optJSONArray("list");
				// Appends the new page after the rows already shown, keeping the earlier pages.
				JSONArray newdata = AppUtils.mergeJsonArrays(adapter.getData(),array);
				adapter.setData(newdata);
				adapter.notifyDataSetChanged();
			}

		}
	}
	
	private class RecordAdapter extends BaseAdapter {
		/**
		 * Starts as an empty array so getCount is 0 before the first reply.
		 */
		private JSONArray data ;

		public RecordAdapter() {
			data = new JSONArray();
		}

		public JSONArray getData() {
			return data;
		}

		/**
		 * Replaces the reference with the caller's array; later merges read it back through
		 * getData.
		 */
		public void setData(JSONArray data) {
			this.data = new JSONArray();
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows inflate their layout and cache the child views in a ViewHolder, and
			// recycled rows reuse the holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.item_integral_record, null);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.f_timefield);
				holder.integralView = (TextView) convertView
						.findViewById(R.id.integral_count);
				holder.flowerView = (TextView) convertView
						.findViewById(R.id.redflower_count);
				holder.flagView = (TextView) convertView
						.findViewById(R.id.flag_r);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.confirmView = (TextView) convertView.findViewById(R.id.sure_get);
				holder.icon = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				final JSONObject item = data.getJSONObject(position);
				String time = AppUtils.formatTime(item
						.optString("f_timefield"));
				holder.timeView.setText(time);
				holder.flagView.setText(item.optString("flag_r"));
				// Fortune and prestige are shown as the raw strings with unit suffixes appended.
				holder.integralView.setText(item.optString("f_fortune")+"分");
				holder.flowerView.setText(item.optString("f_prestige")+"朵");
				holder.nameView.setText(item.optString("f_name"));
				AppUtils.loadImage(item.optString("f_picurl"),
						holder.icon, null, 0);
				// Only f_flag "4" shows the confirm button.
				if (item.optString("f_flag").equals("4")) {
					holder.confirmView.setVisibility(View.VISIBLE);
					// The listener is set again on each bind, so a recycled row's button acts on
					// the item now shown, which it captures as the final item.
					holder.confirmView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new ConfirmDialog(activity, "确认收货",item.optString("f_name"), "确认", "取消", true, new ConfirmDialog.ConfirmListener() {
								
								@Override
								public void onCancel() {
									// The button reading "确认" is the dialog's cancel button.
									// Code 1 routes the reply to the confirm branch of onResponse.
									requestConfirmReceipt(item.optString("f_id"),1);
								}
								
								@Override
								public void onConfirm() {

								}
							}).show();
							
						}
					});
				}else{
					// Hiding matters on recycled rows, which may still show the button left over
					// from an earlier flag-4 item.
					holder.confirmView.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			convertView.setTag(holder);

			return convertView;
		}
	}
	/**
	 * Holds the seven child views of one record row so getView avoids calling findViewById again
	 * on recycled rows.
	 */
	class ViewHolder {
		ImageView icon ;
		TextView integralView;
		TextView flowerView;
		TextView nameView;
		TextView flagView;
		TextView timeView;
		TextView confirmView;

	}
}
