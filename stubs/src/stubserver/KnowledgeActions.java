package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the knowledge articles (GetArticleByTid, GetZSInfoByIdNew), the pregnancy week table
 * (GetWeekly0428, GetWeeklyById) and prenatal education: craft tutorials (GetSGTaijiaoList,
 * GetSGByID) and parent-child articles (GetQZTaijiaoList), likes (SetLike) and their comments
 * (GetManualReviews, ReviewManual for a tutorial; GetParentingReviews, ReviewParenting for an
 * article).
 *
 * Seed sections: articles (f_cat_id a category of categories), weeklies (f_week 1-40),
 * pe_craft_cats and pe_crafts (with their steps), pe_parent_cats and pe_parents (f_art_id an
 * article), pe_reviews (f_from K a tutorial / A an article, f_target its id). Likes are kept in
 * pe_likes (token, f_from, f_target).
 */
class KnowledgeActions {

	/** Rows to a page of every list here. */
	static final int PAGE = 5;

	private final State state;

	private KnowledgeActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		KnowledgeActions a = new KnowledgeActions(server.state);
		server.on("GetArticleByTid", a::articlesByTid);
		server.on("GetZSInfoByIdNew", a::article);
		server.on("GetWeekly0428", a::weeklyTable);
		server.on("GetWeeklyById", a::weekly);
		server.on("GetSGTaijiaoList", a::crafts);
		server.on("GetSGByID", a::craft);
		server.on("GetQZTaijiaoList", a::parents);
		server.on("SetLike", a::like);
		server.on("GetManualReviews", r -> a.reviews(r, "K"));
		server.on("GetParentingReviews", r -> a.reviews(r, "A"));
		server.on("ReviewManual", r -> a.review(r, "K", "pe_crafts"));
		server.on("ReviewParenting", r -> a.review(r, "A", "articles"));
	}

	/** One page (p) of a category's (tid) articles, the page count, and the category's ad when it has one. */
	Object articlesByTid(Request r) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject article : state.rows("articles")) {
			if (article.optString("f_cat_id").equals(r.get("tid"))) {
				rows.add(article);
			}
		}
		JSONArray info = new JSONArray();
		for (Object o : State.page(rows, r.getInt("p", 0), PAGE)) {
			JSONObject article = (JSONObject) o;
			info.put(new JSONObject().put("f_id", article.getInt("f_id")).put("f_title", article.optString("f_title")));
		}
		JSONObject answer = StubServer.ok().put("info", info).put("total", State.pages(rows.size(), PAGE));
		for (JSONObject ad : state.rows("ads")) {
			if (ad.optString("f_place").equals("knowledge") && ad.optString("f_cat_id").equals(r.get("tid"))) {
				answer.put("adment", new JSONObject().put("f_picurl", state.out(r, ad.optString("f_picurl")))
						.put("f_from", ad.optString("f_from")).put("f_art_id", ad.optString("f_art_id")));
			}
		}
		return answer;
	}

	/** An article's page, with the ids of the one before and after it in its category (0 = none). */
	Object article(Request r) throws JSONException {
		JSONObject article = state.find("articles", "f_id", r.get("id"));
		if (article == null) {
			return StubServer.fail(1, "该文章不存在");
		}
		int pre = 0;
		int next = 0;
		for (JSONObject other : state.rows("articles")) {
			int id = other.getInt("f_id");
			if (other.optInt("f_cat_id") == article.optInt("f_cat_id")) {
				if (id < article.getInt("f_id") && id > pre) {
					pre = id;
				} else if (id > article.getInt("f_id") && (next == 0 || id < next)) {
					next = id;
				}
			}
		}
		return StubServer.ok().put("sHTML", html(r, article.optString("f_title"), article.optString("f_content")))
				.put("pre", pre).put("next", next);
	}

	/** The week table: early (weeks 1-12), middle (13-28) and late (29-40) pregnancy. */
	Object weeklyTable(Request r) throws JSONException {
		JSONArray[] periods = { new JSONArray(), new JSONArray(), new JSONArray() };
		for (JSONObject week : state.rows("weeklies")) {
			int n = week.optInt("f_week");
			periods[n <= 12 ? 0 : n <= 28 ? 1 : 2]
					.put(new JSONObject().put("f_id", week.getInt("f_id")).put("f_title", week.optString("f_title")));
		}
		return StubServer.ok().put("info", new JSONArray().put(periods[0]).put(periods[1]).put(periods[2]));
	}

	/** One week's page, with the weeks before and after it (0 = none). */
	Object weekly(Request r) throws JSONException {
		JSONObject week = state.find("weeklies", "f_id", r.get("id"));
		if (week == null) {
			return StubServer.fail(1, "该内容不存在");
		}
		JSONObject pre = state.find("weeklies", "f_week", week.optInt("f_week") - 1);
		JSONObject next = state.find("weeklies", "f_week", week.optInt("f_week") + 1);
		return StubServer.ok().put("html", html(r, week.optString("f_title"), "<p>" + week.optString("f_content") + "</p>"))
				.put("pre", pre == null ? 0 : pre.getInt("f_id")).put("next", next == null ? 0 : next.getInt("f_id"));
	}

	/** The craft categories and one page (p) of the tutorials of a category (catid; all without one). */
	Object crafts(Request r) throws JSONException {
		JSONArray articles = new JSONArray();
		List<JSONObject> rows = inCategory("pe_crafts", r.get("catid"));
		for (Object o : State.page(rows, r.getInt("p", 0), PAGE)) {
			JSONObject craft = (JSONObject) o;
			articles.put(new JSONObject().put("f_id", craft.getInt("f_id")).put("f_title", craft.optString("f_title"))
					.put("f_reviews", count("pe_reviews", "K", craft.getInt("f_id")))
					.put("f_likes", count("pe_likes", "K", craft.getInt("f_id")))
					.put("f_step", craft.getJSONArray("steps").length())
					.put("f_picurl", state.out(r, craft.optString("f_picurl"))));
		}
		return StubServer.ok().put("arrCat", state.list("pe_craft_cats")).put("arrArticles", articles)
				.put("total", State.pages(rows.size(), PAGE));
	}

	/** The steps of one tutorial. */
	Object craft(Request r) throws JSONException {
		JSONObject craft = state.find("pe_crafts", "f_id", r.get("id"));
		if (craft == null) {
			return StubServer.fail(1, "该教程不存在");
		}
		return StubServer.ok().put("articlelist", state.out(r, craft.getJSONArray("steps")));
	}

	/** The parent-child categories and one page (p) of their articles (catid; all without one). */
	Object parents(Request r) throws JSONException {
		JSONArray articles = new JSONArray();
		List<JSONObject> rows = inCategory("pe_parents", r.get("catid"));
		for (Object o : State.page(rows, r.getInt("p", 0), PAGE)) {
			JSONObject item = (JSONObject) o;
			JSONObject article = state.find("articles", "f_id", item.get("f_art_id"));
			articles.put(new JSONObject().put("f_id", item.getInt("f_id")).put("f_art_id", item.getInt("f_art_id"))
					.put("f_title", article.optString("f_title"))
					.put("f_reviews", count("pe_reviews", "A", item.getInt("f_art_id")))
					.put("f_likes", count("pe_likes", "A", item.getInt("f_id")))
					.put("f_picurl", state.out(r, article.optString("f_picurl"))));
		}
		return StubServer.ok().put("arrCat", state.list("pe_parent_cats")).put("arrArticles", articles)
				.put("total", State.pages(rows.size(), PAGE));
	}

	/** A device (token) likes a tutorial (from K) or a parent-child article (from A, id of pe_parents) once. */
	Object like(Request r) throws JSONException {
		String section = "K".equals(r.get("from")) ? "pe_crafts" : "A".equals(r.get("from")) ? "pe_parents" : null;
		if (section == null || state.find(section, "f_id", r.get("id")) == null) {
			return StubServer.fail(1, "内容不存在");
		}
		for (JSONObject like : state.rows("pe_likes")) {
			if (like.optString("token").equals(r.get("token")) && like.optString("f_from").equals(r.get("from"))
					&& like.optString("f_target").equals(r.get("id"))) {
				return StubServer.fail(1, "您已经喜欢过了");
			}
		}
		state.list("pe_likes").put(new JSONObject().put("token", r.get("token")).put("f_from", r.get("from"))
				.put("f_target", r.getInt("id", 0)));
		return StubServer.fail(0, "喜欢成功");
	}

	/** One page (p) of the comments on a tutorial or article (id), newest first, and the page count. */
	Object reviews(Request r, String from) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject review : state.rows("pe_reviews")) {
			if (review.optString("f_from").equals(from) && review.optString("f_target").equals(r.get("id"))) {
				rows.add(review);
			}
		}
		Collections.reverse(rows);
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("f_timefield"), a.optLong("f_timefield"));
			}
		});
		JSONArray reviews = new JSONArray();
		for (Object o : State.page(rows, r.getInt("p", 0), PAGE)) {
			JSONObject review = (JSONObject) o;
			JSONObject user = state.users.get(review.optInt("f_user_id"));
			reviews.put(new JSONObject().put("f_name", user.optString("f_loginname"))
					.put("f_content", review.optString("f_content")).put("f_timefield", review.optString("f_timefield"))
					.put("f_avatar", state.out(r, user.optString("f_avatar"))));
		}
		return StubServer.ok().put("reviews", reviews).put("total", State.pages(rows.size(), PAGE));
	}

	/** The session's user comments on a tutorial (K) or article (A). */
	Object review(Request r, String from, String section) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		if (state.find(section, "f_id", r.get("id")) == null) {
			return StubServer.fail(1, "内容不存在");
		}
		if (r.get("comment").length() == 0) {
			return StubServer.fail(1, "评论内容不能为空");
		}
		state.list("pe_reviews").put(new JSONObject().put("f_id", state.newId()).put("f_from", from)
				.put("f_target", r.getInt("id", 0)).put("f_user_id", session.uid).put("f_content", r.get("comment"))
				.put("f_timefield", state.now()));
		return session.into(StubServer.fail(0, "评论成功"));
	}

	private List<JSONObject> inCategory(String section, String catid) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : state.rows(section)) {
			if (catid.length() == 0 || row.optString("f_cat_id").equals(catid)) {
				rows.add(row);
			}
		}
		return rows;
	}

	private int count(String section, String from, int target) throws JSONException {
		int count = 0;
		for (JSONObject row : state.rows(section)) {
			if (row.optString("f_from").equals(from) && row.optInt("f_target") == target) {
				count++;
			}
		}
		return count;
	}

	/** A page of a title and an HTML body, its /files/ and /page/ paths made addresses on this server. */
	private static String html(Request r, String title, String body) {
		return FrameActions.html(r, "<h3>" + title + "</h3>" + body).replace("\"/page/", "\"" + r.base + "/page/");
	}
}
