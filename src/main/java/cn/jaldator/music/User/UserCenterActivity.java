/*
 * Shows the personal center screen: a prompt with login and register entries when no one is logged
 * in, or a pull-to-refresh list whose header shows the user's profile, points, sign-in state and
 * message counts. onCreate builds the top bar, calls loadContent to choose between the two views
 * and registers a broadcast receiver, which onDestroy unregisters. The logged-in view starts
 * UserInfoTask, which posts the stored session fields to the server and, on success, saves the
 * returned session and profile data through UserDataStore and fills the header. Pulling the list
 * and several broadcasts repeat that request. Both background tasks share retryCount, so only the
 * first server error clears the stored session and opens the login screen.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.library.data.FileStore;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.CircleImage.MyCircleImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.ActCity.ActCityActivity;
import cn.jaldator.music.More.SettingActivityFanKui;
import cn.jaldator.music.More.SettingActivitySCJ;
import cn.jaldator.music.R;
import cn.jaldator.music.shop.TradeCallback;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心页面
 */
public class UserCenterActivity extends Activity
		implements XListView.IXListViewListener {
	private Activity activity;
	private TextView nickNameText, levelText, birthdayText, fortuneText,
			levelNumText, sysMsgCountText;
	private TextView signText, msgText;
	private ImageView signInNewIcon;
	private MyCircleImageView avatarImage;
	private XListView listView;
	private View headerView;
	private UserDataStore preferenceCache;
	/**
	 * Time in milliseconds of the last accepted refresh; onRefresh ignores pulls that come less
	 * than 5000 ms after it.
	 */
	private long lastRefreshTime;
	/**
	 * Formatted form of lastRefreshTime; onRefresh puts this previous value on the list before
	 * replacing it, so the list shows when the last refresh started.
	 */
	private String refreshTime;
	private MessageReceiver receiver;
	/**
	 * Taken from f_avatar in the last successful user-info reply; deleteAvatarFromAlbum derives a
	 * file name from it and returns at once while it is null or empty.
	 */
	private String avatarUrl;
	/**
	 * Reply of the signcheck call, written by MessageFetchTask on its background thread and read
	 * later in that task's onPostExecute.
	 */
	private JSONObject signCheckJson;
	/**
	 * Shared by both tasks: 0 until the first server error, which sets it to 1. Nothing in this
	 * class resets it, so later errors neither clear the session again nor reopen the login
	 * screen.
	 */
	private int retryCount = 0;
	/**
	 * f_user_id from the last successful user-info reply, passed on to UserIntegral; it stays null
	 * until such a reply arrives.
	 */
	private String userId;
	/**
	 * Read once from the "isTop" extra; when true the logged-in view shows the top bar with its
	 * back button.
	 */
	private boolean isTopMode;
	private View nickNameLayout;
	/**
	 * Set by loadContent; nothing in this class reads it.
	 */
	public boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, 0);

		this.activity = this;
		this.preferenceCache = new UserDataStore(this.activity);

		this.setContentView(R.layout.user_center_ac_layout);

		// A missing "isTop" extra counts as false, which leaves the top bar as the layout defines
		// it.
		this.isTopMode = this.activity.getIntent().getBooleanExtra("isTop",
				false);

		UserDataStore dataStore = new UserDataStore(this.activity);
		String uid = dataStore.getString("uid");

		// 头部
		TopWidget topWidget = new TopWidget(this);
		topWidget.setTitle("我的");
		topWidget.hideEdit();
		topWidget.setSearchCode(2);

		// Must run after setContentView, because both views it can show are found by id in that
		// layout.
		this.loadContent();
		//注册负责消息的处理
		this.registerMsgReceiver();

	}

	// 加载内容
	public void loadContent() {
		// Raised before the login check, so it is true whichever view is shown.
		loaded = true;
		if (AppUtils.isLoggedIn(this.activity)) {
			this.showLoggedIn();
		} else {
			showNoLoginView();
		}
	}

	// 登录前的提示界面
	private void showNoLoginView() {
		// The prompt and the user center live in the same layout; this view hides the user center
		// and shows the prompt, and initLoggedInView does the reverse.
		RelativeLayout noLogin = (RelativeLayout) this.activity.findViewById(R.id.rLayout_noLogin);
		RelativeLayout usercenter = (RelativeLayout) this.activity.findViewById(R.id.rLayout_usercenter);
		noLogin.setVisibility(View.VISIBLE);
		usercenter.setVisibility(View.GONE);

		Button loginButton = (Button) this.activity.findViewById(R.id.login);
		Button regisButton = (Button) this.activity.findViewById(R.id.regis);

		//预产期
		RelativeLayout rl_yuchanqi = (RelativeLayout) this.activity.findViewById(R.id.rl_yuchanqi);
		//积分
		RelativeLayout rl_jifeng = (RelativeLayout) this.activity.findViewById(R.id.rl_jifen);
		//账号设置
		RelativeLayout rl_setting = (RelativeLayout) this.activity.findViewById(R.id.rl_setting);
		//意见反馈
		RelativeLayout rl_idea = (RelativeLayout) this.activity.findViewById(R.id.rl_idea);

		//选择预产期
		rl_yuchanqi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens ActCityActivity with isFirst false; the logged-in header wires the same
				// action to its own row.
				Intent intent = new Intent(activity, ActCityActivity.class);
				intent.putExtra("isFirst", false);
				activity.startActivity(intent);
			}
		});

		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openActivity(activity, UserLoginActivity.class);
			}
		});

		regisButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openActivity(activity, UserRegActivity.class);
			}
		});

		//积分
		rl_jifeng.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserIntegralBuy.class));
			}
		});

		//账号设置
		rl_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent settingIntent = new Intent(activity,
						UserSetting.class);
				settingIntent.putExtra("back", true);
				activity.startActivity(settingIntent);
			}
		});

		//意见反馈
		rl_idea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, SettingActivityFanKui.class));
			}
		});
	}

	/**
	 * Used after a server error and on the "login" broadcast; it only opens the login screen and
	 * leaves the current view as it is.
	 */
	public void goToLogin() {
		AppUtils.openActivity(this.activity, UserLoginActivity.class);
	}

	// 登录后界面
	public void showLoggedIn() {
		this.initLoggedInView();
	}

	public void initLoggedInView() {
		// 更改显示界面
		RelativeLayout noLogin = (RelativeLayout) this.activity.findViewById(R.id.rLayout_noLogin);
		RelativeLayout usercenter = (RelativeLayout) this.activity.findViewById(R.id.rLayout_usercenter);
		noLogin.setVisibility(View.GONE);
		usercenter.setVisibility(View.VISIBLE);

		this.listView = (XListView) this.activity.findViewById(R.id.xlistview);
		this.setupListView(this.listView);
		this.listView.setXListViewListener(this);

		// The header is inflated and added only once, so later calls from broadcasts or refreshes
		// rebind the same header instead of stacking copies. The adapter is set to null after
		// adding it, so the list holds nothing but the header.
		if (this.headerView == null) {
			this.headerView = LayoutInflater.from(this.activity).inflate(R.layout.user_center_view, null);
			this.listView.addHeaderView(this.headerView);
			this.listView.setAdapter(null);
		}
		// Every header view is looked up again on each call; UserInfoTask and setSysMsgCount write
		// to these fields.
		this.nickNameText = (TextView) this.headerView.findViewById(R.id.nick_name);
		this.levelText = (TextView) this.headerView.findViewById(R.id.range_name);
		this.birthdayText = (TextView) this.headerView.findViewById(R.id.birthday);
		this.avatarImage = (MyCircleImageView) this.headerView.findViewById(R.id.user_imgicon);
		this.fortuneText = (TextView) this.headerView.findViewById(R.id.ll_jifen_textdescrip);
		this.msgText = (TextView) this.headerView.findViewById(R.id.rl_msg_textdescrip);
		this.signText = (TextView) this.headerView.findViewById(R.id.ll_qiandao_textdescrip);
		this.signInNewIcon = (ImageView) this.headerView.findViewById(R.id.ll_qiandao_new);
		this.sysMsgCountText = (TextView) this.headerView.findViewById(R.id.rl_sysmsg_new);
		this.levelNumText = (TextView) this.headerView.findViewById(R.id.range_num);
		this.nickNameLayout = this.headerView.findViewById(R.id.ll_nickname);

		// Without a network no request is sent, so no loading dialog appears and the header keeps
		// its layout defaults or the values of an earlier reply.
		if (AppUtils.isNetworkAvailable(this.activity)) {
			UserInfoTask task = new UserInfoTask();
			task.execute(new String[]{""});
		}

		RelativeLayout topLayout = (RelativeLayout) this.activity.findViewById(R.id.layout_top);
		if (this.isTopMode) {
			topLayout.setVisibility(View.VISIBLE);
		}
		Button returnButton = (Button) this.activity.findViewById(R.id.button_go_back);
		returnButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		RelativeLayout usercenterLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_user_center);
		RelativeLayout signLayout = (RelativeLayout) this.headerView.findViewById(R.id.ll_qiandao);
		RelativeLayout fortuneLayout = (RelativeLayout) this.headerView.findViewById(R.id.ll_jifen);
		RelativeLayout integralLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_jifen);
		RelativeLayout sysMsgLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_sysmsg);
		RelativeLayout statusLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_dongtai);
		RelativeLayout discussionLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_invitation);
		RelativeLayout activitiesLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_activities);
		RelativeLayout goodsCollectLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_collect);
		RelativeLayout guanzhuLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_guanzhufensi);
		RelativeLayout msgLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_msg);
		RelativeLayout settingLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_setting);
		RelativeLayout ideaLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_idea);
		RelativeLayout orderLayout = (RelativeLayout) this.headerView.findViewById(R.id.rl_order);
		RelativeLayout rl_yuchanqi = (RelativeLayout) this.headerView.findViewById(R.id.login_rl_yuchanqi);

		orderLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 我的订单
				AlibcMyOrdersPage alibcMyOrdersPage = new AlibcMyOrdersPage(
						0,
						true);

				AlibcTrade.show(activity,
						alibcMyOrdersPage,
						new AlibcShowParams(OpenType.Auto, false),
						null,
						null,
						new TradeCallback());
			}
		});

		rl_yuchanqi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ActCityActivity.class);
				intent.putExtra("isFirst", false);
				activity.startActivity(intent);
			}
		});


		usercenterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserEditActivity.class));
			}
		});

		signLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is hidden when the last reply's sign object had isview 0, which is read
				// as already signed in today; while it is visible the sign-in screen opens.
				if (signInNewIcon.getVisibility() == View.GONE) {
					AppUtils.showToast(activity, "您今天已经签到过了!");
				} else {
					startActivity(new Intent(activity,
							UserSignInActivity.class));
				}
			}
		});
		fortuneLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						UserIntegral.class);
				// userId is null here until a user-info reply has arrived.
				intent.putExtra("userid", userId);
				startActivity(intent);
			}
		});
		// 积分商城兑换
		integralLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserIntegralBuy.class));
			}
		});
		sysMsgLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Login is checked again at click time; a logged-out user goes to the login screen
				// with the target class name in the "activity" extra instead.
				if (AppUtils.isLoggedIn(activity)) {
					intent.setClass(activity, UserSystemMsgListActivity.class);
				} else {
					intent.putExtra("activity",
							"cn.jaldator.music.User.UserSystemMsgListActivity");
					intent.setClass(activity, UserLoginActivity.class);
				}

				activity.startActivity(intent);
			}
		});

		statusLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserDynamicActivity.class));
			}
		});

		discussionLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserMyTopic.class));
			}
		});
		activitiesLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(activity, UserMyHD.class));
			}
		});

		goodsCollectLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(activity, SettingActivitySCJ.class));
			}
		});


		guanzhuLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, UserFocusAndFans.class);
				startActivity(intent);
			}
		});

		msgLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity,
						UserMessageListsActivity.class));
			}
		});

		settingLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent settingIntent = new Intent(activity,
						UserSetting.class);
				settingIntent.putExtra("back", true);
				activity.startActivity(settingIntent);
			}
		});

		ideaLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(activity, SettingActivityFanKui.class));
			}
		});
	}

	private void setupListView(XListView listView) {
		// Loading more is disabled and only pull-to-refresh is on, so onLoadMore is never needed.
		listView.setDividerHeight(0);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		// Counts the moment the list is set up as a refresh, so a pull within 5 s of showing the
		// view is ignored because UserInfoTask has just been started.
		this.lastRefreshTime = System.currentTimeMillis();
		this.refreshTime = AppUtils.formatTime(this.lastRefreshTime);

		listView.setRefreshTime(this.refreshTime);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterMsgReceiver();
	}

	/**
	 * A count above 0 shows the number on the badge; 0 or a negative count hides it. The null
	 * check covers calls made before initLoggedInView has bound the badge.
	 */
	public void setSysMsgCount(int count) {
		if (this.sysMsgCountText != null) {
			if (count > 0) {
				this.sysMsgCountText.setVisibility(View.VISIBLE);
				this.sysMsgCountText.setText("" + count);
			} else {
				this.sysMsgCountText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 个人信息请求
	 */
	private class UserInfoTask extends AsyncTask {
		/**
		 * Hold the parsed reply and its parts; results pass from doInBackground to onPostExecute
		 * through these fields, not through the return value.
		 */
		JSONObject responseJson, userInfo, babyInfo, contactInfo, userConfig;
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			// The raw AsyncTask passes an Object array; execute is always called here with a
			// one-element String array, which is unused.
			return this.requestUserInfo((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// result is always null because requestUserInfo returns null; handleUserInfo reads
			// responseJson instead.
			this.handleUserInfo((String) result);
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the request and dismissed first thing in
			// handleUserInfo, on success or failure alike.
			this.loadingDialog = AppUtils
					.showLoadingDialog(UserCenterActivity.this.activity);
		}

		/**
		 * Builds a multipart form from the stored uid, sid, code and btime and posts it to
		 * GetUserInfoByUid. Network and JSON errors are printed and leave responseJson null, which
		 * handleUserInfo reports with a toast.
		 */
		protected String requestUserInfo(String... params) {
			ApiClient client = new ApiClient(UserCenterActivity.this.activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				UserDataStore store = new UserDataStore(
						UserCenterActivity.this.activity);
				String uid = store.getString("uid");
				String sid = store.getString("sid");
				String btime = store.getString("btime");
				String code = store.getString("code");

				entity.addPart("userid", new StringBody(uid));
				entity.addPart("sid", new StringBody(sid));
				entity.addPart("code", new StringBody(code));
				entity.addPart("btime", new StringBody(btime));

				// A fixed value sent as a UTF-8 part with every user-info request.
				entity.addPart("v", new StringBody("312", Charset
						.forName("UTF-8")));

				this.responseJson = client.post("GetUserInfoByUid", entity);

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

		/**
		 * Runs on the UI thread. It stops the list's refresh indicator, then either fills the
		 * header from a successful reply or, on a server error, takes the shared retry path that
		 * clears the session once.
		 */
		protected void handleUserInfo(String arg0) {
			AppUtils.dismissLoadingDialog(UserCenterActivity.this.activity,
					this.loadingDialog);
			UserCenterActivity.this.listView.stopRefresh();
			if (this.responseJson == null) {
				AppUtils.showToast(UserCenterActivity.this.activity, "获取个人信息失败，请稍后重试");
			}

			if (this.responseJson != null) {
				// optInt yields 0 when "error" is missing, so such a reply is treated as a
				// success.
				int error = this.responseJson.optInt("error");
				if (error == 0) {
					UserDataStore store = new UserDataStore(
							UserCenterActivity.this.activity);
					// Passes each returned session field with its name to UserDataStore, so the
					// next request posts the values this reply handed back.
					store.putString(this.responseJson.optString("sid"),
							"sid");
					store.putString(this.responseJson.optString("uid"),
							"uid");
					store.putString(this.responseJson.optString("code"),
							"code");
					store.putString(this.responseJson.optString("btime"),
							"btime");

					UserCenterActivity.this.nickNameLayout
							.setVisibility(View.VISIBLE);
					this.userInfo = this.responseJson
							.optJSONObject("userinfo");
					// Later used as the "userid" extra for UserIntegral.
					UserCenterActivity.this.userId = this.userInfo
							.optString("f_user_id");
					this.babyInfo = this.responseJson
							.optJSONObject("baby");
					this.contactInfo = this.responseJson
							.optJSONObject("contact");
					this.userConfig = this.responseJson
							.optJSONObject("userconfig");

					// The sub-objects are stored so other screens can read them without a new
					// request.
					store.putJsonObject(this.userInfo, "userinfo");
					store.putJsonObject(this.babyInfo, "baby");
					store.putJsonObject(this.contactInfo, "contact");
					store.putJsonObject(this.userConfig, "userconfig");

					UserCenterActivity.this.nickNameText
							.setText(this.userInfo
									.optString("f_loginname"));
					UserCenterActivity.this.levelText
							.setText(this.userInfo.optString("f_level"));
					// The level number gets a "LV." prefix, for example f_level_num "3" is shown
					// as "LV.3".
					UserCenterActivity.this.levelNumText.setText("LV."+this.userInfo.optString("f_level_num"));

					// 预产期
					String birthdayText = this.userInfo.optString("f_babybirth");
					if (birthdayText
							.equals("0000-00-00") || (birthdayText
							.length() == 0)) {
						UserCenterActivity.this.birthdayText.setText("");
					} else {
						if (!TextUtils.isEmpty(birthdayText) && !birthdayText.equals("none")) {
							UserCenterActivity.this
									.birthdayText
									.setText("预产期："
											+ birthdayText);
						} else {
							UserCenterActivity.this.birthdayText.setText("");
						}

					}

					UserCenterActivity.this.avatarUrl = this.userInfo
							.optString("f_avatar");
					// optString returns an empty string for a missing f_avatar, so no image is
					// loaded and the avatar keeps its current picture.
					if (UserCenterActivity.this.avatarUrl.length() != 0) {
						AppUtils.loadImage(UserCenterActivity.this.avatarUrl,
								UserCenterActivity.this.avatarImage, null, 0);
					}
					UserCenterActivity.this.fortuneText
							.setText(this.userInfo
									.optString("f_fortune"));

					JSONObject signObject = this.responseJson
							.optJSONObject("sign");
					UserCenterActivity.this.signText.setText(signObject
							.optString("text"));
					// isview 0 hides the sign-in badge and any other value shows it; the sign
					// row's click handler depends on this visibility.
					if (signObject.optInt("isview") == 0) {
						UserCenterActivity.this.signInNewIcon
								.setVisibility(View.GONE);
					} else {
						UserCenterActivity.this.signInNewIcon
								.setVisibility(View.VISIBLE);
					}

					JSONObject msgObject = this.responseJson
							.optJSONObject("msg");
					// The "system" count decides whether the system-message badge is shown,
					// through setSysMsgCount.
					UserCenterActivity.this.setSysMsgCount(msgObject
							.optInt("system"));
					UserCenterActivity.this.msgText.setText(msgObject
							.optString("message"));

				} else {

					// Only the first error clears the four session fields and opens login; each
					// field is written with an empty value.
					if (UserCenterActivity.this.retryCount == 0) {
						UserCenterActivity.this.retryCount = 1;
						UserDataStore userDataStore = new UserDataStore(
								UserCenterActivity.this.activity);
						userDataStore.putString("", "sid");
						userDataStore.putString("", "uid");
						userDataStore.putString("", "code");
						userDataStore.putString("", "btime");

						UserCenterActivity.this.goToLogin();
					}
				}
			}
		}
	}

	/**
	 * 消息请求
	 */
	private class MessageFetchTask extends AsyncTask {
		/**
		 * Reply of GetMyMessages, set on the background thread and read in handleMessageResult.
		 */
		JSONObject messageJson;

		@Override
		protected Object doInBackground(Object[] params) {
			// As in UserInfoTask, the return value is always null and the replies travel through
			// fields.
			return this.requestMessages((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.handleMessageResult((String) result);

		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Builds one form from the stored session fields and posts it first to GetMyMessages and
		 * then to signcheck; an exception in either call is printed and leaves the later reply
		 * null.
		 */
		protected String requestMessages(String... params) {

			ApiClient client = new ApiClient(UserCenterActivity.this.activity);
			try {

				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore store = new UserDataStore(
						UserCenterActivity.this.activity);
				reqEntity.addPart("userid",
						new StringBody(store.getString("uid")));
				reqEntity.addPart("sid",
						new StringBody(store.getString("sid")));
				reqEntity.addPart("code",
						new StringBody(store.getString("code")));
				reqEntity.addPart("btime",
						new StringBody(store.getString("btime")));
				reqEntity.addPart("sid",
						new StringBody(store.getString("sid")));

				this.messageJson = client.post("GetMyMessages", reqEntity);
				UserCenterActivity.this.signCheckJson = client.post(
						"signcheck", reqEntity);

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

		protected void handleMessageResult(String arg0) {
			try {
				// Nothing is updated unless both replies arrived.
				if (this.messageJson == null || UserCenterActivity.this.signCheckJson == null) return;
				// getInt throws when "error" is missing; the catch below prints it and skips the
				// rest, including the sign-in toast.
				int error = this.messageJson.getInt("error");
				int signCheckError = UserCenterActivity.this.signCheckJson
						.getInt("error");
				// On success the returned session fields are saved and only the message text is
				// updated; the system-message badge is left as it is.
				if (error == 0) {
					UserDataStore store = new UserDataStore(
							UserCenterActivity.this.activity);
					store.putString(this.messageJson.optString("sid"), "sid");
					store.putString(this.messageJson.optString("uid"), "uid");
					store.putString(this.messageJson.optString("code"), "code");
					store.putString(this.messageJson.optString("btime"), "btime");
					UserCenterActivity.this.msgText.setText(this.messageJson
							.optString("message"));
				} else {

					if (UserCenterActivity.this.retryCount == 0) {
						UserCenterActivity.this.retryCount = 1;
						UserDataStore userDataStore = new UserDataStore(
								UserCenterActivity.this.activity);
						userDataStore.putString("", "sid");
						userDataStore.putString("", "uid");
						userDataStore.putString("", "code");
						userDataStore.putString("", "btime");

						UserCenterActivity.this.goToLogin();
					}

				}
				// Checked on its own, so the sign-in toast can appear together with either branch
				// above.
				if (signCheckError != 0) {
					AppUtils.showToast(UserCenterActivity.this.activity, "您不可以签到哦！");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onRefresh() {
		// Reads the "bithdayText" key from the store and shows it as a due date unless it is
		// empty, "none" or "0000-00-00"; this runs before the throttle check, so it happens on
		// every pull.
		String bithday = this.preferenceCache
				.getString("bithdayText");
		if (!TextUtils.isEmpty(bithday) && !bithday.equals("none")) {
			if (this.birthdayText != null
					&& !bithday.equals("0000-00-00")) {
				this.birthdayText
						.setText("预产期："
								+ bithday);

			}

		}
		// Throttle: if the last refresh was at t and the user pulls at t + 3000 ms, the indicator
		// is stopped and no request is sent; at t + 5000 ms or later a new UserInfoTask runs.
		if ((System.currentTimeMillis() - this.lastRefreshTime) < 5000) {
			this.listView.stopRefresh();
			return;
		}

		if (this.listView != null) {
			// Shows the time of the previous refresh, then records now as the new last refresh.
			this.listView.setRefreshTime(this.refreshTime);
			this.lastRefreshTime = System.currentTimeMillis();
			this.refreshTime = AppUtils.formatTime(this.lastRefreshTime);

			if (AppUtils.isNetworkAvailable(this.activity)) {
				UserInfoTask task = new UserInfoTask();
				task.execute(new String[]{""});
			}

		}
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * 广播注册和处理
	 */
	public void registerMsgReceiver() {

		// Registered in onCreate and unregistered in onDestroy; it listens on the app's
		// "cn.jaldator.music" action for the messages handled in MessageReceiver.
		this.receiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.jaldator.music");
		this.activity.registerReceiver(this.receiver, filter);
	}

	public void unregisterMsgReceiver() {
		if (this.receiver != null) {
			this.activity.unregisterReceiver(this.receiver);
		}
	}

	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each "msg" value is tested separately: "login" shows the prompt view and opens
			// login, "region" and "loginOK" send a "province" message and rebuild the logged-in
			// view, "userInfoUpdata" rebuilds it, "headfaceUpdate" deletes the cached avatar file,
			// and "messageNum" fetches messages.
			if (intent.getExtras().getString("msg").equals("login")) {
				UserCenterActivity.this.showNoLoginView();
				UserCenterActivity.this.goToLogin();
			}
			if (intent.getExtras().getString("msg").equals("region")) {

				// The "province" message goes out on the same action, so this receiver gets it
				// too, but no branch here matches it.
				Intent intentLoction = new Intent();
				intentLoction.setAction("cn.jaldator.music");
				intentLoction.putExtra("msg", "province");
				// 发送广播
				UserCenterActivity.this.activity.sendBroadcast(intentLoction);
				UserCenterActivity.this.showLoggedIn();

			}
			if (intent.getExtras().getString("msg").equals("loginOK")) {
				Intent intentLoction = new Intent();
				intentLoction.setAction("cn.jaldator.music");
				intentLoction.putExtra("msg", "province");
				// 发送广播
				UserCenterActivity.this.activity.sendBroadcast(intentLoction);
				UserCenterActivity.this.showLoggedIn();
			}

			if (intent.getExtras().getString("msg").equals("userInfoUpdata")) {
				UserCenterActivity.this.showLoggedIn();
			}
			if (intent.getExtras().getString("msg").equals("headfaceUpdate")) {
				UserCenterActivity.this.deleteAvatarFromAlbum();
			}
			if (intent.getExtras().getString("msg").equals("messageNum")) {
				if (AppUtils.isNetworkAvailable(UserCenterActivity.this.activity)) {
					UserDataStore userDataStore = new UserDataStore(
							UserCenterActivity.this.activity);
					String uid = userDataStore.getString("uid");
					// Messages are fetched only when a uid is stored, which is not the case after
					// the session fields were cleared.
					if (!uid.equals("")) {

						MessageFetchTask task = new MessageFetchTask();
						task.execute(new String[]{""});
					}

				}
			}
		}
	}

	public void deleteAvatarFromAlbum() {

		// 清除相册中的头像文件
		if (TextUtils.isEmpty(this.avatarUrl)) {
			return;
		}
		// Takes the text after the last "/" and drops the last four characters: for avatarUrl
		// "avatars/123.png", beginIndex is 8, the substring from 8 to 11 is "123", and "album/123"
		// is deleted from FileStore's base directory.
		int beginIndex = this.avatarUrl.lastIndexOf("/") + 1;
		String albumPart = this.avatarUrl.substring(beginIndex,
				this.avatarUrl.length() - ".png".length());
		FileStore fileStore = new FileStore(this.activity);
		fileStore.deleteFromBaseDir("album/" + albumPart);
	}
}
