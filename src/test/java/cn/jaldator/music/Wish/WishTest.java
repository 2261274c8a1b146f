/*
 * Exercises the wish screens against the test server started before each test: the two list
 * screens, the detail page, and the form that sends a new wish. UiWait polls for asynchronous
 * loads and reads the latest dialog's message. The send test then builds a fresh WishView2 and
 * expects the new wish as its first row, so that list has to put the newest wish first.
 */
package cn.jaldator.music.Wish;

import static cn.jaldator.music.Tools.ToolsTesting.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;

@RunWith(RobolectricTestRunner.class)
public class WishTest {

	@Before
	public void setUp() {
		TestServer.start();
	}


	@Test
	public void wishesListAndOneOpens() throws Exception {
		WishView2 activity = Robolectric.buildActivity(WishView2.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.activity_listView);
		UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		// Position 1 exists because the wait required at least two rows.
		list.performItemClick(null, 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(WishInfoActivity.class.getName(), opened.getComponent().getClassName());

		// The second list screen is only checked to load two rows.
		WishView other = Robolectric.buildActivity(WishView.class).setup().get();
		final ListView otherList = (ListView) other.findViewById(R.id.activity_listView);
		UiWait.until(() -> otherList.getAdapter() != null && otherList.getAdapter().getCount() >= 2);

		// The detail page for wish 702 loads its text into the WebView as data with a base URL.
		WishInfoActivity info = Robolectric.buildActivity(WishInfoActivity.class, new Intent().putExtra("aid", "702")).setup().get();
		final WebView web = (WebView) info.findViewById(R.id.webView_info);
		UiWait.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("愿一家人平平安安"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aWishMadeShowsInTheList() throws Exception {
		final WishSendActivity activity = Robolectric.buildActivity(WishSendActivity.class).setup().get();
		activity.findViewById(R.id.js_button).performClick();
		// An empty form stops first at the phone number, reported in a dialog.
		assertEquals("电话号码不能为空", UiWait.dialogMessage());
		((EditText) activity.findViewById(R.id.phone_text)).setText("13800000009");
		((EditText) activity.findViewById(R.id.name_text)).setText("豆豆妈");
		((EditText) activity.findViewById(R.id.content_text)).setText("希望顺顺利利");
		final TextView type = (TextView) activity.findViewById(R.id.type_text);
		// The type label is tapped again on each poll until the type panel becomes visible.
		UiWait.until(() -> {
			type.performClick();
			return activity.findViewById(R.id.select_type_layout).getVisibility() == android.view.View.VISIBLE;
		});
		assertTrue(onScreen(activity.findViewById(R.id.button_type_ok)));
		activity.findViewById(R.id.button_type_ok).performClick();
		// Confirming closes the picker, so the wheel is off screen until the wish label reopens
		// it.
		assertFalse(onScreen(activity.findViewById(R.id.wheelView)));
		activity.findViewById(R.id.wish_text).performClick();
		((WheelView) activity.findViewById(R.id.wheelView)).setCurrentItem(1);
		activity.findViewById(R.id.button_type_ok).performClick();
		final String wish = ((TextView) activity.findViewById(R.id.wish_text)).getText().toString();
		activity.findViewById(R.id.js_button).performClick();
		UiWait.until(() -> "许愿成功".equals(UiWait.dialogMessage()));
		// A successful send clears the content field.
		assertEquals("", ((TextView) activity.findViewById(R.id.content_text)).getText().toString());

		WishView2 view = Robolectric.buildActivity(WishView2.class).setup().get();
		final ListView list = (ListView) view.findViewById(R.id.activity_listView);
		UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// A ListView has no child views until it is laid out, and the 480x2000 box leaves room for
		// the first row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		// The new wish is the first row, showing its wish text as title and, in the address line,
		// the name given.
		assertEquals(wish, ((TextView) list.getChildAt(0).findViewById(R.id.activity_title)).getText().toString());
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.activity_address)).getText().toString().startsWith("豆豆妈"));
	}
}
