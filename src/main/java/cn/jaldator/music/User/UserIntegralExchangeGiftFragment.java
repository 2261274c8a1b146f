/*
 * Shows a paged list of gifts in a two-column grid and opens a detail screen when a gift is
 * tapped. onCreateView builds the list and asks for the first page. Pull-to-refresh and load-more
 * also call loadGifts, and each passes its own request code: 200 for the first load, 201 for
 * refresh and 202 for the next page. onResponse uses that code to decide whether to replace the
 * adapter's JSON array or add to it. pageIndex and total are shared between the listeners and
 * onResponse: load-more raises pageIndex before it asks for a page, and onResponse lowers it again
 * when the reply is an error. GiftAdapter puts two array elements into each row and reuses rows
 * through GiftViewHolder.
 */
package cn.jaldator.music.User;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the callback of each ApiRequestTask it starts, so every reply arrives in
 * onResponse.
 */
public class UserIntegralExchangeGiftFragment extends Fragment implements
		ApiRequestTask.ResponseCallback {

	private XListView xListView;
	private GiftAdapter adapter;

	/**
	 * Zero-based index of the last page requested. Refresh sets it back to 0, load-more raises it,
	 * and an error reply to a load-more lowers it again.
	 */
	private int pageIndex = 0;
	/**
	 * Page limit taken from the server's total field; only first-load and refresh replies set it.
	 */
	private int total = 0;
	/**
	 * Kept from onCreateView so GiftAdapter can inflate row layouts.
	 */
	private LayoutInflater inflater;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.user_fragment_exchangegift, null);
		xListView = (XListView) view.findViewById(R.id.xlistview);
		// Both pull gestures are on. Their indicators are cleared in onResponse, or directly in
		// onLoadMore when no request is sent.
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		xListView
				.setXListViewListener(new XListView.IXListViewListener() {

					@Override
					public void onRefresh() {
						// Refresh always starts again at page 0, and through code 201 it replaces
						// the whole list.
						pageIndex = 0;
						loadGifts(pageIndex, 201);
					}

					@Override
					public void onLoadMore() {
						// total is used as a page count. With total 3, pages 0 to 2 can load; at
						// pageIndex 2 the test 2 + 1 >= 3 is true, so the dialog shows and no
						// request is sent.
						if (pageIndex + 1 >= total) {
							new AlertDialog.Builder(getActivity())
									.setMessage("\u5df2\u7ecf\u8fbe\u5230\u6700\u540e\u4e00\u9875")
									.setNegativeButton("\u786e\u5b9a",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
												}
											}).show();
							// No request goes out here, so the footer must be stopped directly.
							xListView.stopLoadMore();
						} else {
							if (AppUtils.isNetworkAvailable(getActivity())) {
								// Raised before the request so the reply is for the new page;
								// onResponse undoes this on an error reply.
								pageIndex++;
								loadGifts(pageIndex, 202);
							} else {
								// With no network, pageIndex stays as it is, so the same page is
								// tried next time.
								xListView.stopLoadMore();
							}
						}
					}
				});
		adapter = new GiftAdapter();
		xListView.setAdapter(adapter);

		// The first load uses code 200, and its result replaces the empty array the adapter starts
		// with.
		loadGifts(0, 200);

		return view;
	}

	/**
	 * The pageIndex parameter hides the field, and the field is not changed here. Only the value
	 * passed in is sent, as the form field page, to GetMusicGiftList. requestType is the code that
	 * onResponse later branches on.
	 */
	private void loadGifts(int pageIndex, int requestType) {
		MultipartEntity multipartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			multipartEntity.addPart("page",
					new StringBody(pageIndex + ""));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ApiRequestTask task = new ApiRequestTask(getActivity(),
				"GetMusicGiftList", multipartEntity, requestType);
		task.setDialogMode(1);
		task.setCallback(this);
		task.execute();
	}

	private static void applyImageLayout(ImageView img) {
		// The image is square, with a side of half the screen width minus 30 density units. For
		// example, screenWidth 1080 and screenDensity 3 give 540 - 90 = 450, with left, right and
		// top margins of 6 * 3 = 18.
		int imgWidth = (int) (MusicApplication.screenWidth / 2 - 30 * MusicApplication.screenDensity);
		LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(
				imgWidth, imgWidth);
		imageLayout.leftMargin = (int) (6 * MusicApplication.screenDensity);
		imageLayout.rightMargin = (int) (6 * MusicApplication.screenDensity);
		imageLayout.topMargin = (int) (6 * MusicApplication.screenDensity);
		img.setLayoutParams(imageLayout);
	}
	
    @Override
    public void onResponse(JSONObject json, int request) {
		// Both indicators are stopped for every reply, whichever gesture started it.
		xListView.stopLoadMore();
        xListView.stopRefresh();
		// optInt gives 0 when error is missing, so a reply without that field takes the success
		// path.
		int result = json.optInt("error");
		if(result == 1)
		{
			AppUtils.showToast(getActivity(), json.optString("msg"));
			if (request == 202) {
				// Undoes the increment made in onLoadMore so the failed page is asked for again.
				pageIndex--;
			}
		}
		else
		{
			switch (request) {
				case 200:
				{
					if(result == 0)
					{
						// First-load and refresh replies both replace the whole array and update
						// total. If list is missing, optJSONArray gives null, and getCount then
						// reports zero rows.
						total = json.optInt("total");
						JSONArray array = json.optJSONArray("list");
						adapter.setItems(array);
						adapter.notifyDataSetChanged();
					}
					break;
				}
				case 201:
				{
					if(result == 0)
					{
						total = json.optInt("total");
						JSONArray array = json.optJSONArray("list");
						adapter.setItems(array);
						adapter.notifyDataSetChanged();
					}
					break;
				}
				case 202:
				{
					// Load-more replies do not check error for 0 and leave total unchanged.
					// AppUtils.mergeJsonArrays combines the new list with the current items, and
					// the result replaces them.
					JSONArray array = json.optJSONArray("list");
					JSONArray newArray = AppUtils.mergeJsonArrays(adapter.getItems(), array);
					adapter.setItems(newArray);

					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
		
	}

	/**
	 * Caches the views of one reused row. Fields without a suffix belong to the left gift, and
	 * fields ending in 2 belong to the right gift.
	 */
	class GiftViewHolder {
		View itemContainer;
		View leftContainer;
		View rightContainer;
		ImageView giftImage;
		TextView nameText;
		TextView integralText;
		TextView flowerText;
		TextView storageText;
		ImageView giftImage2;
		TextView nameText2;
		TextView integralText2;
		TextView flowerText2;
		TextView storageText2;
		
		View bottomLine;
	}

	/**
	 * Holds the full gift array and maps it onto rows of two: row p shows elements 2p and 2p + 1.
	 */
	private class GiftAdapter extends BaseAdapter {

		private JSONArray items;

		public GiftAdapter() {
			this.items = new JSONArray();
		}

		public void setItems(JSONArray items) {
			this.items = items;
		}

		public JSONArray getItems() {
			return items;
		}

		// each row shows two gifts
		@Override
		public int getCount() {
			if (this.items == null || this.items.length() == 0) {
				return 0;
			}
			// Rounds up. For example, 5 gifts give 5/2 + 5%2 = 2 + 1 = 3 rows, and the last row
			// holds one gift.
			return this.items.length() / 2 + this.items.length() % 2;
		}

		@Override
		public Object getItem(int position) {
			// A row covers two gifts, so there is no single item to return.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GiftViewHolder holder;
			if (convertView == null) {
				holder = new GiftViewHolder();
				convertView = inflater.inflate(
						R.layout.item_exchange_gift, null);
				holder.itemContainer = convertView.findViewById(R.id.rl_2);
				holder.leftContainer = convertView.findViewById(R.id.rl_left);
				holder.rightContainer = convertView.findViewById(R.id.rl_right);
				holder.giftImage = (ImageView) convertView.findViewById(R.id.img_gift);
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.integralText = (TextView) convertView.findViewById(R.id.tv_integral);
				holder.flowerText = (TextView) convertView.findViewById(R.id.tv_flower);
				holder.storageText = (TextView) convertView.findViewById(R.id.tv_storage);
				holder.giftImage2 = (ImageView) convertView.findViewById(R.id.img_gift2);
				holder.nameText2 = (TextView) convertView.findViewById(R.id.tv_name2);
				holder.integralText2 = (TextView) convertView.findViewById(R.id.tv_integral2);
				holder.flowerText2 = (TextView) convertView.findViewById(R.id.tv_flower2);
				holder.storageText2 = (TextView) convertView.findViewById(R.id.tv_storage2);
				holder.bottomLine = convertView.findViewById(R.id.bottomline);
				convertView.setTag(holder);
			}
			else {
				holder = (GiftViewHolder) convertView.getTag(); 
			}
			
			// last row of an odd-sized list shows only the left gift
			if (this.items.length() % 2 != 0 && items.length() <= position * 2 + 1) {
				// With 5 gifts, row 2 gives 5 <= 2*2+1, which is true, so it shows only element 4.
				// Row 1 gives 5 <= 3, which is false, so it takes the two-gift branch.
				try {
					holder.bottomLine.setVisibility(View.VISIBLE);
					// itemContainer is hidden here and shown again in the other branch. A reused
					// row can come from either case, so both branches must set it.
					holder.itemContainer.setVisibility(View.GONE);
					
					applyImageLayout(holder.giftImage);
					
					AppUtils.loadImage(this.items.getJSONObject(position * 2).optString("f_picurl"), holder.giftImage, null, 0);
					final int leftIndex = position * 2;
					// Listeners are set again on each bind so a reused row opens the gift it now
					// shows. The captured index is looked up in items when the row is clicked.
					holder.leftContainer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
									getActivity(),
									UserIntegralGiftDetailActivity.class);
							try {
								// The detail screen reads this value as its id extra.
								intent.putExtra("id", items.getJSONObject(leftIndex).optString("f_id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							startActivity(intent);
						}
					});
					holder.integralText.setText(Html.fromHtml("\u6240\u9700\u79ef\u5206\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2).optString("f_fortune") +"</font>\u5206"));
					// Only f_is_deduct values 1 and 0 set this text; any other value leaves the
					// text the reused row showed before.
					if (items.getJSONObject(position * 2).optString("f_is_deduct").equals("1")) {
						holder.flowerText.setText(Html.fromHtml("\u6263\u9664\u5c0f\u7ea2\u82b1\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2).optString("f_prestige") +"</font>\u6735"));
					}
					if (items.getJSONObject(position * 2).optString("f_is_deduct").equals("0")) {
						holder.flowerText.setText(Html.fromHtml("\u9650\u5236\u5c0f\u7ea2\u82b1\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2).optString("f_prestige") +"</font>\u6735"));
					}
					holder.storageText.setText(Html.fromHtml("\u5269\u4f59\u6570\u91cf\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2).optString("f_storage") +"</font>\u4e2a"));
					holder.nameText.setText(this.items.getJSONObject(position * 2).optString("f_name"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			else {
					try {
						AppUtils.loadImage(this.items.getJSONObject(position * 2).optString("f_picurl"), holder.giftImage, null, 0);
						final int leftIndex = position * 2;
						applyImageLayout(holder.giftImage);
						
						holder.leftContainer.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(
										getActivity(),
										UserIntegralGiftDetailActivity.class);
								try {
									intent.putExtra("id", items.getJSONObject(leftIndex).optString("f_id"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								startActivity(intent);
							}
						});
						
						holder.nameText.setText(this.items.getJSONObject(position * 2).optString("f_name"));
						holder.integralText.setText(Html.fromHtml("\u6240\u9700\u79ef\u5206\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2).optString("f_fortune") +"</font>\u5206"));
						if (items.getJSONObject(position * 2).optString("f_is_deduct").equals("1")) {
							holder.flowerText.setText(Html.fromHtml("\u6263\u9664\u5c0f\u7ea2\u82b1\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2).optString("f_prestige") +"</font>\u6735"));
						}
						if (items.getJSONObject(position * 2).optString("f_is_deduct").equals("0")) {
							holder.flowerText.setText(Html.fromHtml("\u9650\u5236\u5c0f\u7ea2\u82b1\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2).optString("f_prestige") +"</font>\u6735"));
						}
						holder.storageText.setText(Html.fromHtml("\u5269\u4f59\u6570\u91cf\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2).optString("f_storage") +"</font>\u4e2a"));
					
					
						// The right gift goes through the same steps on element 2p + 1.
						applyImageLayout(holder.giftImage2);
						AppUtils.loadImage(this.items.getJSONObject(position * 2 + 1).optString("f_picurl"), holder.giftImage2, null, 0);
						final int rightIndex = position * 2 + 1;
						holder.rightContainer.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(
										getActivity(),
										UserIntegralGiftDetailActivity.class);
								try {
									intent.putExtra("id", items.getJSONObject(rightIndex).optString("f_id"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								startActivity(intent);
							}
						});
						
						holder.nameText2.setText(this.items.getJSONObject(position * 2 + 1).optString("f_name"));
						holder.integralText2.setText(Html.fromHtml("\u6240\u9700\u79ef\u5206\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2 + 1).optString("f_fortune") +"</font>\u5206"));
						if (items.getJSONObject(position * 2 + 1).optString("f_is_deduct").equals("1")) {
							holder.flowerText2.setText(Html.fromHtml("\u6263\u9664\u5c0f\u7ea2\u82b1\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2 + 1).optString("f_prestige") +"</font>\u6735"));
						}
						if (items.getJSONObject(position * 2 + 1).optString("f_is_deduct").equals("0")) {
							holder.flowerText2.setText(Html.fromHtml("\u9650\u5236\u5c0f\u7ea2\u82b1\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2 + 1).optString("f_prestige") +"</font>\u6735"));
						}
						holder.storageText2.setText(Html.fromHtml("\u5269\u4f59\u6570\u91cf\uff1a<font color='#f26685'>"+ items.getJSONObject(position * 2 + 1).optString("f_storage") +"</font>\u4e2a"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					holder.itemContainer.setVisibility(View.VISIBLE);
					
					// The bottom line shows only on the row whose right gift is the last element.
					// For example, with 6 gifts, row 2 gives 2*2+1 = 5, which equals 6 - 1.
					if (position * 2 + 1 == items.length() - 1) {
						holder.bottomLine.setVisibility(View.VISIBLE);
					} else {
						holder.bottomLine.setVisibility(View.GONE);
					}
			}
			convertView.setTag(holder);


			return convertView;
		}
	}
}
