package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the accounts: registration by phone (IsRegByPhone, PhoneSendSms, PhoneValidate,
 * register), login, third-party login and binding (LoginByOpen, OpenAutoLogin, BindAccount,
 * BindAccountByLogined, UnBindAccount, GetPlatformLimit), passwords (ResetPassword, CheckPwds,
 * EditPassword), the profile (GetUserInfoByUid, SetAvatar, EditBaby, EditContact), the daily
 * sign-in (signcheck, sign) and the terms and FAQ pages (terms, question).
 *
 * A user is a JSON row of State.users: f_user_id, f_loginname, password ("" for an account made
 * by a third-party login that has set none), phone, f_avatar, f_fortune (points), f_babybirth,
 * signs (dates signed in), sign_text, opens (openfrom 0 QQ / 1 Weibo / 2 WeChat to openid),
 * baby, contact, province, city.
 */
class AccountActions {

	private static final String[] LEVELS = { "新手上路", "初级妈妈", "中级妈妈", "高级妈妈", "资深妈妈", "金牌妈妈" };

	private final State state;

	private AccountActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		AccountActions a = new AccountActions(server.state);
		server.on("IsRegByPhone", a::isRegByPhone);
		server.on("PhoneSendSms", a::phoneSendSms);
		server.on("PhoneValidate", a::phoneValidate);
		server.on("register", a::register);
		server.on("login", a::login);
		server.on("LoginByOpen", a::loginByOpen);
		server.on("OpenAutoLogin", a::openAutoLogin);
		server.on("BindAccount", a::bindAccount);
		server.on("BindAccountByLogined", a::bindAccountByLogined);
		server.on("UnBindAccount", a::unBindAccount);
		server.on("GetPlatformLimit", a::platformLimit);
		server.on("ResetPassword", a::resetPassword);
		server.on("CheckPwds", a::checkPwds);
		server.on("EditPassword", a::editPassword);
		server.on("GetUserInfoByUid", a::userInfo);
		server.on("SetAvatar", a::setAvatar);
		server.on("EditBaby", a::editBaby);
		server.on("EditContact", a::editContact);
		server.on("signcheck", a::signcheck);
		server.on("sign", a::sign);
		server.on("terms", a::terms);
		server.on("question", a::question);
	}

	/** The answer to an action that takes a session when the request's session is not a valid one. */
	static JSONObject notLoggedIn() throws JSONException {
		return StubServer.fail(1, "登录已过期，请重新登录");
	}

	private static boolean isPhone(String phone) {
		return phone.matches("1\\d{10}");
	}

	/** error 0: the phone has an account; 1: it has none; 2: not a phone number. */
	Object isRegByPhone(Request r) throws JSONException {
		String phone = r.get("phone");
		if (!isPhone(phone)) {
			return StubServer.fail(2, "手机号码格式不正确");
		}
		return state.userByPhone(phone) != null ? StubServer.fail(0, "该手机号已注册")
				: StubServer.fail(1, "该手机号未注册");
	}

	/** Makes a new six-digit code for the phone (read by the tests through StubServer.lastSmsCode). */
	Object phoneSendSms(Request r) throws JSONException {
		String phone = r.get("phone");
		if (!isPhone(phone)) {
			return StubServer.fail(1, "手机号码格式不正确");
		}
		state.smsCodes.put(phone, String.format("%06d", state.random.nextInt(1000000)));
		return StubServer.fail(0, "验证码已发送");
	}

	/** Only the code last sent to that phone validates it (once), for register or ResetPassword. */
	Object phoneValidate(Request r) throws JSONException {
		String phone = r.get("phone");
		String code = state.smsCodes.get(phone);
		if (code == null || !code.equals(r.get("code"))) {
			return StubServer.fail(1, "验证码错误");
		}
		state.smsCodes.remove(phone);
		state.validatedPhones.add(phone);
		return StubServer.fail(0, "验证成功");
	}

	/**
	 * A new account: name free, password of 6 or more twice the same, a phone (when given)
	 * validated and not yet used, a third-party identity (when given) bound to it. Logs it in.
	 */
	Object register(Request r) throws JSONException {
		String name = r.get("regname");
		String password = r.fields.containsKey("regpwd") ? r.fields.get("regpwd") : "";
		String phone = r.get("phone");
		if (name.length() == 0) {
			return StubServer.fail(1, "请输入用户名");
		}
		if (state.userByName(name) != null) {
			return StubServer.fail(1, "该用户名已被注册");
		}
		if (password.length() < 6) {
			return StubServer.fail(1, "密码至少6位");
		}
		if (!password.equals(r.fields.get("rpwd"))) {
			return StubServer.fail(1, "两次输入的密码不一致");
		}
		if (phone.length() > 0) {
			if (state.userByPhone(phone) != null) {
				return StubServer.fail(1, "该手机号已注册");
			}
			if (!state.validatedPhones.remove(phone)) {
				return StubServer.fail(1, "手机号未验证");
			}
		}
		String openid = r.get("openid");
		if (openid.length() > 0 && !openid.equals("null") && userByOpen(r.get("openfrom"), openid) != null) {
			return StubServer.fail(1, "该第三方账号已绑定其他用户");
		}
		JSONObject user = newUser(r, name, password);
		user.put("phone", phone);
		if (openid.length() > 0 && !openid.equals("null")) {
			user.getJSONObject("opens").put(r.get("openfrom"), openid);
		}
		return state.login(user).into(StubServer.fail(0, "注册成功"));
	}

	private JSONObject newUser(Request r, String name, String password) throws JSONException {
		int uid = state.newId();
		String year = r.get("bzyear");
		String birth = year.matches("\\d{4}") && !year.equals("0000")
				? year + "-" + pad(r.get("bzmouth")) + "-" + pad(r.fields.containsKey("bzday") ? r.get("bzday") : "1")
				: "0000-00-00";
		JSONObject user = State.withDefaults(new JSONObject().put("f_user_id", uid).put("f_loginname", name)
				.put("password", password).put("f_babybirth", birth).put("province", r.get("province"))
				.put("city", r.get("city")).put("token", r.get("token")));
		String avatar = r.get("profileImage");
		if (avatar.startsWith("http")) {
			user.put("f_avatar", avatar);
		}
		state.users.put(uid, user);
		state.list("users").put(user);
		state.list("sysmsgs").put(new JSONObject().put("f_id", state.newId()).put("f_user_id", uid)
				.put("f_title", "欢迎加入").put("f_content", "欢迎来到孕育音乐，每日签到可以领取积分哦！")
				.put("f_timefield", state.now()).put("f_read", 0));
		return user;
	}

	private static String pad(String number) {
		return number.length() == 1 ? "0" + number : number.length() == 0 ? "01" : number;
	}

	/** Logs in by account name (or phone) and password. */
	Object login(Request r) throws JSONException {
		String name = r.get("useremail");
		JSONObject user = state.userByName(name);
		if (user == null) {
			user = state.userByPhone(name);
		}
		String password = r.fields.containsKey("userpwd") ? r.fields.get("userpwd") : "";
		if (user == null || user.optString("password").length() == 0 || !user.optString("password").equals(password)) {
			return StubServer.fail(1, "用户名或密码错误");
		}
		return state.login(user).into(StubServer.fail(0, "登录成功"));
	}

	private JSONObject userByOpen(String openfrom, String openid) {
		for (JSONObject user : state.users.values()) {
			JSONObject opens = user.optJSONObject("opens");
			if (opens != null && openid.length() > 0 && openid.equals(opens.optString(openfrom))) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Logs in the account bound to the third-party identity. An identity met for the first time is
	 * refused (error 1: the app offers to bind or register); asked again, it gets a new account
	 * under its nickname, or error 2 when that name is taken (the app then asks for another).
	 */
	Object loginByOpen(Request r) throws JSONException {
		String openfrom = r.get("openfrom");
		String openid = r.get("openid");
		if (openid.length() == 0 || openid.equals("null")) {
			return StubServer.fail(3, "无法登录");
		}
		JSONObject user = userByOpen(openfrom, openid);
		if (user != null) {
			return state.login(user).into(StubServer.fail(0, "登录成功"));
		}
		JSONArray offered = state.list("openoffered");
		String key = openfrom + ":" + openid;
		for (int i = 0; i < offered.length(); i++) {
			if (offered.getString(i).equals(key)) {
				return openAutoLogin(r);
			}
		}
		offered.put(key);
		return StubServer.fail(1, "该账号尚未绑定");
	}

	/** A new account for the third-party identity under the name asked (error 2 when it is taken). */
	Object openAutoLogin(Request r) throws JSONException {
		String openfrom = r.get("openfrom");
		String openid = r.get("openid");
		String name = r.get("regname");
		if (openid.length() == 0 || openid.equals("null") || name.length() == 0 || name.equals("null")) {
			return StubServer.fail(1, "无法登录");
		}
		JSONObject user = userByOpen(openfrom, openid);
		if (user == null) {
			if (state.userByName(name) != null) {
				return StubServer.fail(2, "该昵称已存在，请换一个");
			}
			user = newUser(r, name, "");
			user.getJSONObject("opens").put(openfrom, openid);
		}
		return state.login(user).into(StubServer.fail(0, "登录成功"));
	}

	/** Binds the third-party identity to the account of the name and password given, and logs it in. */
	Object bindAccount(Request r) throws JSONException {
		JSONObject user = state.userByName(r.get("useremail"));
		String password = r.fields.containsKey("userpwd") ? r.fields.get("userpwd") : "";
		if (user == null || user.optString("password").length() == 0 || !user.optString("password").equals(password)) {
			return StubServer.fail(1, "用户名或密码错误");
		}
		String openid = r.get("openid");
		if (openid.length() == 0 || openid.equals("null")) {
			return StubServer.fail(1, "第三方账号信息不完整");
		}
		JSONObject bound = userByOpen(r.get("openfrom"), openid);
		if (bound != null && bound != user) {
			return StubServer.fail(1, "该第三方账号已绑定其他用户");
		}
		user.getJSONObject("opens").put(r.get("openfrom"), openid);
		return state.login(user).into(StubServer.fail(0, "绑定成功"));
	}

	/** Binds a third-party identity to the logged-in account. */
	Object bindAccountByLogined(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return notLoggedIn();
		}
		String openid = r.get("openid");
		if (openid.length() == 0 || openid.equals("null")) {
			return StubServer.fail(1, "第三方账号信息不完整");
		}
		JSONObject user = state.users.get(session.uid);
		JSONObject bound = userByOpen(r.get("openfrom"), openid);
		if (bound != null && bound != user) {
			return StubServer.fail(1, "该第三方账号已绑定其他用户");
		}
		user.getJSONObject("opens").put(r.get("openfrom"), openid);
		return session.into(StubServer.fail(0, "绑定成功"));
	}

	/** Unbinds a platform from the account (uid); an account without a password must set one first (error 1). */
	Object unBindAccount(Request r) throws JSONException {
		JSONObject user = state.users.get(r.getInt("uid", -1));
		if (user == null) {
			return StubServer.fail(2, "用户不存在");
		}
		if (user.optString("password").length() == 0) {
			return StubServer.fail(1, "您的账号为第三方绑定账户，需要设置密码后解绑！");
		}
		user.getJSONObject("opens").remove(r.get("openfrom"));
		return StubServer.fail(0, "解绑成功");
	}

	/** Whether the account (userid) has a password and which platforms are bound (1 = yes). */
	Object platformLimit(Request r) throws JSONException {
		JSONObject user = state.users.get(r.getInt("userid", -1));
		if (user == null) {
			return StubServer.fail(2, "用户不存在");
		}
		JSONObject opens = user.getJSONObject("opens");
		return StubServer.ok().put("info", new JSONObject()
				.put("have_passwd", user.optString("password").length() > 0 ? 1 : 0)
				.put("qq", opens.has("0") ? 1 : 0).put("wb", opens.has("1") ? 1 : 0).put("wx", opens.has("2") ? 1 : 0));
	}

	/** A new password for the account of a phone just validated by PhoneValidate. */
	Object resetPassword(Request r) throws JSONException {
		String phone = r.get("phone");
		JSONObject user = state.userByPhone(phone);
		if (user == null) {
			return StubServer.fail(1, "该手机号未注册");
		}
		if (!state.validatedPhones.contains(phone)) {
			return StubServer.fail(1, "请先验证手机号");
		}
		String problem = newPasswordProblem(r);
		if (problem != null) {
			return StubServer.fail(1, problem);
		}
		state.validatedPhones.remove(phone);
		user.put("password", r.fields.get("inputpwd"));
		return StubServer.fail(0, "密码重置成功");
	}

	/** inputpwd: 6 or more, repeated in rinputpwd (or surepwd); null when it is fine. */
	private static String newPasswordProblem(Request r) {
		String password = r.fields.containsKey("inputpwd") ? r.fields.get("inputpwd") : "";
		String repeat = r.fields.containsKey("rinputpwd") ? r.fields.get("rinputpwd") : r.fields.get("surepwd");
		if (password.length() < 6) {
			return "密码至少6位";
		}
		return password.equals(repeat) ? null : "两次输入的密码不一致";
	}

	/** setpasswd 1 when the logged-in account has no password yet (no old one to ask for). */
	Object checkPwds(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return notLoggedIn();
		}
		JSONObject user = state.users.get(session.uid);
		return session.into(StubServer.ok().put("setpasswd", user.optString("password").length() == 0 ? 1 : 0));
	}

	/** Changes the logged-in account's password; the old one must match when the account has one. */
	Object editPassword(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return notLoggedIn();
		}
		JSONObject user = state.users.get(session.uid);
		String old = user.optString("password");
		if (old.length() > 0 && !old.equals(r.fields.get("oldpwd"))) {
			return StubServer.fail(1, "原密码错误");
		}
		String problem = newPasswordProblem(r);
		if (problem != null) {
			return StubServer.fail(1, problem);
		}
		user.put("password", r.fields.get("inputpwd"));
		return session.into(StubServer.fail(0, "密码修改成功"));
	}

	private String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private boolean signedToday(JSONObject user) throws JSONException {
		JSONArray signs = user.getJSONArray("signs");
		return signs.length() > 0 && signs.getString(signs.length() - 1).equals(today());
	}

	/** The logged-in user's profile, baby, contact, sign-in state and unread counts. */
	Object userInfo(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return notLoggedIn();
		}
		JSONObject user = state.users.get(session.uid);
		int fortune = user.optInt("f_fortune");
		int level = Math.min(fortune / 100, LEVELS.length - 1);
		JSONObject userinfo = new JSONObject().put("f_user_id", String.valueOf(session.uid))
				.put("f_loginname", user.optString("f_loginname")).put("f_level", LEVELS[level])
				.put("f_level_num", String.valueOf(level + 1)).put("f_babybirth", user.optString("f_babybirth"))
				.put("f_avatar", state.out(r, user.optString("f_avatar"))).put("f_fortune", String.valueOf(fortune));
		boolean signed = signedToday(user);
		JSONObject sign = new JSONObject()
				.put("text", signed ? "今日已签到：" + user.optString("sign_text") : "每日签到领积分")
				.put("isview", signed ? 0 : 1);
		JSONObject msg = new JSONObject().put("system", state.unreadSystem(session.uid)).put("message",
				state.unreadText(session.uid));
		return session.into(StubServer.ok().put("userinfo", userinfo).put("baby", user.optJSONObject("baby"))
				.put("contact", user.optJSONObject("contact"))
				.put("userconfig", new JSONObject().put("province", user.optString("province")).put("city",
						user.optString("city")))
				.put("sign", sign).put("msg", msg));
	}

	/** Keeps the uploaded picture (Filedata) as the user's avatar, served under /files/avatar/. */
	Object setAvatar(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return notLoggedIn();
		}
		byte[] picture = r.files.get("Filedata");
		if (picture == null || picture.length == 0) {
			return StubServer.fail(1, "请选择头像图片");
		}
		boolean png = picture.length > 4 && picture[1] == 'P' && picture[2] == 'N' && picture[3] == 'G';
		String path = "/files/avatar/" + session.uid + "_" + state.newId() + (png ? ".png" : ".jpg");
		state.uploads.put(path, picture);
		state.users.get(session.uid).put("f_avatar", path);
		return session.into(StubServer.fail(0, "头像上传成功"));
	}

	/** The baby's name, sex (B/G), birthday (year, mouth, day) and note; the birthday is also the user's. */
	Object editBaby(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return notLoggedIn();
		}
		String birth = r.get("year") + "-" + pad(r.get("mouth")) + "-" + pad(r.get("day"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		try {
			format.parse(birth);
		} catch (java.text.ParseException e) {
			return StubServer.fail(1, "日期不正确");
		}
		if (!r.get("year").matches("\\d{4}")) {
			return StubServer.fail(1, "日期不正确");
		}
		String sex = "G".equals(r.get("sex")) ? "G" : "B";
		JSONObject user = state.users.get(session.uid);
		user.put("f_babybirth", birth);
		user.put("baby", new JSONObject().put("f_babybirth", birth).put("f_baby",
				new JSONObject().put("name", r.get("name")).put("sex", sex).put("note", r.get("note"))));
		return session.into(StubServer.fail(0, "保存成功"));
	}

	/** The contact name, address, phone and QQ of the logged-in user (all required). */
	Object editContact(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return notLoggedIn();
		}
		for (String field : new String[] { "name", "address", "phone", "qq" }) {
			if (r.get(field).length() == 0) {
				return StubServer.fail(1, "请填写完整的联系信息");
			}
		}
		state.users.get(session.uid).put("contact", new JSONObject().put("f_name", r.get("name"))
				.put("f_address", r.get("address")).put("f_phone", r.get("phone")).put("f_qq", r.get("qq")));
		return session.into(StubServer.fail(0, "保存成功"));
	}

	/** error 0 and the number of sign-ins so far while the user may still sign in today; 1 once signed. */
	Object signcheck(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return notLoggedIn();
		}
		JSONObject user = state.users.get(session.uid);
		JSONObject answer = signedToday(user) ? StubServer.fail(1, "今天已经签到过了") : StubServer.ok();
		return session.into(answer.put("sign",
				new JSONObject().put("f_length", String.valueOf(user.getJSONArray("signs").length()))));
	}

	/** Signs in for today with a text: 5 points, once a day. */
	Object sign(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return notLoggedIn();
		}
		JSONObject user = state.users.get(session.uid);
		if (signedToday(user)) {
			return StubServer.fail(1, "今天已经签到过了");
		}
		if (r.get("sign").length() == 0) {
			return StubServer.fail(1, "请输入签到内容");
		}
		user.getJSONArray("signs").put(today());
		user.put("sign_text", r.get("sign")).put("f_fortune", user.optInt("f_fortune") + 5);
		return session.into(StubServer.fail(0, "签到成功，积分+5"));
	}

	Object terms(Request r) throws JSONException {
		return StubServer.ok().put("sHTML", FrameActions.html(r, state.seed.getJSONObject("html").optString("terms")));
	}

	Object question(Request r) throws JSONException {
		return StubServer.ok().put("sHTML", FrameActions.html(r, state.seed.getJSONObject("html").optString("question")));
	}
}
