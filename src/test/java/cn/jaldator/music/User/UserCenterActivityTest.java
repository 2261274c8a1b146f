package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.R;

/** The standalone copy of the "me" page (declared in the manifest, started as the fragment's host would). */
@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@Test
	public void showsTheUserOrTheWayToRegister() throws Exception {
		new UserDataStore(RuntimeEnvironment.getApplication()).putString("", "uid");
		UserCenterActivity loggedOut = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		loggedOut.findViewById(R.id.regis).performClick();
		assertEquals(UserRegActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

		Screens.login("糖糖爸爸", "654321");
		UserCenterActivity screen = Robolectric.buildActivity(UserCenterActivity.class,
				new Intent().putExtra("isTop", true)).setup().get();
		Screens.until(() -> "糖糖爸爸".equals(((TextView) screen.findViewById(R.id.nick_name)).getText().toString()));
		assertEquals("预产期：2026-08-09", ((TextView) screen.findViewById(R.id.birthday)).getText().toString());
		android.view.View header = screen.findViewById(R.id.nick_name);
		while (header.findViewById(R.id.rl_setting) == null) {
			header = (android.view.View) header.getParent();
		}
		header.findViewById(R.id.rl_setting).performClick();
		assertEquals(UserSetting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
