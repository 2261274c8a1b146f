package cn.jaldator;

import stubserver.StubServer;

/**
 * Starts the stand-in server of stubs/ once for the test run on a free port, points the app at it
 * (system property jaldator.server) and returns its base address.
 */
public class TestServer {

	private static StubServer server;

	public static synchronized String start() {
		if (server == null) {
			server = StubServer.start(0);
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
