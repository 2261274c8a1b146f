/*
 * Robolectric tests of the record screens: kick counting, contraction timing and B-scan values.
 * They run against the server with a session stored by ToolsTesting.login. Each test drives a
 * screen by clicks and moves the main looper's clock with idleFor to cross the screen's time
 * rules. It then waits for toasts and list rows, and deletes saved entries through the dialog's
 * confirm button. The B-scan controller is kept in a field so that tearDown can destroy it.
 */
package cn.jaldator.music.Tools;

import static cn.jaldator.music.Tools.ToolsTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class RecordToolTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// login posts the seed user's credentials and stores the returned sid, uid, code and btime
		// in UserDataStore before any screen starts.
		login();
	}

	/**
	 * Set only by bScanValueSavedAndChecked. It stays null for the other tests, so tearDown skips
	 * them.
	 */
	private ActivityController<ToolActivityBC> bScan;

	/** Leaving the B-scan screen destroys it and clears ToolActivityBC.instance, which other screens refresh. */
	@After
	public void tearDown() {
		if (bScan != null) {
			bScan.destroy();
		}
	}

	private static void idle(Duration d) {
		// Advances the main looper's clock by d and runs whatever comes due, so the screens'
		// timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Kicks count every tap, movements at most one per five minutes; a saved session lists and deletes; on a phone the note opens. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "cn.jaldator.music.Tools.ToolActivityTD")
	public void kickSessionSavedListedDeleted() throws Exception {
		ToolActivityTD a = start(ToolActivityTD.class);
		assertTrue(onScreen(a.findViewById(R.id.td_warn)));
		// The first click shows the note as a popup window. td_warn is clicked once more before
		// counting starts.
		a.findViewById(R.id.td_warn).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		a.findViewById(R.id.td_warn).performClick();
		a.findViewById(R.id.td_start_count).performClick();
		a.findViewById(R.id.rl_count).performClick();
		// The first tap after starting counts as one movement.
		assertEquals("1", text(a, R.id.tv_count));
		// 302 seconds of looper time passes the five-minute window, so the next tap counts as a
		// second movement.
		idle(Duration.ofSeconds(302));
		a.findViewById(R.id.rl_count).performClick();
		assertEquals("2", text(a, R.id.tv_count));
		assertEquals("3次", text(a, R.id.td_JL_count));
		a.findViewById(R.id.td_stopJL).performClick();
		waitForToast("保存成功");
		// A second session, stopped at once, is saved as well, which gives the list two rows.
		a.findViewById(R.id.td_start_count).performClick();
		a.findViewById(R.id.td_stopJL).performClick();
		waitForToast("保存成功");
		ListView list = (ListView) a.findViewById(R.id.td_list_top);
		waitRows(list, 2);
		// The row left after deleting row 0 carries the first session's counts (2次 and 3次), so row
		// 0 held the newer, empty session.
		row(list, 0).performLongClick();
		confirm();
		// Polls the looper until the adapter drops to one row.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("2次", text(row(list, 0), R.id.taidong_count));
		assertEquals("3次", text(row(list, 0), R.id.realy_count));
	}

	/** A contraction under two ticks is dropped; longer ones are saved, listed and deleted; on a phone 开始计时 and the care note are there at rest. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void contractionsSavedListedDeleted() throws Exception {
		ToolActivityGS a = start(ToolActivityGS.class);
		View timer = a.findViewById(R.id.start_count);
		// At rest the timer button reads 开始计时.
		assertEquals("开始计时", text(a, R.id.start_count));
		assertTrue(onScreen(timer) && onScreen(a.findViewById(R.id.img_care)));
		a.findViewById(R.id.img_care).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		a.findViewById(R.id.img_care).performClick();
		timer.performClick();
		// Starting and stopping with no looper time between them is too short. Nothing is saved,
		// and the 宫缩间隔时间太短哦 toast is awaited.
		timer.performClick();
		waitForToast("宫缩间隔时间太短哦");
		String shown = null;
		// Makes two contractions of 3 seconds each. shown keeps the tv_time text read just before
		// the last stop.
		for (int s = 0; s < 2; s++) {
			timer.performClick();
			idle(Duration.ofSeconds(3));
			shown = text(a, R.id.tv_time);
			timer.performClick();
			// waitForToast resets ShadowToast after it matches, so the second pass cannot match
			// the first pass's toast.
			waitForToast("记录保存成功");
		}
		ListView list = (ListView) a.findViewById(R.id.lv_taidong);
		// Five rows are awaited for two saved records. Row 2 is the one whose keep text equals the
		// last tv_time.
		waitRows(list, 5);
		View first = row(list, 2);
		assertEquals(shown, text(first, R.id.keep));
		// Views from row() are not attached to the list, so the long-click listener is called
		// directly with position 2.
		list.getOnItemLongClickListener().onItemLongClick(list, first, 2, 0);
		confirm();
		waitForToast("删除成功~");
		// After the delete, four rows remain.
		waitFor(() -> list.getAdapter().getCount() == 4);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 0);
		// A long press on row 1 leaves no dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The week's B-scan items open their page; a saved value, picked with 确定 on a phone's screen, is labelled against the range and shows in the list. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void bScanValueSavedAndChecked() throws Exception {
		// Built through the bScan field so that tearDown can destroy it after the test.
		bScan = Robolectric.buildActivity(ToolActivityBC.class).setup();
		ToolActivityBC list = bScan.get();
		ListView items = (ListView) list.findViewById(R.id.listview);
		waitRows(items, 2);
		assertEquals("孕20周", text(list, R.id.title));
		items.performItemClick(row(items, 0), 0, 0);
		// The intent that the item click started is reused below to build ToolActivityBCindex. Row
		// 0 carries f_start_limit 4.18.
		Intent open = next(list);
		assertEquals("4.18", open.getStringExtra("f_start_limit"));
		ToolActivityBCindex a = Robolectric.buildActivity(ToolActivityBCindex.class, open).setup().get();
		assertEquals("双顶径", waitText(a.getWindow().getDecorView(), R.id.name));
		assertTrue(onScreen(a.findViewById(R.id.name)));
		// Each case holds a whole part, an index on the second wheel and the expected label. The
		// first wheel starts at 4, so its index is whole − 4. The value is whole + index/100, so
		// {4,10} is 4.10, which is below 4.18 and labelled 偏小.
		String[][] cases = { { "4", "10", "4.1（偏小）" }, { "5", "30", "5.3（偏大）" }, { "4", "60", "4.6（正常）" } };
		for (String[] c : cases) {
			a.findViewById(R.id.menu).performClick();
			assertTrue(onScreen(a.findViewById(R.id.button_type_ok)));
			((WheelView) a.findViewById(R.id.wheelView)).setCurrentItem(Integer.parseInt(c[0]) - 4);
			((WheelView) a.findViewById(R.id.wheelView2)).setCurrentItem(Integer.parseInt(c[1]));
			a.findViewById(R.id.button_type_ok).performClick();
			waitFor(() -> text(a, R.id.menu).equals(c[2]));
		}
		// The list row shows the last saved value with two decimals, 4.60.
		waitFor(() -> text(row(items, 0), android.R.id.text1).equals("双顶径  4.60"));
		// A fresh screen built from the same intent loads the saved value and labels it 4.6（正常）.
		ToolActivityBCindex again = Robolectric.buildActivity(ToolActivityBCindex.class, open).setup().get();
		waitFor(() -> text(again, R.id.menu).equals("4.6（正常）"));
	}
}
