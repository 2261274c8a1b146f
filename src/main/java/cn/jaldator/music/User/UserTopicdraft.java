/*
 * Lists the user's drafts page by page, or another user's topics when the arguments bundle holds a
 * "userid". createView inflates the layout, and initList wires pull-to-refresh, load-more and item
 * clicks before the first loadData. loadData posts the session fields and page number in a
 * background task. It appends the returned "arrDraft" items to the shared drafts array, new on
 * page 0, and calls refreshAdapter, while stopLoading ends both indicators and steps page back
 * when a load fails. Opening a draft sets refreshPending, and the next onResume reloads from page
 * 0.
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
import cn.jaldator.music.BBS.BBSPostingActivity;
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
 * 我的草稿
 */
@SuppressLint("ValidFragment")
public class UserTopicdraft extends Fragment {
	private XListView listView;
	private JSONArray drafts;
	private View rootView;
	private Activity activity;
	/**
	 * Zero-based page last requested, shared by the listeners, the task, stopLoading and onResume.
	 */
	private int page = 0;
	/**
	 * Replaced by the "total" field of each successful response; load-more stops once page + 1
	 * reaches it.
	 */
	private int totalPages = 1;
	private DraftAdapter adapter;
	private String refreshTimeText;
	/**
	 * Time of the last accepted refresh; pulls less than five seconds later only stop the spinner.
	 */
	private long lastRefreshTime;
	private boolean isFirstLoad;
	/**
	 * Set when a draft is opened, so the next onResume reloads the list.
	 */
	private boolean refreshPending = false;
	/**
	 * Null until createView assigns it, so the first onCreateView loads the signed-in user's
	 * drafts; onResume and deletes reload with it.
	 */
	private Bundle savedState;
	private LinearLayout waitingLayout;
	/**
	 * Kept on the fragment rather than on the task, so it holds the dialog shown by the most
	 * recent loadData.
	 */
	private LoadingDialog loadingDialog;

	@SuppressLint("ValidFragment")
	public UserTopicdraft(Activity activity) {
		// This is the only constructor; onCreateView passes this activity on, with no fallback to
		// getActivity().
		this.activity = activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return this.createView(inflater, activity, savedState);
	}

	public View createView(LayoutInflater inflater, Activity activity,
			Bundle arguments) {
		isFirstLoad = true;
		rootView = inflater.inflate(R.layout.user_topic_listview, null);
		waitingLayout = (LinearLayout) rootView
				.findViewById(R.id.waiting_layout);
		this.activity = activity;
		// initList runs before savedState is set; its listeners close over the arguments parameter
		// instead.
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
		lastRefreshTime = System.currentTimeMillis();
		refreshTimeText = AppUtils.formatTime(lastRefreshTime);
		listView.setRefreshTime(refreshTimeText);
		loadData(arguments);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// id is the id from getItemId, which is the index into drafts. Rows outside the
				// adapter give -1, for which optJSONObject returns null.
				JSONObject jsonObject = drafts.optJSONObject((int) id);
				if (jsonObject != null) {
					Intent intent = new Intent();
					intent.putExtra("eid", jsonObject.optString("f_eid"));
					intent.putExtra("cid", jsonObject.optString("f_forum_id"));
					intent.putExtra("f_help", jsonObject.optString("f_help"));
					intent.putExtra("draftid", jsonObject.optString("f_id"));
					intent.setClass(activity, BBSPostingActivity.class);
					// Set before leaving, so onResume reloads from page 0 when this fragment comes
					// back.
					refreshPending = true;
					activity.startActivity(intent);
				}
			}
		});
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				long elapsed = System.currentTimeMillis() - lastRefreshTime;
				// Pulls less than 5000 ms apart only stop the spinner; for example, a pull 2000 ms
				// after the last refresh loads nothing.
				if (elapsed < 5000) {
					listView.stopRefresh();
				} else {
					listView.setRefreshTime(refreshTimeText);
					lastRefreshTime = System.currentTimeMillis();
					refreshTimeText = AppUtils.formatTime(lastRefreshTime);
					// Page 0 makes loadData start a new drafts array.
					page = 0;
					loadData(arguments);
				}
			}

			@Override
			public void onLoadMore() {

				// page + 1 >= totalPages means the last page is already shown; for example, page 0
				// with totalPages 1 shows the dialog.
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
						// Advanced before the request; stopLoading steps it back if the load
						// fails.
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

			@Override
			protected Void doInBackground(Void... params) {
				// Page 0 is always sent; other pages only within totalPages. With totalPages 2,
				// page 1 is sent, while page 2 leaves response null, and stopLoading rolls page
				// back to 1.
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
						// With a "userid" argument, that user's topics are requested under
						// "strangid"; otherwise the stored uid is sent as "userid" to the draft
						// endpoint.
						if (arguments != null
								&& arguments.getString("userid") != null) {
							entity.addPart("strangid", new StringBody(
									arguments.getString("userid")));
							response = client.post("GetTopicByStrangerId",
									entity);
						} else {
							entity.addPart("userid",
									new StringBody(userDb.getString("uid")));
							response = client.post("GetDraft",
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
			protected void onPreExecute() {
				loadingDialog = AppUtils.showLoadingDialog(activity);
			}

			@Override
			protected void onPostExecute(Void result) {
				AppUtils.dismissLoadingDialog(activity, loadingDialog);
				try {
					// response is still null when no request was sent or it threw. The indicators
					// then stop and an advanced page is rolled back.
					if (response == null) {
						stopLoading();
					} else if (response.optInt("error") == 0) {

						totalPages = response.optInt("total");
						// Items are read from "arrDraft" whichever endpoint was called.
						jsonArray = response.optJSONArray("arrDraft");
						// Replacing the array on page 0 drops rows from before a refresh, edit or
						// delete; the adapter reads the drafts field directly.
						if (page == 0) {
							drafts = new JSONArray();
						}
						if (jsonArray != null && jsonArray.length() >= 1) {
							for (int i = 0; i < jsonArray.length(); i++) {
								try {
									drafts.put(jsonArray.get(i));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							refreshAdapter();

						} else {
							listView.stopRefresh();
							listView.stopLoadMore();
							waitingLayout.setVisibility(View.INVISIBLE);
							// The list is hidden when a page comes back empty before any adapter
							// exists. The empty image appears only on the first load, and only if
							// no draft is held.
							if ((drafts == null || drafts.length() < 1)
									&& isFirstLoad) {
								rootView.findViewById(R.id.iv_empty_content)
										.setVisibility(View.VISIBLE);
								isFirstLoad = false;
							}
							// An existing adapter must still be notified: for example, after
							// deleting the only draft, page 0 returns nothing, and the list has to
							// be redrawn empty.
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							} else {
								listView.setVisibility(View.INVISIBLE);
							}
							return;
						}
					} else {
						// For a nonzero "error", the server's "msg" is shown, then the indicators
						// stop and the page rolls back.
						AppUtils.showToast(activity,
								response.optString("msg"));
						stopLoading();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Not reached from the empty-page branch, which returns before it.
				waitingLayout.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * Called for a missing response and for a server error. For example, a load-more that advanced
	 * page from 1 to 2 and failed leaves page at 1, so the next load-more requests page 2 again.
	 */
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (page > 0) {
			page--;
		}
	}

	/**
	 * 刷新Adapter
	 */
	public void refreshAdapter() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Only the first non-empty first page creates and sets the adapter; every later load only
		// notifies it.
		if (page == 0 && adapter == null) {
			adapter = new DraftAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from page 0, then clears the flag so later resumes do not reload.
		if (refreshPending) {
			page = 0;
			loadData(savedState);
			refreshPending = false;
		}
	}

	class DraftAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts the current drafts array, which loadData may replace on page 0.
			return drafts.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the index into drafts, which the item click handler relies
			// on.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DraftViewHolder holder;
			// Rows are recycled, so child views are looked up once and kept in the holder stored
			// as the tag.
			if (null == convertView) {
				holder = new DraftViewHolder();

				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.user_topic_published_item, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_topic_published);
				holder.area = (TextView) convertView
						.findViewById(R.id.tv_area_topic);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.tv_timestonow_topic);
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
				holder = (DraftViewHolder) convertView.getTag();
			}
			final JSONObject item = drafts.optJSONObject(position);
			holder.title.setText(item.optString("f_title"));
			holder.area.setText(item.optString("f_typename"));
			holder.timeText.setText(AppUtils.formatTimeToNow(item
					.optLong("f_timefield")));
			// Final copy of the holder for the listeners below, which are replaced on each bind so
			// they act on this row's current item.
			final DraftViewHolder rowHolder = holder;
			// Toggles this row's menu and swaps the arrow image between the shown and hidden
			// forms.
			holder.menuArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (rowHolder.menuLayout.getVisibility() == View.GONE) {
						rowHolder.menuArrow
								.setImageResource(R.drawable.topic_show_poite);
						rowHolder.menuLayout.setVisibility(View.VISIBLE);
					} else {
						rowHolder.menuArrow
								.setImageResource(R.drawable.topic_hide_poite);
						rowHolder.menuLayout.setVisibility(View.GONE);
					}
				}
			});
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ConfirmDialog(activity, "提示", "删除该草稿？", "确定", "取消",
							true, new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm() {
								}

								@Override
								public void onCancel() {
									rowHolder.menuArrow
											.setImageResource(R.drawable.topic_hide_poite);
									rowHolder.menuLayout.setVisibility(View.GONE);
									// The draft is identified by its "f_id" field.
									DeleteTask deletetask = new DeleteTask(
											activity, item.optString("f_id"),
											true, new DeleteTask.DeleteListener() {
												@Override
												public void onSuccess(
														String msg) {
													AppUtils.showToast(activity,
															msg);
													// After a successful delete, the list reloads from
													// page 0 with the saved bundle.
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
	class DraftViewHolder {
		TextView title;
		TextView area;
		TextView timeText;
		LinearLayout menuLayout;
		ImageView menuArrow;
		ImageView editButton;
		ImageView deleteButton;
	}
}
