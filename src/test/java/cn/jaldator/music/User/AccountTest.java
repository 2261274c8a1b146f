package cn.jaldator.music.User;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.music.index.UserIndexFragment;

/** Base of the account tests: the stand-in server, screens started as the app starts them, the session. */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTest {

	protected final UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());

	@Before
	public void startServer() {
		TestServer.start();
		// A me page another test left in the static (its activity gone, nothing loaded) is no
		// screen of this test; the account screens update it only when one is open.
		UserIndexFragment.instance = null;
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The class name of the next screen the activity started. */
	public static String next(Activity screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper until the condition holds (20 s at most); AsyncTasks run on their own threads. */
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

	public static void toast(String text) throws Exception {
		until(() -> text.equals(toast()));
	}

	public static JSONObject post(String action, String... pairs) throws Exception {
		MultipartEntity entity = new MultipartEntity();
		for (int i = 0; i < pairs.length; i += 2) {
			entity.addPart(pairs[i], new StringBody(pairs[i + 1], Charset.forName("UTF-8")));
		}
		return new ApiClient(null).post(action, entity);
	}

	/** A new account with that phone, as the registration screens make it. */
	public static void register(String name, String password, String phone) throws Exception {
		post("PhoneSendSms", "phone", phone);
		post("PhoneValidate", "phone", phone, "code", TestServer.server().lastSmsCode(phone));
		post("register", "regname", name, "phone", phone, "regpwd", password, "rpwd", password);
	}

	public static boolean canLogIn(String name, String password) throws Exception {
		return post("login", "useremail", name, "userpwd", password).getInt("error") == 0;
	}

	/** Logs in and keeps the session as the login screen does. */
	public JSONObject login(String name, String password) throws Exception {
		store.putString(name, "uname");
		return keep(post("login", "useremail", name, "userpwd", password));
	}

	public JSONObject keep(JSONObject answer) throws Exception {
		for (String key : new String[] { "sid", "uid", "code", "btime" }) {
			store.putString(answer.getString(key), key);
		}
		return answer;
	}

	/** The logged-in user's profile as the server has it now. */
	public JSONObject userInfo() throws Exception {
		return post("GetUserInfoByUid", "userid", store.getString("uid"), "sid", store.getString("sid"),
				"code", store.getString("code"), "btime", store.getString("btime"));
	}
}
