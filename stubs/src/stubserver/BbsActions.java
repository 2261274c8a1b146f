package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the forum: the boards (MusicGetDisplayList, GetMusicTopicCategory), a board's topics
 * (MusicGetShowType, MusicGetShowDisplay, and for a sponsor's zone MusicGetShowDisplaySP,
 * MusicGetShowTypeSP), the topic feed (GetTWTopicList), a topic page (GetTopicByIdNew), one reply
 * (findpost, GetReviewById), posting (CreateTopic, reply, UploadAttach), drafts (CreateDraft,
 * GetDraftById), likes (TopicAddGoods), favourites (SetFavoriteBy) and the online activities
 * (GetActivitys, GetActivityPassedList).
 *
 * A board (seed "boards") is a top board (f_parent_id 0, istop 1) or a child of one; f_hide 1
 * keeps it off the forum home until the user adds it; f_sp "tefufen" makes it a sponsor's zone
 * (owner f_owner, links bottom_urls). A topic (seed "topics") belongs to one board (f_board_id);
 * its replies (seed "replies") are floors, or, with f_pid, replies to the floor f_pid. Seed
 * "bbs_drafts", "bbs_goods", "bbs_favorites", "bbs_attachments" and "bbs_passed" hold the drafts,
 * likes, favourites, uploaded pictures and the users approved for an activity; a draft is
 * {f_id, f_user_id, f_title, f_content, f_help, f_cream, f_category, f_endid, f_timefield}.
 */
class BbsActions {

	/** Topics on a page of a board's list, of the feed and of the activities. */
	private static final int PAGE = 20;
	/** Floors on a page of a topic (the topic itself is the first floor). */
	private static final int FLOORS = 10;

	private final State state;

	private BbsActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		BbsActions a = new BbsActions(server.state);
		server.on("MusicGetDisplayList", a::displayList);
		server.on("GetMusicTopicCategory", a::topicCategory);
		server.on("MusicGetShowType", a::showType);
		server.on("MusicGetShowDisplay", a::showDisplay);
		server.on("MusicGetShowDisplaySP", a::showDisplaySP);
		server.on("MusicGetShowTypeSP", a::showTypeSP);
		server.on("GetTWTopicList", a::feed);
		server.on("GetTopicByIdNew", a::topic);
		server.on("findpost", a::findpost);
		server.on("GetReviewById", a::reviewById);
		server.on("CreateTopic", a::createTopic);
		server.on("reply", a::reply);
		server.on("UploadAttach", a::uploadAttach);
		server.on("CreateDraft", a::createDraft);
		server.on("GetDraftById", a::draftById);
		server.on("TopicAddGoods", a::addGoods);
		server.on("GetActivitys", a::activities);
		server.on("GetActivityPassedList", a::passedList);
	}

	/** The boards of the forum home (module) and those the user may add (hidemodule), with their counts; the banner. */
	Object displayList(Request r) throws JSONException {
		JSONArray module = new JSONArray();
		JSONArray hidden = new JSONArray();
		for (JSONObject board : state.rows("boards")) {
			List<JSONObject> topics = topicsOf(board.optString("f_id"), true);
			int reviews = 0;
			int today = 0;
			long midnight = midnight();
			for (JSONObject topic : topics) {
				reviews += topic.optInt("f_reviews");
				for (JSONObject reply : repliesOf(topic.optString("f_id"))) {
					today += reply.optLong("f_timefield") >= midnight ? 1 : 0;
				}
			}
			JSONObject row = new JSONObject().put("f_id", board.optString("f_id"))
					.put("f_description", board.optString("f_name")).put("f_rule", board.optString("f_description"))
					.put("f_threads", topics.size()).put("f_reviews", reviews).put("f_todayreviews", today)
					.put("f_picurl", state.out(r, board.optString("f_picurl"))).put("f_sp", board.optString("f_sp"))
					.put("istop", board.optInt("istop")).put("f_parent_id", board.optString("f_parent_id"));
			(board.optInt("f_hide") == 1 ? hidden : module).put(row);
		}
		return StubServer.ok().put("module", module).put("hidemodule", hidden).put("flash", flash(r));
	}

	/** The categories to post in: top boards (top) and each one's child boards (childs). */
	Object topicCategory(Request r) throws JSONException {
		JSONObject top = new JSONObject();
		JSONObject childs = new JSONObject();
		for (JSONObject board : state.rows("boards")) {
			if (board.optInt("f_parent_id") == 0) {
				String id = board.optString("f_id");
				top.put(id, new JSONObject().put("name", board.optString("f_name")).put("f_id", id));
				JSONArray children = new JSONArray();
				for (JSONObject child : childBoards(id)) {
					children.put(new JSONObject().put("name", child.optString("f_name")).put("f_id", child.optString("f_id")));
				}
				childs.put(id, children);
			}
		}
		return StubServer.ok().put("top", top).put("childs", childs);
	}

	/** The topics of one board (eid), ordered by last reply (default), newest (date) or replies (replay). */
	Object showType(Request r) throws JSONException {
		JSONObject board = state.find("boards", "f_id", r.get("eid"));
		if (board == null) {
			return StubServer.fail(1, "版块不存在");
		}
		return topicList(r, board, topicsOf(r.get("eid"), false), r.get("order"));
	}

	/** The topics of a top board (id) and of its child boards, which come as childs. */
	Object showDisplay(Request r) throws JSONException {
		JSONObject board = state.find("boards", "f_id", r.get("id"));
		if (board == null) {
			return StubServer.fail(1, "版块不存在");
		}
		return topicList(r, board, topicsOf(r.get("id"), true), r.get("order"));
	}

	/** A sponsor's zone (id): its topics, and on the first page its owner, tabs, links and banner. */
	Object showDisplaySP(Request r) throws JSONException {
		JSONObject board = state.find("boards", "f_id", r.get("id"));
		if (board == null) {
			return StubServer.fail(1, "专区不存在");
		}
		JSONObject answer = topicList(r, board, topicsOf(r.get("id"), false), "default");
		int owner = board.optInt("f_owner");
		answer.put("info", new JSONObject().put("title", board.optString("f_name")).put("userid", owner)
				.put("firend", follows(r.getInt("userid", 0), owner) ? 1 : 0));
		answer.put("bottom_urls", state.out(r, board.optJSONObject("bottom_urls")));
		answer.put("flash", flash(r));
		return answer;
	}

	/** One tab (eid, a child board) of a sponsor's zone. */
	Object showTypeSP(Request r) throws JSONException {
		JSONObject board = state.find("boards", "f_id", r.get("eid"));
		if (board == null) {
			return StubServer.fail(1, "版块不存在");
		}
		return topicList(r, board, topicsOf(r.get("eid"), false), "default");
	}

	/** A page of a list: pinned topics (page 0), the others, the page count, the board's info and child boards. */
	private JSONObject topicList(Request r, JSONObject board, List<JSONObject> topics, String order)
			throws JSONException {
		final String key = "date".equals(order) ? "f_timefield" : "replay".equals(order) ? "f_reviews" : "f_lasttime";
		Collections.reverse(topics);
		Collections.sort(topics, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong(key), a.optLong(key));
			}
		});
		JSONArray top = new JSONArray();
		List<JSONObject> normal = new ArrayList<JSONObject>();
		int reviews = 0;
		for (JSONObject topic : topics) {
			reviews += topic.optInt("f_reviews");
			if (topic.optInt("f_top") == 1) {
				top.put(listRow(r, topic));
			} else {
				normal.add(topic);
			}
		}
		int page = r.getInt("page", 0);
		JSONArray list = new JSONArray();
		for (Object topic : State.page(normal, page, PAGE)) {
			list.put(listRow(r, (JSONObject) topic));
		}
		JSONObject childs = new JSONObject();
		for (JSONObject child : childBoards(board.optString("f_id"))) {
			childs.put(child.optString("f_id"), new JSONObject().put("f_description", child.optString("f_name"))
					.put("f_id", child.optInt("f_id")));
		}
		JSONObject answer = StubServer.ok().put("total", Math.max(1, State.pages(normal.size(), PAGE)))
				.put("topTopic", page == 0 ? top : new JSONArray()).put("topicList", list).put("childs", childs)
				.put("info", new JSONObject().put("title", board.optString("f_name")).put("f_threads", topics.size())
						.put("f_reviews", reviews));
		JSONObject ad = state.find("ads", "f_place", "bbs");
		if (ad != null) {
			answer.put("adment", new JSONObject().put("f_picurl", state.out(r, ad.optString("f_picurl")))
					.put("f_from", ad.optString("f_from")).put("f_art_id", ad.optString("f_art_id")));
		}
		return answer;
	}

	private JSONObject listRow(Request r, JSONObject topic) throws JSONException {
		JSONObject author = state.users.get(topic.optInt("f_user_id"));
		return new JSONObject().put("f_id", topic.optInt("f_id")).put("f_title", topic.optString("f_title"))
				.put("f_user_id", topic.optString("f_user_id")).put("f_uname", topic.optString("f_uname"))
				.put("f_digest", String.valueOf(topic.optInt("f_digest"))).put("f_help", String.valueOf(topic.optInt("f_help")))
				.put("f_attachment", topic.optJSONArray("f_images").length() > 0 ? "1" : "0")
				.put("f_is_new", state.now() - topic.optLong("f_timefield") < 86400 ? "1" : "0")
				.put("f_reviews", topic.optString("f_reviews")).put("f_lasttime", topic.optString("f_lasttime"))
				.put("f_avatar", author == null ? "" : state.out(r, author.optString("f_avatar")));
	}

	/** The topic feed, newest first, limit to a page; the banner on page 0; f_is_goods for userid. */
	Object feed(Request r) throws JSONException {
		List<JSONObject> topics = state.rows("topics");
		Collections.reverse(topics);
		Collections.sort(topics, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("f_timefield"), a.optLong("f_timefield"));
			}
		});
		int page = r.getInt("page", 0);
		int limit = r.getInt("limit", PAGE);
		JSONArray list = new JSONArray();
		for (Object o : State.page(topics, page, limit)) {
			JSONObject topic = (JSONObject) o;
			JSONObject author = state.users.get(topic.optInt("f_user_id"));
			list.put(new JSONObject().put("f_id", topic.optInt("f_id")).put("f_user_id", topic.optString("f_user_id"))
					.put("f_uname", topic.optString("f_uname")).put("f_title", topic.optString("f_title"))
					.put("f_content", topic.optString("f_content")).put("f_views", topic.optString("f_views"))
					.put("f_likes", topic.optString("f_likes")).put("f_reviews", topic.optString("f_reviews"))
					.put("f_is_goods", liked(r.get("userid"), topic.optString("f_id")) ? "1" : "0")
					.put("f_avatar", author == null ? "" : state.out(r, author.optString("f_avatar")))
					.put("f_timefield", topic.optString("f_timefield"))
					.put("f_images", state.out(r, topic.optJSONArray("f_images"))));
		}
		JSONObject answer = StubServer.ok().put("topic", list);
		if (page == 0) {
			answer.put("flash", flash(r));
		}
		return answer;
	}

	/** The banner of the forum: its ads, as the pager shows them (img). */
	private JSONArray flash(Request r) throws JSONException {
		JSONArray flash = new JSONArray();
		for (JSONObject ad : state.rows("ads")) {
			if (ad.optString("f_place").equals("bbs")) {
				flash.put(new JSONObject().put("img", state.out(r, ad.optString("f_picurl")))
						.put("f_from", ad.optString("f_from")).put("f_art_id", ad.optString("f_art_id")));
			}
		}
		return flash;
	}

	/**
	 * One page of a topic (id): the topic (counted as viewed on page 0) and its floors, the topic
	 * itself first; with authorid only the floors of that user.
	 */
	Object topic(Request r) throws JSONException {
		JSONObject topic = state.find("topics", "f_id", r.get("id"));
		if (topic == null) {
			return StubServer.fail(1, "帖子不存在或已被删除");
		}
		int page = r.getInt("page", 0);
		if (page == 0) {
			topic.put("f_views", topic.optInt("f_views") + 1);
		}
		List<JSONObject> floors = floors(topic);
		if (r.get("authorid").length() > 0) {
			for (Iterator<JSONObject> it = floors.iterator(); it.hasNext();) {
				if (!it.next().optString("f_user_id").equals(r.get("authorid"))) {
					it.remove();
				}
			}
		}
		JSONArray review = new JSONArray();
		for (Object floor : State.page(floors, page, FLOORS)) {
			review.put(floor(r, (JSONObject) floor));
		}
		JSONObject board = state.find("boards", "f_id", topic.optString("f_board_id"));
		String forum = board == null || board.optInt("f_parent_id") == 0 ? topic.optString("f_board_id")
				: board.optString("f_parent_id");
		JSONObject answer = StubServer.ok().put("total", Math.max(1, State.pages(floors.size(), FLOORS)))
				.put("topic", new JSONObject().put("f_id", topic.optString("f_id")).put("f_title", topic.optString("f_title"))
						.put("f_user_id", topic.optInt("f_user_id")).put("f_reviews", topic.optInt("f_reviews"))
						.put("f_views", topic.optInt("f_views")).put("f_type", topic.optInt("f_type"))
						.put("isViewActivity", topic.optInt("isViewActivity")).put("f_is_address", topic.optInt("f_is_address"))
						.put("f_forum_id", forum).put("f_eid", topic.optString("f_board_id")))
				.put("review", review).put("copy_url", r.url("/page/share/T/" + topic.optString("f_id")))
				.put("sActivityHtml", topic.optString("f_activity_html"));
		JSONObject ad = state.find("ads", "f_place", "bbs");
		if (ad != null) {
			answer.put("adment", new JSONObject().put("f_picurl", state.out(r, ad.optString("f_picurl")))
					.put("f_url", state.out(r, ad.optString("f_url"))));
		}
		return answer;
	}

	/** The floors of a topic: the topic itself (id 0), then its replies that answer no floor, oldest first. */
	private List<JSONObject> floors(JSONObject topic) throws JSONException {
		List<JSONObject> floors = new ArrayList<JSONObject>();
		floors.add(new JSONObject().put("f_id", 0).put("f_user_id", topic.optString("f_user_id"))
				.put("f_uname", topic.optString("f_uname")).put("f_content", withImages(topic))
				.put("f_timefield", topic.optLong("f_timefield")));
		for (JSONObject reply : repliesOf(topic.optString("f_id"))) {
			if (reply.optInt("f_pid") == 0) {
				floors.add(reply);
			}
		}
		return floors;
	}

	/** A floor as the topic page shows it: author, level, time, text, the replies to it and no point records. */
	private JSONObject floor(Request r, JSONObject row) throws JSONException {
		JSONObject author = state.users.get(row.optInt("f_user_id"));
		JSONArray answers = new JSONArray();
		for (JSONObject reply : state.rows("replies")) {
			if (row.optInt("f_id") != 0 && reply.optInt("f_pid") == row.optInt("f_id")) {
				answers.put(new JSONObject().put("name", reply.optString("f_uname"))
						.put("replay", onHost(r, reply.optString("f_content"))).put("time", reply.optString("f_timefield")));
			}
		}
		return new JSONObject().put("f_id", row.optInt("f_id")).put("f_user_id", row.optString("f_user_id"))
				.put("f_uname", row.optString("f_uname")).put("f_content", onHost(r, row.optString("f_content")))
				.put("timefield", row.optString("f_timefield"))
				.put("f_avatar", author == null ? "" : state.out(r, author.optString("f_avatar")))
				.put("f_level", "Lv" + (author == null ? 1 : author.optInt("f_fortune") / 100 + 1))
				.put("f_replay", answers).put("f_point", new JSONArray());
	}

	/** A post's text with its pictures' paths (/files/...) made addresses on the request's host. */
	private static String onHost(Request r, String html) {
		return html.replace("src=\"/files/", "src=\"" + r.url("/files/"));
	}

	/** A topic's text with its pictures. */
	private String withImages(JSONObject topic) throws JSONException {
		StringBuilder content = new StringBuilder(topic.optString("f_content"));
		JSONArray images = topic.optJSONArray("f_images");
		for (int i = 0; images != null && i < images.length(); i++) {
			content.append("<br/><img src=\"").append(images.getString(i)).append("\"/>");
		}
		return content.toString();
	}

	/** The page (0-based, FLOORS a page) on which a reply (reviewid) of a topic (topicid) stands. */
	Object findpost(Request r) throws JSONException {
		JSONObject topic = state.find("topics", "f_id", r.get("topicid"));
		if (topic == null) {
			return StubServer.fail(1, "帖子不存在或已被删除");
		}
		List<JSONObject> floors = floors(topic);
		for (int i = 0; i < floors.size(); i++) {
			if (floors.get(i).optString("f_id").equals(r.get("reviewid"))) {
				return StubServer.ok().put("page", String.valueOf(i / FLOORS));
			}
		}
		return StubServer.fail(1, "回复不存在");
	}

	/** One reply (rid) with the replies to it. */
	Object reviewById(Request r) throws JSONException {
		JSONObject reply = state.find("replies", "f_id", r.get("rid"));
		if (reply == null) {
			return StubServer.fail(1, "回复不存在");
		}
		return StubServer.ok().put("info", floor(r, reply));
	}

	/**
	 * A new topic of the session's user in the board endid (else category), with title and message;
	 * the pictures sent as [attachimg]id[/attachimg] become its images; a draft it came from is gone.
	 */
	Object createTopic(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		String boardId = r.get("endid").length() > 0 && !r.get("endid").equals("0") ? r.get("endid") : r.get("category");
		if (state.find("boards", "f_id", boardId) == null) {
			return StubServer.fail(1, "请选择所属栏目");
		}
		if (r.get("title").length() == 0) {
			return StubServer.fail(1, "请输入标题");
		}
		JSONArray images = new JSONArray();
		String text = attachments(r.get("message"), images);
		if (text.length() == 0) {
			return StubServer.fail(1, "请输入帖子内容");
		}
		JSONObject user = state.users.get(session.uid);
		int id = state.newId();
		long now = state.now();
		state.list("topics").put(new JSONObject().put("f_id", id).put("f_board_id", Integer.parseInt(boardId))
				.put("f_user_id", session.uid).put("f_uname", user.optString("f_loginname")).put("f_title", r.get("title"))
				.put("f_content", text).put("f_timefield", now).put("f_lasttime", now).put("f_views", 0)
				.put("f_reviews", 0).put("f_likes", 0).put("f_digest", r.getInt("cream", 0)).put("f_help", r.getInt("help", 0))
				.put("f_top", 0).put("f_images", images));
		removeDraft(session.uid, r.get("draftid"));
		user.put("f_fortune", user.optInt("f_fortune") + 2);
		return StubServer.fail(0, "发帖成功").put("score", 2).put("topicid", id);
	}

	/** The text of a message without its [attachimg] marks; the pictures they name go into images. */
	private String attachments(String message, JSONArray images) throws JSONException {
		Matcher m = Pattern.compile("\\[attachimg\\](\\d+)\\[/attachimg\\]").matcher(message);
		while (m.find()) {
			JSONObject attach = state.find("bbs_attachments", "f_id", m.group(1));
			if (attach != null) {
				images.put(attach.optString("f_path"));
			}
		}
		return m.replaceAll("").trim();
	}

	/** A reply of the session's user to a topic (topicid), or to one of its floors (pid). */
	Object reply(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject topic = state.find("topics", "f_id", r.get("topicid"));
		if (topic == null) {
			return StubServer.fail(1, "帖子不存在或已被删除");
		}
		if (r.get("pid").length() > 0 && state.find("replies", "f_id", r.get("pid")) == null) {
			return StubServer.fail(1, "回复不存在");
		}
		JSONArray images = new JSONArray();
		String text = attachments(r.get("message"), images);
		for (int i = 0; i < images.length(); i++) {
			text += "<br/><img src=\"" + images.getString(i) + "\"/>";
		}
		if (text.length() == 0) {
			return StubServer.fail(1, "请输入回复内容");
		}
		JSONObject user = state.users.get(session.uid);
		long now = state.now();
		int id = state.newId();
		state.list("replies").put(new JSONObject().put("f_id", id).put("f_topic_id", topic.optInt("f_id"))
				.put("f_pid", r.getInt("pid", 0)).put("f_user_id", session.uid)
				.put("f_uname", user.optString("f_loginname")).put("f_content", text).put("f_timefield", now));
		topic.put("f_reviews", topic.optInt("f_reviews") + 1).put("f_lasttime", now);
		user.put("f_fortune", user.optInt("f_fortune") + 1);
		return StubServer.fail(0, "回复成功").put("score", 1).put("rid", id);
	}

	/** A picture (Filedata) of the session's user, served under /files/attach/; its id goes into a post. */
	Object uploadAttach(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		byte[] file = r.files.get("Filedata");
		if (file == null || file.length == 0) {
			return StubServer.fail(1, "请选择图片");
		}
		int id = state.newId();
		String path = "/files/attach/" + id + ".jpg";
		state.uploads.put(path, file);
		state.list("bbs_attachments").put(new JSONObject().put("f_id", id).put("f_user_id", session.uid).put("f_path", path));
		return StubServer.ok().put("attach", new JSONObject().put("id", String.valueOf(id)));
	}

	/** Saves a draft of the session's user (a new one, or draftid's); title or message must be given. */
	Object createDraft(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		if (r.get("title").length() == 0 && r.get("message").length() == 0) {
			return StubServer.fail(1, "草稿内容为空");
		}
		JSONObject draft = draft(session.uid, r.get("draftid"));
		if (draft == null) {
			draft = new JSONObject().put("f_id", state.newId()).put("f_user_id", session.uid);
			state.list("bbs_drafts").put(draft);
		}
		draft.put("f_title", r.get("title")).put("f_content", r.get("message")).put("f_help", r.get("help"))
				.put("f_cream", r.get("cream")).put("f_category", r.get("category")).put("f_endid", r.get("endid"))
				.put("f_timefield", state.now());
		return StubServer.fail(0, "保存草稿成功").put("id", draft.optInt("f_id"));
	}

	/** A draft (id) of the session's user. */
	Object draftById(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject draft = draft(session.uid, r.get("id"));
		if (draft == null) {
			return StubServer.fail(1, "草稿不存在");
		}
		return StubServer.ok().put("info", new JSONObject(draft.toString()));
	}

	private JSONObject draft(int uid, String id) throws JSONException {
		for (JSONObject draft : state.rows("bbs_drafts")) {
			if (draft.optString("f_id").equals(id) && draft.optInt("f_user_id") == uid) {
				return draft;
			}
		}
		return null;
	}

	private void removeDraft(int uid, String id) throws JSONException {
		JSONArray drafts = state.list("bbs_drafts");
		for (int i = 0; i < drafts.length(); i++) {
			if (drafts.getJSONObject(i).optString("f_id").equals(id) && drafts.getJSONObject(i).optInt("f_user_id") == uid) {
				drafts.remove(i);
				return;
			}
		}
	}

	/** The session's user likes (act add) or stops liking (act delete) a topic (topicid). */
	Object addGoods(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject topic = state.find("topics", "f_id", r.get("topicid"));
		if (topic == null) {
			return StubServer.fail(1, "帖子不存在或已被删除");
		}
		String uid = String.valueOf(session.uid);
		boolean liked = liked(uid, topic.optString("f_id"));
		if ("add".equals(r.get("act"))) {
			if (liked) {
				return StubServer.fail(1, "您已经赞过了");
			}
			state.list("bbs_goods").put(new JSONObject().put("f_user_id", session.uid).put("f_topic_id", topic.optInt("f_id")));
			topic.put("f_likes", topic.optInt("f_likes") + 1);
			return StubServer.fail(0, "点赞成功");
		}
		if (!liked) {
			return StubServer.fail(1, "您还没有赞过");
		}
		JSONArray goods = state.list("bbs_goods");
		for (int i = 0; i < goods.length(); i++) {
			JSONObject row = goods.getJSONObject(i);
			if (row.optString("f_user_id").equals(uid) && row.optString("f_topic_id").equals(topic.optString("f_id"))) {
				goods.remove(i);
				break;
			}
		}
		topic.put("f_likes", topic.optInt("f_likes") - 1);
		return StubServer.fail(0, "已取消赞");
	}

	private boolean liked(String uid, String topicId) throws JSONException {
		for (JSONObject row : state.rows("bbs_goods")) {
			if (row.optString("f_user_id").equals(uid) && row.optString("f_topic_id").equals(topicId)) {
				return true;
			}
		}
		return false;
	}

	/** A page (p) of the activities (seed "events"), latest end first, with the page count. */
	Object activities(Request r) throws JSONException {
		List<JSONObject> events = state.rows("events");
		Collections.sort(events, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("f_endtime"), a.optLong("f_endtime"));
			}
		});
		JSONArray list = new JSONArray();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		for (Object o : State.page(events, r.getInt("p", 0), PAGE)) {
			JSONObject event = (JSONObject) o;
			list.put(new JSONObject().put("f_title", event.optString("f_title"))
					.put("f_picurl", state.out(r, event.optString("f_picurl"))).put("f_from", event.optString("f_from"))
					.put("f_art_id", event.optString("f_art_id")).put("f_success", event.optString("f_success"))
					.put("f_show_num", event.optString("f_show_num"))
					.put("f_endtime", day.format(new Date(event.optLong("f_endtime") * 1000)))
					.put("f_is_end", event.optLong("f_endtime") < state.now() ? 1 : 0));
		}
		return StubServer.ok().put("list", list).put("total", State.pages(events.size(), PAGE));
	}

	/** The users approved for an activity (id): a page (p), or those whose name or phone has the keyword. */
	Object passedList(Request r) throws JSONException {
		if (state.find("events", "f_id", r.get("id")) == null) {
			return StubServer.fail(1, "活动不存在");
		}
		String keyword = r.get("keyword");
		List<JSONObject> users = new ArrayList<JSONObject>();
		for (JSONObject row : state.rows("bbs_passed")) {
			JSONObject user = state.users.get(row.optInt("f_user_id"));
			if (row.optString("f_event_id").equals(r.get("id")) && user != null && (keyword.length() == 0
					|| user.optString("f_loginname").contains(keyword) || user.optString("phone").contains(keyword))) {
				users.add(user);
			}
		}
		JSONArray list = new JSONArray();
		for (Object o : keyword.length() == 0 ? State.page(users, r.getInt("p", 0), PAGE) : new ArrayList<Object>(users)) {
			JSONObject user = (JSONObject) o;
			list.put(new JSONObject().put("f_uname", user.optString("f_loginname"))
					.put("f_avatar", state.out(r, user.optString("f_avatar"))));
		}
		return StubServer.ok().put("list", list).put("total", State.pages(users.size(), PAGE));
	}

	/** The topics of a board, and with children those of its child boards. */
	private List<JSONObject> topicsOf(String boardId, boolean children) throws JSONException {
		List<String> boards = new ArrayList<String>();
		boards.add(boardId);
		if (children) {
			for (JSONObject child : childBoards(boardId)) {
				boards.add(child.optString("f_id"));
			}
		}
		List<JSONObject> topics = new ArrayList<JSONObject>();
		for (JSONObject topic : state.rows("topics")) {
			if (boards.contains(topic.optString("f_board_id"))) {
				topics.add(topic);
			}
		}
		return topics;
	}

	private List<JSONObject> childBoards(String boardId) throws JSONException {
		List<JSONObject> children = new ArrayList<JSONObject>();
		for (JSONObject board : state.rows("boards")) {
			if (board.optString("f_parent_id").equals(boardId)) {
				children.add(board);
			}
		}
		return children;
	}

	/** The replies of a topic, oldest first. */
	private List<JSONObject> repliesOf(String topicId) throws JSONException {
		List<JSONObject> replies = new ArrayList<JSONObject>();
		for (JSONObject reply : state.rows("replies")) {
			if (reply.optString("f_topic_id").equals(topicId)) {
				replies.add(reply);
			}
		}
		Collections.sort(replies, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("f_timefield"), b.optLong("f_timefield"));
			}
		});
		return replies;
	}

	/** Whether a user follows another (seed "follows": f_user_id, f_frd_id). */
	private boolean follows(int uid, int friend) throws JSONException {
		for (JSONObject row : state.rows("follows")) {
			if (row.optInt("f_user_id") == uid && row.optInt("f_frd_id") == friend) {
				return true;
			}
		}
		return false;
	}

	private long midnight() {
		long now = state.now();
		return now - (now + 8 * 3600) % 86400;
	}
}
