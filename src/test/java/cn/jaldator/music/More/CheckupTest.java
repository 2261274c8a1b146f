/*
 * Tests of the check-up screens, logged in as user 10001 against the TestServer. The first test
 * checks that the guide opens on the stage that matches the stored due date. The second covers the
 * reminder list: an SMS code confirms a new reminder, an edit keeps its check-up, and a delete
 * removes the row. The last checks that the lists and pickers fit on a phone screen. UiWait.until
 * polls each asynchronous result.
 */
package cn.jaldator.music.More;

import static cn.jaldator.music.Tools.ToolsTesting.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class CheckupTest {

	private UserDataStore store;

	@Before
	public void setUp() {
		TestServer.start();
		store = new UserDataStore(RuntimeEnvironment.getApplication());
		// Each test runs as user 10001.
		UiWait.login(10001);
	}

	@Test
	public void guideOpensOnTheStageOfTheDueDate() throws Exception {
		// 预产期在 18 周后：现在是孕22周，第三次产检（孕20周）
		store.putString(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 18 * 7 * 86400000L)), "bithdayText");
		store.putString("M", "sex");
		final MoreYJTXActivity activity = Robolectric.buildActivity(MoreYJTXActivity.class).setup().get();
		// Pager index 3 is the stage for the due date above; the guide hint stays hidden on this
		// stage.
		assertEquals(3, activity.pager.getCurrentItem());
		assertEquals(View.GONE, activity.hintView.getVisibility());
		// The fragment manager holds several pages, so the check looks for the one visible to the
		// user that shows the expected title.
		UiWait.until(() -> {
			for (android.support.v4.app.Fragment page : activity.getSupportFragmentManager().getFragments()) {
				if (page.getUserVisibleHint() && page.getView() != null && "第三次产检（孕20周）".equals(
						((TextView) page.getView().findViewById(R.id.yunjian_text_title)).getText().toString())) {
					return true;
				}
			}
			return false;
		});
		// The stored "none" value, meaning no due date, maps to stage 0.
		assertEquals(0, MoreYJTXActivity.currentStage("none", new Date()));
	}

	@Test
	public void reminderAddedWithSmsCodeShowsAndIsGoneOnceDeleted() throws Exception {
		final MoreAddYJ activity = Robolectric.buildActivity(MoreAddYJ.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.more_add_xlistview);
		// Waits for the saved reminders to load; more than one row is required.
		UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		int before = list.getAdapter().getCount();

		activity.findViewById(R.id.yunjian_btm_add).performClick();
		activity.findViewById(R.id.yunjian_btn_conflrm).performClick();
		// Confirming with an empty phone number stops at the check and shows a toast.
		assertEquals("号码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.yunjian_edit_phone)).setText("13800000077");
		((EditText) activity.findViewById(R.id.yunjian_edit_yunjian)).setText("建档（孕45天）");
		((EditText) activity.findViewById(R.id.yunjian_edit_date)).setText("2036-01-05");
		((EditText) activity.findViewById(R.id.yunjian_edit_hour)).setText("08:30");
		// With every field filled in, the first confirm asks for an SMS code and shows the code
		// field.
		activity.findViewById(R.id.yunjian_btn_conflrm).performClick();
		final EditText code = (EditText) activity.findViewById(R.id.code);
		UiWait.until(() -> code.getVisibility() == View.VISIBLE);
		// A wrong code is rejected with a toast, and the reminder is not added.
		code.setText("000000");
		activity.findViewById(R.id.yunjian_btn_conflrm).performClick();
		UiWait.until(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));

		// The code field is made visible again before the retry.
		code.setVisibility(View.VISIBLE);
		// The code the server last sent to this number.
		code.setText(TestServer.server().lastSmsCode("13800000077"));
		activity.findViewById(R.id.yunjian_btn_conflrm).performClick();
		UiWait.until(() -> list.getAdapter().getCount() == before + 1);
		// The fixed 480×3000 layout makes the ListView create child rows for the loop to search.
		list.measure(0, 0);
		list.layout(0, 0, 480, 3000);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView time = (TextView) list.getChildAt(i).findViewById(R.id.yunjian_item_time);
			// The new row is found by its date and time text.
			if (time != null && time.getText().toString().equals("2036-01-05 08:30")) {
				row = list.getChildAt(i);
			}
		}
		assertEquals("建档（孕45天）", ((TextView) row.findViewById(R.id.yunjian_item_count)).getText().toString());

		// an edited reminder keeps its own check-up
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView time = (TextView) list.getChildAt(i).findViewById(R.id.yunjian_item_time);
			if (time != null && time.getText().toString().equals("2036-12-20 09:00")) {
				list.getChildAt(i).findViewById(R.id.yunjian_item_add).performClick();
			}
		}
		((EditText) activity.findViewById(R.id.yunjian_edit_phone)).setText("13800000077");
		activity.findViewById(R.id.yunjian_btn_conflrm).performClick();
		UiWait.until(() -> "13800000077".equals(TestServer.server().state.find("checkupreminds", "f_id", 1101).optString("phone")));
		// After the edit saves the new phone number, server row 1101 still holds check-up 6.
		assertEquals("6", TestServer.server().state.find("checkupreminds", "f_id", 1101).optString("yid"));

		row.findViewById(R.id.yunjian_item_del).performClick();
		// In this dialog, btn_cancel is the button that deletes the row; afterwards the count
		// returns to its value before the add.
		shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOn(R.id.btn_cancel);
		UiWait.until(() -> list.getAdapter().getCount() == before);
	}

	/** On a phone the saved reminders get room, and the check-up, reminder-time and timer pickers open with 确定 on screen. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void remindersAndPickersFitAPhone() throws Exception {
		MoreAddYJ checkups = Robolectric.buildActivity(MoreAddYJ.class).setup().get();
		final ListView list = (ListView) checkups.findViewById(R.id.more_add_xlistview);
		UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertTrue(onScreen(list));
		assertTrue(onScreen(list.findViewById(R.id.yunjian_item_time)));
		checkups.findViewById(R.id.yunjian_btm_add).performClick();
		EditText date = (EditText) checkups.findViewById(R.id.yunjian_edit_date);
		// Tapping the date field opens the check-up picker, and its 确定 button must be on screen.
		date.performClick();
		assertTrue(onScreen(checkups.findViewById(R.id.button_type_ok)));
		checkups.findViewById(R.id.button_type_ok).performClick();
		assertTrue(date.getText().length() > 0);
		assertTrue(onScreen(checkups.findViewById(R.id.yunjian_btn_conflrm)));

		// The reminder-time and sleep-timer screens open their picker from the same textView_time
		// view.
		for (Class<?> screen : new Class<?>[] { MoreTXActivity.class, MoreOffActivity.class }) {
			Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			a.findViewById(R.id.textView_time).performClick();
			assertTrue(onScreen(a.findViewById(R.id.button_type_ok)));
		}
	}
}
