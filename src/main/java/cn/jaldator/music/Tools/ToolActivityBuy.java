/*
 * Shows a paged, pull-to-refresh list of items for one category id taken from the launching
 * intent, with two items per row. onLoader reads the id and starts BuyLoadTask. onRefresh resets
 * page to 0 and onLoadMore advances it; each then starts a new task that posts id and page and,
 * back on the UI thread, either replaces items (page 0) or appends to it. BuyAdapter reads the
 * shared items array directly, mapping row n to entries 2n and 2n+1. A tapped cell opens its url
 * either in AdvActivity or through an ACTION_VIEW intent, chosen by the item's "from" field.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.Adv.AdvActivity;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolActivityBuy extends BasicActivity implements XListView.IXListViewListener {

	/**
	 * Zero-based page index sent to the server; it is stepped back by one when a later page fails
	 * to load, so the next load-more requests the same page again.
	 */
	private int page = 0 ;
	/**
	 * Page count from the server's "total" field; it starts at 1, so load-more is refused until a
	 * response says there are more pages.
	 */
	private int totalPages = 1;
	
	/**
	 * Read from the "id" extra, which ToolActivityBuyCate fills from a child category's "cate_id";
	 * 0 means the extra was absent.
	 */
	private int categoryId;
	
	private XListView listView;
	private BuyAdapter adapter;
	/**
	 * Flat array of item objects shared with BuyAdapter; page 0 replaces it and later pages append
	 * to it.
	 */
	private JSONArray items ;
	
	@Override
	public int getLayout() {
		return R.layout.activity_buy_view;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget top = new TopWidget(thisActivity);
		top.hideEdit();
		// The title comes from the "name" extra when one was passed, otherwise a fixed default.
		if ( getIntent().getStringExtra("name") != null) {
			top.setTitle( getIntent().getStringExtra("name"));
		}else {
			top.setTitle("妈妈必备");
		}
		return top;
	}

	@Override
	public void onLoader() {
		initViews();
		categoryId = getIntent().getIntExtra("id", 0);
		// A missing id only shows a toast; the request is still sent with id 0.
		if ( categoryId == 0) {
			AppUtils.showToast(thisActivity, "错误的类型", true);
		}
		new BuyLoadTask().execute();
	}

	private void initViews(){
		listView = (XListView) thisActivity.findViewById(R.id.buy_listview);
		listView.setDividerHeight(0);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
	}
	
	@Override
	public void onRefresh() {
		page = 0 ;
		new BuyLoadTask().execute();
	}

	@Override
	public void onLoadMore() {
		// Pages are zero-based, so with totalPages 3 the last page is 2: at page 2, 2 + 1 >= 3
		// stops; at page 1 it advances to 2.
		if (page + 1>= totalPages) {
			AppUtils.showToast(thisActivity, "没有更多了");
			listView.stopLoadMore();
		}else {
			page++;
			new BuyLoadTask().execute();
		}
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	// Task
	private class BuyLoadTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, so it stays up exactly for one
		 * request.
		 */
		LoadingDialog dialog;
		JSONObject result;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = AppUtils.showLoadingDialog(thisActivity);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; any caught exception leaves result null, which onPostExecute
			// treats as a failed load.
			ApiClient client = new ApiClient(thisActivity);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				// Sends the page value as it stands when the task runs, so it must already be
				// incremented or reset by the caller.
				entity.addPart("id", new StringBody(categoryId + ""));
				entity.addPart("page", new StringBody(page + ""));
				result = client.post("TbListByCateId", entity);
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
			AppUtils.dismissLoadingDialog(thisActivity, dialog);
			// Both indicators are stopped before any checks, so they end on success and failure
			// alike.
			listView.stopLoadMore();
			listView.stopRefresh();
			if ( this.result == null) {
				// Undoes the increment from onLoadMore so the same page is retried; page 0 stays
				// at 0.
				if ( page > 0) {
					page--;
				}
				return ;
			}
			if ( this.result.optInt("error", 0) != 0 ) {
				AppUtils.showToast(thisActivity, this.result.optString("msg", ""));
				if ( page > 0) {
					page--;
				}
			}else {
				// optInt gives 0 when "total" is missing, after which every load-more stops at the
				// first check.
				totalPages = this.result.optInt("total");
				// Page 0 (first load or refresh) replaces the whole array; the adapter is created
				// once and afterwards only notified.
				if ( page == 0) {
					items = this.result.optJSONArray("info");
					if ( adapter == null ) {
						adapter = new BuyAdapter();
						listView.setAdapter(adapter);
					}else {
						adapter.notifyDataSetChanged();
					}
				}else {
					JSONArray infos = this.result.optJSONArray("info");
					// Later pages append after the current end: with 10 items held and 10
					// received, the new ones go to indices 10 to 19.
					int startIndex = items.length();
					for (int i = 0; i < infos.length(); i++) {
						try {
							items.put(startIndex + i, infos.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private class BuyAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		
		public BuyAdapter() {
			inflater = LayoutInflater.from(thisActivity);
		}
		
		@Override
		public int getCount() {
			if (items == null || items.length() == 0) {
				return 0;
			}else {
				// Two items per row, rounding up: 7 items give 3 + 1 = 4 rows.
				int count = items.length() / 2;
				count += items.length() % 2 ;
				return count;
			}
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
			BuyViewHolder holder = null;
			if ( convertView == null ) {
				convertView = inflater.inflate(R.layout.buy_list_item, parent, false);
				holder = new BuyViewHolder();
				holder.imgLeft = (ImageView) convertView.findViewById(R.id.buy_list_img1);
				holder.imgRight = (ImageView) convertView.findViewById(R.id.buy_list_img2);
				holder.layoutLeft =(LinearLayout) convertView.findViewById(R.id.buy_list_layout1);
				holder.layoutRight = (LinearLayout) convertView.findViewById(R.id.buy_list_layout2);
				holder.viewsLeft = (TextView) convertView.findViewById(R.id.buy_list_look1);
				holder.viewsRight = (TextView) convertView.findViewById(R.id.buy_list_look2);
				holder.nameLeft = (TextView) convertView.findViewById(R.id.buy_list_name1);
				holder.nameRight = (TextView) convertView.findViewById(R.id.buy_list_name2);
				holder.priceLeft = (TextView) convertView.findViewById(R.id.buy_list_money1);
				holder.priceRight = (TextView) convertView.findViewById(R.id.buy_list_money2);
				convertView.setTag(holder);
			}else {
				holder = (BuyViewHolder) convertView.getTag();
			}
			
			// left init
			final JSONObject object = items.optJSONObject(position * 2);
			
			// Only the last row of an odd-length list lacks a right item: with 7 items, row 3 has
			// left index 6 and right index 7, which is out of range.
			if ( position * 2 + 1 < items.length() ) {
				// right init
				final JSONObject right = items.optJSONObject(position * 2 + 1);
				holder.layoutRight.setVisibility(View.VISIBLE);
				holder.viewsRight.setText(right.optInt("view") + "人看过");
				holder.priceRight.setText("￥" + right.optInt("money"));
				holder.nameRight.setText(right.optString("name"));
				AppUtils.loadImage(right.optString("picurl"), holder.imgRight , null , 0);
				// The listener is set again on every bind so that a recycled row opens the item it
				// currently shows.
				holder.layoutRight.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// "D" opens the url in AdvActivity and "W" hands the parsed Uri to
						// ACTION_VIEW; other values leave the intent with neither class nor action
						// set.
						String from = right.optString("from");
						Intent intent = new Intent();
						intent.putExtra("url", right.optString("url"));
						if(from.equals("D")){
							intent.setClass(thisActivity, AdvActivity.class);	
						}else if(from.equals("W")){
							intent.setAction(Intent.ACTION_VIEW);    
							intent.setData(Uri.parse(right.optString("url")));
						}
						startActivity(intent);
						
					}
				});
			}else {
				// INVISIBLE rather than GONE keeps the empty cell's space, so the left cell keeps
				// its width.
				holder.layoutRight.setVisibility(View.INVISIBLE);
			}
			
			holder.viewsLeft.setText(object.optInt("view") + "人看过");
			holder.priceLeft.setText("￥" + object.optInt("money"));
			holder.nameLeft.setText(object.optString("name"));
			AppUtils.loadImage(object.optString("picurl"), holder.imgLeft , null , 0);
			// Uses the same "from" rule as the right cell, applied to the left item.
			holder.layoutLeft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String from = object.optString("from");
					Intent intent = new Intent();
					intent.putExtra("url", object.optString("url"));
					if(from.equals("D")){
						intent.setClass(thisActivity, AdvActivity.class);	
					}else if(from.equals("W")){
						intent.setAction(Intent.ACTION_VIEW);    
						intent.setData(Uri.parse(object.optString("url")));
					}
					startActivity(intent);
					
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * Views of one two-cell row, stored as the row view's tag so recycled rows skip the
	 * findViewById lookups.
	 */
	class BuyViewHolder{
		public ImageView imgRight,imgLeft;
		public TextView viewsRight,viewsLeft;
		public TextView nameRight,nameLeft;
		public TextView priceRight,priceLeft;
		public LinearLayout layoutRight, layoutLeft;
	}
}
