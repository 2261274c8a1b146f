/*
 * Helpers for the forum tests. call posts a UTF-8 multipart form to the test API, and as adds a
 * login's session fields to such a call. login signs in and also copies the session into the app's
 * data store, so screens built afterwards send it. waitFor turns the main looper until a condition
 * holds. started, clickRow and rows build on it, or on each other, to find started screens and to
 * find list rows by their visible texts.
 */
package cn.jaldator.music.BBS;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.music.R;

/** Shared by the forum tests: server calls, a login kept as the app keeps it, waits, list texts. */
public class Forum {

	/**
	 * Pairs are name and value in turn, so an odd count makes pairs[i + 1] go out of bounds.
	 */
	public static JSONObject call(String action, String... pairs) throws Exception {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (int i = 0; i < pairs.length; i += 2) {
			entity.addPart(pairs[i], new StringBody(pairs[i + 1], Charset.forName("UTF-8")));
		}
		return new ApiClient(null).post(action, entity);
	}

	/** A call with the session of a login (userid, sid, code, btime) added. */
	public static JSONObject as(JSONObject s, String action, String... pairs) throws Exception {
		// The first eight slots take the session. The keys alternate form name and login field, so
		// i = 0 puts "userid" with s's "uid", i = 2 puts "sid" with "sid", and so on up to
		// "btime". The caller's pairs follow from index 8.
		String[] all = new String[pairs.length + 8];
		String[] keys = { "userid", "uid", "sid", "sid", "code", "code", "btime", "btime" };
		for (int i = 0; i < 8; i += 2) {
			all[i] = keys[i];
			all[i + 1] = s.getString(keys[i + 1]);
		}
		System.arraycopy(pairs, 0, all, 8, pairs.length);
		return call(action, all);
	}

	public static JSONObject login(String name, String password) throws Exception {
		JSONObject login = call("login", "useremail", name, "userpwd", password);
		// putString takes the value first and the key second.
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		for (String key : new String[] { "uid", "sid", "code", "btime" }) {
			store.putString(login.getString(key), key);
		}
		store.putString(name, "uname");
		return login;
	}

	/** Runs the main looper until the condition holds (replies come on other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 800 rounds with a 25 ms sleep each, so about 20 seconds of waiting before the
		// timeout.
		for (int i = 0; i < 800; i++) {
			// Running queued main-thread work first lets posted results land before the condition
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** The intent of the named screen once the activity has started it (others skipped). */
	public static Intent started(final ShadowActivity shadow, final String className) throws Exception {
		// A one-element array lets the lambda hand the match out.
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			// Each call drains one started intent. Intents for other screens are consumed here, so
			// a later started call cannot find them.
			for (Intent next; (next = shadow.getNextStartedActivity()) != null;) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(className)) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	public static void clickRow(ListView list, String text) {
		View row = row(list, text);
		// The position comes from the tag that row set. getView builds a new row on each call, so
		// only a row returned by row carries it.
		int i = (Integer) row.getTag(R.id.listView);
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
	}

	/** The row of a list whose texts contain the text. */
	public static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder out = new StringBuilder();
			texts(row, out);
			if (out.toString().contains(text)) {
				row.setTag(R.id.listView, i);
				return row;
			}
		}
		throw new AssertionError(text + " not in " + rows(list));
	}

	/** The texts of a list's rows, joined by "|". */
	public static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		// A list without an adapter gives an empty string.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts(list.getAdapter().getView(i, null, list), out);
			out.append('|');
		}
		return out.toString();
	}

	static void texts(View view, StringBuilder out) {
		// Only visible text views count. A view group is searched whatever its own visibility, and
		// each child is judged on its own.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
