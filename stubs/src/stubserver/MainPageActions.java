package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the main screen's pages beside FrameActions (the forum's posting categories,
 * GetMusicTopicCategory, are BbsActions'): the pregnancy reminders of the week a due date gives (GetRemind) and
 * one reminder (GetRemindByRid), and the ad pages' app download page (GetAppDownHtml) and
 * page check (H5APPCheck).
 */
class MainPageActions {

	private final State state;

	private MainPageActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		MainPageActions a = new MainPageActions(server.state);
		server.on("GetRemind", a::reminds);
		server.on("GetRemindByRid", a::remind);
		server.on("GetAppDownHtml", a::appDownHtml);
		server.on("H5APPCheck", a::appCheck);
	}

	/**
	 * The week and day of pregnancy on the server's today for the due date yuchan (yyyy-MM-dd; 280
	 * days in all) and that week's reminders; with no due date week is -1 and the list holds the
	 * reminders for any week (f_week 0).
	 */
	Object reminds(Request r) throws JSONException {
		int days = -1;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setLenient(false);
			long due = format.parse(r.get("yuchan")).getTime();
			days = 280 - (int) Math.ceil((due - format.parse(format.format(state.now() * 1000)).getTime()) / 86400000.0);
		} catch (ParseException e) {
			// no due date
		}
		int week = days < 0 || days > 300 ? -1 : days / 7;
		JSONArray list = new JSONArray();
		for (JSONObject remind : state.rows("weekreminds")) {
			if (remind.optInt("f_week") == Math.max(week, 0)) {
				list.put(new JSONObject().put("f_id", remind.optString("f_id")).put("f_title", remind.optString("f_title")));
			}
		}
		return StubServer.ok().put("week", week).put("day", week < 0 ? 0 : days % 7).put("list", list);
	}

	Object remind(Request r) throws JSONException {
		JSONObject remind = state.find("weekreminds", "f_id", r.get("id"));
		if (remind == null) {
			return StubServer.fail(1, "提醒不存在");
		}
		return StubServer.ok().put("info", new JSONObject().put("f_id", remind.optString("f_id"))
				.put("f_title", remind.optString("f_title")).put("f_html", FrameActions.html(r, remind.optString("f_html"))));
	}

	/** The download page of the app an ad (f_from P) points to, with its download link. */
	Object appDownHtml(Request r) throws JSONException {
		JSONObject ad = state.find("ads", "f_id", r.get("id"));
		if (ad == null) {
			return StubServer.fail(1, "广告不存在");
		}
		return StubServer.ok().put("sHTML", "<html><head><meta charset=\"utf-8\"/></head><body><h3>" + ad.optString("f_title")
				+ "</h3><p>" + ad.optString("f_content") + "</p><a href=\"" + state.out(r, ad.optString("f_url")) + "\">下载</a></body></html>");
	}

	/** A page may use the app's bridge when it names an ad of this server as appId and signs its call. */
	Object appCheck(Request r) throws JSONException {
		if (state.find("ads", "f_id", r.get("appId")) == null || r.get("timestamp").isEmpty() || r.get("nonceStr").isEmpty()
				|| r.get("signature").isEmpty()) {
			return StubServer.fail(1, "校验失败");
		}
		return StubServer.ok();
	}
}
