package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's server, which can't be had: a small HTTP server on 127.0.0.1 that
 * answers the app's actions from its state in memory (see State), seeded from stubs/data/seed.json.
 *
 * A request to any path ending in index.php (/index.php, /bbs/index.php, ...) names its action in
 * the query string (action=...); the fields come from the query string and from a multipart or
 * form body; the answer is JSON. /files/... serves the placeholder files of stubs/data/files and
 * the uploaded ones; /page/... and the other paths named in the seed's "pages" answer HTML.
 *
 * Each area registers its actions in the map with on(name, action), one method per action (see
 * FrameActions and AccountActions).
 */
public class StubServer {

	/** One action: computes the answer (a JSONObject, JSONArray or String) from the request and the state. */
	public interface Action {
		Object run(Request r) throws Exception;
	}

	public final State state;
	private final Map<String, Action> actions = new HashMap<String, Action>();
	private HttpServer http;
	private ExecutorService executor;

	public StubServer(File dataDir) throws IOException {
		try {
			state = new State(dataDir);
		} catch (JSONException e) {
			throw new IOException("seed.json: " + e.getMessage(), e);
		}
		FrameActions.register(this);
		AccountActions.register(this);
		MoreActions.register(this);
		IboxActions.register(this);
		MusicActions.register(this);
		UserActions.register(this);
		ToolActions.register(this);
		MainPageActions.register(this);
	}

	public void on(String name, Action action) {
		actions.put(name, action);
	}

	/** Starts a server on 127.0.0.1 (port 0 = a free port) with the data of stubs/data. */
	public static StubServer start(int port) {
		try {
			StubServer server = new StubServer(findDataDir());
			server.listen(port);
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** stubs/data: the folder the system property stubserver.data names, else found from the working folder. */
	static File findDataDir() {
		String named = System.getProperty("stubserver.data");
		if (named != null) {
			return new File(named);
		}
		for (String candidate : new String[] { "stubs/data", "../stubs/data" }) {
			if (new File(candidate, "seed.json").isFile()) {
				return new File(candidate);
			}
		}
		return new File("stubs/data");
	}

	private void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** The SMS code last sent to the phone by PhoneSendSms, or null. */
	public String lastSmsCode(String phone) {
		synchronized (state) {
			return state.smsCodes.get(phone);
		}
	}

	private void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/files/")) {
			byte[] file;
			synchronized (state) {
				file = state.uploads.get(path);
			}
			File onDisk = new File(state.dataDir, path.substring(1));
			if (file == null && !path.contains("..") && onDisk.isFile()) {
				FileInputStream in = new FileInputStream(onDisk);
				try {
					file = Request.readAll(in);
				} finally {
					in.close();
				}
			}
			if (file == null) {
				send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			} else {
				send(exchange, 200, contentType(path), file);
			}
			return;
		}
		Request request = new Request(exchange);
		if (!path.endsWith("index.php")) {
			String html;
			synchronized (state) {
				html = FrameActions.page(this, request, path);
			}
			send(exchange, html == null ? 404 : 200, "text/html; charset=utf-8",
					(html == null ? "<html><body>页面不存在</body></html>" : html).getBytes("UTF-8"));
			return;
		}
		Object answer;
		Action action = request.action == null ? null : actions.get(request.action);
		if (action == null) {
			answer = fail(1, "unknown action");
		} else {
			synchronized (state) {
				answer = action.run(request);
			}
		}
		String type = answer instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8";
		send(exchange, 200, type, String.valueOf(answer).getBytes("UTF-8"));
	}

	private static String contentType(String path) {
		if (path.endsWith(".png")) {
			return "image/png";
		}
		if (path.endsWith(".jpg")) {
			return "image/jpeg";
		}
		if (path.endsWith(".wav")) {
			return "audio/wav";
		}
		if (path.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** {"error":0} */
	public static JSONObject ok() throws JSONException {
		return new JSONObject().put("error", 0);
	}

	/** {"error":error,"msg":msg} */
	public static JSONObject fail(int error, String msg) throws JSONException {
		return new JSONObject().put("error", error).put("msg", msg);
	}

	/** Starts the server on the port of args[0] (else 8123) and prints its address. */
	public static void main(String[] args) {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
		System.out.println("stand-in server at http://127.0.0.1:" + server.getPort());
	}
}
