package stubserver;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the start and the main frame: switches and splash (config), device reports
 * (lastupdate, identity), reminders (crontab, crontabget), the home page (GetMain), ads
 * (GetAdById), the unread count (GetMyMessages), sharing (GetShareInfo), the gift box's front
 * page (iBoxConfig), the WeChat page (GetWechat); and the HTML pages of the server.
 */
class FrameActions {

	private final State state;

	private FrameActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		FrameActions a = new FrameActions(server.state);
		server.on("config", a::config);
		server.on("lastupdate", a::device);
		server.on("identity", a::device);
		server.on("crontab", a::crontab);
		server.on("crontabget", a::crontabget);
		server.on("GetMain", a::home);
		server.on("GetAdById", a::adById);
		server.on("GetMyMessages", a::myMessages);
		server.on("GetShareInfo", a::shareInfo);
		server.on("iBoxConfig", a::iboxConfig);
		server.on("GetWechat", a::wechat);
	}

	/** Switches, update version and splash of seed "config", and the bottom ad of seed "ads"; the splash for a province is the same everywhere. */
	Object config(Request r) throws JSONException {
		JSONObject config = (JSONObject) state.out(r, state.seed.getJSONObject("config"));
		config.remove("crontab");
		config.put("advjson", state.out(r, state.find("ads", "f_place", "bottom")));
		return config.put("error", 0);
	}

	/** Keeps what a device reports (push id as code, region, due date, sex, place), one row per code. */
	Object device(Request r) throws JSONException {
		JSONArray devices = state.list("devices");
		JSONObject row = state.find("devices", "code", r.get("code"));
		if (row == null) {
			row = new JSONObject();
			devices.put(row);
		}
		for (String field : r.fields.keySet()) {
			row.put(field, r.get(field));
		}
		row.put("f_lasttime", state.now());
		return StubServer.ok();
	}

	/** Saves the daily reminder of a device (token): close 0/1, hour 0-24, m 00/15/30/45, cycle 0/1/2. */
	Object crontab(Request r) throws JSONException {
		int hour = r.getInt("hour", -1);
		String minute = r.get("m");
		int cycle = r.getInt("cycle", -1);
		String close = r.get("close");
		if (r.get("token").length() == 0 || hour < 0 || hour > 24 || !minute.matches("00|15|30|45")
				|| cycle < 0 || cycle > 2 || !close.matches("[01]")) {
			return StubServer.fail(1, "提醒设置不正确");
		}
		JSONObject row = state.find("crontabs", "token", r.get("token"));
		if (row == null) {
			row = new JSONObject().put("token", r.get("token"));
			state.list("crontabs").put(row);
		}
		row.put("f_hour", String.valueOf(hour)).put("f_minute", minute).put("f_cycle", String.valueOf(cycle))
				.put("f_close_notice", close);
		return StubServer.fail(0, "保存成功");
	}

	/** The reminder the device (token) saved, else the default of seed config.crontab. */
	Object crontabget(Request r) throws JSONException {
		JSONObject row = state.find("crontabs", "token", r.get("token"));
		JSONObject info = new JSONObject(
				(row != null ? row : state.seed.getJSONObject("config").getJSONObject("crontab")).toString());
		info.remove("token");
		return StubServer.ok().put("info", info);
	}

	/**
	 * The home page: the forum's hottest topics (most replies, then latest reply), the newest
	 * prenatal-education articles (category 27), the albums, the song of the day and the home ad.
	 */
	Object home(Request r) throws JSONException {
		List<JSONObject> topics = state.rows("topics");
		Collections.sort(topics, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int byReviews = b.optInt("f_reviews") - a.optInt("f_reviews");
				return byReviews != 0 ? byReviews : Long.compare(b.optLong("f_lasttime"), a.optLong("f_lasttime"));
			}
		});
		JSONArray bbs = new JSONArray();
		for (Object o : State.page(topics, 0, 3)) {
			JSONObject topic = (JSONObject) o;
			JSONObject author = state.users.get(topic.optInt("f_user_id"));
			bbs.put(new JSONObject().put("f_title", topic.optString("f_title")).put("f_from", "T")
					.put("f_art_id", topic.optString("f_id"))
					.put("f_serialize", new JSONObject()
							.put("f_uname", author != null ? author.optString("f_loginname") : topic.optString("f_uname"))
							.put("f_lasttime", topic.optString("f_lasttime")).put("f_reviews", topic.optString("f_reviews"))));
		}
		List<JSONObject> articles = state.rows("articles");
		Collections.sort(articles, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("f_timefield"), a.optLong("f_timefield"));
			}
		});
		JSONArray today = new JSONArray();
		for (JSONObject article : articles) {
			if (article.optInt("f_cat_id") == 27 && today.length() < 3) {
				today.put(new JSONObject().put("f_title", article.optString("f_title"))
						.put("f_description", article.optString("f_description"))
						.put("f_picurl", state.out(r, article.optString("f_picurl"))).put("f_from", "A")
						.put("f_art_id", article.optString("f_id")));
			}
		}
		JSONArray special = new JSONArray();
		for (JSONObject album : state.rows("albums")) {
			special.put(new JSONObject().put("f_id", album.optString("f_id")).put("f_name", album.optString("f_name"))
					.put("f_picurl", state.out(r, album.optString("f_picurl"))));
		}
		JSONObject answer = new JSONObject().put("bbs", bbs).put("today", today).put("special", special);
		JSONArray songs = state.list("songs");
		if (songs.length() > 0) {
			JSONObject song = songs.getJSONObject(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % songs.length());
			answer.put("music", new JSONObject().put("f_id", song.optString("f_id")).put("f_name", song.optString("f_name"))
					.put("f_music_size", song.optString("f_music_size")));
		}
		JSONObject ad = state.find("ads", "f_place", "home");
		if (ad != null) {
			answer.put("adment", new JSONObject().put("f_picurl", state.out(r, ad.optString("f_picurl")))
					.put("f_from", ad.optString("f_from")).put("f_art_id", ad.optString("f_art_id")));
		}
		return answer;
	}

	/** One ad: its link (a page on this server), picture, title and target. */
	Object adById(Request r) throws JSONException {
		JSONObject ad = state.find("ads", "f_id", r.get("id"));
		if (ad == null) {
			return StubServer.fail(1, "广告不存在");
		}
		return StubServer.ok().put("info", state.out(r, ad));
	}

	/** The unread system messages (system) and private messages (message) of the session's user. */
	Object myMessages(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		return session.into(StubServer.ok().put("system", state.unreadSystem(session.uid)).put("message",
				state.unreadText(session.uid)));
	}

	/**
	 * What to share: the app itself (no from), a song (Y), an album (M), a topic (T), an article
	 * (A), an event (F), an ad (D), a craft tutorial (K) or a pregnancy week (Z), with a page on
	 * this server as the link.
	 */
	Object shareInfo(Request r) throws JSONException {
		String from = r.get("from");
		String id = r.get("id");
		String title;
		String content;
		String picurl = "/files/pic.png";
		if (from.length() == 0) {
			title = "孕育音乐";
			content = "孕期胎教音乐、孕育知识和妈妈社区，推荐你也来听听！";
		} else {
			JSONObject item = shareItem(from, id);
			if (item == null) {
				return StubServer.fail(1, "分享内容不存在");
			}
			title = item.optString("f_title", item.optString("f_name"));
			content = item.optString("f_description", item.optString("f_desc", item.optString("f_content")));
			if ("Y".equals(from)) {
				content = "我在孕育音乐听《" + title + "》，一起来胎教吧！";
				JSONObject album = state.find("albums", "f_id", item.optString("f_album_id"));
				picurl = album != null ? album.optString("f_picurl") : picurl;
			} else if (item.optString("f_picurl").length() > 0) {
				picurl = item.optString("f_picurl");
			}
		}
		String link = from.length() == 0 ? "/page/share" : "/page/share/" + from + "/" + id;
		return StubServer.ok().put("info", new JSONObject().put("title", title).put("content", content)
				.put("url", r.url(link)).put("picurl", state.out(r, picurl)));
	}

	private JSONObject shareItem(String from, String id) throws JSONException {
		String section = "Y".equals(from) ? "songs" : "M".equals(from) ? "albums" : "T".equals(from) ? "topics"
				: "A".equals(from) ? "articles" : "F".equals(from) ? "events" : "D".equals(from) ? "ads"
				: "K".equals(from) ? "pe_crafts" : "Z".equals(from) ? "weeklies" : null;
		return section == null ? null : state.find(section, "f_id", id);
	}

	/** The gift box's front page: who applied lately, what it is, the brands in it. */
	Object iboxConfig(Request r) throws JSONException {
		JSONObject ibox = state.seed.getJSONObject("ibox");
		return StubServer.ok().put("info", new JSONObject().put("userlist", state.out(r, ibox.getJSONArray("applicants")))
				.put("about", new JSONObject().put("text", ibox.optString("about")))
				.put("brand", state.out(r, ibox.getJSONArray("brand"))));
	}

	Object wechat(Request r) throws JSONException {
		return StubServer.ok().put("sHTML", html(r, state.seed.getJSONObject("html").optString("wechat")));
	}

	/** An HTML text of the seed with its /files/ paths made addresses on this server. */
	static String html(Request r, String html) {
		return html.replace("\"/files/", "\"" + r.base + "/files/");
	}

	/**
	 * The HTML pages: /page/ad/<id> (an ad's link), /page/share[/<from>/<id>] (a shared link), and
	 * the paths of seed "pages" (e.g. /muying/ys/). Null for any other path.
	 */
	static String page(StubServer server, Request r, String path) throws JSONException {
		State state = server.state;
		String[] parts = path.split("/");
		String title = null;
		String body = null;
		if (path.startsWith("/page/ad/") && parts.length == 4) {
			JSONObject ad = state.find("ads", "f_id", parts[3]);
			if (ad != null) {
				title = ad.optString("f_title");
				body = "<p>" + ad.optString("f_content") + "</p><img src=\"/files/pic.png\"/>";
			}
		} else if (path.equals("/page/share")) {
			title = "孕育音乐";
			body = "<p>孕期胎教音乐、孕育知识和妈妈社区。</p>";
		} else if (path.startsWith("/page/share/") && parts.length == 5) {
			JSONObject item = new FrameActions(state).shareItem(parts[3], parts[4]);
			if (item != null) {
				title = item.optString("f_title", item.optString("f_name"));
				body = "<p>" + item.optString("f_content", item.optString("f_desc", item.optString("f_description"))) + "</p>";
			}
		} else {
			JSONObject pages = state.seed.optJSONObject("pages");
			for (Iterator<String> it = pages == null ? null : pages.keys(); it != null && it.hasNext();) {
				String key = it.next();
				if (path.equals(key) || (path + "/").equals(key)) {
					body = pages.getString(key);
					title = "孕育音乐";
				}
			}
		}
		if (body == null) {
			return null;
		}
		return html(r, "<html><head><meta charset=\"utf-8\"/><title>" + title + "</title></head><body>"
				+ body + "</body></html>");
	}
}
