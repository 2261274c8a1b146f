package cn.jaldator.music.index;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.R;
import cn.jaldator.music.ActCity.ActCityActivity;
import cn.jaldator.music.User.Screens;
import cn.jaldator.music.User.UserLoginActivity;
import cn.jaldator.music.User.UserSignInActivity;

/** The "me" tab as MainActivity shows it (its activity is MainActivity.instance). */
@RunWith(RobolectricTestRunner.class)
public class UserIndexFragmentTest {

	private FragmentActivity host;
	private UserIndexFragment page;

	@Before
	public void setUp() {
		TestServer.start();
		MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		page = new UserIndexFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
	}

	private TextView text(int id) {
		return (TextView) page.getView().findViewById(id);
	}

	@Test
	public void showsTheLoggedInUserAndOpensItsEntries() throws Exception {
		Screens.login("小雨妈妈", "123456");
		new UserDataStore(host).putString("2027-03-18", "bithdayText");
		page.loadData();
		Screens.until(() -> "小雨妈妈".equals(text(R.id.nick_name).getText().toString()));
		assertEquals("LV.2", text(R.id.range_num).getText().toString());
		assertEquals("预产期：2027-03-18", text(R.id.birthday).getText().toString());
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ll_qiandao_new).getVisibility());

		page.getView().findViewById(R.id.ll_qiandao).performClick();
		assertEquals(UserSignInActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		page.getView().findViewById(R.id.login_rl_yuchanqi).performClick();
		Intent city = shadowOf(MainActivity.instance).getNextStartedActivity();
		assertEquals(ActCityActivity.class.getName(), city.getComponent().getClassName());
		assertEquals(false, city.getBooleanExtra("isFirst", true));
		page.getView().findViewById(R.id.rl_order).performClick();
	}

	@Test
	public void loggedOutShowsTheLoginPanelAndAnEndedSessionAsksToLogIn() throws Exception {
		UserDataStore store = new UserDataStore(host);
		store.putString("", "uid");
		page.loadData();
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.rLayout_noLogin).getVisibility());
		page.getView().findViewById(R.id.login).performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(MainActivity.instance).getNextStartedActivity().getComponent().getClassName());

		store.putString("10001", "uid");
		store.putString("expired", "sid");
		page.loadData();
		Screens.until(() -> "".equals(store.getString("sid")));
		assertEquals("", store.getString("uid"));
	}
}
