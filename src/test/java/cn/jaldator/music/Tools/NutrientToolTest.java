/*
 * Robolectric tests of the nutrient tools, run on a 360x640 dp phone screen. Taps on cells of the
 * food grid add up into a total shown in fe_SRL, and each test checks that total against fixed
 * sums. Each test starts the server, opens a screen through ToolsTesting.start, waits for the food
 * grid to fill and then drives it by item clicks. The picks list, total and reset button must also
 * fit on the screen.
 */
package cn.jaldator.music.Tools;

import static cn.jaldator.music.Tools.ToolsTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class NutrientToolTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	private static void tap(GridView grid, int position) {
		// row builds a fresh row view from the adapter, so the grid's item listener runs on that
		// view with an id of 0, without needing a laid-out child.
		grid.performItemClick(row(grid, position), position, 0);
	}

	/** Lets the screen draw its next frame (measure and layout). */
	private static void draw() {
		// idleFor runs every main-looper task due within the next 100 ms of looper time, so the
		// views updated after reset have settled before they are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Each tap adds the food's amount (a repeat counts again), a deleted pick is taken off, reset clears; on a phone the tabs share a row and the picks, total and reset are on screen. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void ironPageAddsUpFoods() throws Exception {
		ToolActivityYingyang a = start(ToolActivityYingyang.class);
		// Clicking btn_tie comes before the fragment lookup, so that the fragment whose code is
		// "tie" is among those listed.
		a.findViewById(R.id.btn_tie).performClick();
		View page = null;
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Keeps the last matching fragment's view. If none matches, page stays null and the
			// findViewById below throws NullPointerException.
			page = "tie".equals(f.getArguments().getString("code")) ? f.getView() : page;
		}
		GridView foods = (GridView) page.findViewById(R.id.fe_gridView);
		// Four cells are needed because the taps below read rows 0 and 1 from the adapter.
		waitRows(foods, 4);
		tap(foods, 0);
		tap(foods, 0);
		tap(foods, 1);
		// Two taps of food 0 plus one tap of food 1 total 48.10, shown with two decimals.
		assertEquals("48.10", text(page, R.id.fe_SRL));
		GridView picked = (GridView) page.findViewById(R.id.fe_gridView2);
		assertTrue(onScreen(picked) && onScreen(page.findViewById(R.id.fe_SRL)) && onScreen(page.findViewById(R.id.fe_chongzhiImg)));
		// Equal tops put btn_gai and btn_dbz on one row.
		assertEquals(a.findViewById(R.id.btn_gai).getTop(), a.findViewById(R.id.btn_dbz).getTop());
		// Deleting picked row 0 takes 22.60 off the total: 48.10 − 22.60 = 25.50.
		row(picked, 0).findViewById(R.id.fe_item_shanchu).performClick();
		assertEquals("25.50", text(page, R.id.fe_SRL));
		page.findViewById(R.id.fe_chongzhiImg).performClick();
		draw();
		// After reset the total reads 0.0, with one decimal, unlike the two-decimal sums.
		assertEquals("0.0", text(page, R.id.fe_SRL));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void singleNutrientCalculator() throws Exception {
		ToolActivityFe a = start(ToolActivityFe.class, "code", "gai", "mainTitle", "钙计算器");
		GridView foods = (GridView) a.findViewById(R.id.fe_gridView);
		waitRows(foods, 4);
		tap(foods, 2);
		tap(foods, 0);
		// Foods 2 and 0 sum to 1095.00, and foods 1 and 3 then add 1334.00 to reach 2429.00.
		assertEquals("1095.00", text(a, R.id.fe_SRL));
		tap(foods, 1);
		tap(foods, 3);
		draw();
		assertEquals("2429.00", text(a, R.id.fe_SRL));
		assertTrue(onScreen(a.findViewById(R.id.fe_gridView2)) && onScreen(a.findViewById(R.id.fe_SRL)) && onScreen(a.findViewById(R.id.fe_chongzhiImg)));
	}
}
