/*
 * Shows one gift's details, fetched by its id. For a logged-in user the buy button opens
 * UserIntegralBuyGiftActivity; otherwise it opens the login screen. onLoader reads the id extra,
 * binds the views, sets up the button and sends the GetGiftById request with code 200. onResponse
 * passes the info object to showGift, which fills the views.
 */
package cn.jaldator.music.User;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UserIntegralGiftDetailActivity extends BasicActivity implements ApiRequestTask.ResponseCallback {
	
	/**
	 * Set from the id extra, which the gift list sends. It is null when the extra is missing.
	 */
	private String giftId;
	private TextView buyButton;
	private TextView nameText;
	private TextView prestigeText;
	private TextView integralText;
	private TextView storageText;
	private TextView descriptionText;
	private ImageView giftImage;

	private void requestGiftDetail() {
		// Without an id, no request is sent and only a toast is shown.
		if (this.giftId == null) {
			AppUtils.showToast(thisActivity, "\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
		}
		else {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				entity.addPart("id", new StringBody(this.giftId));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			ApiRequestTask task =  new ApiRequestTask(this, "GetGiftById", entity, 200);
			task.setDialogMode(1);
			task.setCallback(this);
			task.execute();
		}
	}

	@Override
	public int getLayout() {
		return R.layout.user_integral_giftdetail;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this);
		topWidget.setTitle("\u793c\u54c1\u8be6\u60c5");
		topWidget.hideEdit();
		return topWidget;
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onResponse(JSONObject json, int request) {

		int result = json.optInt("error");
		// Only error 1 is reported. Otherwise, code 200 with error 0 shows the gift, and any other
		// error value is ignored.
		if(result == 1)
		{
			AppUtils.showToast(thisActivity, json.optString("msg"));
		}
		else {
			switch (request) {
			case 200:
			{
				if(result == 0)
				{
					showGift(json.optJSONObject("info"));
				}
				break;
			}
			}
		}
	}

	private void showGift(JSONObject info) {
		// A reply without info leaves the views as laid out.
		if (info != null) {
			integralText.setText(info.optString("f_fortune"));
			nameText.setText(info.optString("f_name"));
			prestigeText.setText(info.optString("f_prestige"));
			AppUtils.loadImage(info.optString("f_picurl"), giftImage, null, 0);
			
			// These formatted texts replace the plain values set just above for integralText and
			// prestigeText.
			integralText.setText(Html.fromHtml("\u6240\u9700\u79ef\u5206\uff1a<font color='#f26685'>"+ info.optString("f_fortune") +"</font>\u5206"));
			storageText.setText(Html.fromHtml("\u5269\u4f59\u6570\u91cf\uff1a<font color='#f26685'>"+ info.optString("f_storage") +"</font>\u4e2a"));
			prestigeText.setText(Html.fromHtml("\u6263\u9664\u5c0f\u7ea2\u82b1\uff1a<font color='#f26685'>"+ info.optString("f_prestige") +"</font>\u6735"));
			// The description is rendered as HTML.
			descriptionText.setText(Html.fromHtml(info.optString("f_description")));
		}
	}

	@Override
	public void onLoader() {
		// thisActivity must be set before the toasts and the click listener use it.
		thisActivity = this;
		Intent intent = getIntent();
		this.giftId = intent.getStringExtra("id");
		
		// Views are bound before the listener is set and before the request, whose reply writes
		// into them.
		bindViews();
		
		buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AppUtils.isLoggedIn(thisActivity)) {
					Intent it = new Intent (UserIntegralGiftDetailActivity.this, UserIntegralBuyGiftActivity.class);
						// The buy screen receives the id under the key f_id, not id.
						it.putExtra("f_id", giftId);
						
						startActivity(it);
				}
				else {
					Intent intent = new Intent(thisActivity, UserLoginActivity.class);
					startActivity(intent);	
				}
			}
		});
		
		requestGiftDetail();
		
	}
	
	private void bindViews() {
		buyButton = (TextView) findViewById(R.id.btn_buy);
		nameText = (TextView) findViewById(R.id.f_name);
		prestigeText = (TextView) findViewById(R.id.f_prestige);
		integralText = (TextView) findViewById(R.id.f_fortune);
		giftImage = (ImageView) findViewById(R.id.f_picurl);
		
		storageText = (TextView) findViewById(R.id.f_storage);
		descriptionText = (TextView) findViewById(R.id.f_description);
	}

}
