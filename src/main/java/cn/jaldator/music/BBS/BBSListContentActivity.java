/*
 * Shows a paged forum topic list for one category or entity, with pinned topics above regular
 * ones, and lets the user re-sort it, refresh it, page through it, open a topic or start a new
 * post. The lifecycle entry point binds views, reads the intent extras, wires listeners and then
 * starts the first load. Each load runs a background POST and merges the JSON reply into the
 * shared pinned and regular arrays. The adapter reads those arrays directly. The page counter and
 * the server's page total decide whether later loads are requested at all.
 */
package cn.jaldator.music.BBS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.CircleImage.MyCircleImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.Music.MediaPlayerMusicActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 帖子列表
 * 
 */
public class BBSListContentActivity extends BasicActivity implements
		View.OnClickListener, XListView.IXListViewListener {

	/**
	 * Static handle to the current screen, set in readIntentExtras; the listeners, the adapter and
	 * every load task use it as their Context.
	 */
	public static BBSListContentActivity instance;

	private LinearLayout waitingLayout;
	private TextView postsNumView;
	private TextView topicNumView;
	/**
	 * Regular topics built up across pages; the adapter lists them after all pinned topics.
	 */
	private JSONArray topics;
	/**
	 * Pinned topics; they take the first list rows, so a row index below this array's length
	 * always means a pinned topic.
	 */
	private JSONArray topTopics;
	private XListView listView;

	private BBSListContentAdapter adapter;

	/**
	 * Advertising object taken from the reply's "adment" field and shown on the last pinned row.
	 */
	private JSONObject advert;

	private String categoryId;
	private String entityId;

	private long lastRefreshTime;
	private String refreshTime;
	/**
	 * Zero-based index of the page last requested; the server's "total" is a page count, so the
	 * last valid index is totalPages - 1.
	 */
	private int page = 0;
	/**
	 * Page count from the latest reply. It starts at 1 so the first request passes the page guard
	 * in the load task.
	 */
	private int totalPages = 1;
	private TextView titleView;
	private View headerView;
	private View bottomLine;
	private String categoryStr;
	/**
	 * Read from the "istop" extra; the value 1 switches loads to the other endpoint and sends
	 * entityId as "id".
	 */
	private int topMode;

	private View rightLayout;

	private View orderLayout;
	private ImageView arrowView;
	private RadioButton fastPostButton;
	private RadioButton lastRevButton;
	private RadioButton revCountButton;
	/**
	 * Sort key sent with every later refresh and load-more, kept in step with the highlighted
	 * order button.
	 */
	private String order = "default";

	/*** 生命周期 ***/

	@Override
	public void onLoader() {
		// readIntentExtras must run before bindListeners, because the posting-button lookup there
		// goes through the static instance, which is only set in readIntentExtras.
		bindViews();
		readIntentExtras();
		bindListeners();
		setupListView();
	}

	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public int getLayout() {
		return R.layout.bbs_classify_content;
	}

	public void reload() {
		// Resetting to page 0 makes the next reply replace both arrays and build a new adapter
		// instead of appending.
		page = 0;
		loadTopics(order);
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		orderLayout = findViewById(R.id.ll_order);
		arrowView = (ImageView) findViewById(R.id.img_arrow);
		fastPostButton = (RadioButton) findViewById(R.id.bbs_order_fastpost);
		lastRevButton = (RadioButton) findViewById(R.id.bbs_order_lastrev);
		// Starts with the last-reply button highlighted, which matches the initial "default"
		// order.
		lastRevButton.setTextColor(getResources().getColor(R.color.bbs_unselect));
		lastRevButton
				.setBackgroundColor(getResources().getColor(R.color.bbs_select));
		revCountButton = (RadioButton) findViewById(R.id.bbs_order_revcount);
		rightLayout = findViewById(R.id.right_lay);
		waitingLayout = (LinearLayout) findViewById(R.id.waiting_layout);
		titleView = (TextView) findViewById(R.id.nav_top_tile);
		// The inflated header holds the post and reply counters; it is added to the list later, in
		// setupListView.
		headerView = LayoutInflater.from(this).inflate(
				R.layout.list_header_invitation, null);
		postsNumView = (TextView) headerView.findViewById(R.id.tv_posts_num);
		topicNumView = (TextView) headerView.findViewById(R.id.tv_topic_num);

		listView = (XListView) findViewById(R.id.lv_toptopic_posts);

	}

	private void bindListeners() {
		arrowView.setOnClickListener(this);
		fastPostButton.setOnClickListener(this);
		lastRevButton.setOnClickListener(this);
		revCountButton.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		titleView.setOnClickListener(this);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the first two positions are header views
				if (position == 0 || position == 1) {
					return;
				}
				// Header rows are offset by the list, so the id passed here is the adapter's
				// getItemId value, which is the combined row index (pinned first, then regular).
				int tempIndex = (int) id;
				JSONObject jsonObject;

				Intent intent = new Intent();
				// Rows below the pinned count are pinned topics; any other row is shifted back by
				// that count to index into the regular topics.
				if (id < topTopics.length()) {
					jsonObject = topTopics.optJSONObject(tempIndex);
					intent.putExtra("isTop", true);
				} else {
					jsonObject = topics.optJSONObject(tempIndex
							- topTopics.length());
				}
				intent.putExtra("f_user_id", jsonObject.optString("f_user_id"));
				// The topic id is passed as a string; a missing f_id becomes "0".
				intent.putExtra("aid", jsonObject.optInt("f_id") + "");

				if (jsonObject.optInt("f_digest") != 0) {
					intent.putExtra("isJP", true);
				}

				// The child-category JSON is forwarded only after a reply has filled it.
				if (categoryStr != null && categoryStr.length() != 0) {
					AppUtils.log(categoryStr);
					intent.putExtra("cateStr", categoryStr);

				}
				intent.putExtra("eid", entityId);
				intent.putExtra("cid", categoryId);
				intent.setClass(instance, BBSWebInfoActivity.class);
				instance.startActivity(intent);
			}
		});

		((Button) instance.findViewById(R.id.button_go_posting))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("title", "");
						intent.putExtra("cid", categoryId);
						intent.putExtra("eid", entityId);
						if (categoryStr != null && categoryStr.length() != 0) {
							intent.putExtra("cateStr", categoryStr);
						}

						// Logged-in users go straight to the posting screen; everyone else goes to
						// login with the posting screen's class name under "activity", along with
						// the same category extras.
						if (AppUtils.isLoggedIn(instance)) {
							intent.setClass(instance,
									BBSPostingActivity.class);
						} else {

							intent.putExtra("activity",
									"cn.jaldator.music.BBS.BBSPostingActivity");
							intent.setClass(instance,
									UserLoginActivity.class);
						}

						instance.startActivity(intent);

					}
				});

	}

	/**
	 * 一些上级传过来的参数
	 */
	private void readIntentExtras() {

		// instance is assigned before anything else in the load path uses it.
		instance = this;
		entityId = getIntent().getStringExtra("eid");
		categoryId = getIntent().getStringExtra("cid");

		// Any value other than 1 keeps the normal category endpoint.
		topMode = getIntent().getIntExtra("istop", 0);

		instance = this;
		AppUtils.registerActivity(instance);
		page = 0;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh within 5000 ms of the last one just closes the spinner and does not
		// request anything.
		if (System.currentTimeMillis() - lastRefreshTime < 5000) {
			listView.stopRefresh();
		} else {
			// The label shows the previous refresh time; the stored time is updated afterwards for
			// the next pull.
			listView.setRefreshTime(refreshTime);

			lastRefreshTime = System.currentTimeMillis();
			refreshTime = AppUtils.formatTime(lastRefreshTime);
			// With no pages reported, nothing can be loaded, so both spinners are closed.
			if (totalPages == 0) {
				listView.stopRefresh();
				listView.stopLoadMore();
				return;
			}
			page = 0;
			loadTopics(order);
		}
	}

	@Override
	public void onLoadMore() {
		// For example, with totalPages 3, page 1 passes and loads page 2, while page 2 fails (2 +
		// 2 > 3) and shows the last-page dialog.
		if (page + 2 > totalPages) {

			new AlertDialog.Builder(instance)
					.setMessage("已经达到最后一页")
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).show();
			listView.stopLoadMore();

		} else {
			// page advances only when a network is available; if the load later fails, the task
			// steps it back.
			if (AppUtils.isNetworkAvailable(instance)) {
				page++;
				loadTopics(order);
			}

		}
	}

	// 设置下XListView
	private void setupListView() {
		/** XListView设置参数 ***/
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// 显示刷新时间
		lastRefreshTime = System.currentTimeMillis();
		refreshTime = AppUtils.formatTime(lastRefreshTime);
		listView.setRefreshTime(refreshTime);
		// The header is added before any adapter is set, which older ListView versions require.
		listView.addHeaderView(headerView, null, true);
		loadTopics(order);
	}

	/**
	 * Closes both spinners, then rebuilds the adapter on page 0 (so the list returns to the top)
	 * or only notifies it when rows were appended.
	 */
	private void updateAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (page == 0) {
			adapter = new BBSListContentAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows come straight from the activity's topTopics and topics arrays; the view and JSON fields
	 * below hold only the row being bound.
	 */
	public class BBSListContentAdapter extends BaseAdapter {
		private TextView titleView;
		private TextView usernameView;
		private JSONObject item;
		private TextView replyCountView;
		private TextView timeView;
		private MyCircleImageView avatarView;
		private ImageView advertView;

		@Override
		public int getCount() {
			return topTopics.length() + topics.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// The row index doubles as the id, which the item click handler uses to find the
			// topic.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The recycled view is not reused; every row inflates a fresh layout that matches its
			// kind.
			View view = convertView;
			try {
				if (position < topTopics.length()) {
					item = topTopics.getJSONObject(position);
					view = View.inflate(getApplicationContext(),
							R.layout.bbs_toptopic_item, null);
					titleView = (TextView) view
							.findViewById(R.id.tv_toptopic_content);
					titleView.setText(item.optString("f_title"));

					bottomLine = view.findViewById(R.id.bbs_top_bottomline);
					advertView = (ImageView) view.findViewById(R.id.adv_img);
					// Only the last pinned row shows the divider that separates pinned topics from
					// regular ones.
					if (position == topTopics.length() - 1) {
						bottomLine.setVisibility(View.VISIBLE);
					} else {
						bottomLine.setVisibility(View.GONE);
					}
				} else {
					item = topics.getJSONObject(position - topTopics.length());
					view = View.inflate(getApplicationContext(),
							R.layout.bbs_topic_item, null);
					titleView = (TextView) view
							.findViewById(R.id.tv_topic_content);
					// The title gets icons for digest, help, attachment and new flags.
					applyTagSpans(item.optString("f_title"), titleView,
							item.optString("f_digest"),
							item.optString("f_help"),
							item.optString("f_attachment"),
							item.optString("f_is_new"));
					usernameView = (TextView) view
							.findViewById(R.id.tv_topic_username);
					// Leading spaces separate the text from the icons that sit before it in the
					// layout.
					usernameView.setText(" " + item.optString("f_uname"));
					replyCountView = (TextView) view
							.findViewById(R.id.tv_topic_news_num);
					replyCountView.setText(" " + item.optString("f_reviews"));
					timeView = (TextView) view
							.findViewById(R.id.tv_topic_post_times);
					timeView.setText(" "
							+ AppUtils.formatTime(item.optString("f_lasttime")));
					avatarView = (MyCircleImageView) view
							.findViewById(R.id.iv_topic_userphoto);
					// When the user's "isWifi" setting is 1 and the device is on a mobile network,
					// avatars are not downloaded and the placeholder is shown.
					if (new UserDataStore(instance).getInt("isWifi") == 1
							&& AppUtils.getNetworkType(instance).equals("mobile")) {
						avatarView.setImageResource(R.drawable.default_squre);
					} else if (TextUtils.isEmpty(item.optString("f_avatar"))) {
						avatarView.setImageResource(R.drawable.default_squre);
					} else {
						AppUtils.loadImage(item.optString("f_avatar"),
								avatarView, null, 0);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The advert goes into the image view of the last pinned row; with no pinned topics,
			// no row matches and no advert is shown.
			if (position == topTopics.length() - 1) {
				// The advert is drawn only when the object has more than one field.
				if (advert != null && advert.length() > 0
						&& advert.optString("f_picurl") != null
						&& advert.length() > 1) {
					advertView.setVisibility(View.VISIBLE);

					AppUtils.loadImage(advert.optString("f_picurl"),
							advertView, null, 0);
					advertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Opening the advert uses its source and article id fields, and the
							// whole object is passed along.
							AppUtils.openTarget(instance, advert.optString("f_from"), advert.optString("f_art_id"), advert);
						}
					});
				}

			}

			return view;
		}

	}

	/**
	 * Adds icons after the title by appending a text token for each set flag and then covering
	 * each token with an ImageSpan. Example: title "Hi" with only the digest flag gives "Hi
	 * f_digest". indexOf returns 2, so the span runs from 3 to 2 + 9 = 11, which covers "f_digest"
	 * and leaves the separating space visible.
	 */
	private void applyTagSpans(String content, TextView titleView,
			String isJP, String isHelp, String isAblum, String isNew) {
		StringBuilder builder = new StringBuilder(content);
		Drawable drawable_jp = getResources().getDrawable(
				R.drawable.bbs_list_ico_classic_doubledx);
		// Bounds must be set, or an ImageSpan draws a drawable with zero size.
		drawable_jp.setBounds(0, 0, drawable_jp.getIntrinsicWidth(),
				drawable_jp.getIntrinsicHeight());

		Drawable drawable_help = getResources().getDrawable(
				R.drawable.bbs_list_ico_zd_doubledx);
		drawable_help.setBounds(0, 0, drawable_help.getIntrinsicWidth(),
				drawable_help.getIntrinsicHeight());

		Drawable drawable_ablum = getResources().getDrawable(
				R.drawable.bbs_list_ico_pic_doubledx);
		drawable_ablum.setBounds(0, 0, drawable_ablum.getIntrinsicWidth(),
				drawable_ablum.getIntrinsicHeight());

		Drawable drawable_new = getResources().getDrawable(
				R.drawable.bbs_list_ico_new_doubledx);
		drawable_new.setBounds(0, 0, drawable_new.getIntrinsicWidth(),
				drawable_new.getIntrinsicHeight());

		// Tokens are appended in attachment, digest, help, new order, so the icons appear in that
		// order whatever order the spans are set in below.
		if (Integer.parseInt(isAblum) > 0) {
			String replaceStr = " f_attachment";
			builder.append(replaceStr);
		}
		if (Integer.parseInt(isJP) > 0) {
			String replaceStr = " f_digest";
			builder.append(replaceStr);
		}
		if (Integer.parseInt(isHelp) > 0) {

			String replaceStr = " f_help";
			builder.append(replaceStr);
		}
		if (Integer.parseInt(isNew) > 0) {
			String replaceStr = " f_is_new";
			builder.append(replaceStr);
		}

		// Spans are placed by looking each token up again in the builder, so a token's position
		// does not depend on which other flags are set.
		SpannableString spannable = new SpannableString(builder);
		if (Integer.parseInt(isJP) > 0) {
			String replaceStr = " f_digest";
			// The span starts one past the token's leading space, which keeps that space as a gap
			// between icons.
			spannable.setSpan(
					new ImageSpan(drawable_jp, ImageSpan.ALIGN_BASELINE),
					builder.indexOf(replaceStr) + 1,
					builder.indexOf(replaceStr)
							+ new String(replaceStr).length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (Integer.parseInt(isHelp) > 0) {
			String replaceStr = " f_help";
			spannable.setSpan(
					new ImageSpan(drawable_help, ImageSpan.ALIGN_BASELINE),
					builder.indexOf(replaceStr) + 1,
					builder.indexOf(replaceStr)
							+ new String(replaceStr).length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		if (Integer.parseInt(isAblum) > 0) {
			String replaceStr = " f_attachment";
			spannable.setSpan(
					new ImageSpan(drawable_ablum, ImageSpan.ALIGN_BASELINE),
					builder.indexOf(replaceStr) + 1,
					builder.indexOf(replaceStr)
							+ new String(replaceStr).length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		if (Integer.parseInt(isNew) > 0) {
			String replaceStr = " f_is_new";
			spannable.setSpan(
					new ImageSpan(drawable_new, ImageSpan.ALIGN_BASELINE),
					builder.indexOf(replaceStr) + 1,
					builder.indexOf(replaceStr)
							+ new String(replaceStr).length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		titleView.setText(spannable);
	}

	/**
	 * The three order buttons share one pattern: go back to page 0, store and request the new sort
	 * key, close the order panel if it is open, and give the chosen button the swapped colours
	 * (bbs_unselect text on bbs_select background).
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bbs_order_fastpost:
			page = 0;
			order = "date";
			loadTopics("date");
			if (orderLayout.getVisibility() == View.VISIBLE) {
				orderLayout.setVisibility(View.GONE);
				arrowView.setImageResource(R.drawable.bbs_arrow_down);
			}
			lastRevButton.setTextColor(getResources().getColor(
					R.color.bbs_select));
			fastPostButton.setTextColor(getResources().getColor(
					R.color.bbs_unselect));
			revCountButton.setTextColor(getResources().getColor(
					R.color.bbs_select));

			lastRevButton.setBackgroundColor(getResources().getColor(
					R.color.bbs_unselect));
			fastPostButton.setBackgroundColor(getResources().getColor(
					R.color.bbs_select));
			revCountButton.setBackgroundColor(getResources().getColor(
					R.color.bbs_unselect));
			break;
		case R.id.bbs_order_lastrev:
			page = 0;
			// loadTopics receives the key as an argument, so setting the field afterwards does not
			// change this request.
			loadTopics("default");
			order = "default";
			if (orderLayout.getVisibility() == View.VISIBLE) {
				orderLayout.setVisibility(View.GONE);
				arrowView.setImageResource(R.drawable.bbs_arrow_down);
			}
			lastRevButton.setTextColor(getResources().getColor(
					R.color.bbs_unselect));
			fastPostButton.setTextColor(getResources().getColor(
					R.color.bbs_select));
			revCountButton.setTextColor(getResources().getColor(
					R.color.bbs_select));

			lastRevButton.setBackgroundColor(getResources().getColor(
					R.color.bbs_select));
			fastPostButton.setBackgroundColor(getResources().getColor(
					R.color.bbs_unselect));
			revCountButton.setBackgroundColor(getResources().getColor(
					R.color.bbs_unselect));
			break;
		case R.id.bbs_order_revcount:
			page = 0;
			order = "replay";
			loadTopics("replay");
			if (orderLayout.getVisibility() == View.VISIBLE) {
				orderLayout.setVisibility(View.GONE);
				arrowView.setImageResource(R.drawable.bbs_arrow_down);
			}
			lastRevButton.setTextColor(getResources().getColor(
					R.color.bbs_select));
			fastPostButton.setTextColor(getResources().getColor(
					R.color.bbs_select));
			revCountButton.setTextColor(getResources().getColor(
					R.color.bbs_unselect));

			lastRevButton.setBackgroundColor(getResources().getColor(
					R.color.bbs_unselect));
			fastPostButton.setBackgroundColor(getResources().getColor(
					R.color.bbs_unselect));
			revCountButton.setBackgroundColor(getResources().getColor(
					R.color.bbs_select));
			break;
		// The arrow and the title both toggle the order panel and flip the arrow icon to match.
		case R.id.img_arrow:
			if (orderLayout.getVisibility() == View.GONE) {
				arrowView.setImageResource(R.drawable.bbs_arrow_up);
				orderLayout.setVisibility(View.VISIBLE);
			} else {
				arrowView.setImageResource(R.drawable.bbs_arrow_down);
				orderLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.nav_top_tile:
			if (orderLayout.getVisibility() == View.GONE) {
				arrowView.setImageResource(R.drawable.bbs_arrow_up);
				orderLayout.setVisibility(View.VISIBLE);
			} else {
				arrowView.setImageResource(R.drawable.bbs_arrow_down);
				orderLayout.setVisibility(View.GONE);
			}
			break;
		// Opens the music player screen with custom enter and exit animations.
		case R.id.right_lay:
			Intent intent = new Intent();
			intent.setClass(instance, MediaPlayerMusicActivity.class);
			instance.startActivity(intent);
			instance.overridePendingTransition(R.anim.activity_open,
					R.anim.activity_close);
			break;
		default:
			break;
		}

	}

	/**
	 * 加载topic
	 * 
	 * @param order
	 */
	private void loadTopics(final String order) {
		// The parameter order shadows the field, so the request always sends the key passed in by
		// the caller.
		new AsyncTask<Void, Void, Void>() {
			private LoadingDialog loadingDialog;
			private JSONObject result;
			private JSONArray topicArray;
			private JSONArray topTopicArray;

			@Override
			protected void onPreExecute() {
				// The loading dialog is owned by this task and closed first thing in
				// onPostExecute.
				loadingDialog = AppUtils.showLoadingDialog(instance);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Pages at or past the reported total are not requested; result then stays null
				// and the failure branch rolls page back.
				if (page + 1 <= totalPages) {
					ApiClient apiClient = new ApiClient(instance);
					UserDataStore userDataStore = new UserDataStore(instance);
					try {
						MultipartEntity entity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						entity.addPart("page",
								new StringBody("" + page));
						entity.addPart("order",
								new StringBody(order));

						// Guests, and logged-in users with no stored uid, are sent as user "0".
						String tempUid = "0";
						if (AppUtils.isLoggedIn(instance)) {
							tempUid = userDataStore
									.getString("uid");
						}

						if (tempUid == null || tempUid.length() < 1) {
							tempUid = "0";
						}
						entity.addPart("userid", new StringBody(tempUid));

						// In top mode the entity id is sent as "id", and "eid" is sent empty.
						if (topMode == 1) {
							entity.addPart(
									"id",
									new StringBody("" + entityId));
							entity.addPart("eid",
									new StringBody(""));
							result = apiClient.post("MusicGetShowDisplay",
									entity);
						} else {
							// Category and entity ids are each sent only when the intent supplied
							// them.
							if (categoryId != null) {
								entity.addPart(
										"id",
										new StringBody(
												"" + categoryId));
							}
							if (entityId != null) {
								entity.addPart("eid",
										new StringBody("" + entityId));
							}
							result = apiClient.post("MusicGetShowType",
									entity);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The dialog is closed before any early return below.
				loadingDialog.cancel();

				if (this.result != null) {
					// Every reply overwrites the page total. A total of 0 ends the load and leaves
					// the current rows in place.
					totalPages = this.result.optInt("total");
					if (totalPages == 0) {
						listView.stopRefresh();
						listView.stopLoadMore();
						waitingLayout.setVisibility(View.INVISIBLE);
						return;
					}
					topTopicArray = this.result.optJSONArray("topTopic");
					topicArray = this.result.optJSONArray("topicList");

					advert = new JSONObject();
					// The advert is replaced by this reply's "adment" field, which may be null.
					advert = this.result.optJSONObject("adment");

					if (this.result == null || topicArray == null
							|| topTopicArray == null) {
						return;
					}

					// The first page resets both arrays and fills the header counters from "info";
					// later pages keep the arrays and append to them.
					if (page == 0) {
						try {
							titleView.setText(this.result.getJSONObject("info")
									.optString("title"));

							postsNumView.setText(this.result
									.getJSONObject("info").optString(
											"f_threads"));
							topicNumView.setText(this.result
									.getJSONObject("info").optString(
											"f_reviews"));

						} catch (JSONException e) {
							e.printStackTrace();
						}
						topics = new JSONArray();
						topTopics = new JSONArray();

					}

					// On error 1 the server message is shown. For page 0 the adapter is still
					// rebuilt, so the list shows the arrays that were just emptied.
					if (this.result.optInt("error") == 1) {
						AppUtils.showToast(instance,
								this.result.optString("msg"));
						waitingLayout.setVisibility(View.INVISIBLE);
						if (page == 0) {
							updateAdapter();
						}
						return;
					}
					// A response with both arrays empty adds nothing; on later pages the list keeps
					// its earlier rows.
					if (topTopicArray.length() == 0 && topicArray.length() == 0) {
						listView.stopRefresh();
						listView.stopLoadMore();
						AppUtils.showToast(instance,
								"您没有更多信息了!");
						if (page == 0) {
							updateAdapter();
						}
						return;
					}
					if (topicArray.length() < 1 && topTopicArray.length() < 1) {
						listView.stopRefresh();
						listView.stopLoadMore();
						if (topics.length() < 1 && topTopics.length() < 1) {
							listView.setVisibility(View.INVISIBLE);
							AppUtils.showToast(instance, "您没有相关信息");
						}
						waitingLayout.setVisibility(View.INVISIBLE);
						return;
					}

					if (totalPages == 0) {
						listView.stopRefresh();
						listView.stopLoadMore();
						listView.setVisibility(View.INVISIBLE);
						waitingLayout.setVisibility(View.INVISIBLE);
						return;
					}

					// Regular and pinned rows are appended to the shared arrays the adapter reads.
					for (int i = 0; i < topicArray.length(); i++) {
						try {
							topics.put(topicArray.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					for (int i = 0; i < topTopicArray.length(); i++) {
						try {
							topTopics.put(topTopicArray.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The child categories are stored as a JSON string for the topic and posting
					// screens.
					JSONObject childCategories = this.result.optJSONObject("childs");
					if (childCategories != null) {
						categoryStr = childCategories.toString();
					}

					// Other non-zero error codes still show the rows but also show the server
					// message.
					if (this.result.optInt("error") != 0) {
						AppUtils.showToast(instance,
								this.result.optString("msg"));
					}
					waitingLayout.setVisibility(View.GONE);
					updateAdapter();
				} else {
					listView.stopRefresh();
					listView.stopLoadMore();
					// A failed request undoes the page step made by onLoadMore, so the same page
					// is retried next time.
					if (page > 0) {
						page--;
					}
				}

			}
		}.execute();
	}

}
