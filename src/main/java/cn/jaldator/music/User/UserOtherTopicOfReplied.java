/*
 * Shows, page by page, the forum topics a user has replied to, loaded from the server and shown in
 * a pull-to-refresh XListView. createView inflates the layout, and setupList wires the item-click,
 * refresh and load-more listeners before starting the first loadTopics. Each loadTopics runs an
 * AsyncTask that posts the stored session fields and the current page. With no "userid" in the
 * bundle it asks for the signed-in user's replies, otherwise for that user's topics. Its
 * onPostExecute replaces or extends topics and then calls refreshAdapter, or calls stopLoading,
 * which stops the indicators and rolls page back. The listeners, tasks and adapter all share page,
 * totalPages, topics and adapter.
 */
package cn.jaldator.music.User;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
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
 * The constructor takes its arguments, inflater and activity directly (the arguments also through
 * setArguments), and this lint check is suppressed for it.
 */
@SuppressLint("ValidFragment")
public class UserOtherTopicOfReplied extends Fragment {

	/**
	 * Root of the most recent createView; onPostExecute and the row menu toggle reach the empty
	 * picture and layout through it, so it must be set before any load finishes.
	 */
	private View rootView;
	private Bundle arguments;
	private Activity activity;
	private LayoutInflater inflater;
	private XListView listView;

	// 时间
	private long lastRefreshTime;
	/**
	 * Formatted time of the previous accepted refresh; onRefresh shows it as the header time and
	 * only then stamps the new time.
	 */
	private String refreshTimeText;

	private TopicAdapter adapter;
	/**
	 * Rows collected from every page loaded so far; a page-0 response swaps in a new array, and
	 * TopicAdapter and the click handler index it directly.
	 */
	private JSONArray topics;
	private LinearLayout waitingLayout;

	// 页码
	private int page = 0;
	/**
	 * Page count from the server's "total"; starting at 1 means a load-more before any response
	 * already counts page 0 as the last page.
	 */
	private int totalPages = 1;
	/**
	 * True until the empty picture has been shown once for the current view.
	 */
	private boolean showEmptyHint;

	public UserOtherTopicOfReplied() {
	}

	/**
	 * Keeps what the host passes in; onCreateView reuses the activity instead of the state the
	 * framework supplies. The arguments are also kept with setArguments, so a fragment the
	 * framework recreates with the empty constructor lists the same user's topics.
	 */
	@SuppressLint("ValidFragment")
	public UserOtherTopicOfReplied(Bundle arguments, LayoutInflater inflater,
			Activity activity) {
		setArguments(arguments);
		this.arguments = arguments;
		this.inflater = inflater;
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Prefers the activity passed to the constructor and falls back to the attached one; the
		// bundle is read from getArguments, which the constructor filled.
		return createView(inflater, activity != null ? activity : getActivity(), getArguments());
	}

	/**
	 * Inflates the list and starts the first page load. The host may call this before the fragment
	 * is attached, so it stores activity and inflater itself. showEmptyHint is reset so the empty
	 * picture can be shown once per built view.
	 */
	public View createView(LayoutInflater inflater, Activity activity,
			Bundle bundle) {

		showEmptyHint = true;
		// Each call inflates a fresh root, so every later lookup goes through this new view.
		rootView = inflater.inflate(R.layout.user_topic_listview, null);
		waitingLayout = (LinearLayout) rootView
				.findViewById(R.id.waiting_layout);
		this.activity = activity;
		this.inflater = inflater;
		setupList(bundle);

		// Kept so the delete success handler can reload with the same bundle.
		this.arguments = bundle;

		return rootView;
	}

	/**
	 * Wires the list and starts the first load; the bundle is captured by the listeners, so later
	 * refreshes and load-mores query the same user.
	 */
	public void setupList(final Bundle bundle) {

		listView = (XListView) rootView.findViewById(R.id.lv_topic_dynmic);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);

		// Stamping the build time means a pull within 5 seconds of building the view is ignored by
		// onRefresh.
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);

		loadTopics(bundle);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The id comes from TopicAdapter.getItemId, which is the index into topics;
				// optJSONObject gives null for an index outside the array, and the null check then
				// ignores the click.
				JSONObject object = topics.optJSONObject((int) id);
				if (object != null) {

					Intent intent = new Intent();
					// The topic's f_id is passed as a string extra under "aid"; optInt gives 0
					// when the field is missing.
					intent.putExtra("aid", "" + object.optInt("f_id"));
					intent.setClass(activity, BBSWebInfoActivity.class);
					activity.startActivity(intent);
				}
			}
		});

		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {

				// A refresh within 5000 ms of the last accepted one only stops the spinner; for
				// example, pulling 3 s after the last refresh starts no load.
				if (System.currentTimeMillis() - lastRefreshTime < 1000 * 5) {
					listView.stopRefresh();
				} else {
					listView.setRefreshTime(refreshTimeText);

					lastRefreshTime = System.currentTimeMillis();
					refreshTimeText = AppUtils.formatTime(lastRefreshTime);

					// Page 0 makes onPostExecute start a new topics array instead of appending.
					page = 0;
					loadTopics(bundle);
				}
			}

			@Override
			public void onLoadMore() {

				// Pages count from 0, so with totalPages 3 the pages are 0, 1 and 2; at page 2 the
				// check 2 + 1 >= 3 holds, shows the last-page dialog and loads nothing.
				if (page + 1 >= totalPages) {
					AlertDialog dialog = new AlertDialog.Builder(activity)
							.setMessage("已经达到最后一页")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();
					listView.stopLoadMore();
					return;
				}

				if (AppUtils.isNetworkAvailable(activity)) {
					// The page advances before the request; if the request fails or the server
					// reports an error, stopLoading steps it back.
					page++;
					loadTopics(bundle);
				} else {
					listView.stopLoadMore();
				}
			}
		});
	}

	/**
	 * Starts one background request for the current page. The shared page field, not a copy, is
	 * read both in doInBackground and in onPostExecute, so its value when each step runs decides
	 * what is requested and whether topics is reset.
	 */
	public void loadTopics(final Bundle bundle) {
		new AsyncTask<Void, Void, Void>() {

			private LoadingDialog dialog;
			private JSONArray list;
			private JSONObject response;

			@Override
			protected void onPreExecute() {
				// The loading dialog is shown on the UI thread and dismissed at the start of
				// onPostExecute, whatever the outcome.
				dialog = AppUtils.showLoadingDialog(activity);
			}

			@Override
			protected Void doInBackground(Void... params) {

				// Page 0 always runs; a later page past the total is skipped. For example, with
				// totalPages 2 and page 2 no request is sent, response stays null, and stopLoading
				// rolls page back to 1.
				if (page + 1 > totalPages && page != 0)
					return null;

				ApiClient client = new ApiClient(activity);
				try {
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore store = new UserDataStore(activity);

					entity.addPart("sid",
							new StringBody(store.getString("sid")));
					entity.addPart("code",
							new StringBody(store.getString("code")));
					entity.addPart("btime",
							new StringBody(store.getString("btime")));
					// The page number is sent as its decimal string.
					entity.addPart("page", new StringBody("" + page));

					// 如没userid从本地获取;有获取传过来的id
					if (bundle == null || bundle.getString("userid") == null) {

						entity.addPart("userid",
								new StringBody(store.getString("uid")));
						response = client.post("GetMyJoinPosts", entity);

					} else {

						// Another user's id goes under "strangid" and selects the stranger
						// endpoint instead of the signed-in user's reply list.
						entity.addPart("strangid", new StringBody(bundle
								.getString("userid")));

						response = client.post("GetTopicByStrangerId", entity);
					}
				} catch (ClientProtocolException e) {
					// Any of these exceptions leaves response null, which onPostExecute handles as
					// a failed load.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				AppUtils.dismissLoadingDialog(activity, dialog);
				try {
					// When no request ran or it failed, response is null. The indicators then stop
					// and an advanced page is rolled back.
					if (response == null) {
						stopLoading();
					} else if (response.optInt("error") == 0) {

						// optInt gives 0 when "total" is missing, which makes the next load-more
						// show the last-page dialog.
						totalPages = response.optInt("total");
						AppUtils.log("rep", response.toString());

						// 获取帖子
						if (bundle == null || bundle.getString("userid") == null) {
							// The two endpoints return their rows under different keys: "actor"
							// for the user's own replies, "list" for a stranger's topics.
							list = response.optJSONArray("actor");

						} else {

							list = response.optJSONArray("list");
						}

						if (page == 0) {
							// Only page-0 responses reset the list, so a refresh drops every
							// earlier page before the new rows are added.
							topics = new JSONArray();
						}

						// 1.没有新帖子,直接返回
						if (list == null || list.length() < 1) {
							listView.stopRefresh();
							listView.stopLoadMore();
							waitingLayout.setVisibility(View.INVISIBLE);

							if (topics == null || topics.length() < 1) {
								// The empty picture is shown only the first time a response finds
								// no topics for this view.
								if (showEmptyHint) {
									rootView.findViewById(
											R.id.iv_empty_content)
											.setVisibility(View.VISIBLE);
									showEmptyHint = false;
								}
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							} else {
								// With no adapter yet, the list is hidden so the empty picture is
								// not covered by an empty list.
								listView.setVisibility(View.INVISIBLE);
							}
							// This return skips the final GONE, so on this path the waiting layout
							// stays INVISIBLE and keeps its space.
							return;
						}

						// 2.有新帖子,添加到列表中
						for (int i = 0; i < list.length(); i++) {
							try {
								// Entries are copied one by one; an entry that list.get fails on
								// is logged and left out.
								topics.put(list.get(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						refreshAdapter();
					} else {
						// The server's "msg" is shown and the page that was advanced for this
						// request is rolled back.
						AppUtils.showToast(activity, response.optString("msg"));
						stopLoading();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after every path except the empty-list return, including after a caught
				// exception.
				waitingLayout.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * Stops both indicators and undoes a load-more's page advance; for example, a failed load of
	 * page 2 returns page to 1 so the next load-more asks for page 2 again.
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (page > 0) {
			page--;
		}
	}

	/**
	 * Stops the indicators. The first page-0 load creates and attaches the adapter; any other call
	 * only notifies the existing one, because it reads topics directly.
	 */
	public void refreshAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();

		if (page == 0 && adapter == null) {
			adapter = new TopicAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Caches one row's views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView titleText;
		TextView timeText;
		TextView typeText;
		TextView replyText;
		TextView viewsText;

		LinearLayout menuLayout;
		ImageView toggleImage;
		ImageView deleteImage;
		ImageView editImage;
	}

	/**
	 * Reads topics directly. getItem and getItemId both return the position, which the click
	 * handler uses as the index into topics.
	 */
	class TopicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return topics.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// A null convertView means a new row to inflate and cache; otherwise the recycled
			// row's holder is reused.
			if (convertView == null) {

				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.user_topic_published_item, null);

				holder.titleText = (TextView) convertView
						.findViewById(R.id.tv_topic_published);
				holder.replyText = (TextView) convertView
						.findViewById(R.id.tv_replynum_topic);
				holder.typeText = (TextView) convertView
						.findViewById(R.id.tv_area_topic);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.tv_timestonow_topic);
				holder.viewsText = (TextView) convertView
						.findViewById(R.id.tv_looks);

				holder.menuLayout = (LinearLayout) convertView
						.findViewById(R.id.topic_menu);
				holder.editImage = (ImageView) convertView
						.findViewById(R.id.topic_edit);
				holder.deleteImage = (ImageView) convertView
						.findViewById(R.id.topic_del);
				holder.toggleImage = (ImageView) convertView
						.findViewById(R.id.tv_topic_menuImg);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final JSONObject object = topics.optJSONObject(position);
			holder.titleText.setText(object.optString("f_title"));
			holder.typeText.setText(object.optString("f_typename"));
			// The reply count is shown after a leading space.
			holder.replyText.setText(" " + object.optString("f_reviews"));
			holder.timeText
					.setText(AppUtils.formatTimeToNow(object.optLong("f_timefield")));
			holder.viewsText.setText(object.optString("f_views"));

			((View) holder.toggleImage.getParent()).setVisibility(View.GONE);
			holder.toggleImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Each tap flips the menu's visibility and the toggle icon; re-setting the
					// root's own layout params asks the root to lay out again.
					if (holder.menuLayout.getVisibility() == View.GONE) {
						holder.toggleImage
								.setImageResource(R.drawable.topic_show_poite);
						holder.menuLayout.setVisibility(View.VISIBLE);
						ViewGroup.LayoutParams params = rootView
								.getLayoutParams();
						rootView.setLayoutParams(params);

					} else {
						holder.toggleImage
								.setImageResource(R.drawable.topic_hide_poite);
						holder.menuLayout.setVisibility(View.GONE);

						ViewGroup.LayoutParams params = rootView
								.getLayoutParams();

						rootView.setLayoutParams(params);

					}
				}
			});

			// 点击删除
			holder.deleteImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// In this dialog the deletion starts from onCancel, while onConfirm does
					// nothing.
					ConfirmDialog dialog = new ConfirmDialog(activity, "提示",
							"确定要删除该回复吗？", "确定", "取消", true,
							new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm() {
								}

								@Override
								public void onCancel() {
									holder.toggleImage
											.setImageResource(R.drawable.topic_hide_poite);
									holder.menuLayout
											.setVisibility(View.GONE);
									// Deletes the reply with this row's f_rid as type "review"; on
									// success the list reloads from page 0 with the stored
									// arguments.
									DeleteTask deleteTask = new DeleteTask(
											activity,
											"review",
											object.optString("f_rid"),
											new DeleteTask.DeleteListener() {

												@Override
												public void onSuccess(
														String msg) {
													AppUtils.showToast(activity, msg);
													page = 0;
													loadTopics(arguments);
												}

												@Override
												public void onError(
														String msg) {
													AppUtils.showToast(activity, msg);
												}
											});
									deleteTask.execute();
								}
							});

					dialog.show();
				}
			});

			holder.editImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Editing only shows a toast.
					AppUtils.showToast(activity, "edit");
				}
			});
			return convertView;
		}
	}
}
