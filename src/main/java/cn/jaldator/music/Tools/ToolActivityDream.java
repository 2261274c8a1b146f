/*
 * Shows a list of dream categories fetched from the server and lets the user search dream entries,
 * with search results loaded page by page. onLoader wires the views and listeners, then starts
 * CategoryTask; its result fills dreamList through CategoryAdapter, and each category row expands
 * into a grid of entries. The search button or the keyboard search action calls onRefresh, which
 * resets page to 0 and runs SearchTask; the search list's load-more gesture calls onLoadMore to
 * fetch the next page. Both tasks run client.post off the UI thread, then update the shared fields
 * categories, searchResults, page and totalPages on the UI thread. The search list covers the
 * category list while it is visible, and back swaps the two lists back.
 */
package cn.jaldator.music.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolActivityDream extends BasicActivity implements XListView.IXListViewListener{
	
	/**
	 * Set from the "info" field of the category response. CategoryAdapter reads it directly, so it
	 * must be set before that adapter is attached.
	 */
	private JSONArray categories = null;
	private XListView dreamList = null;
	private EditText searchEdit = null;
	private ImageView searchButton = null;
	private ImageView clearButton = null;
	/**
	 * Length of the search text, kept current by the TextWatcher. Both search triggers check it
	 * before searching.
	 */
	private int wordCount = 0;
	private InputMethodManager inputMethod = null;
	/**
	 * Zero-based index of the result page being requested. SearchTask reads it in the background
	 * and steps it back when a request fails.
	 */
	private int page = 0;
	private SearchResultAdapter resultAdapter;
	/**
	 * Page count taken from the first search response, default 1. onLoadMore stops once page+1
	 * reaches it.
	 */
	private int totalPages = 1;
	private XListView searchList = null;
	/**
	 * Results gathered across pages: page 0 replaces the array, and later pages append to it.
	 * SearchResultAdapter reads this field.
	 */
	private JSONArray searchResults = null;

	@Override
	public int getLayout() {
		
		return R.layout.tools_dream_view ;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		
		TopWidget tw = new TopWidget(thisActivity);
		tw.setTitle("胎梦解析");
		tw.hideEdit(); //删除右侧编辑按钮
		return tw;
	}

	/* 
	 * 初始化界面
	 * */
	@Override
	public void onLoader() {
	
		initViews();
		bindListeners();
		
		loadCategories();
	}

	private void initViews() {
		searchButton = (ImageView)thisActivity.findViewById(R.id.eatwhat_search_img);
		clearButton = (ImageView)thisActivity.findViewById(R.id.eatwhat_close_search);
		searchEdit = (EditText)thisActivity.findViewById(R.id.eatwhat_search_edit);
		dreamList = (XListView)thisActivity.findViewById(R.id.dream_listview);
		searchList = (XListView)thisActivity.findViewById(R.id.dream_search_listview);
		
		//设置XListView的显示项 
		searchList.setDividerHeight(0);
		// Only the search list pages. The category list is loaded once and neither refreshes nor
		// loads more. Pulling to refresh calls onRefresh, which reruns the search from page 0 with
		// the current text.
		searchList.setPullRefreshEnable(true);
		searchList.setPullLoadEnable(true); //是否可加载更多
		searchList.setXListViewListener(this); //激活XListView事件
		
		dreamList.setDividerHeight(0);
		dreamList.setPullRefreshEnable(false);
		dreamList.setPullLoadEnable(false);
		
		inputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void bindListeners() {
		wordCount = 0;
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Hides the clear button's parent container while the field is empty and shows it
				// once there is text.
				if(s==null || s.length()==0){
					((View) clearButton.getParent()).setVisibility(View.INVISIBLE);
				}else{
					((View) clearButton.getParent()).setVisibility(View.VISIBLE);
				}
				wordCount = s.length();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				wordCount = s.length();
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				searchEdit.setText(null);
				((View) clearButton.getParent()).setVisibility(View.INVISIBLE);
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// wordCount is the character count of the field. At 0 the user is prompted, at 256
				// or more the text is rejected, and 1 to 255 starts a search from the first page.
				if(wordCount == 0 ){
					AppUtils.showToast(thisActivity , "请先输入搜索内容~") ;
				}else if(wordCount > 255){
					AppUtils.showToast(thisActivity , "输入内容过长，请重新输入！") ;
				}else{
					onRefresh();
				}
			}
		});
		
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only the keyboard's search action is handled and consumed. Other actions return
				// false, so their default handling proceeds.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					if(wordCount == 0 ){
						AppUtils.showToast(thisActivity , "请先输入搜索内容~") ;
					}else if(wordCount > 255){
						AppUtils.showToast(thisActivity , "输入内容过长，请重新输入！") ;
					}else{
						onRefresh();
					}
					return true ;
				}
				return false;
			}
		});
	}

	/*读取分类信息*/
	private void loadCategories() {
		
		// Categories load only when a network is available. Otherwise a toast is shown and the
		// category list stays empty, with no retry from here.
		if(AppUtils.isNetworkAvailable(thisActivity)){
			new CategoryTask().execute("");
		}else{
			AppUtils.showToast(thisActivity, "请检查您的网络~");
		}
	}
	
	/* 发送请求，搜索梦 */
	private void searchDreams() {
		
		if(AppUtils.isNetworkAvailable(thisActivity)){
			new SearchTask().execute("");
		}else{
			AppUtils.showToast(thisActivity, "请检查您的网络~");
		}
	}
	
	@Override
	public void onRefresh() {

		// Resetting to 0 makes SearchTask replace searchResults and attach a new adapter instead
		// of appending.
		page = 0;
		searchDreams();
	}

	@Override
	public void onLoadMore() {

		// Pages are zero-based. With totalPages 3, pages 0, 1 and 2 are fetched; at page 2 the
		// test 3 < 3 fails, so load-more is stopped and a toast is shown.
		if(page+1 < totalPages){
			page = page + 1 ;
			searchDreams();
		}else{
			searchList.stopLoadMore();
			AppUtils.showToast(ToolActivityDream.this.thisActivity, "没有更多内容了");
		}
	}

	class CategoryHolder{
		RelativeLayout headLayout;
		TextView titleView;
		GridView gridView;
		ImageView arrowView;
	}
	
	private class CategoryAdapter extends BaseAdapter{

		/**
		 * Expanded state for each row, keyed by position. Row views are recycled, and without this
		 * map one category's grid visibility would carry over to another.
		 */
		private final SparseBooleanArray expandedRows = new SparseBooleanArray();
		/**
		 * Copied from the grid's visibility in a freshly inflated row, so rows never clicked look
		 * as the layout defines them.
		 */
		private boolean expandedByDefault = false;

		@Override
		public int getCount() {
			
			return categories.length();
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
			
			CategoryHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(thisActivity).inflate(R.layout.dream_list_item, parent , false);
				holder = new CategoryHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.dream_list_cate);
				holder.headLayout = (RelativeLayout)convertView.findViewById(R.id.dream_list_head);
				holder.arrowView = (ImageView)convertView.findViewById(R.id.dream_list_img);
				holder.gridView = (GridView)convertView.findViewById(R.id.dream_list_grid);
				expandedByDefault = holder.gridView.getVisibility() == View.VISIBLE;
				convertView.setTag(holder);
			}else{
				holder = (CategoryHolder)convertView.getTag();
			}
			final int row = position;
			// Rows never clicked fall back to expandedByDefault. Clicked rows use the state
			// recorded by the header listener.
			boolean expanded = expandedRows.get(row, expandedByDefault);
			holder.arrowView.setImageResource(expanded ? R.drawable.dream_open : R.drawable.dream_close);
			holder.gridView.setVisibility(expanded ? View.VISIBLE : View.GONE);
			final JSONObject category = categories.optJSONObject(position);
			holder.titleView.setText(category.optString("f_description"));
			final CategoryHolder categoryHolder = holder;
			holder.headLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Flips the grid's current visibility and records the new state under this
					// row, so the next bind restores it.
					if(categoryHolder.gridView.getVisibility() == View.VISIBLE){
						categoryHolder.arrowView.setImageResource(R.drawable.dream_close);
						categoryHolder.gridView.setVisibility(View.GONE);
						expandedRows.put(row, false);
					}else{
						categoryHolder.arrowView.setImageResource(R.drawable.dream_open);
						categoryHolder.gridView.setVisibility(View.VISIBLE);
						expandedRows.put(row, true);
					}
				}
			});
			// A new GridAdapter is built on every bind. The grid's height is then set explicitly
			// from the item count rather than left to the grid.
			holder.gridView.setAdapter(new GridAdapter(category.optJSONArray("items")));
			setGridHeight(holder.gridView, thisActivity, category.optJSONArray("items"));
			return convertView;
		}
	}
	
	private static void setGridHeight(GridView gridView , Activity activity , JSONArray array){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// Counts rows of two items as n/2 + n%2, gives each row 47dp, and adds 4dp. Example: 5
		// items at density 2 give 3 rows and a height of 8 + 282 = 290 px.
		int height = (int)(4*density) + (int)(47*density*(array.length()/2+array.length()%2));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
		gridView.setLayoutParams(params);
	}
	
	private class GridAdapter extends BaseAdapter{

		private JSONArray items = null ;
		
		public GridAdapter(JSONArray items) {
			this.items = items ;
		}

		@Override
		public int getCount() {
			
			return items.length();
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
			
			GridItemHolder holder = null ;
			if(convertView == null){
				holder = new GridItemHolder();
				convertView = LayoutInflater.from(thisActivity).inflate(R.layout.dream_list_grid_item, parent , false);
				holder.layout = (RelativeLayout)convertView.findViewById(R.id.dream_list_grid_lay) ;
				holder.nameView = (TextView)convertView.findViewById(R.id.dream_list_grid_name) ;
				convertView.setTag(holder);
			}else{
				holder = (GridItemHolder)convertView.getTag();
			}
			final JSONObject item = items.optJSONObject(position);
			holder.nameView.setText(item.optString("f_name")) ;
			holder.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent() ;
					// Opens ToolDreamIndex with the entry's f_id as the "id" extra. A missing f_id
					// yields 0 through optInt.
					i.putExtra("id", item.optInt("f_id"));
					i.setClass(thisActivity, ToolDreamIndex.class);
					thisActivity.startActivity(i);
				}
			});
			return convertView;
		}
		
		class GridItemHolder{
			RelativeLayout layout ;
			TextView nameView;
		}
	}

	/* 异步读取分类列表信息 */
	class CategoryTask extends AsyncTask<String, Void, String>{

		/**
		 * Written by requestCategories on the background thread and read afterwards by
		 * showCategories. It stays null if the request throws.
		 */
		private JSONObject response = null ;
		private ApiClient client = null ;
		private LoadingDialog dialog = null ;
		
		@Override
		protected String doInBackground(String... params) {
			
			// The returned string is always null; the outcome is passed through the response field
			// instead.
			return requestCategories(params) ;
		}

		@Override
		protected void onPostExecute(String result) {
			
			showCategories(result) ;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is shown here and dismissed in showCategories. The client is created on
			// the UI thread before doInBackground runs.
			dialog = AppUtils.showLoadingDialog(thisActivity);
			client = new ApiClient(thisActivity);
		}

		protected String requestCategories(String... params) {
			
			MultipartEntity body = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				response = client.post("DreamCategory", body);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null ;
		}

		protected void showCategories(String result) {
			super.onPostExecute(result);
			AppUtils.dismissLoadingDialog(thisActivity, dialog);
			// A failed request and a missing "info" array both show the same toast and leave the
			// category list without an adapter.
			if(response == null ){
				AppUtils.showToast(thisActivity, "获取数据失败请重试");
			}else{
				categories = response.optJSONArray("info");
				if(categories == null){
					AppUtils.showToast(thisActivity, "获取数据失败请重试");
				}else{
					dreamList.setAdapter(new CategoryAdapter());
				}
			}
		}
	}

	/* 搜索结果异步列表 */
	private class SearchTask extends AsyncTask<String, Void, String> {
		
		private JSONObject response = null ;
		private LoadingDialog dialog = null ;
		private ApiClient client = null ;
		
		@Override
		protected String doInBackground(String... params) {
			
			return requestSearch(params) ;
		}

		@Override
		protected void onPostExecute(String result) {
			
			showSearchResult(result) ;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Hides the keyboard before every search, including pull refresh and load-more.
			inputMethod.hideSoftInputFromWindow(
					searchEdit.getWindowToken(),
					0);
			dialog = AppUtils.showLoadingDialog(thisActivity);
			client = new ApiClient(thisActivity);
		}

		protected String requestSearch(String... params) {
			
			MultipartEntity body = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				// page and the search text are read from the activity on the background thread.
				// The word is encoded as UTF-8 so non-ASCII search terms reach the server intact.
				body.addPart("page", new StringBody(page+""));
				body.addPart("word", new StringBody(searchEdit.getText().toString(), Charset.forName("UTF-8"))); //搜索词
				response = client.post("DreamSearch", body);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null ;
		}

		protected void showSearchResult(String result) {
			super.onPostExecute(result);
			
			AppUtils.dismissLoadingDialog(thisActivity, dialog);
			// Both indicators are stopped whatever the outcome, so the gesture that started the
			// task always ends.
			searchList.stopLoadMore() ; //停止加载
			searchList.stopRefresh() ; //停止刷新
			if(response == null){
				// On failure the page counter steps back, so the next load-more asks for the same
				// page again. Page 0 stays at 0.
				if(page > 0){
					page = page - 1 ;
				}
				AppUtils.showToast(thisActivity, "搜索失败请重试");
			}else{
				// A non-zero "error" field means the server refused the request, and its "msg"
				// text is shown instead of results.
				if(response.optInt("error") != 0 ){
					if(page > 0){
						page = page - 1 ;
					}
					AppUtils.showToast(thisActivity, response.optString("msg")); //显示错误信息
				}else{
					if(page == 0){  //第一页
						// Only the first page sets totalPages and replaces the results; later
						// pages keep the total from page 0.
						totalPages = response.optInt("total", 1) ; //总页数
						searchResults = response.optJSONArray("info") ;
					}else{
						JSONArray array = response.optJSONArray("info");
						// Later pages append each element after the existing ones. With 10 stored
						// results and 10 new ones, the new ones land at indices 10 to 19.
						int length = searchResults.length() ;
						for(int i = 0; array != null && i < array.length() ; i++){
							try {
								searchResults.put(length+i, array.get(i));
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
						}
					}
					
					// A first page without an "info" array leaves searchResults null. The search
					// list is then emptied and the categories are shown again.
					if(searchResults == null ){
						AppUtils.showToast(thisActivity, "抱歉，没有搜索到该内容");
						searchList.setAdapter(null);
						dreamList.setVisibility(View.VISIBLE);
						searchList.setVisibility(View.GONE);
					}else{
						//显示搜索列表
						if(page == 0 ){
							// Page 0 attaches a new adapter, so the list is rebuilt from the top.
							// Later pages only notify the existing adapter, which keeps the
							// current position.
							resultAdapter = new SearchResultAdapter() ;
							searchList.setAdapter(resultAdapter);
						}else{
							resultAdapter.notifyDataSetChanged();
						}
						dreamList.setVisibility(View.GONE);
						searchList.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/* 搜索结果 */
	private class SearchResultAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			// Reads the shared searchResults, so pages appended by SearchTask appear after
			// notifyDataSetChanged.
			return searchResults.length();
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
			
			ResultHolder holder = null ;
			if(convertView == null){
				convertView = LayoutInflater.from(thisActivity).inflate(R.layout.dream_search_item, parent, false);
				holder = new ResultHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.dream_search_title);
				holder.contentView = (TextView)convertView.findViewById(R.id.dream_search_content);
				convertView.setTag(holder);
			}else{
				holder = (ResultHolder)convertView.getTag();
			}
			final JSONObject item = searchResults.optJSONObject(position);
			holder.titleView.setText(item.optString("f_name"));
			holder.contentView.setText(item.optString("f_subtitle"));
			
			// The listener is reset on each bind, so a recycled row opens the entry it currently
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent() ;
					i.putExtra("id", item.optInt("f_id"));
					i.setClass(thisActivity, ToolDreamIndex.class);
					thisActivity.startActivity(i);
				}
			});
			return convertView;
		}
		
		class ResultHolder{
			TextView titleView;
			TextView contentView;
		}
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	
	/**
	 * 重写返回键监听
	 */
	@Override
	public void onBackPressed() {
		
		// The first back press leaves search mode by swapping the lists; the results stay in
		// searchResults and the adapter, only hidden. A back press with the category list showing
		// finishes the activity.
		if(searchList.getVisibility()==View.VISIBLE){
			dreamList.setVisibility(View.VISIBLE) ;
			searchList.setVisibility(View.GONE) ;
		}else{
			thisActivity.finish();
		}
	}
}
