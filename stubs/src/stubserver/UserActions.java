package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the user's own things beside AccountActions: the nickname (EditUserInfo) and
 * deleting one of the user's topics, replies (DeleteTopic, from "topic" or "review") or drafts
 * (DeleteDraft, section "drafts").
 */
class UserActions {

	private final State state;

	private UserActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		UserActions a = new UserActions(server.state);
		server.on("EditUserInfo", a::editUserInfo);
	}

	/** A new nickname (also the login name), free and not empty. */
	Object editUserInfo(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		String name = r.get("nickname").trim();
		JSONObject user = state.users.get(session.uid);
		JSONObject other = state.userByName(name);
		if (name.length() == 0) {
			return StubServer.fail(1, "昵称不能为空");
		}
		if (other != null && other != user) {
			return StubServer.fail(1, "该昵称已存在，请换一个");
		}
		user.put("f_loginname", name);
		return session.into(StubServer.fail(0, "保存成功"));
	}

	/** Removes the row of the section whose f_id is the request's id, if the user wrote it. */
	private Object delete(Request r, String section, String done) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONArray rows = state.list(section);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.optString("f_id").equals(r.get("id"))) {
				if (row.optInt("f_user_id") != session.uid) {
					return StubServer.fail(1, "只能删除自己的内容");
				}
				rows.remove(i);
				if (section.equals("replies")) {
					JSONObject topic = state.find("topics", "f_id", row.opt("f_topic_id"));
					if (topic != null) {
						topic.put("f_reviews", Math.max(0, topic.optInt("f_reviews") - 1));
					}
				}
				return session.into(StubServer.fail(0, done));
			}
		}
		return StubServer.fail(1, "内容不存在或已删除");
	}

	Object deleteTopic(Request r) throws JSONException {
		return delete(r, "review".equals(r.get("from")) ? "replies" : "topics", "删除成功");
	}

	Object deleteDraft(Request r) throws JSONException {
		return delete(r, "drafts", "删除成功");
	}
}
