/*
 * Checks the user tab fragment inside a plain FragmentActivity, with MainActivity.instance set to
 * a separate MainActivity that is built but not set up. Each test seeds account data through the
 * inherited login helper or store, then calls loadData. It waits until the views show the result,
 * then clicks entries and checks which activity starts, reading it from whichever activity started
 * it. The logged-out test also shows that a uid whose sid the server rejects is cleared by
 * loadData.
 */
package cn.jaldator.music.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.jaldator.music.MainActivity;
import cn.jaldator.music.Tools.ToolsTesting;
import cn.jaldator.music.R;
import cn.jaldator.music.ActCity.ActCityActivity;
import cn.jaldator.music.User.AccountTest;
import cn.jaldator.music.User.UserLoginActivity;
import cn.jaldator.music.User.UserSignInActivity;

/** The "me" tab as MainActivity shows it (the fragment's activity is MainActivity.instance). */
public class UserIndexFragmentTest extends AccountTest {

	private FragmentActivity host;
	private UserIndexFragment page;

	@Before
	public void setUp() {
		// Assigned before the fragment is committed, so starts made through MainActivity.instance
		// during a test land on this built activity, whose shadow the tests read.
		MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		page = new UserIndexFragment();
		// commitNow adds the fragment synchronously, so page.getView() is non-null as soon as
		// setUp returns; a plain commit would stay pending until the looper runs.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
	}

	private View view(int id) {
		return page.getView().findViewById(id);
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private String shown(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void showsTheLoggedInUserAndOpensItsEntries() throws Exception {
		// Store puts here take the value first and the key second.
		login("小雨妈妈", "123456");
		store.putString("2027-03-18", "bithdayText");
		page.loadData();
		// The data arrives asynchronously, so the test polls on the nick name; the assertions
		// after it rely on the other fields being filled by then.
		until(() -> "小雨妈妈".equals(shown(R.id.nick_name)));
		assertEquals("LV.2", shown(R.id.range_num));
		assertEquals("预产期：2027-03-18", shown(R.id.birthday));
		assertEquals(View.VISIBLE, view(R.id.ll_qiandao_new).getVisibility());

		view(R.id.ll_qiandao).performClick();
		// The sign-in entry starts from the hosting activity, while the city entry below starts
		// from MainActivity.instance, so each is read from a different shadow.
		assertEquals(UserSignInActivity.class.getName(), next(host));
		view(R.id.login_rl_yuchanqi).performClick();
		Intent city = shadowOf(MainActivity.instance).getNextStartedActivity();
		assertEquals(ActCityActivity.class.getName(), city.getComponent().getClassName());
		// The default passed is true, so reading false proves the extra was set to false.
		assertEquals(false, city.getBooleanExtra("isFirst", true));
		// No assertion follows: this only checks that the click does not throw.
		view(R.id.rl_order).performClick();
	}

	/** On a phone a logged-in user sees the user and the entries from the top, and no login. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aPhoneShowsTheLoggedInPageInPlaceOfTheLogin() throws Exception {
		login("小雨妈妈", "123456");
		page.loadData();
		until(() -> "小雨妈妈".equals(shown(R.id.nick_name)));
		assertFalse(view(R.id.login).isShown());
		assertTrue(ToolsTesting.onScreen(view(R.id.nick_name)));
		assertTrue(ToolsTesting.onScreen(view(R.id.rl_invitation)));
	}

	@Test
	public void loggedOutShowsTheLoginPanelAndAnEndedSessionAsksToLogIn() throws Exception {
		// An empty uid is the logged-out state.
		store.putString("", "uid");
		page.loadData();
		assertEquals(View.VISIBLE, view(R.id.rLayout_noLogin).getVisibility());
		view(R.id.login).performClick();
		assertEquals(UserLoginActivity.class.getName(), next(MainActivity.instance));

		store.putString("10001", "uid");
		// A sid that the test server does not accept, with a non-empty uid, stands for an ended
		// session.
		store.putString("expired", "sid");
		page.loadData();
		// Both fields are cleared once the rejection comes back, so the wait is on sid and uid is
		// checked after it.
		until(() -> "".equals(store.getString("sid")));
		assertEquals("", store.getString("uid"));
	}
}
