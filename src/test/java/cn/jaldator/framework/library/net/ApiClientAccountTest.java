/*
 * Runs the full phone sign-up through ApiClient against the test server. It sends an SMS code,
 * rejects a wrong code, accepts the real one and registers. Login with a wrong password fails and
 * the right one succeeds. The returned session then reads the user back with the registered name
 * and baby birth date.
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

import cn.jaldator.TestServer;

/** The app's ApiClient against the stand-in server: register by phone, log in, read the user back. */
public class ApiClientAccountTest {

	/**
	 * Created without a context because this class has no Robolectric runner, so no application is
	 * available.
	 */
	private final ApiClient client = new ApiClient(null);

	@Before
	public void setUp() {
		// Starts the test server and points the client at it before each test.
		TestServer.start();
	}

	/**
	 * The arguments alternate key and value, so the count must be even; each value is sent as a
	 * UTF-8 string part.
	 */
	private static MultipartEntity form(String... pairs) throws Exception {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (int i = 0; i < pairs.length; i += 2) {
			entity.addPart(pairs[i], new StringBody(pairs[i + 1], Charset.forName("UTF-8")));
		}
		return entity;
	}

	@Test
	public void registersLogsInAndReadsTheUserBack() throws Exception {
		String phone = "13912340001";
		assertEquals(0, client.post("PhoneSendSms", form("phone", phone)).getInt("error"));
		// A wrong code gives error 1. The real code is then read from the server, since the test
		// cannot receive the SMS.
		assertEquals(1, client.post("PhoneValidate", form("phone", phone, "code", "x")).getInt("error"));
		String code = TestServer.server().lastSmsCode(phone);
		assertEquals(0, client.post("PhoneValidate", form("phone", phone, "code", code)).getInt("error"));
		// The birth year and month go as two fields; the user info below returns them as the date
		// 2027-05-01.
		assertEquals(0, client.post("register", form("regname", "测试妈妈", "phone", phone, "regpwd", "secret1",
				"rpwd", "secret1", "bzyear", "2027", "bzmouth", "05")).getInt("error"));

		// A wrong password is tried first and must give error 1 before the correct one is
		// accepted.
		assertEquals(1, client.post("login", form("useremail", "测试妈妈", "userpwd", "secret2")).getInt("error"));
		JSONObject login = client.post("login", form("useremail", "测试妈妈", "userpwd", "secret1"));
		assertEquals(0, login.getInt("error"));

		// The four session values from the login reply sign this request, with uid sent as
		// "userid".
		JSONObject info = client.post("GetUserInfoByUid", form("userid", login.getString("uid"),
				"sid", login.getString("sid"), "code", login.getString("code"), "btime", login.getString("btime")));
		assertEquals("测试妈妈", info.getJSONObject("userinfo").getString("f_loginname"));
		assertEquals("2027-05-01", info.getJSONObject("userinfo").getString("f_babybirth"));
	}
}
