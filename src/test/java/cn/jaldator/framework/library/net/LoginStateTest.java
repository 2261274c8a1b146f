/*
 * Checks that a logged-in session works once stored the way the screens store it. The login
 * reply's sid, uid, code and btime are copied into UserDataStore, read back through a new store
 * and sent with "signcheck", which succeeds. Emptying them makes the same call answer the
 * login-expired message. A second test checks that query strings in the method name, or passed to
 * request, reach the server.
 */
package cn.jaldator.framework.library.net;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import cn.jaldator.TestServer;
import cn.jaldator.framework.library.data.UserDataStore;

/** The session that login answers, kept in the store as the screens keep it, signs later calls until logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginStateTest {

	/**
	 * The four session fields that are stored after login and sent with signed calls.
	 */
	private static final String[] KEYS = { "sid", "uid", "code", "btime" };

	@Before
	public void setUp() {
		TestServer.start();
	}

	private static MultipartEntity form(String... pairs) throws Exception {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (int i = 0; i < pairs.length; i += 2) {
			entity.addPart(pairs[i], new StringBody(pairs[i + 1], Charset.forName("UTF-8")));
		}
		return entity;
	}

	/**
	 * Reads the values from a store rather than from the login reply, so a call is signed with
	 * what was persisted; uid goes out as "userid".
	 */
	private static MultipartEntity session(UserDataStore store) throws Exception {
		return form("userid", store.getString("uid"), "sid", store.getString("sid"),
				"code", store.getString("code"), "btime", store.getString("btime"));
	}

	@Test
	public void storedSessionSignsCallsUntilLogout() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ApiClient client = new ApiClient(app);
		JSONObject login = client.post("login", form("useremail", "糖糖爸爸", "userpwd", "654321"));
		UserDataStore store = new UserDataStore(app);
		for (String key : KEYS) {
			// optString copies each field from the login reply; a field missing from the reply
			// would be stored as "".
			store.putString(login.optString(key), key);
		}
		// A new store is built for each call, so the check depends on persisted values, not on the
		// instance that wrote them.
		assertEquals(0, client.post("signcheck", session(new UserDataStore(app))).getInt("error"));

		for (String key : KEYS) {
			// Empty strings in all four keys are how this test models a logout.
			store.putString("", key);
		}
		// Once the session values are empty, the server answers with the login-expired message.
		assertEquals("登录已过期，请重新登录", client.post("signcheck", session(new UserDataStore(app))).getString("msg"));
	}

	@Test
	public void queryStringFormsReachTheServer() throws Exception {
		ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());
		// The method name itself carries the query from=Y and id=11, and no form entity is sent.
		assertEquals("摇篮曲", client.post("GetShareInfo&from=Y&id=11").getJSONObject("info").getString("title"));

		// request sends the suffix with the method name; getString reads a field of the reply it
		// got, which is "1" for id 999.
		client.request("GetShareInfo", "&from=Y&id=999");
		assertEquals("1", client.getString("error"));
		// A suffix without query parameters gives error "0".
		client.request("GetShareInfo", "NO");
		assertEquals("0", client.getString("error"));
	}
}
