/*
 * Opens the share screen with bundles built by ShareBundles and clicks its icon slots. It checks
 * that the first slot reports success, slot 6 puts the link on the clipboard and slot 7 prepares
 * an SMS. With an explicit platform list, the slots take the listed platforms in order, followed
 * by copy link.
 */
package cn.jaldator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.jaldator.customview.IconTextView;
import cn.jaldator.framework.library.utils.ShareBundles;

@RunWith(RobolectricTestRunner.class)
public class ShareIBActivityTest {

	private static ShareIBActivity open(android.os.Bundle extras) {
		// The bundle's entries become the launch intent's extras, which is how the activity
		// receives the text and link.
		return Robolectric.buildActivity(ShareIBActivity.class, new Intent().putExtras(extras)).setup().get();
	}

	@Test
	public void sharesToAPlatformCopiesTheLinkAndSendsBySms() {
		ShareIBActivity activity = open(ShareBundles.newBundle("推荐孕育音乐", "http://127.0.0.1/page/share", null));
		activity.findViewById(R.id.share_itv1).performClick();
		assertEquals("分享成功.", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.share_itv6).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The link is read from clip item 1 as a URI, so the copy must store it as a second item
		// rather than as plain text alone.
		assertEquals("http://127.0.0.1/page/share", clipboard.getPrimaryClip().getItemAt(1).getUri().toString());

		activity.findViewById(R.id.share_itv7).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS body ends in a newline and the link, so the shared text comes first.
		assertTrue(sms.getStringExtra("sms_body").endsWith("\nhttp://127.0.0.1/page/share"));
	}

	@Test
	public void platformListPicksTheSlots() {
		// "QQ;SINA" is split at the semicolon: SINA is labelled 新浪微博 in slot 2, and slot 3, after
		// the two listed platforms, becomes copy link.
		ShareIBActivity activity = open(ShareBundles.newBundleWithPlatform("c", "http://127.0.0.1/x", "t", null, "QQ;SINA"));
		assertEquals("QQ", ((IconTextView) activity.findViewById(R.id.share_itv1)).getText());
		assertEquals("新浪微博", ((IconTextView) activity.findViewById(R.id.share_itv2)).getText());
		assertEquals("复制链接", ((IconTextView) activity.findViewById(R.id.share_itv3)).getText());
	}
}
