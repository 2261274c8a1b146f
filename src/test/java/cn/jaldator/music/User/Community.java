package cn.jaldator.music.User;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.widget.XListView.XListView;
import stubserver.State;

/** Shared by the community tests: signing in, waiting for the server's replies, what a screen shows. */
class Community {

	/** Signs in as the app does: the login reply's session kept in the store. */
	static void login(String name, String password) throws Exception {
		TestServer.start();
		JSONObject reply = post("login", "useremail", name, "userpwd", password);
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			store.putString(reply.optString(key), key);
		}
	}

	static JSONObject post(String action, String... pairs) throws Exception {
		String[][] fields = new String[pairs.length / 2][];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new String[] { pairs[2 * i], pairs[2 * i + 1] };
		}
		return new ApiClient(RuntimeEnvironment.getApplication()).post(action, fields);
	}

	/** The signed-in session's fields, then the pairs. */
	static String[] my(String... pairs) {
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		List<String> all = new ArrayList<String>();
		for (String key : new String[] { "uid", "sid", "code", "btime" }) {
			all.add(key.equals("uid") ? "userid" : key);
			all.add(store.getString(key));
		}
		for (String pair : pairs) {
			all.add(pair);
		}
		return all.toArray(new String[0]);
	}

	/** A row of user 10001 added to a section of the server, days old; its id. */
	static String add(String section, String title, int days, String... pairs) throws Exception {
		State state = TestServer.server().state;
		synchronized (state) {
			int id = state.newId();
			JSONObject row = new JSONObject().put("f_id", id).put("f_user_id", 10001).put("f_title", title)
					.put("f_timefield", state.now() - days * 86400L);
			for (int i = 0; i < pairs.length; i += 2) {
				row.put(pairs[i], pairs[i + 1]);
			}
			state.list(section).put(row);
			return String.valueOf(id);
		}
	}

	/** Starts the screen as its caller does, with the extras given as pairs. */
	static <T extends Activity> T start(Class<T> type, String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the view and its children, each followed by "|". */
	static String text(View view) {
		StringBuilder out = new StringBuilder();
		for (TextView child : find(view, TextView.class)) {
			out.append(child.getText()).append('|');
		}
		return out.toString();
	}

	static String text(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(root)) {
			out.add(type.cast(root));
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return out;
	}

	/** The texts of a list's rows as its adapter makes them, a line a row (header and footer included). */
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.append(text(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return out.toString();
	}

	static int row(ListView list, String text) {
		String[] rows = rows(list).split("\n");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].contains(text)) {
				return i;
			}
		}
		return -1;
	}

	static View rowView(ListView list, String text) {
		return list.getAdapter().getView(row(list, text), null, list);
	}

	/** Taps the row showing the text, as a user does. */
	static void click(ListView list, String text) {
		int row = row(list, text);
		list.performItemClick(rowView(list, text), row, list.getAdapter().getItemId(row));
	}

	/** Taps the view showing the text in the latest dialog. */
	static void tapDialog(String text) {
		for (TextView view : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
			if (text.contentEquals(view.getText())) {
				view.performClick();
				return;
			}
		}
		fail("no " + text + " in " + ShadowDialog.getLatestDialog());
	}

	/** The list of the screen (on the pager's page, when it has a pager) once it shows the text. */
	static XListView list(Activity activity, int page, String text) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<ViewPager> pagers = find(root, ViewPager.class);
		if (!pagers.isEmpty()) {
			pagers.get(0).setCurrentItem(page, false);
		}
		XListView[] found = new XListView[1];
		waitFor(() -> {
			for (XListView list : find(root, XListView.class)) {
				if (rows(list).contains(text)) {
					found[0] = list;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}
}
