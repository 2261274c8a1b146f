/*
 * Shows and changes whether the signed-in user's account is linked to QQ, Weibo and Weixin (codes
 * 0, 1 and 2), using Umeng OAuth and the app's ApiRequestTask. onLoader asks the server for the
 * current state (request 0), and onResponse paints the three switch images and records the bound
 * flags and havePassword. A tap on a switch either starts an OAuth flow that ends in bindAccount
 * (request 102) or unbinds (request 101), with a password-setting step (request 100) first when
 * the account has no password. The field currentPlatform carries the tapped platform from the tap
 * through the callbacks to the response that flips the matching switch.
 */
package cn.jaldator.music.User;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import cn.jaldator.customview.ChangePwdDialog;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class UserBindThreeActivity extends BasicActivity implements ApiRequestTask.ResponseCallback {// 绑定第三方
	/**
	 * Set in onLoader and cleared in finish, so it is non-null only while this screen is open.
	 */
	public static UserBindThreeActivity instance = null;
	/**
	 * Selects which switch a 101 or 102 response updates; the OAuth callbacks also set it again
	 * before binding.
	 */
	private int currentPlatform;// 记录当前选定的平台
	/**
	 * All three flags start true until the request 0 response arrives, so a tap before then takes
	 * the unbind path.
	 */
	private boolean qqBound = true;// qq是否绑定
	private boolean weixinBound = true;// 微信是否绑定
	private boolean weiboBound = true;// 微博是否绑定
	private ImageView qqSwitch, weixinSwitch, weiboSwitch;
	private UMShareAPI umShareApi;
	public int openFrom;//0QQ 1微博 2微信
	private String unionId;
	private String platformUid;
	/**
	 * Filled from info.have_passwd in the request 0 response; any value other than 1 sends an
	 * unbind tap through the password dialog.
	 */
	private int havePassword;// 1设置过密码
	private ChangePwdDialog pwdDialog;
	public boolean bindChanged = false;// 解绑或者绑定是否有改变

	@Override
	public int getLayout() {
		return R.layout.user_bindthree_layout;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this);
		topWidget.setTitle("第三方绑定");
		topWidget.hideEdit();
		return topWidget;
	}

	@Override
	public void onLoader() {
		// instance is published first, so other code can reach this screen from its first load.
		instance = this;
		umShareApi = UMShareAPI.get(this);
		qqSwitch = (ImageView) findViewById(R.id.img_QQ);
		weiboSwitch = (ImageView) findViewById(R.id.img_weibo);
		weixinSwitch = (ImageView) findViewById(R.id.img_weixin);
		// Request id 0 routes the answer to the default branch of onResponse, which sets the
		// switches and havePassword.
		loadPlatformLimit(0);
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		// In either branch bindChanged ends false after resume.
		if(currentPlatform==2 && !bindChanged){
			
		}else{
			bindChanged =false;
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	/**
	 * Each case records the platform code, then picks one of three paths: bound with a password
	 * set, unbind at once; bound without one, ask for a password first; not bound, start OAuth.
	 */
	public void AllTouch(View v) {
		switch (v.getId()) {
		case R.id.img_QQ:
			// QQ绑定
			currentPlatform = 0;
			if (qqBound) {
				if (havePassword != 1) {
					(pwdDialog = new ChangePwdDialog(this, new ChangePwdDialog.PwdConfirmListener() {

						@Override
						public void onConfirm(String oldPassword,
								String newPassword) {
							// The two dialog entries must match; when they differ, nothing is
							// sent.
							if (oldPassword.equals(newPassword)) {
								editPassword(oldPassword, newPassword);
							}
						}
					})).show();
				} else {
					unbindAccount(currentPlatform);
				}
			} else {
				authorize(currentPlatform);
			}
			break;
		case R.id.img_weibo:
			// 微博绑定
			currentPlatform = 1;
			if (weiboBound) {
				if (havePassword != 1) {
					(pwdDialog = new ChangePwdDialog(this, new ChangePwdDialog.PwdConfirmListener() {

						@Override
						public void onConfirm(String oldPassword,
								String newPassword) {
							if (oldPassword.equals(newPassword)) {
								editPassword(oldPassword, newPassword);
							}
						}
					})).show();
				} else {
					unbindAccount(currentPlatform);
				}
			} else {
				authorize(currentPlatform);
			}
			break;
		case R.id.img_weixin:
			// 微信绑定
			currentPlatform = 2;
			if (weixinBound) {
				if (havePassword != 1) {
					(pwdDialog = new ChangePwdDialog(this, new ChangePwdDialog.PwdConfirmListener() {

						@Override
						public void onConfirm(String oldPassword,
								String newPassword) {
							if (oldPassword.equals(newPassword)) {
								// Only the Weixin path shows this notice, and only after matching
								// entries.
								AppUtils.showToast(thisActivity,
										"您的账号为第三方绑定账户，需要设置密码后解绑！");
								editPassword(oldPassword, newPassword);
							}
						}
					})).show();
				} else {
					unbindAccount(currentPlatform);
				}
			} else {
				authorize(currentPlatform);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only codes 0, 1 and 2 start an authorization; any other value does nothing.
	 */
	private void authorize(int currentPlatform) {
		switch (currentPlatform) {
		case 0:
			authorizeQq();
			break;
		case 1:
			authorizeWeibo();
			break;
		case 2:
			// Before the Weixin flow starts, the isprebind flag is stored as true in a new
			// UserDataStore.
			UserDataStore prefs = new UserDataStore(thisActivity);
			prefs.putBoolean("isprebind", true);
			authorizeWeixin();
			break;

		default:
			break;
		}
	}

	/**
	 * 绑定第三方账户
	 * 
	 * @param userId
	 *            第三方账户唯一标识
	 * @param platform
	 *            平台 0QQ 1微博 2微信
	 */
	private void bindAccount(String userId, int platform) {
		// The session fields userid, sid, code and btime come from the app's stored preferences,
		// and the server answer arrives as request 102.
		MultipartEntity ent = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore prefStore = MusicApplication.getInstance()
				.getPrefStore(this);
		try {
			ent.addPart("userid",
					new StringBody(prefStore.getString("uid"), Charset
							.forName(HTTP.UTF_8)));

			ent.addPart("sid",
					new StringBody(prefStore.getString("sid"), Charset
							.forName(HTTP.UTF_8)));

			ent.addPart("code",
					new StringBody(prefStore.getString("code"), Charset
							.forName(HTTP.UTF_8)));

			ent.addPart("btime", new StringBody(prefStore.getString("btime")));
			ent.addPart("openfrom", new StringBody(platform + ""));
			ent.addPart("openid", new StringBody(userId));

			// QQ is the only platform that also sends the union id. It is set by authorizeQq just
			// before this call, so unionId + "" would only read "null" if the field were never
			// filled.
			if (platform == 0) {
				ent.addPart("qqunionid",
						new StringBody(unionId + "", Charset
								.forName(HTTP.UTF_8)));// 仅仅在qq绑定是需要上传
				ent.addPart("qqbind",
						new StringBody("unionid", Charset.forName(HTTP.UTF_8)));// 仅仅在qq绑定是需要上传
			}
		} catch (UnsupportedEncodingException e) {
		}
		ApiRequestTask requestTask = new ApiRequestTask(this,
				"BindAccountByLogined", ent, 102);
		requestTask.setDialogMode(1);
		requestTask.setCallback(this);
		requestTask.execute();
	}

	/**
	 * 跳转到微博授权页面
	 */
	private void authorizeWeibo() {
		final LoadingDialog loadingDialog = AppUtils
				.showLoadingDialog(thisActivity);
		// The loading dialog is dismissed on error, cancel and completion, so it does not stay on
		// screen whichever way the flow ends.
		umShareApi.doOauthVerify(this, SHARE_MEDIA.SINA, new UMAuthListener() {

			@Override
			public void onStart(SHARE_MEDIA platform) {

			}

			@Override
			public void onError(SHARE_MEDIA platform, int action, Throwable error) {
				AppUtils.showToast(thisActivity, error
						.getMessage());
				AppUtils.dismissLoadingDialog(thisActivity,
						loadingDialog);
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int action,
					Map<String, String> data) {
				AppUtils.dismissLoadingDialog(thisActivity,
						loadingDialog);
				// 获取微博uid
				platformUid = data.get("uid").toString();
				currentPlatform = 1;
				bindAccount(platformUid, currentPlatform);
				// Once the bind request is sent, the Umeng authorization for the platform is
				// dropped.
				umShareApi.deleteOauth(thisActivity,
						SHARE_MEDIA.SINA, null);
			}

			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
				AppUtils.dismissLoadingDialog(thisActivity,
						loadingDialog);
			}
		});
	}

	/**
	 * 跳转到qq授权页面
	 */
	private void authorizeQq() {
		final LoadingDialog loadingDialog = AppUtils
				.showLoadingDialog(thisActivity);
		umShareApi.doOauthVerify(this, SHARE_MEDIA.QQ, new UMAuthListener() {

			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onError(SHARE_MEDIA platform, int action, Throwable error) {
				AppUtils.showToast(thisActivity, error
						.getMessage());
				AppUtils.dismissLoadingDialog(thisActivity,
						loadingDialog);
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int action,
					Map<String, String> data) {
				AppUtils.dismissLoadingDialog(thisActivity,
						loadingDialog);
				// 获取Unionid
				unionId = data.get("unionid").toString();
				// 获取用户openId
				platformUid = data.get("openid").toString();
				currentPlatform = 0;
				bindAccount(platformUid, currentPlatform);
				umShareApi.deleteOauth(thisActivity,
						SHARE_MEDIA.QQ, null);
			}

			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
				AppUtils.dismissLoadingDialog(thisActivity,
						loadingDialog);
			}
		});
	}

	/**
	 * 调用微信授权
	 */
	public void authorizeWeixin() {
		final LoadingDialog loadingDialog = AppUtils
				.showLoadingDialog(thisActivity);
		umShareApi.doOauthVerify(this, SHARE_MEDIA.WEIXIN,
				new UMAuthListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onStart(SHARE_MEDIA platform) {
						// 开始回调
					}

					@Override
					public void onError(SHARE_MEDIA platform, int action,
							Throwable error) {
						AppUtils.showToast(thisActivity, error
								.getMessage());
						AppUtils.dismissLoadingDialog(thisActivity,
								loadingDialog);
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int action,
							Map<String, String> data) {
						AppUtils.dismissLoadingDialog(thisActivity,
								loadingDialog);
						platformUid = data.get("unionid").toString();
						currentPlatform = 2;
						bindAccount(platformUid, currentPlatform);
						umShareApi.deleteOauth(thisActivity,
								SHARE_MEDIA.WEIXIN, null);
					}

					@Override
					public void onCancel(SHARE_MEDIA platform, int action) {
						AppUtils.dismissLoadingDialog(thisActivity,
								loadingDialog);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// OAuth pages started by doOauthVerify return here; forwarding the result lets the Umeng
		// SDK reach the listeners above.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called only from a ChangePwdDialog listener, so pwdDialog is already set when it is
	 * dismissed below.
	 */
	private void editPassword(String oldPassword, String newPassword) {// 修改密码
		MultipartEntity ent = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		UserDataStore prefStore = MusicApplication.getInstance()
				.getPrefStore(this);

		try {
			ent.addPart("userid", new StringBody(prefStore
					.getString("uid"), Charset.forName(HTTP.UTF_8)));
			ent.addPart("sid", new StringBody(
					prefStore.getString("sid"),
					Charset.forName(HTTP.UTF_8)));

			ent.addPart("code", new StringBody(
					prefStore.getString("code"),
					Charset.forName(HTTP.UTF_8)));

			ent.addPart("btime", new StringBody(prefStore
					.getString("btime")));

			ent.addPart("inputpwd", new StringBody(oldPassword));
			ent.addPart("surepwd", new StringBody(newPassword));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		pwdDialog.dismiss();
		// Request id 100. On success, onResponse saves the new session values and goes on to
		// unbindAccount for currentPlatform.
		ApiRequestTask requestTask = new ApiRequestTask(this, "EditPassword", ent, 100);
		requestTask.setCallback(this);
		requestTask.execute();
	}

	/**
	 * The answer arrives as request 101; a server error 1 there opens UserChangePassword instead
	 * of flipping a switch.
	 */
	public void unbindAccount(int openFrom) {
		this.openFrom = openFrom;
		MultipartEntity ent = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore prefStore = MusicApplication.getInstance()
				.getPrefStore(this);
		try {
			// Unlike the other requests, uid and openfrom are sent as plain StringBody parts
			// without an explicit UTF-8 charset.
			ent.addPart(
					"uid",
					new StringBody(prefStore
							.getString("uid")));
			ent.addPart("openfrom", new StringBody(openFrom + ""));
			String urlPost = "uid=" + prefStore.getString("uid")
					+ "::::openfrom=" + openFrom;// 解绑帐号
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ApiRequestTask requestTask = new ApiRequestTask(this, "UnBindAccount", ent, 101);
		requestTask.setDialogMode(1);
		requestTask.setCallback(this);
		requestTask.execute();
	}

	private void loadPlatformLimit(int requestId) {
		MultipartEntity ent = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore prefStore = MusicApplication.getInstance()
				.getPrefStore(this);
		try {
			ent.addPart("userid",
					new StringBody(prefStore.getString("uid"), Charset
							.forName(HTTP.UTF_8)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		ApiRequestTask requestTask = new ApiRequestTask(this,
				"GetPlatformLimit", ent, requestId);// 获取绑定状态
		requestTask.setCallback(this);
		requestTask.setDialogMode(1);
		// Only this request sets the request action "music".
		requestTask.setRequestAction("music");// 修改模块名称用
		requestTask.execute();
	}

	@Override
	public void onResponse(JSONObject jsonObj, int requestId) {
		// optInt yields 0 when "error" is absent, so a response without the field is treated as
		// success.
		int error = jsonObj.optInt("error");
		if (error == 1) {
			// For an unbind, error 1 means the account still needs a password. The user is sent to
			// UserChangePassword, and every other request just shows the server msg.
			if (requestId == 101) {
				AppUtils.showToast(thisActivity,
						"您的账号为第三方绑定账户，需要设置密码后解绑！");
				Intent intent = new Intent();
				intent.setClass(thisActivity, UserChangePassword.class);
				thisActivity.startActivity(intent);
			} else {
				AppUtils.showToast(this, jsonObj.optString("msg"));
			}
		} else {
			switch (requestId) {
			// After a successful password edit the stored session values are replaced and
			// unbindAccount is sent; the current platform's switch is turned off only when the
			// 101 result arrives. A failed edit shows its msg.
			case 100:// 修改密码，之后同样按解绑定处理
				if (error == 0) {
					UserDataStore prefStore = MusicApplication.getInstance()
							.getPrefStore(this);
					prefStore.putString(jsonObj.optString("sid"), "sid");
					prefStore.putString(jsonObj.optString("uid"), "uid");
					prefStore.putString(jsonObj.optString("code"), "code");
					prefStore.putString(jsonObj.optString("btime"), "btime");
					unbindAccount(currentPlatform);
				} else {
					AppUtils.showToast(this, jsonObj.optString("msg"));
				}
				break;
			case 101:// 解绑定
				// The msg is shown for any error other than 1, but the switch changes only on 0.
				AppUtils.showToast(this, jsonObj.optString("msg"));
				if (error == 0) {
					switch (currentPlatform) {
					case 0:
						qqSwitch.setImageResource(R.drawable.switch_close);
						qqBound = false;
						break;
					case 1:
						weiboSwitch.setImageResource(R.drawable.switch_close);
						weiboBound = false;
						break;
					case 2:
						weixinSwitch.setImageResource(R.drawable.switch_close);
						weixinBound = false;
						break;
					default:
						break;
					}
				}
				break;
			case 102:// 绑定
				if (error == 0) {
					AppUtils.showToast(this, jsonObj.optString("msg"));
					UserDataStore prefStore = MusicApplication.getInstance()
							.getPrefStore(this);
					// uid and btime are read as numbers and stored as text, so a missing field is
					// saved as "0".
					prefStore.putString(jsonObj.optInt("uid") + "", "uid");
					prefStore.putString(jsonObj.optInt("btime") + "", "btime");
					prefStore.putString(jsonObj.optString("code"), "code");
					prefStore.putString(jsonObj.optString("sid"), "sid");

					// currentPlatform was set by the OAuth callback, so the switch that flips is
					// the one whose authorization just finished.
					switch (currentPlatform) {
					case 0:
						qqSwitch.setImageResource(R.drawable.switch_open);
						qqBound = true;
						break;
					case 1:
						weiboSwitch.setImageResource(R.drawable.switch_open);
						weiboBound = true;
						break;
					case 2:
						weixinSwitch.setImageResource(R.drawable.switch_open);
						weixinBound = true;
						break;
					default:
						break;
					}
				}
				break;

			default:
				// Only request 0 reaches this branch. For example, info
				// {"have_passwd":0,"qq":1,"wx":0,"wb":0} opens the QQ switch, closes the other
				// two, and makes a later QQ tap ask for a password.
				if (requestId == 0) {
					JSONObject info = jsonObj.optJSONObject("info");
					havePassword = info.optInt("have_passwd");
					// A value of 1 means linked; any other value, including a missing key that
					// reads as 0, means not linked.
					int qq_switch = info.optInt("qq");
					int weixin_switch = info.optInt("wx");
					int weibo_switch = info.optInt("wb");
					if (qq_switch == 1) {
						qqSwitch.setImageResource(R.drawable.switch_open);
						qqBound = true;
					} else {
						qqSwitch.setImageResource(R.drawable.switch_close);
						qqBound = false;
					}
					if (weixin_switch == 1) {
						weixinSwitch.setImageResource(R.drawable.switch_open);
						weixinBound = true;
					} else {
						weixinSwitch.setImageResource(R.drawable.switch_close);
						weixinBound = false;
					}
					if (weibo_switch == 1) {
						weiboSwitch.setImageResource(R.drawable.switch_open);
						weiboBound = true;
					} else {
						weiboSwitch.setImageResource(R.drawable.switch_close);
						weiboBound = false;
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public void finish() {
		// Clearing the static reference before finishing keeps other code from reaching a closed
		// screen.
		instance = null;
		super.finish();
	}
}
