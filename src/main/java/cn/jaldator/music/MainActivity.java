/*
 * Runs the app's main screen: a five-page ViewPager of fragments under a four-button tab bar, a
 * SlideMenu sidebar drawn from menuTitles, and a spinning music icon that follows playback
 * broadcasts. onCreate requests permissions, builds the fragments, tabs and pager, then hands off
 * to initGuideAndPush. That method runs the rest of startup in order: guide and logo screens,
 * sidebar filtering from stored flags, profile uploads, receiver registration and the config
 * request. The AsyncTask subclasses post to the API through ApiClient off the UI thread and keep
 * results in UserDataStore. ConfigTask then rebuilds menuTitles from the new flags and has the
 * sidebar redraw. The static fields are reassigned on each onCreate, so code reaching them sees
 * the most recently created activity and its fragments.
 */
package cn.jaldator.music;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jaldator.customview.GuideDialog;
import cn.jaldator.customview.IconTextView;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.OutDialog;
import cn.jaldator.customview.RatingDialog;
import cn.jaldator.framework.library.frame.SlideMenu;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.UpdateChecker;
import cn.jaldator.music.Adv.AdvActivity;
import cn.jaldator.music.Guide.GuideAnimActivity;
import cn.jaldator.music.More.MoreAPPActivity;
import cn.jaldator.music.More.MoreSearchActivity;
import cn.jaldator.music.More.MoreYJTXActivity;
import cn.jaldator.music.More.SettingActivityAbout;
import cn.jaldator.music.More.SettingActivityYsfw;
import cn.jaldator.music.User.UserLoginActivity;
import cn.jaldator.music.User.UserSystemMsgListActivity;
import cn.jaldator.music.index.BBSNewIndexFragment;
import cn.jaldator.music.index.HomeIndexFragment;
import cn.jaldator.music.index.NewMainActivity;
import cn.jaldator.music.index.PregnancyIndexFragment;
import cn.jaldator.music.index.ToolsIndexFragment;
import cn.jaldator.music.index.UserIndexFragment;
import cn.jaldator.music.weixin.WeiXinActivity;
import cn.jaldator.service.DownAppService;
import cn.jaldator.service.MusicService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener,  ApiRequestTask.ResponseCallback{

	/**
	 * Delayed task that shows the rating dialog; it is kept in a field so the runnable can pass
	 * itself to removeCallbacks on its Handler.
	 */
	private Runnable ratingRunnable;

	/**
	 * Index of the sidebar row last tapped; the item click listener sets it just before the
	 * adapter is invalidated.
	 */
	public int currentTab = 0;

	/**
	 * Sidebar entries, built in initGuideAndPush, filtered by filterSidebarItems and rebuilt by
	 * ConfigTask. SidebarAdapter reads the length and each entry on every draw, and
	 * onSidebarItemClick matches on the string at the tapped index, so labels here and the cases
	 * there must agree. An empty string draws as a blank spacer row.
	 */
	private String[] menuTitles;

	/**
	 * Set in onCreate; the inner tasks and receivers use it as their Context and to reach this
	 * activity.
	 */
	public static MainActivity instance;

	/**
	 * When true and the intro guide is already finished, startup opens LogoActvity on top of this
	 * activity.
	 */
	public static boolean logoEnabled = true;

	private IconTextView homeTab;
	private IconTextView bbsTab;
	private IconTextView toolsTab;
	private IconTextView userTab;

	/**
	 * View from the include1 layout; selectTab makes it visible on pages 3 and 4.
	 */
	public View includeView;
	/**
	 * The five page fragments are created anew in each onCreate and returned by
	 * ViewPagerAdapter.getItem; selectTab and onRequestPermissionsResult call into them directly.
	 */
	public static BBSNewIndexFragment bbsFragment;

	public static HomeIndexFragment homeFragment;
	public static PregnancyIndexFragment pregnancyFragment;

	private ViewPagerAdapter pagerAdapter;

	public static ToolsIndexFragment toolsFragment;

	public static UserIndexFragment userFragment;

	private UserDataStore prefs;

	public ViewPager viewPager;

	/**
	 * Both receivers are registered for the same action and tell broadcasts apart by the "msg"
	 * extra; null means not yet registered.
	 */
	private ProvinceReceiver provinceReceiver;

	private PlaybackReceiver playbackReceiver;

	private String screenName;

	private RelativeLayout guideLayout;

	/**
	 * Stored "guide2" flag; 1 means the home overlay guide was closed and stays hidden.
	 */
	private int guideState;

	private View advView;

	private SidebarAdapter sidebarAdapter;

	public RelativeLayout tabBar;

	/**
	 * Counts PushInfoTask runs on this activity that reach the post step; the identity request
	 * goes out only while the count is 2 or less, so at most three times.
	 */
	private int pushAttempts = 0;

	private FragmentActivity activity;

	/**
	 * Static so the pager listener, the back key and initSidebar all reach the one menu found in
	 * initGuideAndPush.
	 */
	public static SlideMenu slideMenu;

	private ListView sidebarList;


	private ImageView rightSearchButton;

	/**
	 * Splash data from the last config response; only used inside onConfigLoaded.
	 */
	private String screenFrom;

	private String screenArtId;

	private String screenPicUrl;

	private RelativeLayout guideBbsLayout;

	private Intent logoIntent;

	private ImageView musicAnimView;

	/**
	 * Built once by initRotateAnim; start and stop check it for null, so calls made before it
	 * exists do nothing.
	 */
	private RotateAnimation rotateAnim;

	/**
	 * Request codes that tag each permission request; onRequestPermissionsResult acts only on the
	 * storage code.
	 */
	private final int storagePermissionCode = 100;

	private final int locationPermissionCode = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_fragment_activity);
		// The content view must be set before the theme helper runs, since it works on the
		// inflated layout's views.
		AppUtils.applyTheme(MainActivity.this, 0);

		// Requests storage only when it is missing and the device is newer than KitKat;
		// Build.VERSION.SDK is the API level as a string, hence the parse. The answer comes back
		// in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.KITKAT) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionCode);
		}

		// Location uses its own request code; onRequestPermissionsResult has no case for it, so
		// its answer triggers nothing here.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.KITKAT) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, locationPermissionCode);
		}

		activity = this;
		instance = MainActivity.this;

		// The fragments must exist before the adapter is set, because getItem returns these
		// fields.
		homeFragment = new HomeIndexFragment();
		pregnancyFragment = new PregnancyIndexFragment();
		bbsFragment = new BBSNewIndexFragment();
		toolsFragment = new ToolsIndexFragment();
		userFragment = new UserIndexFragment();

		homeTab = (IconTextView) findViewById(R.id.iTView_home);
		bbsTab = (IconTextView) findViewById(R.id.iTView_bbs);
		toolsTab = (IconTextView) findViewById(R.id.iTView_tools);
		userTab = (IconTextView) findViewById(R.id.iTView_user);
		tabBar = (RelativeLayout) findViewById(R.id.relativeLayout_tabber);

		// Home starts selected and the others unselected, matching the pager's initial page 0.
		homeTab.setImageResource(R.drawable.index_img_iconselected);
		homeTab.setText("首页");
		homeTab.select();

		bbsTab.setImageResource(R.drawable.bbs_img_iconunselect);
		bbsTab.setText("社区");

		toolsTab.setImageResource(R.drawable.tools_img_iconunselect);
		toolsTab.setText("工具");

		userTab.setImageResource(R.drawable.user_img_iconunselect);
		userTab.setText("我的");

		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.vPager_tab);
		// A limit of 5 with five pages keeps every page's fragment view alive while moving between
		// tabs.
		viewPager.setOffscreenPageLimit(5);

		viewPager.setAdapter(pagerAdapter);
		// isDragging is set on DRAGGING and cleared on SETTLING, so at IDLE it is still true only
		// when a drag ended with no settling scroll. The menu is closed in that case if the last
		// selected page is 0.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			boolean isDragging;
			int selectedPage;

			@Override
			public void onPageSelected(int position) {
				selectedPage = position;
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					isDragging = true;
					break;
				case ViewPager.SCROLL_STATE_IDLE:
					if (isDragging && selectedPage == 0)
						slideMenu.closeMenu();
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					isDragging = false;
					break;
				}
			}
		});

		// Each tab calls selectTab at once and then moves the pager; the move fires
		// onPageSelected, which calls selectTab again with the same index. Page 1 has no button
		// and is reached by swiping from home.
		homeTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTab(0);
				viewPager.setCurrentItem(0);
			}
		});

		bbsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTab(2);
				viewPager.setCurrentItem(2);
			}
		});

		toolsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTab(3);
				viewPager.setCurrentItem(3);
			}
		});

		userTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				selectTab(4);
				viewPager.setCurrentItem(4);
			}
		});

		// initGuideAndPush needs the tabs, fragments and pager set up above; the theme is applied
		// again once it returns.
		initGuideAndPush();
		AppUtils.applyTheme(activity, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] paramss, int[] grantResults) {
		// On refusal, storage is asked for again only while the system still reports a rationale
		// should be shown, so a "don't ask again" choice ends the loop. On grant, the home,
		// pregnancy and tools fragments reload their data.
		switch(requestCode){
			case storagePermissionCode:
				if(grantResults.length<=0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
					if (ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.KITKAT
							&& ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								storagePermissionCode);
					}
				} else {
					homeFragment.refreshData();
					pregnancyFragment.refreshData();
					toolsFragment.onRefresh();
				}
				break;
		}
	}

	/**
	 * Value set as what on the message ConfigTask builds when a new splash picture arrives.
	 */
	private static final int LOGO_UPDATE = 1;

	/**
	 * Brings theme, title, tab bar visibility and tab icons in line with pager page index; an
	 * index outside 0 to 4 does nothing. Each case resets all four buttons, so one ends up
	 * selected. Page 1 keeps home highlighted, hides the tab bar and loads the pregnancy fragment
	 * the first time it is shown.
	 */
	public void selectTab(int index) {
		switch (index) {
		case 0:
			AppUtils.applyTheme(activity, 0);
			AppUtils.setPageTitle(activity, "首页");
			tabBar.setVisibility(View.VISIBLE);
			homeTab.setImageResource(R.drawable.index_img_iconselected);
			homeTab.select();
			bbsTab.setImageResource(R.drawable.bbs_img_iconunselect);
			bbsTab.setTextColor(0xFF6E6E6E);
			toolsTab.setImageResource(R.drawable.tools_img_iconunselect);
			toolsTab.setTextColor(0xFF6E6E6E);
			userTab.setImageResource(R.drawable.user_img_iconunselect);
			userTab.setTextColor(0xFF6E6E6E);
			break;
		case 1:
			AppUtils.applyTheme(activity, 1);
			tabBar.setVisibility(View.GONE);
			homeTab.setImageResource(R.drawable.index_img_iconselected);
			homeTab.select();
			bbsTab.setImageResource(R.drawable.bbs_img_iconunselect);
			bbsTab.setTextColor(0xFF6E6E6E);
			toolsTab.setImageResource(R.drawable.tools_img_iconunselect);
			toolsTab.setTextColor(0xFF6E6E6E);
			userTab.setImageResource(R.drawable.user_img_iconunselect);
			userTab.setTextColor(0xFF6E6E6E);
			if (pregnancyFragment.loaded == false) {
				pregnancyFragment.refreshData();
			}
			break;
		case 2:
			// The forum theme depends on whether the fragment's list is showing; this reads the
			// fragment's static instance, which must be set by the time page 2 is selected.
			boolean bbsListVisible = BBSNewIndexFragment.instance.listView.getVisibility() == View.VISIBLE;
			if (bbsListVisible) {
				AppUtils.applyTheme(activity, 1);
			} else {
				AppUtils.applyTheme(activity, 0);
			}
			AppUtils.setPageTitle(activity, "社区");
			tabBar.setVisibility(View.VISIBLE);
			homeTab.setImageResource(R.drawable.index_img_iconunselect);
			homeTab.setTextColor(0xFF6E6E6E);
			bbsTab.setImageResource(R.drawable.bbs_img_iconselected);
			bbsTab.select();
			toolsTab.setImageResource(R.drawable.tools_img_iconunselect);
			toolsTab.setTextColor(0xFF6E6E6E);
			userTab.setImageResource(R.drawable.user_img_iconunselect);
			userTab.setTextColor(0xFF6E6E6E);

			// The forum reloads on every visit unless a refresh is already running.
			if (bbsFragment.refreshing == false) {
				bbsFragment.onRefresh();
			}
			break;
		case 3:
			// Pages 3 and 4 do not call applyTheme, so they keep whichever theme was set last.
			AppUtils.setPageTitle(activity, "工具");
			includeView.setVisibility(View.VISIBLE);
			tabBar.setVisibility(View.VISIBLE);
			homeTab.setImageResource(R.drawable.index_img_iconunselect);
			homeTab.setTextColor(0xFF6E6E6E);
			bbsTab.setImageResource(R.drawable.bbs_img_iconunselect);
			bbsTab.setTextColor(0xFF6E6E6E);
			toolsTab.setImageResource(R.drawable.tools_img_iconselected);
			toolsTab.select();
			userTab.setImageResource(R.drawable.user_img_iconunselect);
			userTab.setTextColor(0xFF6E6E6E);
			break;
		case 4:
			AppUtils.setPageTitle(activity, "我的");
			includeView.setVisibility(View.VISIBLE);
			tabBar.setVisibility(View.VISIBLE);
			homeTab.setImageResource(R.drawable.index_img_iconunselect);
			homeTab.setTextColor(0xFF6E6E6E);
			bbsTab.setImageResource(R.drawable.bbs_img_iconunselect);
			bbsTab.setTextColor(0xFF6E6E6E);
			toolsTab.setImageResource(R.drawable.tools_img_iconunselect);
			toolsTab.setTextColor(0xFF6E6E6E);
			userTab.setImageResource(R.drawable.user_img_iconselected);
			userTab.select();
			// The user page loads once per fragment; later visits reuse its data while loaded
			// stays true.
			if (userFragment.loaded == false) {
				userFragment.loadData();
			}
			break;
		}
	}

	/**
	 * Startup sequence whose order matters: findIncludeViews and prefs come first because later
	 * steps use musicAnimView and prefs, slideMenu is found before initSidebar, and receivers and
	 * the rotate animation are set up before the playing check starts it.
	 */
	private void initGuideAndPush() {

		boolean isFromLogin = getIntent().getBooleanExtra("isfromlogin", false);

		AppUtils.initAnalytics(this);

		findIncludeViews();

		prefs = new UserDataStore(this);
		// isPush is reset to 0 on every start, so pushUserInfo below sends identity again when a
		// userId is stored; PushInfoTask sets it back to 1.
		prefs.putInt(0, "isPush");

		// A stored "guide" of 2 means the intro was finished; otherwise GuideAnimActivity opens
		// and the logo screen is skipped on this start.
		if (prefs.getInt("guide") != 2) {

			Intent intent = new Intent();
			intent.setClass(MainActivity.this, GuideAnimActivity.class);
			startActivity(intent);
		} else {
			if (logoEnabled) {
				logoIntent = new Intent(this, LogoActvity.class);
				startActivity(logoIntent);
			}
		}

		guideLayout = (RelativeLayout) activity.findViewById(R.id.guide_lay);
		guideBbsLayout = (RelativeLayout) activity.findViewById(R.id.bbs_guide);
		// guide2 and guideBBS hold 1 once that overlay was closed; any other stored value shows
		// it, and the home guide also brings up GuideDialog.
		guideState = prefs.getInt("guide2");
		guideLayout.setVisibility(guideState == 1 ? View.GONE : View.VISIBLE);
		guideBbsLayout.setVisibility(prefs.getInt("guideBBS") == 1 ? View.GONE : View.VISIBLE);
		if (guideState != 1) {
			new GuideDialog(activity).show();
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A repackaged copy points the user to the official download page and quits
		if (!packageInfo.packageName.equals("cn.jaldator.music")) {
			// Both buttons behave the same: they open the download page in a browser and end the
			// process.
			final View messageView = AppUtils.showConfirmDialog(instance, "系统提示", "应用为仿冒，请下载正版!", false);
			Button btn_conflrm = (Button) messageView.findViewById(R.id.btn_conflrm);
			Button btn_cancel = (Button) messageView.findViewById(R.id.btn_cancel);
			btn_conflrm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("http://m.musicvendor.example/yinyue/soft/");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					System.exit(0);
					AppUtils.dismissDialog(MainActivity.instance, messageView);
				}
			});
			btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("http://m.musicvendor.example/yinyue/soft/");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					System.exit(0);
					AppUtils.dismissDialog(MainActivity.instance, messageView);
				}
			});

		}

		// Closing either overlay hides it and stores 1, so it stays hidden on later starts.
		ImageView closeGuideButton = (ImageView) activity.findViewById(R.id.guide_button);
		closeGuideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				guideLayout.setVisibility(View.GONE);
				prefs.putInt(1, "guide2");
			}
		});

		ImageView closeBbsGuide = (ImageView) activity.findViewById(R.id.bbs_guide_image);
		closeBbsGuide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				guideBbsLayout.setVisibility(View.GONE);
				prefs.putInt(1, "guideBBS");
			}
		});

		// Ask for a rating after one minute unless the user has already been sent to the store
		if (prefs.getInt("score1") != 1) {
			final Handler handler = new Handler();
			ratingRunnable = new Runnable() {
				public void run() {
					// The onSidebarItemClick rating entry writes 999 when it sends a user who is
					// not logged in to the store while is_lock is 1; that value keeps this dialog
					// from showing. The Handler is made here on the main thread, so the dialog is
					// shown there.
					if (prefs.getInt("notloginplaynumber") != 999) {
						showRatingDialog();
						handler.removeCallbacks(ratingRunnable);
					}
				}
			};
			handler.postDelayed(ratingRunnable, 60 * 1000);
		}

		initAdvView();

		slideMenu = (SlideMenu) findViewById(R.id.slide_menu);
		ImageView leftMenu = (ImageView) findViewById(R.id.left_menu);
		rightSearchButton = (ImageView) findViewById(R.id.right_search);
		rightSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intentToSearch = new Intent();
				intentToSearch.putExtra("CODE", 1);
				intentToSearch.setClass(activity, MoreSearchActivity.class);
				activity.startActivity(intentToSearch);
			}
		});

		// The left button uses this activity's onClick, which toggles the slide menu.
		leftMenu.setOnClickListener(instance);

		AppUtils.setPageTitle(instance, "首页");
		// Default sidebar list; ConfigTask rebuilds the same list, so the two must change
		// together.
		menuTitles = new String[] { "搜索", "系统消息", "月嫂服务", "分享好友", "给个好评吧", "应用推荐", "", "乐享微信", "关于我们" };

		// Filtering uses flags stored by the last ConfigTask, so a fresh install shows the list as
		// those defaults allow until config arrives.
		filterSidebarItems();

		initSidebar();



		pushUserInfo();

		// When opened after a login, a simulated tap sends the pager to the user page.
		if (isFromLogin) {
			findViewById(R.id.iTView_user).performClick();
		}

		registerReceivers();
		initRotateAnim();

		// If music is already playing when the activity is created, the icon starts spinning at
		// once.
		if (MusicService.instance != null && MusicService.instance.isPlaying) {
			startMusicAnim();
		}
		new TopicCategoryTask().execute(new String[] { "" });

		// Config and update checks run only with a network; otherwise a toast shows and the
		// sidebar keeps the stored flags.
		if (AppUtils.isNetworkAvailable(this)) {
			loadConfig();
			new UpdateChecker(this).checkUpdate();
		} else {
			AppUtils.showToast(this, "无法访问网络，请检查wifi或移动数据是否打开");
		}
	}

	/**
	 * Shapes menuTitles from stored config flags. Each removal copies every entry except the match
	 * into an array one shorter. The page insert puts pagename just before "月嫂服务" in an array one
	 * longer, then trims it to n. Example: 9 defaults; yuesao 0 drops to 8, viewapp 0 to 7, and
	 * the insert then finds no "月嫂服务", so n is 7 and nothing is added. With yuesao 1 the new entry
	 * lands at index 2 and the length is 10.
	 */
	private void filterSidebarItems() {
		int yuesao = prefs.getInt("yuesao");
		int regist400 = prefs.getInt("400view");
		int ibox = prefs.getInt("viewibox");
		int application = prefs.getInt("viewapp");
		int page = prefs.getInt("viewpage");
		int id = prefs.getInt("pageid");
		String from = prefs.getString("pagefrom");
		String pageName = prefs.getString("pagename");

		if (yuesao == 0) {
			String[] tempStr = new String[menuTitles.length - 1];
			int n = 0;
			for (int z = 0; z < menuTitles.length; z++) {
				if (!menuTitles[z].equals("月嫂服务")) {
					tempStr[n] = menuTitles[z];
					n++;
				}
			}
			menuTitles = tempStr;
		}

		if (application == 0) {
			String[] tempStr = new String[menuTitles.length - 1];
			int n = 0;
			for (int z = 0; z < menuTitles.length; z++) {
				if (!menuTitles[z].equals("应用推荐")) {
					tempStr[n] = menuTitles[z];
					n++;
				}
			}
			menuTitles = tempStr;
		}

		if (page == 1) {
			// The page entry is added only when viewpage is 1, pageid is nonzero and pagefrom is
			// not "none".
			if (id != 0 && !from.equals("none")) {
				String[] tempStr = new String[menuTitles.length + 1];
				int n = 0;
				for (int z = 0; z < menuTitles.length; z++) {
					if (menuTitles[z].equals("月嫂服务")) {
						tempStr[n] = pageName;
						n++;
						tempStr[n] = menuTitles[z];
						n++;
					} else {
						tempStr[n] = menuTitles[z];
						n++;
					}
				}
				menuTitles = Arrays.copyOf(tempStr, n);
			}
		}
	}

	private void findIncludeViews() {
		includeView = findViewById(R.id.include1);

		musicAnimView = (ImageView) findViewById(R.id.music_anim);
	}

	/**
	 * Binds the adapter to the list inside slideMenu, so slideMenu must be found first. A tap
	 * records the index, invalidates so rows redraw, then dispatches.
	 */
	public void initSidebar() {
		sidebarList = (ListView) slideMenu.findViewById(R.id.listView);
		sidebarAdapter = new SidebarAdapter(activity, sidebarList);
		sidebarList.setAdapter(sidebarAdapter);

		sidebarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				currentTab = index;
				sidebarAdapter.notifyDataSetInvalidated();
				onSidebarItemClick(index);
			}
		});
	}

	/**
	 * Dispatches on the title string at the index, not the position, so rows that are removed or
	 * inserted still reach the right screen. The pageName check comes before the fixed titles, and
	 * the yuesao branch matches either the fixed title or the configured yuesaoname.
	 */
	public void onSidebarItemClick(int index) {
		UserDataStore prefs = new UserDataStore(activity);
		String yuesao = prefs.getString("yuesaoname");
		String pageName = prefs.getString("pagename");


		if (menuTitles[index].equals("搜索")) {

			Intent intentToSearch = new Intent();
			intentToSearch.setClass(activity, MoreSearchActivity.class);
			activity.startActivity(intentToSearch);
		} else if (menuTitles[index].equals("孕检提醒")) {
			Intent intentToYunJiaoTiXing = new Intent();
			if (AppUtils.isLoggedIn(activity)) {
				intentToYunJiaoTiXing.setClass(activity, MoreYJTXActivity.class);
			} else {
				intentToYunJiaoTiXing.setClass(activity, UserLoginActivity.class);
			}
			activity.startActivity(intentToYunJiaoTiXing);
		} else if (menuTitles[index].equals("孕期必备")) {
			// this entry has no action
		} else if (menuTitles[index].equals("乐享3G")) {
			Intent intentToAdv = new Intent();
			intentToAdv.putExtra("url", "http://m.musicvendor.example");
			intentToAdv.setClass(activity, AdvActivity.class);
			activity.startActivity(intentToAdv);
		} else if (menuTitles[index].equals(pageName)) {
			AppUtils.openTarget(activity, prefs.getString("pagefrom"), prefs.getInt("pageid") + "", null);
		} else if (menuTitles[index].equals("应用推荐")) {
			Intent intentToApp = new Intent();
			intentToApp.setClass(activity, MoreAPPActivity.class);
			activity.startActivity(intentToApp);
		} else if (menuTitles[index].equals("分享好友")) {
			new ShareTask().execute(new String[] { "" });
		} else if (menuTitles[index].equals("给个好评吧")) {
			try {
				// For a user who is not logged in when is_lock is 1, 999 is stored so the timed
				// rating prompt will not appear; the store listing then opens, and a device with
				// no store app gets a toast from the ActivityNotFoundException.
				int if_need_login = prefs.getInt("is_lock");
				if (!AppUtils.isLoggedIn(activity) && if_need_login == 1) {
					prefs.putInt(999, "notloginplaynumber");
				}
				Uri uri = Uri.parse("market://details?id=" + "cn.jaldator.music");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				AppUtils.showToast(activity, "亲，您的应用商店暂时不支持胎教盒子的好评！~");
			}

		} else if (menuTitles[index].equals("乐享微信")) {
			Intent i = new Intent();
			i.setClass(activity, WeiXinActivity.class);
			startActivity(i);
		} else if (menuTitles[index].equals("关于我们")) {
			Intent i = new Intent();
			i.setClass(activity, SettingActivityAbout.class);
			activity.startActivity(i);
		} else if (menuTitles[index].equals("月嫂服务") || menuTitles[index].equals(yuesao)) {
			Intent i = new Intent();
			i.setClass(activity, SettingActivityYsfw.class);
			activity.startActivity(i);
		} else if (menuTitles[index].equals("系统消息")) {
			// Without a login, the login screen opens with the messages activity's class name in
			// the "activity" extra.
			Intent intentToMsg = new Intent();
			if (AppUtils.isLoggedIn(activity)) {
				intentToMsg.setClass(activity, UserSystemMsgListActivity.class);
			} else {
				intentToMsg.putExtra("activity", "cn.jaldator.music.User.UserSystemMsgListActivity");
				intentToMsg.setClass(activity, UserLoginActivity.class);
			}
			activity.startActivity(intentToMsg);
		}
	}

	@Override
	public void onClick(View v) {
		// Only left_menu is handled; it opens the menu when closed and closes it when open.
		switch (v.getId()) {
		case R.id.left_menu:
			if (slideMenu.isMenuOpen()) {
				slideMenu.closeMenu();
			} else {
				slideMenu.openMenu();
			}
			break;
		}
	}

	/**
	 * Raw AsyncTask: execute receives the String[] as the varargs array itself, so the String[]
	 * cast in doInBackground holds. The result is always null, which the String cast in
	 * onPostExecute accepts.
	 */
	private class TopicCategoryTask extends AsyncTask {
		JSONObject categoryJson;
		JSONObject topJson;
		JSONObject childsJson;

		@Override
		protected Object doInBackground(Object[] params) {
			return this.loadTopic((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.onTopicLoaded((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		protected String loadTopic(String... arg0) {
			ApiClient apiClient = new ApiClient(activity);
			try {
				// Posts GetMusicTopicCategory with no body and caches its "top" and "childs"
				// objects; a network or JSON failure is logged and nothing is stored.
				categoryJson = apiClient.post("GetMusicTopicCategory", (MultipartEntity) null);
				topJson = categoryJson.getJSONObject("top");
				childsJson = categoryJson.getJSONObject("childs");

				UserDataStore prefs = new UserDataStore(activity);
				prefs.putJsonObject(topJson, "top");
				prefs.putJsonObject(childsJson, "childs");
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

		protected void onTopicLoaded(String result) {

		}
	}

	/**
	 * Posts province, city, channel and os to "config". On the UI thread, onConfigLoaded copies
	 * the reply into the store, updates splash keys, rebuilds menuTitles and redraws the sidebar.
	 * configJson stays null when the request fails, and then nothing changes.
	 */
	private class ConfigTask extends AsyncTask {
		JSONObject configJson;

		@Override
		protected Object doInBackground(Object[] params) {
			return this.requestConfig((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.onConfigLoaded((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		protected String requestConfig(String... arg0) {
			@SuppressWarnings("unused")
			ApiClient apiClient = new ApiClient(instance);

			UserDataStore prefs = new UserDataStore(instance);
			int province = prefs.getInt("province");
			int city = prefs.getInt("city");
			MultipartEntity param = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			ApiClient configClient = new ApiClient(instance);
			try {
				param.addPart("province", new StringBody(province + ""));
				param.addPart("city", new StringBody(city + ""));

				ApplicationInfo info = null;
				try {
					info = activity.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// The channel is read from an application meta-data entry in the manifest.
				String channel = info.metaData.getString("BaiduMobAd_CHANNEL");
				param.addPart("channel", new StringBody(channel + ""));
				param.addPart("os", new StringBody(AppUtils.getOsType(instance) + ""));

				configJson = configClient.post("config", param);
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

		protected void onConfigLoaded(String result) {
			// optInt gives 0 and optString an empty string for missing keys, so a flag absent from
			// the reply hides its item, for example yuesao or viewapp as 0.
			if (configJson != null) {
				UserDataStore prefs = new UserDataStore(instance);
				prefs.putInt(configJson.optInt("yuesao"), "yuesao");
				prefs.putInt(configJson.optInt("400view"), "400view");
				prefs.putInt(configJson.optInt("viewibox"), "viewibox");
				prefs.putInt(configJson.optInt("daichanba"), "daichanba");
				prefs.putInt(configJson.optInt("adbottom"), "adbottom");
				prefs.putJsonObject(configJson.optJSONObject("advjson"), "advjson");
				prefs.putString(configJson.optString("yuesaoname"), "yuesaoname");
				prefs.putInt(configJson.optInt("viewapp"), "viewapp");
				prefs.putInt(configJson.optInt("viewpage"), "viewpage");
				prefs.putString(configJson.optString("pagename"), "pagename");
				prefs.putString(configJson.optString("page_url"), "page_url");
				prefs.putInt(configJson.optInt("pageid"), "pageid");
				prefs.putString(configJson.optString("pagefrom"), "pagefrom");
				prefs.putInt(configJson.optInt("is_lock"), "is_lock");
				prefs.putInt(configJson.optInt("dj"), "dj");

				screenFrom = configJson.optString("screen_from");
				screenArtId = configJson.optString("screen_art_id");
				screenName = configJson.optString("screen_name");
				screenPicUrl = configJson.optString("screen_picurl");
				// optString never returns null, so this branch runs for every reply, with an empty
				// name when screen_name is missing. "default.png" clears the stored picture name
				// and id.
				if (screenName != null) {
					prefs.putString(screenName, "picName");
					prefs.putString(screenPicUrl, "picUrl");
					if (screenName.equals("default.png")) {
						prefs.clearString("picName");
						prefs.clearString("picId");
					} else {
						prefs.putString(screenArtId, "picId");
						prefs.putString(screenFrom, "picFrom");
						// screen_redirect is stored only when screen_from ends with "W".
						if (screenFrom.endsWith("W")) {
							prefs.putString(configJson.optString("screen_redirect"), "screen_redirect");
						}
						if (!screenName.equals(prefs.getString("picName"))) {
							Message msg = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("url", screenPicUrl);
							msg.setData(bundle);
							msg.what = LOGO_UPDATE;
						}
					}
				}

				int yuesao = prefs.getInt("yuesao");
				int regist400 = prefs.getInt("400view");
				int ibox = prefs.getInt("viewibox");
				int application = prefs.getInt("viewapp");
				int page = prefs.getInt("viewpage");
				String pageName = prefs.getString("pagename");

				// The list is rebuilt from the defaults each time, so repeated runs never stack
				// removals. Unlike filterSidebarItems, the insert checks only viewpage == 1.
				menuTitles = new String[] { "搜索", "系统消息", "月嫂服务", "分享好友", "给个好评吧", "应用推荐", "", "乐享微信", "关于我们" };

				if (yuesao == 0) {
					String[] tempStr = new String[menuTitles.length - 1];
					int n = 0;
					for (int z = 0; z < menuTitles.length; z++) {
						if (!menuTitles[z].equals("月嫂服务")) {
							tempStr[n] = menuTitles[z];
							n++;
						}
					}
					menuTitles = tempStr;
				}

				if (application == 0) {
					String[] tempStr = new String[menuTitles.length - 1];
					int n = 0;
					for (int z = 0; z < menuTitles.length; z++) {
						if (!menuTitles[z].equals("应用推荐")) {
							tempStr[n] = menuTitles[z];
							n++;
						}
					}
					menuTitles = tempStr;
				}

				if (page == 1) {
					String[] tempStr = new String[menuTitles.length + 1];
					int n = 0;
					for (int z = 0; z < menuTitles.length; z++) {
						if (menuTitles[z].equals("月嫂服务")) {
							tempStr[n] = pageName;
							n++;
							tempStr[n] = menuTitles[z];
							n++;
						} else {
							tempStr[n] = menuTitles[z];
							n++;
						}
					}
					menuTitles = Arrays.copyOf(tempStr, n);
				}
				// Invalidating makes the ListView ask getCount again and redraw, which picks up
				// the reassigned menuTitles.
				sidebarAdapter.notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Holds no items of its own: getCount and getView read the outer menuTitles, so reassigning
	 * that array and invalidating is all an update needs. A null or empty title draws the spacer
	 * layout; any other gets a cell whose icon is picked by title.
	 */
	public class SidebarAdapter extends ArrayAdapter<Object> {

		int cursor = 0;

		public SidebarAdapter(Activity activity, ListView listView) {
			super(activity, 0);
		}

		@Override
		public View getView(final int index, View view, ViewGroup group) {

			LayoutInflater mInflater = (LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (index < menuTitles.length && (menuTitles[index] == null || menuTitles[index].equals(""))) {
				view = mInflater.inflate(R.layout.main_sidebar_kong_cell, null);
			} else {
				view = mInflater.inflate(R.layout.main_sidebar_cell, null);

				ImageView sideCellBg = (ImageView) view.findViewById(R.id.side_cell_bg);
				TextView sideCellTitle = (TextView) view.findViewById(R.id.side_cell_title);
				sideCellTitle.setText(menuTitles[index]);

				UserDataStore prefs = new UserDataStore(activity);
				String yuesao = prefs.getString("yuesaoname");
				String pageName = prefs.getString("pagename");
				if (menuTitles[index].equals("搜索")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_search);
					sideCellTitle.setTextColor(Color.parseColor("#f26585"));
				} else if (menuTitles[index].equals("孕检提醒")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_tixing);
				} else if (menuTitles[index].equals("孕期必备")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_bibei);
				} else if (menuTitles[index].equals("每日抽奖")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_choujiang);
				} else if (menuTitles[index].equals(pageName)) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_choujiang);
				} else if (menuTitles[index].equals("应用推荐")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_app);
				} else if (menuTitles[index].equals("分享好友")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_share);
				} else if (menuTitles[index].equals("月嫂服务") || menuTitles[index].equals(yuesao)) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_ys);
					// When yuesaoname is set to anything but "none", that row shows the configured
					// label in place of the fixed one.
					if (!yuesao.equals("none")) {
						sideCellTitle.setText(yuesao);
					}
				} else if (menuTitles[index].equals("给个好评吧")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_haoping);
				} else if (menuTitles[index].equals("乐享微信")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_weixin);
				} else if (menuTitles[index].equals(pageName)) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_star);
				} else if (menuTitles[index].equals("关于我们")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_about);
				} else if (menuTitles[index].equals("系统消息")) {
					sideCellBg.setImageResource(R.drawable.sidebar_cell_msg);
				}
			}
			return view;
		}

		@Override
		public int getCount() {
			return menuTitles.length;
		}
	}

	public void loadConfig() {
		new ConfigTask().execute(new String[] { "" });
	}

	/**
	 * Must match the cases in getItem and the 0 to 4 indices used by selectTab.
	 */
	private final static int NUM_PAGES = 5;

	/**
	 * Maps the five page positions to the static fragments; a position outside 0 to 4 throws.
	 * getPageTitle only marks a tab selected and returns null, with pages 0 and 1 both marking
	 * home.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return homeFragment;
			case 1:
				return pregnancyFragment;
			case 2:
				return bbsFragment;
			case 3:
				return toolsFragment;
			case 4:
				return userFragment;
			}
			throw new IllegalStateException("No fragment at position " + position);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				homeTab.select();
				break;
			case 1:

				homeTab.select();
				break;
			case 2:

				bbsTab.select();
				break;
			case 3:

				toolsTab.select();
				break;
			case 4:

				userTab.select();
				break;
			}
			return null;
		}
	}

	/**
	 * Inflates the advertising item into advView and finds its image and progress bar; nothing
	 * here adds it to the screen.
	 */
	public void initAdvView() {
		UserDataStore prefs = new UserDataStore(this);

		advView = LayoutInflater.from(instance).inflate(R.layout.adv_view_item, null);
		ImageView advImage = (ImageView) advView.findViewById(R.id.adv_image);
		final ProgressBar waitingBar = (ProgressBar) advView.findViewById(R.id.waiting_bar);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Identity is sent only while isPush is 0 and a userId other than "none" is stored; the
	 * profile update goes out on every call.
	 */
	public void pushUserInfo() {
		UserDataStore prefs = new UserDataStore(instance);
		if (prefs.getInt("isPush") == 0
				&& (!prefs.getString("userId").equals("none"))) {
			new PushInfoTask().execute(new String[] { "" });
		}
		
		new PushProfileTask().execute(new String[] { "" });
	}

	public void showRatingDialog() {
		new RatingDialog(instance).show();
	}

	@Override
	public void onResponse(JSONObject json, int requestCode) {
		switch (requestCode) {
		case 123:

			if (json.optInt("error") == 0) {
				int messages = json.optInt("system");

				if (messages > 0) {
					userTab.showBadge();
				} else {
					userTab.hideBadge();
				}
				if (null != UserIndexFragment.instance)
					UserIndexFragment.instance.setSysMsgCount(messages);
			}
			break;
		}
	}

	/**
	 * Runs on every onResume, so the badge refreshes after returning from another screen; it does
	 * nothing without a login. If building a part throws, the exception is dropped and the request
	 * still goes out with the parts added so far.
	 */
	private void sendMessageRequest() {
		if (AppUtils.isLoggedIn(activity)) {
			MultipartEntity param = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				UserDataStore prefs = new UserDataStore(activity);
				param.addPart("userid", new StringBody(prefs.getString("uid")));
				param.addPart("sid", new StringBody(prefs.getString("sid")));
				param.addPart("code", new StringBody(prefs.getString("code")));
				param.addPart("btime", new StringBody(prefs.getString("btime")));
				param.addPart("sid", new StringBody(prefs.getString("sid")));

			} catch (Exception e) {
			}
			ApiRequestTask requestTask = new ApiRequestTask(activity, "GetMyMessages", param, 123);
			requestTask.setCallback(this);
			requestTask.execute();
		}
	}

	/**
	 * Shows a loading dialog and clears sharefrom and shareid in the app's store. It then posts
	 * GetShareInfo, and on the UI thread it dismisses the dialog and opens the share dialog with
	 * the returned title, content, url and picture. An error code shows the server's msg in a
	 * toast instead.
	 */
	private class ShareTask extends AsyncTask {
		JSONObject shareJson;
		private LoadingDialog progressDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return this.requestShareInfo((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.onShareResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.showLoadingDialog(activity);
		}

		protected String requestShareInfo(String... arg0) {
			ApiClient apiClient = new ApiClient(activity);
			MusicApplication musicApplication = MusicApplication.getInstance();
			UserDataStore prefs = musicApplication.getPrefStore(activity);
			prefs.putString("", "sharefrom");
			prefs.putString("", "shareid");
			try {
				shareJson = apiClient.post("GetShareInfo");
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
			if (progressDialog != null) {
				AppUtils.dismissLoadingDialog(activity, progressDialog);
			}
		}

		protected void onShareResult(String result) {
			if (progressDialog != null) {
				AppUtils.dismissLoadingDialog(activity, progressDialog);
			}
			if (shareJson != null) {
				if (shareJson.optInt("error") == 0) {
					JSONObject shareObject = shareJson.optJSONObject("info");
					if (shareObject != null) {
						AppUtils.showShareDialog(activity, shareObject.optString("title"), shareObject.optString("content"), shareObject.optString("url"), shareObject.optString("picurl"));
					}
				} else {
					AppUtils.showToast(activity, shareJson.optString("msg"));
				}
			}
		}
	}

	/**
	 * Posts the stored profile to "lastupdate" and ignores the reply. A userId of "none" goes out
	 * as an empty code, and the location parts are added only when longitude, latitude and address
	 * are all stored.
	 */
	private class PushProfileTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return this.updateUserInfo((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.onUserInfoSent((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		protected String updateUserInfo(String... arg0) {
			ApiClient apiClient = new ApiClient(instance);

			UserDataStore prefs = new UserDataStore(instance);
			String userId = prefs.getString("userId");
			String channel_id = prefs.getString("channelId");
			int province = prefs.getInt("province");
			int city = prefs.getInt("city");
			String birthday = prefs.getString("bithdayText");
			String sex = prefs.getString("sex");

			userId = userId.equals("none") ? "" : userId;

			try {
				MultipartEntity param = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// Each part is encoded as UTF-8, so non-ASCII values such as an address keep their
				// characters.
				param.addPart("jpush", new StringBody("1" + "", Charset.forName("UTF-8")));
				param.addPart("type", new StringBody(1 + "", Charset.forName("UTF-8")));
				param.addPart("code", new StringBody("" + userId, Charset.forName("UTF-8")));
				param.addPart("province", new StringBody("" + province, Charset.forName("UTF-8")));
				param.addPart("city", new StringBody("" + city, Charset.forName("UTF-8")));
				param.addPart("yuchan", new StringBody(birthday + "", Charset.forName("UTF-8")));
				param.addPart("channel_id", new StringBody("" + channel_id, Charset.forName("UTF-8")));
				param.addPart("nSex", new StringBody("" + sex, Charset.forName("UTF-8")));
				String nLongitude = "" + prefs.getString("nLongitude");
				String nLatitude = "" + prefs.getString("nLatitude");
				String nAddress = "" + prefs.getString("nAddress");
				if (!nLongitude.equals("none") && !nLatitude.equals("none") && !nAddress.equals("none")) {
					param.addPart("nLongitude", new StringBody("" + nLongitude, Charset.forName("UTF-8")));
					param.addPart("nLatitude", new StringBody("" + nLatitude, Charset.forName("UTF-8")));
					param.addPart("nAddress", new StringBody("" + nAddress, Charset.forName("UTF-8")));
				}

				apiClient.post("lastupdate", param);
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

		protected void onUserInfoSent(String result) {
		}
	}

	/**
	 * Posts the same profile fields to "identity", subject to the pushAttempts limit.
	 * onPushInfoSent stores isPush 1 whenever the task finishes, so pushUserInfo and
	 * ProvinceReceiver skip it until the next start resets the flag.
	 */
	private class PushInfoTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return this.sendPushInfo((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.onPushInfoSent((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		protected String sendPushInfo(String... arg0) {
			ApiClient apiClient = new ApiClient(instance);

			UserDataStore prefs = new UserDataStore(instance);
			String userId = prefs.getString("userId");
			int province = prefs.getInt("province");
			int city = prefs.getInt("city");
			String sex = prefs.getString("sex");
			String birthday = prefs.getString("bithdayText");
			String channel_id = prefs.getString("channelId");


			MultipartEntity param = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				param.addPart("jpush", new StringBody("1" + "", Charset.forName("UTF-8")));
				param.addPart("type", new StringBody(1 + "", Charset.forName("UTF-8")));
				param.addPart("code", new StringBody("" + userId, Charset.forName("UTF-8")));
				param.addPart("province", new StringBody("" + province, Charset.forName("UTF-8")));
				param.addPart("city", new StringBody("" + city, Charset.forName("UTF-8")));
				param.addPart("yuchan", new StringBody(birthday + "", Charset.forName("UTF-8")));
				param.addPart("channel_id", new StringBody("" + channel_id, Charset.forName("UTF-8")));
				param.addPart("nSex", new StringBody("" + sex, Charset.forName("UTF-8")));
				String nLongitude = "" + prefs.getString("nLongitude");
				String nLatitude = "" + prefs.getString("nLatitude");
				String nAddress = "" + prefs.getString("nAddress");
				if (!nLongitude.equals("none") && !nLatitude.equals("none") && !nAddress.equals("none")) {
					param.addPart("nLongitude", new StringBody("" + nLongitude, Charset.forName("UTF-8")));
					param.addPart("nLatitude", new StringBody("" + nLatitude, Charset.forName("UTF-8")));
					param.addPart("nAddress", new StringBody("" + nAddress, Charset.forName("UTF-8")));
				}

				if (pushAttempts <= 2) {
					apiClient.post("identity", param);
				}
				pushAttempts += 1;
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

		protected void onPushInfoSent(String result) {

			UserDataStore prefs = new UserDataStore(instance);
			prefs.putInt(1, "isPush");
		}
	}

	/**
	 * Reacts only to msg "province": it repeats the identity push when isPush is 0 and a userId is
	 * stored, then reloads config so the sidebar follows the new region. Broadcasts on this action
	 * reach both receivers, and each ignores msg values it does not know.
	 */
	class ProvinceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String msg = intent.getExtras().getString("msg");

			if (msg.equals("province")) {
				UserDataStore prefs = new UserDataStore(instance);
				if (prefs.getInt("isPush") == 0
						&& (!prefs.getString("userId").equals("none"))) {
					new PushInfoTask().execute(new String[] { "" });
				}
				new ConfigTask().execute(new String[] { "" });
			}
		}
	}

	/**
	 * The null checks keep a second call from registering the same receiver twice; onDestroy
	 * unregisters both.
	 */
	public void registerReceivers() {
		if (provinceReceiver == null) {
			provinceReceiver = new ProvinceReceiver();
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction("cn.jaldator.music");
			instance.registerReceiver(provinceReceiver, ifilter);
		}

		if (playbackReceiver == null) {
			playbackReceiver = new PlaybackReceiver();
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("cn.jaldator.music");
			this.registerReceiver(playbackReceiver, iFilter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Also stops DownAppService, so downloads it is running end with this activity.
		unregisterReceiver(provinceReceiver);
		unregisterReceiver(playbackReceiver);
		instance.stopService(new Intent(instance, DownAppService.class));
		super.onDestroy();
	}

	/**
	 * Takes a View, which is the form a layout onClick attribute calls, and opens NewMainActivity.
	 */
	public void ceshi(View view) {
		Intent intent = new Intent(MainActivity.this, NewMainActivity.class);
		startActivity(intent);
	}

	class PlaybackReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAY and PAUSE act directly. refresh and addAndPlayMusic read
			// MusicService.instance.isPlaying and treat a missing service as stopped.
			String msg = intent.getExtras().getString("msg");

			if (msg.equals("PLAY")) {
				startMusicAnim();
			} else if (msg.equals("PAUSE")) {
				stopMusicAnim();
			} else if (msg.equals("refresh")) {
				if (MusicService.instance != null ? MusicService.instance.isPlaying : false) {
					startMusicAnim();
				} else {
					stopMusicAnim();
				}
			} else if (msg.equals("addAndPlayMusic")) {
				if (MusicService.instance != null ? MusicService.instance.isPlaying : false) {
					startMusicAnim();
				} else {
					stopMusicAnim();
				}
			}
		}
	}

	public void initRotateAnim() {
		// One full turn about the view's centre every 10000 ms, linear for a steady speed. With
		// 9999 repeats it runs 10000 turns, about 100000 s or 27.8 hours. setFillAfter keeps the
		// last angle when it ends.
		rotateAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setInterpolator(new LinearInterpolator());
		rotateAnim.setRepeatCount(9999);
		rotateAnim.setFillAfter(true);
		rotateAnim.setDuration(10000);
	}

	public void startMusicAnim() {
		if (rotateAnim != null) {
			musicAnimView.startAnimation(rotateAnim);
		}
	}

	public void stopMusicAnim() {
		if (rotateAnim != null) {
			musicAnimView.clearAnimation();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the message badge on each return to this screen, then reports resume to the
		// push library, which onPause balances.
		sendMessageRequest();
		JPushInterface.onResume(instance);
		AppUtils.registerActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(instance);
	}

	@Override
	public void onBackPressed() {
		// The first back press opens the side menu and stops there. With the menu open, back
		// closes it and shows the exit dialog. Minimize sends the user to the home screen and
		// leaves this activity alive; exit stops the music service and kills the process; cancel
		// does nothing.
		if (null != instance) {
			if (!slideMenu.isMenuOpen()) {
				slideMenu.openMenu();
				return;
			} else {
				slideMenu.closeMenu();
			}
		}

		new OutDialog(MainActivity.this, "是否退出?", "最小化", "退出", "取消", new OutDialog.OutDialogListener() {

			@Override
			public void onSmall() {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}

			@Override
			public void onOut() {
				if (MusicService.instance != null) {
					MusicService.instance.stopSelf();
				}
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
				System.exit(0);
			}

			@Override
			public void onCancel() {
			}
		}).show();
	}
}
