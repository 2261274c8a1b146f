/*
 * Shows one category's paged article list in a pull-to-refresh list and opens the tapped article
 * in a web view activity. The category name and id come from the fragment arguments. When the name
 * is "全部", requests leave out catid, so articles from every category are listed. loadArticles asks
 * for page 0, both on create and on refresh, and loadNextPage asks for the following page. Results
 * arrive in onResponse, which replaces the list and records the page count from "total", and in
 * onJsonResult, which appends a page. The articles field is the shared current list: item clicks
 * read it, and the adapter is pointed at each new array and then notified.
 */
package cn.jaldator.music.prenataledu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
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

public class PCPEFragment extends Fragment implements ApiRequestTask.ResponseCallback, ApiRequestTask.JsonCallback, XListView.IXListViewListener {

	private XListView listView;

	/**
	 * Time of the latest accepted refresh, in milliseconds; onRefresh ignores pulls that come
	 * within 5000 ms of it.
	 */
	private long lastRefreshTime;
	/**
	 * Formatted form of lastRefreshTime, shown in the list header as the time of the previous
	 * refresh.
	 */
	private String refreshTimeText;

	/**
	 * Category name from the "type" argument; the load methods call equals on it, so it must be
	 * non-null.
	 */
	private String category;
	private UserDataStore settings;

	private ArticleAdapter adapter;

	private String typeId;

	/**
	 * Articles currently listed; item clicks index into it and onJsonResult appends later pages to
	 * it.
	 */
	private JSONArray articles;
	private JSONArray mergedArticles;

	/**
	 * Page count taken from the "total" field of a successful onResponse; starts at 1.
	 */
	private int totalPages = 1;
	/**
	 * Zero-based index of the last page requested; loadNextPage increments it and onRefresh resets
	 * it.
	 */
	private int pageIndex = 0;

	/**
	 * 声明一个Fragment初始化动作
	 */
	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup container, Bundle savedInstanceState) {
		View targetView = aInflater.inflate(R.layout.pcpe_pcfragment, container, false);
		listView = (XListView) targetView.findViewById(R.id.xlistview);
		setupListView(listView);

		// Needs a bundle carrying "type" and "typeid"; TabFragmentPagerAdapter.getItem supplies
		// both.
		Bundle bundle = getArguments();
		category = bundle.getString("type");
		typeId = bundle.getString("typeid");
		settings = new UserDataStore(getActivity());
		loadArticles(typeId, 0);
		// The adapter starts on an empty array; the result for page 0 later replaces it through
		// updateArticles.
		articles = new JSONArray();

		adapter = new ArticleAdapter(articles);
		listView.setAdapter(adapter);

		return targetView;
	}

	/**
	 * 设置ListView的一个基本属性依赖
	 */
	private void setupListView(XListView aListView) {
		// Pull-down calls onRefresh and pull-up calls onLoadMore once this fragment is registered
		// as the listener below.
		aListView.setPullLoadEnable(true);
		aListView.setPullRefreshEnable(true);

		// Taking the first timestamp here means onRefresh ignores any pull-down made within 5000
		// ms of the view being created.
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);

		aListView.setRefreshTime(refreshTimeText);

		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				int mPosition;
				// the list header takes position 0
				mPosition = position - 1;
				Intent intent = new Intent(getActivity(),PCPEducationWebViewAcitivity.class);
				try {
					// JSONArray.get throws JSONException for an index out of range; it is caught,
					// and the activity then starts without extras.
					JSONObject articleobject = (JSONObject) articles.get(mPosition);
					String fid = articleobject.optString("f_id");
					// The web view gets f_art_id as "aid" and f_id as "id"; optString turns
					// missing keys into empty strings.
					intent.putExtra("aid", articleobject.optString("f_art_id"));
					intent.putExtra("id", fid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getActivity().startActivity(intent);
			}
		});

	}
	/**
	 * 加载文章
	 */
	private void loadArticles(String catid, int page) {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			// Page numbers go out as the form field "p", counted from zero.
			entity.addPart("p", new StringBody("" + page));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (!category.equals("全部")) {
			try {
				entity.addPart("catid", new StringBody("" + catid));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		ApiRequestTask task = new ApiRequestTask(getActivity(), "GetQZTaijiaoList", entity, 0);

		task.setDialogMode(1);
		task.setRequestAction("music");
		// Result mode 100 marks a first-page load; loadNextPage sends the same request with mode
		// 101.
		task.setResultMode(100);
		task.setCallback(this);
		task.setJsonCallback(this);

		task.execute();
	}
	/**
	 * 加载下一页
	 */
	private void loadNextPage(String catid) {
		// Increment first, then compare. With totalPages 3, pageIndex goes 0→1 and 1→2, requesting
		// p=1 and p=2; then 2→3 gives 3+1 > 3 and shows the last-page toast.
		pageIndex++;

		if (pageIndex + 1 > totalPages) {
			AppUtils.showToast(getActivity(), "已经到达最后一页~");
			listView.stopLoadMore();
		} else {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			if (!category.equals("全部")) {
				try {
					entity.addPart("catid", new StringBody("" + catid));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			try {
				entity.addPart("p", new StringBody("" +pageIndex));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			ApiRequestTask task = new ApiRequestTask(getActivity(), "GetQZTaijiaoList", entity, 0);
			task.setDialogMode(1);
			task.setRequestAction("music");
			task.setResultMode(101);
			task.setCallback(this);
			task.setJsonCallback(this);
			task.execute();
		}
	}
	@Override
	public void onRefresh() {
		// Pulls within 5000 ms of the last accepted refresh only close the header; for example, a
		// pull 3000 ms after it sends no request.
		if ((System.currentTimeMillis() - lastRefreshTime) < 5000) {
			listView.stopRefresh();
		} else {
			// Shows the previous refresh's time before the timestamp is renewed below.
			listView.setRefreshTime(refreshTimeText);

			lastRefreshTime = System.currentTimeMillis();
			refreshTimeText = AppUtils.formatTime(lastRefreshTime);

			// Resets paging so that later load-more requests continue from page 1.
			pageIndex = 0;
			loadArticles(typeId,pageIndex);
		}
	}

	@Override
	public void onLoadMore() {
		loadNextPage(typeId);
	}

	@Override
	public void onResponse(JSONObject json, int resultMode) {
		// Both indicators stop whatever the result, so a failed load does not leave the header or
		// footer spinning.
		listView.stopRefresh();
		listView.stopLoadMore();

		if (json.optInt("error") == 0) {
			// total is the page count that loadNextPage compares against; if the key is missing,
			// optInt gives 0.
			totalPages = json.optInt("total");
			try {
				articles = json.getJSONArray("arrArticles");
				// The adapter holds its own reference, so it must be pointed at the new array
				// before being notified.
				adapter.updateArticles(articles);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onJsonResult(JSONObject result) {
		listView.stopLoadMore();

		if(result.optInt("error") == 0) {
			mergedArticles = new JSONArray();
			try {
				// mergedArticles starts empty, so the copy loop below still has an array when
				// arrArticles is missing.
				mergedArticles = AppUtils.mergeJsonArrays(articles, result.getJSONArray("arrArticles"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// articles is rebuilt as a copy of the merged array, so later merges and item clicks
			// see every loaded page.
			articles = new JSONArray();
			for (int j = 0; j < mergedArticles.length(); j++) {
				try {
					articles.put(j, mergedArticles.get(j));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			adapter.updateArticles(mergedArticles);
			adapter.notifyDataSetChanged();
		} else {
			// A failed next-page request undoes loadNextPage's increment, so the next pull-up asks
			// for the same page again.
			pageIndex--;
		}
	}

	/**
	 * Adapter over a JSONArray held by reference; after updateArticles swaps the array, callers
	 * must call notifyDataSetChanged.
	 */
	class ArticleAdapter extends BaseAdapter {
		private JSONArray articles;
		public ArticleAdapter(JSONArray articles) {
			this.articles = articles;
		}
		@Override
		public int getCount() {
			return articles.length();
		}

		public void updateArticles(JSONArray articles) {
			this.articles = articles;
		}
		@Override
		public Object getItem(int position) {
			// Items are not exposed here; the click handler reads the fragment's articles field
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("test", category + "getView");
			ViewHolder viewHolder = null;
			// Rows are inflated once and their child views are cached in a ViewHolder tag, so
			// recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pcpe_itempc, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.tv_topic_content);
				viewHolder.reviews = (TextView) convertView.findViewById(R.id.tv_topic_f_reviews);
				viewHolder.likes = (TextView)convertView.findViewById(R.id.tv_topic_f_likes);
				viewHolder.photo = (ImageView)convertView.findViewById(R.id.img_photo);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				viewHolder.title.setText(articles.getJSONObject(position).optString("f_title"));
				viewHolder.reviews.setText(" " + articles.getJSONObject(position).optString("f_reviews"));
				viewHolder.likes.setText(" " + articles.getJSONObject(position).optString("f_likes"));

				int isWifi = settings.getInt("isWifi");
				// Images load on Wi-Fi or when the stored isWifi value is not 1. Otherwise the
				// placeholder is shown.
				if (AppUtils.isWifiConnected(getActivity()) || isWifi != 1) {
					// An empty or missing f_picurl shows the default image instead of loading one.
					if (!TextUtils.isEmpty(articles.getJSONObject(position).optString("f_picurl"))) {
						AppUtils.loadImage(articles.getJSONObject(position).optString("f_picurl"), viewHolder.photo, null ,R.drawable.default_long);
					} else {
						viewHolder.photo.setImageResource(R.drawable.default_long);
					}
				} else {
					viewHolder.photo.setImageResource(R.drawable.default_long);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * Cached child views of one list row, stored as that row's tag.
	 */
	class ViewHolder {
		TextView title;
		TextView reviews;
		TextView likes;
		ImageView photo;
	}
}
