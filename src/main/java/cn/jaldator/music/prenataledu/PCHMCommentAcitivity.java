/*
 * Shows a paged list of comments for one item and lets a logged-in user post a new one. onLoader
 * reads the item ids and the two request actions from the intent, binds the send button and list
 * listeners, and loads page 0. CommentListTask replaces the list for page 0 and appends to it for
 * later pages. CommentPostTask sends the comment with the stored session values and, on success,
 * reloads from page 0. The page counter, the review array and the result objects are fields shared
 * by the listeners, the tasks and the adapter.
 */
package cn.jaldator.music.prenataledu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论
 */
public class PCHMCommentAcitivity extends BasicActivity {

	private XListView listView;
	private Intent intent;
	private String action;
	private String id;
	private String aid;
	private EditText commentEdit;
	private Button sendButton;
	private JSONArray reviews;
	private JSONObject reviewResult;
	private JSONObject commentResult;
	private UserDataStore preferences;
	private ApiClient netClient; 
	private InputMethodManager inputMethodManager;
	private String commentContent;
	/**
	 * The page count from the server's "total" field. Pages are numbered from 0, so the last valid
	 * page is totalPages - 1.
	 */
	private int totalPages;
	private Activity activity;
	private String listAction;
	private CommentAdapter commentAdapter;
	private View emptyView;
	/**
	 * Zero-based page index, sent as "p". Load-more increments it before loading, and each failure
	 * path rolls it back.
	 */
	private int page = 0;
	private TopWidget topWidget;

	private void bindListeners() {
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
					// The checks run in order: network, then login, then text. If the user is not
					// logged in, the login screen opens and the typed text stays in the box.
					if (!AppUtils.isNetworkAvailable(activity)) {
						AppUtils.showToast(activity, "请先检查您的网络");
						return ;
					}
					if (!AppUtils.isLoggedIn(activity)) {  
						activity.startActivity(new Intent(activity,UserLoginActivity.class));
						return ;
					}
				// Only an empty box is rejected; text made only of spaces is sent as it is.
				if (commentEdit.getText().toString().length() == 0) {
					AppUtils.showToast(activity, "请先输入内容~");
					return ;
				} else {
					commentContent = commentEdit.getText().toString(); 
					postComment();
				}
			}
		});

		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				page = 0;
				loadComments();
			}

			@Override
			public void onLoadMore() { 
				// Example: with totalPages 3 and page 2, the increment gives 3, which is not a
				// valid page. Page goes back to 2 and loading stops.
				if (++page >= totalPages) {
					--page;
					listView.stopLoadMore();
					AppUtils.showToast(activity, "已经是最后一页了~");
				}else {
					loadComments();
				}
			}
		});

	}

	/**
	 * 加载评论
	 */
	private void loadComments() {
		if (AppUtils.isNetworkAvailable(activity)) {
			new CommentListTask().execute(new String[]{""});
		}else {
			// Undoes the increment made by onLoadMore so that a later retry asks for the same
			// page. Page 0 is never decremented.
			if (page > 0) {
				--page;
			}
			listView.stopLoadMore();
			listView.stopRefresh();
			AppUtils.showToast(activity, "请先检查您的网络~");
		} 
	}

	/**
	 * 加载评论
	 */
	class CommentListTask extends AsyncTask<String, Void, String> { 
		private LoadingDialog loadingDialog;
		@Override
		protected String doInBackground(String... params) {
			MultipartEntity mpEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// Cleared first so that onPostExecute can tell a failed request (null) from a reply.
			reviewResult = null;
			try {
				mpEntity.addPart("p",new StringBody(page+""));
				// aid takes precedence over id when it is non-empty. CommentPostTask applies the
				// same rule, so both requests target the same item.
				if (aid == null || aid.equals("")) {
					mpEntity.addPart("id",new StringBody(id));
				}else { 
					mpEntity.addPart("id",new StringBody(aid));
				} 
				 reviewResult = netClient.post(listAction, mpEntity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) { 
			super.onPostExecute(result);
			// An empty or missing reply leaves the list's contents unchanged.
			if (reviewResult != null && reviewResult.length() != 0) { 
				totalPages = reviewResult.optInt("total");
				// Page 0 replaces the whole review array. A new adapter is created only when the
				// reply has reviews; otherwise the current adapter stays attached.
				if (page == 0) {
					reviews = reviewResult.optJSONArray("reviews");
					if (reviews != null && reviews.length() != 0) { 
						commentAdapter = new CommentAdapter();
						listView.setAdapter(commentAdapter);
					}
				} else { 
					JSONArray pageReviews = reviewResult.optJSONArray("reviews");
					// Later pages are appended after the current end. Example: with 10 existing
					// reviews and 5 new ones, indices 10 to 14 are filled, then the adapter is
					// told to redraw.
					int length = reviews.length();
					for (int i = 0; pageReviews != null && i < pageReviews.length(); i++) {
						try {
							reviews.put(length+i, pageReviews.get(i));
						} catch (JSONException e) { 
							e.printStackTrace();
						}
					}
					commentAdapter.notifyDataSetChanged();
				}
			} else if (page > 0) {
				--page;
			}
			AppUtils.dismissLoadingDialog(activity, loadingDialog); 
			listView.stopLoadMore();
			listView.stopRefresh();
			// With nothing to show, the empty view is added as a header and pulling is switched
			// off. Removing the header first keeps it from being added twice across reloads.
			if (listView.getAdapter() == null || listView.getAdapter().isEmpty()) {
				listView.removeHeaderView(emptyView);
				listView.addHeaderView(emptyView); 
				listView.setAdapter(null);
				listView.setPullRefreshEnable(false);
				listView.setPullLoadEnable(false); 
			} else{  
				listView.removeHeaderView(emptyView);
				listView.setPullRefreshEnable(true);
				listView.setPullLoadEnable(true); 
			}
		}

		@Override
		protected void onPreExecute() { 
			super.onPreExecute();
			loadingDialog = AppUtils.showLoadingDialog(activity);
			// Pulling is disabled while a request runs. onPostExecute re-enables it only when the
			// list has items.
			listView.setPullRefreshEnable(false);
			listView.setPullLoadEnable(false);
		}

	}

	/**
	 * 发表评论
	 */
	private void postComment() {
		new CommentPostTask().execute(new String[]{""});
	}

	/**
	 * 发表评论
	 */
	class CommentPostTask extends AsyncTask<String, Void, String> {
		private LoadingDialog loadingDialog;
		@Override
		protected String doInBackground(String... params) { 

			MultipartEntity mpEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			commentResult = null;
			try {
				if (aid == null || aid.equals("")) {
					mpEntity.addPart("id",new StringBody(id));
				}else { 
					mpEntity.addPart("id",new StringBody(aid));
				} 
				// The session fields come from UserDataStore and are sent UTF-8 encoded along with
				// the comment text.
				mpEntity.addPart("sid", new StringBody(preferences.getString("sid"), Charset.forName("UTF-8")));
				mpEntity.addPart("uid", new StringBody(preferences.getString("uid"), Charset.forName("UTF-8")));
				mpEntity.addPart("code", new StringBody(preferences.getString("code"), Charset.forName("UTF-8")));
				mpEntity.addPart("btime", new StringBody(preferences.getString("btime"), Charset.forName("UTF-8")));
				mpEntity.addPart("comment", new StringBody(commentContent, Charset.forName("UTF-8")));
				commentResult = netClient.post(action,mpEntity); 
			} catch (Exception e) { 
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) { 
			super.onPostExecute(result); 
			// A null or empty result, for example after a network error, shows no message, but the
			// dialog is still dismissed.
			if (commentResult != null && commentResult.length() != 0) { 
				int status = commentResult.optInt("error");
				// On success the keyboard is hidden, the box is cleared and the list is reloaded
				// from page 0.
				if (status == 0) { 
					inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
					AppUtils.showToast(activity,"评论成功");
					commentEdit.setText(""); 
					page = 0;
					loadComments();
				} else {
					// The server's "msg" is shown when present; the generic failure text is used
					// only when it is missing or empty.
					String msg = commentResult.optString("msg");
					if (msg != null && msg.length() != 0) {
						AppUtils.showToast(activity,msg);
					}else { 
						AppUtils.showToast(activity,"评论失败");
					}
				}
			}
			AppUtils.dismissLoadingDialog(activity, loadingDialog);  
		}

		@Override
		protected void onPreExecute() { 
			super.onPreExecute();
			loadingDialog = AppUtils.showLoadingDialog(activity);
		}

	}

	/**
	 * 评论内容Adapter
	 */
	class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() { 
			// Reads the shared reviews field directly, so appending to it in CommentListTask
			// changes the count without a new adapter.
			return reviews.length();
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
			CommentViewHolder holder;
			// Uses the holder pattern: a new row is inflated and its views are looked up once, and
			// reused rows take those views from the tag.
			if (convertView == null) {
				holder = new CommentViewHolder();
				convertView = LayoutInflater.from(PCHMCommentAcitivity.this).inflate(R.layout.pchm_list_item,null);
				holder.avatarView = (MyCircleImageView)convertView.findViewById(R.id.img_photo);
				holder.nicknameView = (TextView)convertView.findViewById(R.id.nickname);
				holder.contentView = (TextView)convertView.findViewById(R.id.content);
				holder.timeView = (TextView)convertView.findViewById(R.id.time); 
				convertView.setTag(holder);
			}else { 
				holder = (CommentViewHolder)convertView.getTag();
			}
			JSONObject object = reviews.optJSONObject(position);
			holder.nicknameView.setText(object.optString("f_name"));
			holder.contentView.setText(object.optString("f_content"));
			String time = AppUtils.formatTime(object.optString("f_timefield"));
			holder.timeView.setText(time);
            int isWifi = preferences.getInt("isWifi");
            // The avatar is replaced by the default image only when the device is not on Wi-Fi and
            // the stored "isWifi" setting is 1. In every other case the avatar URL is loaded.
            if(!AppUtils.isWifiConnected(activity)& isWifi ==1){
            	holder.avatarView.setImageResource(R.drawable.default_squre);
            }else{
            	  AppUtils.loadImage(object.optString("f_avatar"), holder.avatarView,null, R.drawable.default_squre);
            }
			return convertView;
		}

	}

	class CommentViewHolder {
		MyCircleImageView avatarView;
		TextView nicknameView;
		TextView contentView;
		TextView timeView;
	}

	@Override
	public boolean isUseAccount() { 
		return false;
	}

	@Override
	public int getLayout() { 
		return R.layout.pchm_comment_layout;
	}

	@Override
	public BackButtonBinder getPublicWidgets() { 
		return null;
	}

	@Override
	public TopWidget getTopWidget() { 
		topWidget = new TopWidget(this);
		topWidget.setTitle("评论");
		topWidget.hideEdit();
		return topWidget; 
	}

	@Override
	public void onLoader() { 
		activity = this;
		listView = (XListView)findViewById(R.id.xlistview);
		listView.setDividerHeight(0);
		commentEdit = (EditText)findViewById(R.id.comment_edit);
		sendButton = (Button)findViewById(R.id.btn_send); 
		emptyView = LayoutInflater.from(activity).inflate(R.layout.empty_view,null);
		intent = this.getIntent();
		action = intent.getStringExtra("action");
		listAction = intent.getStringExtra("ListAction");
		id = intent.getStringExtra("id"); 
		aid = intent.getStringExtra("aid");
		netClient = new ApiClient(activity);
		preferences = new UserDataStore(activity); 
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		bindListeners();
		loadComments();
	} 

	/**
	 * List refresh and paging are handled by the listener set in bindListeners, so these overrides
	 * do nothing.
	 */
	@Override
	public void onRefresh() {  
		
	}

	@Override
	public void onLoadMore() { 
		
	} 
	
	@Override 
	public void onDestroy(){
		super.onDestroy();
		// Any exception while unregistering the title widget's receiver is ignored so that
		// teardown continues.
		if (topWidget.receiver != null) {
			try { 
				PCHMCommentAcitivity.this.unregisterReceiver(topWidget.receiver); 
			}catch (Exception e) {
			}

		}
	}
}
