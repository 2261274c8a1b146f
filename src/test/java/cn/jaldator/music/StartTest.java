/*
 * Follows the app from its launcher activity to MainActivity, as the system would start it. It
 * waits until the home list has rows and a picture name has been stored, then prints every visible
 * text, shown dialog and started intent to standard output. MountedSdCard answers every
 * storage-state query with mounted. Background tasks are made to run inline, so the looper loop
 * below is enough to drive them.
 */
package cn.jaldator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;

/**
 * The start of the program (README: "Start the program"): the stand-in server of stubs/ on
 * 127.0.0.1, then the manifest's launcher activity with the app's own MusicApplication, on to the
 * main screen; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.MountedSdCard.class)
public class StartTest {

	/** The host device has its SD card in, as the app asks. */
	@Implements(Environment.class)
	public static class MountedSdCard extends ShadowEnvironment {
		@Implementation
		protected static String getExternalStorageState() {
			// Any query of the external storage state during the test returns this, so code that
			// requires a mounted card proceeds.
			return Environment.MEDIA_MOUNTED;
		}
	}

	@Test
	public void splashLeadsToMainScreen() throws Exception {
		System.out.println("stand-in server: " + TestServer.start());
		// the app's background tasks run in turn, so none outlives the start
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The launcher activity comes from the manifest rather than a fixed class, so the test
		// follows whatever the manifest declares.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.jaldator.music");
		Activity logo = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		print(logo);

		// 600 ms of looper time covers the splash's delayed hand-off, after which it must be
		// finishing and have started MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertTrue(logo.isFinishing());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Built from the intent the splash started, so its extras reach MainActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		UserDataStore store = new UserDataStore(main);
		// Polls at most 200 times at 50 ms, about 10 s, until the home list has rows and picName
		// is no longer "none"; both depend on replies that arrive later.
		for (int i = 0; i < 200 && (((AdapterView<?>) main.findViewById(R.id.home_reyi_ListViewId)).getCount() == 0
				|| store.getString("picName").equals("none")); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(main);
		// getShownDialogs also returns dialogs already dismissed, so isShowing keeps only those
		// still on screen.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("  [" + dialog.getClass().getSimpleName() + "]");
				print(dialog.getWindow().getDecorView(), "    ");
			}
		}
		// Drains every intent MainActivity started; an implicit intent has no component, so its
		// action is printed instead.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null;) {
			System.out.println("  (opened on top: " + (started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction()) + ")");
		}
		assertFalse(main.isFinishing());
		assertTrue(((AdapterView<?>) main.findViewById(R.id.home_reyi_ListViewId)).getCount() > 0);
	}

	/** The screen's visible texts, and the texts of each list's items. */
	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// An invisible view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		// Adapter views are printed item by item through getView rather than by their laid-out
		// children, so rows not yet on screen are included; the cast expects a ListAdapter.
		if (view instanceof AdapterView) {
			ListAdapter adapter = (ListAdapter) ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				System.out.println(indent + "- item " + i + ":");
				print(adapter.getView(i, null, (ViewGroup) view), indent + "    ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				// of a pager, only the page on screen
				if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) {
					print(child, indent);
				}
			}
		}
	}
}
