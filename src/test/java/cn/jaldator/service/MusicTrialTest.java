/*
 * Checks the trial prompt for a logged-out listener while the server locks play. The server config
 * gets is_lock before anything starts, and the downloader's service is bound in-process. The
 * stored count of plays made while logged out is seeded at 3. After MainActivity loads the lock
 * flag and its list, clicking play must show GoodCommentDialog with the trial title and raise the
 * count to 4.
 */
package cn.jaldator.service;

import static cn.jaldator.music.Music.MusicTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.jaldator.TestServer;
import cn.jaldator.customview.GoodCommentDialog;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.R;

import com.liulishuo.filedownloader.services.FileDownloadService;


/** The trial prompt of online plays for a logged-out listener while the server locks (a class of its own: the online play downloads, and the downloader's state outlives a test). */
@RunWith(RobolectricTestRunner.class)
public class MusicTrialTest {

	@Test
	public void asksALoggedOutListenerForARatingOnTheCountedPlays() throws Exception {
		// The lock is set in the seed data before the service and screen start, so both see it
		// from the start.
		TestServer.server().state.seed.getJSONObject("config").put("is_lock", 1);
		Application app = RuntimeEnvironment.getApplication();
		startService();
		FileDownloadService.SeparateProcessService downloads = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
		// Binding to the downloader's service returns this in-process instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloads.onBind(new Intent()));
		// three online plays counted before this one
		UserDataStore store = new UserDataStore(app);
		// The value comes first and the key second.
		store.putInt(3, "notloginplaynumber");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Play is clicked only once the lock flag is stored and the home list has rows.
		await(() -> store.getInt("is_lock") == 1 && ((AdapterView<?>) main.findViewById(R.id.home_reyi_ListViewId)).getCount() > 0);
		main.findViewById(R.id.PlayMusicId).performClick();
		idle(0);
		// get() throws if no GoodCommentDialog was shown.
		Dialog prompt = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof GoodCommentDialog).findFirst().get();
		assertEquals("畅听版福利", ((TextView) prompt.findViewById(R.id.tx_title)).getText().toString());
		// This play is counted, taking 3 to 4.
		await(() -> store.getInt("notloginplaynumber") == 4);
		assertEquals(4, store.getInt("notloginplaynumber"));
	}
}
