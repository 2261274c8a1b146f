/*
 * Shows a paged list of system messages that mixes date header rows with message rows. requestPage
 * posts "GetSystemMessages", and onDataLoaded flattens each reply into the shared items array.
 * Each group key from "order" is appended as a plain string, followed by that group's message
 * objects taken from "sysmessage". getItemView tells the two row kinds apart by whether the item
 * at a position is a JSONObject. Tapping a message runs MarkReadTask against "SetNotiRead" and
 * then opens a screen chosen by the message's f_type. The header button sends one of two bulk
 * actions, 111 (all read) or 112 (clear), whose replies arrive in onResponse.
 */
package cn.jaldator.music.User;

import android.text.TextUtils;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.ThreeBtnDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.ListActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.BBS.BBSWebInfoHFActivity;
import cn.jaldator.music.R;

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
 * 系统消息
 */

public class UserSystemMsgListActivity extends ListActivity implements ApiRequestTask.ResponseCallback {
	private ImageView emptyView;
	private ImageView backButton;
	private TextView readAllButton;
	private JSONArray orderList;
	
	@Override
	public boolean isUseAccount() {
		return true;
	}
	
	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.user_system_message;
	}

	@Override
	public XListView initListView() {
		// Besides building the list, this binds the back button and the bulk-action button found
		// in the same layout.
		backButton = (ImageView) findViewById(R.id.img_back);
		emptyView = (ImageView) findViewById(R.id.iv_empty_content);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				finish();
			}
		});
		
		readAllButton = (TextView) findViewById(R.id.set_msg_read);
		readAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选择要执行的操作
				new ThreeBtnDialog(thisActivity, "提示", "请选择您要执行的操作：", "清空列表", "设置已读", "取消", new ThreeBtnDialog.ThreeBtnListener() {
					
					@Override
					public void onSave() {
						// 设置全部已读
						sendMessageAction(111);
					}
					
					@Override
					public void onConfirm() {
					}
					
					@Override
					public void onCancel() {
						// 清空列表
						sendMessageAction(112);
					}
				}).show();
			}
		});

		XListView listView = (XListView) thisActivity.findViewById(R.id.listView);
		listView.setPullLoadEnable(true);
		// Routes the list's pull-refresh and load-more events to this activity.
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used as an index into items. Header rows hold strings, so
				// optJSONObject returns null for them and no read request is sent.
				JSONObject message = items.optJSONObject((int) id);
				
				ImageView imgread = (ImageView) view.findViewWithTag("imgread");
				if (imgread != null) {
					// The read icon is switched before the server answers. The failure path in
					// onMarkRead redraws from the data, which brings back the unread look.
					imgread.setImageResource(R.drawable.user_system_msg_read_note);
				}
				
				if (message != null) {
					ImageView badgeView = (ImageView) view.getTag(0);
					if (badgeView != null) {
						badgeView.setVisibility(View.GONE);
					}
					new MarkReadTask(message, badgeView).execute(new String[]{""});
				}
			}
		});
		
		return listView;
	}
	
	/**
	 * <ul>
	 * 执行操作
	 * </ul>
	 * 
	 * @param action 111 设置全部已读 112 清空列表
	 * */
	private void sendMessageAction(int action) {
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore account = new UserDataStore(thisActivity);
		try {
			reqEntity.addPart("userid", new StringBody(account.getString("uid")));
			reqEntity.addPart("sid",new StringBody(account.getString("sid")));
			reqEntity.addPart("code", new StringBody(account.getString("code")));
			reqEntity.addPart("btime", new StringBody(account.getString("btime")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ApiRequestTask task = null;
		// The action code is also the request's identify, which onResponse uses to tell the two
		// replies apart.
		if (action == 111) {
			// 设置全部已读
			task = new ApiRequestTask(thisActivity, "SetMsgReadByApp", reqEntity, 111);
		} else if (action == 112) {
			// 清空列表
			task = new ApiRequestTask(thisActivity, "DelSysMessages", reqEntity, 112);
		}
		task.setDialogMode(1);
		task.setCallback(this);
		task.execute();
	}
	
	@Override
	public JSONObject requestPage(ApiClient apiClient, MultipartEntity reqEntity, UserDataStore account) throws ClientProtocolException, JSONException, IOException {
		// Adds only the "v" part to the entity it is handed, then posts it.
		reqEntity.addPart("v", new StringBody("3", Charset.forName("UTF-8")));
		return apiClient.post("GetSystemMessages", reqEntity);
	}
	
	@Override
	public void onDataLoaded(JSONObject result) {
		
		// Rows are appended to items rather than replacing them, so each loaded page extends the
		// same list.
		orderList = result.optJSONArray("order");
		totalPages = result.optInt("total");
		
		// A missing or empty "order" array shows the empty image and adds no rows.
		if (orderList == null || orderList.length() < 1) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			JSONObject sysmessage = result.optJSONObject("sysmessage");
			for (int i = 0; i < orderList.length(); i++) {
				JSONArray orderItems = null;
				try {
					// For example, order ["a","b"] with sysmessage {"a":[m1,m2],"b":[m3]} gives
					// items "a",m1,m2,"b",m3. A header is still added when its group has no array.
					orderItems = sysmessage.optJSONArray(orderList.getString(i));
					items.put(orderList.getString(i));
				} catch (JSONException e) {
				}
				if (orderItems != null) {
					for (int j = 0; j < orderItems.length(); j++) {
						items.put(orderItems.optJSONObject(j));
					}
				}
			}
		}
	}

	@Override
	public View getItemView(int position, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		JSONObject oneMessage = items.optJSONObject(position);
		// A JSONObject at this position is a message row. Anything else is a header string and
		// falls through to the date layout below.
		if (oneMessage != null) {
			JSONObject contentObj = oneMessage.optJSONObject("f_content");
			View convertView = inflater.inflate(R.layout.user_system_message_item, null);
			
			ImageView imgRead = (ImageView) convertView.findViewById(R.id.imageRead);
			imgRead.setTag("imgread");
			// 发件人
			TextView sendername = (TextView) convertView.findViewById(R.id.sendername);
			// 标题
			TextView msg_title = (TextView) convertView.findViewById(R.id.msg_title);
			// 内容
			TextView msg_content = (TextView) convertView.findViewById(R.id.msg_content);
			
			// Only f_read == 1 switches to the read icon and grey text. Other values keep the
			// layout's defaults.
			int read = oneMessage.optInt("f_read");
			
			if (read == 1) {
				imgRead.setImageResource(R.drawable.user_system_msg_read_note);
				msg_content.setTextColor(Color.parseColor("#A5A5A5"));
			}
			
			String html = oneMessage.optString("html");
			
			// Without an html template, only the title is shown. With one, {uname} and {title} are
			// removed because uname and title fill their own views, and {femo} is filled in. For
			// example, "{uname} replied {title}: {femo}" with femo "hi" becomes " replied : hi".
			if (TextUtils.isEmpty(html)) {
				msg_title.setText(contentObj.optString("title"));
			} else {
				String title = contentObj.optString("title");
				String uname = contentObj.optString("uname");
				String femo = contentObj.optString("femo");
				String htmlstr = html.replace("{uname}", "");
				htmlstr = htmlstr.replace("{title}", "");
				htmlstr = htmlstr.replace("{femo}", femo);
				sendername.setText(uname);
				msg_title.setText(htmlstr);
				msg_content.setText(title);
			}
			return convertView;
		}
		
		// 日期列
		View convertView = inflater.inflate(R.layout.user_system_message_time, null);
		
		TextView time_text = (TextView) convertView.findViewById(R.id.textView_time);
		// A header row shows the group key string stored at this position.
		time_text.setText(items.optString(position));
		
		return convertView;
	}

	private class MarkReadTask extends AsyncTask<Object, Object, Object> {
		JSONObject message;
		JSONObject result;
		private LoadingDialog loadingDialog;
		
		public MarkReadTask(JSONObject message, ImageView badgeView) {
			this.message = message;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return markReadRequest((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onMarkRead((String) result);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request. onMarkRead dismisses the dialog before
			// doing anything else.
			loadingDialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected String markReadRequest(String... args) {
			ApiClient apiClient = new ApiClient(thisActivity);
			try {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore account = new UserDataStore(thisActivity);
				reqEntity.addPart("userid", new StringBody(account.getString("uid")));
				reqEntity.addPart("sid",new StringBody(account.getString("sid")));
				reqEntity.addPart("code", new StringBody(account.getString("code")));
				reqEntity.addPart("btime", new StringBody(account.getString("btime")));
				reqEntity.addPart("sid",new StringBody(account.getString("sid")));
				
				// The server identifies the message by its "f_id".
				reqEntity.addPart("id", new StringBody(message.optString("f_id")));
				this.result = apiClient.post("SetNotiRead", reqEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The reply is carried in this.result, not in the return value, which is always null.
			return null;
		}

		/**
		 * <ul>
		 *  <li>设置已读之后</li>
		 * </ul>
		 * */
		protected void onMarkRead(String result) {
			AppUtils.dismissLoadingDialog(thisActivity, loadingDialog);
			String type;
			// Success needs a non-null reply whose "error" is 0. A missing "error" key also counts
			// as 0.
			if (this.result != null && this.result.optInt("error") == 0) {
				JSONObject f_content = message.optJSONObject("f_content");
				type = message.optString("f_type");
				String reviewid = f_content.optString("reviewid");
				// The target screen is picked by f_type. "freply" opens the reply view with topic
				// and review ids, "friend" opens a profile, and "fmadd" and "hdtz" open the topic,
				// with "hdtz" also passing uname and title.
				if (type.equals("freply")) {// 回复
					Intent intent = new Intent();
					intent.putExtra("aid", "" + f_content.optInt("topicid"));
					intent.putExtra("rid", "" + reviewid);
					intent.setClass(thisActivity, BBSWebInfoHFActivity.class);
					thisActivity.startActivity(intent);
				} else if (type.equals("friend")) {// 好友
					Intent intent = new Intent();
					intent.putExtra("uid", f_content.optString("uid"));
					intent.setClass(thisActivity, UserOtherPersonInfo.class);
					thisActivity.startActivity(intent);
				} else if (type.equals("fmadd")) {
					Intent intent = new Intent();
					intent.putExtra("aid", f_content.optInt("topicid") + "");
					intent.setClass(thisActivity, BBSWebInfoActivity.class);
					thisActivity.startActivity(intent);
				} else if (type.equals("hdtz")) {
					Intent intent = new Intent();
					intent.putExtra("aid", f_content.optString("topicid") + "");
					intent.putExtra("f_uname", f_content.optString("uname") + "");
					intent.putExtra("f_title", f_content.optString("title") + "");
					intent.setClass(thisActivity, BBSWebInfoActivity.class);
					thisActivity.startActivity(intent);
				} else if (reviewid != null && !reviewid.equals("(null)")) {
					Intent intent = new Intent();
					intent.putExtra("aid", f_content.optInt("topicid") + "");
					intent.putExtra("rid", reviewid + "");
					intent.setClass(thisActivity, BBSWebInfoHFActivity.class);
					thisActivity.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra("aid", f_content.optInt("topicid") + "");
					intent.setClass(thisActivity, BBSWebInfoActivity.class);
					thisActivity.startActivity(intent);
				}
			} else {
				// 未能设置已读：按数据重绘列表，恢复未读图标
				adapter.notifyDataSetChanged();
				AppUtils.showToast(thisActivity, this.result != null ? this.result.optString("msg", "设置失败") : "设置失败");
			}
		}
	}
	
	@Override
	public void onResponse(JSONObject result, int identify) {
		// For either action, an error of 1 shows the server's msg.
		if (result.optInt("error") == 1) {
			AppUtils.showToast(thisActivity, result.optString("msg"));
		}
		// The 112 branch empties the adapter and shows the empty image once the server has cleared
		// the list.
		if (identify == 111) {
			// 设置全部已读
			AppUtils.showToast(thisActivity, result.optString("msg", "设置成功"));
		} else if (identify == 112 && result.optInt("error") == 0) {
			// 清空列表
			adapter.setItems(new JSONArray());
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(View.VISIBLE);
			AppUtils.showToast(thisActivity, result.optString("msg", "设置成功"));
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
