package cn.jaldator;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the stand-in server of stubs/ on a free port, points the app at it (system property
 * jaldator.server) and returns its base address. Each test (each new application Robolectric makes)
 * gets a fresh server, seeded anew, so what one test writes does not reach another.
 */
public class TestServer {

	private static StubServer server;
	private static Object application;

	public static synchronized String start() {
		Object app = null;
		try {
			app = RuntimeEnvironment.getApplication();
		} catch (Throwable notUnderRobolectric) {
		}
		if (server != null && app != null && app != application) {
			server.stop();
			server = null;
		}
		if (server == null) {
			server = StubServer.start(0);
			application = app;
		}
		String base = "http://127.0.0.1:" + server.getPort();
		System.setProperty("jaldator.server", base);
		return base;
	}

	/** The running server, for what only it knows (e.g. the SMS code it sent). */
	public static StubServer server() {
		start();
		return server;
	}
}
