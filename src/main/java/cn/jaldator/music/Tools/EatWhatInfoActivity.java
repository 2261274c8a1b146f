/*
 * Shows food items for one category, or the results of a keyword search, as rows of up to three
 * tiles, and tapping a tile opens EatWhatIndexActivity with that item's id. onLoader reads the
 * intent extras and then either requests page 0 of the category list or focuses the search box.
 * Both kinds of request come back through onResponse, which tells them apart by request code,
 * replaces or appends to listItems or searchItems, and points shownItems at the result. The
 * XListView listener in initViews works out the next page from the last loaded page and the total.
 * The adapter reads only shownItems.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.AppUtils;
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

public class EatWhatInfoActivity extends BasicActivity implements ApiRequestTask.ResponseCallback {

	private TopWidget topWidget;
	private XListView listView;
	private GridAdapter adapter;
	/**
	 * Tags category list requests. onResponse compares each reply's code with this value and with
	 * searchRequestCode, so the two must stay different.
	 */
	private int listRequestCode = 102;
	/**
	 * Passed to setResultMode, and only on list requests.
	 */
	private int listMode = 100;
	private String title;
	/**
	 * Page counts taken from each reply's "total". Load-more continues only while the next page
	 * index is below the total, and refreshList enables pull-up only when the total is above 1.
	 */
	private int listTotal = 0;
	private int searchTotal = 0;
	/**
	 * Zero-based page sent as "p" in the next request. It is set before each call to loadFoodList
	 * or performSearch, and onResponse reads it to choose between replacing and appending.
	 */
	private int listPage = 0;
	private int searchPage = 0;
	// The last pages whose replies arrived. Load-more asks for the one after, so a page whose
	// request failed is asked for again.
	private int loadedListPage = 0;
	private int loadedSearchPage = 0;
	private int categoryId;
	/**
	 * Length of the search box text, kept current by the text watcher. The click and editor
	 * handlers use it to reject empty input or input over 255 characters without reading the
	 * field.
	 */
	private int searchLength;
	/**
	 * Chooses which request, page and total the refresh and load-more handlers use, and which
	 * total refreshList checks.
	 */
	private boolean isSearching = false;
	private EditText searchEdit;
	private ImageView searchImg;
	private ImageView closeSearch;
	private InputMethodManager inputMethodManager;
	private int searchRequestCode = 112;
	/**
	 * The array the adapter draws from. After each reply it is pointed at listItems or searchItems
	 * rather than given a copy.
	 */
	private JSONArray shownItems = new JSONArray();
	private JSONArray listItems = new JSONArray();
	private JSONArray searchItems = new JSONArray();
	
	@Override
	public int getLayout() {
		return R.layout.eatwhat_info_view;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		// Kept in a field so onLoader can set the title once the intent has been read.
		topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		return topWidget;
	}

	@Override
	public void onLoader() {
		initViews();
		setListeners();
		Intent intent = this.getIntent();
		title = intent.getStringExtra("name");
		// Without a "name" extra, the title stays as TopWidget created it.
		if (title != null)
		topWidget.setTitle(title);
		adapter = new GridAdapter();
		listView.setAdapter(adapter);
		// Defaults to 0 when the extra is missing, and the check below treats 0 as search mode.
		categoryId = intent.getIntExtra("f_id", 0);
		// No category given: open in search mode
		if (categoryId == 0){
			isSearching = true;
			topWidget.setTitle("搜索");
			searchEdit.setFocusable(true);
			searchEdit.setFocusableInTouchMode(true);
			searchEdit.requestFocus();
			// Forces the keyboard up so a query can be typed at once. No request goes out until a
			// search is submitted.
			inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
		}
		else {
			// listPage is still 0 here, so the reply replaces the list instead of appending to it.
			loadFoodList();
		}
	}
	
	/**
	 * Sends the box text and searchPage to GetFoodByWord, and the reply arrives in onResponse
	 * under searchRequestCode. Callers set searchPage first: 0 for a new search, or
	 * loadedSearchPage + 1 for more.
	 */
	private void performSearch(){
		// Set here as well, so a search started from a category list moves the pull handlers and
		// refreshList into search state.
		isSearching = true;
		inputMethodManager.hideSoftInputFromWindow(searchEdit
				.getWindowToken(), 0);
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// The explicit UTF-8 charset sends non-ASCII keywords as typed.
			entity.addPart("word", new StringBody(searchEdit.getText().toString(),Charset.forName("UTF-8")));
			entity.addPart("p", new StringBody(searchPage + "",Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		ApiRequestTask task = new ApiRequestTask(thisActivity,
				"GetFoodByWord", entity, searchRequestCode);
		task.setRequestAction("music");
		task.setDialogMode(1);
		task.setCallback(this);
		task.execute();
	}
	
	private void setListeners(){
		searchLength = 0;
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if (s != null){
						((View) closeSearch.getParent()).setVisibility(View.VISIBLE);
				}
				searchLength = s.length();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				searchLength = s.length();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Recomputed after every edit. The clear button's container is shown only while
				// the box holds text.
				searchLength = s.toString().length();
				if (s.length() == 0){
					((View) closeSearch.getParent()).setVisibility(View.INVISIBLE);
				}
				else ((View) closeSearch.getParent()).setVisibility(View.VISIBLE);
			}
		});
		closeSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which also resets searchLength to 0.
				searchEdit.setText(null);
				((View) closeSearch.getParent()).setVisibility(View.INVISIBLE);
			}
		});
		
		searchImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty query or one over 255 characters only shows a toast. Anything else
				// starts a fresh search from page 0.
				if (searchLength == 0)
					AppUtils.showToast(thisActivity, "请先输入搜索内容~");
				else if (searchLength > 255){
					AppUtils.showToast(thisActivity, "输入内容过长，请重新输入！");
					}
				else { searchPage = 0; performSearch(); }
					
			}
			
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed. Other actions return false, so
                // their default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                	if (searchLength == 0)
						AppUtils.showToast(thisActivity, "请先输入搜索内容~");
          			else if (searchLength > 255)
						AppUtils.showToast(thisActivity, "输入内容过长，请重新输入！");
                	else { searchPage = 0; performSearch(); }
                    handled = true;
                }
                return handled;
            }
        });
	}

	private void initViews(){
		searchImg = (ImageView) thisActivity.findViewById(R.id.eatwhat_search_img);
		closeSearch = (ImageView) thisActivity.findViewById(R.id.eatwhat_close_search);
		searchEdit = (EditText) thisActivity.findViewById(R.id.eatwhat_search_edit);
		inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		listView = (XListView) thisActivity
				.findViewById(R.id.eatwhat_info_xlistview);
		// Both pull gestures start disabled. refreshList turns pull-up on once a reply reports
		// more than one page.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setDividerHeight(0);
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Restarts whichever mode is active at page 0, so the reply replaces that mode's
				// items.
				if(isSearching){
					searchPage = 0;
					performSearch();
				}
				else{
					listPage = 0;
					loadFoodList();
				}
				
			}

			@Override
			public void onLoadMore() {
				if(isSearching){
					// Example: with searchTotal 3 and loadedSearchPage 1, page 2 is requested.
					// Once page 2 has loaded, 3 < 3 fails and the last-page toast shows.
					// stopLoadMore ends the footer's loading state here because no reply will
					// arrive to do it.
					if (loadedSearchPage + 1 < searchTotal) {
						searchPage = loadedSearchPage + 1;
						performSearch();
					} else {
						AppUtils.showToast(thisActivity, "已经是最后一页了");
						listView.stopLoadMore();
					}
				} else{
					if (loadedListPage + 1 < listTotal) {
						listPage = loadedListPage + 1;
						loadFoodList();
					} else {
						AppUtils.showToast(thisActivity, "已经是最后一页了");
						listView.stopLoadMore();
					}
				}
			}

		});
	}

	/**
	 * Posts catid and listPage to GetFoodList with result mode listMode, and the reply returns
	 * through onResponse under listRequestCode. No charset is given because both values are plain
	 * digits.
	 */
	private void loadFoodList() {
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			entity.addPart("catid", new StringBody(categoryId + ""));
			entity.addPart("p", new StringBody(listPage + ""));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ApiRequestTask task = new ApiRequestTask(thisActivity,
				"GetFoodList", entity, listRequestCode);
		task.setRequestAction("music");
		task.setResultMode(listMode);
		task.setDialogMode(1);
		task.setCallback(this);
		task.execute();
	}
	
	/**
	 * Enables pull-up only when the active mode has more than one page, so a total of 0 or 1
	 * leaves it off. It then redraws from shownItems.
	 */
	private void refreshList(){
		if (isSearching) {
			if (searchTotal <= 1)
				listView.setPullLoadEnable(false);
			else
				listView.setPullLoadEnable(true);
		} 
		else {
			if (listTotal <= 1)
				listView.setPullLoadEnable(false);
			else
				listView.setPullLoadEnable(true);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Left empty, because paging runs through the XListView listener set in initViews.
	 */
	@Override
	public void onRefresh() {}

	@Override
	public void onLoadMore() {}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	/**
	 * Stops the footer and header indicators first, whatever the reply. Page 0 replaces the mode's
	 * array and total, and the list is refreshed only when items came back. Later pages are
	 * appended to the existing array. A null response only shows a toast and changes no state.
	 */
	@Override
	public void onResponse(JSONObject response, int requestCode) {
		listView.stopLoadMore();
		listView.stopRefresh();
		if (response != null) {
			if (requestCode == listRequestCode) {
				// Recorded for every non-null reply, so the next load-more continues after this
				// page even if it brought no rows.
				loadedListPage = listPage;
				if (listPage == 0) {
					// optJSONArray returns null when "list" is absent. In that case shownItems
					// keeps pointing at its previous array.
					listItems = response.optJSONArray("list");
					listTotal = response.optInt("total");
					if (listItems != null && listItems.length() > 0) {
						shownItems = listItems;
						refreshList();
					}
					else {
						AppUtils.showToast(thisActivity, "暂未获取到数据,请重试~");
					}
				} else {
					JSONArray array = response.optJSONArray("list");
					// Appends by explicit index starting at the current length. For example, with
					// 10 rows already loaded, the new rows go to indexes 10, 11 and so on.
					int initialSize = listItems.length();
					for (int i=0; array != null && i<array.length(); i++){
						try {
							listItems.put(initialSize + i, array.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// A later page only notifies the adapter, and the pull-up state set on page 0
					// is kept.
					shownItems = listItems;
					adapter.notifyDataSetChanged();
				}
			}
			else if (requestCode == searchRequestCode) {
				loadedSearchPage = searchPage;
				if (searchPage == 0) {
					// The first search page reads its rows from "info", while later pages below
					// append from "list".
					searchItems = response.optJSONArray("info");
					searchTotal = response.optInt("total");
					if (searchItems != null && searchItems.length() > 0){
						shownItems = searchItems;
						refreshList();
					}
					else AppUtils.showToast(thisActivity, "您搜索的内容不存在");
				} else {
					JSONArray array = response.optJSONArray("list");
					if (array != null){
						int initialSize = searchItems.length();
						for (int i=0; i<array.length(); i++){
							try {
								searchItems.put(initialSize + i, array.get(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						shownItems = searchItems;
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		else AppUtils.showToast(thisActivity, "您搜索的内容不存在!", true);
	}

	// Each row shows up to three items
	private class GridAdapter extends BaseAdapter{
		/**
		 * Set by getCount and read by getView to decide which of a row's three slots hold an item.
		 * getView relies on getCount having run on the current shownItems.
		 */
		private int itemCount;

		@Override
		public int getCount() {
			itemCount = shownItems.length();
			// Rounds up: 7 items give 7/3 = 2 full rows plus 1, so 3 rows, and the last row has
			// one tile.
			return itemCount%3 == 0 ? itemCount/3 : itemCount/3 + 1;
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
			ViewHolder holder;
			// A row layout is inflated only when none is recycled. The holder stored as the tag
			// saves the six child lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(thisActivity).inflate(
						R.layout.eatwhat_info_new_listitem, parent, false);
				holder.imgOne = (ImageView) convertView
						.findViewById(R.id.eatwhat_img_one);
				holder.imgTwo = (ImageView) convertView
						.findViewById(R.id.eatwhat_img_two);
				holder.imgThree = (ImageView) convertView
						.findViewById(R.id.eatwhat_img_three);
				holder.nameOne = (TextView) convertView
						.findViewById(R.id.eatwhat_name_one);
				holder.nameTwo = (TextView) convertView
						.findViewById(R.id.eatwhat_name_two);
				holder.nameThree = (TextView) convertView
						.findViewById(R.id.eatwhat_name_three);
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// For row position p the slot indexes are 3p, 3p+1 and 3p+2. With 7 items, row 2 shows
			// index 6 and hides the other two slots.
			if(position*3 < itemCount){
				JSONObject jsonObject = shownItems
						.optJSONObject(position * 3);
				if (jsonObject != null){
					holder.nameOne.setText(jsonObject.optString("f_name"));
				}
				holder.idOne = jsonObject.optInt("f_id");
				AppUtils.loadImage(jsonObject.optString("f_picurl"),
						holder.imgOne, null, R.drawable.default_squre);
				holder.imgOne.setVisibility(View.VISIBLE);
				holder.nameOne.setVisibility(View.VISIBLE);
				// The click handler reads the id from the holder at click time, so a recycled row
				// that has been rebound opens the item now shown in that slot.
				final ViewHolder boundHolder = holder;
				holder.imgOne.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("id", boundHolder.idOne);
						intent.setClass(thisActivity, EatWhatIndexActivity.class);
						thisActivity.startActivity(intent);
					}
				});
			}
			else {
				// Hiding is needed because a recycled row may still show an item from its previous
				// position.
				holder.imgOne.setVisibility(View.GONE);
				holder.nameOne.setVisibility(View.GONE);
			}
			
			if(position*3+1 < itemCount){
				JSONObject jo = shownItems.optJSONObject(position * 3 + 1);
				holder.nameTwo.setText(jo.optString("f_name"));
				holder.idTwo = jo.optInt("f_id");
				AppUtils.loadImage(jo.optString("f_picurl"),
						holder.imgTwo, null, R.drawable.default_squre);
				holder.imgTwo.setVisibility(View.VISIBLE);
				holder.nameTwo.setVisibility(View.VISIBLE);
				final ViewHolder boundHolder = holder;
				holder.imgTwo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("id", boundHolder.idTwo);
						intent.setClass(thisActivity, EatWhatIndexActivity.class);
						thisActivity.startActivity(intent);
					}
				});
			}
			else {
				holder.imgTwo.setVisibility(View.GONE);
				holder.nameTwo.setVisibility(View.GONE);
			}
			
			if(position*3+2 < itemCount){
				JSONObject object = shownItems.optJSONObject(position * 3
						+ 2);
				holder.nameThree.setText(object.optString("f_name"));
				holder.idThree = object.optInt("f_id");
				AppUtils.loadImage(object.optString("f_picurl"),
						holder.imgThree, null, R.drawable.default_squre);
				holder.imgThree.setVisibility(View.VISIBLE);
				holder.nameThree.setVisibility(View.VISIBLE);
				final ViewHolder boundHolder = holder;
				holder.imgThree.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("id", boundHolder.idThree);
						intent.setClass(thisActivity,
								EatWhatIndexActivity.class);
						thisActivity.startActivity(intent);
					}
				});
			}
			else {
				holder.imgThree.setVisibility(View.GONE);
				holder.nameThree.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
	}
	/**
	 * Per-row cache of the three tiles' views, plus the ids their click handlers pass as "id".
	 */
	class ViewHolder{
		ImageView imgOne;
		ImageView imgTwo;
		ImageView imgThree;
		TextView nameOne;
		TextView nameTwo;
		TextView nameThree;
		int idOne;
		int idTwo;
		int idThree;
	}
}
