/*
 * Shows the user-centre tab: a logged-out panel with login and register buttons, or a
 * pull-to-refresh list whose header holds profile details, counters and rows that open other
 * activities. loadData picks the panel, and showUserCenter binds the header and starts
 * UserInfoTask. That task posts the stored uid, sid, code and btime to the API, writes the
 * returned session values and profile sections back to UserDataStore, and fills the header on the
 * UI thread. A broadcast receiver on the app's action can refresh the header, return to login,
 * delete the avatar file or start MessageTask for the message text and sign-in check. Both tasks
 * share retryCount, so only the first server error clears the stored credentials and opens login.
 */
package cn.jaldator.music.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.FileStore;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.CircleImage.MyCircleImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.ActCity.ActCityActivity;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.More.SettingActivityFanKui;
import cn.jaldator.music.More.SettingActivitySCJ;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserDynamicActivity;
import cn.jaldator.music.User.UserEditActivity;
import cn.jaldator.music.User.UserFocusAndFans;
import cn.jaldator.music.User.UserIntegral;
import cn.jaldator.music.User.UserIntegralBuy;
import cn.jaldator.music.User.UserLoginActivity;
import cn.jaldator.music.User.UserMessageListsActivity;
import cn.jaldator.music.User.UserMyHD;
import cn.jaldator.music.User.UserMyTopic;
import cn.jaldator.music.User.UserRegActivity;
import cn.jaldator.music.User.UserSetting;
import cn.jaldator.music.User.UserSignInActivity;
import cn.jaldator.music.User.UserSystemMsgListActivity;
import cn.jaldator.music.shop.TradeCallback;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIndexFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Static handle set in both the constructor and onCreateView, so it points at the most
	 * recently created or recreated fragment.
	 */
	public static UserIndexFragment instance;

	/**
	 * Header widgets stay null until showUserCenter binds them; setSysMsgCount and setAvatar check
	 * for null before using theirs.
	 */
	private TextView levelNumText, nickNameText, rangeNameText, birthdayText, jifenText;

	private TextView msgDescText, signDescText;

	private ImageView signInNewBadge;

	// 用户头像
	private MyCircleImageView avatarView;

	private TextView sysMsgBadge;
	/**
	 * Holds the last accepted refresh time formatted for the list's refresh label; lastRefreshTime
	 * holds the same moment in milliseconds and gates onRefresh.
	 */
	private String refreshTimeText;

	private long lastRefreshTime;

	/**
	 * Taken from MainActivity.instance, not from getActivity(), so every Intent, receiver
	 * registration and data store below uses that activity.
	 */
	private Activity activity;

	private View rootView;

	private XListView listView;

	private View nicknameLayout;

	/**
	 * Read from the host activity's "isTop" extra; when true, showUserCenter reveals the top bar,
	 * whose back button finishes the activity.
	 */
	private boolean isTop;

	private LayoutInflater inflater;

	private ViewGroup container;

	/**
	 * Written by MessageTask on its background thread and read in its onPostExecute; unlike
	 * messageJson, it lives on the fragment rather than on the task.
	 */
	private JSONObject signCheckJson;

	/**
	 * Set from userinfo.f_user_id after a successful user-info load and passed as the "userid"
	 * extra to UserIntegral.
	 */
	private String userId; // 用户ID

	/**
	 * Last avatar URL from the server; deleteAvatarFromAlbum derives the album file name from it.
	 */
	private String avatarUrl;

	/**
	 * Starts at 0 and becomes 1 on the first server error in either task; nothing here sets it
	 * back, so later errors skip the credential wipe.
	 */
	private int retryCount = 0;

	/**
	 * Non-null once registerReceiver has run; onCreateView registers only while it is null, so a
	 * recreated view does not register a second receiver.
	 */
	private UserIndexReceiver receiver;

	/**
	 * One header per created view: onCreateView resets it to null, so showUserCenter adds a fresh
	 * header to the new list.
	 */
	private View headerView;

	private cn.jaldator.framework.library.data.UserDataStore prefs;

	/**
	 * Sets instance and activity before any view exists, so the fragment can be reached early;
	 * onCreateView assigns both again.
	 */
	public UserIndexFragment() {
		super();
		instance = this;
		activity = MainActivity.instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		activity = MainActivity.instance;
		prefs = new UserDataStore(activity);
		rootView = inflater.inflate(R.layout.user_center_layout, container, false);
		isTop = activity.getIntent().getBooleanExtra("isTop", false);
		new UserDataStore(activity).getString("uid");
		this.inflater = inflater;
		this.container = container;
		headerView = null;
		if (receiver == null)
			registerReceiver();
		return rootView;
	}
	/**
	 * Marks the fragment as loaded and shows either the user centre or the logged-out panel, based
	 * on AppUtils.isLoggedIn.
	 */
	public void loadData() {
		loaded=true;
		if (AppUtils.isLoggedIn(activity)) {
			refreshUserInfo();
		} else {
			showLoginPanel();
		}
	}
	// 显示登录界面
	private void showLoginPanel() {

		// Hides the user-centre layout and binds the logged-out panel; most of its rows open the
		// same screens as the matching header rows.
		RelativeLayout loginLayout = (RelativeLayout) rootView.findViewById(R.id.rLayout_noLogin);

		RelativeLayout userCenterLayout = (RelativeLayout) rootView.findViewById(R.id.rLayout_usercenter);

		loginLayout.setVisibility(View.VISIBLE);
		userCenterLayout.setVisibility(View.GONE);
		// 绑定事件
		Button loginButton = (Button) rootView.findViewById(R.id.login);
		Button registerButton = (Button) rootView.findViewById(R.id.regis);
		
		RelativeLayout rl_YuchanqiRl = (RelativeLayout) rootView.findViewById(R.id.rl_yuchanqi);	
		RelativeLayout rl_jifen = (RelativeLayout) rootView.findViewById(R.id.rl_jifen);
		RelativeLayout rl_setting = (RelativeLayout) rootView.findViewById(R.id.rl_setting);
		RelativeLayout rl_idea = (RelativeLayout) rootView.findViewById(R.id.rl_idea);
		rl_YuchanqiRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ActCityActivity.class);
				intent.putExtra("isFirst", false);
				activity.startActivity(intent);
			}
		});
		

		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				AppUtils.openActivity(activity, UserLoginActivity.class);
			}

		});

		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openActivity(activity, UserRegActivity.class);
			}
		});
		
		// Opens UserIntegralBuy without a user id, unlike the header's ll_jifen row, which passes
		// userId to UserIntegral.
		rl_jifen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentIntegral = new Intent(activity, UserIntegralBuy.class);
				startActivity(intentIntegral);
			}
		});
		rl_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentSet = new Intent(activity, UserSetting.class);
				// Both settings rows pass "back" as true to UserSetting.
				intentSet.putExtra("back", true);
				activity.startActivity(intentSet);
			}
		});
		
		rl_idea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, SettingActivityFanKui.class));
			}
		});

	}
	/**
	 * Opens UserLoginActivity; called by the receiver's "login" branch and by both tasks after
	 * their first server error.
	 */
	public void goToLogin() {
		AppUtils.openActivity(activity, UserLoginActivity.class);
	}

	/**
	 * Alias for showUserCenter, used by the receiver so each refresh rebinds the header and
	 * reloads user info.
	 */
	public void refreshUserInfo() {
		showUserCenter();
	}

	/**
	 * Switches to the logged-in layout, binds the header widgets and every row's listener, then
	 * requests user info when the network is up; repeated calls replace the listeners instead of
	 * stacking them.
	 */
	public void showUserCenter() {

		RelativeLayout loginLayout = (RelativeLayout) rootView.findViewById(R.id.rLayout_noLogin);

		RelativeLayout userCenterLayout = (RelativeLayout) rootView.findViewById(R.id.rLayout_usercenter);

		loginLayout.setVisibility(View.GONE);
		userCenterLayout.setVisibility(View.VISIBLE);

		// 初始化列表
		listView = (XListView) rootView.findViewById(R.id.xlistview);
		// setupListView also resets lastRefreshTime, so a pull within 5 s of any showUserCenter
		// call is ignored by onRefresh.
		setupListView(listView);
		listView.setXListViewListener(this);

		// 添加头部视图
		 if (headerView == null) {
		 // Header and null adapter are set only for a new header, so a second call reuses the
		 // existing header instead of adding another.
		 headerView =
		LayoutInflater.from(activity).inflate(R.layout.user_center_view, null);
		 listView.addHeaderView(headerView);
		 listView.setAdapter(null);
		  }

		/* 头部视图中的控件 */
		nickNameText = (TextView) headerView.findViewById(R.id.nick_name);
		rangeNameText = (TextView) headerView.findViewById(R.id.range_name);
		birthdayText = (TextView) headerView.findViewById(R.id.birthday);
		avatarView = (MyCircleImageView) headerView.findViewById(R.id.user_imgicon);

		jifenText = (TextView) headerView.findViewById(R.id.ll_jifen_textdescrip);

		msgDescText = (TextView) headerView.findViewById(R.id.rl_msg_textdescrip);


		signDescText = (TextView) headerView.findViewById(R.id.ll_qiandao_textdescrip);
		signInNewBadge = (ImageView)headerView.findViewById(R.id.ll_qiandao_new);

		sysMsgBadge = (TextView) headerView.findViewById(R.id.rl_sysmsg_new);

		// 用户等级
		levelNumText = (TextView) headerView.findViewById(R.id.range_num);
		nicknameLayout = headerView.findViewById(R.id.ll_nickname);
		// Without network no request is made, and the header keeps the layout's texts or those
		// from an earlier load.
		if (AppUtils.isNetworkAvailable(activity)) {
			UserInfoTask userInfoTask = new UserInfoTask();
			userInfoTask.execute(new String[]{""});
		}

		// 顶部栏返回键
		// 非底部导航进入触发
		RelativeLayout backLayout = (RelativeLayout) rootView.findViewById(R.id.layout_top);
		// The top bar is only ever shown here, never hidden again.
		if (isTop) {
			backLayout.setVisibility(View.VISIBLE);
		}

		Button goBack = (Button) rootView.findViewById(R.id.button_go_back);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		RelativeLayout rl_userCenterRl = (RelativeLayout) headerView.findViewById(R.id.rl_user_center);	
		RelativeLayout ll_QiandaoLl = (RelativeLayout) headerView.findViewById(R.id.ll_qiandao);		
		RelativeLayout ll_jifen = (RelativeLayout) headerView.findViewById(R.id.ll_jifen);
		
		RelativeLayout rl_jifen = (RelativeLayout) headerView.findViewById(R.id.rl_jifen);
		RelativeLayout rl_MsgRl = (RelativeLayout) headerView.findViewById(R.id.rl_sysmsg);
		RelativeLayout rl_DongtaiRl = (RelativeLayout) headerView.findViewById(R.id.rl_dongtai);
		
		RelativeLayout rl_invitation = (RelativeLayout) headerView.findViewById(R.id.rl_invitation);			
		RelativeLayout rl_active = (RelativeLayout) headerView.findViewById(R.id.rl_activities);
		
		RelativeLayout rl_scRl = (RelativeLayout) headerView.findViewById(R.id.rl_collect);	
		RelativeLayout rl_GuanzhuFensiRl = (RelativeLayout) headerView.findViewById(R.id.rl_guanzhufensi);
		
		RelativeLayout rl_messgeRl = (RelativeLayout) headerView.findViewById(R.id.rl_msg);	
		RelativeLayout rl_settingRl = (RelativeLayout) headerView.findViewById(R.id.rl_setting);		
		RelativeLayout rl_idea = (RelativeLayout) headerView.findViewById(R.id.rl_idea);
		RelativeLayout rl_order = (RelativeLayout) headerView.findViewById(R.id.rl_order);
		RelativeLayout rl_YuchanqiRl = (RelativeLayout) headerView.findViewById(R.id.login_rl_yuchanqi);
		rl_order.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//显示全部订单页
				AlibcMyOrdersPage page = new AlibcMyOrdersPage(0, true);

				AlibcShowParams showParam = new AlibcShowParams(OpenType.Auto, false);
			
				// Opens the trade SDK's orders page with the activity, page and show parameters
				// built above; TradeCallback receives the outcome.
				AlibcTrade.show( activity, page, showParam, null, null, new TradeCallback());
			}
		});

		rl_YuchanqiRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ActCityActivity.class);
				intent.putExtra("isFirst", false);
				activity.startActivity(intent);
			}
		});

		rl_userCenterRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserEditActivity.class));
			}
		});
		
		/*签到*/
		ll_QiandaoLl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the badge as the sign-in state: handleUserInfo hides it when sign.isview is
				// 0, so a hidden badge gives an already-signed-in toast instead of opening
				// UserSignInActivity.
				if(signInNewBadge.getVisibility() == View.GONE){
					AppUtils.showToast(activity, "您今天已经签到过了!");
				}else{
					startActivity(new Intent(activity, UserSignInActivity.class));
				}
			}
		});
		
		ll_jifen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentIntegral = new Intent(activity, UserIntegral.class);
				// userId is null until a user-info load has succeeded, so a tap before that sends
				// a null extra.
				intentIntegral.putExtra("userid", userId);
				startActivity(intentIntegral);
			}
		});
		
		rl_jifen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentIntegral = new Intent(activity, UserIntegralBuy.class);
				startActivity(intentIntegral);
			}
		});

		rl_MsgRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentMsg = new Intent();
				// When logged out, the target class name goes in the login Intent's "activity"
				// extra.
				if (AppUtils.isLoggedIn(activity))
					intentMsg.setClass(activity, UserSystemMsgListActivity.class);
				else {
					intentMsg.putExtra("activity", "cn.jaldator.music.User.UserSystemMsgListActivity");
					intentMsg.setClass(activity, UserLoginActivity.class);
				}
				activity.startActivity(intentMsg);
			}
		});

		rl_DongtaiRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserDynamicActivity.class));

			}
		});

		rl_invitation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(activity, UserMyTopic.class);
				startActivity(intent);
			}

		});

		rl_active.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserMyHD.class));
			}
		});

		rl_scRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, SettingActivitySCJ.class));

			}
		});

		rl_GuanzhuFensiRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserFocusAndFans.class));
			}
		});

		rl_messgeRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, UserMessageListsActivity.class));
			}
		});

		rl_settingRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentSet = new Intent(activity, UserSetting.class);
				intentSet.putExtra("back", true);
				activity.startActivity(intentSet);
			}
		});
		rl_idea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, SettingActivityFanKui.class));
			}
		});
	}

	/**
	 * Disables load-more, keeps pull-to-refresh, and stamps the current time both in
	 * lastRefreshTime and in the list's refresh label.
	 */
	private void setupListView(XListView mListView) {
		mListView.setDividerHeight(0);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);

		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);
		mListView.setRefreshTime(refreshTimeText);

	}

	/**
	 * Shows the count on the system-message badge: 3 gives a visible "3", while 0 or a negative
	 * count hides it. Before showUserCenter binds the badge, the call does nothing.
	 */
	public void setSysMsgCount(int msgCount) {
		if (sysMsgBadge != null) {
			if (msgCount > 0) {
				sysMsgBadge.setVisibility(View.VISIBLE);
				sysMsgBadge.setText(msgCount + "");
			} else {
				sysMsgBadge.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Registers a new receiver for the "cn.jaldator.music" action on the activity and keeps it in
	 * the field; onDestroy unregisters it.
	 */
	public void registerReceiver() {
		receiver = new UserIndexReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.jaldator.music");
		activity.registerReceiver(receiver, filter);
	}

	/**
	 * Unregisters the current receiver if one exists; the field stays set afterwards, so
	 * onCreateView on this instance won't register again.
	 */
	public void unregisterReceiver() {
		if (receiver != null)
			activity.unregisterReceiver(receiver);
	}

	/**
	 * Deletes the album file named after the avatar: the text after the last slash, minus its last
	 * four characters. For example, "img/abc123.jpg" gives "album/abc123". It returns early for
	 * null or too-short URLs: "x/ab" gives start 2 past end 0, and "" gives start 0 past end -4.
	 */
	public void deleteAvatarFromAlbum() {
		String url = avatarUrl;
		if (url == null || url.lastIndexOf("/") + 1 > url.length() - 4)
			return;
		url = url.substring(url.lastIndexOf("/") + 1, url.length() - 4);
		FileStore fileStore = new FileStore(activity);
		fileStore.deleteFromBaseDir("album/" + url);
	}

	/**
	 * Shows the bitmap as the avatar and clears the image loader's disk and memory caches, so
	 * later loads don't reuse cached images; does nothing before the header is bound.
	 */
	public void setAvatar(Bitmap _bitmap) {
		if (avatarView != null) {
			avatarView.setImageBitmap(_bitmap);
			// 清除本地图片和缓存
			ImageLoader.getInstance().clearDiskCache();
			ImageLoader.getInstance().clearMemoryCache();
		}
	}

	/**
	 * Forwards resume to StatService with the host activity; onPause reports the matching pause.
	 */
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

	/**
	 * Unregisters the receiver so the activity stops delivering broadcasts to this destroyed
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	/* 获取用户信息的任务 */
	private class UserInfoTask extends AsyncTask {
		/**
		 * Reply sections are kept in fields: userInfoJson is filled on the background thread and
		 * read in handleUserInfo, so the task's return value carries nothing.
		 */
		JSONObject userConfigJson;
		JSONObject userInfoJson;
		JSONObject babyJson;
		JSONObject userJson;
		JSONObject contactJson;

		private LoadingDialog loadingDialog;

		/**
		 * Shows the loading dialog before the request; handleUserInfo dismisses it first thing.
		 */
		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return requestUserInfo((String[]) params);
		}

		/**
		 * Posts the stored session values plus a fixed "v" part to GetUserInfoByUid and keeps the
		 * parsed reply in userInfoJson. It always returns null. Each run uses a new task, so a
		 * thrown exception leaves userInfoJson null and handleUserInfo shows the network toast.
		 */
		protected String requestUserInfo(String... data) {
			ApiClient apiClient = new ApiClient(activity);

			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				UserDataStore dataStore = new UserDataStore(activity);

				String userid = dataStore.getString("uid");
				String sid = dataStore.getString("sid");
				String btime = dataStore.getString("btime");
				String code = dataStore.getString("code");

				entity.addPart("userid", new StringBody(userid));
				entity.addPart("sid", new StringBody(sid));
				entity.addPart("code", new StringBody(code));
				entity.addPart("btime", new StringBody(btime));
				entity.addPart("v", new StringBody("312", Charset.forName("UTF-8")));

				userInfoJson = apiClient.post("GetUserInfoByUid", entity);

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
		protected void onPostExecute(Object result) {
			handleUserInfo((String) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Runs on the UI thread: it always dismisses the dialog and ends the refresh indicator. It
		 * then applies a reply with error 0, handles a server error, or shows a network toast when
		 * there is no reply.
		 */
		protected void handleUserInfo(String msg) {
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			listView.stopRefresh();
			if (userInfoJson != null) {
				int error = userInfoJson.optInt("error");
				if (error == 0) {

					UserDataStore dataStore = new UserDataStore(activity);
					// Store arguments are value first, key second; the reply's session values
					// replace the stored ones, so the next request sends them.
					dataStore.putString(userInfoJson.optString("sid"), "sid");
					dataStore.putString(userInfoJson.optString("uid"), "uid");
					dataStore.putString(userInfoJson.optString("code"), "code");
					dataStore.putString(userInfoJson.optString("btime"), "btime");
					nicknameLayout.setVisibility(View.VISIBLE);
					// optJSONObject gives null for a missing section; each of the four sections is
					// saved under its own key.
					userJson = userInfoJson.optJSONObject("userinfo");
					userId = userJson.optString("f_user_id");
					babyJson = userInfoJson.optJSONObject("baby");
					contactJson = userInfoJson.optJSONObject("contact");
					userConfigJson = userInfoJson.optJSONObject("userconfig");
					dataStore.putJsonObject(userJson, "userinfo");
					dataStore.putJsonObject(babyJson, "baby");
					dataStore.putJsonObject(contactJson, "contact");
					dataStore.putJsonObject(userConfigJson, "userconfig");

					// 写字
					nickNameText.setText(userJson.optString("f_loginname"));
					rangeNameText.setText(userJson.optString("f_level"));
					levelNumText.setText("LV." + userJson.optString("f_level_num"));
					String bitthday = userJson.optString("f_babybirth");
					// An empty value, "0000-00-00" or "none" clears the text; any other value is
					// shown after the label.
					if (!bitthday.equals("0000-00-00") && bitthday.length() != 0) {
						if (!TextUtils.isEmpty(bitthday) && !bitthday.equals("none")) {
							birthdayText.setText("预产期：" + bitthday);
						}else{
							
							birthdayText.setText("");
						}
					} else {
						birthdayText.setText("");
					}
					// optString gives "" for a missing f_avatar, in which case no image load
					// starts and the current image stays.
					avatarUrl = userJson.optString("f_avatar");
					if (avatarUrl.length() != 0) {
						AppUtils.loadImage(avatarUrl, avatarView, null, 0);
					}
					jifenText.setText(userJson.optString("f_fortune"));

					// 签到
					JSONObject signJson = userInfoJson.optJSONObject("sign");
					signDescText.setText(signJson.optString("text"));
					// isview 0 hides the badge and any other value shows it; the sign row's click
					// handler relies on this.
					if(signJson.optInt("isview") == 0){
						signInNewBadge.setVisibility(View.GONE);
					}else{
						signInNewBadge.setVisibility(View.VISIBLE);
					}

					// 消息
					JSONObject messageJson = userInfoJson.optJSONObject("msg");
					setSysMsgCount(messageJson.optInt("system"));
					msgDescText.setText(messageJson.optString("message"));
				} else {
					// A non-zero error clears the four stored session values and opens login only
					// the first time; after that retryCount stays 1 and later errors leave
					// everything unchanged.
					if (retryCount == 0) {
						retryCount = 1;
						UserDataStore dataStore = new UserDataStore(activity);
						dataStore.putString("", "sid");
						dataStore.putString("", "uid");
						dataStore.putString("", "code");
						dataStore.putString("", "btime");
						goToLogin();
					}
				}
			} else {
				// Reached when the request threw or no JSON reply was parsed.
				AppUtils.showToast(activity, "网络异常，请稍后重试");
			}
		}
	}

	/* 处理用户相关的广播 */
	class UserIndexReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the "msg" extra, so every broadcast on this action is expected to carry
		 * extras with a "msg" string. Each if compares against a different value, so at most one
		 * branch acts per broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// "login" shows the logged-out panel behind the login screen it then opens.
			if (intent.getExtras().getString("msg").equals("login")) {
				showLoginPanel();
				goToLogin();
			}

			if (intent.getExtras().getString("msg").equals("region") || intent.getExtras().getString("msg").equals
					("loginOK")) {
				// Rebroadcasts "province" on the same action. This receiver also gets it, but
				// "province" matches none of its branches, so it doesn't loop.
				Intent provinceIntent = new Intent();
				provinceIntent.setAction("cn.jaldator.music");
				provinceIntent.putExtra("msg", "province");
				activity.sendBroadcast(provinceIntent);
				refreshUserInfo();
			}
			if (intent.getExtras().getString("msg").equals("userInfoUpdata")) {
				refreshUserInfo();
			}
			// Only the album file is deleted here; the header image is left as it is.
			if (intent.getExtras().getString("msg").equals("headfaceUpdate")) {
				deleteAvatarFromAlbum();
			}
			if (intent.getExtras().getString("msg").equals("messageNum")) {
				// MessageTask starts only with network and a non-empty stored uid, so it won't run
				// after the first-error path has cleared uid.
				if (AppUtils.isNetworkAvailable(activity)) {
					UserDataStore dataStore = new UserDataStore(activity);
					if(!dataStore.getString("uid").equals("")){
						MessageTask messageTask = new MessageTask();
						messageTask.execute(new String[]{""});
					}
				}
			}

		}
	}

	/* 获取消息及签到状态的任务 */
	private class MessageTask extends AsyncTask {
		JSONObject messageJson;

		@Override
		protected Object doInBackground(Object... params) {
			return requestMessages((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleMessages((String) result);
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Posts the same entity twice in sequence, first to GetMyMessages and then to signcheck,
		 * and stores the replies in messageJson and the fragment's signCheckJson.
		 */
		protected String requestMessages(String... data) {
			ApiClient apiClient = new ApiClient(activity);

			try {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore dataStore = new UserDataStore(activity);

				entity.addPart("userid", new StringBody(dataStore.getString("uid")));
				entity.addPart("sid", new StringBody(dataStore.getString("sid")));
				entity.addPart("code", new StringBody(dataStore.getString("code")));
				entity.addPart("btime", new StringBody(dataStore.getString("btime")));
				entity.addPart("sid", new StringBody(dataStore.getString("sid")));

				messageJson = apiClient.post("GetMyMessages", entity);// 获取消息的部分
				signCheckJson = apiClient.post("signcheck", entity);//获取是否可签到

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
		 * Does nothing if either reply is missing; getInt throws when a reply lacks "error", and
		 * catching that ends handling early.
		 */
		protected void handleMessages(String msg) {
			// 请求失败时没有结果
			if (messageJson == null || signCheckJson == null) {
				return;
			}
			try {
				int error = messageJson.getInt("error");
				int signCheckError = signCheckJson.getInt("error");

				// On error 0, stores the returned session values and the message text; the
				// system-message badge isn't touched here.
				if (error == 0) {
					UserDataStore dataStore = new UserDataStore(activity);
					dataStore.putString(messageJson.optString("sid"), "sid");
					dataStore.putString(messageJson.optString("uid"), "uid");
					dataStore.putString(messageJson.optString("code"), "code");
					dataStore.putString(messageJson.optString("btime"), "btime");
					msgDescText.setText(messageJson.optString("message"));

				} else {
					if (retryCount == 0) {
						retryCount = 1;
						UserDataStore dataStore = new UserDataStore(activity);
						dataStore.putString("", "sid");
						dataStore.putString("", "uid");
						dataStore.putString("", "code");
						dataStore.putString("", "btime");
						goToLogin();
					}
				}
				// The sign-check toast depends only on the signcheck reply's error, not on the
				// message result.
				if(signCheckError != 0){
					AppUtils.showToast(activity, "您不可以签到哦！");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Restores the due-date label from the "bithdayText" preference, then refreshes from the
	 * server unless the last refresh was too recent.
	 */
	@Override
	public void onRefresh() {
		String dueDate=prefs.getString("bithdayText");
		if(!TextUtils.isEmpty(dueDate) && !dueDate.equals("none") && birthdayText!=null &&!dueDate.equals("0000-00-00")){
			birthdayText.setText("预产期："+dueDate);
		}
		// Throttle: a pull 3000 ms after lastRefreshTime just stops the indicator, while one at
		// 6000 ms goes on to reload.
		long elapsed = System.currentTimeMillis() - lastRefreshTime;
		if (elapsed < 5000) {
			listView.stopRefresh();
			return;
		}
		if (listView != null) {
			// The label receives the previous refresh time before the stamp moves to now, so it
			// shows when the last accepted refresh happened.
			listView.setRefreshTime(refreshTimeText);
			lastRefreshTime = System.currentTimeMillis();
			refreshTimeText = AppUtils.formatTime(lastRefreshTime);

			// handleUserInfo stops the refresh indicator once the reloaded reply arrives.
			if (AppUtils.isNetworkAvailable(activity)) {
				UserInfoTask userInfoTask = new UserInfoTask();
				userInfoTask.execute(new String[]{""});
			}
		}
	}

	/**
	 * Load-more is disabled in setupListView, so this callback has nothing to do.
	 */
	@Override
	public void onLoadMore() {
	}

	/**
	 * Becomes true on the first loadData call and is never reset in this class.
	 */
	public boolean loaded = false;
}
