/*
 * Checks the standalone "me" screen signed out, where its register button starts registration, and
 * signed in, where it shows the nickname and due date and its settings entry starts the settings
 * screen.
 */
package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.content.Intent;
import android.view.View;

import cn.jaldator.music.R;

/** The standalone copy of the "me" page (declared in the manifest, started as the fragment's host would). */
public class UserCenterActivityTest extends AccountTest {

	@Test
	public void showsTheUserOrTheWayToRegister() throws Exception {
		// Empties the stored uid before the screen opens, so it starts in the signed-out state.
		store.putString("", "uid");
		UserCenterActivity loggedOut = open(UserCenterActivity.class, new Intent());
		click(loggedOut, R.id.regis);
		assertEquals(UserRegActivity.class.getName(), next(loggedOut));

		login("糖糖爸爸", "654321");
		UserCenterActivity screen = open(UserCenterActivity.class, new Intent().putExtra("isTop", true));
		until(() -> "糖糖爸爸".equals(text(screen, R.id.nick_name)));
		assertEquals("预产期：2026-08-09", text(screen, R.id.birthday));
		View header = screen.findViewById(R.id.nick_name);
		// Climbs from the nickname view through its parents until one contains the settings entry,
		// the header both sit in.
		while (header.findViewById(R.id.rl_setting) == null) {
			header = (View) header.getParent();
		}
		header.findViewById(R.id.rl_setting).performClick();
		assertEquals(UserSetting.class.getName(), next(screen));
	}
}
