/*
 * Shows a grid of tools in a pull-to-refresh list, with an image carousel as the list header.
 * onCreateView builds the list, attaches the header and starts LoadToolsTask, which posts a
 * request in the background. The JSON reply is handed to renderData on the UI thread. Its "taobao"
 * flag picks which title and icon set goes into the shared static titles and icons arrays, and its
 * "flash" array feeds the carousel. The grid shows three tools per row. Tapping a tool opens an
 * activity chosen by its icon id, and tapping a banner opens one chosen by the banner's fields.
 * Refreshes are limited to one request per 5 seconds, and carousel scrolling follows onResume and
 * onPause.
 */
package cn.jaldator.music.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.jaldator.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.jaldator.music.shop.ImagePagerAdapter;
import cn.jaldator.music.Knowledge.KnowledgeActivity;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.More.MoreYJTXActivity;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.Tools.EatWhatActivity;
import cn.jaldator.music.Tools.ToolActivityBC;
import cn.jaldator.music.Tools.ToolActivityBaby;
import cn.jaldator.music.Tools.ToolActivityBuyCate;
import cn.jaldator.music.Tools.ToolActivityDream;
import cn.jaldator.music.Tools.ToolActivityGS;
import cn.jaldator.music.Tools.ToolActivityTD;
import cn.jaldator.music.Tools.ToolActivityTZ;
import cn.jaldator.music.Tools.ToolActivityTaoBaoIndex;
import cn.jaldator.music.Tools.ToolActivityXX;
import cn.jaldator.music.Tools.ToolActivityYCQ;
import cn.jaldator.music.Tools.ToolActivityYingyang;
import cn.jaldator.music.User.UserLoginActivity;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolsIndexFragment extends Fragment implements XListView.IXListViewListener {
	/**
	 * Set in both the constructor and onCreateView, so it points at the fragment instance most
	 * recently created or given a view.
	 */
	public static ToolsIndexFragment instance;
	public static boolean initialized = false;
	/**
	 * Filled by renderData from one of the two title sets, and read by ToolsGridAdapter by index;
	 * titles[i] must label icons[i].
	 */
	public static String[] titles;
	/**
	 * Holds drawable resource ids, which serve both as the image shown and as the key MenuTouch
	 * switches on.
	 */
	public static Integer[] icons;
	private ApiClient httpClient;

	/**
	 * 13 entries, paired by index with taobaoIcons; the extra first entry lines up with tool_buy.
	 */
	public static String[] taobaoTitles = new String[] {
		"妈妈必备",  
		"能不能吃", "胎梦解析", 
		"生男生女", "孕检提醒",
		"怀孕周期表", "B超单", "胎动计数器", 
		"宫缩计时器","胎儿体重计算器",
		"预产期计算","宝宝血型测试",
		"营养计算器"
	};
	/**
	 * 12 entries, paired by index with defaultIcons; it is the Taobao set without its first entry.
	 */
	public static String[] defaultTitles = new String[] {
		"能不能吃", 
		"胎梦解析", "生男生女",
		"孕检提醒", "怀孕周期表",
		"B超单", "胎动计数器", "宫缩计时器",
		"胎儿体重计算器", "预产期计算",
		"宝宝血型测试", "营养计算器"
	};
	/**
	 * Must keep the same length and order as taobaoTitles, or getView will show mismatched labels
	 * or index past an array end.
	 */
	private Integer[] taobaoIcons = new Integer[] { 
		R.drawable.tool_buy,
		R.drawable.tool_chi, R.drawable.tool_dream,
		R.drawable.tool_baby, R.drawable.tool_yjtx,
		R.drawable.tool_yunqibiao, R.drawable.tool_bcd,
		R.drawable.tool_taidong,
		R.drawable.tool_gongsuo, R.drawable.tool_taier,
		R.drawable.tool_ycq, R.drawable.tool_xuexing,
		R.drawable.tool_yingyang
	};
	/**
	 * Must keep the same length and order as defaultTitles.
	 */
	private Integer[] defaultIcons = new Integer[] { 
		R.drawable.tool_chi, R.drawable.tool_dream, 
		R.drawable.tool_baby, R.drawable.tool_yjtx,
		R.drawable.tool_yunqibiao, R.drawable.tool_bcd,
		R.drawable.tool_taidong, R.drawable.tool_gongsuo,
		R.drawable.tool_taier, R.drawable.tool_ycq,
		R.drawable.tool_xuexing, R.drawable.tool_yingyang
	};
	private Activity hostActivity;
	private XListView listView;
	private ToolsGridAdapter adapter;
	private LoadToolsTask loadTask;
	private AutoScrollViewPager flashPager;
	private JSONArray flashArray;
	private View headerView;
	private CirclePage indicator; // 底部小点
	/**
	 * True until the first reply with a non-empty flash array builds the carousel adapter; later
	 * replies only swap its data through updateFlash.
	 */
	private boolean firstLoad = true;
	/**
	 * Starts at 0, so the first refresh always passes the 5-second check.
	 */
	private long lastRefreshTime;
	private String refreshTimeText;
	private UserDataStore dataStore;
	FlashPagerAdapter flashAdapter;

	/**
	 * Holds the three image and title pairs of one grid row, so a recycled row view skips the
	 * findViewById lookups.
	 */
	class ToolItemViewHolder {
		ImageView imgOne;

		ImageView imgTwo;

		ImageView imgThree;

		TextView titleOne;

		TextView titleTwo;

		TextView titleThree;
	}

	/**
	 * hostActivity is taken from MainActivity's static instance rather than from getActivity(),
	 * and is read again in onCreateView.
	 */
	public ToolsIndexFragment() {
		instance = this;
		hostActivity = MainActivity.instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tools_main_view, container, false);

		instance = this;
		hostActivity = MainActivity.instance;
		httpClient = new ApiClient(hostActivity);

		listView = (XListView) view.findViewById(R.id.tools_listView);
		// Loading more is turned off because the grid is fully built from one reply; only
		// pull-to-refresh triggers requests.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setDividerHeight(0);

		LayoutInflater li = (LayoutInflater) hostActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The header is inflated without a parent. initFlashView needs it, and needs listView
		// already set, because it adds the header to the list.
		headerView = li.inflate(R.layout.tools_view_new, null);

		dataStore = new UserDataStore(hostActivity);
		// The header is added here, before renderData first calls setAdapter when the task
		// completes.
		initFlashView();

		refreshData();

		// Pull-to-refresh events go to this anonymous listener, which uses refreshData, so no
		// toast is shown when the network is missing.
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				refreshData();
			}

			@Override
			public void onLoadMore() {
			}
		});

		return view;
	}

	/**
	 *  刷新数据 
	 */
	private void refreshData() {
		// With no network this only stops the refresh header and shows no message, unlike onRefresh.
		if (AppUtils.isNetworkAvailable(hostActivity)) {
			long currentTime = System.currentTimeMillis();
			// 5秒内不重复请求
			if (currentTime - lastRefreshTime < 5000) {
				listView.stopRefresh();
			} else {
				loadTask = new LoadToolsTask();
				// The "" argument is passed along but never read by requestFlashData.
				loadTask.execute("");
				// The time is recorded when the task starts, not when it finishes, so the 5-second
				// window counts from the request.
				lastRefreshTime = System.currentTimeMillis();
				refreshTimeText = AppUtils.formatTime(lastRefreshTime);
				listView.setRefreshTime("" + refreshTimeText);
			}
		} else {
			listView.stopRefresh();
		}
	}

	/**
	 *  初始化轮播图头部视图 
	 */
	private void initFlashView() {

		flashPager = (AutoScrollViewPager) headerView
				.findViewById(R.id.index_viewpager);
		int windowWidth = hostActivity.getWindowManager().getDefaultDisplay()
				.getWidth();
		// Gives the carousel a 8:3 width-to-height frame; a 1080-pixel-wide screen gets a
		// 405-pixel-high pager.
		flashPager.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, windowWidth * 3 / 8));
		indicator = (CirclePage) headerView.findViewById(R.id.indicator);

		listView.addHeaderView(headerView);

	}

	/**
	 *  根据点击项目不同设置不同方法 
	 *  
	 *  @param activity  传递活动值  
	 *  @param iconid  传递相应图片索引 
	 */
	public static void MenuTouch(Activity activity, int iconid) {
		// Picks the target activity by the tapped tool's drawable id. Grid cells pass values from
		// icons, so each id in taobaoIcons and defaultIcons needs a case here.
		Intent intent = new Intent();
		switch (iconid) {
		case R.drawable.default_squre:
			intent.setClass(activity, ToolActivityTaoBaoIndex.class);
			break;
		case R.drawable.tool_baby:
			intent.setClass(activity, ToolActivityBaby.class);
			break;
		case R.drawable.tool_bcd:
			intent.setClass(activity, ToolActivityBC.class);
			break;
		case R.drawable.tool_buy:
			intent.setClass(activity, ToolActivityBuyCate.class);
			break;
		case R.drawable.tool_chi:
			intent.setClass(activity, EatWhatActivity.class);
			break;
		case R.drawable.tool_dream:
			intent.setClass(activity, ToolActivityDream.class);
			break;
		case R.drawable.tool_gongsuo:
			// Contraction timing needs a login. Without one, the login screen opens and gets the
			// tool's class name in the "activity" extra.
			if (AppUtils.isLoggedIn(activity)) {
				intent.setClass(activity, ToolActivityGS.class);
			} else {
				intent.putExtra("activity",
						"cn.jaldator.music.Tools.ToolActivityGS");
				intent.setClass(activity, UserLoginActivity.class);
			}
			break;
		case R.drawable.tool_taidong:
			intent.setClass(activity, ToolActivityTD.class);
			break;
		case R.drawable.tool_taier:
			intent.setClass(activity, ToolActivityTZ.class);
			break;
		case R.drawable.tool_xuexing:
			intent.setClass(activity, ToolActivityXX.class);
			break;
		case R.drawable.tool_ycq:
			intent.setClass(activity, ToolActivityYCQ.class);
			break;
		case R.drawable.tool_yingyang:
			intent.setClass(activity, ToolActivityYingyang.class);
			break;
		case R.drawable.tool_yjtx:
			intent.setClass(activity, MoreYJTXActivity.class);
			break;
		case R.drawable.tool_yunqibiao:
			intent.setClass(activity, KnowledgeActivity.class);
			break;
		default:
			break;
		}
		activity.startActivity(intent);
	}

	/**
	 *  当含有淘宝程序输入淘宝的标题和图标，没有则输入默认的 
	 */
	private void renderData(JSONObject object) {
		// optJSONArray gives null when the key is missing or not an array; the checks below treat
		// that like an empty array.
		flashArray = object.optJSONArray("flash");
		// optInt returns 0 for a missing or non-numeric "taobao" key, so such replies get the
		// default set without the shopping tool.
		if (object.optInt("taobao") == 0) {
			titles = defaultTitles;
			icons = defaultIcons;
		} else {
			titles = taobaoTitles;
			icons = taobaoIcons;
		}
		// The adapter is created on the first successful reply; later replies only call
		// notifyDataSetChanged, since the adapter reads the static arrays directly.
		if (adapter == null) {
			adapter = new ToolsGridAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		if (flashArray == null || flashArray.length() == 0) {
			// With no banners the pager is hidden, but its adapter is not cleared.
			flashPager.setVisibility(View.GONE);
			listView.stopRefresh();
		} else {
			flashPager.setVisibility(View.VISIBLE);
			listView.stopRefresh();

			if (flashArray.length() > 0) {
				// The first non-empty banner list builds the pager adapter; later lists reuse it
				// through updateFlash.
				if (firstLoad) {
					startFlashAutoScroll();
					listView.stopRefresh();
				} else {
					updateFlash(flashArray);
					listView.stopRefresh();
				}

			}
		}
	}
	/**
	 * Must run before updateFlash, because updateFlash works on the flashAdapter created here;
	 * clearing firstLoad makes later replies take that path.
	 */
	public void startFlashAutoScroll() {
		firstLoad = false;
		flashAdapter = new FlashPagerAdapter(hostActivity, true, flashArray);
		flashPager.setAdapter(flashAdapter);
		indicator.setCount(flashArray.length());
		flashPager.setCycle(true);
		flashPager.setInterval(5000);
		// Auto-scroll starts, and the dot indicator is shown, only when there are at least two
		// banners.
		if (flashArray.length() > 1) {
			flashPager.startAutoScroll();
			indicator.setVisibility(View.VISIBLE);
		}
		flashPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Sets the data both through the base adapter's setData and in this adapter's own fields,
	 * because getView reads flashData and getRealPosition divides by itemCount.
	 */
	private void updateFlash(JSONArray newData) {
		flashAdapter.setData(newData);
		flashAdapter.flashData = newData;
		flashAdapter.itemCount = newData.length();
		indicator.setCount(newData.length());
		flashAdapter.notifyDataSetChanged();
	}
	/**
	 *  重新获得焦点时候相关设置 
	 */
	@Override
	public void onResume()

	{
		// Resumes carousel scrolling each time the fragment comes back, to match stopAutoScroll in
		// onPause.
		super.onResume();
		StatService.onResume(hostActivity);
		flashPager.startAutoScroll();

	}
	/**
	 *  失去焦点 
	 */
	@Override
	public void onPause()

	{
		super.onPause();
		StatService.onPause(hostActivity);

		flashPager.stopAutoScroll();
	}

	class ToolsGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Rows of three, rounded up: 13 Taobao tools give 5 rows, and 12 default tools give 4.
			return titles.length%3==0 ? titles.length/3 : titles.length/3+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Row p shows tools 3p, 3p+1 and 3p+2. With 13 tools, row 4 shows only index 12 and hides
		 * the other two cells.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			ToolItemViewHolder holder;
			if (convertView == null) {
				view = LayoutInflater.from(hostActivity).inflate(
						R.layout.tool_xlistview_item, parent, false);
				holder = new ToolItemViewHolder();

				holder.imgOne = (ImageView) view
						.findViewById(R.id.tool_xlistview_item_imgOne);
				holder.imgTwo = (ImageView) view
						.findViewById(R.id.tool_xlistview_item_imgTwo);
				holder.imgThree = (ImageView) view
						.findViewById(R.id.tool_xlistview_item_imgThree);
				holder.titleOne = (TextView) view
						.findViewById(R.id.tool_xlistview_item_titleOne);
				holder.titleTwo = (TextView) view
						.findViewById(R.id.tool_xlistview_item_titleTwo);
				holder.titleThree = (TextView) view
						.findViewById(R.id.tool_xlistview_item_titleThree);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ToolItemViewHolder) view.getTag();
			}
			// Visibility is reset because a recycled row may have had cells set to GONE by an
			// earlier, shorter last row.
			holder.titleOne.setVisibility(View.VISIBLE);
			holder.imgOne.setVisibility(View.VISIBLE);
			holder.imgOne.setImageResource(icons[position * 3]);
			// Listeners are set again on every bind so that a recycled view opens the tool of its
			// current position, not its previous one.
			holder.imgOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuTouch(hostActivity, icons[position * 3]);
				}
			});
			holder.titleOne.setText(titles[position * 3]);
			// Checked against icons.length; titles has the same length for both sets, so the same
			// bound holds for it.
			if ((position * 3 + 1) < icons.length) {
				holder.titleTwo.setVisibility(View.VISIBLE);
				holder.imgTwo.setVisibility(View.VISIBLE);
				holder.imgTwo.setImageResource(icons[position * 3 + 1]);
				holder.titleTwo.setText(titles[position * 3 + 1]);
				holder.imgTwo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MenuTouch(hostActivity, icons[position * 3 + 1]);
					}
				});
			} else {
				holder.titleTwo.setVisibility(View.GONE);
				holder.imgTwo.setVisibility(View.GONE);
			}
			if ((position * 3 + 2) < icons.length) {
				holder.titleThree.setVisibility(View.VISIBLE);
				holder.imgThree.setVisibility(View.VISIBLE);
				holder.imgThree.setImageResource(icons[position * 3 + 2]);
				holder.titleThree.setText(titles[position * 3 + 2]);
				holder.imgThree.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MenuTouch(hostActivity, icons[position * 3 + 2]);

					}
				});
			} else {
				holder.titleThree.setVisibility(View.GONE);
				holder.imgThree.setVisibility(View.GONE);
			}

			return view;
		}

	}
	/**
	 *  顶部轮播图适配器 
	 */
	class FlashPagerAdapter extends ImagePagerAdapter {
		/**
		 * Kept apart from the data given to the superclass; updateFlash has to update both.
		 */
		private JSONArray flashData;
		private Activity activity;
		private boolean looping;
		private int itemCount;
		private int screenWidth;

		public FlashPagerAdapter(Activity activity, boolean looping,
				JSONArray flashData) {
			super(activity, looping, flashData);
			screenWidth = activity.getWindowManager().getDefaultDisplay()
					.getWidth();
			this.flashData = flashData;
			this.activity = activity;
			this.looping = looping;
			this.itemCount = flashData.length();
		}

		private int getRealPosition(int position) {
			// When looping, pager positions wrap onto the data: with itemCount 4, position 9 maps
			// to item 1. itemCount follows the data that updateFlash hands over.
			return looping ? position % itemCount : position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			FlashViewHolder holder;
			if (convertView == null) {
				holder = new FlashViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.flash_view_item, null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.adv_image);
				
				// Starts at the same 3/8-of-width height as the pager, until onLoadingComplete
				// sets a height that fits the image.
				holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth * 3 / 8));

				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.waiting_bar);

				convertView.setTag(holder);
			} else {
				holder = (FlashViewHolder) convertView.getTag();
			}
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The banner's "f_from" value picks how a tap is handled.
					String openType = flashData.optJSONObject(
							getRealPosition(position)).optString("f_from");

					// "TL" opens an in-app tool chosen by the numeric f_art_id. Any other f_from
					// value is passed to AppUtils.openTarget together with the id as a string and
					// the whole item.
					if (openType.equals("TL")) {
						int toolId = flashData.optJSONObject(
								getRealPosition(position)).optInt("f_art_id");
						openTool(toolId);
					} else {
						JSONObject adData = flashData
								.optJSONObject(getRealPosition(position));
						AppUtils.openTarget(
								activity,
								openType,
								""+ flashData.optJSONObject(
										getRealPosition(position)).optString(
										"f_art_id"), adData);
					}

				}
			});
			// A picture URL of zero or one character counts as missing and shows the no_pic
			// drawable instead.
			if (flashData.optJSONObject(getRealPosition(position)).optString("f_picurl").length() > 1) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				MusicApplication app = (MusicApplication) activity.getApplicationContext();
				DisplayImageOptions options;
				options = MusicApplication.buildImageOptions();

				// A final copy is kept so the loader callbacks reach this row's views after
				// getView returns.
				final FlashViewHolder finalHolder = holder;
				imageLoader.displayImage(flashData.optJSONObject(
						getRealPosition(position)).optString("f_picurl"),
						holder.imageView, options,
						new ImageLoadingListener() {
							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								if (finalHolder.progressBar != null) {
									finalHolder.progressBar
											.setVisibility(View.GONE);
								}
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								Drawable imageDrawable = finalHolder.imageView
										.getDrawable();
								int intrinsicHeight = imageDrawable
										.getMinimumHeight();
								int intrinsicWidth = imageDrawable
										.getMinimumWidth();

								// Scales the image's height to the screen width. Example: a
								// 640x240 image on a 1080-pixel screen gives 240/640*1080 = 405.
								int scaledHeight = (int) ((double)intrinsicHeight / (double)intrinsicWidth * screenWidth);
								// The progress bar is hidden only when the computed height is
								// non-zero.
								if (scaledHeight != 0) {
									finalHolder.imageView
											.setLayoutParams(new RelativeLayout.LayoutParams(
													RelativeLayout.LayoutParams.MATCH_PARENT,
													scaledHeight));
									finalHolder.progressBar
											.setVisibility(View.GONE);
								}
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								if (finalHolder.progressBar != null) {
									finalHolder.progressBar
											.setVisibility(View.GONE);
								}
							}

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}
						});
			} else {
				holder.imageView.setImageResource(R.drawable.no_pic);
			}

			return convertView;
		}

		private class FlashViewHolder {
			ImageView imageView;

			ProgressBar progressBar;
		}

		/**
		 *  当点击推荐图片不同的时候相应的动作 
		 */
		protected void openTool(int toolId) {
			Intent intent = new Intent();
			switch (toolId) {
			case 0:
				intent.setClass(activity, ToolActivityTZ.class);
				activity.startActivity(intent);
				break;
			case 1:
				intent.setClass(activity, ToolActivityXX.class);
				activity.startActivity(intent);
				break;
			case 3:
				intent.setClass(activity, ToolActivityYCQ.class);
				activity.startActivity(intent);
				break;
			case 7:
				intent.setClass(activity, ToolActivityYingyang.class);
				activity.startActivity(intent);
				break;
			case 10:
				intent.setClass(activity, ToolActivityTD.class);
				activity.startActivity(intent);
				break;
			case 11:
				intent.setClass(activity, ToolActivityGS.class);
				activity.startActivity(intent);
				break;
			case 12:
				intent.setClass(activity, KnowledgeActivity.class);
				activity.startActivity(intent);
				break;
			case 13:
				intent.setClass(activity, MoreYJTXActivity.class);
				activity.startActivity(intent);
				break;
			case 14:
				intent.setClass(activity, ToolActivityBaby.class);
				activity.startActivity(intent);
				break;
			case 15:
				intent.setClass(activity, ToolActivityDream.class);
				activity.startActivity(intent);
				break;
			case 16:
				intent.setClass(activity, EatWhatActivity.class);
				activity.startActivity(intent);
				break;
			case 17:
				intent.setClass(activity, ToolActivityBuyCate.class);
				activity.startActivity(intent);
				break;
			}
		}
	}
	/**
	 *  发送信息到网络查找工具 
	 *  
	 */
	class LoadToolsTask extends AsyncTask<String, Void, String> {
		private JSONObject result;
		private LoadingDialog loadingDialog;
		
		@Override
		protected String doInBackground(String... params) {
			return requestFlashData(params);
		}
		
		@Override
		protected void onPostExecute(String request) {
			applyResult(request);
		}
		
		/**
		 *  在WebService执行之前，创建等待新信息的界面
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is kept so that applyResult can close that same dialog.
			loadingDialog = AppUtils.showLoadingDialog(hostActivity);
		}
		
		/**
		 *  请求工具页轮播图数据 
		 */
		protected String requestFlashData(String... params) {
			try {
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addPart("version", new StringBody("306"));
				// Any exception is printed and leaves result as it was, which is null if no
				// earlier run set it.
				result = httpClient.post("GetToolsFlash", multipartEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The return value carries nothing; the reply goes through the result field.
			return null;
		}
		
		/**
		 *  关闭等待界面并显示返回的数据 
		 */
		protected void applyResult(String request) {
			super.onPostExecute(request);
			AppUtils.dismissLoadingDialog(hostActivity, loadingDialog);
			// An empty or missing reply renders nothing, so the grid and carousel keep their
			// previous state. On the first load no adapter is set.
			if (result == null || result.length() == 0) {
			} else {
				renderData(result);
			}
			// Closes the pull header whether or not the reply was rendered.
			listView.stopRefresh();
		}
	}

	/**
	 * Keeps the dot indicator in step with the carousel.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			if (flashArray == null || flashArray.length() == 0) {
				return;
			}
			// Pager positions may grow past the banner count when looping; with 3 banners,
			// position 7 marks dot 1.
			int index = position % flashArray.length();
			indicator.setCurrentPage(index);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	@Override
	public void onRefresh() {
		// Same throttling as refreshData, but it also shows a toast when the network is missing.
		if (AppUtils.isNetworkAvailable(hostActivity)) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastRefreshTime < 5000) {
				listView.stopRefresh();
			} else {
				loadTask = new LoadToolsTask();
				loadTask.execute("");
				lastRefreshTime = System.currentTimeMillis();
				refreshTimeText = AppUtils.formatTime(lastRefreshTime);
				listView.setRefreshTime("" + refreshTimeText);
			}
		} else {
			AppUtils.showToast(hostActivity, "网络连接错误，请打开wifi或数据网络");
			listView.stopRefresh();
		}

	}

	@Override
	public void onLoadMore() {
	}
}
