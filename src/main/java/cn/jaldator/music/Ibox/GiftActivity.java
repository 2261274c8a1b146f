/*
 * Shows a three-tab screen switched by a radio group. The first tab is a main panel filled from
 * "iBoxConfig" with a user list, about text and brand images; the second is a web panel showing
 * HTML from "iBoxConfigDetail"; the third shows the logged-in user's submitted details from
 * "iBoxGetDetailByUid". When the network is up, onCreate binds the views and starts ConfigTask,
 * which on success chains ConfigDetailTask; that task dismisses the loading dialog opened in
 * onCreate, and ConfigTask dismisses it itself when its request fails. Each AsyncTask stores the
 * parsed reply in its own response field on the background thread and reads it in onPostExecute,
 * while the value it passes along is always null. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy fetches the user details again after an upload message.
 */
package cn.jaldator.music.Ibox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.data.TerritoryDbHelper;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.ActCity.ActCityActivity;
import cn.jaldator.music.Knowledge.KnowledgeActivityInfo;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;
import cn.jaldator.service.MusicService;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftActivity extends ActCityActivity {

	ImageView moreOppButton, boxContentButton, chouxuanImage;

	private ImageView modifyInfoButton, myPicView, updateInfoButton;

	public RadioButton topRb1, topRb2;

	TextView boxContentText;

	RelativeLayout normalLayout, noApplyLayout;

	private EditText userNameEdit, userTelEdit, userAddressEdit;

	private TextView shenTextView, yuchanTextView;

	private ViewFlipper giftFlipper;

	private RadioGroup topRadioGroup;

	private RelativeLayout myActivityLayout;

	private RelativeLayout iboxLayout;

	private RelativeLayout webContainer;

	private WebView webView;

	private Activity activity;

	/**
	 * giftNames and giftTexts are parallel arrays created with the same length by ConfigTask;
	 * brandPicUrls and brandNames are likewise parallel.
	 */
	String[] giftNames, giftTexts, brandPicUrls, brandNames;

	/**
	 * Backing list for picAdapter, filled only as each brand image finishes loading, so its order
	 * follows load completion and not the order in the JSON.
	 */
	List<Drawable> brandDrawables;

	GiftListAdapter giftAdapter;

	private GridView picGridView;

	private BrandGridAdapter picAdapter;

	private ListView giftListView;

	private Button applyButton;

	private LinearLayout topLayout;

	private LoadingDialog loadingDialog;

	/**
	 * Set in onCreate to the most recently created instance and not cleared in onDestroy.
	 */
	public static GiftActivity instance;

	private JSONObject homeInfo, detailInfo;

	JSONObject userInfo;

	SpannableString titleSpan = null;

	ProgressBar waitingBar;

	/**
	 * Backing list for giftAdapter; initGiftList appends to it without clearing it first.
	 */
	List<StringPair> giftItems = new ArrayList<StringPair>();

	private String cachedTextOne = "";

	private String cachedTextTwo = "";

	private String cachedTextThree = "";

	private String cachedTextFour = "";

	/**
	 * Copied from the detail reply in UserDetailTask; province and city hold the raw territory
	 * ids, not their descriptions, and all five are forwarded by the modify button.
	 */
	private String userName = "", province = "", userPhone = "", city = "",
			userAddress = "";

	private String picSubType = "";

	private String cachedTextEight = "";

	private String cachedTextSeven = "";

	/**
	 * Used both as the startActivityForResult request code and as the handler message 'what' that
	 * switches back to the first tab.
	 */
	private int requestCode = 273;

	boolean loadedFlag = false;

	private String userId = "";

	/**
	 * iboxId, aid, title and adv come from intent extras; a non-empty iboxId or adv reveals the
	 * top bar and makes the back key simply finish.
	 */
	private String iboxId = "";

	private String aid = "";

	private String title = "";

	private String adv = "";

	private ScrollView scrollView;

	// 接受图片是否上传完消息
	private UploadReceiver uploadReceiver;
	//是否从通知点击进入
	private boolean isPush;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_main_view);
		AppUtils.applyTheme(this, 0);
		activity = this;
		instance = this;
		// Extras may be absent and so null; every later check tests for null before comparing with
		// the empty string.
		iboxId = getIntent().getStringExtra("iboxId");
		aid = getIntent().getStringExtra("aid");
		title = getIntent().getStringExtra("title");
		adv = getIntent().getStringExtra("adv");
		scrollView = (ScrollView) activity.findViewById(R.id.scrollview);

		// When opened with an iboxId, the top back button returns to KnowledgeActivityInfo,
		// passing aid and title on, and then finishes this screen.
		if (iboxId != null && !iboxId.equals("")) {
			topLayout = (LinearLayout) findViewById(R.id.layout_top);
			topLayout.setVisibility(View.VISIBLE);
			topLayout.findViewById(R.id.button_go_back2).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent intent = new Intent(activity,
									KnowledgeActivityInfo.class);
							intent.putExtra("aid", aid);
							intent.putExtra("title", title);
							startActivity(intent);
							GiftActivity.this.finish();
						}
					});
		}

		// Both branches bind the same button, so when both iboxId and adv are set this listener
		// replaces the earlier one and back only finishes.
		if (adv != null && !adv.equals("")) {
			topLayout = (LinearLayout) findViewById(R.id.layout_top);
			topLayout.setVisibility(View.VISIBLE);
			topLayout.findViewById(R.id.button_go_back2).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							GiftActivity.this.finish();
						}
					});
		}

		// Offline, initViews is skipped and the error layout replaces the content, so every view
		// field stays null; onStop guards topRb0 against this.
		if (AppUtils.isNetworkAvailable(activity)) {
			initViews();
			// This activity-level dialog is dismissed by ConfigTask when its request fails or by
			// the chained ConfigDetailTask, never by this method.
			loadingDialog = AppUtils.showLoadingDialog(activity);
			new ConfigTask().execute(new String[] { "" });
		} else {
			setContentView(R.layout.gift_error_main_view);
		}

		// Registered whatever the network state, so the unregister call in onDestroy always has a
		// matching registration.
		registerUploadReceiver();
		
		isPush = this.getIntent().getBooleanExtra("isPush", false);
		if(isPush){
			((LinearLayout)findViewById(R.id.top_nav)).setVisibility(View.VISIBLE);
			BackButtonBinder backButtonBinder = new BackButtonBinder(this);
			backButtonBinder.bindGoBack();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Resets the screen to the first tab whenever the activity stops; performClick fires the
		// radio group listener just as a user tap would.
		if (topRb0 != null) {
			topRb0.performClick();

		}
	}

	public RadioButton topRb0;

	/**
	 * Creates the adapter over giftItems first, then appends one pair per index and notifies; this
	 * relies on giftNames and giftTexts having equal lengths.
	 */
	private void initGiftList() {

		giftListView = (ListView) findViewById(R.id.gift_lv);

		giftAdapter = new GiftListAdapter(giftItems, this);
		giftListView.setAdapter(giftAdapter);

		for (int i = 0; i < giftNames.length; i++) {
			giftItems.add(new StringPair(giftNames[i], giftTexts[i]));
		}
		giftAdapter.notifyDataSetChanged();

	}

	private void initViews() {
		giftFlipper = (ViewFlipper) findViewById(R.id.gift_vf);
		picGridView = (GridView) findViewById(R.id.pic_gv);

		topRadioGroup = (RadioGroup) findViewById(R.id.top_rgoup);
		topRb0 = (RadioButton) findViewById(R.id.top_rb0);
		topRb1 = (RadioButton) findViewById(R.id.top_rb1);
		topRb2 = (RadioButton) findViewById(R.id.top_rb2);

		webView = (WebView) findViewById(R.id.activity_webView_info);
		webContainer = (RelativeLayout) findViewById(R.id.wv_rl);
		myActivityLayout = (RelativeLayout) findViewById(R.id.my_activity_lay);
		iboxLayout = (RelativeLayout) findViewById(R.id.ibox_lay);
		boxContentText = (TextView) findViewById(R.id.box_content);
		moreOppButton = (ImageView) findViewById(R.id.get_more_opp_btn);
		boxContentButton = (ImageView) findViewById(R.id.box_content_btn);
		chouxuanImage = (ImageView) findViewById(R.id.gf_chouxuan);

		applyButton = (Button) findViewById(R.id.shenqingbtn);

		// The edit fields, buttons and picture below live inside normalLayout, so they are looked
		// up through it rather than through the whole activity.
		normalLayout = (RelativeLayout) myActivityLayout
				.findViewById(R.id.normal_lay);
		noApplyLayout = (RelativeLayout) myActivityLayout
				.findViewById(R.id.no_shenqing_lay);

		modifyInfoButton = (ImageView) normalLayout
				.findViewById(R.id.modify_info_btn);
		updateInfoButton = (ImageView) normalLayout
				.findViewById(R.id.update_info_btn);

		myPicView = (ImageView) normalLayout.findViewById(R.id.mypic);
		userNameEdit = (EditText) normalLayout
				.findViewById(R.id.gt_user_name);
		userTelEdit = (EditText) normalLayout
				.findViewById(R.id.gt_user_tel_num);

		userAddressEdit = (EditText) normalLayout
				.findViewById(R.id.gt_user_real_add);

		shenTextView = (TextView) normalLayout.findViewById(R.id.gt_user_shen);
		yuchanTextView = (TextView) normalLayout
				.findViewById(R.id.gt_user_yuchan);
		waitingBar = (ProgressBar) activity.findViewById(R.id.waiting_bar);

		brandDrawables = new ArrayList<Drawable>();
		picAdapter = new BrandGridAdapter(activity, brandDrawables);
		picGridView.setAdapter(picAdapter);

		applyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AppUtils.openActivity(activity, GetIboxActivity.class);
			}
		});

		// Each case shows exactly one of the three panels and scrolls back to the top. The web tab
		// fetches the HTML again on every selection, and the third tab checks the login state
		// before fetching details.
		topRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (group.getCheckedRadioButtonId()) {
				case R.id.top_rb0:
					iboxLayout.setVisibility(View.VISIBLE);
					webContainer.setVisibility(View.GONE);
					myActivityLayout.setVisibility(View.GONE);
					scrollView.scrollTo(0, 0);
					break;

				case R.id.top_rb1:
					iboxLayout.setVisibility(View.GONE);
					webContainer.setVisibility(View.VISIBLE);
					myActivityLayout.setVisibility(View.GONE);

					if (AppUtils.isNetworkAvailable(activity)) {

						new DetailHtmlTask().execute(new String[] { "" });

					} else {
						AppUtils.showToast(activity, "亲，网络中断啦！");
					}
					scrollView.scrollTo(0, 0);
					break;

				case R.id.top_rb2:
					iboxLayout.setVisibility(View.GONE);
					webContainer.setVisibility(View.GONE);
					myActivityLayout.setVisibility(View.VISIBLE);
					if (AppUtils.isNetworkAvailable(activity)) {
						checkApplyStatus();
					} else {
						AppUtils.showToast(activity, "亲，网络中断啦！");
					}
					scrollView.scrollTo(0, 0);
					break;
				}
			}

		});

		// Starts the detail refresh and opens GetMoreOppActivity at the same time; the task's
		// result updates the third panel whenever the reply arrives.
		moreOppButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new UserDetailTask().execute(new String[] { "" });
				AppUtils.openActivity(GiftActivity.this, GetMoreOppActivity.class);
			}
		});

		boxContentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Going through performClick lets the radio group listener run, which loads the
				// HTML just as tapping the second tab does.
				topRb1.performClick();
			}
		});
		// Needs both network and login; ApplyCheckTask then decides between opening the
		// application form and showing the existing application.
		chouxuanImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (AppUtils.isNetworkAvailable(activity)) {
					if (AppUtils.isLoggedIn(activity)) {
						new ApplyCheckTask().execute(new String[] { "" });
					} else {
						AppUtils.openActivity(activity, UserLoginActivity.class);
					}
				} else {
					AppUtils.showToast(activity, "亲，网络中断啦！");
				}

			}
		});
	}

	@Override
	public void onBackPressed() {
		// Opened with iboxId or adv, back simply finishes. Otherwise a dialog offers three
		// choices: the positive button sends a home intent and leaves this activity alive, the
		// negative one dismisses the dialog, and the neutral one stops MusicService if it is
		// running and ends the process. A push-opened screen just finishes.
		if ((adv != null && !adv.equals(""))
				|| (iboxId != null && !iboxId.equals(""))) {
			finish();
		} else {
			if(!isPush){
				new AlertDialog.Builder(this)
						.setMessage("是否退出")
						.setPositiveButton("最小化",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent homeIntent = new Intent(
												Intent.ACTION_MAIN);
										homeIntent
												.addCategory(Intent.CATEGORY_HOME);
										startActivity(homeIntent);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								})
						.setNeutralButton("退出",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (MusicService.instance != null) {
											MusicService.instance.stopSelf();
										}
										System.exit(0);
									}
								}).show();
			}else{
				finish();
			}
		}
	}

	private void checkApplyStatus() {
		UserDataStore uds = new UserDataStore(activity);
		// The user counts as logged out when the stored sid is "none" or the uid is empty. In that
		// case login opens for a result, and 2000 ms later the handler switches back to the first
		// tab so the empty third panel is not left showing.
		if (uds.getString("sid").equals("none") || uds.getString("uid").equals("")) {
			Intent loginIntent = new Intent(activity, UserLoginActivity.class);
			loginIntent.putExtra("SHENQING", "SHENGQING");
			activity.startActivityForResult(loginIntent, requestCode);
			handler.sendEmptyMessageDelayed(requestCode, 2000);
		} else {
			new UserDetailTask().execute(new String[] { "" });
		}
	}

	/**
	 * Created during field initialisation on the UI thread, so it handles messages on the main
	 * looper; it acts only on the requestCode message.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == requestCode) {
				topRb0.performClick();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the unconditional registerUploadReceiver call in onCreate.
		unregisterReceiver(uploadReceiver);
	}

	// 接收消息
	public void registerUploadReceiver() {

		uploadReceiver = new UploadReceiver();

		IntentFilter filter = new IntentFilter();

		filter.addAction("cn.jaldator.music");

		registerReceiver(uploadReceiver, filter);
	}

	class UploadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to broadcasts with action "cn.jaldator.music" whose "msg" extra is
			// "uploadpackage".
			if (intent.getExtras().getString("msg").equals("uploadpackage")
					&& waitingBar != null && myPicView != null) {
				waitingBar.setVisibility(View.VISIBLE);
				myPicView.setVisibility(View.VISIBLE);
				// The runnable keeps its step counter across reposts because it reposts itself.
				// Its first run, after 2000 ms, sets step to 1 and waits another 2000 ms; its
				// second run starts UserDetailTask. The refresh therefore comes about 4 s after
				// the broadcast.
				new Handler().postDelayed(new Runnable() {

					int step = 0;
					@Override
					public void run() {
						if(step == 1){
							new UserDetailTask().execute(new String[] { "" });
							step = 0;
						}else{
							step = 1;
							new Handler().postDelayed(this, 2000);
						}

					}
				}, 2000);

			}
		}
	}
	
	/**
	 * Holds its own loadingDialog, which hides the activity field of the same name, so this task's
	 * spinner is shown and dismissed independently.
	 */
	private class DetailHtmlTask extends AsyncTask<Object, Object, Object> {
		private LoadingDialog loadingDialog;
		JSONObject response;

		@Override
		protected Object doInBackground(Object... params) {

			// The cast succeeds because every execute call passes a String[], which the Object
			// varargs parameter receives as the array itself.
			return fetchInBackground((String[]) params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleResult((String) result);

		}

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(activity);
		}

		protected String fetchInBackground(String... params) {

			ApiClient apiClient = new ApiClient(activity);

			MultipartEntity apiParams = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));

			try {
				// When the request fails with any of the caught exceptions, response stays null
				// and handleResult only dismisses the dialog.
				response = apiClient.post("iBoxConfigDetail", apiParams);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		protected void handleResult(String handlerParams) {
			super.onPostExecute(handlerParams);
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			if (response == null) {
				return;
			}
			try {
				homeInfo = response.getJSONObject("info");
				// The "sHTML" string is rendered as inline HTML with "about:blank" as its base
				// URL, so relative links inside it have no server to resolve against.
				webView.loadDataWithBaseURL("about:blank", homeInfo.getString("sHTML"), "text/html", "utf-8", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Has no onPreExecute and opens no dialog of its own; it relies on the activity-level dialog
	 * opened in onCreate.
	 */
	private class ConfigTask extends AsyncTask<Object, Object, Object> {

		JSONObject response;

		@Override
		protected Object doInBackground(Object... params) {

			return fetchInBackground((String[]) params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleResult((String) result);

		}

		protected String fetchInBackground(String... params) {

			ApiClient apiClient = new ApiClient(activity);

			MultipartEntity apiParams = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset
							.forName("UTF-8"));

			try {
				response = apiClient.post("iBoxConfig",
						apiParams);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		protected void handleResult(String handlerParams) {
			super.onPostExecute(handlerParams);
			// On failure the shared dialog is dismissed here. On success it stays open until the
			// chained ConfigDetailTask finishes.
			if (response == null) {
				AppUtils.dismissLoadingDialog(activity, loadingDialog);
			}
			if (response != null) {
				try {
					homeInfo = response.getJSONObject("info");
					JSONArray userList = homeInfo.getJSONArray("userlist");
					giftNames = new String[userList.length()];
					giftTexts = new String[userList.length()];
					// Each "userlist" entry gives one name and one text at the same index; a
					// missing key throws JSONException, the catch below dismisses the dialog, and
					// later sections such as the brands are skipped.
					for (int i = 0; i < userList.length(); i++) {
						JSONObject tmp = userList.getJSONObject(i);
						giftNames[i] = tmp.getString("username");
						giftTexts[i] = tmp.getString("text");
					}
					initGiftList();

					JSONObject about = homeInfo.getJSONObject("about");

					// Two tab characters are prepended to indent the first line of the about text.
					boxContentText.setText("\t\t" + about.getString("text"));

					JSONArray brand = homeInfo.getJSONArray("brand");

					brandPicUrls = new String[brand.length()];
					brandNames = new String[brand.length()];

					for (int i = 0; i < brand.length(); i++) {
						JSONObject tmp = brand.getJSONObject(i);
						brandNames[i] = tmp.getString("name");
						brandPicUrls[i] = tmp.getString("picurl");
						// A fresh ImageView that is never added to a layout serves only as the
						// load target. Its drawable is collected on completion, and a failed or
						// cancelled load adds nothing, so the grid may end up with fewer images
						// than there are brand entries.
						final ImageView brandImage = new ImageView(activity);
						
						ImageLoader imageLoader = ImageLoader.getInstance();
						MusicApplication musicApplication = (MusicApplication) activity.getApplicationContext();
						DisplayImageOptions options = musicApplication.buildImageOptions();
						imageLoader.displayImage(tmp.getString("picurl"), brandImage, options, new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String arg0, View arg1) {
								
							}
							
							@Override
							public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
								
							}
							
							@Override
							public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
								brandDrawables.add(brandImage.getDrawable());
								picAdapter.notifyDataSetChanged();
							}
							
							@Override
							public void onLoadingCancelled(String arg0, View arg1) {
								
							}
						});
					}

					// Chained only after a fully successful parse; it is this task that dismisses
					// the shared dialog.
					new ConfigDetailTask().execute(new String[] { "" });
				} catch (JSONException e) {
					e.printStackTrace();
					AppUtils.dismissLoadingDialog(activity, loadingDialog);
				}
			}
		}
	}

	/**
	 * Fetches the logged-in user's application and either fills the read-only detail panel or
	 * shows the no-application panel.
	 */
	private class UserDetailTask extends AsyncTask<Object, Object, Object> {
		private LoadingDialog loadingDialog;

		JSONObject response;

		@Override
		protected Object doInBackground(Object... params) {

			return fetchInBackground((String[]) params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleResult((String) result);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = AppUtils.showLoadingDialog(activity);
		}

		protected String fetchInBackground(String... params) {

			ApiClient apiClient = new ApiClient(activity);

			MultipartEntity apiParams = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset
							.forName("UTF-8"));
			UserDataStore dataStore = new UserDataStore(activity);

			try {
				apiParams.addPart("userid", new StringBody(dataStore
						.getString("uid")));
				// Assigned on the background thread from the same stored uid that is sent as the
				// "userid" part.
				userId = dataStore.getString("uid");

				apiParams.addPart("sid", new StringBody(dataStore
						.getString("sid")));
				apiParams.addPart("code", new StringBody(dataStore
						.getString("code")));
				apiParams.addPart("btime", new StringBody(dataStore
						.getString("btime")));
				response = apiClient.post("iBoxGetDetailByUid",
						apiParams);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		protected void handleResult(String handlerParams) {

			super.onPostExecute(handlerParams);
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			if (response == null) {
				return;
			}

			try {

				// A non-zero "error" shows the server's "msg" as a toast and switches to the
				// no-application panel.
				if (response.getInt("error") == 0) {
					try {
						// getJSONObject throws when "info" is missing or is not an object; the
						// catch turns that into null, which selects the no-application panel.
						userInfo = response.getJSONObject("info");
					} catch (Exception e) {
						e.printStackTrace();
						userInfo = null;
					}
					if (userInfo == null || userInfo.equals("")) {
						normalLayout.setVisibility(View.GONE);
						noApplyLayout.setVisibility(View.VISIBLE);
					} else {
						JSONObject info = response.getJSONObject("info");
						normalLayout.setVisibility(View.VISIBLE);
						noApplyLayout.setVisibility(View.GONE);
						userNameEdit.setText(info.getString("f_name"));
						userTelEdit.setText(info.getString("f_phone"));

						// ensureDatabase prepares the local territory database before
						// openDatabase; the database is closed in the finally block below.
						TerritoryDbHelper dbHelper = new TerritoryDbHelper(
								activity);
						try {
							dbHelper.ensureDatabase();
						} catch (IOException e) {
							throw new Error("Unable to create database");
						}

						SQLiteDatabase database = null;
						try {
							database = dbHelper.openDatabase();
						} catch (SQLException mSQLException) {
							throw mSQLException;
						}

						Cursor cursor = null, cursor2 = null;
						try {
							// Province and city ids are resolved separately against em_territory
							// by f_id. For example, a province description P, a city description C
							// and an f_address A give "P C A". When either id has no row, reading
							// from the empty cursor throws, the catch below skips the text, and
							// the address field keeps its previous content.
							cursor = database.rawQuery(
									"select f_id,f_description from em_territory where f_id = ?",
									new String[] { info.optString("f_province") });

							cursor.moveToFirst();
							// This local province hides the field of the same name; the field is
							// assigned the raw id later on.
							String province = cursor.getString(cursor
									.getColumnIndex("f_description"))
									+ " ";

							cursor2 = database.rawQuery(
									"select f_id,f_description from em_territory where f_id = ?",
									new String[] { info.optString("f_city") });

							cursor2.moveToFirst();
							String address = province
									+ cursor2.getString(cursor2
											.getColumnIndex("f_description"))
									+ " ";
							address = address + info.optString("f_address");

							userAddressEdit.setText(address);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (cursor != null) cursor.close();
							if (cursor2 != null) cursor2.close();
							database.close();
						}

						shenTextView.setText(info.getString("f_status"));
						yuchanTextView.setText(info.getString("f_yuchanqi"));
						picSubType = info.getString("f_imgtype");
						userName = info.getString("f_name");
						userPhone = info.getString("f_phone");
						userAddress = info.getString("f_address");
						province = info.getString("f_province");
						city = info.getString("f_city");

						String picUrl = info.optString("picurl");
						waitingBar.setVisibility(View.VISIBLE);
						if (picUrl != null && picUrl.length() > 0) {

							ImageLoader imageLoader = ImageLoader.getInstance();
							MusicApplication musicApplication = (MusicApplication) activity.getApplicationContext();
							DisplayImageOptions options = musicApplication.buildImageOptions();
							// The listener hides the spinner on every outcome and shows the
							// picture only when the load completes.
							imageLoader.displayImage(picUrl, myPicView, options, new ImageLoadingListener() {
								
								@Override
								public void onLoadingStarted(String arg0, View arg1) {
									
								}
								
								@Override
								public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
									if (waitingBar != null) {
										waitingBar.setVisibility(View.GONE);
										myPicView.setVisibility(View.GONE);
									}
								}
								
								@Override
								public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
									if (waitingBar != null) {
										waitingBar.setVisibility(View.GONE);
										myPicView.setVisibility(View.VISIBLE);
									}
								}
								
								@Override
								public void onLoadingCancelled(String arg0, View arg1) {
									if (waitingBar != null) {
										waitingBar.setVisibility(View.GONE);
										myPicView.setVisibility(View.GONE);
									}
								}
							});
						}

						// Making the fields non-focusable turns them into a read-only display;
						// changes go through GetIboxActivity instead.
						disableEditing(new EditText[] { userNameEdit,
								userTelEdit, userAddressEdit });
						// Opens the form in update mode, prefilled with the raw stored values, and
						// switches this screen back to the first tab.
						modifyInfoButton
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {

										Intent modifyIntent = new Intent(
												activity,
												GetIboxActivity.class);
										modifyIntent.putExtra("UPDATEINFO",
												"INFO");
										modifyIntent
												.putExtra("NAME", userName);
										modifyIntent.putExtra("TEL", userPhone);
										modifyIntent.putExtra("province",
												province);
										modifyIntent.putExtra("city", city);
										modifyIntent.putExtra("ADD",
												userAddress);
										modifyIntent.putExtra("picSubType",
												picSubType);
										activity.startActivity(modifyIntent);
										topRb0.performClick();
									}
								});

					}

				} else {

					AppUtils.showToast(activity, response.getString("msg"));
					normalLayout.setVisibility(View.GONE);
					noApplyLayout.setVisibility(View.VISIBLE);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		private void disableEditing(EditText[] list) {
			for (EditText tmp : list) {
				tmp.setFocusable(false);
				tmp.setFocusableInTouchMode(false);
			}
		}
	}

	/**
	 * Fetches the same "iBoxConfigDetail" reply as DetailHtmlTask but only stores its "info"
	 * object in detailInfo.
	 */
	private class ConfigDetailTask extends AsyncTask<Object, Object, Object> {

		JSONObject response;

		@Override
		protected Object doInBackground(Object... params) {

			return fetchInBackground((String[]) params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleResult((String) result);

		}

		protected String fetchInBackground(String... params) {

			ApiClient apiClient = new ApiClient(activity);

			MultipartEntity apiParams = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset
							.forName("UTF-8"));

			try {
				response = apiClient.post("iBoxConfigDetail",
						apiParams);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		protected void handleResult(String handlerParams) {
			super.onPostExecute(handlerParams);
			// Dismisses the activity-level dialog from onCreate, whether or not the request
			// succeeded.
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			if (response == null) {
				return;
			}
			try {
				detailInfo = response.getJSONObject("info");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} // END OF HANDLE RESULT

	}

	/**
	 * Queries the same endpoint as UserDetailTask with explicitly UTF-8 encoded parts, but uses
	 * the reply only to decide whether an application already exists.
	 */
	private class ApplyCheckTask extends AsyncTask<Object, Object, Object> {

		JSONObject response;
		private LoadingDialog loadingDialog;

		@Override
		protected Object doInBackground(Object... params) {

			return fetchInBackground((String[]) params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleResult((String) result);

		}

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(activity);
		}

		protected String fetchInBackground(String... params) {

			ApiClient apiClient = new ApiClient(activity);

			MultipartEntity apiParams = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			UserDataStore dataStore = new UserDataStore(activity);

			try {
				apiParams.addPart("userid", new StringBody(dataStore
						.getString("uid"), Charset.forName("UTF-8")));
				apiParams.addPart("sid", new StringBody(dataStore
						.getString("sid"), Charset.forName("UTF-8")));
				apiParams.addPart("code", new StringBody(dataStore
						.getString("code"), Charset.forName("UTF-8")));
				apiParams.addPart("btime", new StringBody(dataStore
						.getString("btime"), Charset.forName("UTF-8")));
				apiParams.addPart("sid", new StringBody(dataStore
						.getString("sid"), Charset.forName("UTF-8")));

				response = apiClient
						.post("iBoxGetDetailByUid", apiParams);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		protected void handleResult(String handlerParams) {
			super.onPostExecute(handlerParams);
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			if (response == null) {
				return;
			}
			// optJSONObject yields null when "info" is absent or is not an object, which is taken
			// to mean there is no application yet, so the application form opens.
			JSONObject userInfo = response.optJSONObject("info");

			if (userInfo == null) {

				AppUtils.openActivity(GiftActivity.this, GetIboxActivity.class);
			} else {
				// Checking the third tab fires the radio group listener, which runs
				// checkApplyStatus and shows the existing application next to the toast.
				topRb2.setChecked(true);
				AppUtils.showToast(activity, "您已申请过活动，无法再次申请");
			}

		}
	}
}
