/*
 * Shows a paged article list for one category, with a horizontal tab bar to switch categories and
 * an optional advert pinned as the first row. onLoader reads the id and title from the intent,
 * highlights and scrolls to the matching tab, then starts RefreshTask. That task posts the id and
 * page to GetArticleByTid, caches the JSON under "<id>_knowledge" and builds the adapter on the
 * first result. Pull-to-refresh reloads page 0, and load-more appends the next page through
 * LoadMoreTask. Tab clicks go through FLData to loadArticles, which prefers the cached response
 * and otherwise refreshes from the network.
 */
package cn.jaldator.music.Knowledge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import com.baidu.mobstat.StatService;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeListActivity extends BasicActivity {

	private XListView listView;
	/**
	 * Rows shown by the adapter. When an advert exists it sits at index 0 and the articles follow,
	 * shifted by one. Load-more appends to this same array.
	 */
	private JSONArray articles;
	private JSONArray newArticles;
	/**
	 * Zero-based page last requested. It is reset to 0 on refresh or tab change and compared with
	 * totalPages before loading more.
	 */
	private int pageIndex = 0;
	/**
	 * Page count from the response's "total" field. optInt gives 0 when the field is missing, and
	 * that blocks load-more entirely.
	 */
	private int totalPages = 1;
	private String refreshTime;
	/**
	 * Used to throttle pull-to-refresh. refreshTime holds its formatted text, which is shown on
	 * the next refresh.
	 */
	private long lastRefreshTime;
	private UserDataStore cache;
	/**
	 * Id of the selected category, sent as "tid" and used as the prefix of the cache key.
	 */
	private String articleId;
	private String title;
	// 广告控件
	private ImageView advertImage;
	private TextView titlebar1, titlebar2, titlebar3, titlebar4, titlebar5,
			titlebar6, titlebar7, titlebar8, titlebar9, titlebar10;
	private TextView textColor1, textColor2, textColor3, textColor4, textColor5,
			textColor6, textColor7, textColor8, textColor9, textColor10;
	/**
	 * Parallel arrays: titleLabels[i] and textColors[i] belong to the same tab, so
	 * highlightCategory indexes both with one i.
	 */
	private TextView[] titleLabels;
	private TextView[] textColors;
	private JSONObject advert;
	/**
	 * Inflated once and reused as the row view for the advert at position 0.
	 */
	private View advertView;
	// 下拉刷新任务
	private RefreshTask refreshTask;
	// 加载更多任务
	private LoadMoreTask loadMoreTask;

	/**
	 * True until the first successful load creates the adapter; later loads only notify it. While
	 * it is true, RefreshTask also clears the cached categories.
	 */
	private boolean firstLoad = true;

	private ArticleAdapter adapter;
	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this);
		topWidget.setTitle(title);
		topWidget.hideEdit();
		return topWidget;
	}
	
	@Override
	public int getLayout() {
		return R.layout.knowledge_list;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}
	
	@Override
	public void onLoader() {
		cache = new UserDataStore(thisActivity);
		// Must run before highlightCategory, because it fills the titleLabels and textColors
		// arrays that method walks.
		initViews();
		articleId = getIntent().getStringExtra("aid");

		title = getIntent().getStringExtra("title");
		// Set again here because the title only becomes known once the intent is read.
		topWidget.setTitle(title);
		highlightCategory(title);

		listView = (XListView) thisActivity.findViewById(R.id.tj_listView);
		final HorizontalScrollView hsv = (HorizontalScrollView) thisActivity
				.findViewById(R.id.titlebarID);
		// Posted so the scroll runs after layout, when textColor1 has a measured width. Every tab
		// is taken to be that width: with 120 px tabs, "孕期检查" scrolls to 240.
		hsv.post(new Runnable() {
			@Override
			public void run() {
				int tabWidth = textColor1.getWidth();
				if (title.equals("胎儿发育")) {
					hsv.smoothScrollTo(0, 0);
				} else if (title.equals("早孕反应")) {
					hsv.smoothScrollTo(tabWidth, 0);
				} else if (title.equals("孕期检查")) {
					hsv.smoothScrollTo(tabWidth * 2, 0);
				} else if (title.equals("流产早产")) {
					hsv.smoothScrollTo(tabWidth * 3, 0);
				} else if (title.equals("养育百科")) {
					hsv.smoothScrollTo(tabWidth * 4, 0);
				} else if (title.equals("胎教")) {
					hsv.smoothScrollTo(tabWidth * 5, 0);
				} else if (title.equals("孕期疾病") || title.equals("孕期保健")
						|| title.equals("饮食营养") || title.equals("母婴用品")) {
					// The last four categories all scroll to the same offset of six tab widths.
					hsv.smoothScrollTo(tabWidth * 6, 0);
				}
			}
		});
		// Without a network only a toast appears, and the list stays empty until a later refresh.
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			refreshTask = new RefreshTask();
			refreshTask.execute("");
		} else {
			AppUtils.showToast(thisActivity, "请先检查您的网络~");
		}
		/*********************** 下拉加载更多和刷新 ************************/
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			// 刷新
			@Override
			public void onRefresh() {
				// A refresh within 5 seconds of the last one is dropped. For example, last at 10
				// 000 ms and pull at 13 000 ms gives 3 000 < 5 000, so only the spinner stops.
				if (System.currentTimeMillis() - lastRefreshTime < 5000) {
					listView.stopRefresh();
					return;
				}
				pageIndex = 0;
				// Shows the previous refresh's time before refreshTime is overwritten with the
				// current one.
				listView.setRefreshTime(refreshTime);
				lastRefreshTime = System.currentTimeMillis();
				refreshTime = AppUtils.formatTime(lastRefreshTime);
				cache.putLong(lastRefreshTime, "SaveTime");
				if (AppUtils.isNetworkAvailable(thisActivity)) {
					refreshTask = new RefreshTask();
					refreshTask.execute("");
				} else {
					AppUtils.showToast(thisActivity, "网络请求数据失败，请打开wifi或移动数据连接");
				}
			}

			// 获取下一页数据
			@Override
			public void onLoadMore() {
				// Allows another page only while a later one exists. With totalPages 3, pages 1
				// and 2 load; at pageIndex 2 the check 2 > 2 fails and the last-page toast
				// appears.
				if (totalPages - 1 > pageIndex) {
					listView.setPullLoadEnable(true);
					// Advanced before the request; LoadMoreTask steps it back if the page fails.
					pageIndex += 1;
					loadMoreTask = new LoadMoreTask();
					loadMoreTask.execute("");
				} else {
					AppUtils.showToast(thisActivity, "已经到达最后一页了~");
					listView.stopLoadMore();
				}
			}
		});
	}
	/**************************** 初始化 *********************************/
	private void initViews() {
		titlebar1 = (TextView) this.findViewById(R.id.txt1Id);
		titlebar2 = (TextView) this.findViewById(R.id.txt2Id);
		titlebar3 = (TextView) this.findViewById(R.id.txt3Id);
		titlebar4 = (TextView) this.findViewById(R.id.txt4Id);
		titlebar5 = (TextView) this.findViewById(R.id.txt5Id);
		titlebar6 = (TextView) this.findViewById(R.id.txt6Id);
		titlebar7 = (TextView) this.findViewById(R.id.txt7Id);
		titlebar8 = (TextView) this.findViewById(R.id.txt8Id);
		titlebar9 = (TextView) this.findViewById(R.id.txt9Id);
		titlebar10 = (TextView) this.findViewById(R.id.txt10Id);

		textColor1 = (TextView) this.findViewById(R.id.textColor1Id);
		textColor2 = (TextView) this.findViewById(R.id.textColor2Id);
		textColor3 = (TextView) this.findViewById(R.id.textColor3Id);
		textColor4 = (TextView) this.findViewById(R.id.textColor4Id);
		textColor5 = (TextView) this.findViewById(R.id.textColor5Id);
		textColor6 = (TextView) this.findViewById(R.id.textColor6Id);
		textColor7 = (TextView) this.findViewById(R.id.textColor7Id);
		textColor8 = (TextView) this.findViewById(R.id.textColor8Id);
		textColor9 = (TextView) this.findViewById(R.id.textColor9Id);
		textColor10 = (TextView) this.findViewById(R.id.textColor10Id);

		titleLabels = new TextView[] { titlebar1, titlebar2, titlebar3,
				titlebar4, titlebar5, titlebar6, titlebar7, titlebar8,
				titlebar9, titlebar10 };
		textColors = new TextView[] { textColor1, textColor2, textColor3,
				textColor4, textColor5, textColor6, textColor7, textColor8,
				textColor9, textColor10 };
		// 初始化广告view
		advertView = LayoutInflater.from(thisActivity).inflate(
				R.layout.adment_knowledge_view, null);
		// advertImage lives inside advertView, so loading an image into it updates the advert row.
		advertImage = (ImageView) advertView.findViewById(R.id.adment_knowledge);
	}

	/**
	 * 加载数据
	 */
	public void loadArticles() {
		// Serves a category from its cached response when one exists, so going back to a tab skips
		// the network. Without a cache entry it falls back to RefreshTask, which caches the
		// result.
		if (cache.getJsonObject(articleId + "_knowledge") != null) {
			JSONObject result = cache.getJsonObject(articleId + "_knowledge");

			articles = result.optJSONArray("info");
			advert = result.optJSONObject("adment");
			// 有广告时放在列表首位
			if (advert != null && advert.length() != 0) {
				JSONArray array = new JSONArray();
				int length = articles.length()+1;
				for (int i = 0; i < length; i++) {
					try {
						if (i == 0) {
							array.put(i, advert);
						} else {
							array.put(i, articles.get(i - 1));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						break;
					}
				}
				articles = array;
			}
			totalPages = result.optInt("total");
			// Once the adapter exists it sees the new array through the shared field, so a notify
			// is enough.
			if (firstLoad) {
				initAdapter();
				firstLoad = false;
			} else
				adapter.notifyDataSetChanged();
		} else {
			if (AppUtils.isNetworkAvailable(thisActivity))
			{
				refreshTask = new RefreshTask();
				refreshTask.execute("");
			}
			else
				AppUtils.showNetworkError(thisActivity, false);
		}
	}

	/**
	 * Called once, on the first successful load.
	 */
	public void initAdapter() {
		adapter = new ArticleAdapter(thisActivity, articles);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Clicks on the advert row are ignored here; the advert view's own click listener
				// handles them.
				if (advert == null || advert.length() == 0 || position != 0) {
					ViewHolder holder = (ViewHolder) view.getTag();
					// Marks the article read by storing its id under its own id string as the key.
					// getView later uses this nonzero value to pick the read layout. The lines
					// below restyle the row in the read colours at once.
					cache.putInt(holder.articleId, "" + holder.articleId);
					holder.imageView.setBackgroundColor(Color.rgb(242, 102, 133));
					holder.rootLayout.setBackgroundColor(Color.rgb(251, 246, 247));
					holder.titleView.setTextColor(Color.rgb(242, 102, 133));
					Intent intent = new Intent();
					intent.putExtra("title", articles.optJSONObject(position-1)
							.optString("f_title"));
					intent.putExtra("aid", "" + holder.articleId);
					intent.setClass(thisActivity, KnowledgeActivityInfo.class);
					thisActivity.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Reads the activity's articles field rather than the constructor argument, so reassigning
	 * articles and calling notifyDataSetChanged is enough to show new data.
	 */
	public class ArticleAdapter extends BaseAdapter {

		private Activity activity;

		public ArticleAdapter(Activity activity, JSONArray articles) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return articles.length();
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
			View view;
			// Position 0 is the advert only when the response carried a non-empty advert object.
			if (advert != null && advert.length() != 0&& position == 0) {
				AppUtils.loadImage(advert.optString("f_picurl"), advertImage,null, 0);
				/************************ 添加广告监听 ************************/
				advertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.openTarget(thisActivity,advert.optString("f_from"), advert.optString("f_art_id"),null);
					}
				});
				view = advertView;
			} else {
				// Inflates a new row on every call without reusing convertView. Articles already
				// opened (nonzero cache entry) get knowledge_list_item2, the rest
				// knowledge_list_item.
				ViewHolder holder = new ViewHolder();
				int articleId = articles.optJSONObject(position).optInt("f_id");
				if (cache.getInt("" + articleId) != 0)
					view = LayoutInflater.from(activity).inflate(
							R.layout.knowledge_list_item2, null);
				else
					view = LayoutInflater.from(activity).inflate(
							R.layout.knowledge_list_item, null);
				holder.imageView = (TextView) view.findViewById(R.id.knowledge_list_img);
				holder.titleView = (TextView) view.findViewById(R.id.knowledge_list_text);
				holder.rootLayout = (LinearLayout) view.findViewById(R.id.knowledge_list_reId);
				// The holder on the tag carries the article id and views to the item click
				// listener.
				view.setTag(holder);

				holder.titleView.setText(articles.optJSONObject(position)
						.optString("f_title"));
				holder.articleId = articles.optJSONObject(position).optInt(
						"f_id");
			}
			return view;
		}
	}

	/**
	 * Per-row data read back in onItemClick to mark the article read and open it.
	 */
	class ViewHolder {
		TextView imageView;
		TextView titleView;
		LinearLayout rootLayout;
		int articleId;
	}

	// 上下拉刷新
	private class RefreshTask extends AsyncTask<String, Void, String> {
		ApiClient apiClient = new ApiClient(thisActivity);
		LoadingDialog loadingDialog;
		JSONObject result;
		/**
		 * A separate store created in onPreExecute so doInBackground has one. The response itself
		 * is saved through the activity's own store.
		 */
		UserDataStore cache;

		@Override
		protected String doInBackground(String... arg0) {
			// On the first request, cached responses "15_knowledge" through "32_knowledge" are
			// cleared. That range covers every id FLData can set, so the screen starts from server
			// data.
			if (firstLoad) {
				for (int i = 15; i <= 32; i++)
					cache.clearString(i + "_knowledge");
			}
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				
				entity.addPart("tid", new StringBody(articleId));
				entity.addPart("p", new StringBody("" + pageIndex));
				// 获取数据
				result = apiClient.post("GetArticleByTid", entity);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always returns null; the response is kept in the result field, which applyResult
			// reads instead of its parameter.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			applyResult(result);
		}

		@Override
		protected void onPreExecute() {
			this.loadingDialog = AppUtils.showLoadingDialog(thisActivity);
			this.cache = new UserDataStore(thisActivity);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppUtils.dismissLoadingDialog(thisActivity, this.loadingDialog);
		}

		protected void applyResult(String result) {
			// An empty or failed response leaves the list, cache and page count unchanged, but
			// still stops the refresh spinner and closes the dialog.
			if (this.result != null && this.result.length() != 0) {
				articles = this.result.optJSONArray("info");
				// 更新总页数
				totalPages = this.result.optInt("total");
				// Saved under the same key loadArticles reads, so revisiting this tab uses this
				// response.
				KnowledgeListActivity.this.cache.putJsonObject(this.result, articleId + "_knowledge");
				advert = this.result.optJSONObject("adment");
				// 有广告时放在列表首位
				if (advert != null && advert.length() != 0) {
					JSONArray array = new JSONArray();
					int length = articles.length()+1;
					for (int i = 0; i < length; i++) {
						try {
							if (i == 0) {
								array.put(i, advert);
							} else {
								array.put(i, articles.get(i - 1));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							break;
						}
					}
					articles = array;
				}
				if (firstLoad) {
					initAdapter();
					firstLoad = false;
				} else {
					adapter.notifyDataSetChanged();
				}
			}
			listView.stopRefresh();
			AppUtils.dismissLoadingDialog(thisActivity, this.loadingDialog);
		}
	}

	// 加载更多
	class LoadMoreTask extends AsyncTask<String, Void, String> {

		/**
		 * Holds the parsed page, or null if the request threw, which onPostExecute treats as
		 * failure.
		 */
		JSONObject result;
		ApiClient apiClient = new ApiClient(thisActivity);

		@Override
		protected String doInBackground(String... arg0) {

			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// 获取数据
			try {
				
				entity.addPart("tid", new StringBody(articleId));
				entity.addPart("p", new StringBody("" + pageIndex));
				result = apiClient.post("GetArticleByTid", entity);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (null != this.result) {
				newArticles = this.result.optJSONArray("info");
				// Appends the new page to the end of the shared array, after any advert and
				// earlier pages.
				for (int i = 0; i < newArticles.length(); i++) {
					try {
						articles.put(newArticles.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				adapter.notifyDataSetChanged();
			} else if (pageIndex > 0) {
				// The page was not loaded, so the next load-more requests it again.
				pageIndex -= 1;
			}
			// Stops the footer spinner after success and failure alike.
			listView.stopLoadMore();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	/**
	 * Empty; pull actions are handled by the listener installed in onLoader.
	 */
	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}
	
	/******************************** 分类选择 ********************************/

	public void FLData(View view) {
		// Each tab sets the category id sent as "tid" and highlights its title. A view id that
		// matches no case keeps the current category but still reloads it from page 0.
		switch (view.getId()) {
		case R.id.txt1Id:
			articleId = "15";
			highlightCategory("胎儿发育");
			break;
		case R.id.txt2Id:
			articleId = "16";
			highlightCategory("早孕反应");
			break;
		case R.id.txt3Id:
			articleId = "17";
			highlightCategory("孕期检查");
			break;
		case R.id.txt4Id:
			articleId = "18";
			highlightCategory("流产早产");
			break;
		case R.id.txt5Id:
			articleId = "19";
			highlightCategory("养育百科");
			break;
		case R.id.txt6Id:
			articleId = "27";
			highlightCategory("胎教");
			break;
		case R.id.txt7Id:
			articleId = "29";
			highlightCategory("孕期保健");
			break;
		case R.id.txt8Id:
			articleId = "30";
			highlightCategory("饮食营养");
			break;
		case R.id.txt9Id:
			articleId = "32";
			highlightCategory("母婴用品");
			break;
		case R.id.txt10Id:
			articleId = "28";
			highlightCategory("孕期疾病");
			break;
		}

		// Resets paging so load-more on the new category starts after its first page.
		pageIndex = 0;
		loadArticles();
	}

	public void highlightCategory(String title) {

		for (int i = 0; i < titleLabels.length; i++) {
			// Matches on the tab's shown text, so the title passed in must equal a tab label; an
			// unknown title leaves every tab unselected. The selected tab is made non-clickable so
			// it cannot reload itself.
			if (titleLabels[i].getText().equals(title)) {
				// 选中状态
				titleLabels[i].setTextColor(Color.rgb(242, 102, 133));
				textColors[i].setBackgroundColor(Color.rgb(242, 102, 133));
				titleLabels[i].setClickable(false);
			} else {
				titleLabels[i].setTextColor(Color.rgb(136, 136, 136));
				textColors[i].setBackgroundColor(Color.rgb(238, 231, 232));
				titleLabels[i].setClickable(true);
			}
		}
	}
	/***************************** 统计 ******************************/
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the statistics service sees when this screen
		// starts and stops being shown.
		StatService.onResume(thisActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(thisActivity);
	}
}
