package cn.jaldator.music.User;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.widget.XListView.XListView;

/** What the community tests share: a signed-in store, waiting for the server's replies, and the texts a screen shows. */
final class Community {

	/** Starts the server and signs in as the app does: the session of the login reply kept in the store. */
	static JSONObject login(String name, String password) throws Exception {
		TestServer.start();
		JSONObject reply = post("login", "useremail", name, "userpwd", password);
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			store.putString(reply.optString(key), key);
		}
		store.putString(name, "uname");
		return reply;
	}

	/** A call to the server with form fields, as the signed-in user when the pairs name the session. */
	static JSONObject post(String action, String... pairs) throws Exception {
		String[][] fields = new String[pairs.length / 2][];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new String[] { pairs[2 * i], pairs[2 * i + 1] };
		}
		return new ApiClient(RuntimeEnvironment.getApplication()).post(action, fields);
	}

	/** The session fields of the signed-in user followed by the given pairs. */
	static String[] session(String... pairs) {
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		String[] all = new String[8 + pairs.length];
		String[] keys = { "userid", "uid", "sid", "sid", "code", "code", "btime", "btime" };
		for (int i = 0; i < 8; i += 2) {
			all[i] = keys[i];
			all[i + 1] = store.getString(keys[i + 1]);
		}
		System.arraycopy(pairs, 0, all, 8, pairs.length);
		return all;
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** The texts of the view and its children, joined by "|". */
	static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** The views of the type in the tree under root, in tree order. */
	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(root)) {
			out.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return out;
	}

	/** The row of the list whose texts contain the text, as its adapter makes it (-1 when none). */
	static int row(ListView list, String text) {
		String[] rows = rows(list).split("\n");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the view under root that shows the text (a button of a dialog, say). */
	static void tap(View root, String text) {
		for (TextView view : find(root, TextView.class)) {
			if (text.contentEquals(view.getText())) {
				view.performClick();
				return;
			}
		}
		fail("no " + text + " in " + text(root));
	}

	/** Turns the screen's pager to the page and waits for a list there to show the text; returns that list. */
	static XListView pageList(Activity activity, int page, String text) throws Exception {
		View root = activity.getWindow().getDecorView();
		find(root, ViewPager.class).get(0).setCurrentItem(page, false);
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

	/** The number of rows the list's adapter holds (0 before it has one). */
	static int count(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** Taps a row of the list as a user does (row counted with the list's header). */
	static void click(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
	}

	/** The texts of a list's rows as its adapter makes them, one "|"-joined string a row. */
	static String rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.append(text(adapter.getView(i, null, list))).append("\n");
		}
		return out.toString();
	}
}
