/*
 * Shows the album list from "GetSpecialList" in a pull-to-refresh XListView, with an optional ad
 * row. LoadTask fetches the reply, and applyResult builds specialList. When an "adment" object
 * comes back, applyResult places it at the index given by its "f_key" and sets adPosition and
 * showAd, which the adapter and click handler read. SpecialAdapter draws the ad row at adPosition
 * and an album row everywhere else. Tapping an album opens AlbumInfoActivity with its "f_id".
 * onLoader loads once at start, and each pull-down refresh calls loadData again and replaces the
 * adapter.
 */
package cn.jaldator.music.Music;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.Rounded.RoundedImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.Album.AlbumInfoActivity;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicSpecialActivity extends BasicActivity {

	private XListView listView;
	/**
	 * 广告位置
	 */
	private int adPosition;
	/** 是否显示广告 */
	private boolean showAd = true;
	private UserDataStore settings;
	private ApiClient apiClient;
	/**
	 * The array the adapter shows. When there is an ad, the ad object sits in its own slot, so row
	 * indexes and array indexes match.
	 */
	private JSONArray specialList;
	/**
	 * The latest ad object; its "f_picurl", "f_from", "f_art_id" and "f_key" fields drive the ad
	 * row.
	 */
	private JSONObject adment;

	/**
	 * 
	 * 加载网络数据
	 */
	public void loadData() {

		// Without a connection a toast appears, the refresh header stops, and the list already shown stays as it is.
		if (AppUtils.isNetworkAvailable(thisActivity)) {

			// 有网络
			new LoadTask().execute(new String[] { "" });

		} else {

			AppUtils.showToast(thisActivity, "网络请求数据失败，请打开wifi或移动数据连接");
			listView.stopRefresh();
		}
	}

	class ViewHolder {

		RoundedImageView imageView;
		TextView titleView, contentView, numView, scoreView;
		RatingBar ratingBar;
	}

	private class SpecialAdapter extends BaseAdapter {

		private JSONArray specials;
		private Activity context;

		public SpecialAdapter(JSONArray specials, Activity context) {

			this.specials = specials;
			this.context = context;
		}

		@Override
		public int getCount() {

			return specials.length();
		}

		@Override
		public Object getItem(int arg0) {

			return null;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {

			View view = convertView;

			// The ad row is chosen by index alone and is always inflated anew, never taken from
			// convertView.
			if (position == adPosition && showAd == true) {

				view = LayoutInflater.from(context).inflate(R.layout.musicspecial_adment_item, null);

				ImageView adImageView = (ImageView) view.findViewById(R.id.music_adment);

				// adment加载网络图片
				AppUtils.loadImage(adment.optString("f_picurl"), adImageView, null, 0);

				// Adment点击事件
				adImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						AppUtils.openTarget(context, adment.optString("f_from"), adment.optString("f_art_id"), null);
					}
				});

				// The tag true marks this view as an ad row, not an album row.
				view.setTag(true);

			} else {

				ViewHolder holder = null;

				// Every row built here carries a tag, either true or a holder, so a recycled row
				// takes the else branch and is inflated again.
				if (view != null && view.getTag() == null) {

					holder = (ViewHolder) view.getTag();

				} else {

					view = new View(context);
					holder = new ViewHolder();
					view = LayoutInflater.from(context).inflate(R.layout.music_list_item, null);
					holder.titleView = (TextView) view.findViewById(R.id.music_item_title);
					holder.contentView = (TextView) view.findViewById(R.id.music_item_content);
					holder.numView = (TextView) view.findViewById(R.id.music_item_num);
					holder.scoreView = (TextView) view.findViewById(R.id.music_item_score);
					holder.imageView = (RoundedImageView) view.findViewById(R.id.music_item_img);
					holder.ratingBar = (RatingBar) view.findViewById(R.id.music_item_star);
					view.setTag(holder);
				}

				// 音乐专辑的每一个item

				JSONObject album = specials.optJSONObject(position);

				if (album.optString("f_desc") != null && album.optString("f_desc").length() != 0) {

					String desc = album.optString("f_desc");

					// A description longer than 25 characters keeps its first 24 and gets "..."
					// appended, so a 30-character text shows 24 characters plus the dots.
					if (desc.length() > 25) {

						desc = desc.substring(0, 24) + "...";

						holder.contentView.setText(desc);
					} else {

						holder.contentView.setText(desc);
					}

				}

				holder.titleView.setText(album.optString("f_name"));
				holder.numView.setText(album.optString("f_num") + "首");

				String mark = album.optString("f_mark");

				// An empty mark is replaced by "3", and the same string feeds both the score text
				// and the stars, so the two always agree.
				if (mark == null || mark.length() == 0) {

					mark = "3";
				}

				holder.scoreView.setText(mark);
				holder.imageView.setTag(album.optString("f_picurl"));

				holder.ratingBar.setRating(Float.parseFloat(mark));

				// 获取wifi设置

				int isWifi = settings.getInt("isWifi");
				// The image tag holds the picture URL, and a bundled drawable named "special_"
				// plus that URL takes priority over downloading.
				String drawableName = "special_" + holder.imageView.getTag().toString();

				// 获取本地资源ID
				int resId = getResources().getIdentifier(drawableName, "drawable", getPackageName());

				// getIdentifier returns 0 when no such drawable exists. The picture is then
				// downloaded on Wi-Fi, or on any connection unless the "isWifi" setting is 1.
				if (resId == 0) {
					if (AppUtils.isWifiConnected(context) || isWifi != 1) {

						// 加载网络图片
						AppUtils.loadImage(holder.imageView.getTag().toString(), holder.imageView, null, 0);

					} else {

						// 无WiFi且设置为1时显示默认图片
						holder.imageView.setImageResource(R.drawable.default_squre);
					}

				} else {

					// 有该图片的本地资源
					holder.imageView.setImageResource(resId);
				}
			}

			return view;
		}
	}

	/**
	 * 
	 * 页面布局
	 */
	@Override
	public int getLayout() {

		return R.layout.activity_music_list;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {

		TopWidget topwidget = new TopWidget(thisActivity);
		topwidget.hideEdit();
		topwidget.setTitle("音乐专辑");

		return topwidget;
	}

	/**
	 * 
	 * 页面初始化控件
	 */
	@Override
	public void onLoader() {

		listView = (XListView) findViewById(R.id.music_list_listview);
		// No divider lines are drawn, neither between rows nor under the header.
		listView.setDividerHeight(0);
		listView.setHeaderDividersEnabled(false);

		apiClient = new ApiClient(thisActivity);

		settings = new UserDataStore(thisActivity);

		// 自动加载网络请求
		loadData();

		// Only pull-down refresh is active; pulling up does nothing, since onLoadMore is empty.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				loadData();
			}

			@Override
			public void onLoadMore() {

			}
		});

	}

	public void showList(final JSONArray specials, final Activity activity) {

		// Each load builds a new adapter over the newly built array. The click listener below
		// captures that same array, so click positions match the shown rows.
		this.listView.setAdapter(new SpecialAdapter(specials, activity));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// The ad row has no album id; its picture opens the ad.
				if (showAd && position - 1 == adPosition) return;
				Intent intent = new Intent();
				// position - 1 because the XListView header takes position 0.
				intent.putExtra("f_id", specials.optJSONObject(position - 1).optString("f_id") + "");
				intent.setClass(thisActivity, AlbumInfoActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	public void onRefresh() {

	}

	public void onLoadMore() {

	}

	/**
	 * 
	 * 是否加载用户信息
	 */
	@Override
	public boolean isUseAccount() {
		return false;
	}

	private class LoadTask extends AsyncTask {
		private LoadingDialog progressDialog;
		/**
		 * Set in the background and read in applyResult; it stays null when the request throws,
		 * which applyResult treats as a failure.
		 */
		JSONObject response;
		private JSONArray loadedList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected Object doInBackground(Object[] params) {

			return requestSpecials((String[]) params);
		}

		protected void onPostExecute(Object result) {

			applyResult((String) result);
		}

		protected String requestSpecials(String... params) {

			try {

				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				// The multipart body is empty, so the list request carries no parameters.
				response = apiClient.post("GetSpecialList", multipartEntity);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void applyResult(String result) {
			super.onPostExecute(result);

			if (response != null) {

				adment = response.optJSONObject("adment");

				loadedList = response.optJSONArray("special");

				if (adment != null) {

					// 有adment，则显示广告

					specialList = new JSONArray();

					showAd = true;

					// 广告位置
					adPosition = adment.optInt("f_key");

					// Past index adPosition, each slot takes the previous loaded item, so the loop
					// stops one item short. The put after the loop adds the last loaded item at
					// index length.
					if (adPosition < loadedList.length()) {

						for (int i = 0; i < loadedList.length(); i++) {

							try {

								if (i < adPosition) {
									specialList.put(i, loadedList.get(i));
								}
								if (i == adPosition) {
									specialList.put(adPosition, adment);
								}
								if (i > adPosition) {
									specialList.put(i, loadedList.get(i - 1));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						try {

							specialList.put(loadedList.length(), loadedList.get(loadedList.length() - 1));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					// 注意 XListView 的头文件占position的 0

					else if (adPosition >= loadedList.length()) {

						// specialList shares the loadedList array, so the ad is put into it
						// directly, as the last row (3 items and f_key 5 put it at 3).
						specialList = loadedList;
						adPosition = loadedList.length();

						try {

							specialList.put(adPosition, adment);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// 显示列表
					showList(specialList, thisActivity);

					// The refresh header is stopped on every path through applyResult, so a
					// pull-down never stays spinning.
					listView.stopRefresh();

				} else {

					// 没有adment，则不显示广告
					specialList = loadedList;
					// With showAd false, the adapter and click handler treat every row as an
					// album, whatever adPosition still holds.
					showAd = false;

					// 显示列表
					showList(specialList, thisActivity);
					listView.stopRefresh();
				}

			} else {

				listView.stopRefresh();
				AppUtils.showToast(thisActivity, "网络请求数据失败");
			}

			// The loading dialog is dismissed last, after the list or the failure toast has been
			// handled.
			AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
		}

	}

}
