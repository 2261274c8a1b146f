package cn.jaldator.music.Tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.music.R;

/** Starts the tool screens as their callers do and waits for their server replies. */
public class ToolsTesting {

	/** Starts the screen with extras given as name, value pairs. */
	public static <T extends Activity> T start(Class<T> screen, Object... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			Object v = extras[i + 1];
			if (v instanceof Integer) {
				intent.putExtra((String) extras[i], (Integer) v);
			} else if (v instanceof Boolean) {
				intent.putExtra((String) extras[i], (Boolean) v);
			} else {
				intent.putExtra((String) extras[i], (String) v);
			}
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	public static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ShadowToast.reset();
	}

	/** Waits until the text view shows something and returns it. */
	public static String waitText(final View root, final int id) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(root, id).length() > 0;
			}
		});
		return text(root, id);
	}

	/** Waits until the list has at least n rows (headers and footers counted) and returns its adapter. */
	public static Adapter waitRows(final AdapterView<?> list, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= n;
			}
		});
		return list.getAdapter();
	}

	/**
	 * Lays the view's window out at the screen's size; true when the view is shown, has room and
	 * lies wholly on the screen.
	 */
	public static boolean onScreen(View view) {
		View root = view.getRootView();
		DisplayMetrics screen = root.getResources().getDisplayMetrics();
		root.measure(MeasureSpec.makeMeasureSpec(screen.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(screen.heightPixels, MeasureSpec.EXACTLY));
		root.layout(0, 0, screen.widthPixels, screen.heightPixels);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return view.isShown() && view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= screen.heightPixels;
	}

	public static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static void type(Activity a, int id, String text) {
		TextView field = (TextView) a.findViewById(id);
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field);
		field.setText(text);
	}

	/** Presses the confirm button of the dialog shown last. */
	public static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_conflrm).performClick();
	}

	public static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Logs in the seed user through the server and keeps the session as the login screen does. */
	public static void login() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MultipartEntity form = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		form.addPart("useremail", new StringBody("小雨妈妈", Charset.forName("UTF-8")));
		form.addPart("userpwd", new StringBody("123456"));
		JSONObject login = new ApiClient(app).post("login", form);
		UserDataStore store = new UserDataStore(app);
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			store.putString(login.optString(key), key);
		}
	}
}
