/*
 * Drives the single-reply screen against the local test server. Each test opens it with a topic id
 * ("aid") and a reply id ("rid"), then turns the main looper until the web view gets its HTML or a
 * toast appears. The first test signs in and checks that the page holds the reply and its answers
 * but not other replies. It then follows the two buttons to the topic screen and the posting
 * screen.
 */
package cn.jaldator.music.BBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.webkit.WebView;
import cn.jaldator.TestServer;
import cn.jaldator.music.R;

/** One reply ("floor") with the replies to it; from it, the topic and a reply to the reply. */
@RunWith(RobolectricTestRunner.class)
public class BBSWebInfoHFActivityTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	/**
	 * Builds the screen with the extras it reads and runs it through setup; nIsRead is 1 in every
	 * call here.
	 */
	private BBSWebInfoHFActivity open(String aid, String rid) {
		return Robolectric.buildActivity(BBSWebInfoHFActivity.class,
				new Intent().putExtra("aid", aid).putExtra("rid", rid).putExtra("nIsRead", 1)).setup().get();
	}

	@Test
	public void showsAReplyWithItsRepliesAndOpensTheTopicOrAnswers() throws Exception {
		// The login stores its session in the app's data store, so the screen's requests go out as
		// this user.
		Forum.login("小雨妈妈", "123456");
		final BBSWebInfoHFActivity activity = open("201", "301");
		final WebView web = (WebView) activity.findViewById(R.id.webView_info);
		Forum.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("NT不用空腹，抽血项目才要空腹。") && html.contains("原来如此，谢谢爸爸！"));
		assertTrue(html.contains("糖糖爸爸") && !html.contains("谢谢，那我吃完早饭再去"));

		activity.findViewById(R.id.button_go_info).performClick();
		assertEquals("201", Forum.started(shadowOf(activity), BBSWebInfoActivity.class.getName()).getStringExtra("aid"));
		activity.findViewById(R.id.button_hf).performClick();
		Intent reply = Forum.started(shadowOf(activity), BBSPostingActivity.class.getName());
		assertEquals("301", reply.getStringExtra("yid"));

		html = "";
		// A second screen with another topic and reply must load its own content, not the first
		// one's.
		final BBSWebInfoHFActivity other = open("202", "303");
		final WebView web2 = (WebView) other.findViewById(R.id.webView_info);
		Forum.waitFor(() -> shadowOf(web2).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web2).getLastLoadDataWithBaseURL().data.contains("少吃多餐"));
	}

	@Test
	public void aReplyThatIsGoneIsInvalid() throws Exception {
		// Reply 999999 has no data on the server, so the screen reports it by toast.
		open("201", "999999");
		Forum.waitFor(() -> "无效的帖子数据".equals(ShadowToast.getTextOfLatestToast()));
	}
}
