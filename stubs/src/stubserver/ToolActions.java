package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the tools: the tools tab's banner (GetToolsFlash), the calculators (GetToolsInfo by
 * code, GetTableResult), foods (GetFoodCate, GetFoodByWord, GetFoodList, GetFoodByID), dreams
 * (DreamCategory, DreamSearch, DreamGet), folk predictions (GetMinjian), fetal-movement sessions
 * (QuickSave, QuickGet, QuickDelete), contractions (ContractionsSave, ContractionsGet,
 * ContractionsDelete), B-scan values (BtypeList, BtypeById, BtypeSave) and the shopping
 * categories (TbCategory, TbListByCateId).
 */
class ToolActions {

	private static final int FOOD_PAGE = 9;
	private static final int DREAM_PAGE = 10;
	private static final int RECORD_PAGE = 10;
	private static final int GOODS_PAGE = 10;

	private final State state;

	private ToolActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		ToolActions a = new ToolActions(server.state);
		server.on("GetToolsFlash", a::toolsFlash);
		server.on("GetToolsInfo", a::toolsInfo);
		server.on("GetTableResult", a::tableResult);
		server.on("GetFoodCate", a::foodCate);
		server.on("GetFoodByWord", a::foodByWord);
		server.on("GetFoodList", a::foodList);
		server.on("GetFoodByID", a::foodById);
		server.on("DreamCategory", a::dreamCategory);
		server.on("DreamSearch", a::dreamSearch);
		server.on("DreamGet", a::dreamGet);
		server.on("GetMinjian", a::minjian);
		server.on("QuickSave", a::quickSave);
		server.on("QuickGet", a::quickGet);
		server.on("QuickDelete", a::quickDelete);
		server.on("ContractionsSave", a::contractionsSave);
		server.on("ContractionsGet", a::contractionsGet);
		server.on("ContractionsDelete", a::contractionsDelete);
		server.on("BtypeList", a::btypeList);
		server.on("BtypeById", a::btypeById);
		server.on("BtypeSave", a::btypeSave);
		server.on("TbCategory", a::tbCategory);
		server.on("TbListByCateId", a::tbList);
	}

	/** The tools tab's banner and whether the shopping tool shows (taobao), from seed "toolflash". */
	Object toolsFlash(Request r) throws JSONException {
		JSONObject flash = state.seed.getJSONObject("toolflash");
		return StubServer.ok().put("taobao", flash.optInt("taobao")).put("flash", state.out(r, flash.getJSONArray("flash")));
	}

	/**
	 * The calculators, by code: xuexing (the baby's blood types from xx1 and xx2), babyweight (grams
	 * by Hadlock from BPD, AC and FL in cm, answered in jin), expect (due date and week from the
	 * last period's date and the cycle "4周"), fenmian (due date, delivery window and today's week
	 * from the date and the cycle in days) and gai / tie / xin / danbaizhi (the foods of seed
	 * "nutrients", a bare array).
	 */
	Object toolsInfo(Request r) throws JSONException {
		String code = r.get("code");
		if ("xuexing".equals(code)) {
			return bloodTypes(r.get("xx1"), r.get("xx2"));
		}
		if ("babyweight".equals(code)) {
			try {
				double bpd = Double.parseDouble(r.get("BPD"));
				double ac = Double.parseDouble(r.get("AC"));
				double fl = Double.parseDouble(r.get("FL"));
				double grams = Math.pow(10, 1.335 - 0.0034 * ac * fl + 0.0316 * bpd + 0.0457 * ac + 0.1623 * fl);
				return StubServer.ok().put("value", String.format(Locale.US, "%.2f", grams / 500));
			} catch (NumberFormatException e) {
				return StubServer.fail(1, "请填写正确的数值");
			}
		}
		if ("expect".equals(code) || "fenmian".equals(code)) {
			Date last = parseDate(r.get("date"));
			String cycle = r.get("mweek");
			int cycleDays;
			try {
				// the cycle label comes without a charset, so only its leading digits ("4周" as "4?") are read
				cycleDays = "expect".equals(code) ? Integer.parseInt(cycle.replaceAll("^(\\d+).*", "$1")) * 7 : Integer.parseInt(cycle.trim());
			} catch (NumberFormatException e) {
				return StubServer.fail(1, "月经周期请填写数字");
			}
			if (last == null || cycleDays < 20 || cycleDays > 45) {
				return StubServer.fail(1, last == null ? "日期不正确" : "月经周期请填写20-45天");
			}
			Calendar start = Calendar.getInstance();
			start.setTime(last);
			start.add(Calendar.DAY_OF_MONTH, cycleDays - 28);
			long days = (System.currentTimeMillis() - start.getTimeInMillis()) / 86400000L;
			String due = shift(start, 280);
			if ("expect".equals(code)) {
				return StubServer.ok().put("yuchan", due).put("chaweek", String.valueOf(Math.max(0, days / 7)));
			}
			return StubServer.ok().put("overtime", due).put("born", shift(start, 259) + " 至 " + shift(start, 294))
					.put("wd", days < 0 ? "尚未怀孕" : "孕" + days / 7 + "周" + days % 7 + "天");
		}
		JSONArray foods = state.seed.getJSONObject("nutrients").optJSONArray(code);
		return foods == null ? StubServer.fail(1, "类型不正确") : state.out(r, foods);
	}

	/** The ABO types a child of two parents can have: each parent gives one of its alleles. */
	static JSONObject bloodTypes(String mother, String father) throws JSONException {
		String[] m = alleles(mother);
		String[] f = alleles(father);
		if (m == null || f == null) {
			return StubServer.fail(1, "请选择父母的血型");
		}
		Set<String> types = new TreeSet<String>();
		for (String a : m) {
			for (String b : f) {
				String pair = a + b;
				types.add(pair.contains("A") && pair.contains("B") ? "AB" : pair.contains("A") ? "A" : pair.contains("B") ? "B" : "O");
			}
		}
		StringBuilder msg = new StringBuilder();
		for (String type : types) {
			msg.append(msg.length() == 0 ? "" : "、").append(type);
		}
		return StubServer.ok().put("msg", "宝宝可能的血型：" + msg + "型");
	}

	private static String[] alleles(String type) {
		return "A".equals(type) ? new String[] { "A", "O" } : "B".equals(type) ? new String[] { "B", "O" }
				: "AB".equals(type) ? new String[] { "A", "B" } : "O".equals(type) ? new String[] { "O" } : null;
	}

	private static Date parseDate(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
		format.setLenient(false);
		try {
			return format.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private static String shift(Calendar start, int days) {
		Calendar day = (Calendar) start.clone();
		day.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(day.getTime());
	}

	/**
	 * The sex from the mother's age (18-45) and the conception month (1-12) by the folk rule:
	 * 49 + month - age + 19, odd for a boy, even for a girl.
	 */
	Object tableResult(Request r) throws JSONException {
		int age = r.getInt("age", 0);
		int month = r.getInt("month", 0);
		if (age < 18 || age > 45 || month < 1 || month > 12) {
			return StubServer.fail(1, "年龄或月份不正确");
		}
		return StubServer.ok().put("msg", (49 + month - age + 19) % 2 != 0 ? "男" : "女");
	}

	Object foodCate(Request r) throws JSONException {
		return StubServer.ok().put("list", state.out(r, state.list("foodcats")));
	}

	/** Foods whose name or alias holds the word: page 0 as info, later pages as list; total pages. */
	Object foodByWord(Request r) throws JSONException {
		String word = r.get("word").trim();
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject food : state.rows("foods")) {
			if (word.length() > 0 && (food.optString("f_name").contains(word) || food.optString("f_alias").contains(word))) {
				found.add(food);
			}
		}
		int page = r.getInt("p", 0);
		return StubServer.ok().put(page == 0 ? "info" : "list", foodRows(r, State.page(found, page, FOOD_PAGE)))
				.put("total", State.pages(found.size(), FOOD_PAGE));
	}

	/** The foods of category catid, a page of them, and the number of pages. */
	Object foodList(Request r) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject food : state.rows("foods")) {
			if (food.optString("f_cat_id").equals(r.get("catid"))) {
				found.add(food);
			}
		}
		return StubServer.ok().put("list", foodRows(r, State.page(found, r.getInt("p", 0), FOOD_PAGE)))
				.put("total", State.pages(found.size(), FOOD_PAGE));
	}

	private JSONArray foodRows(Request r, List<Object> foods) throws JSONException {
		JSONArray rows = new JSONArray();
		for (Object o : foods) {
			JSONObject food = (JSONObject) o;
			rows.put(new JSONObject().put("f_id", food.optInt("f_id")).put("f_name", food.optString("f_name"))
					.put("f_picurl", state.out(r, food.optString("f_picurl"))));
		}
		return rows;
	}

	Object foodById(Request r) throws JSONException {
		JSONObject food = state.find("foods", "f_id", r.get("id"));
		if (food == null) {
			return StubServer.fail(1, "食物不存在");
		}
		JSONObject result = (JSONObject) state.out(r, food);
		for (String field : new String[] { "f_sexflavor", "f_forg" }) {
			result.put(field, food.optString(field));
		}
		return StubServer.ok().put("result", result);
	}

	/** The dream categories, each with the names and ids of its dreams. */
	Object dreamCategory(Request r) throws JSONException {
		JSONArray info = new JSONArray();
		for (JSONObject cat : state.rows("dreamcats")) {
			JSONArray items = new JSONArray();
			for (JSONObject dream : state.rows("dreams")) {
				if (dream.optInt("f_cat_id") == cat.optInt("f_id")) {
					items.put(new JSONObject().put("f_name", dream.optString("f_name")).put("f_id", dream.optInt("f_id")));
				}
			}
			info.put(new JSONObject().put("f_description", cat.optString("f_description")).put("items", items));
		}
		return StubServer.ok().put("info", info);
	}

	/** Dreams whose name or subtitle holds the word, a page of them (page from 0) and the page count. */
	Object dreamSearch(Request r) throws JSONException {
		String word = r.get("word").trim();
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject dream : state.rows("dreams")) {
			if (word.length() > 0 && (dream.optString("f_name").contains(word) || dream.optString("f_subtitle").contains(word))) {
				found.add(dream);
			}
		}
		if (found.isEmpty()) {
			return StubServer.fail(1, "没有找到相关的梦");
		}
		JSONArray info = new JSONArray();
		for (Object o : State.page(found, r.getInt("page", 0), DREAM_PAGE)) {
			JSONObject dream = (JSONObject) o;
			info.put(new JSONObject().put("f_name", dream.optString("f_name")).put("f_subtitle", dream.optString("f_subtitle"))
					.put("f_id", dream.optInt("f_id")));
		}
		return StubServer.ok().put("info", info).put("total", State.pages(found.size(), DREAM_PAGE));
	}

	Object dreamGet(Request r) throws JSONException {
		JSONObject dream = state.find("dreams", "f_id", r.get("id"));
		return dream == null ? StubServer.fail(1, "没有找到这个梦") : StubServer.ok().put("info", state.out(r, dream));
	}

	Object minjian(Request r) throws JSONException {
		return StubServer.ok().put("list", state.out(r, state.list("minjian")));
	}

	/** Whose records a request reads and writes: the user id, or the device token when not logged in. */
	private static String owner(Request r) {
		String uid = r.get("userid");
		return uid.length() == 0 || "0".equals(uid) ? "token:" + r.get("token") : uid;
	}

	private JSONObject saveRecord(String section, Request r) throws JSONException {
		JSONObject row = new JSONObject().put("f_id", state.newId()).put("owner", owner(r))
				.put("f_date", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date())).put("f_time", r.get("start"));
		state.list(section).put(row);
		return row;
	}

	/** A page of the owner's records, newest first, without the owner. */
	private JSONObject records(String section, Request r) throws JSONException {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject row : state.rows(section)) {
			if (row.optString("owner").equals(owner(r))) {
				mine.add(0, row);
			}
		}
		JSONArray list = new JSONArray();
		for (Object o : State.page(mine, r.getInt("page", 0), RECORD_PAGE)) {
			JSONObject row = new JSONObject(o.toString());
			row.remove("owner");
			list.put(row);
		}
		JSONObject answer = mine.isEmpty() ? StubServer.fail(1, "暂无记录") : StubServer.ok();
		return answer.put("list", list).put("total", State.pages(mine.size(), RECORD_PAGE));
	}

	private JSONObject deleteRecord(String section, Request r) throws JSONException {
		JSONArray rows = state.list(section);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.optString("f_id").equals(r.get("id")) && row.optString("owner").equals(owner(r))) {
				rows.remove(i);
				return StubServer.fail(0, "删除成功");
			}
		}
		return StubServer.fail(1, "记录不存在");
	}

	/** A fetal-movement session: taps (click), counted movements (realclick), start and length in ms. */
	Object quickSave(Request r) throws JSONException {
		if (r.getInt("length", -1) < 0) {
			return StubServer.fail(1, "记录不完整");
		}
		saveRecord("quicks", r).put("f_length", r.getInt("length", 0)).put("f_click", r.getInt("click", 0))
				.put("f_realclick", r.getInt("realclick", 0));
		return StubServer.fail(0, "保存成功");
	}

	Object quickGet(Request r) throws JSONException {
		return records("quicks", r);
	}

	Object quickDelete(Request r) throws JSONException {
		return deleteRecord("quicks", r);
	}

	/** A contraction: start time, its length (keep) and the interval since the last one (count), in ms. */
	Object contractionsSave(Request r) throws JSONException {
		if (r.getInt("keep", 0) <= 0) {
			return StubServer.fail(1, "记录不完整");
		}
		saveRecord("contractions", r).put("f_keep", r.getInt("keep", 0)).put("f_count", r.getInt("count", 0));
		return StubServer.fail(0, "保存成功");
	}

	Object contractionsGet(Request r) throws JSONException {
		return records("contractions", r);
	}

	Object contractionsDelete(Request r) throws JSONException {
		return deleteRecord("contractions", r);
	}

	/** The user's saved value of a B-scan item in a week, or "". */
	private String btypeValue(String userid, int week, int ultrasonicId) throws JSONException {
		for (JSONObject row : state.rows("btypevalues")) {
			if (row.optString("f_user_id").equals(userid) && row.optInt("f_week") == week
					&& row.optInt("f_ultrasonic_id") == ultrasonicId) {
				return row.optString("f_value");
			}
		}
		return "";
	}

	/**
	 * The B-scan items of a week, with their normal range and the user's value. Week 0 is the
	 * user's pregnancy week by the due date (f_babybirth), else the first week that has items.
	 */
	Object btypeList(Request r) throws JSONException {
		int week = r.getInt("week", 0);
		if (week == 0) {
			JSONObject user = state.users.get(r.getInt("userid", 0));
			Date due = user == null ? null : parseDate(user.optString("f_babybirth"));
			if (due != null) {
				week = 40 - (int) ((due.getTime() - System.currentTimeMillis()) / (7 * 86400000L));
			}
		}
		List<JSONObject> weeks = state.rows("btypeweeks");
		if (week < 1 || week > 40 || state.find("btypeweeks", "f_week", week) == null) {
			week = weeks.isEmpty() ? 1 : weeks.get(0).optInt("f_week");
		}
		JSONArray list = new JSONArray();
		for (JSONObject row : weeks) {
			if (row.optInt("f_week") == week) {
				JSONObject type = state.find("btypes", "f_ultrasonic_id", row.optInt("f_ultrasonic_id"));
				JSONObject item = new JSONObject(row.toString());
				for (Iterator<String> it = type.keys(); it.hasNext();) {
					String key = it.next();
					if (!key.equals("sHTML")) {
						item.put(key, type.get(key));
					}
				}
				list.put(item.put("value", btypeValue(r.get("userid"), week, row.optInt("f_ultrasonic_id"))));
			}
		}
		return StubServer.ok().put("week", week).put("list", list);
	}

	/** One B-scan item (id is its f_ultrasonic_id): its name, explanation and the user's value in the week. */
	Object btypeById(Request r) throws JSONException {
		JSONObject type = state.find("btypes", "f_ultrasonic_id", r.get("id"));
		if (type == null) {
			return StubServer.fail(1, "没有这个B超项目");
		}
		return StubServer.ok().put("title", type.optString("f_name")).put("sHTML", FrameActions.html(r, type.optString("sHTML")))
				.put("value", btypeValue(r.get("userid"), r.getInt("week", 0), type.optInt("f_ultrasonic_id")));
	}

	/** Keeps the user's value ("3.05") of a B-scan item (ultrid) in a week, one per user, week and item. */
	Object btypeSave(Request r) throws JSONException {
		int uid = r.getInt("userid", 0);
		if (!state.users.containsKey(uid)) {
			return StubServer.fail(1, "请先登录");
		}
		if (!r.get("value").matches("\\d+\\.\\d\\d") || state.find("btypes", "f_ultrasonic_id", r.get("ultrid")) == null) {
			return StubServer.fail(1, "数值不正确");
		}
		JSONArray rows = state.list("btypevalues");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (row.optInt("f_user_id") == uid && row.optInt("f_week") == r.getInt("week", 0)
					&& row.optString("f_ultrasonic_id").equals(r.get("ultrid"))) {
				row.put("f_value", r.get("value"));
				return StubServer.ok();
			}
		}
		rows.put(new JSONObject().put("f_user_id", uid).put("f_week", r.getInt("week", 0))
				.put("f_ultrasonic_id", r.getInt("ultrid", 0)).put("f_value", r.get("value")));
		return StubServer.ok();
	}

	/** The shopping categories with their sub-categories and how many products each has. */
	Object tbCategory(Request r) throws JSONException {
		JSONArray info = (JSONArray) state.out(r, state.list("tbcats"));
		for (int i = 0; i < info.length(); i++) {
			JSONArray child = info.getJSONObject(i).getJSONArray("child");
			for (int j = 0; j < child.length(); j++) {
				int count = 0;
				for (JSONObject goods : state.rows("tbgoods")) {
					count += goods.optInt("cate_id") == child.getJSONObject(j).optInt("cate_id") ? 1 : 0;
				}
				child.getJSONObject(j).put("count", String.valueOf(count));
			}
		}
		return StubServer.ok().put("info", info);
	}

	/** A page (from 0) of the products of a sub-category, and the page count. */
	Object tbList(Request r) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject goods : state.rows("tbgoods")) {
			if (goods.optString("cate_id").equals(r.get("id"))) {
				found.add(goods);
			}
		}
		JSONArray info = new JSONArray();
		for (Object o : State.page(found, r.getInt("page", 0), GOODS_PAGE)) {
			info.put(state.out(r, o));
		}
		return StubServer.ok().put("info", info).put("total", State.pages(found.size(), GOODS_PAGE));
	}
}
