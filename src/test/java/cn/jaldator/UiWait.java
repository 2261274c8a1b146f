package cn.jaldator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jaldator.framework.library.data.UserDataStore;
import stubserver.State;

import java.util.concurrent.Callable;

/** Waits for the screens: runs the main looper until a condition holds (network answers come on other threads), at most 30 s. */
public class UiWait {

	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until a toast with that text has been shown. */
	public static void toast(final String text) throws Exception {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The message of the latest alert dialog, or null. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Logs the seed user uid in on the stand-in server and stores the session as the login screen does. */
	public static void login(int uid) {
		State.Session session = TestServer.server().state.login(TestServer.server().state.users.get(uid));
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		store.putString(session.sid, "sid");
		store.putString(String.valueOf(session.uid), "uid");
		store.putString(session.code, "code");
		store.putString(String.valueOf(session.btime), "btime");
	}
}
