package cn.jaldator.music.BBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.widget.PhotoAlbum.imageloader.PhotoAlbumActivity;
import cn.jaldator.framework.library.widget.PhotoAlbum.imageloader.PhotoCeActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

/** Posting: replies, new topics, questions, photos, drafts, and the checks before sending. */
@RunWith(RobolectricTestRunner.class)
public class BBSPostingActivityTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		Forum.login("小雨妈妈", "123456");
		// the categories the main screen stores at start
		JSONObject categories = Forum.call("GetMusicTopicCategory");
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		store.putJsonObject(categories.getJSONObject("top"), "top");
		store.putJsonObject(categories.getJSONObject("childs"), "childs");
	}

	private BBSPostingActivity open(Intent intent) {
		return Robolectric.buildActivity(BBSPostingActivity.class, intent).setup().get();
	}

	private static void write(BBSPostingActivity posting, String title, String text) {
		((EditText) posting.findViewById(R.id.editText_title)).setText(title);
		((EditText) posting.findViewById(R.id.editText_context)).setText(text);
	}

	/** Sends and waits for the answer dialog, whose message it returns after pressing 确定. */
	private static String send(BBSPostingActivity posting) throws Exception {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		posting.findViewById(R.id.button_go_send).performClick();
		Forum.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(done).getMessage().toString();
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		return message;
	}

	private static JSONObject topic(int id) throws Exception {
		return TestServer.server().state.find("topics", "f_id", id);
	}

	@Test
	public void repliesToATopicAndToAReply() throws Exception {
		BBSPostingActivity posting = open(new Intent().putExtra("aid", "202"));
		assertEquals("回复", ((TextView) posting.findViewById(R.id.title)).getText().toString());
		write(posting, "", "姜糖水真的有用，谢谢！");
		assertEquals("回复成功", send(posting));
		assertTrue(posting.isFinishing());
		assertEquals(2, topic(202).getInt("f_reviews"));

		posting = open(new Intent().putExtra("aid", "202").putExtra("yid", "303"));
		write(posting, "", "我也试试");
		assertEquals("回复成功", send(posting));
		JSONArray floors = Forum.call("GetTopicByIdNew", "id", "202", "page", "0").getJSONArray("review");
		assertEquals("我也试试", floors.getJSONObject(1).getJSONArray("f_replay").getJSONObject(0).getString("replay"));
	}

	@Test
	public void postsANewTopicThatShowsInItsBoardAndOpens() throws Exception {
		BBSListContentActivity board = Robolectric.buildActivity(BBSListContentActivity.class,
				new Intent().putExtra("istop", 0).putExtra("cid", "2").putExtra("eid", "21")).setup().get();
		final ListView list = (ListView) board.findViewById(R.id.lv_toptopic_posts);
		Forum.waitFor(() -> Forum.rows(list).contains("孕8周建档"));
		board.findViewById(R.id.button_go_posting).performClick();
		BBSPostingActivity posting = open(Forum.started(shadowOf(board), BBSPostingActivity.class.getName()));
		assertEquals("孕早期", ((TextView) posting.findViewById(R.id.btn_type)).getText().toString());
		write(posting, "孕10周可以运动吗", "想去游泳，不知道安全不安全。");
		assertEquals("发帖成功", send(posting));
		Forum.waitFor(() -> Forum.rows(list).contains("孕10周可以运动吗"));

		JSONObject created = Forum.call("GetTWTopicList", "page", "0", "limit", "1").getJSONArray("topic").getJSONObject(0);
		BBSWebInfoActivity page = Robolectric.buildActivity(BBSWebInfoActivity.class,
				new Intent().putExtra("aid", created.getString("f_id"))).setup().get();
		Forum.waitFor(() -> String.valueOf(shadowOf(page.getWebView()).getLastLoadDataWithBaseURL() == null ? ""
				: shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data).contains("想去游泳"));
	}

	@Test
	public void asksAQuestionAndChecksWhatIsMissing() throws Exception {
		BBSPostingActivity posting = open(new Intent().putExtra("f_help", "1").putExtra("cid", "2").putExtra("eid", "21"));
		write(posting, "", "内容");
		posting.findViewById(R.id.button_go_send).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		write(posting, "标题", "");
		posting.findViewById(R.id.button_go_send).performClick();
		assertEquals("请输入帖子内容", ShadowToast.getTextOfLatestToast());
		write(posting, "标题", "😀");
		posting.findViewById(R.id.button_go_send).performClick();
		assertEquals("论坛不支持Emoji表情，请删除Emoji表情", ShadowToast.getTextOfLatestToast());

		new UserDataStore(posting).putString("expired", "sid");
		write(posting, "孕期能喝咖啡吗", "每天一杯可以吗？");
		posting.findViewById(R.id.button_go_send).performClick();
		Forum.waitFor(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		Forum.login("小雨妈妈", "123456");
		assertEquals("发帖成功", send(posting));
		JSONObject asked = TestServer.server().state.find("topics", "f_title", "孕期能喝咖啡吗");
		assertEquals(1, asked.getInt("f_help"));
	}

	static File folder;

	/** The phone's picture index (MediaStore), holding the pictures of the folder. */
	public static class Media extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (File file : folder.listFiles()) {
				rows.addRow(new Object[] { file.getPath() });
			}
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Test
	public void attachesPhotosFromTheAlbumAndTheCamera() throws Exception {
		BBSPostingActivity posting = open(new Intent().putExtra("cid", "2").putExtra("eid", "21"));
		posting.findViewById(R.id.btn_pic).performClick();
		AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(source).clickOnItem(1);
		Intent album = Forum.started(shadowOf(posting), PhotoCeActivity.class.getName());
		assertEquals("BBSPostingActivity", album.getStringExtra("class"));
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		posting.findViewById(R.id.btn_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(posting).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());

		// the album list shows the folder of two pictures; its album screen hands both to the posting screen
		folder = new File(posting.getFilesDir(), "DCIM");
		folder.mkdirs();
		for (String name : new String[] { "a.png", "b.png" }) {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		Robolectric.buildContentProvider(Media.class).create("media");
		PhotoCeActivity albums = Robolectric.buildActivity(PhotoCeActivity.class, album).setup().get();
		final GridView folders = (GridView) albums.findViewById(R.id.photoce_id);
		Forum.waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		PhotoAlbumActivity picker = Robolectric.buildActivity(PhotoAlbumActivity.class,
				Forum.started(shadowOf(albums), PhotoAlbumActivity.class.getName())).setup().get();
		final GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
		Forum.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		picker.findViewById(R.id.button_go_send).performClick();
		assertEquals("2", ((TextView) posting.findViewById(R.id.textView_num)).getText().toString());

		write(posting, "晒晒B超单", "宝宝很健康");
		assertEquals("发帖成功", send(posting));
		JSONObject shown = TestServer.server().state.find("topics", "f_title", "晒晒B超单");
		assertEquals(2, shown.getJSONArray("f_images").length());
		assertTrue(TestServer.server().state.uploads.containsKey(shown.getJSONArray("f_images").getString(0)));
	}

	@Test
	public void savesADraftOnLeavingAndOpensItAgain() throws Exception {
		BBSPostingActivity posting = open(new Intent().putExtra("cid", "2").putExtra("eid", "21"));
		write(posting, "待产包清单", "还没想好，先存一下");
		Thread.sleep(5500); // the auto-save timer runs every 5 s
		ShadowLooper.idleMainLooper();
		JSONObject local = new UserDataStore(posting).getJsonObject("bbspost");
		assertEquals("待产包清单", local.getString("title"));

		posting.findViewById(R.id.button_go_back).performClick();
		posting.findViewById(R.id.btn_save).performClick();
		final BBSPostingActivity leaving = posting;
		Forum.waitFor(() -> leaving.isFinishing());
		JSONObject draft = TestServer.server().state.find("bbs_drafts", "f_title", "待产包清单");

		// the text kept on the device comes back when the screen opens again
		posting = open(new Intent().putExtra("cid", "2").putExtra("eid", "21"));
		assertEquals("还没想好，先存一下", ((EditText) posting.findViewById(R.id.editText_context)).getText().toString());

		// the draft from the server (the list of drafts opens it with its id), nothing kept on the device
		new UserDataStore(posting).putString("clean", "cleantextdata");
		posting = open(new Intent().putExtra("draftid", draft.getString("f_id")).putExtra("cid", draft.getString("f_category"))
				.putExtra("eid", draft.getString("f_endid")).putExtra("f_help", draft.getString("f_help")));
		final EditText title = (EditText) posting.findViewById(R.id.editText_title);
		Forum.waitFor(() -> title.getText().toString().equals("待产包清单"));
		write(posting, "待产包清单", "妈妈用品和宝宝用品");
		assertEquals("发帖成功", send(posting));
		assertEquals(null, TestServer.server().state.find("bbs_drafts", "f_title", "待产包清单"));
	}

	@Test
	public void postingWhileLoggedOutLogsInFirstAndGoesOn() throws Exception {
		new UserDataStore(RuntimeEnvironment.getApplication()).putString("", "sid");
		BBSWebInfoActivity topic = Robolectric.buildActivity(BBSWebInfoActivity.class,
				new Intent().putExtra("aid", "202").putExtra("cid", "2").putExtra("eid", "21")).setup().get();
		topic.findViewById(R.id.it_detail_reply).performClick();
		Intent toLogin = Forum.started(shadowOf(topic), "cn.jaldator.music.User.UserLoginActivity");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText("小雨妈妈");
		((EditText) login.findViewById(R.id.edit_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		Intent next = Forum.started(shadowOf(login), BBSPostingActivity.class.getName());
		assertEquals("202", next.getStringExtra("aid"));
	}
}
