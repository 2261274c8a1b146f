/*
 * Paged list screen built on XListView. onLoader creates an empty JSONArray, the loading dialog
 * and an ItemAdapter, takes the list view from the subclass and loads page 0. onRefresh and
 * onLoadMore set currentPage and start LoadPageTask, which sends the page number through
 * requestPage. On a reply with error 0, onDataLoaded receives the reply and the adapter is
 * notified. The adapter counts rows from items and builds each row with getItemView, so the
 * subclass must fill items, for example through setItems.
 */
package cn.jaldator.framework.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * listview通用
 */
public abstract class ListActivity extends BasicActivity implements XListView.IXListViewListener{
	/**视图组件**/
	public XListView listView;
	/**当前分页**/
	public int currentPage = 0;
	/**总页数**/
	public int totalPages = 0;
	/**实例后的数组**/
	public JSONArray items;
	/**列表adapter**/
	public ItemAdapter adapter;
	/**
	 * Shown in onLoader and closed by LoadPageTask when a page result is handled. It is separate
	 * from the inherited waitdialog.
	 */
	public LoadingDialog loadingDialog;
	
	
	public void onLoader(){
	this.items = new JSONArray();
	this.loadingDialog = AppUtils.showLoadingDialog(this.thisActivity);
	this.adapter = new ItemAdapter(this.thisActivity);
	this.listView = this.initListView();
	// onRefresh resets the page to 0, so handling the first result also empties items and calls
	// initListView again.
	this.onRefresh();
	}
	
	public abstract JSONObject requestPage(ApiClient httpClient , MultipartEntity entity, UserDataStore store) throws ClientProtocolException, JSONException, IOException;
	
	/***param result解析列表回调**/
	public abstract void onDataLoaded(JSONObject result);
	
	public abstract XListView initListView();

	
	/** item的数量 **/
	public int getItemCount(){
		// items is replaced by an empty array before each page-0 result is handled, so the count
		// is 0 until onDataLoaded refills it.
		return items.length();
	}
	
	public void onRefresh(){
		// Refresh always restarts from page 0. The counter is reset before the task reads it when
		// it starts.
		this.currentPage = 0;
		if(AppUtils.isNetworkAvailable(thisActivity)){
			new LoadPageTask().execute("");
		}
		else{
				// With no network only the pull-refresh and load-more indicators are stopped, and
				// no message is shown.
				this.listView.stopRefresh();
				this.listView.stopLoadMore();
			}
	}
	
	public void onLoadMore(){

		// More is loaded only when totalPages is non-zero and a next page exists.
		// Example: with currentPage 1 and totalPages 3, page 2 is loaded; with
		// currentPage 2, the last-page dialog is shown. totalPages starts at 0 and is not changed
		// in this class.
		if(( this.currentPage + 1 < this.totalPages ) && this.totalPages != 0){
			// Repeats the outer page check. Without network currentPage is not advanced, so a
			// later attempt asks for the same page.
			if(AppUtils.isNetworkAvailable(thisActivity) && (this.currentPage+1<this.totalPages)){
				this.currentPage++;
				new LoadPageTask().execute("");
			}else{
				this.listView.stopLoadMore();
			}
		}else{
			// Reached on the last page and also while totalPages is 0. The dialog's only button
			// closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
			builder.setMessage("已经达到最后一页")
			.setNegativeButton("确定",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) { dialog.cancel(); }
			}).show();
			this.listView.stopLoadMore();
		}
	}

	/**
	 * 填写初始化views代码到此类
	 */
	public abstract View getItemView(int position , ViewGroup parent);

	/**
	 * Adapter（填充数据）
	 *
	 */
	public class ItemAdapter extends ArrayAdapter<Object> {

		public ItemAdapter(Activity context) {
			super(context, 0);
		}

		/**
		 * convertView is not reused; each call builds its row through getItemView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position , parent);
		}

		/**
		 * Replaces the array that getCount reads without notifying the list. LoadPageTask calls
		 * notifyDataSetChanged after onDataLoaded.
		 */
		public void setItems(JSONArray items) {
			ListActivity.this.items = items;
		}

		@Override
		public int getCount() {
			
			return getItemCount();
		}
	}


	private class LoadPageTask extends AsyncTask<String, Void, String>{
		JSONObject result;
		Boolean failed = false;
		int page;
		@Override
		protected void onPreExecute() {
			// Captures the page on the main thread before the background work starts, so a later
			// change to currentPage does not alter this request.
			page = currentPage;

		}

		@Override
		protected String doInBackground(String... params) {
			// Page 0 is always requested, and other pages only while page+1 is at most totalPages.
			// Example: totalPages 3 allows pages 0, 1 and 2. When the check fails no request is
			// made, result stays null and handleResult shows the error toast.
			if(page + 1<=totalPages || page == 0){
			ApiClient api = new ApiClient(ListActivity.this.thisActivity);
			MultipartEntity meEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore store = new UserDataStore(thisActivity);
			if(isUseAccount){
				try {
				meEntity.addPart("userid",new StringBody(store.getString("uid"),Charset.forName("UTF-8")));
				meEntity.addPart("sid",new StringBody(store.getString("sid"),Charset.forName("UTF-8")));
				meEntity.addPart("code",new StringBody(store.getString("code"),Charset.forName("UTF-8")));
				meEntity.addPart("btime",new StringBody(store.getString("btime"),Charset.forName("UTF-8")));
				meEntity.addPart("sid",new StringBody(store.getString("sid"),Charset.forName("UTF-8")));

				} catch (UnsupportedEncodingException e) {
				}
			}
			try {
				// Sent as a text part named page using StringBody's default charset; the value
				// holds only digits.
				meEntity.addPart("page",new StringBody(""+page));
			} catch (UnsupportedEncodingException e1) {
			}
			
			try {
				/**把当前页码传入**/
				result=ListActivity.this.requestPage(api, meEntity, store);
			} catch (JSONException | IOException e) {
				this.failed = true;
			}	
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String id) {
			
			handleResult(id);
			
		}
		@Override
		protected void onCancelled() {
			
			super.onCancelled();
		}
		/**
		 * Runs on the main thread. For page 0 it empties items and re-runs initListView before
		 * anything else, so a refresh drops earlier pages even when the request failed. It then
		 * stops both list indicators and shows an error toast when failed is set or result is
		 * null.
		 */
		protected void handleResult(String data) {
			AppUtils.dismissLoadingDialog(ListActivity.this.thisActivity, loadingDialog);
			if(page == 0){
				items = new JSONArray();
				listView = initListView();
			}
			if(this.failed){
				AppUtils.showToast(ListActivity.this.thisActivity, "获取列表数据错误");
			}
			AppUtils.dismissLoadingDialog(ListActivity.this.thisActivity, loadingDialog);
			/**完成请求之后才关闭滚轮**/
			listView.stopRefresh();
			listView.stopLoadMore();
			if(result==null){
				if(!this.failed){ AppUtils.showToast(ListActivity.this.thisActivity, "获取列表数据错误"); }
			}
			else{
			// optInt gives 0 when "error" is missing, so such a reply counts as success. A
			// non-zero error is dropped without a message.
			int error =  result.optInt("error");
			if(error == 0){
				// On success the returned account values are saved before onDataLoaded runs, and
				// the adapter is notified after it so the list redraws from the refilled items.
				if(isUseAccount){
				UserDataStore store = new UserDataStore(ListActivity.this.thisActivity);
				store.putString(result.optString("sid"),"sid");
				 store.putString(result.optString("uid"), "uid");
				 store.putString(result.optString("code"), "code");
				 store.putString(result.optString("btime"), "btime");
				}
				ListActivity.this.onDataLoaded(result);
				ListActivity.this.adapter.notifyDataSetChanged();
			}
			}
		}

	}

}
