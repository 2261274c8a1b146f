package cn.jaldator.music.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

/** My activities: the events I joined, opening one, and the report address of a joined event. */
@RunWith(RobolectricTestRunner.class)
public class UserMyHDTest {

	private UserMyHD activity;
	private XListView list;

	@Before
	public void setUp() throws Exception {
		Community.login("小雨妈妈", "123456");
		activity = Robolectric.buildActivity(UserMyHD.class).setup().get();
		list = (XListView) activity.findViewById(R.id.meun_listView);
		Community.waitFor(() -> Community.rows(list).contains("晒出你的孕肚照|"));
	}

	@Test
	public void joinedEventsListedAndOneOpened() throws Exception {
		assertTrue(Community.rows(list).contains("  报名时间：|"));
		int row = Community.row(list, "晒出你的孕肚照");
		Community.click(list, row);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("cn.jaldator.music.Activities.ActivityViewInfo", next.getComponent().getClassName());
		assertEquals("801", next.getStringExtra("aid"));
	}

	@Test
	public void aReportAddressIsAskedForAndSent() throws Exception {
		View row = list.getAdapter().getView(Community.row(list, "晒出你的孕肚照"), null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView_image).getVisibility());
		row.findViewById(R.id.imageView_image).performClick();
		Community.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		dialog.findViewById(R.id.sure).performClick();
		assertEquals("报告的访问地址不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.edit_post)).setText("not an address");
		dialog.findViewById(R.id.sure).performClick();
		Community.waitFor(() -> "请输入正确的报道地址".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) dialog.findViewById(R.id.edit_post)).setText("http://example.com/report/1");
		dialog.findViewById(R.id.sure).performClick();
		Community.waitFor(() -> "提交报道成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("http://example.com/report/1",
				Community.post("IsSignActivity", "activityid", "1401").getJSONObject("info").getString("f_url"));
	}
}
