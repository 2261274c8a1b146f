/*
 * Runs the forum compose screen for three cases, picked by which intent extras are set: a new
 * thread, a reply to a topic, or a reply to a post. onLoader reads the extras, hides the title and
 * section controls for replies, and builds the section choices. It then restores any locally
 * autosaved text and images, and starts a five-second autosave that writes through draftHandler to
 * the preference store under "bbspost". Sending validates the form and runs CreateTopicTask, which
 * starts one UploadImageTask per picked image and then posts the message with [attachimg] tags for
 * the returned ids. Leaving a non-empty form goes through a ConfirmBox whose callbacks either save
 * a server draft with CreateDraftTask or discard the local copy, and a "cleantextdata" marker in
 * the store decides whether the next launch restores the saved text.
 */
package cn.jaldator.music.BBS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldator.customview.ConfirmBox;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.BitmapUtils;
import cn.jaldator.framework.library.widget.PhotoAlbum.imageloader.PhotoAlbumActivity;
import cn.jaldator.framework.library.widget.PhotoAlbum.imageloader.PhotoCeActivity;
import cn.jaldator.framework.library.widget.Wheel.ArrayWheelAdapter;
import cn.jaldator.framework.library.widget.Wheel.OnWheelChangedListener;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConfirmBox.ConfirmBoxListener so the leave-screen menu reports back through onCancel,
 * onSave and onConfirm below.
 */
public class BBSPostingActivity extends BasicActivity implements ConfirmBox.ConfirmBoxListener {

	/**
	 * Set to this in onLoader; the anonymous listeners and the AsyncTasks use it as their Context.
	 */
	private Activity activity;
	private EditText titleInput;
	private EditText contentInput;

	/**
	 * Parallel arrays: typeNames[i] is the row shown in the section dialog and typeIds[i] is the
	 * id written to endId when that row is confirmed. They are filled either from the cateStr JSON
	 * or from the stored child list of categoryId, and stay null otherwise, which the send button
	 * checks.
	 */
	private String[] typeNames;
	private String[] typeIds;

	private Button typeButton;
	private Button helpButton;
	private Button creamButton;
	private ImageView picButton;
	private TextView numTextView;
	private ImageView goSendButton;
	private RelativeLayout toolbarLayout;
	private TextView titleText;

	private String endId; // 栏目二级ID
	private String parentPostId; // 如果不为空，为回复的父帖ID
	/**
	 * From the aid extra; a non-empty value turns the screen into a reply and selects the reply
	 * request in CreateTopicTask.
	 */
	private String topicId;
	/**
	 * First-level section id from the cid extra, or set by the wheel selector's confirm button;
	 * sent as the category field.
	 */
	private String categoryId;
	/**
	 * When set through the draftid extra, the draft is fetched on load and its id is sent with
	 * both saved drafts and new posts.
	 */
	private String draftId;

	/**
	 * Section map parsed from the cateStr extra; each value's f_description and f_id feed
	 * typeNames and typeIds. Stays null when the extra is missing, empty or not valid JSON.
	 */
	private JSONObject categoryJson;

	private String categoryString;
	private boolean hasCategoryJson;

	/**
	 * Selections made on the wheel selector; 0 in selectedTypeId or selectedChildId means nothing
	 * has been chosen yet, and the confirm button then falls back to the first entry.
	 */
	private int selectedTypeId;
	private int selectedChildId;
	private int selectedTopIndex;

	private String selectedTopName;
	private String selectedChildName;
	private String helpFlagText;
	/**
	 * 0 or 1, toggled by helpButton and sent as the help field; starts from the f_help extra.
	 */
	private int helpFlag;
	private String creamFlagText;
	/**
	 * 0 or 1, toggled by creamButton and sent as the cream field; starts from the f_cream extra.
	 */
	private int creamFlag;
	private BackButtonBinder widgetHelper;
	/**
	 * Local file paths of the picked images; also written into the autosave as mImgs.
	 */
	private List<String> images;
	/**
	 * Server attach ids collected by UploadImageTask; reset by setImages and uploadAttachments,
	 * and read when the message text is built.
	 */
	private List<String> attachIds;

	private String draftTitle;
	private String draftContent;

	/**
	 * Leave-screen menu, created on demand by the back handlers.
	 */
	private ConfirmBox postMenu;
	private String fmDetailId;
	private String forumTopId;
	/**
	 * Boxed value of is_form_bbs_publish_bt, false when absent; when true, the wheel selector
	 * opens preset to top entry 0 and child entry 5.
	 */
	private Boolean fromPublishFlag;
	private String forumId;
	/**
	 * Runs autoSaveTask on its own background thread; cancelled in onDestroy.
	 */
	private final Timer timer = new Timer();
	private TimerTask autoSaveTask;

	/**
	 * Target file handed to the camera; kept in a field because onActivityResult reads it back
	 * when request 3023 returns.
	 */
	private String photoPath;

	/**
	 * Static handle to the most recently loaded screen, set in onLoader.
	 */
	public static BBSPostingActivity instance;

	@Override
	public int getLayout() {
		return R.layout.bbs_posting;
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
		activity = this;
		instance = this;
		titleInput = (EditText) activity.findViewById(R.id.editText_title);
		contentInput = (EditText) activity.findViewById(R.id.editText_context);

		titleText = (TextView) activity.findViewById(R.id.title);

		typeButton = (Button) activity.findViewById(R.id.btn_type);
		helpButton = (Button) activity.findViewById(R.id.btn_help);
		creamButton = (Button) activity.findViewById(R.id.btn_sj);
		picButton = (ImageView) activity.findViewById(R.id.btn_pic);
		goSendButton = (ImageView) activity.findViewById(R.id.button_go_send);
		numTextView = (TextView) activity.findViewById(R.id.textView_num);
		toolbarLayout = (RelativeLayout) activity.findViewById(R.id.toolbar);

		topicId = getIntent().getStringExtra("aid");

		parentPostId = getIntent().getStringExtra("yid");// 己回复的帖子ID
		endId = getIntent().getStringExtra("eid");
		categoryId = getIntent().getStringExtra("cid");
		categoryString = getIntent().getStringExtra("cateStr");
		draftId = getIntent().getStringExtra("draftid");
		helpFlagText = getIntent().getStringExtra("f_help");
		fmDetailId = getIntent().getStringExtra("fmdetailid");

		forumTopId = getIntent().getStringExtra("topid");
		creamFlagText = getIntent().getStringExtra("f_cream");

		forumId = getIntent().getStringExtra("f_id");
		fromPublishFlag = getIntent().getBooleanExtra(
				"is_form_bbs_publish_bt", false);

		// GetDraftTask sets the inputs only when its request returns, so a successful draft load
		// replaces any text restored from the local autosave at the end of this method.
		if (draftId != null) {
			new GetDraftTask().execute("");
		}

		widgetHelper = new BackButtonBinder(this);

		((ImageView) activity.findViewById(R.id.button_go_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty form closes at once; otherwise the ConfirmBox lets the user
						// cancel, save a server draft or discard.
						if (contentInput.getText().length() == 0
								&& titleInput.getText().length() == 0)
							activity.finish();
						else if (postMenu == null){
							postMenu = new ConfirmBox(activity, null, null,
									null);
							postMenu.setListener(BBSPostingActivity.this);
						}
						else
							postMenu.show();
					}
				});
		// A reply to a post (yid) or to a topic (aid) hides the title field and the section, help
		// and cream buttons, since replies send only a message.
		if (parentPostId != null && !(parentPostId.length() == 0)) {
			// 回复则不显示
			helpButton.setVisibility(View.GONE);
			creamButton.setVisibility(View.GONE);

			titleText.setText("回复");
			titleInput.setVisibility(View.GONE);

			typeButton.setVisibility(View.GONE);
		}
		if (topicId != null && !(topicId.length() == 0)) {
			helpButton.setVisibility(View.GONE);
			creamButton.setVisibility(View.GONE);

			titleText.setText("回复");
			titleInput.setVisibility(View.GONE);

			typeButton.setVisibility(View.GONE);

		}

		categoryJson = null;
		// Invalid JSON is swallowed and leaves categoryJson null, so no section list is built from
		// it.
		if (categoryString != null && !(categoryString.length() == 0)) {
			try {
				categoryJson = new JSONObject(categoryString);
				hasCategoryJson = true;
			} catch (JSONException e) {
			}
		}
		if (!(categoryJson == null) && !(categoryJson.length() == 0)) {

			typeButton.setVisibility(View.VISIBLE);

			// The key order from JSONObject.keys() sets the row order in the dialog; names and ids
			// are added in the same pass, so index i matches across both arrays.
			Iterator<String> mIterator = categoryJson.keys();
			List<String> typeNamesList = new ArrayList<String>();
			List<String> typeIdsList = new ArrayList<String>();

			while (mIterator.hasNext()) {
				String key = mIterator.next();
				JSONObject jsonObject = categoryJson.optJSONObject(key);

				typeNamesList.add(jsonObject.optString("f_description"));
				typeIdsList.add(jsonObject.optString("f_id"));
			}
			typeNames = new String[typeNamesList.size()];
			typeIds = new String[typeIdsList.size()];

			for (int i = 0; i < typeNamesList.size(); i++) {
				typeNames[i] = typeNamesList.get(i);
				typeIds[i] = typeIdsList.get(i);
			}
		}

		// The formatting toolbar is shown only while the content field has focus.
		contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					toolbarLayout.setVisibility(View.VISIBLE);
				} else {
					toolbarLayout.setVisibility(View.GONE);
				}
			}
		});

		typeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a cateStr map, the wheel selector over the stored top/childs data is
				// used; with one, the single-choice dialog over typeNames.
				if (categoryJson == null)
					showTypeSelector();
				else
					showDialog(1);
			}
		});

		// categoryId为一级栏目Id，endId为二级栏目Id
		if (endId != null
				&& categoryId != null
				&& !(categoryId.equals("0") && endId.equals("0"))) {
			// Both ids arrived and they are not both "0", so the section is fixed: its name is
			// shown and the button gets a listener that does nothing. Example: cid "3" with eid
			// "17" shows the name of the child with f_id 17 under "3".
			showSelectedType();
			typeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}

		// Runs when only the first-level id is known (cid without eid, or eid equal to cid),
		// unless that id is "0". Example: cid "3" with eid null loads childs["3"] into typeNames
		// and typeIds, while cid "0" with eid "0" skips this. When eid equals cid, both this block
		// and the one above run, and this listener replaces the earlier one.
		if (((categoryId != null && endId == null)
				|| (categoryId != null && endId != null && categoryId
						.equals(endId)))
				&& !(categoryId.equals("0") && (endId == null || endId.equals("0")))) {
			// optJSONArray inside getChildCategories gives null when the store holds no array
			// under categoryId.
			JSONArray jsonArray = getChildCategories();
			typeNames = new String[jsonArray.length()];
			typeIds = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);
				typeNames[i] = json.optString("name");
				typeIds[i] = json.optString("f_id");
			}
			typeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(1);
				}
			});
		}

		picButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showImageSourceDialog();
			}
		});

		// A missing f_help extra counts as "0"; the value goes through Integer.parseInt, so a
		// non-numeric string throws NumberFormatException.
		if (helpFlagText == null)
			helpFlagText = "0";
		helpFlag = Integer.parseInt(helpFlagText);
		if (helpFlag == 1)
			helpButton.setBackgroundResource(R.drawable.bbs_ft_btn_selected);
		// Each tap flips helpFlag between 0 and 1 and swaps the background to match.
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (helpFlag == 0) {
					helpButton
							.setBackgroundResource(R.drawable.bbs_ft_btn_selected);
					helpFlag = 1;
				} else {
					helpButton
							.setBackgroundResource(R.drawable.bbs_ft_btn_unselect);
					helpFlag = 0;
				}

			}
		});

		// Same rule as the help flag: a missing f_cream extra counts as "0" and must otherwise
		// parse as an int.
		if (creamFlagText == null)
			creamFlagText = "0";
		creamFlag = Integer.parseInt(creamFlagText);
		if (creamFlag == 1)
			creamButton.setBackgroundResource(R.drawable.bbs_sj_btn_selected);

		creamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (creamFlag == 0) {
					creamButton
							.setBackgroundResource(R.drawable.bbs_sj_btn_selected);
					creamFlag = 1;
				} else {
					creamButton
							.setBackgroundResource(R.drawable.bbs_sj_btn_unselect);
					creamFlag = 0;
				}

			}
		});

		// Checks run in order and stop at the first one that fails. They are: a section list
		// exists but endId is null; the section button is visible but has no text; a new thread
		// that is not a draft has no title; the content is empty; the content holds emoji.
		// CreateTopicTask starts only when every check passes.
		goSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (typeNames != null && endId == null)
					AppUtils.showToast(activity, "请选择所属栏目");
				else if (typeButton.getVisibility() == View.VISIBLE
						&& typeButton.getText().toString().length() == 0)
					AppUtils.showToast(activity, "请选择所属栏目");
				else if (draftId == null && topicId == null
						&& titleInput.getText().length() == 0)
					AppUtils.showToast(activity, "请输入标题");
				else if (contentInput.getText().length() == 0) {
					AppUtils.showToast(activity, "请输入帖子内容");
				} else if (AppUtils.containsEmoji(contentInput.getText()
						.toString()))
					AppUtils.showToast(activity,
							"论坛不支持Emoji表情，请删除Emoji表情");

				else
					new CreateTopicTask().execute("");
			}
		});
		// TimerTask.run executes on the Timer's thread, so it only posts message 1 to
		// draftHandler, which reads the EditTexts on the main thread.
		autoSaveTask = new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				draftHandler.sendMessage(message);
			}
		};
		// The first autosave fires 5000 ms after load, then every 5000 ms until onDestroy cancels
		// the timer; a 12-second visit, for example, saves at 5 s and 10 s.
		timer.schedule(autoSaveTask, 5000, 5000);
		UserDataStore userDataStore = MusicApplication.getInstance()
				.getPrefStore(activity);

		// The clean flag is checked before "bbspost" is read below. This keeps a draft that was
		// sent or discarded from being restored into the form.
		String cleanFlag = userDataStore.getString("cleantextdata");
		if (cleanFlag.equals("clean") || cleanFlag.equals("none")) {
			userDataStore.clearString("bbspost");
			userDataStore.remove("bbspost");
			userDataStore.putString("clean", "cleantextdata");
		}
		// Restores mImgs through setImages so the image count badge updates, then restores the
		// title and content.
		JSONObject json = userDataStore.getJsonObject("bbspost");
		if (json != null) {
			JSONArray jsonImage = json.optJSONArray("mImgs");
			if (images == null)
				images = new ArrayList<String>();

			for (int i = 0; i < jsonImage.length(); i++) {
				images.add(jsonImage.optString(i));
			}
			setImages(images);

			titleInput.setText(json.optString("title"));
			contentInput.setText(json.optString("context"));
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so it uses the main looper and
	 * handleMessage runs on the UI thread. Each message rebuilds the whole {mImgs, title, context}
	 * object and replaces the stored bbspost value, so the newest snapshot always wins.
	 */
	Handler draftHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject tempJsonObject = new JSONObject();
			try {
				JSONArray tempJArray = new JSONArray();
				// With no images, an empty mImgs array is still written, which the restore loop in
				// onLoader reads as zero images.
				if (images != null) {
					int size = images.size();
					for (int i = 0; i < size; i++) {
						tempJArray.put(images.get(i));
					}
				}
				tempJsonObject.put("mImgs", tempJArray);

				tempJsonObject.put("title", titleInput.getText().toString());
				tempJsonObject.put("context", contentInput.getText().toString());
				MusicApplication
						.getInstance()
						.getPrefStore(activity)
						.putJsonObject(tempJsonObject,
								"bbspost");
			} catch (JSONException e) {
			}

			super.handleMessage(msg);
		}
	};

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

	/**
	 * Android's managed dialogs call this once per id and reuse the result on later showDialog(1)
	 * calls, so the rows shown are typeNames as they stood when the dialog was first displayed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择栏目");
			final SingleChoiceListener listener = new SingleChoiceListener();
			// Row 0 is pre-checked, matching SingleChoiceListener's starting index, so pressing
			// confirm without tapping a row picks the first section.
			builder.setSingleChoiceItems(typeNames, 0, listener);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					int index = listener.getSelectedIndex();

					String text = typeNames[index];
					typeButton.setText(text);
					// Only endId changes here; categoryId keeps the value it already had.
					endId = typeIds[index];
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Remembers the last tapped row so the positive button can read it.
	 */
	private class SingleChoiceListener implements DialogInterface.OnClickListener {
		private int selectedIndex = 0;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			selectedIndex = which;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}
	}

	/**
	 * Item 0 opens the camera and needs mounted external storage; item 1 opens the album screen.
	 * The list dialog is dismissed before either action starts.
	 */
	private void showImageSourceDialog() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(activity,
				android.R.style.Theme_Light);
		final String[] sources = { "拍照", "从相册中选择" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctw,
				android.R.layout.simple_list_item_1, sources);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle("选择照片");
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								takePhoto();
							} else {
								AppUtils.showToast(activity, "没有SD卡");
							}
							break;
						case 1:
							openPhotoAlbum();
							break;
						}
					}
				});
		builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Creates the jaldator folder under external storage if needed, picks a new .jpg name there
	 * and asks the camera app to write to that file. With no camera app, startActivityForResult
	 * throws ActivityNotFoundException and a toast is shown instead.
	 */
	protected void takePhoto() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,
					null);

			String tempPath = Environment.getExternalStorageDirectory()
					+ "/jaldator/";
			File tempFile = new File(tempPath);
			if (!tempFile.exists()) {
				tempFile.mkdirs();
			}

			photoPath = tempPath + AppUtils.generateFileName() + ".jpg";

			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(photoPath)));
			startActivityForResult(intent, 3023);
		} catch (ActivityNotFoundException localActivityNotFoundException) {
			Toast.makeText(this, "照片没有发现", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts PhotoCeActivity with this class's name in the class extra; no request code is used,
	 * so picked images do not come back through onActivityResult.
	 */
	protected void openPhotoAlbum() {

		Intent intent = new Intent();
		intent.putExtra("class", "BBSPostingActivity");
		intent.setClass(activity, PhotoCeActivity.class);
		activity.startActivity(intent);

	}

	/**
	 * Replaces the image list and clears attachIds, since ids from earlier uploads no longer match
	 * the new list. The badge shows the count, so three paths show "3", and an empty list hides
	 * the badge.
	 */
	public void setImages(List<String> imgs) {
		images = imgs;
		attachIds = new ArrayList<String>();
		if (imgs.size() != 0) {
			numTextView.setVisibility(View.VISIBLE);
			numTextView.setText("" + imgs.size());
		} else
			numTextView.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only camera request 3023 is handled, and a cancelled capture leaves the current images
		// unchanged; a successful one replaces the whole list with the single new photo.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 3023:
				attachIds = new ArrayList<String>();
				List<String> imgs = new ArrayList<String>();
				imgs.add(photoPath);
				setImages(imgs);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resets attachIds, then starts one upload per non-null path. The uploads run as separate
	 * tasks and append to the shared list as each succeeds, so the ids follow the order in which
	 * the uploads finish.
	 */
	private void uploadAttachments() {
		attachIds = new ArrayList<String>();
		if (images != null)
			for (int i = 0; i < images.size(); i++) {
				String path = images.get(i).toString();
				if (path != null) {
					new UploadImageTask().execute(path);
				}
			}
	}

	/**
	 * Takes one file path, shrinks the image with BitmapUtils, saves the result as a new file and
	 * posts it to UploadAttach together with the session fields. json stays null when the image
	 * cannot be decoded or the request throws, and onPostExecute reports that as a failed upload.
	 */
	private class UploadImageTask extends AsyncTask<String, String, String> {
		JSONObject json;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... path) {
			ApiClient api = new ApiClient(activity);
			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				UserDataStore store = new UserDataStore(activity);
				Bitmap imageBitmap = BitmapUtils.decodeSampledFileByWidth(path[0]);
				if (imageBitmap != null) {
					String fn = AppUtils.generateFileName();
					String savedPath = AppUtils.saveBitmap(fn, imageBitmap, activity);
					entity.addPart("userid",
							new StringBody(store.getString("uid")));
					entity.addPart("sid", new StringBody(store.getString("sid")));
					entity.addPart("code",
							new StringBody(store.getString("code")));
					entity.addPart("btime",
							new StringBody(store.getString("btime")));
					entity.addPart("sid", new StringBody(store.getString("sid")));
					entity.addPart("Filedata", new FileBody(new File(savedPath)));
					json = api.post("UploadAttach", entity);
					// The id is kept here, before CreateTopicTask (queued after this task) builds
					// its message.
					if (json.optInt("error") == 0) {
						if (attachIds == null)
							attachIds = new ArrayList<String>();
						attachIds.add(json.optJSONObject("attach").optString("id"));
					}
				}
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

		/**
		 * Shows the server's msg when error is non-zero; a successful upload shows nothing.
		 */
		protected void onPostExecute(String result) {
			if (json == null) {
				AppUtils.showToast(activity, "上传图片失败");
			} else {
				int error = json.optInt("error");
				if (error != 0) {
					String msg = json.optString("msg");
					AppUtils.showToast(activity, msg);
				}
			}

		}

	}

	/**
	 * Runs only when a draftid extra was given. It shows a loading dialog, posts the id to
	 * GetDraftById and, on error 0, copies f_title and f_content from info into the inputs. Any
	 * exception leaves draftJson null, so nothing changes apart from the dialog closing.
	 */
	private class GetDraftTask extends AsyncTask<String, String, String> {
		JSONObject draftJson;
		private LoadingDialog mLoadingDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingDialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... path) {
			ApiClient api = new ApiClient(activity);
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			UserDataStore store = new UserDataStore(activity);
			try {
				entity.addPart("sid",
						new StringBody(store.getString("sid"), Charset
								.forName("UTF-8")));
				entity.addPart("code",
						new StringBody(store.getString("code"), Charset
								.forName("UTF-8")));
				entity.addPart("btime",
						new StringBody(store.getString("btime"), Charset
								.forName("UTF-8")));
				entity.addPart("userid",
						new StringBody(store.getString("uid"), Charset
								.forName("UTF-8")));
				entity.addPart("id", new StringBody(draftId, Charset
						.forName("UTF-8")));

				draftJson = api.post("GetDraftById", entity);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			AppUtils.dismissLoadingDialog(activity, mLoadingDialog);
			if (draftJson != null) {
				int error = draftJson.optInt("error");
				if (!(error == 0)) {
					String msg = draftJson.optString("msg");
					AppUtils.showToast(activity, msg, true);
				} else {
					JSONObject info = draftJson.optJSONObject("info");
					draftTitle = info.optString("f_title");
					draftContent = info.optString("f_content");
					if (draftTitle != null)
						titleInput.setText(draftTitle);
					if (draftContent != null)
						contentInput.setText(draftContent);
				}
			}

		}

	}

	/**
	 * Saves the current form to the server through CreateDraft and is started from onSave. It
	 * sends the help and cream flags, the section ids when set, the title, the message with
	 * [attachimg] tags for ids already in attachIds, and draftid when editing an existing draft.
	 */
	private class CreateDraftTask extends AsyncTask<String, String, String> {
		JSONObject draftJson;
		UserDataStore store;
		private LoadingDialog mLoadingDialog;

		@Override
		protected void onPreExecute() {
			mLoadingDialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... path) {
			ApiClient api = new ApiClient(activity);
			try {
				store = new UserDataStore(activity);
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				entity.addPart("userid",
						new StringBody(store.getString("uid"), Charset
								.forName("UTF-8")));
				entity.addPart("sid",
						new StringBody(store.getString("sid"), Charset
								.forName("UTF-8")));
				entity.addPart("code",
						new StringBody(store.getString("code"), Charset
								.forName("UTF-8")));
				entity.addPart("btime",
						new StringBody(store.getString("btime"), Charset
								.forName("UTF-8")));
				entity.addPart("help", new StringBody("" + helpFlag, Charset
						.forName("UTF-8")));
				entity.addPart("cream", new StringBody("" + creamFlag, Charset
						.forName("UTF-8")));

				String content = contentInput.getText().toString();
				String title = titleInput.getText().toString();
				if (categoryId != null)
					entity.addPart("category", new StringBody(categoryId,
							Charset.forName("UTF-8")));

				if (endId != null)
					entity.addPart("endid",
							new StringBody(endId, Charset.forName("UTF-8")));

				if (content == null)
					content = "";

				if (title == null)
					title = "";

				// Each id adds a line break and a tag: content "hi" with ids 12 and 15 becomes "hi
				// \r\n [attachimg]12[/attachimg] \r\n [attachimg]15[/attachimg]".
				if (attachIds != null)
					for (int i = 0; i < attachIds.size(); i++) {
						content += " \r\n [attachimg]" + attachIds.get(i)
								+ "[/attachimg]";
					}
				entity.addPart("title", new StringBody(title, Charset
						.forName("UTF-8")));

				entity.addPart("message", new StringBody(content, Charset
						.forName("UTF-8")));

				if (draftId != null)
					entity.addPart("draftid", new StringBody(draftId, Charset
							.forName("UTF-8")));

				draftJson = api.post("CreateDraft", entity);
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

		/**
		 * A null result means the request failed outright. error 0 closes the screen and error 1
		 * shows the server message; any other code neither closes the screen nor shows anything.
		 */
		protected void onPostExecute(String result) {
			AppUtils.dismissLoadingDialog(activity, mLoadingDialog);
			if (draftJson == null) {
				AppUtils.showToast(activity, "保存草稿失败");
				return;
			}
			int error = draftJson.optInt("error");
			if (error == 0) {
				activity.finish();
			}
			String msg = draftJson.optString("msg");
			if (error == 1) {
				AppUtils.showToast(activity, msg);
			}
		}

	}

	/**
	 * Publishes the form: onPreExecute starts the image uploads, doInBackground picks the request
	 * from topicId and parentPostId, and onPostExecute clears the local draft and refreshes
	 * related screens on success.
	 */
	private class CreateTopicTask extends AsyncTask<String, String, String> {
		JSONObject topicJson;
		private LoadingDialog mLoadingDialog;

		@Override
		protected void onPreExecute() {
			mLoadingDialog = AppUtils.showLoadingDialog(activity);
			// Starts one UploadImageTask per entry in images. Each task appends its attach id to
			// attachIds when its upload is done, before this task's doInBackground runs.
			uploadAttachments();
		}

		@Override
		protected String doInBackground(String... path) {
			ApiClient api = new ApiClient(activity);
			try {
				UserDataStore store = new UserDataStore(activity);
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				entity.addPart("userid",
						new StringBody(store.getString("uid"), Charset
								.forName("UTF-8")));
				entity.addPart("sid",
						new StringBody(store.getString("sid"), Charset
								.forName("UTF-8")));
				entity.addPart("code",
						new StringBody(store.getString("code"), Charset
								.forName("UTF-8")));
				entity.addPart("btime",
						new StringBody(store.getString("btime"), Charset
								.forName("UTF-8")));
				entity.addPart("from", new StringBody("2", Charset
						.forName("UTF-8")));
				String content = contentInput.getText().toString();

				// Uses the same tag format as CreateDraftTask; only ids already in the list when
				// this line runs are included.
				if (attachIds != null)
					for (int i = 0; i < attachIds.size(); i++) {
						content += " \r\n [attachimg]" + attachIds.get(i)
								+ "[/attachimg]";
					}
				// Three cases: no topicId and no parentPostId is a new thread through CreateTopic
				// with title and section. topicId alone is a reply to that topic through reply. A
				// set parentPostId is a reply to that post, sending both topicid and pid.
				if (topicId == null
						&& parentPostId == null) {/* 发表新帖子 */
					entity.addPart("from", new StringBody("2", Charset
							.forName("UTF-8")));
					entity.addPart("forumid", new StringBody("0", Charset
							.forName("UTF-8")));
					if (categoryId != null)
						entity.addPart("category", new StringBody(categoryId,
								Charset.forName("UTF-8")));
					entity.addPart("endid",
							new StringBody(endId, Charset.forName("UTF-8")));
					entity.addPart("title", new StringBody(titleInput.getText()
							.toString(), Charset.forName("UTF-8")));
					entity.addPart("message", new StringBody(content, Charset
							.forName("UTF-8")));
					entity.addPart("discuz", new StringBody("0", Charset
							.forName("UTF-8")));
					entity.addPart("smilie", new StringBody("0", Charset
							.forName("UTF-8")));
					entity.addPart("mail", new StringBody("0", Charset
							.forName("UTF-8")));
					entity.addPart("sign", new StringBody("0", Charset
							.forName("UTF-8")));
					entity.addPart("attention_add", new StringBody("0", Charset
							.forName("UTF-8")));
					entity.addPart("app", new StringBody("musicbox", Charset
							.forName("UTF-8")));

					entity.addPart("help", new StringBody("" + helpFlag, Charset
							.forName("UTF-8")));
					entity.addPart("cream", new StringBody("" + creamFlag,
							Charset.forName("UTF-8")));

					// A post made from a draft carries its draftid.
					if (draftId != null)
						entity.addPart("draftid", new StringBody(draftId,
								Charset.forName("UTF-8")));
					if (fmDetailId != null)
						entity.addPart("fmdetailid", new StringBody(""
								+ fmDetailId, Charset.forName("UTF-8")));

					topicJson = api.post("CreateTopic", entity);
				} else if (parentPostId == null) {
					entity.addPart("from", new StringBody("2", Charset
							.forName("UTF-8")));
					entity.addPart("topicid", new StringBody(topicId, Charset
							.forName("UTF-8")));
					entity.addPart("message", new StringBody(content, Charset
							.forName("UTF-8")));
					entity.addPart("uname", new StringBody(store
							.getString("uname"), Charset.forName("UTF-8")));
					entity.addPart("app", new StringBody("musicbox", Charset
							.forName("UTF-8")));
					topicJson = api.post("reply", entity);
				} else {
					entity.addPart("from", new StringBody("2", Charset
							.forName("UTF-8")));
					entity.addPart("topicid", new StringBody(topicId, Charset
							.forName("UTF-8")));
					entity.addPart("pid", new StringBody(parentPostId, Charset
							.forName("UTF-8")));
					entity.addPart("message", new StringBody(content, Charset
							.forName("UTF-8")));
					entity.addPart("uname", new StringBody(store
							.getString("uname"), Charset.forName("UTF-8")));
					entity.addPart("app", new StringBody("musicbox", Charset
							.forName("UTF-8")));
					topicJson = api.post("reply", entity);

				}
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

		protected void onPostExecute(String result) {
			AppUtils.dismissLoadingDialog(activity, mLoadingDialog);
			if (topicJson == null) {
				AppUtils.showToast(activity, "发帖失败");
			} else {
				// error 1 and 2 show the server message and keep the screen open. Any other value,
				// including a missing field, which optInt reads as 0, counts as success.
				int error = topicJson.optInt("error");
				final int score = topicJson.optInt("score");
				String msg = topicJson.optString("msg");
				if (error == 1) {
					AppUtils.showToast(activity, msg);
				} else if (error == 2) {

					// New posts use the three-argument toast variant; replies use the plain one.
					if (titleText.getText().toString().equals("回复")) {
						AppUtils.showToast(activity, msg);
					} else {
						AppUtils.showToast(activity, msg, true);
					}

				} else {
					// The local autosave is dropped now and again when the success dialog is
					// confirmed, because the still-running timer can write bbspost again in
					// between.
					UserDataStore store = new UserDataStore(activity);
					store.clearString("bbspost");
					store.remove("bbspost");
					store.putString("clean", "cleantextdata");

					// For a new thread, the product and content lists reload through their static
					// instances and the PublishPostSuccess broadcast goes out. A dialog then waits
					// for confirmation before closing the screen.
					if (topicId == null && parentPostId == null) {
						if (BBSListProductActivity.instance != null)
							BBSListProductActivity.instance.reloadData();
						if (BBSListContentActivity.instance != null)
							BBSListContentActivity.instance.reload();

						Intent intent = new Intent();
						intent.setAction("cn.jaldator.musicbox.BBS.BBSPostingActivity.PublishPostSuccess");
						activity.sendBroadcast(intent);

						AlertDialog.Builder publish = new AlertDialog.Builder(
								activity);
						publish.setMessage("发帖成功");
						publish.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UserDataStore store = new UserDataStore(
												activity);
										store.clearString("bbspost");
										store.remove("bbspost");
										store.putString("clean", "cleantextdata");
										activity.finish();
										dialog.cancel();
										// A positive score from the response is shown as an icon
										// toast once finish() has been called.
										if (score > 0) {
											AppUtils.showIconToast(getApplicationContext(), R.drawable.user_jifen,
													"积分+"+score, Toast.LENGTH_SHORT);
										}

									}
								});
						publish.show();

					} else {

						// For a reply, the topic detail screens refresh instead, and the
						// replyPostSuccess broadcast is sent.
						if (BBSWebInfoActivity.instance != null)
							BBSWebInfoActivity.instance.onRefresh();

						if (BBSWebInfoHFActivity.instance != null) {
							BBSWebInfoHFActivity.instance.reload();
						}

						Intent intent = new Intent();
						// Receivers tell the two broadcasts apart by action string.
						intent.setAction("cn.jaldator.musicbox.BBS.BBSPostingActivity.replyPostSuccess");
						activity.sendBroadcast(intent);

						try {

							AlertDialog.Builder publish = new AlertDialog.Builder(
									activity);
							publish.setMessage("回复成功");
							publish.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											UserDataStore store = new UserDataStore(
													activity);
											store.clearString("bbspost");
											store.remove("bbspost");
											store.putString("clean", "cleantextdata");
											activity.finish();
											dialog.cancel();
											if (score > 0) {
												AppUtils.showIconToast(getApplicationContext(), R.drawable.user_jifen,
														"积分+"+score, Toast.LENGTH_SHORT);
											}
										}
									});
							publish.show();

						} catch (Exception e) {
						}

					}

				}

			}

		}

	}

	/**
	 * Builds a two-wheel section picker from the stored top and childs objects. topName[i] and
	 * childName[i] come from the same key, so the child wheel for top row i lists childs[key].
	 * Wheel listeners keep selectedTopIndex, selectedTypeId and selectedChildId current, and the
	 * confirm button copies the result into categoryId and endId.
	 */
	public void showTypeSelector() {
		// The keyboard is hidden first so it does not cover the wheels in select_type_layout.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(
					getWindow().getDecorView().getWindowToken(), 0);
		}

		final LinearLayout layout = (LinearLayout) activity
				.findViewById(R.id.select_type_layout);
		layout.setVisibility(View.VISIBLE);

		final WheelView typeTop = (WheelView) findViewById(R.id.type_top);
		final WheelView typeChild = (WheelView) findViewById(R.id.type_child);

		//取得底层数据
		UserDataStore dataStore = new UserDataStore(activity);
		JSONObject jo = dataStore.getJsonObject("top");
		JSONArray keys = new JSONArray();
		JSONObject childJo = dataStore.getJsonObject("childs");
		// Keys are collected into a JSONArray so the rows keep one fixed order across the name
		// arrays and the listeners' lookups by index.
		Iterator<String> it = jo.keys();
		while (it.hasNext()) {
			keys.put(it.next());
		}

		final String[] topName = new String[keys.length()];
		final String[][] childName = new String[keys.length()][];
		for (int i = 0; i < keys.length(); i++) {
			JSONObject topJo = null;
			String top = keys.opt(i) + "";
			try {
				topJo = jo.getJSONObject(top);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				topName[i] = topJo.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		for (int i = 0; i < keys.length(); i++) {
			JSONArray childJa = null;
			String top = keys.opt(i) + "";
			try {
				childJa = childJo.getJSONArray(top);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String[] nameArray = new String[childJa.length()];
			for (int j = 0; j < childJa.length(); j++) {
				JSONObject childJObj = null;
				try {
					childJObj = childJa.getJSONObject(j);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					nameArray[j] = childJObj.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			childName[i] = nameArray;
		}

		typeTop.setVisibleItems(5);
		typeTop.setAdapter(new ArrayWheelAdapter<String>(topName));

		typeChild.setVisibleItems(5);

		// Changing the top row resets the child wheel to entry 0 of the new list and sets
		// selectedChildId to 0, so confirm then fills in that first child's id.
		typeTop.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedTopName = topName[newValue];
				selectedTopIndex = newValue;
				selectedChildId = 0;
				typeChild.setAdapter(new ArrayWheelAdapter<String>(childName[newValue]));
				typeChild.setCurrentItem(0);

				selectedChildName = childName[selectedTopIndex][0];

				JSONObject json = null;
				try {
					json = jo.getJSONObject(keys.opt(selectedTopIndex) + "");
					selectedTypeId = json.getInt("f_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// Coming from the publish button, the picker opens on top entry 0 and child entry 5 and
		// reads both ids at once, so childs for the first key must hold at least six entries.
		// Otherwise only the top wheel is moved to entry 2.
		if (fromPublishFlag){
			typeTop.setCurrentItem(0);
			typeChild.setAdapter(new ArrayWheelAdapter<String>(
					childName[0]));
			typeChild.setCurrentItem(5);
			selectedTopName = topName[0];
			selectedTopIndex = 0;
			selectedChildName = childName[selectedTopIndex][0];
			JSONObject json = null;
			try {
				json = jo.getJSONObject(keys.opt(selectedTopIndex) + "");
				selectedTypeId = json.getInt("f_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			selectedChildName = childName[selectedTopIndex][5];
			JSONArray childJa = null;
			try {
				childJa = childJo.getJSONArray(keys.opt(selectedTopIndex) + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONObject childJObj = null;
			try {
				childJObj = childJa.getJSONObject(5);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				selectedChildId = childJObj.getInt("f_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			typeTop.setCurrentItem(2);
		}


		// A child row change looks up that row's f_id in childs under the current top key.
		typeChild.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedChildName = childName[selectedTopIndex][newValue];
				JSONArray children = null;
				try {
					children = childJo.getJSONArray(keys.opt(selectedTopIndex)
							+ "");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONObject childObj = null;
				try {
					childObj = children.getJSONObject(newValue);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					selectedChildId = childObj.getInt("f_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		Button confirm = (Button) activity
				.findViewById(R.id.button_type_ok);
		confirm.setOnClickListener(new View.OnClickListener() {

			// Hides the picker and fills defaults: an unset top id becomes top entry 0, and an
			// unset child id becomes entry 0 of the current top. Example: selectedTypeId 4 and
			// selectedChildId 17 give categoryId "4" and endId "17", and the button shows that
			// child's name.
			@Override
			public void onClick(View view) {
				layout.setVisibility(View.GONE);

				JSONObject json = null;
				if (selectedTypeId == 0) {
					selectedTopName = topName[0];
					selectedTopIndex = 0;
					selectedChildName = childName[selectedTopIndex][0];

					try {
						json = jo.getJSONObject(keys.opt(selectedTopIndex) + "");
						selectedTypeId = json.getInt("f_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				if (selectedChildId == 0) {
					selectedChildName = childName[selectedTopIndex][0];
					JSONArray children = null;
					try {
						children = childJo.getJSONArray(keys
								.opt(selectedTopIndex) + "");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONObject childObj = null;
					try {
						childObj = children.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						selectedChildId = childObj.getInt("f_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				categoryId = selectedTypeId + ""; // 将选中的值默认设为一级分类
				endId = selectedChildId + ""; // 将选中的值默认设为二级分类

				typeButton.setText(selectedChildName);
			}

		});

	}

	/**
	 * Treats empty ids as "0". When both ids are non-zero, it finds the child under
	 * childs[categoryId] whose f_id equals endId and shows its name. Example: categoryId "3" with
	 * endId "17" scans childs["3"] for f_id "17", and no match leaves the button text empty. Both
	 * ids must be non-null, as onLoader checks before calling.
	 */
	public void showSelectedType() {
		if (categoryId.equals(""))
			categoryId = "0";
		if (endId.equals(""))
			endId = "0";
		if (!categoryId.equals("0") && !endId.equals("0")) {
			UserDataStore dataStore = new UserDataStore(activity);
			JSONObject childs = dataStore.getJsonObject("childs"); // 取二级栏目对象
			JSONArray temp = childs.optJSONArray(categoryId); // 取二级栏目

			String name = "";
			for (int i = 0; i < temp.length(); i++) {
				JSONObject json = temp.optJSONObject(i);
				String id = json.optString("f_id");
				if (id.equals(endId)) {
					name = "" + json.optString("name");
					break;
				}
			}

			typeButton.setText(name);
		}
	}

	/**
	 * Returns the stored child list for categoryId; optJSONArray gives null when no array is
	 * stored under that key.
	 */
	public JSONArray getChildCategories() {
		UserDataStore dataStore = new UserDataStore(activity);
		JSONObject childs = dataStore.getJsonObject("childs"); // 取二级栏目对象
		return childs.optJSONArray(categoryId); // 取二级栏目
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (PhotoAlbumActivity.instance != null) {
			PhotoAlbumActivity.selectedPaths.clear();
		}
		if (timer != null)
			timer.cancel();
	}

	@Override
	public void onCancel() {
		postMenu.hide();
	}

	/**
	 * Marks the store "noclean" so the next onLoader restores the local autosave, then sends the
	 * form as a server draft; CreateDraftTask closes the screen on success.
	 */
	@Override
	public void onSave() {
		postMenu.hide();
		new UserDataStore(activity).putString("noclean", "cleantextdata");
		new CreateDraftTask().execute("");
	}

	/**
	 * Discard path: removes the local autosave, writes the clean marker that makes onLoader skip
	 * the restore, and closes the screen.
	 */
	@Override
	public void onConfirm() {
		postMenu.hide();
		UserDataStore store = MusicApplication.getInstance().getPrefStore(activity);
		store.remove("bbspost");
		store.clearString("bbspost");
		store.putString("clean", "cleantextdata");
		finish();
	}
	
	@Override
	public void onBackPressed() {
		if(topicId != null && topicId.length() != 0){
			UserDataStore store = new UserDataStore(activity);
			store.clearString("bbspost");
			store.remove("bbspost");
			store.putString("clean", "cleantextdata");
		}	
		if(contentInput.getText().length() != 0 || titleInput.getText().length() != 0){
			if (postMenu == null){
				postMenu = new ConfirmBox(activity, null, null,
						null);
				postMenu.setListener(BBSPostingActivity.this);
			}
			else
				postMenu.show();
		}
		else
			activity.finish();
	}
}
