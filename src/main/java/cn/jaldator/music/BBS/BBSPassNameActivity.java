/*
 * Lists the users who passed the activity whose id comes from the intent extra "id", drawn four to
 * a row. The initial load and pull refresh post "p" and "id" to "GetActivityPassedList" with code
 * requestRefresh, and onResponse then stores totalPages and builds the adapter. Load-more requests
 * the next page with requestMore and appends its rows. Search posts "id" and "keyword" with its
 * own callback, which replaces passedList and turns off both pull gestures. GridAdapter reads
 * passedList directly, so every change to it is followed by setAdapter or showPassedList.
 */
package cn.jaldator.music.BBS;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.CircleImage.MyCircleImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSPassNameActivity extends BasicActivity implements
		ApiRequestTask.ResponseCallback, XListView.IXListViewListener {

	private XListView listView;
	/**
	 * Request codes are echoed back to the callbacks. onResponse handles requestRefresh and
	 * requestMore, and the search callback checks requestSearch.
	 */
	private int requestRefresh = 0;
	private int requestMore = 1;
	private int requestSearch = 2;
	private EditText keywordInput;
	private TextView searchButton;
	private String activityId;
	private JSONArray passedList;
	private GridAdapter gridAdapter;
	private int currentPage = 0;
	/**
	 * Handed to setResultMode on every request. It is never sent as a form part.
	 */
	private int pageSize = 100;
	private UserDataStore settings;
	/**
	 * Read once in onLoader, so a change to the "isWifi" setting while this screen is open has no
	 * effect here.
	 */
	private int wifiFlag;
	private InputMethodManager inputMethodManager;
	/**
	 * Set only from "total" in a refresh reply. It stays 0 until then, which makes onLoadMore stop
	 * straight away.
	 */
	private int totalPages;

	@Override
	public int getLayout() {
		return R.layout.bbs_passname;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.setTitle("已通过用户");
		topWidget.hideEdit();
		topWidget.hideRightLayout();
		return topWidget;
	}

	@Override
	public void onLoader() {
		activityId = getIntent().getStringExtra("id");
		settings = new UserDataStore(thisActivity);
		wifiFlag = settings.getInt("isWifi");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		loadPassedList(requestRefresh, false, null);
		bindSearch();
	}

	private void bindSearch() {
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty keyword only shows a toast and sends no request.
				if (keywordInput.getText().length() == 0) {
					AppUtils.showToast(thisActivity, "请先输入用户名或手机号");
				} else {
					inputMethodManager.hideSoftInputFromWindow(thisActivity
									.getCurrentFocus().getWindowToken(),
							0);
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					try {
						entity.addPart("id", new StringBody(activityId));
						// The keyword part is built with an explicit UTF-8 charset. The id part
						// uses StringBody's default.
						entity.addPart("keyword", new StringBody(keywordInput
								.getText().toString(), Charset
								.forName("UTF-8")));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					ApiRequestTask task = new ApiRequestTask(thisActivity,
							"GetActivityPassedList", entity, requestSearch);
					task.setDialogMode(1);
					task.setRequestAction("music");
					task.setResultMode(pageSize);
					// Search results go to this callback, not onResponse. They replace passedList
					// outright, and the adapter reads that field, so notifying it (or creating it if
					// none exists yet) is enough.
					task.setCallback(new ApiRequestTask.ResponseCallback() {

						@Override
						public void onResponse(JSONObject result,
											   int requestCode) {
							listView.stopLoadMore();
							listView.stopRefresh();
							if (requestCode == requestSearch) {
								if (result.optInt("error") != 0) {
									AppUtils.showToast(thisActivity,
											result.optString("msg"));
								} else {
									JSONArray found = result.optJSONArray("list");
									if (found != null
											&& found.length() != 0) {
										passedList = found;
										showPassedList();
										// Neither the search callback nor onResponse turns
										// pull-refresh back on, so the search results stay on
										// screen.
										listView.setPullLoadEnable(false);
										listView.setPullRefreshEnable(false);
									} else {
										// An empty search result keeps the current list and only
										// shows a toast.
										AppUtils.showToast(thisActivity, "暂未查询到任何结果~");
									}
								}
							}
						}
					});
					task.execute();
				}
			}
		});
	}

	/**
	 * requestCode is echoed back to the callback. A keyword part is added only when withKeyword is
	 * true; every call here passes false.
	 */
	private void loadPassedList(int requestCode, boolean withKeyword, String keyword) {
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				if (withKeyword) {
					entity.addPart("keyword", new StringBody(keyword));
				}
				// The page number is read from the currentPage field, so onRefresh and onLoadMore
				// set it before calling this method.
				entity.addPart("p", new StringBody(currentPage + ""));
				entity.addPart("id", new StringBody(activityId));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			ApiRequestTask task = new ApiRequestTask(thisActivity,
					"GetActivityPassedList", entity, requestCode);
			task.setDialogMode(1);
			task.setRequestAction("music");
			task.setResultMode(pageSize);
			task.setCallback(BBSPassNameActivity.this);
			task.execute();
		} else {
			AppUtils.showToast(thisActivity, "请先检查您的网络~");
		}
	}

	private void initViews() {
		listView = (XListView) thisActivity.findViewById(R.id.pass_gridView);
		// Load-more starts off. onResponse turns it on only when a refresh reports more than one
		// page.
		listView.setPullLoadEnable(false);
		listView.setDividerHeight(0);// 去掉ListView的分割线
		listView.setXListViewListener(this);
		keywordInput = (EditText) thisActivity.findViewById(R.id.pass_edittext);
		searchButton = (TextView) thisActivity.findViewById(R.id.pass_search);
	}

	@Override
	public void onRefresh() {
		currentPage = 0;
		loadPassedList(requestRefresh, false, null);
	}

	@Override
	public void onLoadMore() {
		// With totalPages 3 and currentPage 2, the check is 3 < 3, which fails, so load-more is
		// switched off and the last-page toast is shown.
		if (currentPage + 1 < totalPages) {
			currentPage++;
			loadPassedList(requestMore, false, null);
		} else {
			listView.setPullLoadEnable(false);
			AppUtils.showToast(thisActivity, "已经是最后一页了~");
		}
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public void onResponse(JSONObject result, int requestCode) {
		listView.stopLoadMore();
		listView.stopRefresh();
		// A non-zero "error" shows the server's "msg" and leaves passedList and the adapter as
		// they were.
		if (result.optInt("error") != 0) {
			AppUtils.showToast(thisActivity, result.optString("msg"));
		} else {
			if (requestCode == requestRefresh) {
				totalPages = result.optInt("total");
				if (totalPages > 1) {
					listView.setPullLoadEnable(true);
				}
				passedList = result.optJSONArray("list");
				// A new adapter is made only when "list" is present. Otherwise passedList is null
				// and any existing adapter counts 0 rows.
				if (passedList != null) {
					gridAdapter = new GridAdapter();
					// 给listview设置适配器
					listView.setAdapter(gridAdapter);
				}
			} else if (requestCode == requestMore) {
				// A missing "list" is treated as an empty page. passedList is created if absent,
				// so an append works even if no refresh has succeeded yet.
				JSONArray temp = result.optJSONArray("list");
				if (temp == null) {
					temp = new JSONArray();
				}
				if (passedList == null) {
					passedList = new JSONArray();
				}
				// Appends after the current rows. With 100 users loaded and 40 arriving, they go
				// to indices 100 to 139.
				int startIndex = passedList.length();
				for (int i = 0; i < temp.length(); i++) {
					try {
						// 把新加载的消息放到list中
						passedList.put(startIndex + i, temp.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				showPassedList();
			}
		}

	}

	private void showPassedList() {
		// Creates the adapter on first use and otherwise only notifies it, because the adapter
		// already reads the new passedList.
		if (gridAdapter == null) {
			gridAdapter = new GridAdapter();
			listView.setAdapter(gridAdapter);
		} else {
			gridAdapter.notifyDataSetChanged();
		}
	}

	class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Each list row holds four users, so the count rounds up: 9 users give (9 + 3) / 4 = 3
			// rows, and the last row holds one user.
			int rowCount;
			if (passedList == null || passedList.length() == 0) {
				rowCount = 0;
			} else {
				// 每行四个，不足四个也占一行
				rowCount = (passedList.length() + 3) / 4;
			}
			return rowCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridHolder holder;
			if (convertView == null) {
				holder = new GridHolder();
				convertView = LayoutInflater.from(thisActivity).inflate(
						R.layout.pass_grid_item, null);
				// 第一个ListItem
				holder.avatarOne = (MyCircleImageView) convertView
						.findViewById(R.id.pass_gridview_img);
				holder.nameOne = (TextView) convertView
						.findViewById(R.id.pass_gridview_txt);
				// 第二个ListItem
				holder.avatarTwo = (MyCircleImageView) convertView
						.findViewById(R.id.pass_gridview_imgTwo);
				holder.nameTwo = (TextView) convertView
						.findViewById(R.id.pass_gridview_txtTwo);
				// 第三个ListItem
				holder.avatarThree = (MyCircleImageView) convertView
						.findViewById(R.id.pass_gridview_imgThree);
				holder.nameThree = (TextView) convertView
						.findViewById(R.id.pass_gridview_txtThree);
				// 第四个ListItem
				holder.avatarFour = (MyCircleImageView) convertView
						.findViewById(R.id.pass_gridview_imgFour);
				holder.nameFour = (TextView) convertView
						.findViewById(R.id.pass_gridview_txtFour);
				// item
				holder.itemOne = (RelativeLayout) convertView
						.findViewById(R.id.pass_gridview_Lay);
				holder.itemTwo = (RelativeLayout) convertView
						.findViewById(R.id.pass_gridview_LayTwo);
				holder.itemThree = (RelativeLayout) convertView
						.findViewById(R.id.pass_gridview_LayThree);
				holder.itemFour = (RelativeLayout) convertView
						.findViewById(R.id.pass_gridview_LayFour);

				convertView.setTag(holder);
			} else {
				holder = (GridHolder) convertView.getTag();
			}

			// Row p covers indices 4p to 4p+3, and optJSONObject returns null past the end. With 9
			// users, row 2 gets index 8 and nulls for 9 to 11.
			JSONObject jsonObjectOne = passedList.optJSONObject(position * 4);
			JSONObject jsonObjectTwo = passedList
					.optJSONObject(position * 4 + 1);
			JSONObject jsonObjectThree = passedList
					.optJSONObject(position * 4 + 2);
			JSONObject jsonObjectFour = passedList
					.optJSONObject(position * 4 + 3);

			if (jsonObjectOne == null || jsonObjectOne.length() == 0) {
				// INVISIBLE hides an empty slot but keeps its layout space. The else branch makes
				// the slot visible again, since a recycled row may have hidden it.
				holder.itemOne.setVisibility(View.INVISIBLE);
			} else {
				holder.itemOne.setVisibility(View.VISIBLE);
				holder.nameOne.setText(jsonObjectOne.optString("f_uname"));
				// When the stored Wi-Fi flag is 1 and there is no Wi-Fi connection, the default
				// avatar is used and no image is loaded. The same rule applies to all four slots.
				if (!AppUtils.isWifiConnected(thisActivity) && wifiFlag == 1) {
					holder.avatarOne
							.setImageResource(R.drawable.default_userlogo);
				} else {
					AppUtils.loadImage(jsonObjectOne.optString("f_avatar"),
							holder.avatarOne, null, R.drawable.default_userlogo);
				}
			}

			if (jsonObjectTwo == null || jsonObjectTwo.length() == 0) {
				holder.itemTwo.setVisibility(View.INVISIBLE);
			} else {
				holder.itemTwo.setVisibility(View.VISIBLE);
				holder.nameTwo.setText(jsonObjectTwo.optString("f_uname"));
				if (!AppUtils.isWifiConnected(thisActivity) && wifiFlag == 1) {
					holder.avatarTwo
							.setImageResource(R.drawable.default_userlogo);
				} else {
					AppUtils.loadImage(jsonObjectTwo.optString("f_avatar"),
							holder.avatarTwo, null, R.drawable.default_userlogo);
				}
			}

			if (jsonObjectThree == null || jsonObjectThree.length() == 0) {
				holder.itemThree.setVisibility(View.INVISIBLE);
			} else {
				holder.itemThree.setVisibility(View.VISIBLE);
				holder.nameThree.setText(jsonObjectThree.optString("f_uname"));
				if (!AppUtils.isWifiConnected(thisActivity) && wifiFlag == 1) {
					holder.avatarThree
							.setImageResource(R.drawable.default_userlogo);
				} else {
					AppUtils.loadImage(jsonObjectThree.optString("f_avatar"),
							holder.avatarThree, null, R.drawable.default_userlogo);
				}
			}

			if (jsonObjectFour == null || jsonObjectFour.length() == 0) {
				holder.itemFour.setVisibility(View.INVISIBLE);
			} else {
				holder.itemFour.setVisibility(View.VISIBLE);
				holder.nameFour.setText(jsonObjectFour.optString("f_uname"));
				if (!AppUtils.isWifiConnected(thisActivity) && wifiFlag == 1) {
					holder.avatarFour
							.setImageResource(R.drawable.default_userlogo);
				} else {
					AppUtils.loadImage(jsonObjectFour.optString("f_avatar"),
							holder.avatarFour, null, R.drawable.default_userlogo);
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds the views of a row's four slots and is stored as the row's tag, so recycled rows only
	 * rebind data.
	 */
	class GridHolder {
		TextView nameOne;
		MyCircleImageView avatarOne;
		TextView nameTwo;
		MyCircleImageView avatarTwo;
		TextView nameThree;
		MyCircleImageView avatarThree;
		TextView nameFour;
		MyCircleImageView avatarFour;
		RelativeLayout itemOne;
		RelativeLayout itemTwo;
		RelativeLayout itemThree;
		RelativeLayout itemFour;
	}
}
