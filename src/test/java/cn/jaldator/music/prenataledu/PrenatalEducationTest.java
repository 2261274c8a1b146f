/*
 * Drives the craft tutorial and parent-child article screens against the local TestServer. It
 * covers category tabs and their pager pages, list paging, the tutorial step pager, and the like,
 * collect, share and comment actions. It also covers links inside an article page and the comments
 * list with posting. The helper list finds a pager page by the "type" argument of its fragment and
 * waits for an exact row count. more clicks the list's last row, and tab reads a tab's label. Row,
 * start and page checks come from the static KnowledgeTest helpers.
 */
package cn.jaldator.music.prenataledu;

import static cn.jaldator.music.Knowledge.KnowledgeTest.link;
import static cn.jaldator.music.Knowledge.KnowledgeTest.page;
import static cn.jaldator.music.Knowledge.KnowledgeTest.row;
import static cn.jaldator.music.Knowledge.KnowledgeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.UiWait;
import cn.jaldator.customview.IconTextView;
import cn.jaldator.music.Knowledge.KnowledgeActivityInfo;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class PrenatalEducationTest {

	/**
	 * The server's base URL, used to build the share and link URLs the screens are expected to
	 * produce.
	 */
	private String base;

	@Before
	public void setUp() {
		base = TestServer.start();
	}

	/** The list of the pager's page of that tab, once it shows rows rows (header and footer counted). */
	private static ListView list(FragmentActivity a, String type, int rows) throws Exception {
		// A one-element array lets the polling lambda hand its result out, since a lambda can only
		// capture effectively final locals.
		ListView[] found = new ListView[1];
		UiWait.until(() -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				// Every fragment the manager holds must carry arguments, since getArguments is
				// dereferenced for each; fragments whose view is not created yet are skipped.
				if (type.equals(f.getArguments().getString("type")) && f.getView() != null) {
					found[0] = (ListView) f.getView().findViewById(R.id.xlistview);
				}
			}
			// The count includes the list's header and footer, so 7 means five items and the 8
			// after one more means six.
			return found[0] != null && found[0].getCount() == rows;
		});
		return found[0];
	}

	private static void more(ListView list) {
		// The last position is the footer; building its view through the adapter and clicking it
		// runs the footer's listener, which requests the next page.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
	}

	private static String tab(FragmentActivity a, int id) {
		return ((IconTextView) a.findViewById(id)).getText();
	}

	@Test
	public void craftTutorialsByCategory() throws Exception {
		HMPEducation a = Robolectric.buildActivity(HMPEducation.class).setup().get();
		ListView all = list(a, "全部", 7);
		// Tabs two to four carry the category names sent by the server, after the "全部" tab.
		assertEquals("编织 纸艺 其它", tab(a, R.id.it_type_two) + " " + tab(a, R.id.it_type_three) + " " + tab(a, R.id.it_type_four));
		assertEquals("钩一双宝宝鞋", row(all, 1, R.id.tv_topic_content));
		// The step count is shown with a leading space.
		assertEquals(" 3", row(all, 1, R.id.tv_step));
		more(all);
		// One more page adds a single row, taking the count from 7 to 8.
		list(a, "全部", 8);
		more(all);
		// A second request brings no more rows, and the screen answers with a dialog, so the test
		// waits for one to appear.
		UiWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		a.findViewById(R.id.it_type_three).performClick();
		// The third tab selects pager page 2, so tab n maps to page n-1, with "全部" on page 0.
		assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
		ListView paper = list(a, "纸艺", 4);
		assertEquals("剪窗花", row(paper, 2, R.id.tv_topic_content));
		paper.performItemClick(null, 2, 0);
		paper.performItemClick(null, 0, 0); // the pull header opens nothing, so the row's screen is the last
		// Row 2 of the paper category is tutorial 1304, the id handed to the step screen as "aid".
		assertEquals("1304", started(a, HMPEStep.class).getStringExtra("aid"));
	}

	@Test
	public void tutorialStepsLikeFavouriteShareAndComments() throws Exception {
		// Tutorial 1303 has three steps on the server, matching the adapter count checked below.
		HMPEStep a = Robolectric.buildActivity(HMPEStep.class, new Intent().putExtra("aid", "1303")).setup().get();
		TextView title = (TextView) a.findViewById(R.id.step_title);
		UiWait.until(() -> title.getText().toString().equals("对折"));
		ViewPager pager = (ViewPager) a.findViewById(R.id.mViewPager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		// Changing the page updates the title at once, with no wait.
		assertEquals("整形", title.getText().toString());
		UiWait.until(() -> a.getSupportFragmentManager().getFragments().size() == 3);
		// Taking index 2 assumes the manager lists the step fragments in page order.
		Fragment last = a.getSupportFragmentManager().getFragments().get(2);
		// The label pairs the 1-based step number with the total, so page 2 of 3 reads step 3 of
		// 3.
		assertEquals("第3步,共3步", ((TextView) last.getView().findViewById(R.id.step_step)).getText().toString());

		a.findViewById(R.id.point_icontext).performClick();
		UiWait.toast("喜欢成功");
		a.findViewById(R.id.point_icontext).performClick();
		// A second like of the same tutorial gets the already-liked message in place of success.
		UiWait.toast("您已经喜欢过了");
		a.findViewById(R.id.collect_icontext).performClick();
		UiWait.toast("添加收藏成功"); // logged out: kept under the device's push registration id
		// Clears the recorded toasts so the next check cannot match the identical toast already
		// shown before login.
		org.robolectric.shadows.ShadowToast.reset();
		UiWait.login(10001);
		a.findViewById(R.id.collect_icontext).performClick();
		UiWait.toast("添加收藏成功");
		a.findViewById(R.id.share_icontext).performClick();
		// Tutorials share under the K path with their aid, while articles below use A.
		assertEquals(base + "/page/share/K/1303", started(a, null).getStringExtra("url"));
		a.findViewById(R.id.comment_icontext).performClick();
		Intent comments = started(a, PCHMCommentAcitivity.class);
		// The comment screen is told which review action and list action to call, with the
		// tutorial id.
		assertEquals("ReviewManual GetManualReviews 1303", comments.getStringExtra("action") + " "
				+ comments.getStringExtra("ListAction") + " " + comments.getStringExtra("id"));
	}

	@Test
	public void missingTutorialShowsItsMessage() throws Exception {
		// Id 9 is not on the server, so the step screen gets the not-found message.
		Robolectric.buildActivity(HMPEStep.class, new Intent().putExtra("aid", "9")).setup();
		UiWait.toast("该教程不存在");
	}

	@Test
	public void parentChildArticlesByCategory() throws Exception {
		PCPEducation a = Robolectric.buildActivity(PCPEducation.class).setup().get();
		list(a, "全部", 7);
		assertEquals("语言胎教 抚摸胎教 运动胎教", tab(a, R.id.it_type_two) + " " + tab(a, R.id.it_type_three) + " " + tab(a, R.id.it_type_four));
		a.findViewById(R.id.it_type_three).performClick();
		ListView touch = list(a, "抚摸胎教", 4);
		assertEquals("抚摸胎教怎么做", row(touch, 1, R.id.tv_topic_content));
		touch.performItemClick(null, 1, 0);
		Intent next = started(a, PCPEducationWebViewAcitivity.class);
		// An article row hands on both its article id and its item id.
		assertEquals("108 1403", next.getStringExtra("aid") + " " + next.getStringExtra("id"));

		// With one category the last two tabs stay empty and get no page.
		TestServer.server().state.list("pe_parent_cats").remove(2);
		// Index 2 goes first so that removing it cannot shift the item at index 1; in the other
		// order the third category would slide into index 1.
		TestServer.server().state.list("pe_parent_cats").remove(1);
		PCPEducation one = Robolectric.buildActivity(PCPEducation.class).setup().get();
		list(one, "语言胎教", 4);
		// With one category the third tab is empty, hence the double space, and the pager has two
		// pages: "全部" and that category.
		assertEquals("语言胎教  2", tab(one, R.id.it_type_two) + " " + tab(one, R.id.it_type_three) + " "
				+ ((ViewPager) one.findViewById(R.id.viewPager)).getAdapter().getCount());
	}

	@Test
	public void parentChildArticleLikeFavouriteShareLinksAndComments() throws Exception {
		PCPEducationWebViewAcitivity a = Robolectric.buildActivity(PCPEducationWebViewAcitivity.class,
				new Intent().putExtra("aid", "104").putExtra("id", "1404")).setup().get();
		// Waits until the web view holds the article's title.
		page(a, "音乐胎教的正确方法");
		a.findViewById(R.id.point_icontext).performClick();
		UiWait.toast("喜欢成功");
		UiWait.login(10002);
		a.findViewById(R.id.collect_icontext).performClick();
		UiWait.toast("添加收藏成功");
		a.findViewById(R.id.share_icontext).performClick();
		assertEquals(base + "/page/share/A/104", started(a, null).getStringExtra("url"));
		a.findViewById(R.id.comment_icontext).performClick();
		Intent comments = started(a, PCHMCommentAcitivity.class);
		// Article comments carry both the item id and the article id, unlike tutorial comments.
		assertEquals("ReviewParenting GetParentingReviews 1404 104", comments.getStringExtra("action") + " "
				+ comments.getStringExtra("ListAction") + " " + comments.getStringExtra("id") + " " + comments.getStringExtra("aid"));

		link(a, base + "/page/article/105");
		// An article link inside the page opens the knowledge screen with that article's id.
		assertEquals("105", started(a, KnowledgeActivityInfo.class).getStringExtra("aid"));
		link(a, base + "/page/weekly/1216");
		// A weekly link is loaded in the same web view, as its new content shows.
		page(a, "<h3>孕16周</h3>");
	}

	@Test
	public void commentsListAndPost() throws Exception {
		PCHMCommentAcitivity a = Robolectric.buildActivity(PCHMCommentAcitivity.class, new Intent().putExtra("action", "ReviewParenting")
				.putExtra("ListAction", "GetParentingReviews").putExtra("id", "1401").putExtra("aid", "105")).setup().get();
		ListView list = (ListView) a.findViewById(R.id.xlistview);
		UiWait.until(() -> list.getAdapter() != null && list.getCount() == 3);
		assertEquals("小雨妈妈", row(list, 1, R.id.nickname));
		TextView box = (TextView) a.findViewById(R.id.comment_edit);
		a.findViewById(R.id.btn_send).performClick();
		// Sending while logged out opens the login screen before any content check.
		started(a, UserLoginActivity.class);
		UiWait.login(10002);
		a.findViewById(R.id.btn_send).performClick();
		// Once logged in, an empty box gets the enter-content message.
		UiWait.toast("请先输入内容~");
		box.setText("准爸爸每天讲一个故事");
		a.findViewById(R.id.btn_send).performClick();
		UiWait.toast("评论成功");
		UiWait.until(() -> list.getCount() == 4);
		// The list grows by one, and the new comment sits at position 1, just under the header.
		assertEquals("准爸爸每天讲一个故事", row(list, 1, R.id.content));
		// The box is emptied after a successful post.
		assertEquals("", box.getText().toString());
	}

	@Test
	public void emptyCommentShellGoesBack() {
		// Built with no extras; the back button alone must finish it.
		PCPECommentAcitivity a = Robolectric.buildActivity(PCPECommentAcitivity.class).setup().get();
		a.findViewById(R.id.left_back).performClick();
		assertTrue(a.isFinishing());
	}
}
