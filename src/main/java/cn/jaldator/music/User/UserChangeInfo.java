/*
 * Lets the signed-in user change their nickname. initViews fills the name field from the JSON in
 * the "userinfo" extra and sets the save button to call submitForm with one trimmed "nickname"
 * item. requestForm posts that form to "EditUserInfo". On success, onFormLoaded stores the same
 * trimmed name under "uname", broadcasts msg "userInfoUpdata" on action "cn.jaldator.music" and
 * closes the screen. The list hooks return null or do nothing, since this screen loads no list.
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
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen for editing the personal info: the nickname. The field is seeded from the
 * "userinfo" JSON that UserEditActivity passes as an extra, and the form is submitted to
 * "EditUserInfo".
 */
public class UserChangeInfo extends FormActivity {

	private EditText nicknameEdit;

	@Override
	public void initViews() {
		JSONObject userInfo;
		// A null or unparsable extra makes the parse throw and falls back to an empty object, so
		// optString yields "" and the field starts blank instead of crashing.
		try {
			userInfo = new JSONObject(getIntent().getStringExtra("userinfo"));
		} catch (Exception e) {
			userInfo = new JSONObject();
		}
		nicknameEdit = (EditText) thisActivity.findViewById(R.id.edit_name);
		nicknameEdit.setText(userInfo.optString("f_loginname"));

		Button saveButton = (Button) thisActivity.findViewById(R.id.btn_send);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<FormActivity.FormItem> items = new ArrayList<FormActivity.FormItem>();
				// The value is trimmed, so spaces at either end of the typed name are never sent.
				items.add(new FormItem("nickname", nicknameEdit.getText().toString().trim(), "昵称不能为空"));
				submitForm(items);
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
		// The entity holds the items passed to submitForm; storage is not read here.
		return client.post("EditUserInfo", entity);
	}

	@Override
	public JSONObject parseForm(JSONObject object) {
		return object;
	}

	/** Keeps the new name as "uname" (what posts are signed with) and tells the "me" page. */
	@Override
	public void onFormLoaded(JSONObject object) {
		// The name is read from the field again rather than from the server reply, so the stored
		// value is what the user typed, trimmed; putString takes the value first and the key
		// second.
		new UserDataStore(thisActivity).putString(nicknameEdit.getText().toString().trim(), "uname");
		Intent intent = new Intent();
		intent.setAction("cn.jaldator.music");
		// Receivers tell broadcasts on this shared action apart by the "msg" extra, so this exact
		// spelling is what they must compare against.
		intent.putExtra("msg", "userInfoUpdata");
		thisActivity.sendBroadcast(intent);
		// Finishing only after the broadcast is sent means the update is announced before the user
		// is back on the previous screen.
		thisActivity.finish();
	}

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
		return R.layout.user_info_view;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		// Only the title is shown in the top bar; its edit control is hidden.
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("修改个人资料");
		return topWidget;
	}

	@Override
	public boolean isUseAccount() {
		return true;
	}
}
