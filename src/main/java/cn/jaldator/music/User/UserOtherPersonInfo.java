/*
 * Shows another user's profile. The framework calls onLoader, which reads the target id from the
 * launching intent, binds the views and click handlers, then starts a background request whose
 * JSON reply fills the views. The whole reply is kept in strangerInfo and its nested userinfo
 * object in userInfo. The click handler and the follow task both read userInfo, so following and
 * messaging do nothing until the profile has loaded. Following runs a second background request;
 * when its reply's error field is 1, it marks userInfo as followed and switches the button, and
 * the topic rows open UserPostandReview with the target id and a title.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOtherPersonInfo extends BasicActivity implements View.OnClickListener{
	/**
	 * Self reference used as the Context for intents, requests and toasts, including from inside
	 * the inner task classes.
	 */
	private Activity activity;
	private ImageView headfaceView;
	private TextView usernameView, babyDescriptionView, integralView,
			rankView, guanzhuNumView, fansNumView;
	private ImageButton addGuanzhuButton, sendMessageButton;
	private RelativeLayout publishTopicLayout, reviewTopicLayout;
	/**
	 * Nested userinfo object of the last successful profile reply; it stays null until
	 * bindUserInfo runs, which is what the click handler checks before acting.
	 */
	private JSONObject userInfo;
	/**
	 * Whole reply of GetUserInfoByStrangerId, written on the background thread and read in
	 * onPostExecute; it stays null when the request throws.
	 */
	private JSONObject strangerInfo;
	private int isFriend;
	/**
	 * Id of the profiled user taken from the intent extra uid; it is sent as strangid and
	 * frienduid and passed on as userid and acepterid to the pages this screen opens.
	 */
	private String strangerId;
	/**
	 * Must run first in onLoader, because the later steps and both tasks use activity and
	 * strangerId.
	 */
	private void initData() {
		activity = this;
		strangerId = getIntent().getStringExtra("uid");
	}

	private void findViews() {
		headfaceView = (ImageView) findViewById(R.id.other_imageView_headface);
		usernameView = (TextView) findViewById(R.id.other_user_username);
		babyDescriptionView = (TextView) findViewById(R.id.other_baby_description);

		integralView = (TextView) findViewById(R.id.other_integral_num);
		rankView = (TextView) findViewById(R.id.other_user_rank_num);
		guanzhuNumView = (TextView) findViewById(R.id.other_user_guanzhu_num);
		fansNumView = (TextView) findViewById(R.id.other_fans_num);

		addGuanzhuButton = (ImageButton) findViewById(R.id.other_user_add_guanzhu);
		sendMessageButton = (ImageButton) findViewById(R.id.other_user_send_message);

		publishTopicLayout = (RelativeLayout) findViewById(R.id.other_user_publish_topic);
		reviewTopicLayout = (RelativeLayout) findViewById(R.id.other_user_review_topic);
	}

	private void setListeners() {
		addGuanzhuButton.setOnClickListener(this);
		sendMessageButton.setOnClickListener(this);
		publishTopicLayout.setOnClickListener(this);
		reviewTopicLayout.setOnClickListener(this);
	}
/**
 * 加载用户信息
 */
	private void loadUserInfo() {
		// The task casts its params to String[], so it has to be executed with a String array; the
		// single empty string in it is never read.
		new StrangerInfoTask().execute(new String[]{""});
	}
	
	@Override
	public int getLayout() {
		return R.layout.user_other_info;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(UserOtherPersonInfo.this);
		topWidget.hideRightLayout();
		topWidget.hideEdit();
		topWidget.setTitle("用户信息");
		return topWidget;
	}

	@Override
	public void onLoader() {
		// Order matters: the id is read before any request, and views are found before listeners
		// are set on them and before the reply is bound to them.
		initData();
		findViews();
		setListeners();
		loadUserInfo();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public boolean isUseAccount() {
		return false;
	}
/**
 * 点击事件
 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// 点击关注
		case R.id.other_user_add_guanzhu:
			if (userInfo != null) {
				// Only a profile not yet followed starts a follow request; after a successful
				// follow the task sets f_is_friend to 1, so later taps are ignored.
				if (userInfo.optInt("f_is_friend") == 0) {
					new FollowUserTask().execute(new String[]{""});
				}
			}
			break;
		// 跳转到发表的帖子
		case R.id.other_user_publish_topic:
			intent = new Intent(activity, UserPostandReview.class);
			intent.putExtra("title", "发表的帖子");
			intent.putExtra("userid", strangerId);
			activity.startActivity(intent);
			break;
		// 跳转到回复的帖子
		case R.id.other_user_review_topic:
			intent = new Intent(activity, UserPostandReview.class);
			intent.putExtra("title", "回复的帖子");
			intent.putExtra("userid", strangerId);
			activity.startActivity(intent);
			break;
		// 跳转到发送信息页面
		case R.id.other_user_send_message:
			// Before the profile loads there is no login name to pass as the recipient, so the tap
			// is ignored.
			if (userInfo == null) {
				break;
			}
			intent = new Intent(activity, UserMsgBoxPostActivity.class);
			intent.putExtra("acepter", userInfo.optString("f_loginname"));
			intent.putExtra("acepterid", strangerId);
			startActivity(intent);
			break;
		}
	}
/**
 * 获取陌生人信息
 */
	private class StrangerInfoTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because execute received a String[]. The returned value is always
			// null; the outcome travels through strangerInfo instead.
			return requestUserInfo((String[]) params);
		}
		@Override
		protected void onPostExecute(Object result) {
			onUserInfoLoaded((String) result);
		}
		/**
		 * 向服务器请求用户信息
		 */
		protected String requestUserInfo(String... params) {
			ApiClient client = new ApiClient(activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore ud = new UserDataStore(activity);
				entity.addPart("strangid", new StringBody(strangerId + ""));
				entity.addPart("userid", new StringBody(ud.getString("uid")));
				strangerInfo = client.post("GetUserInfoByStrangerId",
						entity);
				AppUtils.log("test", strangerInfo.toString());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onUserInfoLoaded(String result) {
			// A reply with a nonzero error is dropped without any message; only a missing reply
			// shows the failure toast.
			if (strangerInfo != null && strangerInfo.optInt("error") == 0) {
				bindUserInfo();
			} else if (strangerInfo == null) {
				AppUtils.showToast(activity, "获取用户信息失败");
			}
		}
	}
/**
 * 显示陌生人信息
 */
	private void bindUserInfo() {
		// Precondition: strangerInfo is non-null with error 0, as checked by onUserInfoLoaded.
		userInfo = strangerInfo.optJSONObject("userinfo");
		String imgUri = userInfo.optString("f_avatar");
		// An empty avatar URL falls back to the no_pic drawable, set as the view background.
		if (!TextUtils.isEmpty(imgUri)) {
			AppUtils.loadImage(imgUri, headfaceView,
					null, 0);
		} else {
			headfaceView.setBackgroundResource(R.drawable.no_pic);
		}

		usernameView.setText(userInfo.optString("f_loginname"));
		rankView.setText(userInfo.optString("f_level"));
		integralView.setText(userInfo.optString("f_fortune"));
		fansNumView.setText(userInfo.optString("f_follow_friend"));
		guanzhuNumView.setText(userInfo.optString("f_friend_total"));
		babyDescriptionView.setText(userInfo.optString("f_babybirth"));
		// 是否为好友
		isFriend = userInfo.optInt("f_is_friend");
		// f_is_friend 0 means not followed, so the button shows the follow image and text; any
		// other value shows the followed state.
		if (userInfo.optInt("f_is_friend") == 0) {
			addGuanzhuButton.setBackgroundResource(R.drawable.other_user_guanzhu);
			((TextView) findViewById(R.id.txt_add_guanzhu)).setText("加关注");
		} else {
			addGuanzhuButton.setBackgroundResource(R.drawable.already_guanzhu);
			((TextView) findViewById(R.id.txt_add_guanzhu)).setText("已关注");
		}
	}
	/**
	 * 关注用户
	 */
		private class FollowUserTask extends AsyncTask {
			/**
			 * Reply of FollowUser, set on the background thread and read by onFollowResult on the
			 * UI thread.
			 */
			private JSONObject result;
			@Override
			protected Object doInBackground(Object[] params) {
				return requestFollow((String[]) params);
			}
			@Override
			protected void onPostExecute(Object o) {
				onFollowResult((String) o);
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			protected String requestFollow(String... params) {
				try {
					ApiClient client = new ApiClient(activity);

					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					UserDataStore ud = new UserDataStore(
							activity);
					// The follow request carries the stored session values: token from userId,
					// plus uid, sid, code and btime, with strangerId as the user to follow.
					entity.addPart("token",
							new StringBody(ud.getString("userId")));
					entity.addPart("userid",
							new StringBody(ud.getString("uid")));
					entity.addPart("frienduid",
							new StringBody(strangerId));
					entity.addPart("sid",
							new StringBody(ud.getString("sid")));
					entity.addPart("code",
							new StringBody(ud.getString("code")));
					entity.addPart("btime",
							new StringBody(ud.getString("btime")));

					// result stays null on any exception, and onFollowResult then shows a failure
					// message.
					result = client.post("FollowUser", entity);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onFollowResult(String result1) {
				if (result == null) {
					AppUtils.showToast(activity, "关注失败");
					return;
				}
				// The follow reply counts error 1 as success; any other value shows the reply's
				// msg text as a toast.
				if (result.optInt("error") == 1) {
					AppUtils.showToast(activity, "关注成功！");
					try {
						// Updating userInfo is what keeps later taps from sending another follow
						// request.
						userInfo.put("f_is_friend", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					addGuanzhuButton
							.setBackgroundResource(R.drawable.already_guanzhu);
					((TextView) findViewById(R.id.txt_add_guanzhu)).setText("已关注");
					UserDataStore ud = new UserDataStore(activity);
					ud.putString(result.optString("sid"), "sid");
					ud.putString(result.optString("uid"), "uid");
					ud.putString(result.optString("code"), "code");
					ud.putString(result.optString("btime"), "btime");
				} else {
					AppUtils.showToast(activity, result.optString("msg"));
				}
			}
		}
}
