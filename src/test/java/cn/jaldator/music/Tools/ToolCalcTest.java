/*
 * Robolectric tests of the calculator tools: fetal weight, baby blood types, due date, delivery
 * self-test, sex prediction (by age and month, or by AFP and HCG) and the folk prediction
 * articles. Text fields are filled through type() or setText. Wheel pickers are turned with
 * setCurrentItem before button_type_ok is clicked. Results are read from toasts or text views, and
 * the test waits on the main looper where they appear later. Each invalid input is checked for the
 * toast it raises. The ToolActivityBaby tests find their tab's fragment view by class with page().
 */
package cn.jaldator.music.Tools;

import static cn.jaldator.music.Tools.ToolsTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class ToolCalcTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	/**
	 * Fills shuangding_text, fuwei_text and guguchang_text in that order, then clicks the button.
	 * Fewer values leave the later fields as they were. More than three values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void calc(Activity a, int button, String... fields) {
		int[] ids = { R.id.shuangding_text, R.id.fuwei_text, R.id.guguchang_text };
		for (int i = 0; i < fields.length; i++) {
			type(a, ids[i], fields[i]);
		}
		a.findViewById(button).performClick();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void fetalWeightFromThreeMeasures() throws Exception {
		ToolActivityTZ a = start(ToolActivityTZ.class);
		assertTrue(onScreen(a.findViewById(R.id.tool_tz_help)));
		// The help popup opens on the first click, and tool_tz_help is clicked again before
		// calculating.
		a.findViewById(R.id.tool_tz_help).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		a.findViewById(R.id.tool_tz_help).performClick();
		// Measures 9, 30 and 7 give 5.17斤, and 8, 28 and 6 give 3.72斤.
		calc(a, R.id.tools_tz_jisuan, "9", "30", "7");
		waitForToast("您的宝宝体重为:\n\n5.17斤");
		calc(a, R.id.tools_tz_jisuan, "8", "28", "6");
		waitForToast("您的宝宝体重为:\n\n3.72斤");
		// Only the first field is emptied, while the others keep 28 and 6. The empty check on
		// shuangding_text is the one that fires.
		calc(a, R.id.tools_tz_jisuan, "");
		waitForToast("双顶径不能为空");
		// 0 is rejected with its own message, separate from empty.
		calc(a, R.id.tools_tz_jisuan, "0", "30", "7");
		waitForToast("双顶径不能为0");
		// A lone "." is not a valid number and gets 请输入有效的数值.
		calc(a, R.id.tools_tz_jisuan, ".", "30", "7");
		waitForToast("请输入有效的数值");
	}

	/** Picks a blood type on the wheel (index of A, B, AB, O; -1 leaves it unturned, which is A). */
	private static void pickType(Activity a, int label, int index) {
		a.findViewById(label).performClick();
		if (index >= 0) {
			((WheelView) a.findViewById(R.id.wheelView)).setCurrentItem(index);
		}
		a.findViewById(R.id.button_type_ok).performClick();
	}

	@Test
	public void babyBloodTypesFromParents() throws Exception {
		ToolActivityXX a = start(ToolActivityXX.class);
		a.findViewById(R.id.js_button).performClick();
		// Calculating before any pick toasts 准妈妈血型不能为空.
		waitForToast("准妈妈血型不能为空");
		pickType(a, R.id.nidexuexing_text, -1);
		// Index -1 leaves nidexuexing_text at A, and index 1 gives peiyouxuexing_text B. A with B
		// yields A, AB, B or O.
		pickType(a, R.id.peiyouxuexing_text, 1);
		assertEquals("A型", text(a, R.id.nidexuexing_text));
		a.findViewById(R.id.js_button).performClick();
		// Moves the looper clock two seconds before xx_showXX is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("宝宝可能的血型：A、AB、B、O型", waitText(a.getWindow().getDecorView(), R.id.xx_showXX));
		pickType(a, R.id.nidexuexing_text, 3);
		// Index 3 is O for both parents, which leaves only O.
		pickType(a, R.id.peiyouxuexing_text, 3);
		a.findViewById(R.id.js_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> text(a, R.id.xx_showXX).equals("宝宝可能的血型：O型"));
	}

	@Test
	public void dueDateFromLastPeriod() throws Exception {
		// With isFromSetting true, the screen is expected to finish after calculating and return
		// the date as the yuchanqi extra.
		ToolActivityYCQ a = start(ToolActivityYCQ.class, "isFromSetting", true);
		a.findViewById(R.id.js_button).performClick();
		waitForToast("末次月经时间不能为空");
		a.findViewById(R.id.peiyouxuexing_text).performClick();
		// 确定 with no wheel turned fills today's date as year-month-day, with the month counted
		// from 1 and no zero padding.
		a.findViewById(R.id.button_type_ok).performClick();
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DATE),
				text(a, R.id.peiyouxuexing_text));
		a.findViewById(R.id.peiyouxuexing_text).performClick();
		((WheelView) a.findViewById(R.id.wheelView3)).setCurrentItem(now.get(Calendar.DATE) % 28);
		a.findViewById(R.id.button_type_ok).performClick();
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + (now.get(Calendar.DATE) % 28 + 1),
				text(a, R.id.peiyouxuexing_text));
		a.findViewById(R.id.peiyouxuexing_text).performClick();
		((WheelView) a.findViewById(R.id.wheelView)).setCurrentItem(39);
		((WheelView) a.findViewById(R.id.wheelView2)).setCurrentItem(0);
		((WheelView) a.findViewById(R.id.wheelView3)).setCurrentItem(0);
		a.findViewById(R.id.button_type_ok).performClick();
		assertEquals("2019-1-1", text(a, R.id.peiyouxuexing_text));
		// ycq_5zhou is clicked before calculating. The shown due date and the yuchanqi extra must
		// match.
		a.findViewById(R.id.ycq_5zhou).performClick();
		a.findViewById(R.id.js_button).performClick();
		assertEquals("2019-10-15", waitText(a.getWindow().getDecorView(), R.id.fmq_showYcq));
		// Polls until the screen finishes, so that its result intent is set.
		waitFor(() -> a.isFinishing());
		assertEquals("2019-10-15", shadowOf(a).getResultIntent().getStringExtra("yuchanqi"));
	}

	@Test
	public void deliverySelfTest() throws Exception {
		ToolActivityFMQ a = start(ToolActivityFMQ.class);
		a.findViewById(R.id.nidexuexing_text).performClick();
		((WheelView) a.findViewById(R.id.wheelView)).setCurrentItem(39);
		((WheelView) a.findViewById(R.id.wheelView2)).setCurrentItem(0);
		((WheelView) a.findViewById(R.id.wheelView3)).setCurrentItem(0);
		a.findViewById(R.id.button_type_ok).performClick();
		a.findViewById(R.id.js_button).performClick();
		// With no cycle length typed, 平均月经周期不能为空 is toasted.
		waitForToast("平均月经周期不能为空");
		type(a, R.id.peiyouxuexing_text, "35");
		a.findViewById(R.id.js_button).performClick();
		assertEquals("2019-10-15", waitText(a.getWindow().getDecorView(), R.id.fmq_showShouyun));
		// fmq_showYcq holds a range, written as two dates joined by 至.
		assertEquals("2019-09-24 至 2019-10-29", text(a, R.id.fmq_showYcq));
		type(a, R.id.peiyouxuexing_text, "abc");
		a.findViewById(R.id.js_button).performClick();
		// abc fails the number check and gets 月经周期请填写数字.
		waitForToast("月经周期请填写数字");
	}

	/** On a phone each picker stays hidden until its strip is tapped, opens with 确定 on screen, and 确定 puts the pick in the strip. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@SuppressWarnings("unchecked")
	public void pickersOpenWithTheirOkOnAPhone() throws Exception {
		// Each entry holds a screen class, a strip id and the prefix expected after setting
		// wheelView to index 1. The year wheels give 1981- and the blood type wheel gives B型.
		Object[][] pickers = { { ToolActivityYCQ.class, R.id.peiyouxuexing_text, "1981-" },
				{ ToolActivityXX.class, R.id.nidexuexing_text, "B型" }, { ToolActivityFMQ.class, R.id.nidexuexing_text, "1981-" } };
		for (Object[] p : pickers) {
			Activity a = start((Class<Activity>) p[0]);
			View ok = a.findViewById(R.id.button_type_ok);
			// onScreen lays the window out first, so ok is hidden before its strip is clicked.
			assertFalse(onScreen(ok));
			a.findViewById((Integer) p[1]).performClick();
			assertTrue(onScreen(ok));
			((WheelView) a.findViewById(R.id.wheelView)).setCurrentItem(1);
			ok.performClick();
			// 确定 hides the picker again.
			assertFalse(onScreen(ok));
			assertTrue(text(a, (Integer) p[1]).startsWith((String) p[2]));
		}
	}

	/**
	 * Returns the view of the first listed fragment of that type. If none is found, it throws
	 * AssertionError naming the type.
	 */
	private static View page(ToolActivityBaby a, Class<?> type) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError(type);
	}

	/**
	 * Sets the page's two fields with setText, not type(), and clicks the page's own js_button.
	 * The result is read from baby_text on the activity.
	 */
	private static void sexOf(ToolActivityBaby a, View page, int first, int second, String one, String two) {
		((TextView) page.findViewById(first)).setText(one);
		((TextView) page.findViewById(second)).setText(two);
		page.findViewById(R.id.js_button).performClick();
	}

	@Test
	public void sexFromAgeAndMonthTable() throws Exception {
		ToolActivityBaby a = start(ToolActivityBaby.class);
		View qg = page(a, ToolQGFragment.class);
		// Age 25 in month 3 gives 女, and age 26 in month 3 gives 男.
		sexOf(a, qg, R.id.ageEdit, R.id.monthEdit, "25", "3");
		waitFor(() -> text(a, R.id.baby_text).equals("您怀的可能是女宝宝"));
		sexOf(a, qg, R.id.ageEdit, R.id.monthEdit, "26", "3");
		waitFor(() -> text(a, R.id.baby_text).equals("您怀的可能是男宝宝"));
		sexOf(a, qg, R.id.ageEdit, R.id.monthEdit, "17", "3");
		// 17 is under the accepted ages of 18 to 45.
		waitForToast("年龄请填写18-45之间的整数");
	}

	@Test
	public void folkPredictionArticles() throws Exception {
		ToolActivityBaby a = start(ToolActivityBaby.class);
		// minjian_img switches to the folk tab before its list is looked up.
		a.findViewById(R.id.minjian_img).performClick();
		ListView list = (ListView) page(a, ToolMJFragment.class).findViewById(R.id.getbaby_listview);
		assertEquals(2, waitRows(list, 2).getCount());
		View second = row(list, 1);
		assertEquals("肚子尖生男肚子圆生女？", text(second, R.id.minjian_title));
		second.performClick();
		// The started intent carries the article's f_id as aid. The server's articles table
		// confirms that its title contains 肚子.
		String aid = next(a).getStringExtra("aid");
		assertTrue(TestServer.server().state.find("articles", "f_id", aid).getString("f_title").contains("肚子"));
	}

	/** AFP and beta-HCG rule: the first matching case wins; afp 1 with a low hcg is out of range. */
	@Test
	public void sexFromAfpAndHcg() throws Exception {
		ToolActivityBaby a = start(ToolActivityBaby.class);
		View ts = page(a, ToolActivityTSFragment.class);
		sexOf(a, ts, R.id.AFPedit, R.id.HCGedit, "0.8", "0.9");
		// The AFP and HCG results are read right after the click, with no waiting, unlike the age
		// table.
		assertEquals("您怀的可能是女宝宝", text(a, R.id.baby_text));
		sexOf(a, ts, R.id.AFPedit, R.id.HCGedit, "1.5", "0.3");
		assertEquals("您怀的可能是男宝宝", text(a, R.id.baby_text));
		// Both 1.5 with 0.3 and 1.2 with 0.7 give 男.
		sexOf(a, ts, R.id.AFPedit, R.id.HCGedit, "1.2", "0.7");
		assertEquals("您怀的可能是男宝宝", text(a, R.id.baby_text));
		sexOf(a, ts, R.id.AFPedit, R.id.HCGedit, "1", "0.3");
		// AFP 1 with HCG 0.3 matches no case and is toasted as out of range.
		waitForToast("您输入的值不在范围内");
		sexOf(a, ts, R.id.AFPedit, R.id.HCGedit, "", "0.3");
		// An empty AFP is caught before any rule runs.
		waitForToast("AFP值不能为空");
	}
}
