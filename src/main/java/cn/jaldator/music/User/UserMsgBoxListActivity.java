/*
 * Shows one station-letter thread with its replies and opens the reply screen for it. onLoader
 * reads the thread id "mid" and the box type from the intent, sets the nav title, starts the first
 * load through onRefresh and registers ReplyReceiver. LoadMessagesTask posts the stored session
 * values, page and id to "GetStationLettersById", keeps the whole response in detail and copies
 * subject, recipient and sender fields into activity fields. onLoaded then rebinds a fresh adapter
 * on page 0, appends the "reply" array to messages and writes returned session values back to
 * storage. MessageAdapter renders messages and records the other party's message in content for
 * the reply button, and the "hfrefresh" broadcast from UserMsgBoxHfActivity triggers a reload.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.CircleImage.MyCircleImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMsgBoxListActivity extends BasicActivity implements
		XListView.IXListViewListener {
	/**
	 * Holds the last GetStationLettersById response; written on the background thread, then read
	 * by onLoaded and by the reply button's click handler.
	 */
	JSONObject detail;
	/**
	 * Replaced with a new empty array each time a load completes with page 0; MessageAdapter
	 * counts and renders straight from this field.
	 */
	private JSONArray messages;

	/**
	 * Both onRefresh and onLoadMore set this to 0 before starting a load.
	 */
	private int page = 0;
	/**
	 * loadInBackground sets this to 0 after every request, so its page check passes only through
	 * the page == 0 branch.
	 */
	private int totalPages = 0;

	private String type ;
	private TextView titleView;
	private TextView senderNameView;
	private TextView navTitleView;
	private Activity activity;
	private ListView listView;
	private MessageAdapter adapter;
	private String mid;
	/**
	 * Top-level "uid" of the response; the adapter compares each message's "f_user_id" with it to
	 * pick out the other party's messages.
	 */
	private int userId;
	/**
	 * Starts empty, so the reply screen gets an empty quote until a row from the other party has
	 * been rendered.
	 */
	private String content = "";
	private String subjectId;
	private String subject;
	private String acceptUserId;
	private String acceptName;
	private String senderName;
	private String picUrl;

	/**
	 * The adapter reads the messages field directly, so that field must already be assigned before
	 * this runs, as onLoaded does.
	 */
	public void bindAdapter(JSONArray messages) {
		this.listView = (ListView) activity.findViewById(R.id.meun_listView);
		this.listView.setSelected(false);
		this.adapter = new MessageAdapter(activity, this.listView);
		this.listView.setAdapter(adapter);
	}

	private ReplyReceiver  receiver;
	/**
	 * Restarts from page 0 and, when the network is available, shows the waiting overlay. The
	 * overlay is hidden only in onLoaded.
	 */
	@Override
	public void onRefresh() {
		page = 0;
		if (AppUtils.isNetworkAvailable(activity)) {
			((LinearLayout) activity.findViewById(R.id.waiting_layout))
					.setVisibility(View.VISIBLE);
			new LoadMessagesTask().execute("");
		}

	}

	/**
	 * Loads page 0 like onRefresh, but shows the waiting overlay before the network check instead
	 * of after it.
	 */
	@Override
	public void onLoadMore() {
		
		page = 0;
		((LinearLayout) activity.findViewById(R.id.waiting_layout))
		   .setVisibility(View.VISIBLE);
		if (AppUtils.isNetworkAvailable(activity))
			new LoadMessagesTask().execute("");
	
	}

	/**
	 * Reloads the thread when UserMsgBoxHfActivity reports a successful reply; registered for the
	 * same action string that screen broadcasts.
	 */
	class ReplyReceiver extends BroadcastReceiver
	{
		    @Override
		    public void onReceive(Context context, Intent intent) {
		             Bundle bundle = intent.getExtras();
		             String s = bundle.getString("msg");
		             // Other "msg" values are ignored.
		             if (s.equals("hfrefresh"))
		             {
		            	 onRefresh();
		            	 AppUtils.showToast(activity, "回复成功");
		             }
		    }
		       
	}
	/**
	 * Called from onLoader; onDestroy undoes it through unregisterMsgReceiver, whose null check
	 * skips the call if registration never happened.
	 */
	public void  registerMsgReceiver()
	{
		receiver = new ReplyReceiver();
		IntentFilter filter = new IntentFilter();  
	    filter.addAction("cn.jaldator.bbsclient"); 
		activity.registerReceiver(receiver,  filter);
	}
	public void  unregisterMsgReceiver()
	{
		if (receiver != null)
			activity.unregisterReceiver(receiver);
	}

	/**
	 * response and failed carry the outcome from the background thread to onLoaded; failed is set
	 * for ClientProtocolException and IOException but not JSONException.
	 */
	private class LoadMessagesTask extends AsyncTask<String, Void, String> {

		JSONArray response;
		boolean failed;

		@Override
		protected String doInBackground(String... params) {

			return this.loadInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {

			this.onLoaded(result);

		}

		@Override
		protected void onPreExecute() {

		}

		protected String loadInBackground(String... params) {

			// Page 0 always passes: with page 0 and totalPages 0, 0 + 1 <= 0 is false but page ==
			// 0 is true. A skipped request leaves response null.
			if (UserMsgBoxListActivity.this.page + 1 <= UserMsgBoxListActivity.this.totalPages
					|| UserMsgBoxListActivity.this.page == 0) {
				ApiClient client = new ApiClient(
						UserMsgBoxListActivity.this.activity);
				try {
					
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore prefs = new UserDataStore(
							UserMsgBoxListActivity.this.activity);
					entity.addPart("userid",
							new StringBody(prefs.getString("uid")));
					entity.addPart("sid",
							new StringBody(prefs.getString("sid")));
					entity.addPart("code",
							new StringBody(prefs.getString("code")));
					entity.addPart("btime",
							new StringBody(prefs.getString("btime")));
					entity.addPart("sid",
							new StringBody(prefs.getString("sid")));
					entity.addPart(
							"page",
							new StringBody(UserMsgBoxListActivity.this.page
									+ ""));
					entity.addPart("id", new StringBody(mid + ""));
                   
				        // If post throws, detail keeps the value from the previous load, or null
				        // on the first one.
				        detail= client.post("GetStationLettersById", entity);

				    JSONObject subjectjson = detail.optJSONObject("subject");
					JSONObject acceptjson = detail.optJSONObject("accept");
					AppUtils.log("detjson", detail.toString());
					userId   = detail.optInt("uid");
					// Subject and accept objects are optional; fields are updated only when they
					// are present, so a missing object leaves earlier values in place.
					if (subjectjson != null) {
						subjectId = subjectjson.optString("f_subject_id");
						subject = subjectjson.optString("f_subject");
					}
					if (acceptjson != null) {
						acceptUserId = acceptjson.optString("userid");
						acceptName = acceptjson.optString("name");
					}
					
					if (subjectjson != null)
						senderName = subjectjson.optString("f_sender_name");
					
				} catch (ClientProtocolException e) {
					failed = true;
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					failed = true;
					e.printStackTrace();
				}

				// Reset on every request, so later loads pass the check above only while page is
				// 0.
				UserMsgBoxListActivity.this.totalPages = 0;
				                                                                                       
				// A missing "reply" array (or a failed request) leaves response null, and onLoaded
				// reports that as a failed load or as having no messages.
				response = detail == null || failed ? null : detail.optJSONArray("reply");
				
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Runs on the UI thread. On page 0 it resets the list and header before looking at
		 * response, so a failed refresh also clears the shown messages.
		 */
		protected void onLoaded(String result) {

			if (UserMsgBoxListActivity.this.page == 0) {
				UserMsgBoxListActivity.this.messages = new JSONArray();
				UserMsgBoxListActivity.this
						.bindAdapter( UserMsgBoxListActivity.this.messages);
				if (TextUtils.isEmpty(subject))
				{
					// Replacing an empty subject here also changes the subject the reply button
					// passes to UserMsgBoxHfActivity.
					subject = "主题为空!";
				}
				titleView.setText(subject);
				// senderName is null until a subject object has been received, and string
				// concatenation then shows "null".
				senderNameView.setText("发件人:" + senderName);
				
			}
			
            if (response==null) {
            	// failed tells a request failure ("加载失败") apart from a response with no "reply"
            	// array ("您没有信息").
            	AppUtils.showToast(activity, failed ? "加载失败" : "您没有信息");
				((LinearLayout) activity.findViewById(R.id.waiting_layout))
						.setVisibility(View.GONE);
			}
            
			else {
				// Appends rather than replaces, so rows accumulate on top of whatever messages
				// held; get cannot go out of range within this loop bound.
				for (int i = 0; i < response.length(); i++) {
					try {
						UserMsgBoxListActivity.this.messages.put(response
								.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				adapter.notifyDataSetChanged();

				// Session values are written back only when "error" is 0 or missing; otherwise the
				// server's "msg" is shown, though the rows were already appended above.
				if (detail.optInt("error") == 0) {
					
					UserDataStore   prefs = new UserDataStore(activity);
					prefs.putString((detail.optString("sid")), "sid");
					prefs.putString((detail.optString("uid")), "uid");
					prefs.putString((detail.optString("code")), "code");
					prefs.putString((detail.optString("btime")), "btime");
				

				} else {
					AppUtils.showToast(activity, detail.optString("msg"));
				}

				((LinearLayout) activity.findViewById(R.id.waiting_layout))
						.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getLayout() {
		return R.layout.user_msg_box_list;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	/**
	 * Views and the "mid" and "type" extras are read before onRefresh because the task sends mid
	 * and onLoaded writes to titleView. "type" must be present, since equalsIgnoreCase is called
	 * on it; any value other than "outBox", in any case, gets the inbox title.
	 */
	@Override
	public void onLoader() {
		titleView = (TextView)findViewById(R.id.tv_news_title);
		senderNameView = (TextView)findViewById(R.id.tv_news_resname);
		navTitleView = (TextView)findViewById(R.id.nav_top_tile);
		activity = this;
		mid = getIntent().getStringExtra("mid");
		
		type = getIntent().getStringExtra("type");
		if (type.equalsIgnoreCase("outBox"))
				navTitleView.setText("发件箱");
		else
				navTitleView.setText("收件箱");
		
		AppUtils.registerActivity(activity);
		this.onRefresh();
		this.registerMsgReceiver();

		((TextView) activity.findViewById(R.id.Button_hf))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Extra keys must match those read in UserMsgBoxHfActivity.onLoader.
						Intent intent = new Intent();
						intent.putExtra("subject_id", subjectId);
						intent.putExtra("subject", subject);
						intent.putExtra("content", content);
						intent.putExtra("accept", acceptUserId);
						String senderName;
						// In the outbox the other party is the recipient, so the name comes from
						// the subject's "f_rec_name", or "" when detail or its subject is missing;
						// the inbox uses the sender name field, which this local variable shadows.
						if (type.equalsIgnoreCase("outBox"))
					        senderName = detail == null || detail.optJSONObject("subject") == null ? "" : detail.optJSONObject("subject").optString("f_rec_name");
				        else
					        senderName = UserMsgBoxListActivity.this.senderName;
						intent.putExtra("accetp_name", senderName);						
						intent.setClass(activity, UserMsgBoxHfActivity.class);
						activity.startActivity(intent);
						
					}
				});

	}

	/**
	 * getCount is taken from the activity's messages array instead of ArrayAdapter's own list,
	 * which the constructor leaves empty, so notifyDataSetChanged after appending to messages is
	 * enough to redraw.
	 */
	public class MessageAdapter extends ArrayAdapter<Object> {
		private Activity activity;

		@Override
		public int getCount() {
			return UserMsgBoxListActivity.this.messages.length();
		};

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {

			// A new row is inflated on every call and convertView is not reused, so no state from
			// an earlier row carries over.
			LayoutInflater inflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater
					.inflate(R.layout.user_msg_box_cell, null);
			final TextView contentText = (TextView) convertView
					.findViewById(R.id.msg_incontent);
			final TextView timeText = (TextView) convertView
					.findViewById(R.id.msg_sendTime);
			final MyCircleImageView avatarImage = (MyCircleImageView)convertView.findViewById(R.id.user_focus_circleiv_photo);
			final TextView nameText =(TextView)convertView.findViewById(R.id.msg_name);
			
			

			final JSONObject msg = UserMsgBoxListActivity.this.messages
					.optJSONObject(position);
			
			// 记住对方最后一条消息，供回复界面显示
			if (msg.optInt("f_user_id")!=userId)
			{
				 // The value depends on which rows have been rendered, because getView runs only
				 // for positions the list actually draws.
				 content = msg.optString("f_content");
				 picUrl = msg.optString("pic");
			}
			
			
			nameText.setText(msg.optString("f_username"));
			contentText.setText(msg.optString("f_content"));
			timeText.setText(AppUtils.formatTime(msg.optString("f_timefield")));
			// Avatars load only for a non-empty "f_avatar", with 0 as the placeholder; since rows
			// are always freshly inflated, no stale image remains.
			if (!TextUtils.isEmpty(msg.optString("f_avatar"))) {
				AppUtils.loadImage(msg.optString("f_avatar"), avatarImage,
						null, 0);
			}
			

			return convertView;
		}

		public MessageAdapter(Activity activity, ListView meunListView) {
			// Resource id 0 is passed because getView inflates user_msg_box_cell itself.
			super(activity, 0);
			this.activity = activity;
		}
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	
	@Override
	public void onDestroy() {
	
		super.onDestroy();
		// Drops the receiver registered in onLoader, so replies sent after this screen closes no
		// longer call back into it.
		this.unregisterMsgReceiver();
	}
}
