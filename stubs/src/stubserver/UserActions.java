package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the user's own things beside AccountActions: the nickname (EditUserInfo).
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
}
