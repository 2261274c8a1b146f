/*
 * Offers a choice between binding an open-login identity to an existing account, registering with
 * it, or cancelling, in a window sized to fill the screen. onLoader fills the identity fields from
 * intent extras, and the click handler and OpenLoginTask rely on it having run. "Bind" forwards
 * the identity to UserBindActivity and closes. "Register" runs OpenLoginTask, which posts the
 * identity, stored token, region and birthday to "LoginByOpen". A zero error code saves the
 * session values and broadcasts loginOK. Any other code opens UserRegNameActivity with the
 * identity.
 */
package cn.jaldator.music.User;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBindDialogActivity extends BasicActivity {
	
	private String openId;
	private int openFrom;
	private String wxUnionId, regName, profileImage, qqUnionId;
	
	/**
	 * Has the public void (View) signature that a layout onClick attribute needs. This class sets
	 * no click listeners itself.
	 */
	public void AllTouch(View v) {
		switch (v.getId()) {
			case R.id.tv_bindnow:
				Intent intent = new Intent();
		    	intent.putExtra("openid", openId);
		    	intent.putExtra("openfrom", openFrom);
		    	
		    	// UserBindActivity reads qqunionid, and it is forwarded only for openFrom 0.
		    	if(openFrom == 0){
		    		intent.putExtra("qqunionid", qqUnionId);
		    	}
		    	
		    	intent.setClass(this, UserBindActivity.class);
		    	startActivity(intent);
		    	
		    	// Finishing here means pressing back on the bind screen does not return to this
		    	// dialog.
		    	finish();
		    	
				break;
	
			case R.id.tv_regisnow:
				new OpenLoginTask().execute("");
				
				break;
			case R.id.cancel:
				finish();
				
				break;
		}
	}
	
	private class OpenLoginTask extends AsyncTask<String, String, String>{
		JSONObject result;
		private LoadingDialog dialog;

		@Override
		protected String doInBackground(String... arg0) {
			ApiClient api = new ApiClient(thisActivity);
			try {
				UserDataStore ds = new UserDataStore(thisActivity);
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				String userToken = ds.getString("userId");
			    
				// The token part is omitted when the stored value is null or the text "none".
				if(userToken != null && !userToken.equals("none")){
			    	entity.addPart("token", new StringBody(userToken, Charset.forName("UTF-8")));
			    }
				
				entity.addPart("openfrom", new StringBody(openFrom + "", Charset.forName("UTF-8")));
				entity.addPart("openid", new StringBody(openId + "", Charset.forName("UTF-8")));
				
				int propince = ds.getInt("province");
				int city = ds.getInt("city");
				
				entity.addPart("province", new StringBody(propince + "", Charset.forName("UTF-8")));
				entity.addPart("city", new StringBody(city + "", Charset.forName("UTF-8")));
				
				// bithdayText must be "year-month-day" with at least three parts. For example,
				// "2014-05-09" gives bzyear 2014, bzmouth 05 and bzday 09. bdstatus is 2 when both
				// province and city are non-zero and the birthday has three parts, and 4 otherwise.
				String bdayText = ds.getString("bithdayText");
				String bday[] = bdayText == null ? new String[0] : bdayText.split("-");
				if(ds.getInt("province") != 0 && ds.getInt("city") != 0 && bday.length >= 3){
					
					entity.addPart("bzday", new StringBody(bday[2] + "", Charset.forName("UTF-8")));
					entity.addPart("bzmouth", new StringBody(bday[1] + "", Charset.forName("UTF-8")));
					entity.addPart("bzyear", new StringBody(bday[0] + "", Charset.forName("UTF-8")));
					
					entity.addPart("bdstatus", new StringBody("2", Charset.forName("UTF-8")));
				} else {
					entity.addPart("bdstatus", new StringBody("4", Charset.forName("UTF-8")));
				}
				
				if(openFrom == 0){
			    	entity.addPart("qqunionid", new StringBody(qqUnionId + "", Charset.forName("UTF-8")));
			    	entity.addPart("qqbind", new StringBody("unionid", Charset.forName("UTF-8")));
			    }
				
				// wxunionid is sent for every openFrom. The failure branch below forwards it only
				// for openFrom 2.
				entity.addPart("wxunionid", new StringBody(wxUnionId + "", Charset.forName("UTF-8")));
				entity.addPart("regname", new StringBody(regName + "", Charset.forName("UTF-8")));
				entity.addPart("profileImage", new StringBody(profileImage + "", Charset.forName("UTF-8")));
				
				result = api.post("LoginByOpen", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			dialog = AppUtils.showLoadingDialog(thisActivity);
		}

		@Override
		protected void onPostExecute(String r) {
			// The dialog is dismissed before the result is checked. A null result, meaning the
			// request threw, then ends here with no message.
			AppUtils.dismissLoadingDialog(thisActivity, dialog);
			
			if(result != null){
				try {
					// getInt throws when "error" is missing or not numeric. The catch then shows
					// the failure toast instead of treating the reply as success.
					if(result.getInt("error") == 0){
						UserDataStore ds = new UserDataStore(thisActivity);
						ds.putString(result.optString("sid"), "sid");
						ds.putString(result.optString("uid"), "uid");
						ds.putString(result.optString("code"), "code");
						ds.putString(result.optString("btime"), "btime");
						// The stored user name is the regname extra, not a value from the reply.
						ds.putString(regName, "uname");
						
						Intent intent = new Intent();
						intent.setAction("cn.jaldator.music");
						intent.putExtra("msg", "loginOK");
						thisActivity.sendBroadcast(intent);
						
						thisActivity.finish();
					} else {
						Intent intent = new Intent(thisActivity, UserRegNameActivity.class);
						intent.putExtra("openid", openId);
						intent.putExtra("openfrom", openFrom);
						intent.putExtra("regname", regName);
						intent.putExtra("profileImage", profileImage);
						
						// openFrom 2 forwards wxunionid, 0 forwards qqunionid, and any other value
						// forwards neither.
						if(openFrom == 2){
							intent.putExtra("wxunionid", wxUnionId);
						}else if(openFrom == 0){
							intent.putExtra("qqunionid", qqUnionId);
						}
						
						startActivity(intent);
						
						// Closes this dialog so that only the registration screen remains.
						finish();
					}
				} catch (JSONException e) {
					AppUtils.showToast(thisActivity, "无法登录");
				}
			}
		}
	}

	@Override
	public int getLayout() {
		return R.layout.user_bind_dialogactivity;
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
	public void onLoader() {
		// 使Activity充满全屏
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    
	    openId = getIntent().getStringExtra("openid");
	    // Defaults to 3 when the extra is absent. That matches neither the 0 nor the 2 branches,
	    // so no union id is forwarded.
	    openFrom = getIntent().getIntExtra("openfrom", 3);
	    wxUnionId  = getIntent().getStringExtra("wxunionid");
	    regName  = getIntent().getStringExtra("regname");
	    profileImage = getIntent().getStringExtra("profileImage");
	    qqUnionId  = getIntent().getStringExtra("qqunionid");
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
}
