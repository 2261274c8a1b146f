package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * One request to the stand-in server: the action and the other query parameters, the fields of a
 * multipart/form-data or application/x-www-form-urlencoded body (a body field overrides a query
 * parameter of the same name), the file parts as bytes, and the base address the client used.
 */
public class Request {

	public final String action;
	public final String base;
	public final Map<String, String> fields = new HashMap<String, String>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Request(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
		}
		base = "http://" + host;
		parseQuery(exchange.getRequestURI().getRawQuery(), fields);
		action = fields.remove("action");
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && type != null) {
			if (type.toLowerCase().startsWith("multipart/")) {
				parseMultipart(body, param(type, "boundary"));
			} else if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				parseQuery(new String(body, "ISO-8859-1"), fields);
			}
		}
	}

	/** The field's value, or "" when it was not sent. */
	public String get(String name) {
		String value = fields.get(name);
		return value == null ? "" : value.trim();
	}

	public int getInt(String name, int dflt) {
		try {
			return Integer.parseInt(get(name));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** The address on this server of a path such as /files/pic.png. */
	public String url(String path) {
		return base + path;
	}

	static void parseQuery(String query, Map<String, String> into) throws UnsupportedEncodingException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(name), decode(value));
		}
	}

	/** A URL-encoded text decoded as UTF-8; a text that is not well encoded is kept as it came. */
	private static String decode(String text) throws UnsupportedEncodingException {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/** A parameter of a header value, e.g. boundary of a Content-Type or name of a Content-Disposition. */
	static String param(String header, String name) {
		for (String piece : header.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase().startsWith(name + "=")) {
				String value = piece.substring(name.length() + 1).trim();
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	/**
	 * Splits a multipart body on its boundary. Each part has header lines, an empty line and its
	 * content; a part with a filename is a file, the others are text (in the charset its
	 * Content-Type names, else UTF-8).
	 */
	private void parseMultipart(byte[] body, String boundary) throws IOException {
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (headerEnd < 0 || headerEnd > next) {
				break;
			}
			String name = null;
			String filename = null;
			String charset = "UTF-8";
			for (String line : new String(body, start, headerEnd - start, "UTF-8").split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = param(line.substring(line.indexOf(':') + 1), "name");
					filename = param(line.substring(line.indexOf(':') + 1), "filename");
				} else if (lower.startsWith("content-type:")) {
					String cs = param(line.substring(line.indexOf(':') + 1), "charset");
					if (cs != null && Charset.isSupported(cs)) {
						charset = cs;
					}
				}
			}
			int contentStart = headerEnd + 4;
			int contentEnd = next - 2; // CRLF before the next delimiter
			if (name != null && contentEnd >= contentStart) {
				if (filename != null) {
					byte[] content = new byte[contentEnd - contentStart];
					System.arraycopy(body, contentStart, content, 0, content.length);
					files.put(name, content);
				} else {
					fields.put(name, new String(body, contentStart, contentEnd - contentStart, charset));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
