/*
 * Shows a form, built in code, for applying for the gift box or updating an earlier application,
 * and posts it to the server. onCreate sends users who are not logged in to the login screen;
 * otherwise it builds the fields and, for an update, fills them from the extras. onResume settles
 * which province and city ids to use and shows their names from the territory database. submit
 * checks the fields in order and, when all pass and the network is up, starts ApplyTask, which
 * sends a multipart request to "iBoxApply" and finishes the screen when the server reports error
 * 0.
 */
package cn.jaldator.music.Ibox;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.data.TerritoryDbHelper;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.ActCity.ActCityActivity;
import cn.jaldator.music.User.UserLoginActivity;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * 孕育礼盒申请表：姓名、手机、所在省市（用户设置的城市，em_territory 的 id）、详细地址，以及一张照片和它的类型。
 * UPDATEINFO 为 "INFO" 时是修改已有的申请（GiftActivity 传来 NAME、TEL、province、city、ADD、picSubType）。
 * 未登录时先去登录（GETIBOX="IBOX"，登录后回到这里）。照片传完后广播 "uploadpackage"，GiftActivity 刷新"我的申请"。
 */
public class GetIboxActivity extends Activity {

	/**
	 * Request code that lets onActivityResult recognise the photo picker's answer.
	 */
	private static final int PICK_PHOTO = 1;

	/** 照片类型：孕肚照、B超单 */
	private static final String[] PIC_TYPES = { "孕肚照", "B超单" };

	private Activity activity;

	public EditText nameEdit, telEdit, addressEdit;

	public TextView cityText;

	public RadioGroup picTypeGroup;

	public TextView picText;

	/**
	 * province and city hold territory ids as strings; an empty province means no place is chosen,
	 * and submit refuses it. picPath stays null until a photo is picked.
	 */
	private String province = "", city = "", picPath;

	private boolean isUpdate;

	/** 打开时用户设置的省份、城市 */
	private int storedProvince, storedCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// The screen closes before any view is built, so cityText stays null; onResume checks for
		// that before touching the form.
		if (!AppUtils.isLoggedIn(this)) {
			Intent login = new Intent(this, UserLoginActivity.class);
			login.putExtra("GETIBOX", "IBOX");
			startActivity(login);
			finish();
			return;
		}
		Intent intent = getIntent();
		isUpdate = "INFO".equals(intent.getStringExtra("UPDATEINFO"));
		// A snapshot of the stored place taken when the screen opens, which onResume compares
		// against to see whether the user changed the city since then.
		storedProvince = new UserDataStore(this).getInt("province");
		storedCity = new UserDataStore(this).getInt("city");

		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		Button back = new Button(this);
		back.setText("返回");
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		form.addView(back);
		TextView title = new TextView(this);
		title.setText(isUpdate ? "修改申请信息" : "申请孕育礼盒");
		form.addView(title);

		nameEdit = field(form, "姓名");
		telEdit = field(form, "手机号码");
		telEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		cityText = new TextView(this);
		cityText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cityIntent = new Intent(activity, ActCityActivity.class);
				cityIntent.putExtra("back", true);
				startActivity(cityIntent);
			}
		});
		form.addView(cityText);
		addressEdit = field(form, "详细地址");

		picTypeGroup = new RadioGroup(this);
		picTypeGroup.setOrientation(RadioGroup.HORIZONTAL);
		for (int i = 0; i < PIC_TYPES.length; i++) {
			RadioButton type = new RadioButton(this);
			// The radio ids are 1 and 2, the same numbers that are sent as "imgtype"; check(1)
			// makes the belly photo the default.
			type.setId(i + 1);
			type.setText(PIC_TYPES[i]);
			picTypeGroup.addView(type);
		}
		picTypeGroup.check(1);
		form.addView(picTypeGroup);
		picText = new TextView(this);
		picText.setText("选择照片");
		picText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_PICK);
				pick.setType("image/*");
				startActivityForResult(pick, PICK_PHOTO);
			}
		});
		form.addView(picText);

		Button submit = new Button(this);
		submit.setText("提交申请");
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		form.addView(submit);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		setContentView(scroll);

		if (isUpdate) {
			nameEdit.setText(intent.getStringExtra("NAME"));
			telEdit.setText(intent.getStringExtra("TEL"));
			addressEdit.setText(intent.getStringExtra("ADD"));
			province = intent.getStringExtra("province");
			city = intent.getStringExtra("city");
			String picSubType = intent.getStringExtra("picSubType");
			// Only "2" switches to the ultrasound sheet; any other or missing value keeps type 1.
			if ("2".equals(picSubType)) {
				picTypeGroup.check(2);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cityText == null) {
			return;
		}
		// 新申请用用户设置的城市；修改时用原来的，切换过城市后用新设的
		UserDataStore store = new UserDataStore(this);
		// A new application always takes the stored place. An update keeps the place from the
		// extras until the stored place differs from the snapshot; for example, if the user opens
		// the city screen from here and saves a new city, the new ids replace the ones from the
		// extras.
		if (!isUpdate || store.getInt("province") != storedProvince || store.getInt("city") != storedCity) {
			// A stored 0 becomes an empty string, which the display and submit both treat as not
			// chosen.
			province = store.getInt("province") == 0 ? "" : String.valueOf(store.getInt("province"));
			city = store.getInt("city") == 0 ? "" : String.valueOf(store.getInt("city"));
		}
		cityText.setText(province.length() == 0 ? "所在城市：请选择" : "所在城市：" + territoryName(province) + " " + territoryName(city));
	}

	private EditText field(LinearLayout form, String hint) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		form.addView(edit);
		return edit;
	}

	/** em_territory 中 id 的名称，查不到时为 id 本身 */
	private String territoryName(String id) {
		// Opens a fresh helper and database for each lookup and closes the database afterwards;
		// onResume calls it once for the province and once for the city.
		try {
			TerritoryDbHelper dbHelper = new TerritoryDbHelper(activity);
			dbHelper.ensureDatabase();
			SQLiteDatabase database = dbHelper.openDatabase();
			Cursor cursor = database.rawQuery("select f_id,f_description from em_territory where f_id = ?", new String[] { id });
			// When no row has that id, or when any step throws, the id itself is shown instead of
			// a name.
			String name = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("f_description")) : id;
			cursor.close();
			database.close();
			return name;
		} catch (Throwable e) {
			e.printStackTrace();
			return id;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, a cancelled picker and an answer without a uri.
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// When no file path can be found for the uri, picPath becomes null again and the label
			// goes back to the prompt, so a new application stays blocked.
			picPath = AppUtils.getFilePath(activity, data.getData());
			picText.setText(picPath == null ? "选择照片" : "已选照片：" + new File(picPath).getName());
		}
	}

	private void submit() {
		String name = nameEdit.getText().toString().trim();
		String tel = telEdit.getText().toString().trim();
		String address = addressEdit.getText().toString().trim();
		// The checks run in order and only the first failure is shown.
		if (name.length() == 0) {
			AppUtils.showToast(activity, "请填写姓名");
		} else if (!tel.matches("1\\d{10}")) {
			AppUtils.showToast(activity, "请填写正确的手机号码");
		} else if (province.length() == 0) {
			AppUtils.showToast(activity, "请选择所在城市");
		} else if (address.length() == 0) {
			AppUtils.showToast(activity, "请填写详细地址");
		} else if (!isUpdate && picPath == null) {
			AppUtils.showToast(activity, "请选择照片");
		} else if (!AppUtils.isNetworkAvailable(activity)) {
			AppUtils.showToast(activity, "亲，网络中断啦！");
		} else {
			// The order name, phone, address must match values[0], values[1] and values[2] in
			// doInBackground.
			new ApplyTask().execute(name, tel, address);
		}
	}

	private class ApplyTask extends AsyncTask<String, Void, JSONObject> {
		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected JSONObject doInBackground(String... values) {
			UserDataStore store = new UserDataStore(activity);
			Charset utf8 = Charset.forName("UTF-8");
			// Passing UTF-8 here and to every StringBody keeps the Chinese text of the form
			// readable in the request.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, utf8);
			try {
				// Along with the session values from the store, the stored due date is sent as
				// "yuchanqi".
				entity.addPart("userid", new StringBody(store.getString("uid"), utf8));
				entity.addPart("sid", new StringBody(store.getString("sid"), utf8));
				entity.addPart("code", new StringBody(store.getString("code"), utf8));
				entity.addPart("btime", new StringBody(store.getString("btime"), utf8));
				entity.addPart("name", new StringBody(values[0], utf8));
				entity.addPart("phone", new StringBody(values[1], utf8));
				entity.addPart("province", new StringBody(province, utf8));
				entity.addPart("city", new StringBody(city, utf8));
				entity.addPart("address", new StringBody(values[2], utf8));
				entity.addPart("yuchanqi", new StringBody(store.getString("bithdayText"), utf8));
				// Sends the checked radio id, 1 or 2, as the photo type.
				entity.addPart("imgtype", new StringBody(String.valueOf(picTypeGroup.getCheckedRadioButtonId()), utf8));
				// The file part is added only when a photo was picked, which for an update may not
				// be the case.
				if (picPath != null) {
					entity.addPart("pic", new FileBody(new File(picPath)));
				}
				return new ApiClient(activity).post("iBoxApply", entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			if (result == null) {
				AppUtils.showToast(activity, "亲，网络中断啦！");
				return;
			}
			// The server's message is shown whatever the result.
			AppUtils.showToast(activity, result.optString("msg"));
			// On error 0 the screen closes; the broadcast goes out only when a photo was uploaded.
			// On any other error the form stays open with what was typed.
			if (result.optInt("error") == 0) {
				if (picPath != null) {
					Intent intent = new Intent("cn.jaldator.music");
					intent.putExtra("msg", "uploadpackage");
					sendBroadcast(intent);
				}
				finish();
			}
		}
	}
}
