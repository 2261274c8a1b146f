package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the gift box, events and shop: the box's detail and lottery pages (iBoxConfigDetail,
 * iBoxConfigLottery), one's own application (iBoxGetDetailByUid) and applying or changing it
 * (iBoxApply); the events list and one event (GetHDinfo, GetActivitys, GetHDinfoById), an event's
 * sign-up form (GetActivityById) and signing up, with an SMS code when the event asks for one
 * (sendsmsmore, validatemore: the sign-up is kept in "eventsigns"); the shop's home and category
 * lists (getHomeList, getCateList).
 *
 * Sections: iboxapplies (one row a user), eventforms (what each event's form asks), shopcommend,
 * shopcates, shopgoods (with cate_id); ibox.detail and ibox.lottery are the box's HTML pages.
 */
class IboxActions {

	private static final int PAGE = 10;

	private final State state;

	private IboxActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		IboxActions a = new IboxActions(server.state);
		server.on("iBoxConfigDetail", a::iboxDetail);
		server.on("iBoxConfigLottery", a::iboxLottery);
		server.on("iBoxGetDetailByUid", a::myApply);
		server.on("iBoxApply", a::apply);
		server.on("GetHDinfo", a::events);
		server.on("GetActivitys", a::eventPage);
		server.on("GetHDinfoById", a::event);
		server.on("GetActivityById", a::eventForm);
		server.on("sendsmsmore", a::signUp);
		server.on("validatemore", a::signUp);
		server.on("getHomeList", a::shopHome);
		server.on("getCateList", a::shopCategory);
	}

	Object iboxDetail(Request r) throws JSONException {
		return StubServer.ok().put("info", new JSONObject().put("sHTML",
				FrameActions.html(r, state.seed.getJSONObject("ibox").optString("detail"))));
	}

	/** How to get more chances, with the user's own count when userid names an applicant. */
	Object iboxLottery(Request r) throws JSONException {
		JSONObject apply = state.find("iboxapplies", "f_user_id", r.get("userid"));
		String html = state.seed.getJSONObject("ibox").optString("lottery")
				+ (apply == null ? "" : "<p>您当前有" + apply.optInt("f_chance", 1) + "次抽选机会</p>");
		return StubServer.ok().put("info", new JSONObject().put("sHTML", FrameActions.html(r, html)));
	}

	/** The session user's application (info), or no info when there is none. */
	Object myApply(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject apply = state.find("iboxapplies", "f_user_id", session.uid);
		JSONObject answer = StubServer.ok();
		if (apply != null) {
			answer.put("info", state.out(r, apply));
		}
		return answer;
	}

	/** Applies (or changes the application): name, phone, province, city, address, yuchanqi, imgtype, picture pic. */
	Object apply(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		if (r.get("name").length() == 0 || !r.get("phone").matches("1\\d{10}") || r.get("province").length() == 0
				|| r.get("address").length() == 0) {
			return StubServer.fail(1, "请填写完整的申请信息");
		}
		JSONObject apply = state.find("iboxapplies", "f_user_id", session.uid);
		if (apply == null) {
			if (!r.files.containsKey("pic")) {
				return StubServer.fail(1, "请上传照片");
			}
			apply = new JSONObject().put("f_user_id", session.uid).put("f_status", "审核中").put("f_chance", 1);
			state.list("iboxapplies").put(apply);
			JSONObject user = state.users.get(session.uid);
			state.seed.getJSONObject("ibox").getJSONArray("applicants").put(new JSONObject()
					.put("username", user == null ? r.get("name") : user.optString("f_loginname")).put("text", "申请了孕育礼盒"));
		}
		apply.put("f_name", r.get("name")).put("f_phone", r.get("phone")).put("f_province", r.get("province"))
				.put("f_city", r.get("city")).put("f_address", r.get("address")).put("f_yuchanqi", r.get("yuchanqi"))
				.put("f_imgtype", r.get("imgtype"));
		if (r.files.containsKey("pic")) {
			String path = "/files/ibox/" + session.uid + "-" + state.newId() + ".jpg";
			state.uploads.put(path, r.files.get("pic"));
			apply.put("picurl", path);
		}
		return StubServer.fail(0, "提交成功");
	}

	private JSONObject eventRow(Request r, JSONObject event) throws JSONException {
		boolean ended = event.optLong("f_endtime") < state.now();
		return new JSONObject().put("f_id", event.optString("f_id")).put("f_title", event.optString("f_title"))
				.put("f_type", "1").put("f_from", "F").put("f_picurl", state.out(r, event.optString("f_picurl")))
				.put("f_address", "已报名" + event.optInt("f_success") + "人，限" + event.optInt("f_show_num") + "人")
				.put("f_time", ended ? "已结束" : "进行中");
	}

	/** The events list with its banner (flash: the events with a picture). */
	Object events(Request r) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray flash = new JSONArray();
		for (JSONObject event : state.rows("events")) {
			list.put(eventRow(r, event));
			flash.put(new JSONObject().put("f_id", event.optString("f_id")).put("f_title", event.optString("f_title"))
					.put("f_picurl", state.out(r, event.optString("f_picurl"))));
		}
		return StubServer.ok().put("list", list).put("flash", flash);
	}

	/** The events a page (p) at a time, total the page count. */
	Object eventPage(Request r) throws JSONException {
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject event : state.rows("events")) {
			rows.add(eventRow(r, event));
		}
		return StubServer.ok().put("total", State.pages(rows.size(), PAGE))
				.put("list", new JSONArray(State.page(rows, r.getInt("p", 0), PAGE)));
	}

	/** One event: its HTML, and whether its form asks for an address. */
	Object event(Request r) throws JSONException {
		JSONObject event = state.find("events", "f_id", r.get("id"));
		if (event == null) {
			return StubServer.fail(1, "活动不存在");
		}
		JSONObject form = state.find("eventforms", "f_id", r.get("id"));
		return StubServer.ok().put("info", eventRow(r, event).put("f_content", event.optString("f_content"))
				.put("f_isaddress", form == null ? "0" : form.optString("f_is_address")));
	}

	/** An event's sign-up form: what it asks (param), whether it has ended, and the user's last sign-up (history). */
	Object eventForm(Request r) throws JSONException {
		JSONObject event = state.find("events", "f_id", r.get("activityid"));
		if (event == null) {
			return StubServer.fail(1, "活动不存在");
		}
		JSONObject form = state.find("eventforms", "f_id", r.get("activityid"));
		JSONObject answer = StubServer.ok()
				.put("param", new JSONObject().put("sex", form == null ? 0 : form.optInt("sex")).put("ampm", form == null ? 0 : form.optInt("ampm")))
				.put("info", new JSONObject().put("f_title", event.optString("f_title"))
						.put("f_is_end", event.optLong("f_endtime") < state.now() ? 1 : 0)
						.put("f_is_login", form == null ? 0 : form.optInt("f_is_login"))
						.put("f_is_address", form == null ? 0 : form.optInt("f_is_address")));
		JSONObject last = null;
		for (JSONObject sign : state.rows("eventsigns")) {
			if (r.get("userid").length() > 0 && sign.optString("f_user_id").equals(r.get("userid"))) {
				last = sign;
			}
		}
		if (last != null) {
			answer.put("history", new JSONObject().put("phone", last.optString("phone")).put("name", last.optString("name"))
					.put("date", last.optString("date")).put("address", last.optString("address"))
					.put("sex", last.optString("sex")).put("ampm", last.optString("ampm")));
		}
		return answer;
	}

	/**
	 * Signs up for an event (topicid): name, phone, expected date, address, paramsex, paramampm.
	 * An event whose form asks for it first sends an SMS code (validate 1); validatemore brings the
	 * code (checknum). successid 1 signed up with the phone confirmed, 2 already signed up, 3 signed up.
	 */
	Object signUp(Request r) throws JSONException {
		JSONObject event = state.find("events", "f_id", r.get("topicid"));
		if (event == null) {
			return StubServer.fail(1, "活动不存在");
		}
		if (event.optLong("f_endtime") < state.now()) {
			return StubServer.fail(1, "活动已结束");
		}
		String phone = r.get("phone");
		if (!phone.matches("1\\d{10}") || r.get("name").length() == 0) {
			return StubServer.fail(1, "请填写姓名和正确的手机号码");
		}
		for (JSONObject sign : state.rows("eventsigns")) {
			if (sign.optInt("f_event_id") == event.optInt("f_id") && sign.optString("phone").equals(phone)) {
				return StubServer.ok().put("successid", 2);
			}
		}
		JSONObject form = state.find("eventforms", "f_id", r.get("topicid"));
		boolean confirmed = false;
		if (form != null && form.optInt("validate") == 1 && !state.validatedPhones.contains(phone)) {
			if ("sendsmsmore".equals(r.action)) {
				state.smsCodes.put(phone, String.valueOf(100000 + state.random.nextInt(900000)));
				return StubServer.ok().put("validate", 1).put("msg", "验证码已发送");
			}
			if (!r.get("checknum").equals(state.smsCodes.get(phone))) {
				return StubServer.fail(1, "验证码不正确");
			}
			state.validatedPhones.add(phone);
			confirmed = true;
		}
		state.list("eventsigns").put(new JSONObject().put("f_id", state.newId()).put("f_event_id", event.optInt("f_id"))
				.put("f_user_id", r.getInt("userid", 0)).put("f_status", 0).put("f_timefield", state.now())
				.put("phone", phone).put("name", r.get("name")).put("date", r.get("paramdate"))
				.put("address", r.get("address")).put("sex", r.get("paramsex")).put("ampm", r.get("paramampm")));
		event.put("f_success", event.optInt("f_success") + 1);
		return StubServer.ok().put("successid", confirmed ? 1 : 3);
	}

	/** The shop's home: banner (commend, first page only), categories (cate) and goods a page at a time. */
	Object shopHome(Request r) throws JSONException {
		int page = r.getInt("page", 0);
		JSONObject info = new JSONObject().put("goods_info", new JSONArray(State.page(state.rows("shopgoods"), page, PAGE)))
				.put("cate", state.out(r, state.list("shopcates")));
		if (page == 0) {
			info.put("commend", state.out(r, state.list("shopcommend")));
		}
		return StubServer.ok().put("info", state.out(r, info));
	}

	/** One category's goods (cate_id) a page at a time. */
	Object shopCategory(Request r) throws JSONException {
		List<JSONObject> goods = new ArrayList<JSONObject>();
		for (JSONObject item : state.rows("shopgoods")) {
			if (item.optString("cate_id").equals(r.get("cate_id"))) {
				goods.add(item);
			}
		}
		if (state.find("shopcates", "id", r.get("cate_id")) == null) {
			return StubServer.fail(1, "分类不存在");
		}
		return StubServer.ok().put("goods_info", state.out(r, new JSONArray(State.page(goods, r.getInt("page", 0), PAGE))));
	}
}
