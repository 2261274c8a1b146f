/*
 * Signs a user in either with the typed account and password, posted to the "login" endpoint, or
 * with a QQ, Sina or Weixin profile fetched through UMShareAPI and posted to "LoginByOpen". The
 * platform callbacks fill shared fields (openId, userName, profileImageUrl, the union ids and
 * OpenFrom), and OpenLoginTask then reads those fields to build its request, so each callback sets
 * them before it starts the task. A successful reply stores the session values in UserDataStore. A
 * third-party account the server does not accept is sent on to UserBindDialogActivity instead. The
 * receiver registered at the end of onCreate finishes this screen when a "loginOK" broadcast on
 * the action arrives, and onDestroy unregisters it.
 */
package cn.jaldator.music.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.Ibox.GetIboxActivity;
import cn.jaldator.music.R;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen for account/password login and for QQ, Sina and Weixin login through UMShareAPI. On
 * success it broadcasts "loginOK" on the action "cn.jaldator.music" and finishes.
 */
public class UserLoginActivity extends BasicActivity implements TopWidget.BackClickListener{
	
	private EditText usernameInput;
	private EditText passwordInput;
	/**
	 * Created and registered by registerLoginReceiver and null until then, which is why
	 * unregisterLoginReceiver checks it.
	 */
	private LoginReceiver loginReceiver = null;    
   //ibox
    private String iboxFlag;
 
    
    private String applyFlag;

    //QQ 唯一标识
    private String qqUnionId;
    private String weixinUnionId;
    private String openId;
    /**
     * Chooses which union id parts OpenLoginTask adds and which extras the bind screen receives;
     * each platform callback sets it just before starting the task.
     */
    private int OpenFrom;
    //0 QQ , 1 sina , 2 Weixin
    private UMShareAPI mShareAPI;

    private String userName;
    private String profileImageUrl;

    private LoadingDialog loadingDialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Assigned before the quick-login branches below, because they call getPlatformInfo on it.
		mShareAPI = UMShareAPI.get( this );
		current=this;
		
		//ibox
		iboxFlag = getIntent().getStringExtra("GETIBOX");
		// Fully qualified class name of a screen to open after a password login; handleLoginResult
		// resolves it with Class.forName.
		targetActivityName = getIntent().getStringExtra("activity");
		applyFlag=getIntent().getStringExtra("SHENQING");
		//快捷登錄
		if(getIntent().getStringExtra("QQ")!=null)
		{
			loginWithQQ();
		}
		if(getIntent().getStringExtra("WX")!=null)
		{
			loginWithWeixin();
		}
		if(getIntent().getStringExtra("SA")!=null)
		{
			loginWithSina();
		}
		
		usernameInput = (EditText) thisActivity.findViewById(R.id.edit_username);
		passwordInput = (EditText) thisActivity.findViewById(R.id.edit_password);
		Button loginButton = (Button) thisActivity.findViewById(R.id.btn_login);
		Button regButton = (Button) thisActivity.findViewById(R.id.btn_regis);
		TextView textView_back_password = (TextView) thisActivity.findViewById(R.id.textView_back_password);
		View sina = thisActivity.findViewById(R.id.btn_login_sina);
		View qq = thisActivity.findViewById(R.id.btn_login_qq);
		View weixin = thisActivity.findViewById(R.id.btn_login_weixin);
		final RelativeLayout layout_content = (RelativeLayout) thisActivity.findViewById(R.id.layout_content);
		
		
		loginButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( usernameInput.getText().length() == 0 ) {
					AppUtils.showToast(thisActivity, "用户名不能为空");
					return;
				}
				if( passwordInput.getText().length() == 0 ) {
					AppUtils.showToast(thisActivity, "密码不能为空");
					return;
				}
				// The check runs on the raw text length: "12345" (5 characters) is rejected and
				// "123456" passes.
				int PASSCOUNT=6;
				if (passwordInput.getText().length()<PASSCOUNT) {
					AppUtils.showToast(thisActivity, "密码不能少于6个字符");
					return;
				}
				
				if( AppUtils.isNetworkAvailable(thisActivity) ) {
					// The String[] itself is passed as the varargs array, so the cast to String[]
					// in doInBackground succeeds. Its single empty value is never read.
					new LoginTask().execute(new String[]{""});
				}
			}
		});
		
		regButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass( thisActivity, UserRegActivity.class );
				thisActivity.startActivity( intent );
			}
		});
		
		textView_back_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens the same screen as the register button and differs only by the
				// isGetPassword extra.
				intent.putExtra("isGetPassword", "isGetPassword");
				intent.setClass( thisActivity, UserRegActivity.class );
				thisActivity.startActivity( intent );
			}
		});

		sina.setOnClickListener(new View.OnClickListener() {//新浪微博登录
			
			@Override
			public void onClick(View v) {
				loginWithSina();
			}
		});
		
		qq.setOnClickListener(new View.OnClickListener() {//QQ登录
			
			@Override
			public void onClick(View v) {
				loginWithQQ();
			}
		});
		
		weixin.setOnClickListener(new View.OnClickListener() {//微信登录
			
			@Override
			public void onClick(View v) {
				loginWithWeixin();
			}
		});
		
		//触摸背景的时候，隐藏软键盘
		layout_content.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Uses the tapped background's window token; flags 0 asks for no special
						// hide conditions.
						InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (im.isActive()) {
							im.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
					}
				});
		// Registered last in onCreate, so the receiver exists for every later broadcast; onDestroy
		// removes it.
		this.registerLoginReceiver();
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget tw = new TopWidget(this);
		tw.hideRightLayout();
		tw.hideEdit();
		tw.setTitle("登录");
		tw.setListener(this);
		return tw;
	}

	@Override
	public int getLayout() {
		return R.layout.user_login_view;
	}

	@Override
	public void onLoader() {
		
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	/**
	 * Set to this instance in onCreate and cleared in finish, so it only refers to a screen that
	 * has not been finished.
	 */
	public static UserLoginActivity current;
	
	@Override
	public void finish() 
	{
		current = null;
		super.finish();
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}
	
	public String targetActivityName;
	
	/**
	 * Copies every extra from the incoming intent, then writes yId, pid and f_type_id as ints with
	 * default 0 and aid as a string. For example, a missing pid reaches the next screen as 0
	 * rather than being absent.
	 */
	public void startNextActivity( Class<?> cls ) {
		Intent intent = new Intent();
		intent.putExtras(getIntent());
		intent.putExtra("yId", getIntent().getIntExtra("yId", 0));
		intent.putExtra("pid", getIntent().getIntExtra("pid", 0));
		intent.putExtra("aid", getIntent().getStringExtra("aid"));
		intent.putExtra("f_type_id", getIntent().getIntExtra( "f_type_id", 0 ));
		 
		intent.setClass( thisActivity, cls );
		thisActivity.startActivity( intent );
	}
	
	/**
	 * The server reply travels in the response field. login() always returns null, so
	 * handleLoginResult cannot use its argument. If the request throws, response stays null, the
	 * dialog is dismissed and "无法登录" is shown.
	 */
	private class LoginTask extends AsyncTask {
		
		/**
		 * login() writes this on the worker thread, and handleLoginResult reads it on the main
		 * thread after onPostExecute.
		 */
		JSONObject response;
		
		private LoadingDialog loadingDialog;
		
		@Override
		protected Object doInBackground(Object... params) {
			return login( (String[])params );
		}

		@Override
		protected void onPostExecute(Object result) {
			handleLoginResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			// Shown before the request; handleLoginResult dismisses it first, whatever the reply.
			loadingDialog = AppUtils.showLoadingDialog( thisActivity );
		}
		
		protected String login( String... arg ) {
			ApiClient apiClient = new ApiClient(thisActivity);
			
			try {
				
				MultipartEntity multi = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				multi.addPart("useremail", new StringBody( usernameInput.getText().toString(), Charset.forName("UTF-8") ));
				multi.addPart("userpwd", new StringBody( passwordInput.getText().toString(), Charset.forName("UTF-8") ));
				UserDataStore store = new UserDataStore(thisActivity);
				String userId =  store.getString("userId");
				// The token part is added only when a stored userId exists and is not the text
				// "none".
				if(userId!=null && !userId.equals("none"))multi.addPart("token", new StringBody( userId, Charset.forName("UTF-8") ));
				response = apiClient.post( "login", multi );
				
			} 
			catch (ClientProtocolException e) {
				e.printStackTrace();
			} 
			catch (JSONException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void handleLoginResult(String result) {
			AppUtils.dismissLoadingDialog( thisActivity, loadingDialog );
			
			if (response != null) {
				try {
					// An error value of 0 means success; any other value shows the server's msg
					// text.
					if (response.getInt("error") == 0) {
						
						//保存userId
						UserDataStore store = new UserDataStore(thisActivity);
						// putString takes the value first and the key second. optString gives ""
						// for a key missing from the reply.
						store.putString(response.optString("sid"), "sid" );
						store.putString(response.optString("uid"), "uid" );
						store.putString(response.optString("code"), "code" );
						store.putString(response.optString("btime"), "btime" );
						store.putString( usernameInput.getText().toString(), "uname" );

						// A class name that cannot be loaded only prints the stack trace; the
						// broadcast and finish below still run.
						if( targetActivityName != null ) {
							try {
								startNextActivity( Class.forName( targetActivityName ) );
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} 
						}

						Intent intent = new Intent();  
						intent.setAction( "cn.jaldator.music" ); 
						intent.putExtra("msg","loginOK");
						// This also reaches this screen's own LoginReceiver, which finishes it.
						thisActivity.sendBroadcast( intent ); 
						// Every branch finishes the screen; only the IBOX value opens
						// GetIboxActivity first.
						if(iboxFlag!=null&&!iboxFlag.equals("")&&iboxFlag.equals("IBOX"))
						{
							AppUtils.openActivity( thisActivity, GetIboxActivity.class );
							thisActivity.finish();
						}else if (applyFlag!=null&&!applyFlag.equals("")&&applyFlag.equals("SHENGQING")) {
							thisActivity.finish();
						}else {
							thisActivity.finish();
						}
					}
					else {
						AppUtils.showToast(thisActivity, response.getString("msg"));
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				AppUtils.showToast(thisActivity,"无法登录");
			}
		}
		
	}
	
	//第三方登录
	public void loginWithSina() {
		// The dialog is dismissed on complete, error and cancel alike; onStart leaves it showing.
		final LoadingDialog loading = AppUtils.showLoadingDialog( thisActivity );
		mShareAPI.getPlatformInfo( UserLoginActivity.this , SHARE_MEDIA.SINA, new UMAuthListener() {
			
			@Override
			public void onStart(SHARE_MEDIA arg0) {
			}
			
			@Override
			public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map ) {
				AppUtils.dismissLoadingDialog( thisActivity, loading );
				// Sina supplies uid as openId, and it is the only platform here that sets
				// profileImageUrl.
				openId=map.get("uid").toString();
				userName=map.get("screen_name").toString();
				profileImageUrl=map.get("profile_image_url").toString();
				OpenFrom=1;
				// The task reads the fields assigned just above, so they must be set before
				// execute.
				new OpenLoginTask().execute(new String[]{""});
				// Authorization for the platform is removed right after the task starts, with no
				// listener for the result.
				mShareAPI.deleteOauth( thisActivity, SHARE_MEDIA.SINA, null);
			}
			
			@Override
			public void onError(SHARE_MEDIA share_media, int i,Throwable throwable) {
				AppUtils.showToast( thisActivity, throwable.getMessage());
				AppUtils.dismissLoadingDialog( thisActivity, loading );
			}
			
			@Override
			public void onCancel(SHARE_MEDIA share_media, int i) {
				AppUtils.dismissLoadingDialog( thisActivity, loading );

			}
		});
	}
	
	public void loginWithQQ() {
		final LoadingDialog loading = AppUtils.showLoadingDialog( thisActivity );
		mShareAPI.getPlatformInfo( UserLoginActivity.this , SHARE_MEDIA.QQ, new UMAuthListener() {
			
			@Override
			public void onStart(SHARE_MEDIA arg0) {
			}
			
			@Override
			public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
				AppUtils.dismissLoadingDialog( thisActivity, loading );
				// QQ supplies both a unionid and an openid, and both are sent.
				qqUnionId=map.get("unionid").toString();
				openId=map.get("openid").toString();
				userName=map.get("name").toString();
				OpenFrom=0;
				new OpenLoginTask().execute(new String[]{""});
				mShareAPI.deleteOauth( thisActivity, SHARE_MEDIA.QQ, null);
			}
			
			@Override
			public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
				AppUtils.showToast( thisActivity, throwable.getMessage());
				AppUtils.dismissLoadingDialog( thisActivity, loading );
			}
			
			@Override
			public void onCancel(SHARE_MEDIA share_media, int i) {
				AppUtils.dismissLoadingDialog( thisActivity, loading );
			}
		});
	}

	public void loginWithWeixin() {
		final LoadingDialog loading = AppUtils.showLoadingDialog( thisActivity );
		mShareAPI.getPlatformInfo( UserLoginActivity.this , SHARE_MEDIA.WEIXIN, new UMAuthListener() {
			
			@Override
			public void onStart(SHARE_MEDIA arg0) {
			}
			
			@Override
			public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
				AppUtils.dismissLoadingDialog( thisActivity, loading );
				// For Weixin, unionid is used as both openId and weixinUnionId.
				openId=map.get("unionid").toString();
				weixinUnionId=map.get("unionid").toString();
				userName=map.get("name").toString();
				OpenFrom=2;
				new OpenLoginTask().execute(new String[]{""});
				mShareAPI.deleteOauth( thisActivity, SHARE_MEDIA.WEIXIN, null);
			}
			
			@Override
			public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
				AppUtils.showToast( thisActivity, throwable.getMessage());
				AppUtils.dismissLoadingDialog( thisActivity, loading );
			}
			
			@Override
			public void onCancel(SHARE_MEDIA share_media, int i) {
				AppUtils.dismissLoadingDialog( thisActivity, loading );
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to UMShareAPI so that it can deliver platform authorization to
		// the listeners above.
		UMShareAPI.get( UserLoginActivity.this).onActivityResult(requestCode, resultCode, data);
	}
	
	private class OpenLoginTask extends AsyncTask {
		
		/**
		 * Handed over the same way as in LoginTask: set on the worker thread, and still null when
		 * the request threw.
		 */
		JSONObject response;
		
		private LoadingDialog loadingDialog;
		
		@Override
		protected Object doInBackground(Object... params) {
			return requestOpenLogin( (String[])params );
		}

		@Override
		protected void onPostExecute(Object result) {
			handleOpenLoginResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog( thisActivity );
		}
		
		protected String requestOpenLogin( String... arg ) {
			ApiClient apiClient = new ApiClient(thisActivity);
			
			try {
				UserDataStore userDatastore = new UserDataStore(thisActivity);
				MultipartEntity multi = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				String userId =  userDatastore.getString("userId");
				if(userId!=null && !userId.equals("none"))
				{
					multi.addPart("token", new StringBody( userId, Charset.forName("UTF-8") ));
				}
				
				// OpenFrom is sent as decimal text, for example "2" for Weixin.
				multi.addPart("openfrom", new StringBody(""+OpenFrom, Charset.forName("UTF-8") ));
				multi.addPart("openid", new StringBody(""+openId, Charset.forName("UTF-8") ));
				
				String bithdayText;
				// Both location ids come from the store. When either is 0, for example province 11
				// with city 0, the request sends bdstatus 4 and no birthday parts.
				int province=userDatastore.getInt("province");
				int city=userDatastore.getInt("city");
				multi.addPart("province", new StringBody(""+province, Charset.forName("UTF-8") ));
				multi.addPart("city", new StringBody(""+city, Charset.forName("UTF-8") ));
				if(userDatastore.getInt("province")!=0&&userDatastore.getInt("city")!=0)
				{
					bithdayText =userDatastore.getString("bithdayText");
					if(bithdayText!=null&&!bithdayText.equals("")&&bithdayText.split("-").length>=3)
					{
						// bithdayText must have at least three dash-separated parts, year first.
						// For example, "2015-03-09" gives bzyear 2015, bzmouth 03 and bzday 09.
						// Fewer parts (such as the unset "none") go to the branch below.
						String[] bithdaydateStrings=bithdayText.split("-");
						multi.addPart( "bzday", new StringBody(""+bithdaydateStrings[2], Charset.forName("UTF-8") ));
						multi.addPart("bzmouth", new StringBody(""+bithdaydateStrings[1], Charset.forName("UTF-8") ));
						multi.addPart("bzyear", new StringBody(""+bithdaydateStrings[0], Charset.forName("UTF-8") ));
						
						multi.addPart("bdstatus", new StringBody(""+2, Charset.forName("UTF-8") ));
					}
					else {
						// An empty or malformed birthday sends year 0000, month 00 and day 00,
						// still with bdstatus 2.
						bithdayText ="0000-00-00";
						String[] bithdaydateStrings=bithdayText.split("-");
						multi.addPart( "bzday", new StringBody(""+bithdaydateStrings[2], Charset.forName("UTF-8") ));
						multi.addPart("bzmouth", new StringBody(""+bithdaydateStrings[1], Charset.forName("UTF-8") ));
						multi.addPart("bzyear", new StringBody(""+bithdaydateStrings[0], Charset.forName("UTF-8") ));
						multi.addPart("bdstatus", new StringBody(""+2, Charset.forName("UTF-8") ));
					}
				}
				else 
				{
					multi.addPart("bdstatus", new StringBody(""+4, Charset.forName("UTF-8") ));
				}
				
				// Only QQ adds qqunionid and qqbind, and only Weixin adds wxunionid; Sina sends
				// neither.
				if (OpenFrom==0) {
					multi.addPart("qqunionid", new StringBody(""+qqUnionId, Charset.forName("UTF-8") ));
					multi.addPart("qqbind", new StringBody("unionid", Charset.forName("UTF-8") ));
				}
				
				if (OpenFrom==2) {
					multi.addPart("wxunionid", new StringBody(""+weixinUnionId, Charset.forName("UTF-8") ));
				}
				
				// String concatenation turns a null field into the text "null". After a QQ or
				// Weixin login, profileImageUrl is still null unless a Sina login on this screen
				// set it earlier.
				multi.addPart("regname", new StringBody(""+userName, Charset.forName("UTF-8") ));
				multi.addPart("profileImage", new StringBody(""+profileImageUrl, Charset.forName("UTF-8") ));
				
				response = apiClient.post( "LoginByOpen", multi );
				
			} 
			catch (ClientProtocolException e) {
				e.printStackTrace();
			} 
			catch (JSONException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void handleOpenLoginResult(String result) {
			AppUtils.dismissLoadingDialog( thisActivity, loadingDialog );
			
			if (response != null) {
				try {
					// On success, the stored uname is the platform's user name rather than any
					// typed text.
					if (response.getInt("error") == 0) {
						
						//保存userId
						UserDataStore store = new UserDataStore(thisActivity);
						store.putString(response.optString("sid"), "sid" );
						store.putString(response.optString("uid"), "uid" );
						store.putString(response.optString("code"), "code" );
						store.putString(response.optString("btime"), "btime" );
						store.putString( userName.toString(), "uname" );
						
						Intent intent = new Intent();  
						intent.setAction( "cn.jaldator.music" ); 
						intent.putExtra("msg","loginOK");
						thisActivity.sendBroadcast( intent ); 
						thisActivity.finish();
					}
					else {
						//先绑定再登录
						Intent intent = new Intent(thisActivity, UserBindDialogActivity.class);
						intent.putExtra("openid", openId);
						intent.putExtra("openfrom", OpenFrom);
						intent.putExtra("regname", userName);
						intent.putExtra("profileImage", profileImageUrl);
						if (OpenFrom==2) {
							intent.putExtra("wxunionid", weixinUnionId);
						}
						if (OpenFrom==0) {
							intent.putExtra("qqunionid", qqUnionId);
						}
						// This screen stays (as current) until a bind or registration reports
						// "loginOK", so the screen that asked for the login can still open.
						startActivity(intent);
					}
				} 
				catch (JSONException e) {
					// A reply whose error field is missing or not an int shows the same message as
					// a failed request.
					AppUtils.showToast(thisActivity,"无法登录");
				}
			}
			else {
				AppUtils.showToast(thisActivity,"无法登录");
			}
		}
		
	}
	
	public void registerLoginReceiver() {  
        loginReceiver = new LoginReceiver();  
        IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction( "cn.jaldator.music" );                      
        thisActivity.registerReceiver( loginReceiver, intentFilter );  
    }  
      
    /**
     * The null check skips unregistering when registerLoginReceiver never ran.
     */
    public void unregisterLoginReceiver() {  
        if( loginReceiver != null ) {  
        	thisActivity.unregisterReceiver( loginReceiver );  
        }  
    }  
      
    class LoginReceiver extends BroadcastReceiver {  
          
        @Override  
        public void onReceive(Context context, Intent intent) {
            // Only loginOK finishes the screen; loginCancel and any other msg value are ignored.
            if( intent.getExtras().getString("msg").equals("loginOK") ) {
            	thisActivity.finish();
            }  
        }  
          
    }  
      
    @Override  
    public void onDestroy() {  
        super.onDestroy();
        unregisterLoginReceiver();  
    } 
    
    @Override  
    protected void onStop() {  
    	super.onStop();

    	// Cancels the activity-level dialog only when the field holds one; each task keeps its own
    	// dialog.
    	if( loadingDialog != null ) {
    		loadingDialog.cancel();
    	}
    } 

	@Override
	public void onBackClick() {
		// Announces loginCancel on the shared action and then finishes directly, because the
		// receiver here ignores that message.
		Intent intent = new Intent();  
		intent.setAction( "cn.jaldator.music" ); 
		intent.putExtra("msg","loginCancel");
		thisActivity.sendBroadcast( intent ); 
		thisActivity.finish();
	} 
}
