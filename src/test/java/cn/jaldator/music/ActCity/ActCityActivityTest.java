/*
 * Tests the screen where the user picks a province, a city and a due date, using AccountTest's
 * helpers and its shared store. On a first run the screen refuses back and empty saves. It then
 * stores the picks, starts SexSelectAcitivity and sends a broadcast. A later visit shows the
 * stored values and starts nothing on save. When opened with back=true, the back key leaves it.
 */
package cn.jaldator.music.ActCity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.Spinner;

import cn.jaldator.music.R;
import cn.jaldator.music.SexSelectAcitivity;
import cn.jaldator.music.User.AccountTest;

/** The city and due-date screen: after the intro (back=false), from settings (back=true), from the "me" page. */
public class ActCityActivityTest extends AccountTest {

	private static Spinner spinner(ActCityActivity screen, int id) {
		return (Spinner) screen.findViewById(id);
	}

	@Test
	public void firstRunStoresCityAndDueDateThenAsksTheIdentity() throws Exception {
		ActCityActivity screen = open(ActCityActivity.class, new Intent().putExtra("back", false));
		screen.onBackPressed();
		// On a first run back keeps the screen open and explains with a toast.
		assertFalse(screen.isFinishing());
		assertEquals("请选择所在城市和预产期", toast());
		click(screen, R.id.btn_save);
		assertEquals("请选择所在城市", toast());

		spinner(screen, R.id.spinner_province).setSelection(3);
		// The city spinner is waited on until it holds four entries for the chosen province,
		// because selecting a city earlier would have nothing to select.
		until(() -> spinner(screen, R.id.spinner_city).getCount() == 4);
		spinner(screen, R.id.spinner_city).setSelection(2);
		((DatePicker) screen.findViewById(R.id.datePicker_birth)).updateDate(2027, 4, 9);
		click(screen, R.id.btn_save);
		assertEquals(3, store.getInt("province"));
		assertEquals(302, store.getInt("city"));
		// DatePicker months start at 0, so the month 4 given to updateDate is stored as 05.
		assertEquals("2027-05-09", store.getString("bithdayText"));
		assertTrue(screen.isFinishing());
		assertEquals(SexSelectAcitivity.class.getName(), next(screen));
		// The first broadcast sent from the application carries msg region.
		assertEquals("region", shadowOf(screen.getApplication()).getBroadcastIntents().get(0).getStringExtra("msg"));
	}

	@Test
	public void laterVisitShowsTheStoredChoiceAndMayGoBack() throws Exception {
		store.putInt(4, "province");
		store.putInt(403, "city");
		store.putString("2027-01-31", "bithdayText");
		ActCityActivity screen = open(ActCityActivity.class, new Intent().putExtra("isFirst", false));
		// Waits until the stored city shows in the city spinner before the province and date are
		// checked.
		until(() -> "温州".equals(spinner(screen, R.id.spinner_city).getSelectedItem()));
		assertEquals("浙江", spinner(screen, R.id.spinner_province).getSelectedItem());
		assertEquals(31, ((DatePicker) screen.findViewById(R.id.datePicker_birth)).getDayOfMonth());
		click(screen, R.id.btn_save);
		// Saving on a later visit starts no further activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
		ActCityActivity settings = open(ActCityActivity.class, new Intent().putExtra("back", true));
		settings.onBackPressed();
		// With back=true the back key finishes the screen, unlike on the first run.
		assertTrue(settings.isFinishing());
	}
}
