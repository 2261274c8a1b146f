/*
 * Shows a grid of eight share buttons over a full-screen window and sends a web link with title,
 * description and thumbnail through the Umeng share SDK, the clipboard or an SMS composer.
 * onCreate reads the link, text, image and optional platform list from the launching intent's
 * extras into fields. initButtons then binds the eight views, and setupButtons labels them and
 * attaches click handlers that call the per-target share methods. Every SDK share runs through the
 * static instance activity and the shared shareListener, which shows a toast on success or error.
 * onActivityResult hands results back to the SDK so those callbacks can fire, and any touch not
 * taken by a button closes the screen.
 */
package cn.jaldator.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jaldator.customview.IconTextView;
import cn.jaldator.framework.library.utils.AppUtils;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Expects the extras url, content, title, imageurl or imageid, and platform; each is read once in
 * onCreate and then shared by all the click handlers.
 */
public class ShareIBActivity extends Activity {
	private String url;
	private String title;
	private String content;
	private int imageId;
	private String imageUrl;
	/**
	 * Holds the platform extra split on semicolons; it stays null when that extra is absent or
	 * empty, and null selects the fixed default layout.
	 */
	private String[] platforms;

	/**
	 * Holds the eight button views in layout order; in the platform-driven layout, setupButtons
	 * treats a button whose text is null or empty as a free slot.
	 */
	private IconTextView[] buttons;
	private UMImage shareImage;
	private UMShareListener shareListener;

	/**
	 * Holds the most recently created activity and is passed to every ShareAction; because it is
	 * static, it is reachable from anywhere in the process.
	 */
	public static ShareIBActivity instance;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results coming back from the target apps to the SDK, which then invokes
		// shareListener for the pending share.
		com.umeng.socialize.UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// Registers this activity as instance again, because another ShareIBActivity created in
		// the meantime may have replaced it.
		instance = this;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_share);
		AppUtils.applyTheme(this, 0);
		instance = this;
		// getExtras returns null when the intent carries no extras, so the launcher must supply at
		// least one extra before this activity starts.
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url", null);
		content = bundle.getString("content");
		imageUrl = bundle.getString("imageurl", null);
		title = bundle.getString("title", null);
		// The resource id only matters when no image URL was given; without an imageid extra, the
		// launcher icon is used.
		if (imageUrl == null) {
			imageId = bundle.getInt("imageid", R.drawable.ic_launcher);
		}
		String platformString = bundle.getString("platform", null);
		if (platformString != null && platformString.length() > 0) {
			platforms = platformString.split(";");
		}
		// The window fills the screen, so touches outside the buttons reach onTouchEvent.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		initButtons();
		setupButtons();
		// No other code here sets a result, so the caller receives RESULT_CANCELED whatever
		// happens to the share.
		this.setResult(RESULT_CANCELED);
		// This listener is built after setupButtons, but the handlers only read shareListener when
		// clicked, and by then onCreate has returned.
		shareListener = new UMShareListener() {

			@Override
			public void onStart(SHARE_MEDIA arg0) {

			}

			@Override
			public void onResult(SHARE_MEDIA arg0) {
				Toast.makeText(ShareIBActivity.this, "分享成功.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(SHARE_MEDIA arg0, Throwable t) {
				Toast.makeText(ShareIBActivity.this, "分享失败" + t.getMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(SHARE_MEDIA arg0) {

			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points here, so destroying an older
		// instance does not drop a newer one.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Android calls this only for touches that no view consumed, that is, taps outside the
	 * buttons; returning true marks the event handled after closing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return true;
	}

	private void initButtons() {
		// Fixed at eight; the loops in setupButtons and the default layout assume exactly this
		// many views.
		buttons = new IconTextView[8];
		buttons[0] = (IconTextView) findViewById(R.id.share_itv1);
		buttons[1] = (IconTextView) findViewById(R.id.share_itv2);
		buttons[2] = (IconTextView) findViewById(R.id.share_itv3);
		buttons[3] = (IconTextView) findViewById(R.id.share_itv4);
		buttons[4] = (IconTextView) findViewById(R.id.share_itv5);
		buttons[5] = (IconTextView) findViewById(R.id.share_itv6);
		buttons[6] = (IconTextView) findViewById(R.id.share_itv7);
		buttons[7] = (IconTextView) findViewById(R.id.share_itv8);
	}

	/**
	 * Builds the shared thumbnail, sets the label layout on every button, then fills the buttons
	 * from either the fixed layout or the platforms array.
	 */
	private void setupButtons() {
		if (imageUrl == null) {
			shareImage = new UMImage(this, imageId);
		} else {
			shareImage = new UMImage(this, imageUrl);
		}
		// setMargins takes pixels, so the 20 gap above each label varies in size with screen
		// density.
		for (int i = 0; i < 8; i++) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 20, 0, 0);
			buttons[i].getTextView().setLayoutParams(layoutParams);
		}
		// In the default layout each of the eight slots has a fixed target: five SDK shares, then
		// copy, SMS and cancel.
		if (platforms == null || platforms.length <= 0) {
			buttons[0].setLabel("微信好友", 13, 0xFF514343);
			buttons[1].setLabel("朋友圈", 13, 0xFF514343);
			buttons[2].setLabel("QQ空间", 13, 0xFF514343);
			buttons[3].setLabel("QQ", 13, 0xFF514343);
			buttons[4].setLabel("新浪微博", 13, 0xFF514343);
			buttons[5].setLabel("复制链接", 13, 0xFF514343);
			buttons[6].setLabel("短信", 13, 0xFF514343);
			buttons[7].setLabel("取消", 13, 0xFF514343);

			buttons[0].setImageResource(R.drawable.draw_wx);
			buttons[1].setImageResource(R.drawable.draw_wxcircle);
			buttons[2].setImageResource(R.drawable.draw_qqzone);
			buttons[3].setImageResource(R.drawable.draw_qq);
			buttons[4].setImageResource(R.drawable.draw_wb);

			buttons[5].setImageResource(R.drawable.share_copy);
			buttons[6].setImageResource(R.drawable.share_sms);
			buttons[7].setImageResource(R.drawable.share_cancle);
			buttons[0].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Records a friend share before sending it; the timeline button stores true
					// under the same key instead.
					MusicApplication.getInstance().getPrefStore(ShareIBActivity.this).putBoolean("issharecircle", false);
					shareWeixin(url, title, content, shareImage);
				}
			});
			buttons[1].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MusicApplication.getInstance().getPrefStore(ShareIBActivity.this).putBoolean("issharecircle", true);
					shareWeixinCircle(url, title, content, shareImage);
				}
			});
			buttons[2].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareQzone(url, title, content, shareImage);
				}
			});
			buttons[3].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareQq(url, title, content, shareImage);
				}
			});
			buttons[4].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareSina(url, title, content, shareImage);
				}
			});
			buttons[5].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					copyLink(content, url);
				}
			});
			buttons[6].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareSms(url, title, content, shareImage);
				}
			});

			buttons[7].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShareIBActivity.this.finish();
				}
			});
		} else {
			// each requested platform takes the first button that has no label yet
			for (int i = 0; i < platforms.length; i++) {
				// Names that match no branch are ignored, and a repeated name fills one more free
				// button. When all eight buttons are taken, the inner loop finds none and the
				// entry gets no button.
				if (platforms[i].equals("WXSESSION")) {
					for (int j = 0; j < buttons.length; j++) {
						if (buttons[j].getText() == null || buttons[j].getText().length() == 0) {
							buttons[j].setLabel("微信好友", 13, 0xFF514343);
							buttons[j].setImageResource(R.drawable.draw_wx);
							buttons[j].setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									MusicApplication.getInstance().getPrefStore(ShareIBActivity.this).putBoolean("issharecircle", false);
									shareWeixin(url, title, content, shareImage);
								}
							});
							break;
						}
					}
				}
				if (platforms[i].equals("WXTIMELINE")) {
					for (int j = 0; j < buttons.length; j++) {
						if (buttons[j].getText() == null || buttons[j].getText().length() == 0) {
							buttons[j].setLabel("朋友圈", 13, 0xFF514343);
							buttons[j].setImageResource(R.drawable.draw_wxcircle);
							buttons[j].setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									MusicApplication.getInstance().getPrefStore(ShareIBActivity.this).putBoolean("issharecircle", true);
									shareWeixinCircle(url, title, content, shareImage);
								}
							});
							break;
						}
					}
				}
				if (platforms[i].equals("QZONE")) {
					for (int j = 0; j < buttons.length; j++) {
						if (buttons[j].getText() == null || buttons[j].getText().length() == 0) {
							buttons[j].setLabel("Q空间", 13, 0xFF514343);
							buttons[j].setImageResource(R.drawable.draw_qqzone);
							buttons[j].setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									shareQzone(url, title, content, shareImage);
								}
							});
							break;
						}
					}
				}
				if (platforms[i].equals("QQ")) {
					for (int j = 0; j < buttons.length; j++) {
						if (buttons[j].getText() == null || buttons[j].getText().length() == 0) {
							buttons[j].setLabel("QQ", 13, 0xFF514343);
							buttons[j].setImageResource(R.drawable.draw_qq);
							buttons[j].setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									shareQq(url, title, content, shareImage);
								}
							});
							break;
						}
					}
				}
				if (platforms[i].equals("SINA")) {
					for (int j = 0; j < buttons.length; j++) {
						if (buttons[j].getText() == null || buttons[j].getText().length() == 0) {
							buttons[j].setLabel("新浪微博", 13, 0xFF514343);
							buttons[j].setImageResource(R.drawable.draw_wb);
							buttons[j].setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									shareSina(url, title, content, shareImage);
								}
							});
							break;
						}
					}
				}
			}
			// The copy, SMS and cancel entries then take the next free buttons in that order. For
			// example, platform "QQ;SINA" gives button 0 QQ, 1 SINA, 2 copy, 3 SMS and 4 cancel,
			// and leaves buttons 5 to 7 unlabeled. With seven or more platform entries, some or
			// all of these three get no slot.
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].getText() == null || buttons[i].getText().length() == 0) {
					buttons[i].setLabel("复制链接", 13, 0xFF514343);
					buttons[i].setImageResource(R.drawable.share_copy);
					buttons[i].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							copyLink(content, url);
						}
					});
					break;
				}
			}
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].getText() == null || buttons[i].getText().length() == 0) {
					buttons[i].setLabel("短信", 13, 0xFF514343);
					buttons[i].setImageResource(R.drawable.share_sms);
					buttons[i].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							shareSms(url, title, content, shareImage);
						}
					});
					break;
				}
			}
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].getText() == null || buttons[i].getText().length() == 0) {
					buttons[i].setLabel("取消", 13, 0xFF514343);
					buttons[i].setImageResource(R.drawable.share_cancle);
					buttons[i].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ShareIBActivity.this.finish();
						}
					});
					break;
				}
			}
		}
	}

	/**
	 * Uses the content as the title when no title was given. For example, title null and content
	 * "Song A" make both the title and the description "Song A". The three other SDK methods and
	 * shareSina repeat this pattern and differ only in the SHARE_MEDIA value.
	 */
	private void shareWeixin(String iurl, String ititle, String icontent, UMImage image) {
		String title = ititle;
		if (ititle == null) {
			title = icontent;
		}
		UMWeb umWeb = new UMWeb(iurl);
		umWeb.setTitle(title);
		umWeb.setThumb(image);
		umWeb.setDescription(icontent);
		// Shares through the static instance rather than this; the outcome arrives later through
		// shareListener once the target app returns.
		new ShareAction(instance).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(umWeb).setCallback(shareListener).share();
	}

	private void shareWeixinCircle(String iurl, String ititle, String icontent, UMImage image) {
		String title = ititle;
		if (ititle == null) {
			title = icontent;
		}
		UMWeb umWeb = new UMWeb(iurl);
		umWeb.setTitle(title);
		umWeb.setThumb(image);
		umWeb.setDescription(icontent);
		new ShareAction(instance).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(umWeb).setCallback(shareListener).share();
	}

	private void shareQq(String iurl, String ititle, String icontent, UMImage image) {
		String title = ititle;
		if (ititle == null) {
			title = icontent;
		}
		UMWeb umWeb = new UMWeb(iurl);
		umWeb.setTitle(title);
		umWeb.setThumb(image);
		umWeb.setDescription(icontent);
		new ShareAction(instance).setPlatform(SHARE_MEDIA.QQ).withMedia(umWeb).setCallback(shareListener).share();
	}

	private void shareQzone(String iurl, String ititle, String icontent, UMImage image) {
		String title = ititle;
		if (ititle == null) {
			title = icontent;
		}
		UMWeb umWeb = new UMWeb(iurl);
		umWeb.setTitle(title);
		umWeb.setThumb(image);
		umWeb.setDescription(icontent);
		new ShareAction(instance).setPlatform(SHARE_MEDIA.QZONE).withMedia(umWeb).setCallback(shareListener).share();
	}

	private void copyLink(String text, String link) {
		// HONEYCOMB is API 11, so this branch runs on API 12 and up and stores two clip items: the
		// content text and the link as a URI. Older devices get only the link, as plain text,
		// through the legacy manager.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Label", text);
			clip.addItem(new ClipData.Item(Uri.parse(link)));
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager cbm = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cbm.setText(link);
		}
		AppUtils.showToast(this, "已复制到粘贴板");
	}

	private void shareSina(String iurl, String ititle, String icontent, UMImage image) {
		String title = ititle;
		if (ititle == null) {
			title = icontent;
		}
		UMWeb umWeb = new UMWeb(iurl);
		umWeb.setTitle(title);
		umWeb.setThumb(image);
		umWeb.setDescription(icontent);
		new ShareAction(instance).setPlatform(SHARE_MEDIA.SINA).withMedia(umWeb).setCallback(shareListener).share();
	}

	/**
	 * Opens an SMS composer with no recipient set. The body is the title, or the content when the
	 * title is null, followed by a newline and the link; for example, "Song A\n" plus the url.
	 */
	private void shareSms(String iurl, String ititle, String icontent, UMImage image) {
		String title = ititle;
		if (ititle == null) {
			title = icontent;
		}
		// The smsto scheme with an empty address lets the user choose the recipient in the
		// messaging app.
		Uri smsUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
		intent.putExtra("sms_body", title + "\n" + iurl);
		startActivity(intent);
	}

}
