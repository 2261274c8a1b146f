package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the stand-in server knows: the content of stubs/data/seed.json (each top-level list is a
 * section, changed in place by the actions), the users by id, the sessions by sid, the SMS codes
 * sent and the files uploaded. Every action runs while holding this object's lock.
 */
public class State {

	/** A logged-in session as the app stores it: sid, uid, code, btime. */
	public static class Session {
		public final String sid;
		public final int uid;
		public final String code;
		public final long btime;

		Session(String sid, int uid, String code, long btime) {
			this.sid = sid;
			this.uid = uid;
			this.code = code;
			this.btime = btime;
		}

		/** Writes sid, uid, code and btime into an answer, as the callers store them back. */
		public JSONObject into(JSONObject answer) throws JSONException {
			return answer.put("sid", sid).put("uid", uid).put("code", code).put("btime", btime);
		}
	}

	public final File dataDir;
	public final JSONObject seed;
	public final Map<Integer, JSONObject> users = new HashMap<Integer, JSONObject>();
	public final Map<String, Session> sessions = new HashMap<String, Session>();
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	public final Set<String> validatedPhones = new HashSet<String>();
	/** Uploaded files by the path they are served under (/files/...). */
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	public final Random random = new Random();
	private int nextId = 1000;

	State(File dataDir) throws IOException, JSONException {
		this.dataDir = dataDir;
		FileInputStream in = new FileInputStream(new File(dataDir, "seed.json"));
		try {
			seed = new JSONObject(new String(Request.readAll(in), "UTF-8"));
		} finally {
			in.close();
		}
		JSONArray seedUsers = list("users");
		for (int i = 0; i < seedUsers.length(); i++) {
			JSONObject user = seedUsers.getJSONObject(i);
			users.put(user.getInt("f_user_id"), withDefaults(user));
		}
		for (Iterator<String> it = seed.keys(); it.hasNext();) {
			Object section = seed.get(it.next());
			if (section instanceof JSONArray) {
				JSONArray rows = (JSONArray) section;
				for (int i = 0; i < rows.length(); i++) {
					Object row = rows.get(i);
					if (row instanceof JSONObject) {
						nextId = Math.max(nextId, ((JSONObject) row).optInt("f_id") + 1);
						nextId = Math.max(nextId, ((JSONObject) row).optInt("f_user_id") + 1);
					}
				}
			}
		}
	}

	/** Gives a user row the fields it does not have yet: the placeholder avatar, no baby, contact, bindings or sign-ins. */
	public static JSONObject withDefaults(JSONObject user) throws JSONException {
		String birth = user.optString("f_babybirth", "0000-00-00");
		JSONObject defaults = new JSONObject().put("password", "").put("phone", "").put("f_avatar", "/files/pic.png")
				.put("f_fortune", 0).put("f_babybirth", birth).put("signs", new JSONArray()).put("sign_text", "")
				.put("opens", new JSONObject()).put("province", "0").put("city", "0")
				.put("baby", new JSONObject().put("f_babybirth", birth)
						.put("f_baby", new JSONObject().put("name", "").put("sex", "B").put("note", "")))
				.put("contact", new JSONObject().put("f_name", "").put("f_address", "").put("f_phone", "")
						.put("f_qq", ""));
		for (Iterator<String> it = defaults.keys(); it.hasNext();) {
			String key = it.next();
			if (!user.has(key)) {
				user.put(key, defaults.get(key));
			}
		}
		return user;
	}

	/** A list section of the seed (created empty when the seed has none). */
	public JSONArray list(String section) throws JSONException {
		JSONArray rows = seed.optJSONArray(section);
		if (rows == null) {
			rows = new JSONArray();
			seed.put(section, rows);
		}
		return rows;
	}

	/** The first row of a section whose field has the value (compared as text), or null. */
	public JSONObject find(String section, String field, Object value) throws JSONException {
		JSONArray rows = list(section);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.has(field) && row.get(field).toString().equals(String.valueOf(value))) {
				return row;
			}
		}
		return null;
	}

	/** A new id, above every f_id and f_user_id in the seed. */
	public int newId() {
		return nextId++;
	}

	public long now() {
		return System.currentTimeMillis() / 1000;
	}

	public JSONObject userByName(String name) {
		for (JSONObject user : users.values()) {
			if (user.optString("f_loginname").equals(name)) {
				return user;
			}
		}
		return null;
	}

	public JSONObject userByPhone(String phone) {
		for (JSONObject user : users.values()) {
			if (phone.length() > 0 && user.optString("phone").equals(phone)) {
				return user;
			}
		}
		return null;
	}

	/** Opens a session for the user. */
	public Session login(JSONObject user) {
		String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		String code = Integer.toHexString(random.nextInt() & Integer.MAX_VALUE);
		Session session = new Session(sid, user.optInt("f_user_id"), code, now());
		sessions.put(sid, session);
		return session;
	}

	/**
	 * The session that the request's sid, code, btime and user id (userid, or uid) name, or null
	 * when they do not match one.
	 */
	public Session session(Request r) {
		Session session = sessions.get(r.get("sid"));
		if (session == null || !session.code.equals(r.get("code"))
				|| !String.valueOf(session.btime).equals(r.get("btime"))) {
			return null;
		}
		String uid = r.fields.containsKey("userid") ? r.get("userid") : r.get("uid");
		return String.valueOf(session.uid).equals(uid) ? session : null;
	}

	/**
	 * A copy of a row for an answer: paths on this server (/files/..., /page/...) become full addresses of
	 * the request's host, and the password of a user row is left out.
	 */
	public Object out(Request r, Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject row = (JSONObject) value;
			JSONObject copy = new JSONObject();
			for (Iterator<String> it = row.keys(); it.hasNext();) {
				String key = it.next();
				if (!key.equals("password")) {
					copy.put(key, out(r, row.get(key)));
				}
			}
			return copy;
		}
		if (value instanceof JSONArray) {
			JSONArray rows = (JSONArray) value;
			JSONArray copy = new JSONArray();
			for (int i = 0; i < rows.length(); i++) {
				copy.put(out(r, rows.get(i)));
			}
			return copy;
		}
		if (value instanceof String && (((String) value).startsWith("/files/") || ((String) value).startsWith("/page/"))) {
			return r.url((String) value);
		}
		return value;
	}

	/** The rows of one page (page counted from 0). */
	public static List<Object> page(List<?> rows, int page, int size) {
		List<Object> out = new ArrayList<Object>();
		for (int i = page * size; i >= 0 && i < rows.size() && i < (page + 1) * size; i++) {
			out.add(rows.get(i));
		}
		return out;
	}

	/** The number of pages of rows, size to a page. */
	public static int pages(int rows, int size) {
		return (rows + size - 1) / size;
	}

	/** The rows of a section as a list, for filtering and sorting. */
	public List<JSONObject> rows(String section) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray rows = list(section);
		for (int i = 0; i < rows.length(); i++) {
			out.add(rows.getJSONObject(i));
		}
		return out;
	}

	/** The number of unread system messages of the user. */
	public int unreadSystem(int uid) throws JSONException {
		int count = 0;
		for (JSONObject msg : rows("sysmsgs")) {
			if (msg.optInt("f_user_id") == uid && msg.optInt("f_read") == 0) {
				count++;
			}
		}
		return count;
	}

	/** The unread private messages of the user, as the "me" page shows them. */
	public String unreadText(int uid) throws JSONException {
		int count = 0;
		for (JSONObject msg : rows("inbox")) {
			if (msg.optInt("f_rec_id") == uid && msg.optInt("f_read") == 0) {
				count++;
			}
		}
		return count == 0 ? "暂无新消息" : count + "条新消息";
	}
}
