/*
 * Exercises the posting screen end to end against the TestServer. Each test starts logged in, with
 * the board categories stored as the main screen would store them. Posting screens are opened
 * through open() so that tearDown can destroy them; text goes in through write() and is sent
 * through send(). Results are read from the server's topics, bbs_drafts and uploads tables, and
 * from the screens that show them: board lists, topic pages, the photo pickers fed by the Media
 * provider, and the login screen for a logged-out user.
 */
package cn.jaldator.music.BBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.widget.PhotoAlbum.imageloader.PhotoAlbumActivity;
import cn.jaldator.framework.library.widget.PhotoAlbum.imageloader.PhotoCeActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

/** Posting: replies, new topics, questions, photos, drafts, login first, and the checks before sending. */
@RunWith(RobolectricTestRunner.class)
public class BBSPostingActivityTest {

	/**
	 * Key/value extras for a new topic on board 21 of category 2, passed to open(String...) as
	 * pairs.
	 */
	private static final String[] BOARD = { "cid", "2", "eid", "21" };

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// Every test begins with a session from this login; tests that need none or a bad one
		// overwrite sid themselves.
		Forum.login("小雨妈妈", "123456");
		// the categories the main screen stores at start
		JSONObject categories = Forum.call("GetMusicTopicCategory");
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		store.putJsonObject(categories.getJSONObject("top"), "top");
		store.putJsonObject(categories.getJSONObject("childs"), "childs");
	}

	/**
	 * Each controller built through open() is kept here until tearDown. The list is static because
	 * the helpers that fill it are static.
	 */
	private static final List<ActivityController<BBSPostingActivity>> opened = new ArrayList<>();

	/** Destroys the posting screens, as leaving them does: their auto-save timer would go on into later tests. */
	@After
	public void tearDown() {
		for (ActivityController<BBSPostingActivity> controller : opened) {
			// Destroying each screen ends its auto-save timer; a screen left alive could write its
			// draft during a later test.
			controller.destroy();
		}
		opened.clear();
	}

	/**
	 * Both open overloads end here, so no posting screen escapes tearDown. setup() runs the
	 * lifecycle up to a visible screen before it is returned.
	 */
	private static BBSPostingActivity open(Intent intent) {
		ActivityController<BBSPostingActivity> controller = Robolectric.buildActivity(BBSPostingActivity.class, intent);
		opened.add(controller);
		return controller.setup().get();
	}

	private static BBSPostingActivity open(String... extras) {
		Intent intent = new Intent();
		// Extras come as key, value pairs, so "aid", "202" puts aid=202. An odd count throws
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return open(intent);
	}

	private static void write(BBSPostingActivity posting, String title, String text) {
		((EditText) posting.findViewById(R.id.editText_title)).setText(title);
		((EditText) posting.findViewById(R.id.editText_context)).setText(text);
	}

	/** Sends, presses 确定 on the answer dialog and returns its message. */
	private static String send(BBSPostingActivity posting) throws Exception {
		// The dialog shown before sending is kept so that the answer is recognised by identity. A
		// new dialog with the same message as an earlier one would still count.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		posting.findViewById(R.id.button_go_send).performClick();
		Forum.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The 確定 button of the answer dialog is its negative button. Idling the main looper
		// afterwards lets the click's work, such as finishing the screen, run before the test
		// checks it.
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(done).getMessage().toString();
	}

	private static String toastAfterSend(BBSPostingActivity posting, String title, String text) {
		write(posting, title, text);
		posting.findViewById(R.id.button_go_send).performClick();
		// The toast is read straight after the click, which suits the checks the screen makes
		// before anything is sent. If the click shows no toast, the latest earlier toast comes
		// back.
		return ShadowToast.getTextOfLatestToast();
	}

	/** A finger on the middle of the view, through its window as a phone delivers it. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// The centre of the view in window coordinates. Integer halves truncate, so a
		// 101-pixel-wide view at x 0 is touched at 50.
		float x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
		// The events go through the root view rather than performClick, so the touch reaches
		// whatever the hit test finds at that point. The up event comes 50 ms after the down.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	private static JSONObject topic(String field, Object value) throws Exception {
		return TestServer.server().state.find("topics", field, value);
	}

	@Test
	public void repliesToATopicAndToAReply() throws Exception {
		BBSPostingActivity posting = open("aid", "202");
		assertEquals("回复", ((TextView) posting.findViewById(R.id.title)).getText().toString());
		write(posting, "", "姜糖水真的有用，谢谢！");
		assertEquals("回复成功", send(posting));
		assertTrue(posting.isFinishing());
		// The server's row for topic 202 must show a reply count of 2 after this reply.
		assertEquals(2, topic("f_id", 202).getInt("f_reviews"));

		// With a yid the screen replies to reply 303. The server nests the text under the second
		// floor of page 0, as the first entry of its f_replay.
		write(posting = open("aid", "202", "yid", "303"), "", "我也试试");
		assertEquals("回复成功", send(posting));
		JSONObject floor = Forum.call("GetTopicByIdNew", "id", "202", "page", "0").getJSONArray("review").getJSONObject(1);
		assertEquals("我也试试", floor.getJSONArray("f_replay").getJSONObject(0).getString("replay"));
	}

	@Test
	public void postsANewTopicThatShowsInItsBoardAndOpens() throws Exception {
		BBSListContentActivity board = Robolectric.buildActivity(BBSListContentActivity.class,
				new Intent().putExtra("istop", 0).putExtra("cid", "2").putExtra("eid", "21")).setup().get();
		final ListView list = (ListView) board.findViewById(R.id.lv_toptopic_posts);
		Forum.waitFor(() -> Forum.rows(list).contains("孕8周建档"));
		board.findViewById(R.id.button_go_posting).performClick();
		// The board's posting button hands its board extras to the posting screen, whose type
		// button then shows the board's name. The new topic must then appear in the board list,
		// which is still open.
		BBSPostingActivity posting = open(Forum.started(shadowOf(board), BBSPostingActivity.class.getName()));
		assertEquals("孕早期", ((TextView) posting.findViewById(R.id.btn_type)).getText().toString());
		write(posting, "孕10周可以运动吗", "想去游泳，不知道安全不安全。");
		assertEquals("发帖成功", send(posting));
		Forum.waitFor(() -> Forum.rows(list).contains("孕10周可以运动吗"));

		Forum.clickRow(list, "孕10周可以运动吗");
		final BBSWebInfoActivity page = Robolectric.buildActivity(BBSWebInfoActivity.class,
				Forum.started(shadowOf(board), BBSWebInfoActivity.class.getName())).setup().get();
		// The page's HTML is read from the last loadDataWithBaseURL. Until one happens, the
		// condition sees an empty string instead of failing on null.
		Forum.waitFor(() -> String.valueOf(shadowOf(page.getWebView()).getLastLoadDataWithBaseURL() == null ? ""
				: shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data).contains("想去游泳"));
	}

	@Test
	public void asksAQuestionAndChecksWhatIsMissing() throws Exception {
		// as the forum tab's 提问 opens it: the type picker starts at the first board's sixth child
		BBSPostingActivity posting = open(new Intent().putExtra("title", "").putExtra("is_form_bbs_publish_bt", true).putExtra("f_help", "1"));
		// Opening and confirming the type picker without a change keeps its starting board, which
		// the server stores as f_board_id 16.
		posting.findViewById(R.id.btn_type).performClick();
		posting.findViewById(R.id.button_type_ok).performClick();
		// Each check is reached by leaving out one part in turn: an empty title, then an empty
		// text, then a text that is only an emoji.
		assertEquals("请输入标题", toastAfterSend(posting, "", "内容"));
		assertEquals("请输入帖子内容", toastAfterSend(posting, "标题", ""));
		assertEquals("论坛不支持Emoji表情，请删除Emoji表情", toastAfterSend(posting, "标题", "😀"));
		// The string expired is stored as the session id, so the next send reaches the server and
		// comes back with the login-expired toast.
		new UserDataStore(posting).putString("expired", "sid");
		toastAfterSend(posting, "孕期能喝咖啡吗", "每天一杯可以吗？");
		Forum.waitFor(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		Forum.login("小雨妈妈", "123456");
		assertEquals("发帖成功", send(posting));
		// The f_help extra of 1 reaches the server as the topic's f_help.
		assertEquals(1, topic("f_title", "孕期能喝咖啡吗").getInt("f_help"));
		assertEquals(16, topic("f_title", "孕期能喝咖啡吗").getInt("f_board_id"));
	}

	static File folder;

	/**
	 * Answers every query with one DATA row per file in folder, whatever the uri, selection or
	 * order. folder must point at an existing directory before the first query; otherwise the loop
	 * throws NullPointerException.
	 */
	public static class Media extends ContentProvider {
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (File file : folder.listFiles()) {
				rows.addRow(new Object[] { file.getPath() });
			}
			return rows;
		}

		/**
		 * Only query is used here: the other methods accept nothing and return true, null or zero.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void attachesPhotosFromTheAlbumAndTheCamera() throws Exception {
		BBSPostingActivity posting = open(BOARD);
		// Storage is set to mounted first. Item 0 of the picture dialog then starts IMAGE_CAPTURE,
		// and item 1 opens the album list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		posting.findViewById(R.id.btn_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(posting).getNextStartedActivity().getAction());
		posting.findViewById(R.id.btn_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent albums = Forum.started(shadowOf(posting), PhotoCeActivity.class.getName());

		// the phone's pictures: a folder of two, as the picture index lists them
		folder = new File(posting.getFilesDir(), "DCIM");
		folder.mkdirs();
		for (int i = 0; i < 2; i++) {
			// Two 8x8 PNGs in one folder give the provider two rows, so the album list shows 1
			// folder and the picker 2 pictures.
			FileOutputStream out = new FileOutputStream(new File(folder, i + ".png"));
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		// Registered under the authority media, which is the MediaStore authority, so the album
		// screens' image queries land in Media.query.
		Robolectric.buildContentProvider(Media.class).create("media");
		PhotoCeActivity list = Robolectric.buildActivity(PhotoCeActivity.class, albums).setup().get();
		final GridView folders = (GridView) list.findViewById(R.id.photoce_id);
		Forum.waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		PhotoAlbumActivity picker = Robolectric.buildActivity(PhotoAlbumActivity.class,
				Forum.started(shadowOf(list), PhotoAlbumActivity.class.getName())).setup().get();
		final GridView grid = (GridView) picker.findViewById(R.id.id_gridView);
		Forum.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		// The picker's send button brings the two picked pictures back to the posting screen,
		// whose counter then reads 2.
		picker.findViewById(R.id.button_go_send).performClick();
		assertEquals("2", ((TextView) posting.findViewById(R.id.textView_num)).getText().toString());

		write(posting, "晒晒B超单", "宝宝很健康");
		assertEquals("发帖成功", send(posting));
		// The second stored image name must be a key in the server's uploads, so the picture files
		// went up along with the topic.
		String image = topic("f_title", "晒晒B超单").getJSONArray("f_images").getString(1);
		assertTrue(TestServer.server().state.uploads.containsKey(image));
	}

	@Test
	public void savesADraftOnLeavingAndOpensItAgain() throws Exception {
		BBSPostingActivity posting = open(BOARD);
		write(posting, "待产包清单", "还没想好，先存一下");
		// Sleeps in real time past one 5 s tick, then idles the looper, so the draft is in
		// UserDataStore under bbspost before it is read.
		Thread.sleep(5500); // the auto-save timer runs every 5 s
		ShadowLooper.idleMainLooper();
		assertEquals("待产包清单", new UserDataStore(posting).getJsonObject("bbspost").getString("title"));

		posting.findViewById(R.id.button_go_back).performClick();
		// the box's dimmed page holds the screen: a finger where 选择照片 lies opens nothing
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		ShadowLooper.idleMainLooper();
		// A real touch is needed here, because performClick would reach the button even with the
		// dialog over it. The check is that no new dialog appears.
		tap(posting.findViewById(R.id.btn_pic));
		assertTrue(shown == ShadowAlertDialog.getLatestAlertDialog());
		// After btn_save is tapped in the dialog, the screen finishes and the draft is found in
		// the server's bbs_drafts table.
		tap(posting.findViewById(R.id.btn_save));
		final BBSPostingActivity leaving = posting;
		Forum.waitFor(() -> leaving.isFinishing());
		JSONObject draft = TestServer.server().state.find("bbs_drafts", "f_title", "待产包清单");
		// the text kept on the device comes back
		posting = open(BOARD);
		assertEquals("还没想好，先存一下", ((EditText) posting.findViewById(R.id.editText_context)).getText().toString());

		// the draft list opens the server's draft (nothing kept on the device)
		new UserDataStore(posting).putString("clean", "cleantextdata");
		// Opening with draftid and the draft's own board fields loads the draft from the server.
		// Sending it as a topic removes it from bbs_drafts, so find returns null.
		posting = open("draftid", draft.getString("f_id"), "cid", draft.getString("f_category"), "eid",
				draft.getString("f_endid"), "f_help", draft.getString("f_help"));
		final EditText title = (EditText) posting.findViewById(R.id.editText_title);
		Forum.waitFor(() -> title.getText().toString().equals("待产包清单"));
		write(posting, "待产包清单", "妈妈用品和宝宝用品");
		assertEquals("发帖成功", send(posting));
		assertEquals(null, TestServer.server().state.find("bbs_drafts", "f_title", "待产包清单"));
	}

	@Test
	public void postingWhileLoggedOutLogsInFirstAndGoesOn() throws Exception {
		// With an empty sid the reply button opens login. After logging in, the login screen goes
		// on to the posting screen with the topic's aid.
		new UserDataStore(RuntimeEnvironment.getApplication()).putString("", "sid");
		BBSWebInfoActivity topic = Robolectric.buildActivity(BBSWebInfoActivity.class,
				new Intent().putExtra("aid", "202")).setup().get();
		topic.findViewById(R.id.it_detail_reply).performClick();
		Intent toLogin = Forum.started(shadowOf(topic), UserLoginActivity.class.getName());
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText("小雨妈妈");
		((EditText) login.findViewById(R.id.edit_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("202", Forum.started(shadowOf(login), BBSPostingActivity.class.getName()).getStringExtra("aid"));
	}
}
