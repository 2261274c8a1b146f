/*
 * Checks UserDataStore under Robolectric: the defaults for unset keys; that string, boolean and
 * JSON values written through one instance are read by a new one; and that a value survives
 * clearing the "userdata" preferences.
 */
package cn.jaldator.framework.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserDataStoreTest {

	@Test
	public void defaultsAndRoundTrips() throws Exception {
		UserDataStore store = new UserDataStore(RuntimeEnvironment.getApplication());
		// Unset values read back as "none" for strings, true for first-step flags and null for
		// JSON objects.
		assertEquals("none", store.getString("uid"));
		assertTrue(store.isFirstStep("firststep"));
		assertNull(store.getJsonObject("home"));

		store.putString("42", "uid");
		store.putBoolean("firststep", false);
		store.putJsonObject(new JSONObject().put("title", "t"), "home");

		// Reading through a fresh instance shows the values were persisted, not just held in the
		// first object.
		UserDataStore again = new UserDataStore(RuntimeEnvironment.getApplication());
		assertEquals("42", again.getString("uid"));
		assertFalse(again.isFirstStep("firststep"));
		assertEquals("t", again.getJsonObject("home").getString("title"));

		// Cleared prefs come back from the backup that an earlier store wrote.
		RuntimeEnvironment.getApplication().getSharedPreferences("userdata", 0).edit().clear().commit();
		// Passes only because the puts above also wrote the backup, which a new store reads when
		// the preferences are empty.
		assertEquals("42", new UserDataStore(RuntimeEnvironment.getApplication()).getString("uid"));
	}
}
