/*
 * Shows a paged list of topics fetched from the server: the signed-in user's joined posts, or,
 * when the arguments bundle holds a "userid", that user's topics. createView inflates the layout
 * and calls initList, which wires pull-to-refresh, load-more and item clicks, then starts the
 * first loadData. loadData posts the session fields and page number in a background task. It
 * appends the returned items to the shared topics array, replacing it on page 0, and then calls
 * refreshAdapter. The listeners and the task share the page and totalPages fields: listeners move
 * page forward, or back to 0, before loading, and a missing response steps it back.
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
 * 我的回复
 */
@SuppressLint("ValidFragment")
public class UserTopicOfReplied extends Fragment {
	private XListView listView;
	private JSONArray topics;
	private LayoutInflater inflater;
	private View rootView;
	private Activity activity;
	/**
	 * Zero-based index of the last page requested; onLoadMore increments it before calling
	 * loadData, and onPostExecute decrements it again when no response arrives.
	 */
	private int page = 0;
	/**
	 * Replaced by the "total" field of each successful response; load-more stops offering pages
	 * once page + 1 reaches it.
	 */
	private int totalPages = 1;
	private TopicRepliedAdapter adapter;
	private String refreshTimeText;
	/**
	 * Time of the last accepted refresh, used to drop pull-to-refresh gestures that come less than
	 * five seconds apart; refreshTimeText holds the same time formatted for the list header.
	 */
	private long lastRefreshTime;
	/**
	 * Reset on each createView, so the empty-content image can appear once per created view.
	 */
	private boolean isFirstLoad;
	/**
	 * Bundle last passed to createView; it stays null until createView has run, so the first
	 * onCreateView loads the signed-in user's own list. Reloads after a delete use it.
	 */
	private Bundle savedState;
	private LinearLayout waitingLayout;

	/**
	 * Leaves activity null, so onCreateView falls back to getActivity().
	 */
	public UserTopicOfReplied() {
	}

	@SuppressLint("ValidFragment")
	public UserTopicOfReplied(Activity activity) {
		// Keeps the activity given here; onCreateView prefers it over getActivity().
		this.activity = activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return this.createView(inflater, activity != null ? activity : getActivity(), savedState);
	}

	public View createView(LayoutInflater inflater, Activity activity,
			Bundle arguments) {
		isFirstLoad = true;
		rootView = inflater.inflate(R.layout.user_topic_listview, null);
		waitingLayout = (LinearLayout) rootView
				.findViewById(R.id.waiting_layout);
		this.activity = activity;
		this.inflater = inflater;
		// initList runs before savedState is assigned, but the listeners it installs close over
		// the arguments parameter, so refresh and load-more use this bundle directly.
		initList(arguments);
		this.savedState = arguments;
		return rootView;
	}

	/**
	 * 初始化list
	 */
	public void initList(final Bundle arguments) {
		listView = (XListView) rootView.findViewById(R.id.lv_topic_dynmic);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);
		// Seeds the refresh timestamp, so a pull within five seconds of opening only stops the
		// spinner.
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);
		loadData(arguments);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// id is the id from getItemId, which is the index into topics. Rows outside the
				// adapter give -1, for which optJSONObject returns null.
				JSONObject jsonObject = topics.optJSONObject((int) id);
				if (jsonObject != null) {
					Intent intent = new Intent();
					intent.putExtra("aid", "" + jsonObject.optInt("f_id"));
					intent.setClass(activity, BBSWebInfoActivity.class);
					activity.startActivity(intent);
				}

			}
		});
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				long elapsed = System.currentTimeMillis() - lastRefreshTime;
				// Pulls less than 5000 ms apart are dropped; for example, a pull 3000 ms after the
				// last refresh stops the spinner and loads nothing.
				if (elapsed < 5000) {
					listView.stopRefresh();
				} else {
					// The header is given the previous refresh's time before the timestamp is
					// advanced.
					listView.setRefreshTime(refreshTimeText);
					lastRefreshTime = System.currentTimeMillis();
					refreshTimeText = AppUtils.formatTime(lastRefreshTime);
					// Page 0 makes loadData start a new topics array instead of appending.
					page = 0;
					loadData(arguments);
				}
			}

			@Override
			public void onLoadMore() {

				// Because page is zero-based, page + 1 >= totalPages means the last page is
				// already loaded; for example, page 1 with totalPages 2 shows the last-page
				// dialog.
				if (page + 1 >= totalPages) {
					new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).show();
					listView.stopLoadMore();
				} else {
					if (AppUtils.isNetworkAvailable(activity)) {
						// page is advanced before the request; onPostExecute steps it back if no
						// response arrives.
						page++;
						loadData(arguments);
					} else {
						listView.stopLoadMore();
					}
				}
			}
		});

	}

	public void loadData(final Bundle arguments) {

		new AsyncTask<Void, Void, Void>() {

			private JSONObject response;
			private JSONArray jsonArray;
			private LoadingDialog loading;

			@Override
			protected Void doInBackground(Void... params) {
				// Page 0 is always sent, even if a missing "total" set totalPages to 0; other
				// pages are sent only within the count. With totalPages 3, page 2 is sent (3 <= 3)
				// but page 3 is not, which leaves response null.
				if (page + 1 <= totalPages || page == 0) {
					ApiClient client = new ApiClient(activity);
					try {
						final MultipartEntity entity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						UserDataStore userDb = new UserDataStore(activity);
						entity.addPart("sid", new StringBody(userDb
								.getString("sid")));
						entity.addPart(
								"code",
								new StringBody(userDb.getString("code")));
						entity.addPart("btime", new StringBody(userDb
								.getString("btime")));
						entity.addPart("page", new StringBody(page + ""));
						// The "userid" argument picks the endpoint: with it, that user's topics
						// are requested under "strangid"; without it, the stored uid is sent as
						// "userid".
						if (arguments != null
								&& arguments.getString("userid") != null) {
							entity.addPart("strangid", new StringBody(
									arguments.getString("userid")));
							response = client.post("GetTopicByStrangerId",
									entity);
						} else {
							entity.addPart("userid",
									new StringBody(userDb.getString("uid")));
							response = client.post(
									"GetMyJoinPosts", entity);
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
			protected void onPreExecute() {
				// Shown on the UI thread before the request and dismissed first thing in
				// onPostExecute, whatever the outcome.
				loading = AppUtils.showLoadingDialog(activity);
			}

			@Override
			protected void onPostExecute(Void result) {
				AppUtils.dismissLoadingDialog(activity, loading);
				if (response == null) {
					listView.stopRefresh();
					listView.stopLoadMore();
					// Undoes the increment from onLoadMore, so the next load-more asks for the
					// same page again.
					if (page > 0) {
						page--;
					}
					waitingLayout.setVisibility(View.GONE);
					AppUtils.showToast(activity, "加载失败");
					return;
				}
				try {
					// response is still null when no request was sent or it threw. That case is
					// handled above, before this block.
					if (response.optInt("error") == 0) {

						// optInt yields 0 when "total" is absent.
						totalPages = response.optInt("total");

						AppUtils.log("rep", response.toString());

						// The key holding the items follows the endpoint chosen in doInBackground:
						// "list" for another user, "actor" for the own list.
						if (arguments != null
								&& arguments.getString("userid") != null) {
							jsonArray = response.optJSONArray("list");
						} else {
							jsonArray = response.optJSONArray("actor");
						}
						// A fresh array on page 0 drops the rows from before a refresh or delete;
						// the adapter reads the topics field on every call, so it sees the new
						// array.
						if (page == 0) {
							topics = new JSONArray();
						}
						if (jsonArray != null && jsonArray.length() >= 1) {
							for (int i = 0; i < jsonArray.length(); i++) {
								try {
									topics.put(jsonArray.get(i));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							refreshAdapter();

						} else {
							listView.stopRefresh();
							listView.stopLoadMore();
							waitingLayout.setVisibility(View.INVISIBLE);
							// The list is hidden when a page comes back empty and no topics are held. The empty image
							// appears only on the first load, and only if no topic is held.
							if ((topics == null || topics.length() < 1)
									&& isFirstLoad) {
								rootView.findViewById(R.id.iv_empty_content)
										.setVisibility(View.VISIBLE);
								isFirstLoad = false;
							}
							if (topics == null || topics.length() == 0) {
								listView.setVisibility(View.INVISIBLE);
							}
							return;
						}
					} else {
						// A nonzero "error" shows the server's "msg" text and leaves page and
						// topics as they are.
						AppUtils.showToast(activity,
								response.optString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after new rows are shown or after a server message, but not from the
				// empty-page branch, which returns early.
				waitingLayout.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * 刷新Adapter
	 */
	public void refreshAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Only the first non-empty first page creates and sets the adapter; later pages, refreshes
		// and reloads after a delete reuse it and just notify it, since it reads topics directly.
		if (page == 0 && adapter == null) {
			adapter = new TopicRepliedAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	class TopicRepliedAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts the current topics array, which loadData may replace on page 0.
			return topics.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the index into topics, which the item click handler relies
			// on.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RepliedViewHolder holder;
			// Rows are recycled, so child views are looked up once and kept in the holder stored
			// as the tag.
			if (null == convertView) {
				holder = new RepliedViewHolder();

				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.user_topic_published_item, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_topic_published);
				holder.replyCount = (TextView) convertView
						.findViewById(R.id.tv_replynum_topic);
				holder.area = (TextView) convertView
						.findViewById(R.id.tv_area_topic);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.tv_timestonow_topic);
				holder.looksText = (TextView) convertView
						.findViewById(R.id.tv_looks);
				holder.menuLayout = (LinearLayout) convertView
						.findViewById(R.id.topic_menu);
				holder.editButton = (ImageView) convertView
						.findViewById(R.id.topic_edit);
				holder.deleteButton = (ImageView) convertView
						.findViewById(R.id.topic_del);
				holder.menuArrow = (ImageView) convertView
						.findViewById(R.id.tv_topic_menuImg);
				convertView.setTag(holder);

			} else {
				holder = (RepliedViewHolder) convertView.getTag();
			}
			final JSONObject item = topics.optJSONObject(position);
			holder.title.setText(item.optString("f_title"));
			holder.area.setText(item.optString("f_typename"));
			holder.replyCount.setText(" " + item.optString("f_reviews"));
			holder.timeText.setText(AppUtils.formatTimeToNow(item
					.optLong("f_timefield")));
			holder.looksText.setText(item.optString("f_views"));
			// The menu is collapsed on each bind, so a recycled row does not show the previous
			// item's open menu.
			holder.menuLayout.setVisibility(View.GONE);
			holder.menuArrow.setImageResource(R.drawable.topic_hide_poite);
			// Final copy of the holder for the listeners below; they are replaced on every bind,
			// so they act on the item now shown in this row.
			final RepliedViewHolder rowHolder = holder;
			holder.menuArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (rowHolder.menuLayout.getVisibility() == View.GONE) {
						rowHolder.menuArrow.setImageResource(R.drawable.topic_show_poite);
						rowHolder.menuLayout.setVisibility(View.VISIBLE);
						// Setting the root view's own layout params again triggers a new layout
						// pass after the menu's visibility changes.
						ViewGroup.LayoutParams params = rootView.getLayoutParams();
						rootView.setLayoutParams(params);
					} else {
						rowHolder.menuArrow.setImageResource(R.drawable.topic_hide_poite);
						rowHolder.menuLayout.setVisibility(View.GONE);
						ViewGroup.LayoutParams params = rootView.getLayoutParams();
						rootView.setLayoutParams(params);
					}
				}
			});
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ConfirmDialog(activity, "提示", "确定要删除该回复吗？", "确定", "取消",
							true, new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm() {
								}

								@Override
								public void onCancel() {
									rowHolder.menuArrow
											.setImageResource(R.drawable.topic_hide_poite);
									rowHolder.menuLayout.setVisibility(View.GONE);
									// The reply is identified by its "f_rid" field.
									DeleteTask deletetask = new DeleteTask(
											activity, "review", item
													.optString("f_rid"),
											new DeleteTask.DeleteListener() {
												@Override
												public void onSuccess(
														String msg) {
													AppUtils.showToast(activity,
															msg);
													// After a successful delete, the list reloads from
													// page 0 with the saved bundle, so the removed reply
													// drops out.
													page = 0;
													loadData(savedState);

												}

												@Override
												public void onError(String msg) {
													AppUtils.showToast(activity,
															msg);
												}
											});
									deletetask.execute();
								}
							}).show();
				}
			});
			holder.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.showToast(activity, "edit");
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches one row's child views, so rebinding a recycled row skips the findViewById lookups.
	 */
	class RepliedViewHolder {
		TextView title;
		TextView replyCount;
		TextView area;
		TextView timeText;
		TextView looksText;
		LinearLayout menuLayout;
		ImageView menuArrow;
		ImageView editButton;
		ImageView deleteButton;
	}

}
