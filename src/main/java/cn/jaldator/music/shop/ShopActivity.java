/*
 * Builds the shop home screen: a RecyclerView of goods whose header holds an auto-scrolling banner
 * and four category entries. onLoader wires the views and the adapter and then triggers the first
 * refresh. Refresh and load-more both run HomeDataTask, which posts the page number and, on the UI
 * thread, fills the banner, categories and goods list. The shared page, refreshing and firstLoad
 * fields coordinate these tasks, and each task records the page it asked for. Goods clicks and the
 * order button open trade pages through AlibcTrade.
 */
package cn.jaldator.music.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.LogoutDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.RefreshRecyclerView.BaseRecyclerAdapter;
import cn.jaldator.framework.library.widget.RefreshRecyclerView.RecyclerViewHolder;
import cn.jaldator.framework.library.widget.RefreshRecyclerView.RefreshRecyclerView;
import cn.jaldator.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.jaldator.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.jaldator.model.GoodsInfo;
import cn.jaldator.music.R;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends BasicActivity implements View.OnClickListener {

	protected RefreshRecyclerView recyclerView;
	protected AutoScrollViewPager bannerPager;
	protected CirclePage indicator;
	protected LinearLayout firstCateLayout;
	protected LinearLayout secondCateLayout;
	protected LinearLayout thirdCateLayout;
	protected LinearLayout fourthCateLayout;
	protected ImageView firstCateImage;
	protected TextView firstCateText;
	protected ImageView secondCateImage;
	protected TextView secondCateText;
	protected ImageView thirdCateImage;
	protected TextView thirdCateText;
	protected ImageView fourthCateImage;
	protected TextView fourthCateText;
	protected ImageView backButton;
	protected ImageView exitLoginImage;
	protected ImageView myOrderImage;
	View headView;
	Gson gson;
	List<GoodsInfo> goodsList;
	private GoodsAdapter goodsAdapter;
	private ImagePagerAdapter bannerAdapter;
	private JSONArray banners;
	/**
	 * True until setupBanner runs, so banners are parsed and bound only from the first successful
	 * response.
	 */
	private boolean firstLoad = true;
	/**
	 * Last page requested. Refresh resets it to 0 and load-more increments it; a failed load-more
	 * rolls it back.
	 */
	private int page = 0;
	/**
	 * Set only by a pull-to-refresh, so that completion or failure knows to close the refresh
	 * indicator.
	 */
	private boolean refreshing;
	private AlibcShowParams showParams;
	private Map<String, String> tradeParams;

	@Override
	public int getLayout() {
		return R.layout.activity_shop;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	@Override
	public void onLoader() {

		// The order matters: initList uses recyclerView and headView from initViews, and the first
		// refresh's result needs the adapter built by initList.
		initViews();

		initList();

		onRefresh();
	}

	private void initViews() {
		recyclerView = (RefreshRecyclerView) findViewById(R.id.recyclerview);
		// Inflated without a parent because it is added later as the adapter's header. The banner
		// and category views below are looked up inside it, not in the activity layout.
		headView = LayoutInflater.from(this).inflate(
				R.layout.activity_shop_home_head_view, null);
		backButton = (ImageView) findViewById(R.id.button_go_back);
		backButton.setOnClickListener(this);
		exitLoginImage = (ImageView) findViewById(R.id.exit_login_iv);
		exitLoginImage.setOnClickListener(this);
		myOrderImage = (ImageView) findViewById(R.id.my_order_iv);
		myOrderImage.setOnClickListener(this);

		bannerPager = (AutoScrollViewPager) headView
				.findViewById(R.id.index_viewpager);
		indicator = (CirclePage) headView.findViewById(R.id.indicator);
		firstCateLayout = (LinearLayout) headView
				.findViewById(R.id.first_cate_linear);
		secondCateLayout = (LinearLayout) headView
				.findViewById(R.id.second_cate_linear);
		thirdCateLayout = (LinearLayout) headView
				.findViewById(R.id.thrid_cate_linear);
		fourthCateLayout = (LinearLayout) headView
				.findViewById(R.id.four_cate_linear);
		firstCateImage = (ImageView) headView.findViewById(R.id.first_cate_iv);
		firstCateText = (TextView) headView.findViewById(R.id.first_cate_tv);
		secondCateImage = (ImageView) headView
				.findViewById(R.id.second_cate_iv);
		secondCateText = (TextView) headView.findViewById(R.id.second_cate_tv);
		thirdCateImage = (ImageView) headView.findViewById(R.id.thrid_cate_iv);
		thirdCateText = (TextView) headView.findViewById(R.id.thrid_cate_tv);
		fourthCateImage = (ImageView) headView.findViewById(R.id.four_cate_iv);
		fourthCateText = (TextView) headView.findViewById(R.id.four_cate_tv);

	}

	private void initList() {
		// showParams and tradeParams are reused for every goods click.
		showParams = new AlibcShowParams(OpenType.Auto, false);
		tradeParams = new HashMap<String, String>();
		tradeParams.put("isv_code", "appisvcode");
		tradeParams.put("alibaba", "阿里巴巴");
		gson = new Gson();
		recyclerView.setOnRefreshListener(new RefreshRecyclerView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshing = true;
				ShopActivity.this.onRefresh();
			}
		});

		// Starts with no data. It is attached to the RecyclerView only when a page-0 response
		// arrives, in onHomeLoaded.
		goodsAdapter = new GoodsAdapter(this, null, true);
		View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view,
				(ViewGroup) recyclerView.getParent(), false);
		goodsAdapter.setEmptyView(emptyView);
		goodsAdapter.setLoadingView(R.layout.load_loading_layout);

		goodsAdapter
				.setOnLoadMoreListener(new cn.jaldator.framework.library.widget.RefreshRecyclerView.BaseLoadMoreAdapter.OnLoadMoreListener() {

					@Override
					public void onLoadMore(boolean loadMore) {
						ShopActivity.this.onLoadMore();
					}
				});

		goodsAdapter
				.setOnItemClickListener(new cn.jaldator.framework.library.widget.RefreshRecyclerView.BaseRecyclerAdapter.OnItemClickListener<GoodsInfo>() {

					@Override
					public void onItemClick(RecyclerViewHolder viewHolder, GoodsInfo t, int position) {

						AlibcDetailPage aliPage = null;
						if (TextUtils.isEmpty(t.getItemId())) {
							aliPage = new AlibcDetailPage(t.getItemId());
						} else {
							aliPage = new AlibcDetailPage(t.getItemId().trim());
						}
						// Opens the item's detail page, using the item id with surrounding
						// whitespace trimmed when it is non-empty.
						AlibcTrade.show(thisActivity, aliPage, showParams,
								null, tradeParams, new TradeCallback());

					}
				});

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

		linearLayoutManager
				.setOrientation(LinearLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(linearLayoutManager);
		goodsAdapter.addHeaderView(headView);
	}

	@Override
	public void onRefresh() {
		// Reset before the task is created, because the task takes its page from this field when
		// it is constructed.
		page = 0;
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			new HomeDataTask(false).execute(new String[] { "" });
		} else {
			AppUtils.showToast(thisActivity, "网络状态异常,请稍后重试！");
			// Without network no task runs, so a pending pull-refresh indicator has to be closed
			// here.
			if (refreshing) {
				refreshing = false;
				recyclerView.refreshComplete();
			}
		}
	}

	@Override
	public void onLoadMore() {
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			// Incremented before the task is built so that the task captures the new page. With no
			// network the page stays unchanged.
			page = page + 1;
			new HomeDataTask(true).execute(new String[] { "" });
		} else
			AppUtils.showToast(thisActivity, "网络状态异常,请稍后重试！");
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_go_back) {
			thisActivity.finish();
		} else if (v.getId() == R.id.exit_login_iv) {
			LogoutDialog dialog = new LogoutDialog(thisActivity);
			dialog.setTitle("注销淘宝账号").setContent("您是否要注销当前页面已登录的淘宝账号?")
					.setGoodText("确定").setRefuseText("取消").show();
		} else if (v.getId() == R.id.my_order_iv) {
			AlibcMyOrdersPage myOrdersPage = new AlibcMyOrdersPage(
					0, true);
			// Opens the order list page through the same trade callback as the goods clicks.
			AlibcTrade.show(thisActivity, myOrdersPage, new AlibcShowParams(
					OpenType.Auto, false), null, null, new TradeCallback());

		}
	}

	/**
	 * Raw AsyncTask: doInBackground performs the request and onPostExecute handles the result on
	 * the UI thread. loadMore selects between replacing the list and appending to it.
	 */
	private class HomeDataTask extends AsyncTask {

		/**
		 * Stays null when the request throws, and onHomeLoaded treats that as a failure.
		 */
		JSONObject response;
		cn.jaldator.framework.library.data.UserDataStore cacheManager;
		private cn.jaldator.customview.LoadingDialog loadingDialog;
		Boolean failed = false;
		private boolean loadMore;
		/**
		 * Field initializers run at construction, so this captures page as it was then. Example: a
		 * load-more for page 2 still in flight after a refresh reset page to 0 has requestPage 2
		 * != page 0, and its result is dropped.
		 */
		private final int requestPage = page;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadHomeData((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onHomeLoaded((String) result);
		}

		public HomeDataTask(boolean loadMore) {
			this.loadMore = loadMore;
		}

		@Override
		protected void onPreExecute() {
			// Only a refresh shows the blocking loading dialog; load-more relies on the list's own
			// loading item.
			if (loadMore == false) {
				loadingDialog = AppUtils.showLoadingDialog(thisActivity);
			}
		}

		protected String loadHomeData(String... arg0) {
			ApiClient apiClient = new ApiClient(thisActivity);
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			cacheManager = new cn.jaldator.framework.library.data.UserDataStore(
					thisActivity);
			try {
				// requestPage is the value page held when the task was created.
				reqEntity.addPart("page", new StringBody("" + requestPage));
				// Posts a multipart form with a single "page" field to "getHomeList". The method
				// returns null in every case, so the result lives only in response.
				response = apiClient.post("getHomeList", reqEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				failed = true;
			} catch (JSONException e) {
				e.printStackTrace();
				failed = true;
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			return null;
		}

		private void onLoadFailed() {
			// A load-more that is still current rolls page back so the next load-more asks for the
			// same page again. Example: page 3 fails, page becomes 2, and the next onLoadMore
			// requests 3. A stale load-more changes nothing.
			if (loadMore && requestPage == page) {
				page = page - 1;
			} else if (!loadMore && refreshing) {
				refreshing = false;
				recyclerView.refreshComplete();
			}
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		protected void onHomeLoaded(String arg0) {
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
			if (failed) {
				AppUtils.showToast(thisActivity, "获取数据错误");
			}
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);

			if (response == null) {
				AppUtils.showToast(thisActivity, "获取数据错误");
				onLoadFailed();
			} else {
				// An "error" value of 0, or a missing "error" key, means success. Anything else
				// shows the server's "msg" and is handled as a failure.
				if (response.optInt("error") == 0) {
					try {

						// Banners come only from the first successful response. setupBanner clears
						// firstLoad, so later refreshes keep the pager already built.
						if (firstLoad == true) {

							banners = new JSONArray();
							banners = response.getJSONObject("info")
									.getJSONArray("commend");
							// Passes the banner JSON text together with the name "newflashIndex"
							// to the user data store.
							cacheManager.putString(banners.toString(),
									"newflashIndex");
							setupBanner();
						}
						// Gson needs the TypeToken to keep the generic element type, so that each
						// JSON entry becomes a GoodsInfo.
						goodsList = gson.fromJson(
								response.getJSONObject("info")
										.getJSONArray("goods_info").toString(),
								new TypeToken<ArrayList<GoodsInfo>>() {
								}.getType());

						// Page 0 rebuilds the header categories and replaces the list. The loading
						// view is set again so that an end view from an earlier pass does not
						// stay.
						if (requestPage == 0) {
							bindCategories(response);
							goodsAdapter.setNewData(goodsList);
							recyclerView.setAdapter(goodsAdapter);
							if (refreshing) {
								refreshing = false;
								recyclerView.refreshComplete();
							}
							goodsAdapter.setLoadingView(R.layout.load_loading_layout);
						} else if (requestPage == page && goodsList.size() != 0) {
							goodsAdapter.setLoadMoreData(goodsList);
						} else if (requestPage == page && goodsList.size() == 0) {
							goodsAdapter.setLoadEndView(R.layout.load_end_layout);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						AppUtils.showToast(thisActivity, "获取数据错误");
						onLoadFailed();
					}

				} else {
					AppUtils.showToast(ShopActivity.this, response.optString("msg"));
					onLoadFailed();
				}
			}

		}

	}

	private void bindCategories(JSONObject response) throws JSONException {
		JSONObject info = response.getJSONObject("info");
		JSONArray categories = info.getJSONArray("cate");
		// Entries 0 to 3 fill the four fixed slots in order. Extra entries are ignored, and with
		// fewer entries the remaining slots are not bound.
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.optJSONObject(i);
			if (i == 0) {
				bindCategory(category, firstCateLayout, firstCateText,
						firstCateImage);
			} else if (i == 1) {
				bindCategory(category, secondCateLayout, secondCateText,
						secondCateImage);
			} else if (i == 2) {
				bindCategory(category, thirdCateLayout, thirdCateText,
						thirdCateImage);
			} else if (i == 3) {
				bindCategory(category, fourthCateLayout, fourthCateText,
						fourthCateImage);
			}
		}

	}

	private void bindCategory(final JSONObject category,
			LinearLayout categoryLayout, TextView categoryTextView,
			ImageView categoryImage) {
		// Clicking a category opens ShopCateListActivity with the category's "id" and "cate_name"
		// as extras.
		categoryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("cate_id", category.optString("id"));
				intent.putExtra("cate_name", category.optString("cate_name"));
				intent.setClass(thisActivity, ShopCateListActivity.class);
				thisActivity.startActivity(intent);
			}
		});
		AppUtils.loadImage(category.optString("cate_img"),
				categoryImage, null, 0);
		categoryTextView.setText(category.optString("cate_name"));

	}

	public void setupBanner() {
		firstLoad = false;
		// Infinite adapter, so the pager reports Integer.MAX_VALUE pages while the indicator shows
		// only the real banner count.
		bannerAdapter = new ImagePagerAdapter(this, true, banners);

		bannerPager.setAdapter(bannerAdapter);

		indicator.setCount(banners.length());
		bannerPager.setCycle(true);
		// Advances every 5 seconds.
		bannerPager.setInterval(5 * 1000);
		bannerPager.startAutoScroll();
		bannerPager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Guards the modulo below against an empty banner list.
			if (banners.length() == 0) {
				indicator.setCurrentPage(0);
			} else {
				// Folds the pager position from the infinite adapter back into banner indices.
				// Example: 3 banners and position 10 give 10 % 3 = 1, the second dot.
				int current = position % banners.length();
				indicator.setCurrentPage(current);
			}

		}

	}

	/**
	 * Binds each GoodsInfo to the item layout. The base class manages the header, empty, loading
	 * and end views configured in initList.
	 */
	public class GoodsAdapter extends BaseRecyclerAdapter<GoodsInfo> {

		public GoodsAdapter(Context context, List<GoodsInfo> datas,
				boolean beAddLoadItem) {
			super(context, datas, beAddLoadItem);
		}

		@Override
		protected int getLayoutId() {
			return R.layout.activity_shop_home_item;
		}

		@Override
		protected void bindView(RecyclerViewHolder viewHolder, GoodsInfo t, int position) {
			viewHolder.setText(R.id.goods_name, t.getName());
			viewHolder.setText(R.id.new_price_tv, "¥ " + t.getNewPrice());
			viewHolder.setText(R.id.sales_num_tv, t.getSalesNum() + "人已购");
			TextView oldPrice = (TextView) viewHolder.getView(R.id.old_price_tv);
			oldPrice.setText("¥ " + t.getOldPrice());
			// Draws the old price with a strike-through line.
			oldPrice.getPaint().setFlags((Paint.STRIKE_THRU_TEXT_FLAG));
			ImageView image = (ImageView) viewHolder.getView(R.id.goods_iv);
			AppUtils.loadImage(t.getImageUrl(),
					image, null, R.drawable.bbs_default);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Auto-scroll runs only while the activity is in the foreground; onPause stops it.
		bannerPager.startAutoScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
		bannerPager.stopAutoScroll();
	}

}
