/*
 * Drives a community home screen with two pull-to-refresh lists that share one slot: a module list
 * (oldListView) topped by two header views holding action rows, a rotating image banner and an
 * add-module button, and a paged topic list (listView). On creation the saved module, banner and
 * topic arrays are read back from UserDataStore so the lists can fill before any request.
 * onRefresh and onLoadMore both run TopicListTask. At page 0 it also fetches the module list and
 * rebuilds modules, banner and topics, while later pages append topics. A broadcast receiver
 * restarts the refresh after posting or login, and on reply success it calls whichever
 * replyCallback a topic row's comment button stored last. onCreateView must bind views before
 * building headers and before initData, which attaches those headers and registers the receiver
 * that onDestroy unregisters.
 */
package cn.jaldator.music.index;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.Rounded.RoundedImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.jaldator.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.jaldator.music.shop.ImagePagerAdapter;
import cn.jaldator.music.BBS.BBSAddModuleActivity;
import cn.jaldator.music.BBS.BBSListContentActivity;
import cn.jaldator.music.BBS.BBSListProductActivity;
import cn.jaldator.music.BBS.BBSOnLineActivity;
import cn.jaldator.music.BBS.BBSPostingActivity;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*****
 * @Package: cn.jaldator.music.index
 * @ClassName: BBSNewIndexFragment
 * @Description: 新版社区 首页版块 ListView是首页话题，oldlListView是首页版块
 *****/
public class BBSNewIndexFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener, XListView.OnXScrollListener {

	/**
	 * Callback holder passed to AddGoodsTask and stored in replyCallback; every call in this class
	 * passes null for the Message.
	 */
	public interface ReplyCallbacks {
		public interface ReplyCallback {
			public void onResult(Message m);
		}
	}

	/**
	 * Bottom-bar buttons; the switch_button branch of onClick turns their clickability on and off
	 * together with the bar's slide animation.
	 */
	Button publishButton;
	Button questionButton;
	Button switchFragmentButton;

	Button switchButton;
	Button selectToTopButton;
	private RelativeLayout bottomButtonsLayout;

	/**
	 * Read only in onResume, where it is subtracted from System.currentTimeMillis() and compared
	 * with 3600.
	 */
	private long lastRefreshTime;
	public XListView listView;
	/**
	 * Set back to true in onCreateView and cleared by initData after the two header views are
	 * added, so each created view gets them once.
	 */
	private boolean firstLoad = true;
	/**
	 * True until initFlashBanner runs; showTopicResult calls initFlashBanner while it is true and
	 * updateFlashBanner once it is false, so the page-change listener is registered once.
	 */
	private boolean bannerInitialized = true;
	/**
	 * Set when the add-module screen is opened; onResume consumes it to start one refresh.
	 */
	private boolean needRefreshOnResume = false;
	private View headerView;
	private View flashHeaderView;

	private LayoutInflater inflater;
	private AutoScrollViewPager flashPager;
	private CirclePage pageIndicator;

	private ImagePagerAdapter pagerAdapter;

	/**
	 * Banner items, cached under "newflashIndex" and rebuilt on each page-0 result.
	 */
	private JSONArray flashes;
	/**
	 * Accumulated topics across loaded pages, cached under "newbbsIndex"; TopicAdapter reads this
	 * array directly.
	 */
	private JSONArray topics;
	/**
	 * Modules shown in oldListView, cached under "bbsIndex"; ModuleAdapter reads this array
	 * directly and onActivityResult can replace it.
	 */
	private JSONArray oldModules;

	/**
	 * Both adapters are built with no items of their own; their getCount and getView read the
	 * fragment's JSON arrays, so notifyDataSetChanged is what makes new data visible.
	 */
	private TopicAdapter  topicAdapter;
	private ModuleAdapter moduleAdapter;

	private ApiClient netClient;
	private UserDataStore dataCache;
	private String cateStr;
	/**
	 * Set by a topic row's comment button and invoked by the receiver on reply success, so only
	 * the most recently tapped row has its reply count raised.
	 */
	private ReplyCallbacks.ReplyCallback replyCallback;

	/**
	 * 0 means a full refresh; onLoadMore raises it before the task runs because doInBackground and
	 * showTopicResult read this field, and showTopicResult lowers it again if the request fails.
	 */
	private int page = 0;
	private int requestedPage = 0;
	/**
	 * onLoadMore refuses when page + 1 exceeds this: from page 199 it loads page 200, and from
	 * page 200 it shows the last-page dialog.
	 */
	private int pageLimit = 200;

	/**
	 * True while the publish, question and switch buttons are collapsed; each tap on switch_button
	 * flips it and runs the matching animations.
	 */
	private boolean topBarShown = true;
	/**
	 * onScroll shows the back-to-top button only while this is true; the bar animations clear it
	 * on expand and set it once the button has slid back in.
	 */
	private boolean topButtonVisible = true;
	private TranslateAnimation slideDownIn;
	private TranslateAnimation slideUpOut;
	private TranslateAnimation slideOutBottom;
	private TranslateAnimation slideInBottom;
	/**
	 * Module list; it starts visible, and the topic list is hidden until the user switches lists.
	 */
	public XListView oldListView;

	/**
	 * Set to true by onRefresh.
	 */
	public boolean refreshing = false;
	private BBSPostingActivityRepyReceiver replyReceiver = new BBSPostingActivityRepyReceiver();
	/*****
	 * @Package: cn.jaldator.music.index
	 * @ClassName: BBSPostingActivityRepyReceiver
	 * @Description: 发帖成功、回复成功及登录的广播接收器
	 *****/
	public class BBSPostingActivityRepyReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the intent action; the three actions match the filter built in
		 * registerReceivers.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (("cn.jaldator.musicbox.BBS.BBSPostingActivity.PublishPostSuccess")
					.equals(intent.getAction())) {
				onRefresh();
				// Jumps to the top right away; the refreshed rows arrive later, when TopicListTask
				// finishes.
				listView.setSelection(0);
			} else if (("cn.jaldator.musicbox.BBS.BBSPostingActivity.replyPostSuccess")
					.equals(intent.getAction())) {
				// replyCallback stays null until a comment button has been tapped, so a reply
				// broadcast before that changes nothing.
				if (replyCallback != null)
					replyCallback.onResult(null);
			} else if (("cn.jaldator.music").equals(intent.getAction())) {
				// Only the values "loginOK" and "login" start a refresh; other values are ignored.
				String msg = intent.getExtras().getString("msg");
				if (msg.equals("loginOK") || msg.equals("login")) {
					onRefresh();
				}
			}
		}
	}
	/**
	 * Static handle to the most recently constructed or re-created fragment; both the constructor
	 * and onCreateView assign it.
	 */
	public static BBSNewIndexFragment instance = null;

	private Activity activity = null;
	/**
	 * Takes MainActivity.instance as its host rather than the attached activity, so every later
	 * use of activity depends on MainActivity having been created first.
	 */
	public BBSNewIndexFragment() {
		instance = this;
		this.activity = MainActivity.instance;
	}

	/**
	 * Order matters: bindViews fills listView and oldListView, which initHeaderViews and initData
	 * use, and initData attaches the headers that initHeaderViews inflates.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		this.activity = MainActivity.instance;
		firstLoad = true;
		bannerInitialized = true;
		View innerView = inflater.inflate(R.layout.bbs_list_activity, container, false);
		bindViews(innerView);
		initHeaderViews();
		initAnimations();
		initData();
		return innerView;
	}

	/**
	 * seg 0 shows the module list and hides both the switch and back-to-top buttons; any other
	 * value shows the topic list and the switch button and leaves the back-to-top button as it
	 * was.
	 */
	public void switchList(int seg) {
		if (seg == 0) {
			listView.setVisibility(View.GONE);
			oldListView.setVisibility(View.VISIBLE);
			switchButton.setVisibility(View.GONE);
			selectToTopButton.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			oldListView.setVisibility(View.GONE);
			switchButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Wires the adapters and the receiver, creates the network and storage helpers, then restores
	 * the three arrays from their cache keys.
	 */
	private void initData() {

		topicAdapter = new TopicAdapter(activity, listView);
		listView.setAdapter(topicAdapter);

		moduleAdapter = new ModuleAdapter(activity, oldListView);
		oldListView.setAdapter(moduleAdapter);

		registerReceivers();

		netClient = new ApiClient(activity);

		dataCache = new UserDataStore(activity);

		String topicsCache = dataCache.getString("newbbsIndex");
		String flashCache = dataCache.getString("newflashIndex");
		String oldModuleCache = dataCache.getString("bbsIndex");

		// A parse failure leaves the field as it was, which is null on a new instance; each
		// adapter's getCount treats null as an empty list.
		if (oldModuleCache != null) {
			try {
				oldModules = new JSONArray(oldModuleCache);
			} catch (JSONException e) {}
		} else {
			oldModules = new JSONArray();
		}

		if (flashCache != null) {
			try {
				flashes = new JSONArray(flashCache);
			} catch (JSONException e) {}
		} else {
			flashes = new JSONArray();
		}

		if (topicsCache != null) {
			try {
				topics = new JSONArray(topicsCache);
			} catch (JSONException e) {}
		} else {
			topics = new JSONArray();
		}

		// firstLoad makes sure the two headers are added to oldListView only once per created
		// view.
		if (firstLoad) {
			firstLoad = false;
			listView.setHeaderDividersEnabled(false);
			oldListView.setHeaderDividersEnabled(false);
			oldListView.addHeaderView(headerView, null, true);
			oldListView.addHeaderView(flashHeaderView, null, true);
		}

		// The banner is built from the cache only when it holds at least one item; otherwise the
		// first page-0 result sets it up.
		if (flashes != null && flashes.length() > 0) {
			initFlashBanner();
		}
	}

	/**
	 * Inflates the header with the posting row, the online row, the pager and its indicator, plus
	 * the second header with the add-module button, and routes their clicks to onClick.
	 */
	private void initHeaderViews() {
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView      = inflater.inflate(R.layout.bbs_new_index_fragment_view, null);
		flashHeaderView = inflater.inflate(R.layout.flash_view, null);
		RelativeLayout postLayout = (RelativeLayout) headerView.findViewById(R.id.rl_posttiezi);
		RelativeLayout onlineLayout = (RelativeLayout) headerView.findViewById(R.id.rl_activonline);
		TextView addButtonView = (TextView) flashHeaderView.findViewById(R.id.add_bankuai);
		postLayout.setOnClickListener(this);
		onlineLayout.setOnClickListener(this);
		addButtonView.setOnClickListener(this);
		flashPager = (AutoScrollViewPager) headerView.findViewById(R.id.index_viewpager);
		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		// The banner height is three eighths of the screen width, so a 720 px wide display gives
		// 720 * 3 / 8 = 270 px.
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, screenWidth * 3 / 8);
		flashPager.setLayoutParams(mParams);
		pageIndicator = (CirclePage) headerView.findViewById(R.id.indicator);
		listView.setVisibility(View.GONE);
		oldListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Both lists report pull-to-refresh to this fragment, so one onRefresh serves both. Only the
	 * topic list can pull to load more, and only it sends scroll events, which drive the
	 * back-to-top button.
	 */
	private void bindViews(View root) {
		bottomButtonsLayout = (RelativeLayout)root.findViewById(R.id.relativelayout_bt);
		listView            = (XListView)root.findViewById(R.id.listView);
		oldListView         = (XListView)root.findViewById(R.id.old_listView);
		publishButton       = (Button)root.findViewById(R.id.button_publish);
		questionButton      = (Button)root.findViewById(R.id.button_question);
		switchFragmentButton = (Button)root.findViewById(R.id.bt_switch_fragment);
		switchButton        = (Button)root.findViewById(R.id.switch_button);
		selectToTopButton   = (Button)root.findViewById(R.id.select_totop_button);

		selectToTopButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		publishButton.setOnClickListener(this);
		questionButton.setOnClickListener(this);
		switchFragmentButton.setOnClickListener(this);

		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		oldListView.setPullLoadEnable(false);
		oldListView.setXListViewListener(this);

		listView.setHeaderDividersEnabled(false);
		oldListView.setHeaderDividersEnabled(false);

		listView.setOnScrollListener(this);

		oldListView.setOnItemClickListener(this);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Offsets are fractions of the animated view's own height on the Y axis: the bar moves between
	 * one height below and its place, and the back-to-top button moves between 1.5 heights below
	 * and its place, each over 500 ms.
	 */
	private void initAnimations() {

		slideDownIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF,0
		);
		slideDownIn.setDuration(500);
		// fillAfter keeps the bar at the end position; after slideUpOut it stays pushed down out
		// of view while still VISIBLE.
		slideDownIn.setFillAfter(true);

		slideUpOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,1
		);
		slideUpOut.setDuration(500);
		slideUpOut.setFillAfter(true);

		slideOutBottom = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,1.5f
		);
		// These two have no fillAfter; listeners set in onClick change the button's visibility
		// when they end.
		slideOutBottom.setDuration(500);

		slideInBottom = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,1.5f,
				Animation.RELATIVE_TO_SELF,0
		);
		slideInBottom.setDuration(500);
	}

	/**
	 * Resets to page 0 and turns pull-to-load back on, which showTopicResult turns off after an
	 * empty page. The page-0 task then refetches the modules as well as the topics.
	 */
	@Override
	public void onRefresh() {
		refreshing = true;
		page = 0;
		listView.setPullLoadEnable(true);
		if (AppUtils.isNetworkAvailable(activity)) {
			new TopicListTask().execute("");
		} else {
			AppUtils.showToast(activity, "网络连接错误，请打开wifi或数据网络");
			listView.stopRefresh();
			// Without a network both lists' refresh indicators are stopped here, since no task
			// will stop them.
			oldListView.stopRefresh();
		}
	}

	/**
	 * Asks for the next page, for example page 3 becomes 4 before the task starts; on failure
	 * showTopicResult puts it back to 3.
	 */
	@Override
	public void onLoadMore() {
		if ((page + 1) > pageLimit) {
			new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
			.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
			listView.stopLoadMore();

		} else{                     //判断网络的状态是否可用
			if (AppUtils.isNetworkAvailable(activity)) {
				page+=1;
				requestedPage = page;
				new TopicListTask().execute("");
			} else {
				AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
				listView.stopLoadMore();
			}
		}
	}

	/**
	 * Builds a cycling banner that auto-scrolls every 5000 ms from the flashes field, sets the
	 * indicator's dot count and registers the page-change listener that keeps the dot in step.
	 */
	public void initFlashBanner() {
	    bannerInitialized = false;
	    pagerAdapter = new ImagePagerAdapter(activity, true , flashes);
		flashPager.setAdapter(pagerAdapter);
		pageIndicator.setCount(flashes.length());
		flashPager.setCycle(true);
		flashPager.setInterval(5000);
		flashPager.startAutoScroll();
		flashPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Rebuilds the adapter from the flashes field, which showTopicResult has just refilled, and
	 * restarts auto-scroll; the listener added by initFlashBanner stays attached.
	 */
	private void updateFlashBanner(JSONArray flashData){
	    pagerAdapter = new ImagePagerAdapter(activity,true,flashes);
	    flashPager.setAdapter(pagerAdapter);
		pageIndicator.setCount(flashes.length());
		flashPager.setCycle(true);
		flashPager.setInterval(5000);
		flashPager.startAutoScroll();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Swaps which of the two lists is visible and shows a loading dialog that a main-thread
		// Handler dismisses after 500 ms.
		case R.id.bt_switch_fragment:
			final LoadingDialog dialog = AppUtils.showLoadingDialog(activity);
			if (listView.getVisibility() == View.VISIBLE) {
				listView.setVisibility(View.GONE);
				oldListView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				oldListView.setVisibility(View.GONE);
			}
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
						AppUtils.dismissLoadingDialog(activity, dialog);
				}
			} , 500);

			break;
		case R.id.rl_posttiezi:
			// Logged-in users go straight to the posting screen; others go to login with the
			// posting screen's class name as the "activity" extra.
			Intent intent = new Intent();
			if(AppUtils.isLoggedIn(activity)){
				intent.putExtra("is_form_bbs_publish_bt", true);
				intent.setClass(activity, BBSPostingActivity.class);
			}else{
				intent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
				intent.setClass(activity, UserLoginActivity.class);
			}
			activity.startActivity(intent);
			break;
		case R.id.rl_activonline:
			startActivity(new Intent(activity, BBSOnLineActivity.class));
			break;
		case R.id.button_publish:
			// Same routing as the posting row, adding an empty title and cateStr to the extras.
			Intent publishIntent = new Intent();
			publishIntent.putExtra("title", "");
			publishIntent.putExtra("cateStr", cateStr);
			publishIntent.putExtra("is_form_bbs_publish_bt", true);
			if(AppUtils.isLoggedIn(activity)){
				publishIntent.setClass(activity, BBSPostingActivity.class);
			}else{
				publishIntent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
				publishIntent.setClass(activity, UserLoginActivity.class);
			}
			activity.startActivity(publishIntent);
			break;
		case R.id.button_question:
			Intent questionIntent = new Intent();
			questionIntent.putExtra("title", "");
			questionIntent.putExtra("is_form_bbs_publish_bt", true);
			// Sends f_help "1" with no cateStr; otherwise it routes like the publish button.
			questionIntent.putExtra("f_help", "1");
			if(AppUtils.isLoggedIn(activity)){
				questionIntent.setClass(activity, BBSPostingActivity.class);
			}else{
				questionIntent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
				questionIntent.setClass(activity, UserLoginActivity.class);
			}

			activity.startActivity(questionIntent);
			break;

		// 选项栏的开启关闭按钮
		case R.id.switch_button:
			// Expanding makes the buttons clickable, slides the bar in and slides the back-to-top
			// button out, hiding it when the animation ends. Collapsing does the reverse and shows
			// that button again once it has slid back. Each tap replaces the animation listener
			// that the previous tap set.
			if (topBarShown) {
				publishButton.setClickable(true);
				questionButton.setClickable(true);
				switchFragmentButton.setClickable(true);
				if (bottomButtonsLayout != null) {
				    bottomButtonsLayout.setVisibility(View.VISIBLE);
					bottomButtonsLayout.startAnimation(slideDownIn);
				}
				topBarShown = false;
				switchButton.setBackgroundResource(R.drawable.bbs_switch_button_close);
				slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {selectToTopButton.setVisibility(View.GONE);}
				});
				selectToTopButton.startAnimation(slideOutBottom);
				// Cleared at once so onScroll cannot bring the button back during or after the
				// slide-out.
				topButtonVisible = false;
			} else {
				publishButton.setClickable(false);
				questionButton.setClickable(false);
				switchFragmentButton.setClickable(false);
				if (bottomButtonsLayout != null) {
					bottomButtonsLayout.startAnimation(slideUpOut);
				}
				slideInBottom.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						selectToTopButton.setVisibility(View.VISIBLE);
						topButtonVisible = true;}
				});
				selectToTopButton.startAnimation(slideInBottom);
				topBarShown = true;
				switchButton.setBackgroundResource(R.drawable.bbs_switch_button);
			}
			break;

		case R.id.select_totop_button:
			// Scrolls the topic list, not the module list, to its first row.
			listView.setSelection(0);
			break;

		// 点击添加版块
		case R.id.add_bankuai:
			Intent addModuleIntent = new Intent(activity, BBSAddModuleActivity.class);
			needRefreshOnResume = true;
			// Request code 200 is the value onActivityResult checks before reloading the saved
			// modules.
			startActivityForResult(addModuleIntent, 200);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses id rather than position: with header views the list's wrapping adapter reports id -1
	 * for header and footer rows and otherwise the data index that ArrayAdapter returns as its id,
	 * so id can index the JSON arrays directly.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.listView:
			if (AppUtils.isNetworkAvailable(activity)) {
				// The topic list has no id check, so it assumes the tapped row is a data row.
				JSONObject topic = topics.optJSONObject((int) id);
				Intent intent = new Intent();
				intent.putExtra("f_user_id", topic.optString("f_user_id"));
				// aid is f_id read as an int and turned into text, while eid and cid take f_id as
				// a string.
				intent.putExtra("aid", topic.optInt("f_id") + "");
				if (cateStr != null && cateStr.length() != 0) {
					AppUtils.log(cateStr);
					intent.putExtra("cateStr", cateStr);
				}
				intent.putExtra("eid", topic.optString("f_id"));
				intent.putExtra("cid", topic.optString("f_id"));
				intent.setClass(activity, BBSWebInfoActivity.class);
				activity.startActivity(intent);
			} else {
				AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
			}
			break;
		case R.id.old_listView:
			// Skips header and footer rows, which report id -1.
			if (id >= 0) {
				JSONObject item = oldModules.optJSONObject((int) id);
				Intent intent;
				// Only a module whose f_sp is "tefufen" and whose istop is 1 opens the product
				// list; all others open the content list.
				if(item.optString("f_sp").equals("tefufen")&&item.optInt("istop")==1){
					intent = new Intent(activity, BBSListProductActivity.class);
				}else{
					intent = new Intent(activity, BBSListContentActivity.class);
				}
				intent.putExtra("istop", item.optInt("istop"));
				// Modules with istop 1 pass their own f_id as cid; the others pass f_parent_id.
				if (item.optInt("istop") == 1) {
					intent.putExtra("cid", item.optString("f_id"));
				} else {
					intent.putExtra("cid", item.optString("f_parent_id"));
				}
				intent.putExtra("eid", item.optString("f_id"));
				startActivity(intent);
			}
			break;
		default:
			break;
		}
		

	}

	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**
	 * At the first row the back-to-top button is hidden. Further down it is shown only while
	 * topButtonVisible is true, so a collapsed bar keeps it hidden.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem == 0) {
			selectToTopButton.setVisibility(View.GONE);
		} else {
			if (topButtonVisible)
				selectToTopButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onXScrolling(View view) {}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);
		// Restarts the banner scrolling that onPause stopped.
		flashPager.startAutoScroll();
		// A refresh runs only when both conditions hold: the add-module screen was opened, and the
		// current time in milliseconds minus lastRefreshTime exceeds 3600.
		if (((System.currentTimeMillis() - lastRefreshTime) > 3600) && needRefreshOnResume) {
			onRefresh();
			needRefreshOnResume = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 200 is the request code used for the add-module screen; the list is reloaded from
		// "pLikeModule" in the application's pref store. If parsing fails oldModules stays null,
		// so the module list shows nothing.
		if (requestCode == 200) {
			//重新读取保存的版块 重新显示所有版块
			oldModules = null;
			UserDataStore ps = MusicApplication.getInstance().getPrefStore(activity);
			String supplementsJsonString = ps.getString("pLikeModule");
			 try {
				oldModules = new JSONArray(supplementsJsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
		// Stops the banner while hidden; onResume starts it again.
		flashPager.stopAutoScroll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from unregistering is swallowed; unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered.
			activity.unregisterReceiver(replyReceiver);
		} catch (Exception e) {};
	}

	/**
	 * One load cycle: shows a loading dialog, posts the requests on a background thread and
	 * applies the results on the UI thread in showTopicResult.
	 */
	private class TopicListTask extends AsyncTask<String, Void, String> {

		/**
		 * Each response stays null when its request throws; moduleResponse also stays null when
		 * page is not 0, and showTopicResult reads module data only on page 0.
		 */
		JSONObject topicResponse;
		JSONObject moduleResponse;
		/**
		 * Each request asks for 30 topics and sends the current page number unchanged, for example
		 * page 2 with limit 30.
		 */
		private int pageSize = 30;
		private LoadingDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... arg) {

			try {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// Logged-out users, and logged-in users with a missing or empty stored uid, are
				// sent as "0".
				String uid = "0";
				if(AppUtils.isLoggedIn(activity)){
					uid = dataCache.getString("uid");
				}
				if (uid == null || uid.length() < 1) {
					uid = "0";
				}
				reqEntity.addPart("userid", new StringBody(uid));
				reqEntity.addPart("page", new StringBody("" + page));
				reqEntity.addPart("limit", new StringBody("" + pageSize));
				topicResponse = netClient.post("GetTWTopicList", reqEntity);
				// The module request is added only for page 0, judged by the page value read at
				// this moment.
				if (page == 0) {
					reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					reqEntity.addPart("userid", new StringBody(uid));
					moduleResponse = netClient.post("MusicGetDisplayList", reqEntity);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			showTopicResult(result);
		}

		/**
		 * Stops every loading indicator on both lists before looking at the data, so none keeps
		 * spinning on an early return.
		 */
		protected void showTopicResult(String result) {
			AppUtils.dismissLoadingDialog(activity, progressDialog);
			oldListView.stopRefresh();
			oldListView.stopLoadMore();
			listView.stopRefresh();
			listView.stopLoadMore();
			if (page == 0) {
				// The banner data is cleared before the null check, so an early return leaves
				// flashes empty.
				flashes = new JSONArray();
				// When the module request produced nothing, a toast shows, the method ends here and
				// the lists are left as they were.
				if (moduleResponse == null) {
					AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
					return;
				}

				// "module" is the server's default module list and "hidemodule" the modules hidden
				// by default.
				JSONArray modules = moduleResponse.optJSONArray("module");
				JSONArray hideModule = moduleResponse.optJSONArray("hidemodule");
				String supplementsJsonString = dataCache.getString("pLikeModule");
				JSONArray likedModules = null;
				try {
					likedModules = new JSONArray(supplementsJsonString);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String pLikeString = dataCache.getString("pLikeModule");
				//supplements 用户曾经隐藏或关注的版块
				if (!pLikeString.equals("none")) {
					oldModules  = new JSONArray();
					oldModules  = mergeModules(modules, hideModule, likedModules);
				}else {
				
					oldModules = new JSONArray();
					for (int i = 0; i < modules.length(); i++) {
						try {
							oldModules.put(modules.get(i));
						} catch (JSONException e) {
							e.printStackTrace();		
						}
					}
				}

				// Saves the merged list for the next start and keeps the raw default and hidden
				// lists under their own keys.
				dataCache.putString(oldModules.toString(), "bbsIndex");
				dataCache.putString(modules.toString(), "defaultmodule");
				dataCache.putString(hideModule.toString(), "hidemodule");
				// Page 0 starts the topic list over; later pages only append below.
				topics = new JSONArray();

				JSONArray newFlashes = topicResponse.optJSONArray("flash");
				
				for (int i = 0; i < newFlashes.length(); i++) {
					try {
						flashes.put(newFlashes.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				dataCache.putString(flashes.toString(), "newflashIndex");

				// An empty banner hides the pager instead of leaving an empty slot.
				if (flashes == null || flashes.length() == 0) {
					flashPager.setVisibility(View.GONE);
				} else {
				flashPager.setVisibility(View.VISIBLE);
				    if(bannerInitialized){
				        initFlashBanner();
				    }else{
				        updateFlashBanner(flashes);
				    }
				}
				listView.setRefreshTime(AppUtils.formatRefreshTime(0L));
			}

			// A topic response, empty or not, refreshes both adapters. An empty page shows the
			// last-page dialog and turns off pull-to-load until the next onRefresh turns it on.
			if (topicResponse != null) {
				JSONArray newTopics = topicResponse.optJSONArray("topic");
				if (newTopics == null || newTopics.length() == 0) {
					new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
					listView.stopLoadMore();
					listView.setPullLoadEnable(false);
				} else {
					for (int i = 0; i < newTopics.length(); i++) {
						try {
							topics.put(newTopics.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The whole accumulated list is cached, not just the new page.
					dataCache.putString(topics.toString(), "newbbsIndex");
				}

				topicAdapter.notifyDataSetChanged();
				moduleAdapter.notifyDataSetChanged();
			} else if (page > 0) {
				page -= 1;
				AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
			}
		}
	}

	/**
	 * Maps the cycling pager's position onto the indicator: with 5 flashes, position 7 lights dot
	 * 7 % 5 = 2. With no flashes it stays on dot 0.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageSelected(int position) {
			if (flashes.length() == 0){
				pageIndicator.setCurrentPage(0);
			}else{
				int selectItem = position % flashes.length();
				pageIndicator.setCurrentPage(selectItem);
			}
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		public void onPageScrollStateChanged(int arg0) {}
	}

	// 取出隐藏版块中用户已保存的那些，再与默认版块合并并保存
	private JSONArray mergeModules(JSONArray modules, JSONArray hideModule, JSONArray likedModules) {
		// For each hidden module, the inner loop looks for a saved module with the same f_id and
		// breaks on the first match, so each hidden module is added at most once; k is its index
		// in the result. Hidden [A, B, C] and saved [B, X] give [B].
		JSONArray likedHiddenModules= new JSONArray();
		int k =0;
		for (int i = 0; i < hideModule.length(); i++) {	
			for (int j = 0; j < likedModules.length(); j++) {
				if(hideModule.optJSONObject(i).optString("f_id").equals(likedModules.optJSONObject(j).optString("f_id"))){
					try {
						likedHiddenModules.put(k, hideModule.optJSONObject(i));
						k++;
						break;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	
			}
		}
		JSONArray mergedModules= new JSONArray();
		// The kept hidden modules are joined onto the defaults, saved back as "pLikeModule" and
		// returned to showTopicResult, which also stores them as "bbsIndex".
		mergedModules = AppUtils.mergeJsonArrays(modules, likedHiddenModules);
		UserDataStore dataCache = new UserDataStore(activity);
		dataCache.putString(mergedModules.toString(), "pLikeModule");
		return mergedModules;
	}
	/*****
	 * @Package: cn.jaldator.music.index
	 * @ClassName: AddGoodsTask
	 * @Description: 话题点赞或取消点赞的网络请求
	 *****/
	private class AddGoodsTask extends AsyncTask<String, Void, String> {

		/**
		 * Stays null when the request throws; showGoodsResult then does nothing.
		 */
		JSONObject goodsResponse;
		private String topicId;
		private String action;
		ReplyCallbacks.ReplyCallback callback;

		@Override
		protected void onPreExecute() {}

		/**
		 * action is "add" or "delete" as chosen by the like button in TopicAdapter.
		 */
		public AddGoodsTask(String topicId, String action, ReplyCallbacks.ReplyCallback callback) {
			this.topicId  = topicId;
			this.action   = action;
			this.callback = callback;
		}
		@Override
		protected String doInBackground(String... arg) {

			try {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// The session values come from the cache as they are and are sent with the topic
				// id and the action.
				String uid = dataCache.getString("uid");
				String sid = dataCache.getString("sid");
				String code = dataCache.getString("code");
				String btime = dataCache.getString("btime");
				reqEntity.addPart("sid", new StringBody(sid));
				reqEntity.addPart("code", new StringBody(code));
				reqEntity.addPart("btime", new StringBody(btime));
				reqEntity.addPart("userid", new StringBody(uid));
				reqEntity.addPart("topicid", new StringBody(topicId));
				reqEntity.addPart("act", new StringBody(action));
				goodsResponse = netClient.post("TopicAddGoods", reqEntity);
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
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			showGoodsResult(result);
		}

		/**
		 * error 0 runs the callback, which flips the row's like state locally; error 1 shows the
		 * server's msg; other values are not acted on.
		 */
		protected void showGoodsResult(String result) {
			if (goodsResponse != null) {
				int status = goodsResponse.optInt("error");
				if (status == 0 && callback != null)
					callback.onResult(null);
				String msg = goodsResponse.optString("msg");
				if (status == 1) {
					AppUtils.showToast(activity, msg);
				}
			}
		}
	}
	/*****
	 * @Package: cn.jaldator.music.index
	 * @ClassName: ShareInfoTask
	 * @Description: 获取话题分享信息的网络请求
	 *****/
	private class ShareInfoTask extends AsyncTask<String, Void, String> {

		/**
		 * Stays null when the request throws, which showShareResult reports with a toast.
		 */
		JSONObject shareInfo;
		private String shareId;
		private LoadingDialog progressDialog;
		public ShareInfoTask(String shareId) {
			this.shareId = shareId;
		}
		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.showLoadingDialog(activity);
		}
		@Override
		protected String doInBackground(String... arg) {
			// Saves the share source and topic id in the pref store before the request runs.
			UserDataStore ps = MusicApplication.getInstance().getPrefStore(activity);
			ps.putString("T", "sharefrom");
			ps.putString(shareId, "shareid");
			try {
				// The source and the id travel in the action string as query parameters instead of
				// in a multipart body.
				shareInfo = netClient.post("GetShareInfo&from=T&id=" + shareId);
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
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(String result) {
			showShareResult(result);
		}

		protected void showShareResult(String result) {
			AppUtils.dismissLoadingDialog(activity, progressDialog);
			if (shareInfo == null){
				AppUtils.showToast(activity, "分享失败，您的网络状态似乎不太好");
				return;
			}
			// error 0 opens the share dialog with title, content, url and picurl from "info";
			// otherwise the server's msg is shown.
			if (shareInfo.optInt("error") == 0) {
				JSONObject info = shareInfo.optJSONObject("info");
				AppUtils.showShareDialog(activity, info.optString("title"),
						info.optString("content"), info.optString("url"),
						info.optString("picurl"));
			} else {
				AppUtils.showToast(activity, shareInfo.optString("msg"));
			}
		}
	}
	/*****
	 * @Package: cn.jaldator.music.index
	 * @ClassName: TopicAdapter
	 * @Description: 社区 首页分页列表 适配器
	 *****/
	public class TopicAdapter extends ArrayAdapter<Object> {

		/**
		 * Inflates a fresh row on every getView call without reusing convertView, so every
		 * visibility starts from the layout's defaults.
		 */
		private final Activity hostActivity;

		public TopicAdapter(Activity context, ListView listView) {
			super(context, 0);
			this.hostActivity = context;
		}
		
		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {
			LayoutInflater inflater =(LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View root = inflater.inflate(R.layout.bbs_new_list_item, null);
			RoundedImageView imageView  = (RoundedImageView) root.findViewById(R.id.iv_community_item_pic);
			TextView userName           = (TextView)root.findViewById(R.id.tv_community_name);
			TextView timeText           = (TextView)root.findViewById(R.id.tv_community_time);
			TextView news_num_textView  = (TextView)root.findViewById(R.id.tv_community_guanzhu_num);
			TextView contentTitle_Text  = (TextView)root.findViewById(R.id.tv_community_title);
			TextView contentText        = (TextView)root.findViewById(R.id.tv_community_content);
			TextView likeText           = (TextView)root.findViewById(R.id.tv_community_like);
			TextView comentText         = (TextView)root.findViewById(R.id.tv_community_comment);
			TextView shareText          = (TextView)root.findViewById(R.id.share);
			LinearLayout iv_linear      = (LinearLayout) root.findViewById(R.id.iv_linear);
			LinearLayout line_mid       = (LinearLayout) root.findViewById(R.id.line_mid);
			LinearLayout line_small     = (LinearLayout) root.findViewById(R.id.line_small);
			ImageView bigImg            = (ImageView) root.findViewById(R.id.iv_big);
			ImageView twoonImv          = (ImageView) root.findViewById(R.id.iv_mid_one);
			ImageView twotwoImv         = (ImageView) root.findViewById(R.id.iv_mid_two);
			ImageView threeoneImv       = (ImageView) root.findViewById(R.id.iv_small_one);
			ImageView threetwoImv       = (ImageView) root.findViewById(R.id.iv_small_two);
			ImageView threethreeImv     = (ImageView) root.findViewById(R.id.iv_small_three);
			LinearLayout dianzanLayout  = (LinearLayout) root.findViewById(R.id.linearlayout_dianzan);
			LinearLayout commentLayout  = (LinearLayout) root.findViewById(R.id.linear_community_comment);
			LinearLayout shareLayout    = (LinearLayout) root.findViewById(R.id.linear_share);

			LinearLayout linearlayoutAd = (LinearLayout) root.findViewById(R.id.linearlayout_ad);
			ImageView dianzanImageView  = (ImageView) root.findViewById(R.id.iv_dianzan);
			ImageView iv_communityAD    = (ImageView) root.findViewById(R.id.bbs_item_adImg);
			
			// position indexes topics directly; the list's wrapping adapter has already removed
			// the header offset.
			final JSONObject topic = topics.optJSONObject(position);	//话题
			try {
				// getJSONObject throws when "adment" is missing; the catch then leaves the ad
				// views as the layout defines them.
				final JSONObject adobj = topic.getJSONObject("adment");	//广告
				if (adobj != null && adobj.length() != 0) {//判断广告是否存在
					String img = adobj.optString("f_picurl");
					if (img != null && img.length() > 0 && !img.equals("")) {
						linearlayoutAd.setVisibility(View.VISIBLE);
						iv_communityAD.setVisibility(View.VISIBLE);
						AppUtils.loadImage(adobj.optString("f_picurl"), iv_communityAD, null, 9);
						iv_communityAD.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
						AppUtils.openTarget(activity, adobj.optString("f_from"), 
									adobj.optString("f_art_id"), adobj);
							}
						});
					} else {
						linearlayoutAd.setVisibility(View.GONE);
						iv_communityAD.setVisibility(View.GONE);
					}
				} else {
					linearlayoutAd.setVisibility(View.GONE);
					iv_communityAD.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Numeric f_id turned into text, used for sharing, commenting and liking this row.
			final String itemId = topic.optInt("f_id") + "";
			shareLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AppUtils.isNetworkAvailable(activity)){
						new ShareInfoTask(itemId).execute("");
					}else{
						AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
						}

				}
			});
			// The callback is stored on the fragment even when the user is sent to login, and it
			// captures this row's position, so a later reply broadcast counts toward this row.
			commentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (AppUtils.isNetworkAvailable(activity)) {
						Intent intent = new Intent();
						intent.putExtra("aid", itemId);
						intent.putExtra("title", topic.optString("f_title"));
						if(AppUtils.isLoggedIn(activity)){
							intent.setClass(activity, BBSPostingActivity.class);
						}else{
							intent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
							intent.setClass(activity, UserLoginActivity.class);
						}
						activity.startActivity(intent);
						replyCallback = new ReplyCallbacks.ReplyCallback() {
							@Override
							public void onResult(Message m) {
								try {
									int commintNum;
									// Raises f_reviews by one, for example "12" becomes "13", and
									// redraws the list; a non-numeric value throws
									// NumberFormatException, which this catch does not handle.
									commintNum = Integer.parseInt(topics.optJSONObject(position).getString("f_reviews"));
									topics.optJSONObject(position).put("f_reviews", (commintNum + 1) + "");
									notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};
					} else {
						AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
					}
				}
			});
			userName.setText(topic.optString("f_uname"));
			contentText.setText("" + topic.optString("f_content"));
			news_num_textView.setText(" " + topic.optString("f_views"));
			likeText.setText("  " + topic.optString("f_likes"));
			// "0" means not yet liked and shows the plain icon; any other value shows the red
			// icon.
			if (topic.optString("f_is_goods").equals("0")) {
				dianzanImageView.setImageDrawable(getResources().getDrawable(R.drawable.bbs_item_dianzan));
			} else {
				dianzanImageView.setImageDrawable(getResources().getDrawable(R.drawable.bbs_item_dianjian_red));
			}
			dianzanLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(AppUtils.isNetworkAvailable(activity)){
					// A row already liked ("1") sends "delete"; any other state sends "add".
					String act = topic.optString("f_is_goods").equals("1") ? "delete" : "add";
					if(AppUtils.isLoggedIn(activity)){
						new AddGoodsTask(itemId, act, new ReplyCallbacks.ReplyCallback() {
							@Override
							public void onResult(Message m) {

								try {
									// On success the like state flips and the count follows: not
									// liked with 5 likes becomes liked with 6, and liked with 6
									// becomes not liked with 5.
									int	likeCount = Integer.parseInt(topics.optJSONObject(position).getString("f_likes"));
									if (topics.optJSONObject(position).getString("f_is_goods").equals("0")) {
										likeCount += 1;
										topics.optJSONObject(position).put("f_is_goods", "1");
									} else {
										topics.optJSONObject(position).put("f_is_goods", "0");
										likeCount -= 1;
									}
									topics.optJSONObject(position).put("f_likes", likeCount + "");
									notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}).execute("");
					}else{
						// Logged-out users see a toast and are taken to login without any request.
						Toast.makeText(activity, "亲，您还未登陆，请先登录哦~", Toast.LENGTH_SHORT).show();;
						AppUtils.openActivity(activity, UserLoginActivity.class);
						}
					}else{
						AppUtils.showToast(activity, "网络状态异常,请稍后重试！");
					}
				}
			});
			comentText.setText("  " + topic.optString("f_reviews"));
			// Sets the view count again, with two leading spaces replacing the single space set
			// above.
			news_num_textView.setText("  " + topic.optString("f_views"));
			final String imageUrl = topic.optString("f_avatar");
			timeText.setText("" + AppUtils.formatTime(topic.optString("f_timefield")));

			// 判断图片的数量。如果数量大于0张，则设置标签显示
			JSONArray imgArray = topic.optJSONArray("f_images");
			// One image fills the large slot, two fill the half-width pair, and three or more fill
			// three small slots with the rest dropped; rows with no images keep the layout's
			// visibility.
			if (imgArray != null && imgArray.length() > 0) {
				iv_linear.setVisibility(View.VISIBLE);
				// 如果有一张图片，则只显示大图标签
				if (imgArray.length() == 1) {
					AppUtils.loadImage(imgArray.optString(0), bigImg, null, 0);
					bigImg.setVisibility(View.VISIBLE);
				}
				// 如果有两张图片则显示中间长宽的每张一半
				if (imgArray.length() == 2) {
					AppUtils.loadImage(imgArray.optString(0), twoonImv, null, 0);
					AppUtils.loadImage(imgArray.optString(1), twotwoImv, null, 0);
					line_mid.setVisibility(View.VISIBLE);
				}
				// 如果三张以上，三张图片显示，其他的抛弃
				if (imgArray.length() >= 3) {
					AppUtils.loadImage(imgArray.optString(0), threeoneImv, null, 0);
					AppUtils.loadImage(imgArray.optString(1), threetwoImv, null, 0);
					AppUtils.loadImage(imgArray.optString(2), threethreeImv, null, 0);
					line_small.setVisibility(View.VISIBLE);
				}
			}

			// optString returns an empty string for a missing key, so a missing or empty title
			// hides the title view.
			if((topic.optString("f_title")!=null)&&(topic.optString("f_title").length() >0)){//判断标题是否为空
				contentTitle_Text.setText(""+topic.optString("f_title"));
			}else{
				contentTitle_Text.setVisibility(View.GONE);
			}
			
			UserDataStore dataCache = new UserDataStore(activity);
			// With isWifi set to 1 on a mobile network, or with no avatar URL, the placeholder is
			// shown. Otherwise a drawable named "bbs_" plus f_id is tried before a network load.
			int isWifi = dataCache.getInt("isWifi");
			if(isWifi == 1 && AppUtils.getNetworkType(activity).equals("mobile")){
				imageView.setImageResource(R.drawable.no_pic);
			}else if (imageUrl.length() == 0) {
				imageView.setImageResource(R.drawable.no_pic);
			} else {
				Drawable cachedDrawable = AppUtils.getDrawableByName(activity,"bbs_" + topic.optString("f_id"));
				if (cachedDrawable != null) {
					imageView.setImageDrawable(cachedDrawable);
				} else {
					AppUtils.loadImage(imageUrl, imageView, null, 0);
				}
			}
			return root;
		}

		@Override
		public int getCount() {
			return topics == null ? 0 : topics.length();
		}
	}
	/**
	 * Holds the row's views in the row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ModuleViewHolder {
		RoundedImageView picture;
		TextView peopleNum;
		TextView newsNum;
		TextView todayNewsNum;
		TextView title;
		TextView contentText;
	}
	/*****
	 * @Package: cn.jaldator.music.index
	 * @ClassName: ModuleAdapter
	 * @Description: 社区 首页版块列表 适配器
	 *****/
	public class ModuleAdapter extends ArrayAdapter<Object> {

		/**
		 * Unlike TopicAdapter it reuses convertView through ModuleViewHolder; each row reads
		 * oldModules at the given position.
		 */
		private final Activity hostActivity;

		public ModuleAdapter(Activity activity, ListView listView) {
			super(activity, 0);
			this.hostActivity = activity;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ModuleViewHolder viewholder ;
			if(convertView==null){
				viewholder=	new ModuleViewHolder();
			LayoutInflater inflater =(LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.bbs_list_item, null);
			
			viewholder.picture = (RoundedImageView)convertView.findViewById(R.id.iv_community_item_pic);
			viewholder.title = (TextView) convertView.findViewById(R.id.tv_community_name);
			viewholder.peopleNum       = (TextView) convertView.findViewById(R.id.tv_community_people_num);
			viewholder.newsNum         = (TextView) convertView.findViewById(R.id.tv_community_news_num);
			viewholder.contentText     = (TextView) convertView.findViewById(R.id.tv_community_news_content);
			viewholder.todayNewsNum    = (TextView) convertView.findViewById(R.id.tv_community_todaynews_num);
			convertView.setTag(viewholder);
		   }else{
				viewholder = (ModuleViewHolder) convertView.getTag();
			}
			JSONObject item = oldModules.optJSONObject(position);
			// The row title comes from f_description, and the rule text shows under it.
			viewholder.title.setText(item.optString("f_description"));
			viewholder.peopleNum.setText("  " + item.optString("f_threads"));
			viewholder.newsNum.setText("  " + item.optString("f_reviews"));
			viewholder.contentText.setText(" " + item.optString("f_rule"));
			viewholder.todayNewsNum.setText("今日 : " + item.optString("f_todayreviews"));
			
			String imageUrl = item.optString("f_picurl");
			// Radius 3 is set on every bind, since a recycled row may be reached from either path
			// above.
			viewholder.picture.setCornerRadius(3);
			
			UserDataStore dataCache = new UserDataStore(activity);
			int isWifi = dataCache.getInt("isWifi");
			// The picture loads only when the wifi-only setting allows it on the current network
			// and a URL is present. Otherwise the placeholder is shown.
			if((isWifi != 1 || !AppUtils.getNetworkType(activity).equals("mobile")) && imageUrl.length() != 0){
				// A drawable named "bbs_" plus f_id takes the place of the network image when one
				// exists.
				Drawable cachedDrawable = AppUtils.getDrawableByName(activity,"bbs_" + item.optString("f_id"));
				if (cachedDrawable != null) {
					viewholder.picture.setImageDrawable(cachedDrawable);
				} else {
					AppUtils.loadImage(imageUrl, viewholder.picture, null, 0);
				}
			} else {
				viewholder.picture.setImageResource(R.drawable.no_pic);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Null, as left by a failed parse in onActivityResult or initData, counts as an empty
			// list.
			return oldModules == null ? 0 : oldModules.length();
		}
	

	}
	/*****
	 * @Package: cn.jaldator.music.index
	 * @Description: 注册广播接收器
	 *****/
	private void registerReceivers() {
		// Registered on the host activity for the three actions onReceive handles; initData calls
		// this on each created view, and onDestroy unregisters it.
		IntentFilter filter = new IntentFilter("cn.jaldator.musicbox.BBS.BBSPostingActivity.PublishPostSuccess");
		filter.addAction("cn.jaldator.musicbox.BBS.BBSPostingActivity.replyPostSuccess");
		filter.addAction("cn.jaldator.music");
		activity.registerReceiver(replyReceiver, filter);
	}
}
