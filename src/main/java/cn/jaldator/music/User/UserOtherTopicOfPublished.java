/*
 * Fragment that shows one user's forum topics as a paged, pull-to-refresh list. loadTopics posts
 * the session values and the current pageIndex on a background task. showTopics stores the
 * server's total page count, then replaces topicList on page 0 or appends to it on later pages,
 * and refreshes the adapter. pageIndex and totalPages are shared between the list listeners, which
 * move the index before calling loadTopics, and the task, which reads the index when it runs and
 * rolls it back through stopLoading on failure. TopicAdapter draws each entry with bindTitle and
 * opens BBSWebInfoActivity on tap, and deleting an entry reloads from page 0.
 */
package cn.jaldator.music.User;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the topics a user has posted. If the arguments carry "userid", it queries
 * GetTopicByStrangerId; otherwise it queries GetMyPosts. State arrives through the non-default
 * constructor, hence the ValidFragment suppression; its arguments are also kept with setArguments.
 */
@SuppressLint("ValidFragment")
public class UserOtherTopicOfPublished extends Fragment {
	/**
	 * Reused for refresh, load more and the reload after a delete, so every page queries the same
	 * endpoint and user.
	 */
	private Bundle arguments;

	// 当前页索引
	private int pageIndex = 0;
	// 总页数
	private int totalPages = 1;

	/**
	 * True from createView until an empty first result shows the no-content view, so that hint
	 * appears at most once per created view.
	 */
	private boolean firstLoad;

	private LinearLayout loadingLayout;
	// 话题列表
	private XListView listView;
	// 话题列表数据
	private JSONArray topicList;
	// 话题列表适配器
	private TopicAdapter adapter;
	// 上次刷新时间
	private long lastRefreshTime;
	// 上次刷新时间文本
	private String refreshTimeText;
	// 布局器
	private LayoutInflater inflater;
	// 根视图
	private View rootView;
	// 父Activity
	private Activity activity;

	/**
	 * Used when the framework recreates the fragment; activity and inflater then stay null until
	 * createView sets them.
	 */
	public UserOtherTopicOfPublished() {
	}

	@SuppressLint("ValidFragment")
	public UserOtherTopicOfPublished(LayoutInflater inflater, Activity a,
			Bundle arguments) {
		setArguments(arguments);
		this.arguments = arguments;
		this.inflater = inflater;
		this.activity = a;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The constructor also stores its arguments with setArguments, so a fragment the framework
		// recreates with the empty constructor lists the same user's topics.
		arguments = getArguments();
		// A fragment built by the empty constructor has no stored activity, so the attached one is
		// used.
		return createView(inflater, activity != null ? activity : getActivity(), arguments);
	}

	/**
	 * 创建列表视图
	 */
	public View createView(LayoutInflater inflater, Activity a, Bundle arguments) {
		firstLoad = true;
		rootView = inflater.inflate(R.layout.user_topic_listview, null);
		loadingLayout = (LinearLayout) rootView
				.findViewById(R.id.waiting_layout);
		// activity must be set before initListView, because loadTopics, the loading dialog and all
		// listeners use it.
		this.activity = a;
		this.inflater = inflater;
		initListView(arguments);
		return rootView;
	}

	/**
	 * 初始化列表布局
	 */
	public void initListView(final Bundle arguments) {
		listView = (XListView) rootView.findViewById(R.id.lv_topic_dynmic);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Starting the clock at creation means a pull refresh within 5 seconds of opening is
		// rejected.
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);

		// The first load uses the current pageIndex, which is 0 for a new fragment, so topicList
		// is created fresh.
		loadTopics(arguments);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id comes from getItemId, which returns the adapter position, so it indexes
				// topicList; an index with no entry gives null and the tap does nothing.
				JSONObject topic = topicList.optJSONObject((int) id);
				if (topic != null) {
					Intent intent = new Intent();
					intent.putExtra("aid", "" + topic.optInt("f_id"));
					intent.setClass(activity, BBSWebInfoActivity.class);
					activity.startActivity(intent);
				}
			}
		});

		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh(){
				// Example: a pull 3000 ms after the last accepted refresh only closes the header,
				// while one 6000 ms later reloads page 0.
				if (System.currentTimeMillis() - lastRefreshTime < 5000) { // 最少刷新时间差控制
					listView.stopRefresh();
				} else {
					// The header gets the previous refresh's text before the new time is stored,
					// so it shows when the list was last refreshed.
					listView.setRefreshTime(refreshTimeText);
					lastRefreshTime = System.currentTimeMillis();
					refreshTimeText = AppUtils.formatTime(lastRefreshTime);

					// Page 0 makes showTopics replace topicList instead of appending to it.
					pageIndex = 0;
					loadTopics(UserOtherTopicOfPublished.this.arguments);
				}
			}

			@Override
			public void onLoadMore() {
				// pageIndex is zero-based and totalPages is a count. With totalPages 3, index 2 is
				// the last page, so 2 + 1 >= 3 shows the end dialog; at index 1 the index moves to
				// 2 and that page loads.
				if (pageIndex + 1 >= totalPages) {
					// 已经达到最后一页
					new AlertDialog.Builder(activity)
							.setMessage("已经达到最后一页")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int arg1) {
											dialog.cancel();
										}
									}).show();

					listView.stopLoadMore();
				} else {
					// Offline, the index is left unchanged, so the same page is asked for on the
					// next attempt.
					if (AppUtils.isNetworkAvailable(activity) == true) {
						pageIndex++;
						loadTopics(UserOtherTopicOfPublished.this.arguments);
					} else {
						listView.stopLoadMore();
					}
				}
			}
		});
	}

	/**
	 * 请求话题数据
	 */
	public void loadTopics(final Bundle arguments) {
		new AsyncTask<Void, Void, Void>() {
			// Per-task reply: each new task starts with null, so null in showTopics means no
			// request was sent or the request threw.
			private JSONObject response;
			private LoadingDialog dialog;
			private JSONArray topics;

			@Override
			protected Void doInBackground(Void... params) {
				return requestTopics(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				showTopics(result);
			}

			@Override
			protected void onPreExecute() {
				// The loading dialog is dismissed in showTopics whatever the outcome.
				dialog = AppUtils.showLoadingDialog(activity);
			}

			protected Void requestTopics(Void... params) {
				// Skips the network once pageIndex is past the last page, except for page 0, which
				// is always requested. For example, after a reply with total 0, a refresh of page
				// 0 is still sent.
				if (pageIndex + 1 <= totalPages || pageIndex == 0) {
					ApiClient client = new ApiClient(activity);

					try {
						MultipartEntity entity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						UserDataStore ud = new UserDataStore(activity);
						// Each request carries the stored session values and the zero-based page
						// number.
						entity.addPart("userid", new StringBody(ud.getString("uid")));
						entity.addPart("sid", new StringBody(ud.getString("sid")));
						entity.addPart("code", new StringBody(ud.getString("code")));
						entity.addPart("btime", new StringBody(ud.getString("btime")));
						entity.addPart("page", new StringBody("" + pageIndex));
						// A userid argument selects the other-user endpoint, with that id sent as
						// strangid; otherwise the signed-in user's own posts are fetched.
						if (arguments != null
								&& arguments.getString("userid") != null) {
							entity.addPart("strangid",
									new StringBody(arguments
											.getString("userid")));
							response = client.post("GetTopicByStrangerId", entity);
						} else {
							entity.addPart("userid",
									new StringBody(ud.getString("uid")));
							response = client.post("GetMyPosts", entity);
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

			protected void showTopics(Void result) {
				AppUtils.dismissLoadingDialog(activity, dialog);
				try {
					// When no request ran or it failed, response is null. The indicators then stop
					// and an advanced page index is rolled back.
					if (response == null) {
						// stopLoading closes both indicators and steps back a page index that
						// onLoadMore had advanced.
						stopLoading();
					} else if (response.optInt("error") == 0) {
						response.toString();
						// optInt gives 0 when total is missing; every later load-more tap then
						// hits the last-page dialog, since pageIndex + 1 >= 0.
						totalPages = response.optInt("total");
						// The two endpoints return their entries under different keys, list and
						// topic, matching the branch taken in requestTopics.
						if (arguments != null
								&& arguments.getString("userid") != null) {
							topics = response.optJSONArray("list");
						} else {
							topics = response.optJSONArray("topic");
						}
						// Page 0 starts a new array, so a refresh or a reload after a delete
						// replaces earlier pages rather than appending to them.
						if (pageIndex == 0) {
							topicList = new JSONArray();
						}
						// 如果无内容
						if (topics == null || topics.length() < 1) {
							// An empty or missing page only stops the indicators. The early return
							// below also skips the last step of showTopics, leaving loadingLayout
							// INVISIBLE rather than GONE.
							listView.stopRefresh();
							listView.stopLoadMore();

							// 第一次加载，如果没有数据，则显示无内容提示
							if ((topicList == null || topicList.length() < 1)
									&& firstLoad) {
								View noContentView = rootView
										.findViewById(R.id.iv_empty_content);
								noContentView.setVisibility(View.VISIBLE);
								firstLoad = false;
							}
							loadingLayout.setVisibility(View.INVISIBLE);
							// With no adapter yet, no page has been shown, so the list view itself
							// is hidden.
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							} else {
								listView.setVisibility(View.INVISIBLE);
							}
							return;
						}

						// A failing get skips only that entry; the remaining entries are still
						// copied into topicList.
						for (int i = 0; i < topics.length(); i++) {
							try {
								topicList.put(topics.get(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						refreshList();
					} else {
						AppUtils.showToast(activity, response.optString("msg"));
						stopLoading();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after the success and error branches and after a logged exception, but
				// not after the empty-page return.
				loadingLayout.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * Undoes the increment made by onLoadMore, so a failed page is requested again next time; the
	 * check keeps the index at 0 or above.
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (pageIndex > 0) {
			pageIndex--;
		}
	}

	public void refreshList() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The adapter is created once, on the first page; afterwards it is only notified, since it
		// reads topicList directly.
		if (pageIndex == 0 && adapter == null) {
			adapter = new TopicAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Caches a row's views in the row's tag, so recycled rows skip findViewById.
	 */
	class TopicViewHolder {
		TextView titleView, areaView, replyCountView, timeView, viewsView;
		LinearLayout menuLayout;
		ImageView editView, deleteView, menuArrowView;
	}

	/**
	 * Builds the title with inline icons. A marker word is appended for each flag above 0, in the
	 * order attachment, digest, isTop, and an ImageSpan then covers the marker's letters, leaving
	 * the space before it as a gap. Each flag must be an integer string, because Integer.parseInt
	 * throws NumberFormatException on an empty or non-numeric value. Example: title Hi with
	 * attachment 2 and digest 1 gives Hi f_attachment f_digest, and the digest span runs from 16
	 * to 24, just after the space at 15 to the end of the 9-character marker.
	 */
	private void bindTitle(String title, TextView titleTextView, String isElite,
			String isTop, String hasAttachment) {
		StringBuilder sb = new StringBuilder(title);
		// 按图片原始尺寸设置边界
		Drawable digestIcon = activity.getResources().getDrawable(
				R.drawable.bbs_list_ico_classic_doubledx);
		digestIcon.setBounds(0, 0, digestIcon.getIntrinsicWidth(), digestIcon.getIntrinsicHeight());

		Drawable helpIcon = activity.getResources().getDrawable(
				R.drawable.bbs_list_ico_zd_doubledx);
		helpIcon.setBounds(0, 0, helpIcon.getIntrinsicWidth(), helpIcon.getIntrinsicHeight());

		Drawable attachmentIcon = activity.getResources().getDrawable(
				R.drawable.bbs_list_ico_pic_doubledx);
		attachmentIcon.setBounds(0, 0, attachmentIcon.getIntrinsicWidth(), attachmentIcon.getIntrinsicHeight());

		int attachmentNum = Integer.parseInt(hasAttachment);

		if (attachmentNum > 0) {
			sb.append(" f_attachment");// f_attachment为附件图片占位
		}
		int digestNum = Integer.parseInt(isElite);
		if (digestNum > 0) {
			sb.append(" f_digest");// f_digest为精华图片加载
		}
		int helpNum = Integer.parseInt(isTop);
		if (helpNum > 0) {
			sb.append(" f_help");
		}

		// 利用spannableString对象，便于对字符串的更多操作
		SpannableString ss = new SpannableString(sb);
		if (digestNum > 0) {
			// 设置显示的图片
			ImageSpan imgSpan = new ImageSpan(digestIcon, ImageSpan.ALIGN_BASELINE);
			ss.setSpan(imgSpan, sb.indexOf(" f_digest") + 1, sb.indexOf(" f_digest")
					+ new String(" f_digest").length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (helpNum > 0) {
			ImageSpan imgSpan = new ImageSpan(helpIcon, ImageSpan.ALIGN_BASELINE);
			ss.setSpan(imgSpan, sb.indexOf(" f_help") + 1, sb.indexOf(" f_help")
					+ new String(" f_help").length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (attachmentNum > 0) {
			ImageSpan imgSpan = new ImageSpan(attachmentIcon, ImageSpan.ALIGN_BASELINE);
			ss.setSpan(imgSpan, sb.indexOf(" f_attachment") + 1, sb.indexOf(" f_attachment")
					+ new String(" f_attachment").length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		titleTextView.setText(ss);
	}

	class TopicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return topicList.length();
		}

		/**
		 * Returns the position, not the entry; callers read topicList themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				final ViewGroup parent) {
			final TopicViewHolder holder;

			if (convertView == null) {
				holder = new TopicViewHolder();
				LayoutInflater inflater = ((LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

				View view = inflater.inflate(R.layout.user_topic_published_item,
						null);
				holder.titleView = (TextView) view
						.findViewById(R.id.tv_topic_published);
				holder.replyCountView = (TextView) view
						.findViewById(R.id.tv_replynum_topic);
				holder.areaView = (TextView) view.findViewById(R.id.tv_area_topic);

				holder.timeView = (TextView) view
						.findViewById(R.id.tv_timestonow_topic);
				holder.viewsView = (TextView) view.findViewById(R.id.tv_looks);
				holder.menuLayout = (LinearLayout) view
						.findViewById(R.id.topic_menu);
				holder.editView = (ImageView) view.findViewById(R.id.topic_edit);
				holder.deleteView = (ImageView) view.findViewById(R.id.topic_del);
				holder.menuArrowView = (ImageView) view
						.findViewById(R.id.tv_topic_menuImg);
				view.setTag(holder);
				convertView = view;
			} else {
				holder = (TopicViewHolder) convertView.getTag();
			}

			// The listeners below are set again on every bind, so each row's handlers capture the
			// entry currently shown in it, not one from before the row was recycled.
			final JSONObject item = topicList.optJSONObject(position);
			bindTitle(item.optString("f_title"), holder.titleView,
					item.optString("f_digest"), item.optString("f_help"),
					item.optString("f_attachment"));
			holder.areaView.setText(item.optString("f_typename"));
			holder.replyCountView.setText(" " + item.optString("f_reviews"));
			holder.timeView.setText(AppUtils.formatTimeToNow(item
					.optLong("f_timefield")));
			holder.viewsView.setText(item.optString("f_views"));
			// The arrow that toggles the edit and delete menu is hidden.
			((View) holder.menuArrowView.getParent()).setVisibility(View.GONE);
			holder.menuArrowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder.menuLayout.getVisibility() == View.GONE) {
						holder.menuArrowView
								.setImageResource(R.drawable.topic_show_poite);
						holder.menuLayout.setVisibility(View.VISIBLE);
					} else {
						holder.menuArrowView
								.setImageResource(R.drawable.topic_hide_poite);
						holder.menuLayout.setVisibility(View.GONE);
					}
				}
			});

			holder.deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new ConfirmDialog(activity, "提示", "确定要删除该回复吗？",
							"确定", "取消", true, new ConfirmDialog.ConfirmListener() {

								@Override
								public void onCancel() {

								}

								@Override
								public void onConfirm() {
									holder.menuArrowView
											.setImageResource(R.drawable.topic_hide_poite);
									holder.menuLayout.setVisibility(View.GONE);
									// On success, the list is reloaded from page 0 with the
									// fragment's arguments, which rebuilds topicList from the
									// server.
									new DeleteTask(activity, "topic", item.optString("f_id"),
											new DeleteTask.DeleteListener() {

												@Override
												public void onSuccess(
														String result) {
													AppUtils.showToast(activity, result);
													pageIndex = 0;
													loadTopics(arguments);
												}

												@Override
												public void onError(
														String errorMessage) {
													AppUtils.showToast(activity, errorMessage);
												}
											}).execute();
								}
							}).show();
				}
			});
			holder.editView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppUtils.showToast(activity, "edit");
				}
			});
			return convertView;
		}
	}
}
