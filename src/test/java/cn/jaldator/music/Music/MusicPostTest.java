/*
 * Tests the album review form opened for album 2. send types a comment and presses the post
 * button. One test logs in with MusicTests.login, sets a 3.5 rating and checks the row the server
 * stored. The other walks the checks in the order the form applies them: login, then empty text,
 * then length, then rating.
 */
package cn.jaldator.music.Music;

import static cn.jaldator.music.Music.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import cn.jaldator.TestServer;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

/** Rating and reviewing an album: login first, a comment of 1 to 512 characters. */
@RunWith(RobolectricTestRunner.class)
public class MusicPostTest {

	private MusicPost form;

	@Before
	public void setUp() {
		TestServer.start();
		// The stored review's f_special_id of 2 confirms this extra is passed to the server.
		form = Robolectric.buildActivity(MusicPost.class, new Intent().putExtra("f_id", "2")).setup().get();
	}

	private void send(String comment) {
		((EditText) form.findViewById(R.id.musicpost_editText)).setText(comment);
		form.findViewById(R.id.top_post).performClick();
	}

	@Test
	public void postsARatedReviewThatTheAlbumThenShows() throws Exception {
		login();
		((RatingBar) form.findViewById(R.id.musicpost_ratingbar)).setRating(3.5f);
		send("安静的时候听，很舒服");
		await(form::isFinishing);
		assertEquals("评论发表成功", ShadowToast.getTextOfLatestToast());
		// ISTRUE is read with default 1, so the result must carry 0 explicitly for the assertion
		// to pass.
		assertEquals(0, shadowOf(form).getResultIntent().getIntExtra("ISTRUE", 1));
		// The server's specialreviews rows are searched by comment text; get() throws if the post
		// never stored one.
		JSONObject review = TestServer.server().state.rows("specialreviews").stream()
				.filter(r -> r.optString("f_comment").equals("安静的时候听，很舒服")).findFirst().get();
		assertEquals("3.5", review.getString("f_mark"));
		assertEquals(2, review.getInt("f_special_id"));
	}

	@Test
	public void asksForLoginAndAProperComment() throws Exception {
		// Before login, posting opens the login screen instead of sending anything.
		send("好听");
		assertEquals(UserLoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		login();
		send("");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// 513 characters, one more than the 512 allowed: a 513-char array of '\0' turned into
		// repeated 好.
		send(new String(new char[513]).replace('\0', '好'));
		assertEquals("输入内容过长", ShadowToast.getTextOfLatestToast());
		send("好听");
		// A valid comment with the rating left unset gets the rating prompt, which is awaited
		// because it appears only after the click returns.
		await(() -> "请为专辑评分".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("请为专辑评分", ShadowToast.getTextOfLatestToast());
	}
}
