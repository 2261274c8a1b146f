/*
 * Shows a paged list of check-up reminders fetched from the remote "music" API, and lets the user
 * add, edit or delete them through an in-page form. onLoader reads the stored date, wires the
 * views and sends the first list request. Every request goes through ApiRequestTask with this
 * activity as callback, and onResponse decides what to do from the requestType field set before
 * the call: 0 reload, 1 next page, 2 delete, 3 edit, 4 add. The form's type, date and time fields
 * share one picker panel of three WheelViews, and pickerMode says which picker currently owns
 * them. Adding or editing can take two rounds: the server may answer with an SMS code request,
 * after which the code field must be filled and the form sent again.
 */
package cn.jaldator.music.More;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.Wheel.ArrayWheelAdapter;
import cn.jaldator.framework.library.widget.Wheel.OnWheelChangedListener;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

import java.nio.charset.Charset;
import java.util.Calendar;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐分区 - 更多Tab - 孕检提醒
 * 
 * @ClassName: MoreAddYJ
 * 
 */
public class MoreAddYJ extends BasicActivity implements ApiRequestTask.ResponseCallback,
		XListView.IXListViewListener {
	private XListView listView;
	private TextView titleText;
	private InputMethodManager inputMethodManager;
	/**
	 * Passed to every ApiRequestTask through setResultMode.
	 */
	private int resultMode = 100;
	/**
	 * Starting position of the type wheel; nothing here assigns it, so it stays 0 and the type
	 * wheel opens on the first entry.
	 */
	private int typeIndex;

	/**
	 * Position in types of the chosen check-up; submitRemind sends it as yid after adding 5, so
	 * position 0 goes out as 5.
	 */
	private int typeValue;
	// The check-up types, in the order of the type wheel; an edited row's title is one of them.
	private final String[] types = { "建档（孕45天）", "第一次产检（孕12周）", "第二次产检（孕16周）",
			"第三次产检（孕20周）", "第四次产检（孕24周）", "第五次产检（28周）", "第六次产检（30周）",
			"第七次产检（孕32周）", "第八次产检（孕34周）", "第九次产检（孕36周）", "第十次产检（孕37周）",
			"第十一次产检（怀孕38周）", "第十二次产检（孕39周）", "第十三次产检（孕40周）" };
	/**
	 * Rows currently listed; RemindAdapter reads this field directly, so replacing or extending it
	 * changes the list after notifyDataSetChanged.
	 */
	private JSONArray remindList;
	private RelativeLayout dialogLayout;
	private RemindAdapter adapter;
	private TextView phoneText;
	private EditText typeEdit;
	private EditText phoneEdit;
	private EditText dateEdit;
	private EditText hourEdit;
	private EditText codeEdit;
	private Button confirmButton;
	private Button cancelButton;
	/**
	 * Date text in yyyy-MM-dd form, sent as sDate with each list request and split into birthYear,
	 * birthMonth and birthDay for the date picker.
	 */
	private String birthday;
	private String birthMonth;
	private String birthDay;
	/**
	 * Title and id of the row opened for editing; editId is sent as id when editMode is set.
	 */
	private String editTitle;
	private String editId;
	/**
	 * True after a row's edit icon opens the form, false after the add bar does; it picks request
	 * type 3 or 4 and decides whether an id is sent.
	 */
	private boolean editMode;
	private RelativeLayout addLayout;
	private LinearLayout typeLayout;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private OnWheelChangedListener monthListener;
	private OnWheelChangedListener dayListener;
	UserDataStore prefs;
	private String birthYear;
	private String dateText;
	/**
	 * True makes the wheels look for the birth or default values, false for the picked values
	 * parsed from a field's existing text.
	 */
	private boolean useInitialValues;
	/**
	 * The "total" value of the last list reply, which onLoadMore compares with the next page
	 * number.
	 */
	private int totalCount;
	/**
	 * Current time choice; the time wheels overwrite these, so a later opening starts from the
	 * last pick rather than 08:00.
	 */
	private String defaultHour = "08";
	private String defaultMinute = "00";
	private String pickedYear;
	private String pickedMonth;
	private String pickedHour;
	private String pickedMinute;
	private String pickedDay;
	/**
	 * Zero-based page number sent as p; reset to 0 before each full reload.
	 */
	private int pageIndex = 0;
	// 请求类型
	private int requestType = 0;
	// 选择模式 0:日期 1:类型 2:时间
	private int pickerMode = 0;

	@Override
	public int getLayout() {
		return R.layout.more_add_yunjian;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this.thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("孕检提醒");
		return topWidget;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public void onLoader() {
		// prefs must be set before the date is read here and before any request builds its session
		// fields from it.
		prefs = new UserDataStore(thisActivity);
		birthday = prefs.getString("bithdayText");
		// A stored value of "none" falls back to today's date, formatted the same yyyy-MM-dd way
		// so the split below still finds two dashes.
		if (birthday.equals("none")) {
			birthday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		}
		// The year is the text before the first dash, the month the text between the first two
		// dashes and the day the text after the last dash; with a four-digit year the dashes sit
		// at indexes 4 and 7.
		birthYear = birthday.substring(0, birthday.indexOf("-", 0));
		birthMonth = birthday.substring(birthday.indexOf("-", 0) + 1,
				birthday.indexOf("-", birthday.indexOf("-", 0) + 1));
		birthDay = birthday.substring(birthday.lastIndexOf("-") + 1,
				birthday.length());
		getIntent();
		if (typeIndex == 100) {
			AppUtils.showToast(thisActivity, "发生未知错误~", true);
		}
		// Views must be found before the first request, since onResponse uses listView and
		// codeEdit, and before bindClickListeners, which attaches to the buttons found here.
		initViews();
		checkNetworkAndLoad();
		bindClickListeners();

	}

	/**
	 * 获取孕检提醒列表
	 */
	private void requestRemindList() {
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// Lists reminders for the stored date together with the session values sid, uid, code
			// and btime read from prefs.
			entity.addPart("sDate",
					new StringBody(birthday, Charset.forName("UTF-8")));
			entity.addPart("sid", new StringBody(prefs.getString("sid"), Charset
					.forName("UTF-8")));
			entity.addPart("uid", new StringBody(prefs.getString("uid"), Charset
					.forName("UTF-8")));
			entity.addPart("code", new StringBody(prefs.getString("code"),
					Charset.forName("UTF-8")));
			entity.addPart("btime", new StringBody(prefs.getString("btime"),
					Charset.forName("UTF-8")));
			entity.addPart("p", new StringBody(pageIndex + ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// requestType is passed as the task id, but onResponse branches on the field, so the field
		// must not change while a request is pending.
		ApiRequestTask task = new ApiRequestTask(thisActivity, "GetRemindList",
				entity, requestType);
		task.setRequestAction("music");
		task.setResultMode(resultMode);
		task.setDialogMode(1);
		task.setCallback(this);
		task.execute();
	}

	private void bindClickListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);
				}
				// Checks run in order phone, date, time, code, and the first empty field stops the
				// submit with its own message.
				if (phoneEdit.getText().length() == 0) {
					AppUtils.showToast(thisActivity, "号码不能为空");
				} else if (dateEdit.getText().length() == 0) {
					AppUtils.showToast(thisActivity, "日期不能为空");
				} else if (hourEdit.getText().length() == 0) {
					AppUtils.showToast(thisActivity, "时刻不能为空");
				} else if (codeEdit.getVisibility() == View.VISIBLE
						&& codeEdit.getText().length() == 0) {
					AppUtils.showToast(thisActivity, "请填写验证码");

				} else {
					// Set just before sending so onResponse reads the reply as an edit (3) or an
					// add (4).
					requestType = editMode ? 3 : 4;
					submitRemind();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);
				}
				// Undoes the SMS round as well: the editable phone field comes back, the read-only
				// phone text and the code field are hidden and cleared.
				phoneEdit.setVisibility(View.VISIBLE);
				phoneText.setVisibility(View.GONE);
				codeEdit.setText("");
				phoneEdit.setText("");
				dialogLayout.setVisibility(View.GONE);
				codeEdit.setVisibility(View.GONE);
				// typeLayout and the wheels are looked up only when a picker first opens, so the
				// null check skips them if no picker was ever shown.
				if (typeLayout != null) {
					typeLayout.setVisibility(View.GONE);
					monthWheel.setVisibility(View.GONE);
					dayWheel.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * 提交孕检提醒
	 */
	private void submitRemind() {
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// Only an edit sends the row id; an add omits it.
			if (editMode) {
				entity.addPart("id", new StringBody(editId));
			}
			// sCode is added only when the code field is both shown and filled; yid is sent on
			// both paths.
			if (codeEdit.getVisibility() == View.VISIBLE
					&& codeEdit.getText().length() != 0) {
				entity.addPart("sCode", new StringBody(codeEdit.getText()
						.toString(), Charset.forName("UTF-8")));
				entity.addPart("yid", new StringBody((typeValue + 5) + ""));
			} else {
				entity.addPart("yid", new StringBody((typeValue + 5) + ""));
			}
			entity.addPart("phone", new StringBody(phoneEdit.getText()
					.toString(), Charset.forName("UTF-8")));
			// Date and time fields are joined with one space, so a date field plus "08:30" yields
			// "<date> 08:30".
			entity.addPart("sDate", new StringBody(dateEdit.getText()
					.toString()
					+ " " + hourEdit.getText().toString(), Charset
					.forName("UTF-8")));
			entity.addPart("sid", new StringBody(prefs.getString("sid"), Charset
					.forName("UTF-8")));
			entity.addPart("uid", new StringBody(prefs.getString("uid"), Charset
					.forName("UTF-8")));
			entity.addPart("code", new StringBody(prefs.getString("code"),
					Charset.forName("UTF-8")));
			entity.addPart("btime", new StringBody(prefs.getString("btime"),
					Charset.forName("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ApiRequestTask task = new ApiRequestTask(thisActivity, "AddRemind",
				entity, requestType);
		task.setRequestAction("music");
		task.setResultMode(this.resultMode);
		task.setDialogMode(1);
		task.setCallback(this);
		task.execute();
	}

	/**
	 * 检查网络是否可用, 成功执行加载
	 */
	private void checkNetworkAndLoad() {
		// With no network the list request is not sent and only a toast is shown.
		if (AppUtils.isNetworkAvailable(thisActivity)) {
			requestRemindList();
		} else {
			AppUtils.showToast(thisActivity, "请先检查您的网络~");
		}
	}

	/**
	 * 成员实例化
	 */
	private void initViews() {
		listView = (XListView) thisActivity
				.findViewById(R.id.more_add_xlistview);
		// Pull-to-load is enabled so XListView calls onLoadMore; onRefresh comes from the same
		// listener.
		listView.setPullLoadEnable(true);
		listView.setDividerHeight(0);
		listView.setXListViewListener(this);
		phoneText = (TextView) thisActivity.findViewById(R.id.yunjian_text_phone);
		confirmButton = (Button) thisActivity
				.findViewById(R.id.yunjian_btn_conflrm);
		cancelButton = (Button) thisActivity
				.findViewById(R.id.yunjian_btn_cancel);
		typeEdit = (EditText) thisActivity.findViewById(R.id.yunjian_edit_yunjian);
		phoneEdit = (EditText) thisActivity.findViewById(R.id.yunjian_edit_phone);
		dateEdit = (EditText) thisActivity.findViewById(R.id.yunjian_edit_date);
		hourEdit = (EditText) thisActivity.findViewById(R.id.yunjian_edit_hour);
		codeEdit = (EditText) thisActivity.findViewById(R.id.code);
		dialogLayout = (RelativeLayout) thisActivity
				.findViewById(R.id.yunjian_showDialog);
		titleText = (TextView) thisActivity.findViewById(R.id.text_c_title);

		addLayout = (RelativeLayout) thisActivity
				.findViewById(R.id.yunjian_btm_add);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With TYPE_NULL the date, time and type fields take no typed input; their text is written
		// only by the pickers and by the edit action.
		dateEdit.setInputType(InputType.TYPE_NULL);
		hourEdit.setInputType(InputType.TYPE_NULL);
		typeEdit.setInputType(InputType.TYPE_NULL);
		typeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);
				}
			}
		});
		// Focus on the date field hides the keyboard and opens the date picker, and a later click
		// on the focused field opens it again through the click listener.
		dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);
				}
				if (hasFocus) {
					showDatePicker();
				}
			}
		});
		typeEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showTypePicker();

			}
		});

		dateEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDatePicker();
			}
		});
		// Losing focus on the time field hides the whole picker panel, whichever picker holds it.
		hourEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (getCurrentFocus() != null) {
						inputMethodManager.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(), 0);
					}
					showTimePicker();
				} else {
					typeLayout.setVisibility(View.GONE);
					monthWheel.setVisibility(View.GONE);
					dayWheel.setVisibility(View.GONE);
				}
			}
		});
		hourEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showTimePicker();
			}
		});
		// Opens the form in add mode with empty fields; typeValue is not reset, so the last type
		// picked stays selected.
		addLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editMode = false;
				typeEdit.setFocusable(true);
				typeEdit.setClickable(true);
				typeEdit.setText("");
				dateEdit.setText("");
				phoneEdit.setText("");
				hourEdit.setText("");
				dialogLayout.setVisibility(View.VISIBLE);
				titleText.setText("添加孕检提醒");
			}
		});
	}

	@Override
	public void onRefresh() {
		// Reload from the first page; requestType 0 makes onResponse replace the list instead of
		// appending.
		pageIndex = 0;
		requestType = 0;
		requestRemindList();
	}

	@Override
	public void onLoadMore() {
		// totalCount is treated as a page count: with total 3, pages 1 and 2 load in turn, and a
		// third attempt shows the last-page toast.
		if (pageIndex + 1 < totalCount) {
			pageIndex++;
			requestType = 1;
			requestRemindList();
		} else {
			listView.stopLoadMore();
			AppUtils.showToast(thisActivity, "已经是最后一页了~");
		}
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	/**
	 * 删除孕检提醒
	 * 
	 * @param index 列表中的位置
	 */
	private void deleteRemind(int index) {
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore userStore = new UserDataStore(thisActivity);
		// index is the adapter position, so the row is taken from remindList and its f_id names
		// the reminder to delete.
		JSONObject object = remindList.optJSONObject(index);
		String deleteId = object.optString("f_id");
		try {
			entity.addPart("id", new StringBody(deleteId));
			entity.addPart("sid", new StringBody(userStore.getString("sid"),
					Charset.forName("UTF-8")));
			entity.addPart("uid", new StringBody(userStore.getString("uid"),
					Charset.forName("UTF-8")));
			entity.addPart("code", new StringBody(userStore.getString("code"),
					Charset.forName("UTF-8")));
			entity.addPart("btime", new StringBody(userStore.getString("btime"),
					Charset.forName("UTF-8")));
			entity.addPart("p", new StringBody(pageIndex + ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ApiRequestTask task = new ApiRequestTask(thisActivity,
				"DelRemindByID", entity, requestType);
		task.setRequestAction("music");
		task.setResultMode(resultMode);
		task.setDialogMode(1);
		task.setCallback(this);
		task.execute();
	}

	@Override
	public void onResponse(JSONObject result, int taskId) {
		// Both list spinners stop and the code field is cleared and hidden on every reply; the
		// sendsms branches show it again.
		listView.stopLoadMore();
		listView.stopRefresh();
		codeEdit.setText("");
		codeEdit.setVisibility(View.GONE);
		// A non-zero "error" shows the server's "msg" and leaves requestType unchanged.
		if (result.optInt("error") == 0) {

			if (requestType == 0) {
				dialogLayout.setVisibility(View.GONE);
				// A reload replaces remindList and totalCount from the reply.
				totalCount = result.optInt("total");
				remindList = result.optJSONArray("list");
				// A missing or empty list shows the hint and empties any existing adapter; a new
				// adapter is built only when rows are present.
				if (remindList == null || remindList.length() == 0) {
					AppUtils.showToast(thisActivity, "请点击下方添加孕检提醒");
					if (adapter != null) {
						remindList = new JSONArray();
						adapter.notifyDataSetChanged();
					}
				} else {
					adapter = new RemindAdapter();
					listView.setAdapter(adapter);
				}
			} else if (requestType == 1) {
				dialogLayout.setVisibility(View.GONE);
				JSONArray pageRows = result.optJSONArray("list");
				// Appends each row of the new page after the current rows by index, so page 1
				// follows page 0 in one array.
				int size = remindList.length();
				for (int j = 0; j < pageRows.length(); j++) {
					try {
						remindList.put(size + j, pageRows.get(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				adapter.notifyDataSetChanged();
			} else if (requestType == 2) {
				// After a delete the list reloads from page 0 so positions match the server again.
				dialogLayout.setVisibility(View.GONE);
				AppUtils.showToast(thisActivity, "删除成功！");
				pageIndex = 0;
				requestType = 0;
				requestRemindList();
			} else if (requestType == 3) {
				// An edit or add reply carries an action: "add" means it was saved, "sendsms"
				// means a code was sent and the form must be sent again with it.
				String action = result.optString("action");
				if (action.equals("add")) {
					dialogLayout.setVisibility(View.GONE);
					AppUtils.showToast(thisActivity, "修改成功！");
					pageIndex = 0;
					requestType = 0;
					requestRemindList();
				} else if (action.equals("sendsms")) {
					// The code field takes focus and the phone number becomes read-only text, so
					// the number the code was sent to cannot change before the resend.
					codeEdit.setVisibility(View.VISIBLE);
					codeEdit.setFocusable(true);
					codeEdit.setFocusableInTouchMode(true);
					codeEdit.requestFocus();

					AppUtils.showToast(thisActivity, "验证码已发送到您的手机上，请填写。");
					phoneEdit.setVisibility(View.GONE);
					phoneText.setText(phoneEdit.getText().toString());
					phoneText.setVisibility(View.VISIBLE);
				} else {
					AppUtils.showToast(thisActivity, "未知错误，请重试~");
				}
			} else if (requestType == 4) {
				String action = result.optString("action");
				if (action.equals("add")) {
					dialogLayout.setVisibility(View.GONE);
					AppUtils.showToast(thisActivity, "添加成功！");
					pageIndex = 0;
					requestType = 0;
					requestRemindList();
				} else if (action.equals("sendsms")) {
					codeEdit.setVisibility(View.VISIBLE);
					AppUtils.showToast(thisActivity, "验证码已发送到您的手机上，请填写。");
					phoneEdit.setVisibility(View.GONE);
					phoneText.setText(phoneEdit.getText().toString());
					phoneText.setVisibility(View.VISIBLE);
					codeEdit.setFocusable(true);
					codeEdit.setFocusableInTouchMode(true);
					codeEdit.requestFocus();
				} else {
					AppUtils.showToast(thisActivity, "未知错误，请重试~");
				}
			}
		} else {
			AppUtils.showToast(thisActivity, result.optString("msg"));
		}
	}

	/**
	 * Builds one row per entry of remindList, and each row carries its own toggle menu with edit
	 * and delete icons.
	 */
	class RemindAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return remindList.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder row;
			// Inflated rows keep their child views in a ViewHolder tag, so a recycled row skips
			// the findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(thisActivity).inflate(
						R.layout.yunjian_xlistview_item, null);
				row = new ViewHolder();
				row.menuContainer = (LinearLayout) convertView
						.findViewById(R.id.yunjian_item_Linearmenu);
				row.timeText = (TextView) convertView
						.findViewById(R.id.yunjian_item_time);
				row.countText = (TextView) convertView
						.findViewById(R.id.yunjian_item_count);
				row.stateImage = (ImageView) convertView
						.findViewById(R.id.yunjian_item_state);
				row.menuImage = (ImageView) convertView
						.findViewById(R.id.yunjian_item_menuImg);
				row.addImage = (ImageView) convertView
						.findViewById(R.id.yunjian_item_add);
				row.deleteImage = (ImageView) convertView
						.findViewById(R.id.yunjian_item_del);
				row.menuLayout = (LinearLayout) convertView
						.findViewById(R.id.yunjian_item_menu);
				row.menuImageLayout = (RelativeLayout) convertView
						.findViewById(R.id.yunjian_item_menuImgLay);
				convertView.setTag(row);
			} else {
				row = (ViewHolder) convertView.getTag();
			}
			final JSONObject object = remindList.optJSONObject(position);
			// remind_text 1 and 2 choose an icon; any other value hides the icon while keeping its
			// space.
			int state = object.optInt("remind_text");
			row.timeText.setText(object.optString("f_date"));
			row.countText.setText(object.optString("f_title") + "（"
					+ object.optString("f_testtime") + "）");
			row.menuImage.setImageResource(R.drawable.zhuanji_threewhite);
			// Menu state lives in the container's tag and is reset to closed on every bind, so a
			// recycled row does not carry over another row's open menu.
			row.menuContainer.setTag(false);
			row.menuLayout.setVisibility(View.GONE);
			row.stateImage.setVisibility(View.VISIBLE);
			switch (state) {
			case 1:
				row.stateImage.setImageResource(R.drawable.yuanjian_item_will);
				break;
			case 2:
				row.stateImage.setImageResource(R.drawable.yuanjian_item_ok);
				break;
			default:
				row.stateImage.setVisibility(View.INVISIBLE);
				break;
			}
			row.menuContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is read as a Boolean and flipped, switching the menu panel and the
					// three-dot image together.
					boolean isShow = (Boolean) v.getTag();
					if (isShow) {
						row.menuLayout.setVisibility(View.GONE);
						row.menuImage
								.setImageResource(R.drawable.zhuanji_threewhite);
						row.menuContainer.setTag(false);
					} else {
						row.menuLayout.setVisibility(View.VISIBLE);
						row.menuImage.setImageResource(R.drawable.zhuanji_threered);
						row.menuContainer.setTag(true);
					}
				}
			});
			row.deleteImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new ConfirmDialog(
							thisActivity,
							"温馨提示",
							"您要删除此提醒吗",
							"删除",
							"保留",
							false,
							new cn.jaldator.customview.ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm() {
								}

								@Override
								public void onCancel() {
									// requestType must be 2 before the call so onResponse handles
									// the reply as a delete.
									requestType = 2;
									deleteRemind(position);
								}
							}).show();
				}
			});
			row.addImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The edit icon toggles the form: it fills and opens the form if hidden,
					// otherwise only hides it.
					if (dialogLayout.getVisibility() == View.GONE) {
						dialogLayout.setVisibility(View.VISIBLE);
						titleText.setText("编辑孕检提醒");
						// The title is rebuilt exactly as the row shows it, so it can match an
						// entry of types.
						editTitle = object.optString("f_title") + "（"
								+ object.optString("f_testtime") + "）";
						editId = object.optString("f_id");
						typeEdit.setText(editTitle);
						// A title not found in types gives -1, which submitRemind sends as yid 4.
						typeValue = java.util.Arrays.asList(types).indexOf(editTitle);
						String date = object.optString("f_date");
						// For an f_date of the form yyyy-MM-dd HH:mm the last dash is at index 7,
						// so the date is characters 0 to 9 and the time starts at index 11.
						String addDate = date.substring(0,
								date.lastIndexOf("-") + 3).trim();
						dateEdit.setText(addDate);
						String addTime = date.substring(
								date.lastIndexOf("-") + 4, date.length());
						hourEdit.setText(addTime);
						editMode = true;
					} else {
						dialogLayout.setVisibility(View.GONE);
					}
				}
			});
			return convertView;
		}

	}

	class ViewHolder {
		TextView timeText;
		TextView countText;
		ImageView stateImage;
		ImageView menuImage;
		ImageView addImage;
		ImageView deleteImage;
		LinearLayout menuLayout;
		RelativeLayout menuImageLayout;
		LinearLayout menuContainer;
	}

	/**
	 * Turns the shared panel into a year, month and day picker that writes the date field as each
	 * wheel turns.
	 */
	public void showDatePicker() {

		pickerMode = 0;
		useInitialValues = true;
		// A field with existing text is parsed with the same dash rules as onLoader, and the parts
		// are also copied into birthYear, birthMonth and birthDay so the wheel listeners build on
		// them.
		if (dateEdit.getText().length() > 1) {
			dateText = dateEdit.getText().toString();
			pickedYear = dateText.substring(0, dateText.indexOf("-", 0));
			pickedMonth = dateText.substring(dateText.indexOf("-", 0) + 1,
					dateText.indexOf("-", dateText.indexOf("-", 0) + 1))
					.trim();
			pickedDay = dateText.substring(dateText.lastIndexOf("-") + 1,
					dateText.length());
			useInitialValues = false;
			birthYear = pickedYear;
			birthMonth = pickedMonth;
			birthDay = pickedDay;
			dateEdit.setText(pickedYear + "-" + pickedMonth + "-" + pickedDay);
		} else {
			// An empty field is filled from the stored date parts before any wheel moves.
			dateEdit.setText(birthYear + "-" + birthMonth + "-" + birthDay);
		}
		final Calendar calendar = Calendar.getInstance();
		yearWheel = (WheelView) thisActivity.findViewById(R.id.wheelView);
		monthWheel = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		dayWheel = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		yearWheel.setVisibility(View.VISIBLE);
		monthWheel.setVisibility(View.VISIBLE);
		dayWheel.setVisibility(View.VISIBLE);
		typeLayout = (LinearLayout) thisActivity
				.findViewById(R.id.select_type_layout);
		Button btn_ok = (Button) thisActivity.findViewById(R.id.button_type_ok);
		typeLayout.setVisibility(View.VISIBLE);
		// The year list runs from 1980 through the later of next year and 2019; each entry is 1980
		// plus its index.
		final String[] years = new String[Math.max(calendar.get(Calendar.YEAR) + 1, 2019) - 1979];
		for (int i = 0; i < years.length; i++) {
			years[i] = (1980 + i) + "";
		}
		// Years before 1980 or after next year match no entry, so the wheel keeps its
		// current position.
		yearWheel.setVisibleItems(5);
		yearWheel.setAdapter(new ArrayWheelAdapter<String>(years));
		for (int i = 0; i < years.length; i++) {
			if (pickerMode != 0) {
				return;
			}
			if (useInitialValues) {
				if (years[i].equals(birthYear + "")) {
					yearWheel.setCurrentItem(i);
				}
			} else {
				if (years[i].equals(pickedYear + "")) {
					yearWheel.setCurrentItem(i);
				}
			}
		}
		// Only acts while pickerMode is 0, so a later picker reusing this wheel is not affected;
		// missing month or day parts are filled from the calendar.
		final OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (pickerMode == 0) {
					birthYear = years[newValue];
					if (birthMonth == null) {
						birthMonth = calendar.get(Calendar.MONTH) + "";
					}
					if (birthDay == null) {
						birthDay = calendar.get(Calendar.DAY_OF_MONTH) + "";
					}
					dateEdit.setText(birthYear + "-" + birthMonth + "-"
							+ birthDay);
				}
			}
		};
		yearWheel.addChangingListener(listener);
		final String[] months = { "01", "02", "03", "04", "05", "06", "07",
				"08", "09", "10", "11", "12" };

		monthWheel.setVisibleItems(5);
		monthWheel.setAdapter(new ArrayWheelAdapter<String>(months));
		// The previous month listener is removed before the new one is added, so the month wheel
		// keeps one date listener across openings; the day wheel does the same below.
		if (monthListener != null) {
			monthWheel.removeChangingListener(monthListener);
		}
		monthListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (pickerMode == 0) {
					birthMonth = months[newValue];
					if (birthDay == null) {
						birthDay = calendar.get(Calendar.DAY_OF_MONTH) + "";
					}
					dateEdit.setText(birthYear + "-" + birthMonth + "-"
							+ birthDay);
				}
			}
		};
		monthWheel.addChangingListener(monthListener);

		// Month and day entries are two-digit strings, so a part such as "6" matches no entry and
		// the wheel keeps its position.
		for (int i = 0; i < months.length; i++) {
			if (pickerMode != 0) {
				return;
			}
			if (useInitialValues) {
				if (months[i].equals(birthMonth + "")) {
					monthWheel.setCurrentItem(i);
				}
			} else {
				if (months[i].equals(pickedMonth + "")) {
					monthWheel.setCurrentItem(i);
				}
			}
		}

		final String[] days = { "01", "02", "03", "04", "05", "06", "07",
				"08", "09", "10", "11", "12", "13", "14", "15", "16", "17",
				"18", "19", "20", "21", "22", "23", "24", "25", "26", "27",
				"28", "29", "30", "31" };

		dayWheel.setVisibleItems(5);
		dayWheel.setAdapter(new ArrayWheelAdapter<String>(days));
		if (dayListener != null) {
			dayWheel.removeChangingListener(dayListener);
		}
		dayListener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (pickerMode == 0) {
					birthDay = days[newValue];
					if (birthMonth == null) {
						birthMonth = calendar.get(Calendar.MONTH) + "";
					}
					if (birthYear == null) {
						birthYear = calendar.get(Calendar.YEAR) + "";
					}
					dateEdit.setText(birthYear + "-" + birthMonth + "-"
							+ birthDay);
				}
			}
		};
		dayWheel.addChangingListener(dayListener);
		for (int i = 0; i < days.length; i++) {
			if (pickerMode != 0) {
				return;
			}
			if (useInitialValues) {
				if (days[i].equals(birthDay + "")) {
					dayWheel.setCurrentItem(i);
				}
			} else {
				if (days[i].equals(pickedDay + "")) {
					dayWheel.setCurrentItem(i);
				}
			}
		}
		// OK hides the panel; in date mode, if any part is still null, all three are replaced by
		// today's calendar values.
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				typeLayout.setVisibility(View.GONE);
				monthWheel.setVisibility(View.GONE);
				dayWheel.setVisibility(View.GONE);
				if (pickerMode == 0) {
					if (birthYear == null || birthMonth == null
							|| birthDay == null) {
						birthYear = calendar.get(Calendar.YEAR) + "";
						birthMonth = calendar.get(Calendar.MONTH) + "";
						birthDay = calendar.get(Calendar.DAY_OF_MONTH) + "";
						dateEdit.setText(birthYear + "-" + birthMonth + "-"
								+ birthDay);
					}
					// Only the year listener is removed on OK; the month and day listeners stay
					// attached, kept quiet by the pickerMode check, until the next opening
					// replaces them.
					yearWheel.removeChangingListener(listener);
				}
			}
		});
	}

	/**
	 * Reuses only the middle wheel, loaded with types, and writes both the field and typeValue on
	 * each change.
	 */
	public void showTypePicker() {
		pickerMode = 1;
		// typeIndex must lie within 0–13, the positions of the 14 types. The type shown is the one sent.
		typeEdit.setText(types[typeIndex]);
		typeValue = typeIndex;
		yearWheel = (WheelView) thisActivity.findViewById(R.id.wheelView);
		monthWheel = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		dayWheel = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		yearWheel.setVisibility(View.GONE);
		monthWheel.setVisibility(View.VISIBLE);
		dayWheel.setVisibility(View.GONE);
		typeLayout = (LinearLayout) thisActivity
				.findViewById(R.id.select_type_layout);
		Button btn_ok = (Button) thisActivity.findViewById(R.id.button_type_ok);
		typeLayout.setVisibility(View.VISIBLE);
		monthWheel.setAdapter(new ArrayWheelAdapter<String>(types));
		monthWheel.setVisibleItems(5);
		monthWheel.setCurrentItem(typeIndex);
		final OnWheelChangedListener listener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The check keeps this listener silent once the date or time picker has taken over
				// the middle wheel.
				if (pickerMode == 1) {
					typeEdit.setText(types[newValue]);
					typeValue = newValue;
				}
			}
		};
		monthWheel.addChangingListener(listener);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK only closes the panel while the type picker owns it, and removes this
				// opening's listener.
				if (pickerMode == 1) {
					typeLayout.setVisibility(View.GONE);
					monthWheel.setVisibility(View.GONE);
					monthWheel.removeChangingListener(listener);
				}
			}
		});
	}

	/**
	 * Reuses the outer two wheels as hour and minute and writes the time field as HH:mm on each
	 * change.
	 */
	public void showTimePicker() {
		pickerMode = 2;
		if (this.hourEdit.getText().toString().length() > 1) {
			useInitialValues = false;
			String text = this.hourEdit.getText().toString();
			// Existing text is split at the colon, so "08:30" yields hour "08" and minute "30",
			// which also become the defaults.
			pickedHour = text.substring(0, text.indexOf(":"));
			pickedMinute = text.substring(text.indexOf(":") + 1, text.length());
			defaultHour = pickedHour;
			defaultMinute = pickedMinute;
		}
		// The field is reset to defaultHour:defaultMinute, which hold the existing time or else
		// the last wheel choice, starting at 08:00.
		hourEdit.setText(defaultHour + ":" + defaultMinute);
		yearWheel = (WheelView) thisActivity.findViewById(R.id.wheelView);
		monthWheel = (WheelView) thisActivity.findViewById(R.id.wheelView2);
		dayWheel = (WheelView) thisActivity.findViewById(R.id.wheelView3);
		yearWheel.setVisibility(View.VISIBLE);
		monthWheel.setVisibility(View.GONE);
		dayWheel.setVisibility(View.VISIBLE);
		typeLayout = (LinearLayout) thisActivity
				.findViewById(R.id.select_type_layout);
		Button btn_ok = (Button) thisActivity.findViewById(R.id.button_type_ok);
		typeLayout.setVisibility(View.VISIBLE);
		// Hours run 06 to 23; a stored hour outside that matches no entry and the wheel keeps its
		// position.
		final String[] hours = { "06", "07", "08", "09", "10", "11", "12", "13",
				"14", "15", "16", "17", "18", "19", "20", "21", "22", "23" };
		yearWheel.setVisibleItems(5);
		yearWheel.setAdapter(new ArrayWheelAdapter<String>(hours));
		for (int i = 0; i < hours.length; i++) {
			if (pickerMode != 2) {
				return;
			}
			if (useInitialValues) {
				if (hours[i].equals(defaultHour + "")) {
					yearWheel.setCurrentItem(i);
				}
			} else {
				if (hours[i].equals(pickedHour + "")) {
					yearWheel.setCurrentItem(i);
				}
			}
		}
		final OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (pickerMode == 2) {
					defaultHour = hours[newValue];
					hourEdit.setText(defaultHour + ":" + defaultMinute);
				}
			}
		};
		yearWheel.addChangingListener(listener);
		// Minutes offer only 00 and 30, so a stored minute such as 15 matches neither entry.
		final String[] minutes = { "00", "30" };
		dayWheel.setVisibleItems(5);
		dayWheel.setAdapter(new ArrayWheelAdapter<String>(minutes));
		dayWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Minute changes, like hour changes, update the field only while pickerMode is 2.
				if (pickerMode == 2) {
					defaultMinute = minutes[newValue];
					hourEdit.setText(defaultHour + ":" + defaultMinute);
				}
			}
		});
		for (int i = 0; i < minutes.length; i++) {
			if (pickerMode != 2) {
				return;
			}
			if (useInitialValues) {
				if (minutes[i].equals(defaultMinute + "")) {
					dayWheel.setCurrentItem(i);
				}
			} else {
				if (minutes[i].equals(pickedMinute + "")) {
					dayWheel.setCurrentItem(i);
				}
			}
		}
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				typeLayout.setVisibility(View.GONE);
				monthWheel.setVisibility(View.GONE);
				dayWheel.setVisibility(View.GONE);
				// If either default is null the time falls back to 08:30 before the field is
				// written.
				if (pickerMode == 2) {
					if (defaultHour == null || defaultMinute == null) {
						defaultHour = "08";
						defaultMinute = "30";
					}
					hourEdit.setText(defaultHour + ":" + defaultMinute);
					yearWheel.removeChangingListener(listener);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// While the form is open, Back closes it with the same resets as the cancel button;
		// otherwise it finishes the activity.
		if (dialogLayout.getVisibility() == View.VISIBLE) {
			if (getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
			}
			phoneEdit.setVisibility(View.VISIBLE);
			phoneText.setVisibility(View.GONE);
			codeEdit.setText("");
			phoneEdit.setText("");
			dialogLayout.setVisibility(View.GONE);
			codeEdit.setVisibility(View.GONE);
			if (typeLayout != null) {
				typeLayout.setVisibility(View.GONE);
				monthWheel.setVisibility(View.GONE);
				dayWheel.setVisibility(View.GONE);
			}
		} else {
			thisActivity.finish();
		}
	}

}
