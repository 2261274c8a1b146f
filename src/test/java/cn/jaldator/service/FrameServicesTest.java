/*
 * Checks the app's background services through broadcasts and service creation. An ad download
 * broadcast makes DownAppService download an apk into the app folder and start its install. It
 * runs through a FileDownloader service bound in-process, with that service's reports routed back
 * to the app. Push registration and opened-notification broadcasts are delivered by idling the
 * main looper, then the stored id and the started activities are checked. A last known GPS fix set
 * before LocationGPSService is created is expected in the user store right after creation.
 */
package cn.jaldator.service;

import static cn.jaldator.music.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.MainActivity;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

/** Downloads, push messages and the device's place, as the app's services take them. */
@RunWith(RobolectricTestRunner.class)
public class FrameServicesTest {

	private Application app;

	@Before
	public void setUp() {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// Cleared so no MainActivity from another test counts as running; the opened-push test
		// expects the main screen to be started as well.
		MainActivity.instance = null;
	}

	@Test
	public void adAppDownloadsIntoTheAppFolderThenInstalls() throws Exception {
		// as on a device, FileDownloader's own service answers its bind
		FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get();
		// Binding to the downloader's service now returns this service's binder, since on a device
		// it runs in its own process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class),
				service.onBind(new Intent()));
		// here it shares the app's JVM and the downloader's one report flow, which the service just took over unless
		// no download had run yet: its reports go to the app's side, as its callback to the app carries them on a device
		MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
		// The service must exist before the broadcast is sent, so that it can take the download
		// request.
		Robolectric.buildService(DownAppService.class).create();
		final File apk = new File(AppUtils.getRootPath(app) + "app/app.apk");
		// Deleted first, so the size check below proves this run wrote the apk.
		apk.delete();
		app.sendBroadcast(new Intent("cn.jaldator.music").putExtra("msg", "DOWNLOAD").putExtra("id", "904"));
		// The download runs off the main thread, so the test polls until an activity start is
		// recorded.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the apk under the app's root folder, with the
		// package-archive type.
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void pushRegistrationIsStoredAndReported() throws Exception {
		app.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION").setPackage(app.getPackageName())
				.addCategory("cn.jaldator.music").putExtra("cn.jpush.android.REGISTRATION_ID", "reg-42"));
		// Robolectric delivers broadcasts on the main looper, so it is idled before the store is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The registration id is stored under "userId".
		assertEquals("reg-42", new UserDataStore(app).getString("userId"));
	}

	@Test
	public void openedPushOpensTheTopic() throws Exception {
		Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
				.addCategory("cn.jaldator.music").putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "新回复")
				.putExtra("cn.jpush.android.EXTRA", new JSONObject().put("type", "topic").put("tid", 201).toString());
		app.sendBroadcast(opened);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent topic = shadowOf(app).getNextStartedActivity();
		assertEquals("cn.jaldator.music.BBS.BBSWebInfoActivity", topic.getComponent().getClassName());
		// The topic id, sent as a number, reaches the topic screen as the string "aid".
		assertEquals("201", topic.getStringExtra("aid"));
		// the main screen first, under it
		assertEquals("cn.jaldator.music.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void locationIsKeptForTheDeviceReport() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.23);
		location.setLongitude(121.47);
		// The shadow location manager returns this fix as the last known GPS location.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// The values are asserted right after create, so the service must store them during
		// creation.
		Robolectric.buildService(LocationGPSService.class).create();
		UserDataStore store = new UserDataStore(app);
		// Longitude and latitude are stored as strings under their own keys.
		assertEquals("121.47", store.getString("nLongitude"));
		assertEquals("31.23", store.getString("nLatitude"));
	}
}
