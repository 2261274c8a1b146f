package cn.jaldator.music.User;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;

/** Helpers of the account tests: waiting for the server's answers, logging a seed user in. */
public class Screens {

	/** Runs the main looper until the condition holds (5 s at most); AsyncTasks run on their own threads. */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Waits until a toast with that text has been shown. */
	public static void toast(final String text) throws Exception {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** Logs the account in through the app's ApiClient and keeps the session as the login screen does. */
	public static JSONObject login(String name, String password) throws Exception {
		org.apache.http.entity.mime.MultipartEntity entity = new org.apache.http.entity.mime.MultipartEntity();
		entity.addPart("useremail", new org.apache.http.entity.mime.content.StringBody(name, java.nio.charset.Charset.forName("UTF-8")));
		entity.addPart("userpwd", new org.apache.http.entity.mime.content.StringBody(password));
		JSONObject answer = new ApiClient(null).post("login", entity);
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			store.putString(answer.getString(key), key);
		}
		store.putString(name, "uname");
		return answer;
	}
}
