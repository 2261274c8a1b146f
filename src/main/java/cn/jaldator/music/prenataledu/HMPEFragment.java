/*
 * Shows a paged, pull-to-refresh list of articles for one category and opens HMPEStep for a tapped
 * row. onCreateView reads the "type" and "typeid" arguments, sets up the list and fires the first
 * request. onRefresh calls requestPage and onLoadMore calls requestNextPage; both post
 * GetSGTaijiaoList with a page number and, unless the type is "全部", the category id. Replies
 * arrive through onResponse, which replaces the held list, and onJsonResult, which merges a page
 * into it; both hand the array to ArticleAdapter and call notifyDataSetChanged. The fields
 * articles, pageIndex and totalPages are shared by these callbacks and the row click handler.
 */
package cn.jaldator.music.prenataledu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMPEFragment extends Fragment implements ApiRequestTask.ResponseCallback,
		ApiRequestTask.JsonCallback, XListView.IXListViewListener {
	private XListView listView;
	private UserDataStore prefs;
	private String category;
	private String typeId;
	/**
	 * Starts at 1 and is overwritten by the server's "total" in onResponse; requestNextPage
	 * compares against it.
	 */
	private int totalPages = 1;
	/**
	 * Zero-based page last asked for by load-more. It is reset to 0 on refresh and stepped back by
	 * one when a merged page reports an error.
	 */
	private int pageIndex = 0;
	/**
	 * Merged list built in onJsonResult; this array, not articles, is the one handed to the
	 * adapter there.
	 */
	private JSONArray newArticles;
	/**
	 * Array the click handler indexes, so it must hold the same rows, in the same order, as the
	 * adapter's array.
	 */
	private JSONArray articles;
	private ArticleAdapter adapter;
	/**
	 * Used together with onRefresh to drop refreshes that come less than 5000 ms apart.
	 */
	private long lastRefreshTime;
	private String refreshTimeText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pcpe_pcfragment, container,
				false);
		listView = (XListView) rootView.findViewById(R.id.xlistview);
		setupListView(listView);

		prefs = new UserDataStore(getActivity());

		Bundle bundle = getArguments();
		// category is only used to compare against "全部" when a request is built.
		category = bundle.getString("type");
		typeId = bundle.getString("typeid");

		requestPage(typeId, 0);

		// articles starts empty, so the list shows no rows until a reply fills it.
		articles = new JSONArray();
		adapter = new ArticleAdapter(articles);
		listView.setAdapter(adapter);

		return rootView;
	}

	private void setupListView(final XListView listView) {

		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);

		// The refresh header's time text starts as the moment the list is set up.
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);

		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// the list has a header row, so shift back by one
				position -= 1;
				// The tapped article's f_id goes to HMPEStep as the "aid" extra, which HMPEStep
				// sends as the id of its GetSGByID request.
				Intent i = new Intent(getActivity(), HMPEStep.class);

				try {
					articles.toString();
					articles.length();
					// A position outside the array raises JSONException, which is caught, and the
					// activity is not started.
					i.putExtra("aid",
							((JSONObject) articles.get(position))
									.optString("f_id"));
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				getActivity().startActivity(i);

			}
		});
	}

	@Override
	public void onJsonResult(JSONObject json) {
		listView.stopLoadMore();
		// An "error" value of 0 means success here; optInt also yields 0 when the field is
		// missing.
		if (json.optInt("error") == 0) {
			// The array is created before the merge, so if "arrArticles" is missing and
			// getJSONArray throws, newArticles stays empty, the loop below leaves articles empty,
			// and the list is cleared.
			newArticles = new JSONArray();
			try {
				newArticles = AppUtils.mergeJsonArrays(articles, json
						.getJSONArray("arrArticles"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// articles is rebuilt element by element from newArticles, so the click handler sees
			// the same rows as the adapter without holding the adapter's array.
			articles = new JSONArray();
			for (int i = 0; i < newArticles.length(); i++) {
				try {
					articles.put(i, newArticles.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			adapter.setItems(newArticles);
			adapter.notifyDataSetChanged();
		} else {
			// Stepping back makes the next load-more ask for the same page again; for example, a
			// failed page 2 returns pageIndex to 1, and the next pull requests 2.
			pageIndex--;
		}
	}

	@Override
	public void onResponse(JSONObject json, int resultMode) {

		// Both header and footer are closed whichever gesture started the request.
		listView.stopRefresh();
		listView.stopLoadMore();

		if (json.optInt("error") == 0) {
			// A missing "total" gives 0. Then the first load-more makes pageIndex 1, 1 + 1 > 0,
			// and the last-page dialog shows at once.
			totalPages = json.optInt("total");

			try {
				// The returned page replaces the held list rather than being merged, and articles
				// and the adapter share this one array.
				articles = json.getJSONArray("arrArticles");

				if (articles != null) {
					adapter.setItems(articles);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onRefresh() {
		// For example, a pull 3000 ms after the last refresh only closes the header, and no
		// request is sent.
		long period = System.currentTimeMillis() - lastRefreshTime;
		if (period < 5000L) {
			listView.stopRefresh();
		} else {
			// The header shows the time of the previous refresh, because the stored time is
			// updated only after this call.
			listView.setRefreshTime(refreshTimeText);
			lastRefreshTime = System.currentTimeMillis();
			refreshTimeText = AppUtils.formatTime(lastRefreshTime);

			// 刷新
			pageIndex = 0;
			// pageIndex is back at 0, so the next load-more asks for page 1 again.
			requestPage(typeId, 0);
		}
	}

	@Override
	public void onLoadMore() {
		requestNextPage(typeId);
	}

	/**
	 * 向服务器请求列表
	 */
	private void requestPage(String catId, int page) {
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			// The page number is sent as decimal text in the form field "p"; a refresh always
			// sends 0.
			entity.addPart("p", new StringBody(page + ""));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The field category holds the "type" argument, while the parameter catId carries the
		// type id, and that id is what goes out as catid. For the "全部" type no catid is sent, so
		// the request covers every category.
		if (!this.category.equals("全部")) {
			try {
				entity.addPart("catid", new StringBody(catId + ""));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Request for GetSGTaijiaoList under the "music" action, with this fragment set as both
		// callback kinds. Result mode 100 here and 101 in requestNextPage tell the two request
		// kinds apart.
		ApiRequestTask task = new ApiRequestTask(getActivity(),
				"GetSGTaijiaoList", entity, 0);
		task.setDialogMode(1);
		task.setRequestAction("music");
		task.setResultMode(100);
		task.setCallback(this);
		task.setJsonCallback(this);
		task.execute();
	}

	private void requestNextPage(String catId) {
		// pageIndex is raised before the bounds check. Trace with totalPages 3: the first two
		// pulls request pages 1 and 2, then the third makes pageIndex 3, 3 + 1 > 3, so the
		// "已经达到最后一页" dialog shows and nothing is sent.
		pageIndex++;
		if (pageIndex + 1 > totalPages) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage("已经达到最后一页")
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).show();
			// The footer is closed here because no reply will arrive to close it.
			listView.stopLoadMore();
		} else {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				// Apart from sending pageIndex and result mode 101, this builds the same request
				// as requestPage.
				entity.addPart("p", new StringBody(pageIndex + ""));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if (!this.category.equals("全部")) {
				try {
					entity.addPart("catid", new StringBody(catId + ""));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			ApiRequestTask task = new ApiRequestTask(getActivity(),
					"GetSGTaijiaoList", entity, 0);
			task.setDialogMode(1);
			task.setRequestAction("music");
			task.setResultMode(101);
			task.setCallback(this);
			task.setJsonCallback(this);
			task.execute();
		}

	}

	/**
	 * Renders whatever JSONArray it holds. setItems only swaps the reference, so callers must
	 * follow it with notifyDataSetChanged, as both reply handlers do.
	 */
	class ArticleAdapter extends BaseAdapter {

		private JSONArray items;

		public ArticleAdapter(JSONArray items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length();
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			try {
				// For a position outside the array, get throws JSONException, which is caught, so
				// null is returned.
				o = items.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position, so ids shift when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder itemHolder;
			// Each row view is inflated once and then reused; the holder stored as the view's tag
			// keeps its child views so they are not looked up again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.pcpe_itemhm, null);
				itemHolder = new ItemViewHolder();

				// using ViewHolder 刷新内容
				itemHolder.titleView = (TextView) convertView
						.findViewById(R.id.tv_topic_content);
				itemHolder.reviewsView = (TextView) convertView
						.findViewById(R.id.tv_topic_f_reviews);
				itemHolder.likesView = (TextView) convertView
						.findViewById(R.id.tv_topic_f_likes);
				itemHolder.photoView = (ImageView) convertView
						.findViewById(R.id.img_photo);
				itemHolder.stepView = (TextView) convertView
						.findViewById(R.id.tv_step);

				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemViewHolder) convertView.getTag();
			}

			try {
				itemHolder.titleView.setText(items.getJSONObject(position)
						.optString("f_title"));

				// Counts and step text get a leading space. optString yields "" for a missing
				// field, so such a row shows only the space.
				itemHolder.reviewsView.setText(" "
						+ items.getJSONObject(position).optString("f_reviews"));

				itemHolder.likesView.setText(" "
						+ items.getJSONObject(position).optString("f_likes"));

				itemHolder.stepView.setText(" "
						+ items.getJSONObject(position).optString("f_step"));

				// "isWifi" is read from the outer fragment's prefs store on every bound row.
				int isWifi = prefs.getInt("isWifi");
				// Off Wi-Fi with the stored "isWifi" value 1, the placeholder is shown instead of
				// downloading. When f_picurl is empty the placeholder is shown.
				if (!AppUtils.isWifiConnected(getActivity()) && isWifi == 1) {
					itemHolder.photoView
							.setImageResource(R.drawable.default_long);

				} else {
					if (!TextUtils.isEmpty(items.getJSONObject(position)
							.optString("f_picurl"))) {
						AppUtils.loadImage(items.getJSONObject(position).optString(
								"f_picurl"), itemHolder.photoView, null,
								R.drawable.default_long);
					} else {
						itemHolder.photoView
								.setImageResource(R.drawable.default_long);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public void setItems(JSONArray items) {
			this.items = items;
		}
	}

	class ItemViewHolder {
		TextView titleView;
		TextView reviewsView;
		TextView likesView;
		ImageView photoView;
		TextView stepView;
	}
}
