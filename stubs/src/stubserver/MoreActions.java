package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the "more" screens and wishes: search (music, knowledge, forum topics), the About
 * page (about), recommended apps (GetCommendImg), the tool list (GetTools), the favourites list
 * (GetFavoriteList: the rows SetFavoriteBy keeps in "favorites"), the check-up guide by stage
 * (GetPregnantByID), check-up reminders (GetRemindList, AddRemind with an SMS code the first time
 * a phone is used, DelRemindByID), photo collections (GetPhotoCollectById) and wishes (wishconfig,
 * wishget, wishgetid, wishwrite).
 *
 * Sections: checkups (one row a stage, f_id 5-18), checkupreminds (f_id, f_user_id, yid, phone, f_date),
 * photocollects, recommendapps, moretools, abouthtml; wishes and wishtypes are shared with the seed.
 */
class MoreActions {

	private static final int PAGE = 10;

	private final State state;

	private MoreActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		MoreActions a = new MoreActions(server.state);
		server.on("search", a::search);
		server.on("about", a::about);
		server.on("GetCommendImg", a::apps);
		server.on("GetTools", a::tools);
		server.on("GetFavoriteList", a::favorites);
		server.on("GetPregnantByID", a::checkup);
		server.on("GetRemindList", a::remindList);
		server.on("AddRemind", a::addRemind);
		server.on("DelRemindByID", a::delRemind);
		server.on("GetPhotoCollectById", a::photoCollect);
		server.on("wishconfig", a::wishConfig);
		server.on("wishget", a::wishList);
		server.on("wishgetid", a::wishById);
		server.on("wishwrite", a::wishWrite);
	}

	/**
	 * The rows whose title holds the keyword wd, a page (page, from 0) at a time, in arrMusicList:
	 * t 0 songs (f_title "name - singer", f_name, f_music_size), 1 articles, 2 forum topics; total
	 * is the page count.
	 */
	Object search(Request r) throws JSONException {
		String word = r.get("wd").trim();
		int type = r.getInt("t", 0);
		if (word.length() == 0 || word.length() > 20) {
			return StubServer.fail(1, "请输入1-20个字的关键字");
		}
		String section = type == 1 ? "articles" : type == 2 ? "topics" : "songs";
		String field = type == 0 ? "f_name" : "f_title";
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : state.rows(section)) {
			String text = row.optString(field) + (type == 0 ? " " + row.optString("f_singer") : "");
			if (text.contains(word)) {
				JSONObject hit = new JSONObject().put("f_id", row.optInt("f_id")).put("f_title", row.optString(field));
				if (type == 0) {
					hit.put("f_title", row.optString("f_name") + " - " + row.optString("f_singer"))
							.put("f_name", row.optString("f_name")).put("f_music_size", row.optString("f_music_size"));
				}
				found.add(hit);
			}
		}
		return StubServer.ok().put("total", State.pages(found.size(), PAGE))
				.put("arrMusicList", new JSONArray(State.page(found, r.getInt("page", 0), PAGE)));
	}

	/** The About page (HTML, not JSON). */
	Object about(Request r) throws JSONException {
		return FrameActions.html(r, state.seed.optString("abouthtml"));
	}

	/** The recommended apps for the phone type (mobile_type 0 = Android). */
	Object apps(Request r) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject app : state.rows("recommendapps")) {
			if (app.optString("mobile_type", "0").equals(r.get("mobile_type").length() == 0 ? "0" : r.get("mobile_type"))) {
				list.put(state.out(r, app));
			}
		}
		return StubServer.ok().put("list", list);
	}

	/** The server's tools (f_type tells which screen opens). */
	Object tools(Request r) throws JSONException {
		return StubServer.ok().put("list", state.out(r, state.list("moretools")));
	}

	/** What the device (token) and the user (userid) added to their favourites, newest first, with each item's title. */
	Object favorites(Request r) throws JSONException {
		String token = r.get("token");
		String userid = r.get("userid");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : state.rows("favorites")) {
			if (token.length() > 0 && row.optString("owner").equals(token)
					|| userid.length() > 0 && row.optString("owner").equals(userid)) {
				rows.add(row);
			}
		}
		Collections.reverse(rows);
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("f_timefield"), a.optLong("f_timefield"));
			}
		});
		JSONArray list = new JSONArray();
		for (JSONObject row : rows) {
			String from = row.optString("f_from");
			String section = "F".equals(from) ? "events" : "A".equals(from) ? "articles" : "T".equals(from) ? "topics"
					: "S".equals(from) || "M".equals(from) ? "albums" : "Y".equals(from) ? "songs"
					: "Z".equals(from) ? "weeklies" : "K".equals(from) ? "pe_crafts" : null;
			JSONObject item = section == null ? null : state.find(section, "f_id", row.optString("f_aid"));
			String title = item == null ? "" : item.optString("f_title", item.optString("f_name"));
			list.put(new JSONObject().put("f_from", from).put("f_art_id", row.optString("f_aid")).put("f_title", title));
		}
		return StubServer.ok().put("list", list);
	}

	/** One check-up stage (id 5-18): its items, the documents to bring (goods_id) and the notice. */
	Object checkup(Request r) throws JSONException {
		JSONObject stage = state.find("checkups", "f_id", r.get("id"));
		if (stage == null) {
			return StubServer.fail(1, "没有这次产检的内容");
		}
		return ((JSONObject) state.out(r, stage)).put("error", 0);
	}

	/** The session's reminders, by date, a page (p) at a time; remind_text 1 still to come, 2 past. */
	Object remindList(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : state.rows("checkupreminds")) {
			if (row.optInt("f_user_id") == session.uid) {
				rows.add(row);
			}
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("f_date").compareTo(b.optString("f_date"));
			}
		});
		JSONArray list = new JSONArray();
		for (Object o : State.page(rows, r.getInt("p", 0), PAGE)) {
			JSONObject row = (JSONObject) o;
			JSONObject stage = state.find("checkups", "f_id", row.optString("yid"));
			list.put(new JSONObject().put("f_id", row.optString("f_id")).put("f_date", row.optString("f_date"))
					.put("f_title", stage == null ? "" : stage.optString("f_name"))
					.put("f_testtime", stage == null ? "" : stage.optString("f_testtime"))
					.put("remind_text", time(row.optString("f_date")) > state.now() ? 1 : 2));
		}
		return session.into(StubServer.ok().put("total", State.pages(rows.size(), PAGE)).put("list", list));
	}

	/**
	 * Adds (or with id changes) a reminder: stage yid 5-18, phone and date sDate "yyyy-MM-dd HH:mm".
	 * A phone not yet confirmed first gets an SMS code (action "sendsms"); the same request with
	 * the code (sCode) confirms it and adds the reminder (action "add").
	 */
	Object addRemind(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		String phone = r.get("phone");
		if (!phone.matches("1\\d{10}")) {
			return StubServer.fail(1, "请填写正确的手机号码");
		}
		if (state.find("checkups", "f_id", r.get("yid")) == null) {
			return StubServer.fail(1, "请选择产检类型");
		}
		if (time(r.get("sDate")) < 0) {
			return StubServer.fail(1, "请选择提醒日期和时刻");
		}
		JSONObject row = null;
		if (r.get("id").length() > 0) {
			row = state.find("checkupreminds", "f_id", r.get("id"));
			if (row == null || row.optInt("f_user_id") != session.uid) {
				return StubServer.fail(1, "提醒不存在");
			}
		}
		if (!state.validatedPhones.contains(phone)) {
			if (r.get("sCode").length() == 0) {
				String code = String.valueOf(100000 + state.random.nextInt(900000));
				state.smsCodes.put(phone, code);
				return StubServer.ok().put("action", "sendsms").put("msg", "验证码已发送");
			}
			if (!r.get("sCode").equals(state.smsCodes.get(phone))) {
				return StubServer.fail(1, "验证码不正确");
			}
			state.validatedPhones.add(phone);
		}
		if (row == null) {
			row = new JSONObject().put("f_id", state.newId()).put("f_user_id", session.uid);
			state.list("checkupreminds").put(row);
		}
		row.put("yid", r.get("yid")).put("phone", phone).put("f_date", r.get("sDate"));
		return StubServer.ok().put("action", "add").put("msg", "保存成功");
	}

	/** Deletes one of the session's reminders. */
	Object delRemind(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONArray reminds = state.list("checkupreminds");
		for (int i = 0; i < reminds.length(); i++) {
			JSONObject row = reminds.getJSONObject(i);
			if (row.optString("f_id").equals(r.get("id")) && row.optInt("f_user_id") == session.uid) {
				reminds.remove(i);
				return StubServer.fail(0, "删除成功");
			}
		}
		return StubServer.fail(1, "提醒不存在");
	}

	/** A photo collection: its pictures with captions (f_item), its songs (f_music) and mode (1 landscape). */
	Object photoCollect(Request r) throws JSONException {
		JSONObject collect = state.find("photocollects", "f_id", r.get("id"));
		if (collect == null) {
			return StubServer.fail(1, "图集不存在");
		}
		JSONArray music = new JSONArray();
		JSONArray songIds = collect.optJSONArray("songs");
		for (int i = 0; songIds != null && i < songIds.length(); i++) {
			JSONObject song = state.find("songs", "f_id", songIds.get(i));
			if (song != null) {
				music.put(new JSONObject().put("f_id", song.optInt("f_id")).put("f_name", song.optString("f_name")));
			}
		}
		return StubServer.ok().put("f_item", state.out(r, collect.optJSONArray("items"))).put("f_music", music)
				.put("mode", collect.optInt("mode"));
	}

	/** The wish types (type.init {id: name}) and the wishes of each (type.childs {id: [names]}). */
	Object wishConfig(Request r) throws JSONException {
		JSONObject init = new JSONObject();
		JSONObject childs = new JSONObject();
		for (JSONObject type : state.rows("wishtypes")) {
			init.put(type.optString("f_id"), type.optString("f_name"));
			childs.put(type.optString("f_id"), type.optJSONArray("childs"));
		}
		return StubServer.ok().put("type", new JSONObject().put("init", init).put("childs", childs));
	}

	/** The wishes, newest first: title, and who made it when as the address line. */
	Object wishList(Request r) throws JSONException {
		List<JSONObject> wishes = state.rows("wishes");
		Collections.reverse(wishes);
		Collections.sort(wishes, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("f_timefield"), a.optLong("f_timefield"));
			}
		});
		JSONArray list = new JSONArray();
		for (JSONObject wish : wishes) {
			list.put(new JSONObject().put("f_id", wish.optString("f_id")).put("f_title", wish.optString("f_title"))
					.put("f_address", wish.optString("f_name") + " " + day(wish.optLong("f_timefield"))));
		}
		return StubServer.ok().put("list", list);
	}

	/** One wish as an HTML page (sHTML). */
	Object wishById(Request r) throws JSONException {
		JSONObject wish = state.find("wishes", "f_id", r.get("id"));
		if (wish == null) {
			return StubServer.fail(1, "愿望不存在").put("sHTML", "");
		}
		JSONObject type = state.find("wishtypes", "f_id", wish.optString("f_type_id"));
		return StubServer.ok().put("sHTML", "<h3>" + wish.optString("f_title") + "</h3><p>" + wish.optString("f_content")
				+ "</p><p>" + (type == null ? "" : type.optString("f_name")) + " · " + wish.optString("f_name") + " · "
				+ day(wish.optLong("f_timefield")) + "</p>");
	}

	/** Makes a wish: name, phone, type (the type's name), wish (one of that type's wishes) and content. */
	Object wishWrite(Request r) throws JSONException {
		JSONObject type = state.find("wishtypes", "f_name", r.get("type"));
		if (r.get("name").length() == 0 || r.get("content").length() == 0) {
			return StubServer.fail(1, "请填写姓名和愿望内容");
		}
		if (!r.get("phone").matches("1\\d{10}")) {
			return StubServer.fail(1, "请填写正确的手机号码");
		}
		if (type == null) {
			return StubServer.fail(1, "请选择愿望类型");
		}
		String title = r.get("wish");
		JSONArray childs = type.optJSONArray("childs");
		boolean known = false;
		for (int i = 0; childs != null && i < childs.length(); i++) {
			known |= childs.optString(i).equals(title);
		}
		if (!known) {
			return StubServer.fail(1, "请选择愿望");
		}
		state.list("wishes").put(new JSONObject().put("f_id", state.newId()).put("f_type_id", type.optInt("f_id"))
				.put("f_name", r.get("name")).put("f_phone", r.get("phone")).put("f_title", title)
				.put("f_content", r.get("content")).put("f_timefield", state.now()));
		return StubServer.fail(0, "许愿成功");
	}

	/** "yyyy-MM-dd HH:mm" in seconds, or -1. */
	private static long time(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date).getTime() / 1000;
		} catch (ParseException e) {
			return -1;
		}
	}

	private static String day(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000));
	}
}
