/*
 * Builds a product-detail screen as a pull-to-refresh list whose only content is one inflated
 * header, holding an image banner, a spec list, a grid, and three switchable bottom panels
 * (parameters, reviews, image). onLoader wires these in a fixed order: initListViews finds the
 * header views and sets the top adapters; setupBanner starts or refreshes the banner;
 * initBottomLists fills the bottom lists and then adds the tab group. While the header scrolls,
 * onScroll moves that tab group between its place in the header and the top bar, comparing the
 * scroll offset with topOffset, which onWindowFocusChanged records. Every adapter returns a fixed
 * number of freshly inflated rows, and fitListViewHeight stretches each inner list to show all of
 * its rows at once.
 */
package cn.jaldator.music.Tools;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.jaldator.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.jaldator.music.shop.ImagePagerAdapter;
import cn.jaldator.music.Album.MyScrollView;
import cn.jaldator.music.R;

import org.json.JSONArray;

/**
 * 淘宝商品详情页
 * 
 */
public class ToolActivityTaoBaoIndex extends BasicActivity implements XListView.IXListViewListener, MyLinearLayout.ScrollListener {

	private XListView mainList;
	// 列表头部
	private View headerView;
	// 吸顶组件
	private View groupView;
	// 滚动控件
	private MyScrollView scrollView;
	// 吸顶临界位置（顶部栏的底边）
	private int topOffset;
	private AutoScrollViewPager bannerPager;
	private CirclePage bannerIndicator;
	private JSONArray bannerData;
	BannerAdapter bannerAdapter;
	/**
	 * Starts true and is cleared by startBanner; setupBanner reads it to decide between building
	 * the banner adapter and pushing new data into the existing one.
	 */
	private boolean bannerPending = true;
	private LinearLayout topBar;
	private MyLinearLayout midLayout;
	private GridView gridView;
	private ListView specListView;
	private ListView paramListView;
	private ListView reviewListView;
	private ImageView bottomImage;

	@Override
	public int getLayout() {
		return R.layout.taobao_index_view;
	}

	@Override
	public void onRefresh() {
		// Ends the pull-to-refresh animation at once; nothing is reloaded.
		mainList.stopRefresh();
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("商品详请");
		return topWidget;
	}

	/**
	 * The order matters: initListViews assigns the header, pager, list and midLayout fields that
	 * setupBanner and initBottomLists use next, so calling them earlier would dereference null
	 * fields.
	 */
	@Override
	public void onLoader() {
		// 初始化列表
		initListViews();
		// 设置图片轮播控件
		setupBanner();
		// 初始化底部列表
		initBottomLists();
		// 购物车按钮
		setupShopCarButton();
	}

	/**
	 * 查看购物车
	 */
	private void setupShopCarButton() {

		TextView shopCarBtn = (TextView) thisActivity.findViewById(R.id.shopCar);
		shopCarBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 查看购物车
				thisActivity.startActivity(new Intent(thisActivity, ToolActivityShopCar.class));
			}
		});
	}

	/**
	 * Acts only when bannerData holds at least one item; an empty or null array leaves the pager
	 * without an adapter.
	 */
	private void setupBanner() {
		if (bannerData != null && bannerData.length() > 0) {
			if (bannerPending)
				startBanner();
			else
				refreshBanner(bannerData);
		}
	}

	/**
	 * 初始化底部参数、口碑、图文列表
	 */
	private void initBottomLists() {
		// 初始化图片
		bottomImage = (ImageView) thisActivity.findViewById(R.id.tb_btm_img);
		// 设置图片
		bottomImage.setImageResource(R.drawable.default_long);
		// 初始化参数列表
		paramListView.setAdapter(new ParamAdapter());
		// 初始化口碑列表
		reviewListView.setAdapter(new ReviewAdapter());
		// Called after setAdapter, because fitListViewHeight measures the rows the adapter
		// produces and returns 0 without resizing when there is no adapter.
		fitListViewHeight(paramListView);
		fitListViewHeight(reviewListView);
		// 设置吸顶Group的点击事件
		initGroupTabs();

	}

	/**
	 * 初始化列表
	 */
	private void initListViews() {
		// Pull-to-refresh is on and load-more is off, so this activity gets onRefresh callbacks
		// but no onLoadMore ones.
		mainList = (XListView) thisActivity.findViewById(R.id.taobao_index_list);
		mainList.setPullLoadEnable(false);
		mainList.setDividerHeight(0);
		mainList.setPullRefreshEnable(true);
		mainList.setXListViewListener(this);
		headerView = LayoutInflater.from(thisActivity).inflate(R.layout.taobao_index_item, null);
		topBar = (LinearLayout) thisActivity.findViewById(R.id.topView);
		// Raises the top bar above the list, so the tab group drawn over the content stays visible
		// once onScroll moves it into the top bar.
		topBar.bringToFront();
		midLayout = (MyLinearLayout) headerView.findViewById(R.id.midView);
		midLayout.setOnScrollListener(this);
		// 底部列表
		paramListView = (ListView) headerView.findViewById(R.id.tb_btm_canshu_listview);
		reviewListView = (ListView) headerView.findViewById(R.id.tb_btm_koubei_listview);
		paramListView.setDividerHeight(0);
		reviewListView.setDividerHeight(0);
		// 滚动控件
		scrollView = (MyScrollView) headerView.findViewById(R.id.tb_index_scrollview);

		// 初始化GridView
		gridView = (GridView) headerView.findViewById(R.id.baoyou_gridView);
		// 初始化规格列表控件
		specListView = (ListView) headerView.findViewById(R.id.tb_index_guige_listView);
		specListView.setDividerHeight(0);
		initBannerView();
		// 添加规格列表适配器
		specListView.setAdapter(new SpecAdapter());
		fitListViewHeight(specListView);
		gridView.setAdapter(new GridAdapter());
		// The header is added before the adapter is set, which older Android list views require;
		// the null adapter then leaves the header as the list's only content.
		mainList.addHeaderView(headerView);
		// 设置适配器为空，则列表item为空
		mainList.setAdapter(null);
	}

	/**
	 * Needs midLayout from initListViews and bottomImage from initBottomLists, so it runs last
	 * inside initBottomLists; the group starts inside midLayout, below the banner and specs.
	 */
	private void initGroupTabs() {
		groupView = LayoutInflater.from(thisActivity).inflate(R.layout.taobao_group_item, null);
		midLayout.addView(groupView);
		RadioGroup radioGroup = (RadioGroup) groupView.findViewById(R.id.tb_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab shows exactly one of the three bottom panels and hides the other two
				// with GONE, so the hidden ones take no height in the header.
				switch (checkedId) {
				case R.id.tabao_btn_canshu:
					paramListView.setVisibility(View.VISIBLE);
					reviewListView.setVisibility(View.GONE);
					bottomImage.setVisibility(View.GONE);
					break;
				case R.id.tabao_btn_koubei:
					paramListView.setVisibility(View.GONE);
					reviewListView.setVisibility(View.VISIBLE);
					bottomImage.setVisibility(View.GONE);
					break;
				case R.id.tabao_btn_tuwen:
					paramListView.setVisibility(View.GONE);
					reviewListView.setVisibility(View.GONE);
					bottomImage.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}

			}
		});
	}

	/**
	 * 初始化轮播图控件
	 */
	private void initBannerView() {
		bannerPager = (AutoScrollViewPager) headerView.findViewById(R.id.index_viewpager);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// Banner height is three-eighths of the screen width; for example, a 1080-pixel-wide
		// display gives a 405-pixel banner.
		bannerPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width * 3 / 8));
		bannerIndicator = (CirclePage) headerView.findViewById(R.id.indicator);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Read only once the window has focus, because before layout getBottom is 0; until
			// then topOffset stays 0, so every scroll position reaches the threshold.
			topOffset = topBar.getBottom();
		}
	}

	/**
	 * 根据滚动条的位置调整吸顶位置
	 */
	@Override
	public void onScroll(int y) {
		Log.e("scrollY", "" + y);
		// Pins the tab group to the top bar once the header has scrolled at least as far as the
		// bottom of the top bar, and returns it to midLayout when the header scrolls back above
		// that point.
		if (y >= topOffset) {
			// The parent checks keep a view that already has a parent from being added again,
			// which Android rejects with an exception; they also make repeated scroll events at
			// the same side of the threshold do nothing.
			if (groupView.getParent() != topBar) {
				midLayout.removeView(groupView);
				topBar.addView(groupView);
			}
		} else {
			if (groupView.getParent() != midLayout) {
				topBar.removeView(groupView);
				midLayout.addView(groupView);
			}
		}
	}

	///////////// 轮播部分
	/**
	 * 启动图片轮播
	 */
	public void startBanner() {
		// Cleared first, so later setupBanner calls go to refreshBanner and reuse this adapter
		// instead of building another.
		bannerPending = false;
		bannerAdapter = new BannerAdapter(thisActivity, true, bannerData);
		bannerPager.setAdapter(bannerAdapter);
		bannerIndicator.setCount(bannerData.length());
		bannerPager.setCycle(true);
		bannerPager.setInterval(5000);
		// With a single image there is nothing to cycle through, so auto-scroll stays off and the
		// indicator keeps its layout visibility; 5000 is the interval passed to the pager, in
		// milliseconds.
		if (bannerData.length() > 1) {
			bannerPager.startAutoScroll();
			bannerIndicator.setVisibility(View.VISIBLE);
		}
		bannerPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void refreshBanner(JSONArray datas) {
		bannerAdapter.setData(datas);
		bannerAdapter.notifyDataSetChanged();
	}

	class BannerAdapter extends ImagePagerAdapter {
		private JSONArray bannerItems;
		private Activity hostActivity;
		private int count;
		@SuppressWarnings("unused")
		private boolean cycle;
		private int screenWidth;

		public BannerAdapter(Activity activity, boolean cycle, JSONArray icons) {
			super(activity, cycle, icons);
			screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			bannerItems = icons;
			hostActivity = activity;
			this.cycle = cycle;
			count = bannerItems.length();
		}

		@Override
		public View getView(final int position, View view, ViewGroup container) {
			// Every page inflates the same flash_view_item layout fresh; position and the recycled
			// view are ignored, so the pages carry no per-item data from this method.
			return LayoutInflater.from(hostActivity).inflate(R.layout.flash_view_item, null);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// A cycling pager can report positions past the data length, so the modulo maps them
			// back onto the indicator's dots; with three images, position 7 becomes dot 1.
			position %= bannerData.length();
			bannerIndicator.setCurrentPage(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * This adapter and the three below return a fixed row count (2, 5, 5 and 15) and inflate a new
	 * row layout on every getView call, ignoring convertView; getItem and getItemId return
	 * placeholders.
	 */
	private class SpecAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 2;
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
			return LayoutInflater.from(thisActivity).inflate(R.layout.taobao_guige_list_item, null);
		}

	}

	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 5;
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
			return LayoutInflater.from(thisActivity).inflate(R.layout.taobao_grid_item, null);
		}

	}

	private class ParamAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 5;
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
			return LayoutInflater.from(thisActivity).inflate(R.layout.tb_btm_canshu_list_item, null);
		}

	}

	private class ReviewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 15;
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
			return LayoutInflater.from(thisActivity).inflate(R.layout.tb_btm_koubei_list_item, null);
		}

	}

	/**
	 * Sums the measured height of every row the adapter builds and writes it, plus the dividers,
	 * into the list's layout height, so a list nested in the header shows all its rows instead of
	 * scrolling on its own; it returns the height it set.
	 */
	public static int fitListViewHeight(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();

		int totalHeight = 0;
		// With no adapter, it returns 0 and leaves the layout parameters unchanged.
		if (listAdapter == null) {
			return totalHeight;
		}
		// 测量高度
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			if (listItem != null) {
				// Measuring with 0, 0 uses UNSPECIFIED mode in both directions, so each row
				// reports its natural height regardless of the list's current width.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
		}

		// 获取ListView的布局参数
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// 设置高度
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

		// For example, five 40-pixel rows with 2-pixel dividers give 200 + 2 × 4 = 208 pixels;
		// setLayoutParams then triggers a new layout pass at that height.
		listView.setLayoutParams(params);
		return params.height;
	}
}
