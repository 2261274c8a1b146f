package cn.jaldator.music.User;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;
import android.widget.TextView;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;

/** Helpers of the account tests: waiting for the server's answers, logging a seed user in. */
public class Screens {

	/** Runs the main looper until the condition holds (5 s at most); AsyncTasks run on their own threads. */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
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

	public static void type(android.app.Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static JSONObject post(String action, String... pairs) throws Exception {
		org.apache.http.entity.mime.MultipartEntity entity = new org.apache.http.entity.mime.MultipartEntity();
		for (int i = 0; i < pairs.length; i += 2) {
			entity.addPart(pairs[i], new org.apache.http.entity.mime.content.StringBody(pairs[i + 1], java.nio.charset.Charset.forName("UTF-8")));
		}
		return new ApiClient(null).post(action, entity);
	}

	/** A new account with that phone, registered through the server as the registration screens do. */
	public static void register(String name, String password, String phone) throws Exception {
		post("PhoneSendSms", "phone", phone);
		post("PhoneValidate", "phone", phone, "code", cn.jaldator.TestServer.server().lastSmsCode(phone));
		post("register", "regname", name, "phone", phone, "regpwd", password, "rpwd", password);
	}

	/** Whether the server takes that name and password. */
	public static boolean canLogIn(String name, String password) throws Exception {
		return post("login", "useremail", name, "userpwd", password).getInt("error") == 0;
	}

	/** Logs the account in through the app's ApiClient and keeps the session as the login screen does. */
	public static JSONObject login(String name, String password) throws Exception {
		store().putString(name, "uname");
		return keep(post("login", "useremail", name, "userpwd", password));
	}

	/** Keeps the session of a server answer. */
	public static JSONObject keep(JSONObject answer) throws Exception {
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			store().putString(answer.getString(key), key);
		}
		return answer;
	}

	/** The logged-in user's profile as the server has it now. */
	public static JSONObject userInfo() throws Exception {
		UserDataStore s = store();
		return post("GetUserInfoByUid", "userid", s.getString("uid"), "sid", s.getString("sid"),
				"code", s.getString("code"), "btime", s.getString("btime"));
	}

	private static UserDataStore store() {
		return new UserDataStore(RuntimeEnvironment.getApplication());
	}
}
