package cn.jaldator.music.ActCity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.Spinner;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;
import cn.jaldator.music.SexSelectAcitivity;
import cn.jaldator.music.User.Screens;

@RunWith(RobolectricTestRunner.class)
public class ActCityActivityTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	private static ActCityActivity open(boolean back) {
		return Robolectric.buildActivity(ActCityActivity.class, new Intent().putExtra("back", back)).setup().get();
	}

	@Test
	public void firstRunStoresCityAndDueDateThenAsksTheIdentity() throws Exception {
		ActCityActivity screen = open(false);
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		assertEquals("请选择所在城市和预产期", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择所在城市", ShadowToast.getTextOfLatestToast());

		((Spinner) screen.findViewById(R.id.spinner_province)).setSelection(3); // 广东
		Screens.until(() -> ((Spinner) screen.findViewById(R.id.spinner_city)).getCount() == 4);
		((Spinner) screen.findViewById(R.id.spinner_city)).setSelection(2); // 深圳
		((DatePicker) screen.findViewById(R.id.datePicker_birth)).updateDate(2027, 4, 9);
		screen.findViewById(R.id.btn_save).performClick();

		UserDataStore store = new UserDataStore(screen);
		assertEquals(3, store.getInt("province"));
		assertEquals(302, store.getInt("city"));
		assertEquals("2027-05-09", store.getString("bithdayText"));
		assertTrue(screen.isFinishing());
		assertEquals(SexSelectAcitivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("region", shadowOf(screen.getApplication()).getBroadcastIntents().get(0).getStringExtra("msg"));
	}

	@Test
	public void laterVisitShowsTheStoredChoiceAndMayGoBack() throws Exception {
		UserDataStore store = new UserDataStore(org.robolectric.RuntimeEnvironment.getApplication());
		store.putInt(4, "province");
		store.putInt(403, "city");
		store.putString("2027-01-31", "bithdayText");
		ActCityActivity screen = Robolectric.buildActivity(ActCityActivity.class,
				new Intent().putExtra("isFirst", false)).setup().get();
		Screens.until(() -> "温州".equals(((Spinner) screen.findViewById(R.id.spinner_city)).getSelectedItem()));
		assertEquals("浙江", ((Spinner) screen.findViewById(R.id.spinner_province)).getSelectedItem());
		assertEquals(31, ((DatePicker) screen.findViewById(R.id.datePicker_birth)).getDayOfMonth());
		screen.findViewById(R.id.btn_save).performClick();
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		ActCityActivity settings = open(true);
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
	}
}
