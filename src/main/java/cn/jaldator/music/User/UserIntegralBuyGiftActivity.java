/*
 * Lets the user apply to exchange one gift, whose id arrives as the "f_id" intent extra. onLoader
 * binds the views and sends CheckGiftISAccord, and the post button sends ExchangeGift. Both
 * requests go through ApiRequestTask with this activity as callback and carry the stored uid, sid,
 * code and btime. Each task's request code, 1 for the exchange and 200 for the check, comes back
 * as statusCode in onResponse, which uses it to tell the two replies apart.
 */
package cn.jaldator.music.User;

import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UserIntegralBuyGiftActivity extends BasicActivity implements ApiRequestTask.ResponseCallback {

	private EditText phoneEdit;
	private EditText nameEdit;
	private EditText addressEdit;
	private EditText remarkEdit;
	private Button postButton;
	private String giftId;
	private TextView nameView;
	private TextView prestigeView;
	private ImageView giftImage;
	private TextView fortuneView;
	private TextView pointsView;
	private TextView redFlowerView;
	private TextView cantExchangeView;
	private View canExchangeView;


	@Override
	public int getLayout() {
		return R.layout.userintegral_buygift;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget tw = new TopWidget(this);
		tw.setTitle("申请兑换");
		tw.hideEdit();
		return tw;
	}

	@Override
	public void onLoader() {
		// getStringExtra gives null when the extra is missing.
		giftId = this.getIntent().getStringExtra("f_id");
		bindViews();
		loadGiftInfo();
	}

	private void bindViews() {
		nameView = (TextView)findViewById(R.id.f_name);
		prestigeView = (TextView) findViewById(R.id.f_prestige);
		fortuneView = (TextView) findViewById(R.id.f_fortune);
		redFlowerView =  (TextView) findViewById(R.id.p_prestige);
		pointsView =(TextView) findViewById(R.id.p_fortune);
		giftImage = (ImageView) findViewById(R.id.f_picurl);
		nameEdit = (EditText) findViewById(R.id.edit_name);
		phoneEdit = (EditText) findViewById(R.id.edit_phone);
		addressEdit = (EditText) findViewById(R.id.edit_address);
		remarkEdit = (EditText) findViewById(R.id.edit_descri);
		canExchangeView = findViewById(R.id.canexchange);
		cantExchangeView = (TextView) findViewById(R.id.cantexchange);
		postButton = (Button) findViewById(R.id.post);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitExchange();
			}
		});
	}

	/**
	 * Builds a multipart form from the gift id, the user id and the four contact fields as UTF-8
	 * text, and sends it with request code 1. If an encoding exception is thrown, the request
	 * still goes out with only the parts added before it.
	 */
	private void submitExchange() {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore dataStore = MusicApplication.getInstance().getPrefStore(thisActivity);
		try {
			entity.addPart("gid", new StringBody(giftId));

			String uid = dataStore.getString("uid");
			entity.addPart("userid", new StringBody(uid));

			entity.addPart("aName", new StringBody(nameEdit.getText().toString(), Charset.forName("UTF-8")));
			entity.addPart("aPhone", new StringBody(phoneEdit.getText().toString(), Charset.forName("UTF-8")));
			entity.addPart("aAdd", new StringBody(addressEdit.getText().toString(), Charset.forName("UTF-8")));
			entity.addPart("aMark", new StringBody(remarkEdit.getText().toString(), Charset.forName("UTF-8")));

			// 效验
			entity.addPart("sid", new StringBody(dataStore.getString("sid"), Charset.forName("UTF-8")));
			entity.addPart("code", new StringBody(dataStore.getString("code"), Charset.forName("UTF-8")));
			entity.addPart("btime", new StringBody(dataStore.getString("btime"), Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		ApiRequestTask task = new ApiRequestTask(this, "ExchangeGift", entity, 1);
		task.setDialogMode(1);
		task.setCallback(this);
		task.execute();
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

	private void loadGiftInfo() {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore dataStore = MusicApplication.getInstance().getPrefStore(thisActivity);
		try {
			// Prefixing "" turns a null giftId into the text "null" instead of passing null.
			entity.addPart("gid", new StringBody("" + giftId));
			String uid = dataStore.getString("uid");
			entity.addPart("userid", new StringBody(uid));

			entity.addPart("sid", new StringBody(dataStore.getString("sid"), Charset.forName("UTF-8")));
			entity.addPart("code", new StringBody(dataStore.getString("code"), Charset.forName("UTF-8")));
			entity.addPart("btime", new StringBody(dataStore.getString("btime"), Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException ex) {
			// do nothing
		}
		// Request code 200 routes the reply to the eligibility branch of onResponse.
		ApiRequestTask task = new ApiRequestTask(this, "CheckGiftISAccord", entity, 200);
		task.setDialogMode(1);
		task.setCallback(this);
		task.execute();
	}

	@Override
	public void onResponse(JSONObject response, int statusCode) {
		// A missing "error" field reads as 0.
		int error = response.optInt("error");
		switch (statusCode) {
		case 1:
			// Error 1 uses the plain toast; any other value uses the three-argument form with
			// true.
			if (error == 1) {
				AppUtils.showToast(thisActivity, response.optString("msg"));
			} else {
				AppUtils.showToast(thisActivity, response.optString("msg"), true);
			}

			break;
		case 200:
			// Error 1 means the check failed: the server's message replaces the form, and the gift
			// and profile are shown without prefilling contact fields. Otherwise the returned
			// contact details are prefilled.
			if (error == 1) {
				cantExchangeView.setVisibility(View.VISIBLE);
				cantExchangeView.setText(response.optString("msg", ""));
				canExchangeView.setVisibility(View.GONE);
				showGiftInfo(response.optJSONObject("gift"), null, response.optJSONObject("profile"));
			} else {
				showGiftInfo(response.optJSONObject("gift"), response.optJSONObject("contact"), response.optJSONObject("profile"));
			}
			break;

		default:
			break;
		}

	}

	/**
	 * gift and profile must be non-null, because their fields are read without checks; contact may
	 * be null. The profile's own totals are wrapped in font tags so that Html.fromHtml colors just
	 * the numbers.
	 */
	private void showGiftInfo(JSONObject gift, JSONObject contact, JSONObject profile) {
		nameView.setText(gift.optString("f_name"));
		prestigeView.setText(gift.optString("f_prestige") + "朵");
		fortuneView.setText(gift.optString("f_fortune")+"分");
		redFlowerView.setText(Html.fromHtml("小红花："+"<font color='#f26685'>"+profile.optString("f_prestige")+"</font>朵"));
		pointsView.setText(Html.fromHtml("我的积分："+"<font color='#f26685'>"+profile.optString("f_fortune")+"</font>分"));
		AppUtils.loadImage(gift.optString("f_picurl"), giftImage,null,0);

		if (contact != null) {
			nameEdit.setText(contact.optString("f_name"));
			phoneEdit.setText(contact.optString("f_phone"));
			addressEdit.setText(contact.optString("f_address"));
			// With contact details prefilled, the soft keyboard stays hidden on entry.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

	}

}
