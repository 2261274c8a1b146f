package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the user community: the friends' feed (GetFeedByUid), follows and fans
 * (GetFollowByUid, GetFollowToMeByUid, FollowUser), another user's profile and topics
 * (GetUserInfoByStrangerId, GetTopicByStrangerId), letters (GetInBox, GetOutBox,
 * GetStationLettersById, ReplyStationLetters, WriteMessage), system messages (GetSystemMessages,
 * SetNotiRead, SetMsgReadByApp, DelSysMessages), my topics and drafts (GetMyPosts, GetMyJoinPosts,
 * GetMyDigestPosts, GetDraft, DeleteTopic, DeleteDraft), points and gifts (GetMyJifenList,
 * GetUserScoreLimit, GetMusicGiftList, GetGiftById, CheckGiftISAccord, ExchangeGift, GetGiftRules,
 * GetGiftRecordList, GetGiftRecordById, AffirmReceiptGift) and my activities (GetMyActivity,
 * IsSignActivity, ActivitySetURL).
 *
 * Sections: follows {f_user_id, f_frd_id, f_timefield}; inbox (one row a letter: f_id,
 * f_subject_id, f_subject, f_sender_id, f_rec_id, f_content, f_timefield, f_read); sysmsgs (f_type,
 * html and f_data beside the rows of the accounts; a reply to one's topic becomes a "freply"
 * message when the messages are read); jifen (points history); giftrecords; eventsigns (the
 * events a user joined, with the report address f_url). Topics, replies and drafts are the
 * forum's, only read here (besides the deletes the app's own lists make).
 */
class CommunityActions {

	private static final int PAGE = 10;
	private static final String[] FLAGS = { "", "申请中", "未通过", "审核中", "发货中", "已退货", "兑换成功" };

	private final State state;

	private CommunityActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		CommunityActions a = new CommunityActions(server.state);
		try {
			a.seed();
		} catch (JSONException e) {
			throw new IllegalStateException("seed.json: " + e.getMessage(), e);
		}
		server.on("GetFeedByUid", a::feed);
		server.on("GetFollowByUid", a::follows);
		server.on("GetFollowToMeByUid", a::fans);
		server.on("FollowUser", a::follow);
		server.on("GetUserInfoByStrangerId", a::strangerInfo);
		server.on("GetTopicByStrangerId", a::strangerTopics);
		server.on("GetInBox", a::inBox);
		server.on("GetOutBox", a::outBox);
		server.on("GetStationLettersById", a::letters);
		server.on("ReplyStationLetters", a::replyLetter);
		server.on("WriteMessage", a::writeLetter);
		server.on("GetSystemMessages", a::systemMessages);
		server.on("SetNotiRead", a::setNotiRead);
		server.on("SetMsgReadByApp", a::setAllRead);
		server.on("DelSysMessages", a::deleteSystemMessages);
		server.on("GetMyPosts", a::myPosts);
		server.on("GetMyJoinPosts", a::myJoinPosts);
		server.on("GetMyDigestPosts", a::myDigestPosts);
		server.on("GetDraft", a::drafts);
		server.on("DeleteTopic", a::deleteTopic);
		server.on("DeleteDraft", a::deleteDraft);
		server.on("GetMyJifenList", a::pointsHistory);
		server.on("GetUserScoreLimit", a::scoreLimit);
		server.on("GetMusicGiftList", a::gifts);
		server.on("GetGiftById", a::gift);
		server.on("CheckGiftISAccord", a::checkGift);
		server.on("ExchangeGift", a::exchangeGift);
		server.on("GetGiftRules", a::giftRules);
		server.on("GetGiftRecordList", a::giftRecords);
		server.on("GetGiftRecordById", a::giftRecord);
		server.on("AffirmReceiptGift", a::affirmReceipt);
		server.on("GetMyActivity", a::myActivities);
		server.on("IsSignActivity", a::isSignActivity);
		server.on("ActivitySetURL", a::setActivityUrl);
	}

	/** Adds the area's seed rows to the shared sections: members to the users, letters to inbox, notices to sysmsgs. */
	private void seed() throws JSONException {
		for (JSONObject member : state.rows("members")) {
			state.users.put(member.getInt("f_user_id"), State.withDefaults(member));
			state.list("users").put(member);
		}
		for (JSONObject letter : state.rows("letters")) {
			state.list("inbox").put(letter);
		}
		for (JSONObject notice : state.rows("notices")) {
			state.list("sysmsgs").put(notice);
		}
	}

	/** The session of sid, code and btime alone (for the calls that send no user id), or null. */
	private State.Session sessionBySid(Request r) {
		State.Session session = state.sessions.get(r.get("sid"));
		if (session == null || !session.code.equals(r.get("code")) || !String.valueOf(session.btime).equals(r.get("btime"))) {
			return null;
		}
		return session;
	}

	private static String day(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	private String name(int uid) {
		JSONObject user = state.users.get(uid);
		return user == null ? "" : user.optString("f_loginname");
	}

	private String avatar(Request r, int uid) throws JSONException {
		JSONObject user = state.users.get(uid);
		return user == null ? "" : (String) state.out(r, user.optString("f_avatar"));
	}

	/** Newest first by f_timefield; of one second, the row made later first (rows stand in the order made). */
	private static void newestFirst(List<JSONObject> rows) {
		Collections.reverse(rows);
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("f_timefield"), a.optLong("f_timefield"));
			}
		});
	}

	/** {error 0, total (pages), <key>: the page's rows} */
	private JSONObject paged(Request r, List<JSONObject> rows, String key, int page) throws JSONException {
		return StubServer.ok().put("total", State.pages(rows.size(), PAGE))
				.put(key, state.out(r, new JSONArray(State.page(rows, page, PAGE))));
	}

	private int pageOf(Request r) {
		return r.fields.containsKey("page") ? r.getInt("page", 0) : r.getInt("p", 0);
	}

	// ---- follows and the feed

	private List<Integer> followed(int uid) throws JSONException {
		List<Integer> out = new ArrayList<Integer>();
		for (JSONObject row : state.rows("follows")) {
			if (row.optInt("f_user_id") == uid) {
				out.add(row.optInt("f_frd_id"));
			}
		}
		return out;
	}

	private List<Integer> fansOf(int uid) throws JSONException {
		List<Integer> out = new ArrayList<Integer>();
		for (JSONObject row : state.rows("follows")) {
			if (row.optInt("f_frd_id") == uid) {
				out.add(row.optInt("f_user_id"));
			}
		}
		return out;
	}

	private String babyBirth(int uid) {
		JSONObject user = state.users.get(uid);
		String birth = user == null ? "" : user.optString("f_babybirth");
		return birth.equals("0000-00-00") ? "" : birth;
	}

	/** The events of the users the user follows: follows (U), sign-ins (S), replies (R) and topics (T). */
	Object feed(Request r) throws Exception {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		List<Integer> friends = followed(session.uid);
		List<JSONObject> events = new ArrayList<JSONObject>();
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		for (JSONObject row : state.rows("follows")) {
			if (friends.contains(row.optInt("f_user_id"))) {
				events.add(event(r, "U", row.optInt("f_user_id"), row.optLong("f_timefield"), new JSONObject().put("touser",
						new JSONArray().put(new JSONObject().put("fid", row.optInt("f_frd_id")).put("fname", name(row.optInt("f_frd_id"))))), ""));
			}
		}
		for (int friend : friends) {
			JSONObject user = state.users.get(friend);
			JSONArray signs = user == null ? new JSONArray() : user.getJSONArray("signs");
			for (int i = 0; i < signs.length(); i++) {
				long time = date.parse(signs.getString(i)).getTime() / 1000;
				String subject = i == signs.length() - 1 ? user.optString("sign_text") : "";
				events.add(event(r, "S", friend, time, new JSONObject().put("times", String.valueOf(time)).put("subject", subject), ""));
			}
		}
		for (JSONObject reply : state.rows("replies")) {
			JSONObject topic = state.find("topics", "f_id", reply.optInt("f_topic_id"));
			if (friends.contains(reply.optInt("f_user_id")) && topic != null) {
				events.add(event(r, "R", reply.optInt("f_user_id"), reply.optLong("f_timefield"), new JSONObject()
						.put("topicid", topic.optInt("f_id")).put("reviewid", reply.optInt("f_id")).put("subject", topic.optString("f_title")), ""));
			}
		}
		for (JSONObject topic : state.rows("topics")) {
			if (friends.contains(topic.optInt("f_user_id"))) {
				JSONArray images = topic.optJSONArray("f_images");
				events.add(event(r, "T", topic.optInt("f_user_id"), topic.optLong("f_timefield"), new JSONObject()
						.put("topicid", topic.optInt("f_id")).put("subject", topic.optString("f_title")),
						images != null && images.length() > 0 ? images.getString(0) : ""));
			}
		}
		newestFirst(events);
		JSONObject answer = paged(r, events, "info", r.getInt("p", 0));
		return session.into(answer);
	}

	private JSONObject event(Request r, String from, int uid, long time, JSONObject data, String picurl) throws JSONException {
		return new JSONObject().put("f_from", from).put("f_data", data).put("f_timefield", String.valueOf(time))
				.put("f_today", day(time).equals(day(state.now())) ? 1 : 0).put("f_uname", name(uid)).put("f_picurl", picurl);
	}

	/** The users the user (userid) follows. */
	Object follows(Request r) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int friend : followed(r.getInt("userid", 0))) {
			rows.add(new JSONObject().put("f_frd_id", String.valueOf(friend)).put("f_frd_name", name(friend))
					.put("f_babybirth", babyBirth(friend)).put("f_frd_avatar", avatar(r, friend)));
		}
		return paged(r, rows, "list", r.getInt("p", 0));
	}

	/** The users following the user (userid); f_is_mutualfans 1 when the user follows them back. */
	Object fans(Request r) throws JSONException {
		int uid = r.getInt("userid", 0);
		List<Integer> friends = followed(uid);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int fan : fansOf(uid)) {
			rows.add(new JSONObject().put("f_user_id", String.valueOf(fan)).put("f_frd_name", name(fan))
					.put("f_babybirth", babyBirth(fan)).put("f_avatar", avatar(r, fan))
					.put("f_is_mutualfans", friends.contains(fan) ? 1 : 0));
		}
		return paged(r, rows, "list", r.getInt("p", 0));
	}

	/** Follows frienduid: error 1 is success (as the app reads it); the followed user gets a "friend" message. */
	Object follow(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		int friend = r.getInt("frienduid", 0);
		if (!state.users.containsKey(friend) || friend == session.uid) {
			return StubServer.fail(2, "不能关注该用户");
		}
		if (followed(session.uid).contains(friend)) {
			return StubServer.fail(2, "您已经关注过了");
		}
		long now = state.now();
		state.list("follows").put(new JSONObject().put("f_user_id", session.uid).put("f_frd_id", friend).put("f_timefield", now));
		state.list("sysmsgs").put(new JSONObject().put("f_id", state.newId()).put("f_user_id", friend)
				.put("f_title", "新粉丝").put("f_content", name(session.uid) + "关注了你").put("f_timefield", now).put("f_read", 0)
				.put("f_type", "friend").put("html", "{uname}关注了你")
				.put("f_data", new JSONObject().put("uname", name(session.uid)).put("uid", String.valueOf(session.uid))));
		return session.into(StubServer.fail(1, "关注成功"));
	}

	/** Another user's profile, with f_is_friend 1 when the asking user (userid) follows them. */
	Object strangerInfo(Request r) throws JSONException {
		int uid = r.getInt("strangid", 0);
		JSONObject user = state.users.get(uid);
		if (user == null) {
			return StubServer.fail(1, "该用户不存在");
		}
		int fortune = user.optInt("f_fortune");
		return StubServer.ok().put("userinfo", new JSONObject().put("f_user_id", String.valueOf(uid))
				.put("f_avatar", avatar(r, uid)).put("f_loginname", user.optString("f_loginname"))
				.put("f_level", "LV" + (Math.min(fortune / 100, 5) + 1)).put("f_fortune", String.valueOf(fortune))
				.put("f_follow_friend", String.valueOf(fansOf(uid).size()))
				.put("f_friend_total", String.valueOf(followed(uid).size())).put("f_babybirth", babyBirth(uid))
				.put("f_is_friend", followed(r.getInt("userid", 0)).contains(uid) ? 1 : 0));
	}

	// ---- topics

	private int reviews(int topicId) throws JSONException {
		int count = 0;
		for (JSONObject reply : state.rows("replies")) {
			if (reply.optInt("f_topic_id") == topicId) {
				count++;
			}
		}
		return count;
	}

	/** A topic as the topic lists show it. */
	private JSONObject topicRow(JSONObject topic) throws JSONException {
		JSONObject board = state.find("boards", "f_id", topic.optInt("f_board_id"));
		JSONArray images = topic.optJSONArray("f_images");
		return new JSONObject().put("f_id", topic.optInt("f_id")).put("f_title", topic.optString("f_title"))
				.put("f_digest", String.valueOf(topic.optInt("f_digest"))).put("f_help", String.valueOf(topic.optInt("f_help")))
				.put("f_top", String.valueOf(topic.optInt("f_top")))
				.put("f_attachment", images != null && images.length() > 0 ? "1" : "0")
				.put("f_typename", board == null ? "" : board.optString("f_name")).put("f_reviews", String.valueOf(reviews(topic.optInt("f_id"))))
				.put("f_timefield", topic.optLong("f_timefield")).put("f_views", String.valueOf(topic.optInt("f_views")));
	}

	private List<JSONObject> topicsBy(int uid, boolean digestOnly) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject topic : state.rows("topics")) {
			if (topic.optInt("f_user_id") == uid && (!digestOnly || topic.optInt("f_digest") == 1)) {
				rows.add(topicRow(topic));
			}
		}
		newestFirst(rows);
		return rows;
	}

	/** Another user's (strangid) topics. */
	Object strangerTopics(Request r) throws JSONException {
		return paged(r, topicsBy(r.getInt("strangid", 0), false), "list", pageOf(r));
	}

	Object myPosts(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		return session.into(paged(r, topicsBy(session.uid, false), "topic", pageOf(r)));
	}

	Object myDigestPosts(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		return session.into(paged(r, topicsBy(session.uid, true), "digest", pageOf(r)));
	}

	/** The topics the user replied to, each with the user's latest reply there (f_rid). */
	Object myJoinPosts(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		Map<Integer, JSONObject> byTopic = new LinkedHashMap<Integer, JSONObject>();
		for (JSONObject reply : state.rows("replies")) {
			JSONObject topic = state.find("topics", "f_id", reply.optInt("f_topic_id"));
			if (reply.optInt("f_user_id") == session.uid && topic != null) {
				JSONObject row = topicRow(topic).put("f_rid", String.valueOf(reply.optInt("f_id")))
						.put("f_timefield", reply.optLong("f_timefield"));
				JSONObject held = byTopic.get(topic.optInt("f_id"));
				if (held == null || held.optLong("f_timefield") <= reply.optLong("f_timefield")) {
					byTopic.put(topic.optInt("f_id"), row);
				}
			}
		}
		List<JSONObject> rows = new ArrayList<JSONObject>(byTopic.values());
		newestFirst(rows);
		return session.into(paged(r, rows, "actor", pageOf(r)));
	}

	/** The user's drafts (the forum's section "bbs_drafts": board f_category, entry f_endid). */
	Object drafts(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject draft : state.rows("bbs_drafts")) {
			if (draft.optInt("f_user_id") == session.uid) {
				String forum = draft.optString("f_category");
				JSONObject board = state.find("boards", "f_id", forum);
				rows.add(new JSONObject().put("f_id", String.valueOf(draft.optInt("f_id"))).put("f_eid", draft.optString("f_endid"))
						.put("f_forum_id", forum).put("f_help", draft.optString("f_help", "0"))
						.put("f_title", draft.optString("f_title")).put("f_typename", board == null ? "" : board.optString("f_name"))
						.put("f_timefield", draft.optLong("f_timefield")));
			}
		}
		newestFirst(rows);
		return session.into(paged(r, rows, "arrDraft", pageOf(r)));
	}

	private static boolean remove(JSONArray rows, JSONObject row) {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.opt(i) == row) {
				rows.remove(i);
				return true;
			}
		}
		return false;
	}

	/** Deletes one of the user's own topics (from "topic", with its replies) or replies (from "review"). */
	Object deleteTopic(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		boolean review = "review".equals(r.get("from"));
		JSONObject row = state.find(review ? "replies" : "topics", "f_id", r.get("id"));
		if (row == null || row.optInt("f_user_id") != session.uid) {
			return StubServer.fail(1, "删除失败，没有权限");
		}
		remove(state.list(review ? "replies" : "topics"), row);
		if (!review) {
			for (JSONObject reply : state.rows("replies")) {
				if (reply.optInt("f_topic_id") == row.optInt("f_id")) {
					remove(state.list("replies"), reply);
				}
			}
		}
		return session.into(StubServer.fail(0, "删除成功"));
	}

	Object deleteDraft(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject row = state.find("bbs_drafts", "f_id", r.get("id"));
		if (row == null || row.optInt("f_user_id") != session.uid) {
			return StubServer.fail(1, "草稿不存在");
		}
		remove(state.list("bbs_drafts"), row);
		return session.into(StubServer.fail(0, "删除成功"));
	}

	// ---- letters

	private List<JSONObject> thread(int subject) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject letter : state.rows("inbox")) {
			if (letter.optInt("f_subject_id") == subject) {
				rows.add(letter);
			}
		}
		return rows;
	}

	/** The threads with a letter to (received) or from (sent) the user, each as its latest such letter. */
	private List<JSONObject> box(Request r, int uid, boolean received) throws JSONException {
		Map<Integer, JSONObject> latest = new LinkedHashMap<Integer, JSONObject>();
		for (JSONObject letter : state.rows("inbox")) {
			if (letter.optInt(received ? "f_rec_id" : "f_sender_id") == uid) {
				JSONObject held = latest.get(letter.optInt("f_subject_id"));
				if (held == null || held.optLong("f_timefield") <= letter.optLong("f_timefield")) {
					latest.put(letter.optInt("f_subject_id"), letter);
				}
			}
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject letter : latest.values()) {
			int sender = letter.optInt("f_sender_id");
			int receiver = letter.optInt("f_rec_id");
			rows.add(new JSONObject().put("f_subject_id", letter.optInt("f_subject_id")).put("f_content", letter.optString("f_content"))
					.put("f_timefield", String.valueOf(letter.optLong("f_timefield"))).put("f_read", letter.optInt("f_read"))
					.put("f_sender_name", name(sender)).put("f_sender_avatar", avatar(r, sender)).put("f_avatar", avatar(r, sender))
					.put("f_rec_name", name(receiver)).put("f_rec_avatar", avatar(r, receiver)));
		}
		newestFirst(rows);
		return rows;
	}

	Object inBox(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		return session.into(paged(r, box(r, session.uid, true), "list", pageOf(r)));
	}

	Object outBox(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		return session.into(paged(r, box(r, session.uid, false), "list", pageOf(r)));
	}

	/** One thread (id): its subject, the other party (accept) and the letters, oldest first; marks it read. */
	Object letters(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		List<JSONObject> rows = thread(r.getInt("id", 0));
		JSONObject first = rows.isEmpty() ? null : rows.get(0);
		if (first == null || (first.optInt("f_sender_id") != session.uid && first.optInt("f_rec_id") != session.uid)) {
			return StubServer.fail(1, "信件不存在");
		}
		int other = first.optInt("f_sender_id") == session.uid ? first.optInt("f_rec_id") : first.optInt("f_sender_id");
		JSONArray reply = new JSONArray();
		for (JSONObject letter : rows) {
			if (letter.optInt("f_rec_id") == session.uid) {
				letter.put("f_read", 1);
			}
			int sender = letter.optInt("f_sender_id");
			reply.put(new JSONObject().put("f_user_id", sender).put("f_content", letter.optString("f_content")).put("pic", "")
					.put("f_username", name(sender)).put("f_timefield", String.valueOf(letter.optLong("f_timefield")))
					.put("f_avatar", avatar(r, sender)));
		}
		JSONObject answer = StubServer.ok().put("uid", session.uid)
				.put("subject", new JSONObject().put("f_subject_id", first.optInt("f_subject_id")).put("f_subject", first.optString("f_subject"))
						.put("f_sender_name", name(first.optInt("f_sender_id"))).put("f_rec_name", name(first.optInt("f_rec_id"))))
				.put("accept", new JSONObject().put("userid", String.valueOf(other)).put("name", name(other))).put("reply", reply);
		return session.into(answer);
	}

	private JSONObject send(int subject, String title, int from, int to, String content) throws JSONException {
		JSONObject letter = new JSONObject().put("f_id", state.newId()).put("f_subject_id", subject).put("f_subject", title)
				.put("f_sender_id", from).put("f_rec_id", to).put("f_content", content).put("f_timefield", state.now()).put("f_read", 0);
		state.list("inbox").put(letter);
		return letter;
	}

	/** Replies in a thread (subject_id) to its other party (accept). */
	Object replyLetter(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		List<JSONObject> rows = thread(r.getInt("subject_id", 0));
		int to = r.getInt("accept", 0);
		if (rows.isEmpty() || !state.users.containsKey(to) || to == session.uid) {
			return StubServer.fail(1, "收件人不存在");
		}
		if (r.get("content").length() == 0) {
			return StubServer.fail(1, "请输入内容!");
		}
		send(rows.get(0).optInt("f_subject_id"), rows.get(0).optString("f_subject"), session.uid, to, r.get("content"));
		return session.into(StubServer.fail(0, "回复成功"));
	}

	/** A new thread to frid with subject and content. */
	Object writeLetter(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		int to = r.getInt("frid", 0);
		if (!state.users.containsKey(to) || to == session.uid) {
			return StubServer.fail(1, "收件人不存在");
		}
		if (r.get("subject").length() == 0 || r.get("content").length() == 0) {
			return StubServer.fail(1, "主题或内容不能为空!");
		}
		send(state.newId(), r.get("subject"), session.uid, to, r.get("content"));
		return session.into(StubServer.fail(0, "发送成功"));
	}

	// ---- system messages

	/** Turns each reply by another user to one of the user's topics into a "freply" message, once. */
	private void noteReplies(int uid) throws JSONException {
		for (JSONObject reply : state.rows("replies")) {
			JSONObject topic = state.find("topics", "f_id", reply.optInt("f_topic_id"));
			if (topic != null && topic.optInt("f_user_id") == uid && reply.optInt("f_user_id") != uid
					&& state.find("sysmsgs", "f_reply_id", reply.optInt("f_id")) == null) {
				state.list("sysmsgs").put(new JSONObject().put("f_id", state.newId()).put("f_user_id", uid)
						.put("f_reply_id", reply.optInt("f_id")).put("f_title", "新回复")
						.put("f_content", name(reply.optInt("f_user_id")) + "回复了" + topic.optString("f_title"))
						.put("f_timefield", reply.optLong("f_timefield")).put("f_read", 0).put("f_type", "freply")
						.put("html", "{uname}回复了你的帖子{title}").put("f_data", new JSONObject().put("title", topic.optString("f_title"))
								.put("uname", name(reply.optInt("f_user_id"))).put("femo", "").put("uid", String.valueOf(reply.optInt("f_user_id")))
								.put("topicid", String.valueOf(topic.optInt("f_id"))).put("reviewid", String.valueOf(reply.optInt("f_id")))));
			}
		}
	}

	private List<JSONObject> systemRows(int uid) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject msg : state.rows("sysmsgs")) {
			if (msg.optInt("f_user_id") == uid && msg.optInt("f_deleted") == 0) {
				rows.add(msg);
			}
		}
		newestFirst(rows);
		return rows;
	}

	/** The user's system messages of a page, grouped by day (order: the days, newest first). */
	Object systemMessages(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		noteReplies(session.uid);
		List<JSONObject> rows = systemRows(session.uid);
		JSONArray order = new JSONArray();
		JSONObject byDay = new JSONObject();
		for (Object o : State.page(rows, pageOf(r), PAGE)) {
			JSONObject msg = (JSONObject) o;
			String day = day(msg.optLong("f_timefield"));
			if (!byDay.has(day)) {
				order.put(day);
				byDay.put(day, new JSONArray());
			}
			JSONObject data = msg.optJSONObject("f_data");
			if (data == null) {
				data = new JSONObject().put("title", msg.optString("f_content")).put("uname", msg.optString("f_title"))
						.put("femo", "").put("topicid", "").put("reviewid", "(null)").put("uid", "");
			}
			byDay.getJSONArray(day).put(new JSONObject().put("f_id", String.valueOf(msg.optInt("f_id"))).put("f_read", msg.optInt("f_read"))
					.put("html", msg.optString("html", "系统消息")).put("f_type", msg.optString("f_type", "sys"))
					.put("f_content", data));
		}
		return session.into(StubServer.ok().put("total", State.pages(rows.size(), PAGE)).put("order", order).put("sysmessage", byDay));
	}

	Object setNotiRead(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject msg = state.find("sysmsgs", "f_id", r.get("id"));
		if (msg == null || msg.optInt("f_user_id") != session.uid) {
			return StubServer.fail(1, "消息不存在");
		}
		msg.put("f_read", 1);
		return session.into(StubServer.ok());
	}

	Object setAllRead(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		for (JSONObject msg : systemRows(session.uid)) {
			msg.put("f_read", 1);
		}
		return session.into(StubServer.fail(0, "设置成功"));
	}

	/** Clears the list: the messages stay known (so replies are not noted again) but are no longer shown. */
	Object deleteSystemMessages(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		for (JSONObject msg : systemRows(session.uid)) {
			msg.put("f_read", 1).put("f_deleted", 1);
		}
		return session.into(StubServer.fail(0, "清空成功"));
	}

	// ---- points and gifts

	Object pointsHistory(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : state.rows("jifen")) {
			if (row.optInt("f_user_id") == session.uid) {
				rows.add(new JSONObject().put("f_desc", row.optString("f_desc")).put("f_amount", String.valueOf(row.optInt("f_amount")))
						.put("f_timefield", String.valueOf(row.optLong("f_timefield"))));
			}
		}
		newestFirst(rows);
		return session.into(paged(r, rows, "list", r.getInt("p", 0)));
	}

	/** The user's (userid) points and the ways of earning points (seed "scorelimit"). */
	Object scoreLimit(Request r) throws JSONException {
		JSONObject user = state.users.get(r.getInt("userid", 0));
		if (user == null) {
			return StubServer.fail(1, "请先登录");
		}
		JSONObject answer = new JSONObject(state.seed.getJSONObject("scorelimit").toString()).put("error", 0);
		return answer.put("user", new JSONObject().put("f_avatar", avatar(r, user.optInt("f_user_id")))
				.put("f_loginname", user.optString("f_loginname")).put("f_fortune", String.valueOf(user.optInt("f_fortune"))));
	}

	private JSONObject giftRow(Request r, JSONObject gift) throws JSONException {
		return new JSONObject().put("f_id", String.valueOf(gift.optInt("f_id"))).put("f_name", gift.optString("f_name"))
				.put("f_picurl", state.out(r, gift.optString("f_picurl"))).put("f_fortune", String.valueOf(gift.optInt("f_fortune")))
				.put("f_prestige", String.valueOf(gift.optInt("f_prestige"))).put("f_storage", String.valueOf(gift.optInt("f_storage")))
				.put("f_is_deduct", gift.optString("f_is_deduct", "0"));
	}

	Object gifts(Request r) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject gift : state.rows("gifts")) {
			rows.add(giftRow(r, gift));
		}
		return paged(r, rows, "list", pageOf(r));
	}

	Object gift(Request r) throws JSONException {
		JSONObject gift = state.find("gifts", "f_id", r.get("id"));
		if (gift == null) {
			return StubServer.fail(1, "礼品不存在");
		}
		return StubServer.ok().put("info", giftRow(r, gift).put("f_description",
				FrameActions.html(r, gift.optString("f_description", "<p>" + gift.optString("f_name") + "</p>"))));
	}

	/** Why the user can't have the gift, or null when they can. */
	private static String refusal(JSONObject user, JSONObject gift) {
		if (gift.optInt("f_storage") <= 0) {
			return "该礼品已兑换完";
		}
		if (user.optInt("f_fortune") < gift.optInt("f_fortune")) {
			return "您的积分不足，无法兑换该礼品";
		}
		if (user.optInt("f_prestige") < gift.optInt("f_prestige")) {
			return "您的小红花不足，无法兑换该礼品";
		}
		return null;
	}

	/** The gift, the user's points and flowers and saved contact; error 1 with the reason when they can't have it. */
	Object checkGift(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject gift = state.find("gifts", "f_id", r.get("gid"));
		if (gift == null) {
			return StubServer.fail(1, "礼品不存在");
		}
		JSONObject user = state.users.get(session.uid);
		String refusal = refusal(user, gift);
		JSONObject answer = refusal == null ? StubServer.ok() : StubServer.fail(1, refusal);
		JSONObject contact = user.getJSONObject("contact");
		return session.into(answer.put("gift", giftRow(r, gift))
				.put("contact", new JSONObject().put("f_name", contact.optString("f_name")).put("f_phone", contact.optString("f_phone"))
						.put("f_address", contact.optString("f_address")))
				.put("profile", new JSONObject().put("f_prestige", String.valueOf(user.optInt("f_prestige")))
						.put("f_fortune", String.valueOf(user.optInt("f_fortune")))));
	}

	/** Exchanges the gift: spends its points (and flowers when f_is_deduct is "1"), takes one from stock, records it. */
	Object exchangeGift(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject gift = state.find("gifts", "f_id", r.get("gid"));
		if (gift == null) {
			return StubServer.fail(1, "礼品不存在");
		}
		if (r.get("aName").length() == 0 || r.get("aPhone").length() == 0 || r.get("aAdd").length() == 0) {
			return StubServer.fail(1, "请填写收货人、电话和地址");
		}
		JSONObject user = state.users.get(session.uid);
		String refusal = refusal(user, gift);
		if (refusal != null) {
			return StubServer.fail(1, refusal);
		}
		long now = state.now();
		user.put("f_fortune", user.optInt("f_fortune") - gift.optInt("f_fortune"));
		if ("1".equals(gift.optString("f_is_deduct"))) {
			user.put("f_prestige", user.optInt("f_prestige") - gift.optInt("f_prestige"));
		}
		gift.put("f_storage", gift.optInt("f_storage") - 1);
		state.list("jifen").put(new JSONObject().put("f_user_id", session.uid).put("f_desc", "兑换礼品：" + gift.optString("f_name"))
				.put("f_amount", -gift.optInt("f_fortune")).put("f_timefield", now));
		state.list("giftrecords").put(new JSONObject().put("f_id", state.newId()).put("f_user_id", session.uid)
				.put("f_gift_id", gift.optInt("f_id")).put("f_flag", "1").put("f_timefield", now).put("f_uname", r.get("aName"))
				.put("f_phone", r.get("aPhone")).put("f_address", r.get("aAdd")).put("f_mark", r.get("aMark")));
		return session.into(StubServer.fail(0, "兑换申请已提交，请等待审核"));
	}

	Object giftRules(Request r) throws JSONException {
		return StubServer.ok().put("sHTML", FrameActions.html(r, state.seed.optString("giftrules")));
	}

	/** A record as the lists show it: the gift's name, picture, points and flowers, and the state (f_flag, flag_r). */
	private JSONObject recordRow(Request r, JSONObject record) throws JSONException {
		JSONObject gift = state.find("gifts", "f_id", record.optInt("f_gift_id"));
		JSONObject row = giftRow(r, gift == null ? new JSONObject() : gift);
		String flag = record.optString("f_flag");
		return row.put("f_id", String.valueOf(record.optInt("f_id"))).put("f_flag", flag)
				.put("flag_r", FLAGS[Integer.parseInt(flag)]).put("f_timefield", String.valueOf(record.optLong("f_timefield")))
				.put("f_uname", record.optString("f_uname")).put("f_phone", record.optString("f_phone"))
				.put("f_address", record.optString("f_address"));
	}

	Object giftRecords(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject record : state.rows("giftrecords")) {
			if (record.optInt("f_user_id") == session.uid) {
				rows.add(recordRow(r, record));
			}
		}
		newestFirst(rows);
		return session.into(paged(r, rows, "list", pageOf(r)));
	}

	/** One record (pid) of the session's user; the app sends no user id with this one. */
	Object giftRecord(Request r) throws JSONException {
		State.Session session = sessionBySid(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject record = state.find("giftrecords", "f_id", r.get("pid"));
		if (record == null || record.optInt("f_user_id") != session.uid) {
			return StubServer.fail(1, "兑换记录不存在");
		}
		return StubServer.ok().put("info", recordRow(r, record));
	}

	/** Confirms that a shipped gift (f_flag "4") arrived: the record becomes "兑换成功". */
	Object affirmReceipt(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject record = state.find("giftrecords", "f_id", r.get("pid"));
		if (record == null || record.optInt("f_user_id") != session.uid) {
			return StubServer.fail(1, "兑换记录不存在");
		}
		if (!"4".equals(record.optString("f_flag"))) {
			return StubServer.fail(2, "礼品尚未发货，不能确认收货");
		}
		record.put("f_flag", "6");
		return session.into(StubServer.fail(0, "确认收货成功"));
	}

	// ---- my activities

	/** The events the user joined: f_id is the sign-up, f_topic_id the event; f_status 1 asks for a report. */
	Object myActivities(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject sign : state.rows("eventsigns")) {
			JSONObject event = state.find("events", "f_id", sign.optInt("f_event_id"));
			if (sign.optInt("f_user_id") == session.uid && event != null) {
				rows.add(new JSONObject().put("f_id", String.valueOf(sign.optInt("f_id"))).put("f_title", event.optString("f_title"))
						.put("f_status", sign.optInt("f_status")).put("f_timefield", String.valueOf(sign.optLong("f_timefield")))
						.put("f_topic_id", event.optInt("f_id")));
			}
		}
		newestFirst(rows);
		return session.into(paged(r, rows, "list", pageOf(r)));
	}

	/** result 0 and the report address held for the sign-up (activityid) when it asks for one. */
	Object isSignActivity(Request r) throws JSONException {
		JSONObject sign = state.find("eventsigns", "f_id", r.get("activityid"));
		if (sign == null || sign.optInt("f_status") != 1) {
			return new JSONObject().put("result", 1).put("msg", "该活动不需要提交报道");
		}
		return new JSONObject().put("result", 0).put("info", new JSONObject().put("f_url", sign.optString("f_url", "null")));
	}

	Object setActivityUrl(Request r) throws JSONException {
		JSONObject sign = state.find("eventsigns", "f_id", r.get("activityid"));
		if (sign == null || sign.optInt("f_status") != 1) {
			return new JSONObject().put("result", 1).put("msg", "该活动不需要提交报道");
		}
		if (!r.get("sURL").matches("https?://\\S+")) {
			return new JSONObject().put("result", 1).put("msg", "请输入正确的报道地址");
		}
		sign.put("f_url", r.get("sURL"));
		return new JSONObject().put("result", 0).put("msg", "提交报道成功！");
	}
}
