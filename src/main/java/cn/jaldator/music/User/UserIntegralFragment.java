/*
 * Fetches a user's record with the GetUserScoreLimit call and shows the avatar, the login name,
 * the f_fortune value, the points and text of five named sections, and a list of notices.
 * onCreateView inflates the layout, binds the views, then sends the request with code 0. The reply
 * comes to onResponse, which fills the views through showUserInfo. The exchange button opens
 * UserIntegralBuy.
 */
package cn.jaldator.music.User;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的积分
 */
public class UserIntegralFragment extends Fragment implements ApiRequestTask.ResponseCallback{

	/**
	 * Each count and detail pair below is filled in showUserInfo from the points and text of one
	 * JSON section: reg, profile, topic, replay or sign.
	 */
	private ImageView exchangeButton;
	private TextView integralCount;
	private TextView nickName;
	private TextView regisCount;
	private TextView regisDetail;
	private TextView selfCount;
	private TextView selfDetail;
	private TextView invitationCount;
	private TextView invitationDetail;
	private TextView reviewsCount;
	private TextView reviewsDetail;
	private TextView signinCount;
	private TextView signinDetail;
	private ListView listView;
	/**
	 * Captured in onCreateView and used for the request, the toasts and the inflation of notice
	 * rows.
	 */
	private Activity activity;
	private View rootView;
	private ImageView avatar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.user_integral_fragment, null);
		activity = getActivity();
		// Views must be bound before the request starts, because the reply writes into them.
		bindViews();
		loadUserInfo();
		return rootView;
	}


	private void loadUserInfo() {
		
		// The user id comes from the hosting activity's userid extra, not from fragment arguments.
		Intent intent = activity.getIntent();
		String uid=intent.getStringExtra("userid"); 
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try
		{
			// If the extra is missing, string concatenation sends the text null.
			multipartEntity.addPart("userid", new StringBody(uid+""));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// Request code 0 is the only code onResponse acts on.
		ApiRequestTask task = new ApiRequestTask(activity, "GetUserScoreLimit", multipartEntity, 0);
		task.setDialogMode(1);
		task.setCallback(this);
		task.setResultMode(100);
		task.execute();
		
	}

	public void bindViews() {
		exchangeButton = (ImageView) rootView.findViewById(R.id.inte_exchange);
		integralCount = (TextView) rootView.findViewById(R.id.integral_count);
		nickName = (TextView) rootView.findViewById(R.id.nick_name);
		regisCount = (TextView) rootView.findViewById(R.id.regis_count);
		regisDetail = (TextView) rootView.findViewById(R.id.regis_detail);
		selfCount = (TextView) rootView.findViewById(R.id.self_count);
		selfDetail = (TextView) rootView.findViewById(R.id.self_detail);
		invitationCount = (TextView) rootView
				.findViewById(R.id.invitation_count);
		invitationDetail = (TextView) rootView
				.findViewById(R.id.invitation_detail);
		reviewsCount = (TextView) rootView.findViewById(R.id.reviews_count);
		reviewsDetail = (TextView) rootView.findViewById(R.id.reviews_detail);
		signinCount = (TextView) rootView.findViewById(R.id.signin_count);
		signinDetail = (TextView) rootView.findViewById(R.id.signin_detail);
		listView = (ListView) rootView.findViewById(R.id.listview);
		avatar = (ImageView) rootView.findViewById(R.id.user_imgicon);

		exchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), UserIntegralBuy.class));
			}
		});
	}

	@Override
	public void onResponse(JSONObject json, int requestType) 
	{

		// Error 1 shows the server message; any other value with code 0 is treated as success.
		int errorCode=json.optInt("error");
		if(errorCode==1){
			 AppUtils.showToast(activity, json.optString("msg"));
		}else if(requestType == 0){
			 showUserInfo(json);
		}
	    	
		
	}

		private void showUserInfo(JSONObject json) {

			//显示头像
			try
			{
				String icon=json.getJSONObject("user").getString("f_avatar");  ///头像图片
				if(icon!=null&&icon.length()>0){
					AppUtils.loadImage(icon, avatar, null, 0);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			//显示积分数值
			try
			{
				// getString throws JSONException on a missing key, so the first missing section
				// skips every later field in this block.
				String nickname=json.getJSONObject("user").getString("f_loginname");
				if(nickname!=null){
					nickName.setText(nickname);
				}
				String jifen=json.getJSONObject("user").getString("f_fortune");
				if(jifen!=null){
					integralCount.setText(jifen);
				}
				
				regisCount.setText(json.getJSONObject("reg").getString("points"));
				regisDetail.setText(json.getJSONObject("reg").getString("text"));
				selfCount.setText(json.getJSONObject("profile").getString("points"));
				selfDetail.setText(json.getJSONObject("profile").getString("text"));
				invitationCount.setText(json.getJSONObject("topic").getString("points"));
				invitationDetail.setText(json.getJSONObject("topic").getString("text"));
				reviewsCount.setText(json.getJSONObject("replay").getString("points"));
				reviewsDetail.setText(json.getJSONObject("replay").getString("text"));
				signinCount.setText(json.getJSONObject("sign").getString("points"));
				signinDetail.setText(json.getJSONObject("sign").getString("text"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			JSONArray notices = null;
			try
			{
				// getJSONArray throws when notices is missing, which returns early. An empty array
				// also returns early, so in both cases no adapter is set.
				notices = json.getJSONArray("notices");
				if(notices==null){
					return;
				}
				if(notices.length()<1){
					return;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return;
			}
			NoticeAdapter adapter = new NoticeAdapter(notices);
			listView.setAdapter(adapter);
		}

		/**
		 * Shows each element of notices as text in a row of its own.
		 */
		class NoticeAdapter extends BaseAdapter {

			private JSONArray notices;

			public NoticeAdapter(JSONArray notices) {
				this.notices = notices;
			}

			@Override
			public int getCount() {
				return notices.length();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on each call; convertView is not reused.
				View view = LayoutInflater.from(activity).inflate(
						R.layout.user_invitation_tv_item, null);
				TextView notices_tv = (TextView) view
						.findViewById(R.id.tv_invitation);
				notices_tv.setText(notices.optString(position));
				return view;
			}
		}


}
