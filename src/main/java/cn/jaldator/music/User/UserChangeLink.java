/*
 * Edits the user's contact name, address, phone and QQ, built on the FormActivity base. initViews
 * fills the fields from the "contact" JSON kept in UserDataStore. On save it passes the field
 * values to submitForm, each with its own message for the empty case. requestForm posts the entity
 * to EditContact, parseForm passes the reply on unchanged, and onFormLoaded broadcasts an update
 * and closes the screen. The list hooks are left empty.
 */
package cn.jaldator.music.User;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.FormActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChangeLink extends FormActivity {


	private EditText nameEdit;
	private EditText addressEdit;
	private EditText phoneEdit;
	private EditText qqEdit;
	private JSONObject contactInfo;

	@Override
	public void initViews() {

		UserDataStore store = new UserDataStore(thisActivity);
		contactInfo = store.getJsonObject("contact");
		// With no stored contact, an empty object keeps the lookups below working and leaves every
		// field blank.
		if (contactInfo == null) contactInfo = new JSONObject();
		nameEdit=(EditText) thisActivity.findViewById(R.id.edit_name);
		addressEdit=(EditText) thisActivity.findViewById(R.id.edit_address);
		phoneEdit=(EditText) thisActivity.findViewById(R.id.edit_phone);
		qqEdit=(EditText) thisActivity.findViewById(R.id.edit_qq);

		String name=contactInfo.optString("f_name");
		String address=contactInfo.optString("f_address");
		String phone=contactInfo.optString("f_phone");
		String qq=contactInfo.optString("f_qq");



		// optString gives an empty string for a missing key, so absent values set the field to
		// empty text.
		if (name!=null) {
			nameEdit.setText(name);
		}
		if (address!=null) {
			addressEdit.setText(address);
		}
		if (phone!=null) {
			phoneEdit.setText(phone);
		}
		if (qq!=null) {
			qqEdit.setText(qq);
		}

		Button saveButton=(Button) thisActivity.findViewById(R.id.btn_send);

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no network the click is ignored silently and no form is sent.
				if (AppUtils.isNetworkAvailable(thisActivity) == true) {
					// The first argument of each item is the request key and the third is the text
					// shown when the value is empty.
					List<FormActivity.FormItem> items = new ArrayList<FormActivity.FormItem>();
					items.add(new FormItem("name", nameEdit.getText().toString(), "姓名不能为空"));
					items.add(new FormItem("address", addressEdit.getText().toString(), "地址不能为空"));
					items.add(new FormItem("phone", phoneEdit.getText().toString(), "电话号码不能为空"));
					items.add(new FormItem("qq", qqEdit.getText().toString(), "QQ不能为空"));
					submitForm(items);

				}
			}
		});

	}
	@Override
	public boolean needsRefresh() {
		return false;
	}

	@Override
	public JSONObject requestForm(ApiClient client, MultipartEntity entity,
			UserDataStore storage) throws ClientProtocolException,
			JSONException, IOException {

		// The request goes to EditContact. Exceptions are passed up to the FormActivity caller.
		return client.post("EditContact", entity);
	}

	@Override
	public JSONObject parseForm(JSONObject object) {
		return object;
	}

	/**
	 * Sends the same "userInfoUpdata" broadcast as the baby info screen, then closes.
	 */
	@Override
	public void onFormLoaded(JSONObject object) {
		Intent intent=new Intent();
		intent.setAction("cn.jaldator.music");
		intent.putExtra("msg", "userInfoUpdata");
		thisActivity.sendBroadcast(intent);
		thisActivity.finish();
	}

	/**
	 * This screen loads no list, so the list hooks return null or do nothing.
	 */
	@Override
	public JSONObject requestList(ApiClient client, MultipartEntity entity,
			UserDataStore storage) throws ClientProtocolException,
			JSONException, IOException {
		return null;
	}

	@Override
	public JSONObject parseList(JSONObject object) {
		return null;
	}

	@Override
	public void onListLoaded(JSONObject object) {

	}


	@Override
	public int getLayout() {
		return R.layout.user_link_view;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget=new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("修改联系方式");
		return topWidget;
	}
	@Override
	public boolean isUseAccount() {

		return true;
	}

}
