package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions of the music: the albums (GetSpecialList, GetSpecialById), their reviews
 * (GetSpecialReviews, ReviewSpecial), the songs (GetMusicById, GetMusicURL: the address of the
 * song's placeholder file), favourites (SetFavoriteBy) and feedback (Suggest).
 */
class MusicActions {

	/** Reviews to a page. */
	static final int REVIEW_PAGE = 10;

	private final State state;

	private MusicActions(State state) {
		this.state = state;
	}

	static void register(StubServer server) {
		MusicActions a = new MusicActions(server.state);
		server.on("GetSpecialList", a::specialList);
		server.on("GetSpecialById", a::specialById);
		server.on("GetSpecialReviews", a::specialReviews);
		server.on("ReviewSpecial", a::reviewSpecial);
		server.on("GetMusicById", a::musicById);
		server.on("GetMusicURL", a::musicUrl);
		server.on("SetFavoriteBy", a::setFavorite);
		server.on("Suggest", a::suggest);
	}

	/** Every album with its song count and score, and the music ad with the row it goes in (f_key). */
	Object specialList(Request r) throws JSONException {
		JSONArray special = new JSONArray();
		for (JSONObject album : state.rows("albums")) {
			special.put(albumRow(r, album));
		}
		JSONObject answer = StubServer.ok().put("special", special);
		JSONObject ad = state.seed.optJSONObject("specialadment");
		if (ad != null) {
			answer.put("adment", state.out(r, ad));
		}
		return answer;
	}

	/** One album: its songs, the first page of its reviews, the share of each star and the ad. */
	Object specialById(Request r) throws JSONException {
		JSONObject album = state.find("albums", "f_id", r.get("id"));
		if (album == null) {
			return StubServer.fail(1, "专辑不存在");
		}
		JSONArray songs = new JSONArray();
		for (JSONObject song : songsOf(album)) {
			songs.put(new JSONObject().put("f_id", song.optString("f_id")).put("f_name", song.optString("f_name"))
					.put("f_music_size", song.optString("f_music_size")));
		}
		List<JSONObject> reviews = reviewsOf(album);
		int[] stars = new int[5];
		for (JSONObject review : reviews) {
			int star = Math.round(Float.parseFloat(review.optString("f_mark")));
			stars[Math.max(1, Math.min(5, star)) - 1]++;
		}
		JSONObject reviewStar = new JSONObject();
		String[] names = { "oneStar", "twoStar", "threeStar", "fourStar", "fiveStar" };
		for (int i = 0; i < 5; i++) {
			reviewStar.put(names[i], (reviews.isEmpty() ? 0 : stars[i] * 100 / reviews.size()) + "%");
		}
		JSONObject answer = StubServer.ok().put("info", albumRow(r, album)).put("arrMusicList", songs)
				.put("reviews", reviewPage(reviews, 0)).put("total", State.pages(reviews.size(), REVIEW_PAGE))
				.put("reviewStar", reviewStar)
				.put("share", new JSONObject().put("title", album.optString("f_name"))
						.put("url", r.url("/page/share/M/" + album.optString("f_id"))));
		JSONObject ad = state.seed.optJSONObject("specialadment");
		if (ad != null) {
			answer.put("adment", state.out(r, ad));
		}
		return answer;
	}

	/** A page (from 0) of an album's reviews, newest first. */
	Object specialReviews(Request r) throws JSONException {
		JSONObject album = state.find("albums", "f_id", r.get("id"));
		if (album == null) {
			return StubServer.fail(1, "专辑不存在");
		}
		return StubServer.ok().put("reviews", reviewPage(reviewsOf(album), r.getInt("page", 0)));
	}

	/** The session's user rates (mark 0.5 to 5) and reviews (1 to 512 characters) an album. */
	Object reviewSpecial(Request r) throws JSONException {
		State.Session session = state.session(r);
		if (session == null) {
			return AccountActions.notLoggedIn();
		}
		JSONObject album = state.find("albums", "f_id", r.get("id"));
		if (album == null) {
			return StubServer.fail(1, "专辑不存在");
		}
		float mark;
		try {
			mark = Float.parseFloat(r.get("mark"));
		} catch (NumberFormatException e) {
			mark = -1;
		}
		if (mark < 0.5f || mark > 5) {
			return StubServer.fail(1, "请为专辑评分");
		}
		String comment = r.get("comment");
		if (comment.length() == 0 || comment.length() > 512) {
			return StubServer.fail(1, "评论内容应为1到512个字");
		}
		JSONObject user = state.users.get(session.uid);
		state.list("specialreviews").put(new JSONObject().put("f_id", state.newId())
				.put("f_special_id", album.optInt("f_id")).put("f_user_id", session.uid)
				.put("f_uname", user.optString("f_loginname")).put("f_comment", comment)
				.put("f_timefield", state.now()).put("f_mark", String.valueOf(mark)));
		return StubServer.fail(0, "评论成功");
	}

	/** The song as a one-row array, with its album's picture as the cover. */
	Object musicById(Request r) throws JSONException {
		JSONArray answer = new JSONArray();
		JSONObject song = state.find("songs", "f_id", r.get("id"));
		if (song != null) {
			JSONObject album = state.find("albums", "f_id", song.optString("f_album_id"));
			answer.put(new JSONObject().put("f_id", song.optString("f_id")).put("f_name", song.optString("f_name"))
					.put("f_music_size", song.optString("f_music_size"))
					.put("musicCover", album == null ? "" : state.out(r, album.optString("f_picurl"))));
		}
		return answer;
	}

	/** The address of the song's file as plain text; "" for an unknown song. */
	Object musicUrl(Request r) throws JSONException {
		JSONObject song = state.find("songs", "f_id", r.get("id"));
		return song == null ? "" : r.url(song.optString("f_file"));
	}

	/**
	 * Keeps a favourite (from S album, Y song, T topic, A article, or any other kind of item) of
	 * a user (userid, when the session of token is that user's) or of a device (token alone).
	 */
	Object setFavorite(Request r) throws JSONException {
		String userid = r.get("userid");
		String owner = r.get("token");
		if (userid.length() > 0 && !userid.equals("none") && !userid.equals("0")) {
			State.Session session = state.sessions.get(r.get("token"));
			if (session != null && !String.valueOf(session.uid).equals(userid)) {
				return AccountActions.notLoggedIn();
			}
			owner = userid;
		}
		String from = r.get("from");
		String aid = r.get("aid");
		if (owner.length() == 0 || owner.equals("none") || from.length() == 0 || aid.length() == 0) {
			return StubServer.fail(1, "收藏失败");
		}
		String section = "S".equals(from) ? "albums" : "Y".equals(from) ? "songs" : "T".equals(from) ? "topics"
				: "A".equals(from) ? "articles" : null;
		if (section != null && state.find(section, "f_id", aid) == null) {
			return StubServer.fail(1, "收藏的内容不存在");
		}
		for (JSONObject row : state.rows("favorites")) {
			if (row.optString("owner").equals(owner) && row.optString("f_from").equals(from)
					&& row.optString("f_aid").equals(aid)) {
				return StubServer.fail(1, "已经收藏过了");
			}
		}
		state.list("favorites").put(new JSONObject().put("owner", owner).put("f_from", from).put("f_aid", aid)
				.put("f_timefield", state.now()));
		return StubServer.fail(0, "收藏成功");
	}

	/** Keeps a feedback text (content) with its mail and source (from). */
	Object suggest(Request r) throws JSONException {
		if (r.get("content").length() == 0) {
			return StubServer.fail(1, "请输入内容").put("fk", "请输入内容");
		}
		state.list("suggestions").put(new JSONObject().put("mail", r.get("mail")).put("content", r.get("content"))
				.put("from", r.get("from")).put("f_timefield", state.now()));
		return StubServer.fail(0, "提交成功").put("fk", "感谢您的反馈，我们会尽快处理");
	}

	/** An album as the lists show it: song count, review count and the score (the reviews' mean, else the seed's). */
	private JSONObject albumRow(Request r, JSONObject album) throws JSONException {
		List<JSONObject> reviews = reviewsOf(album);
		String mark = album.optString("f_mark", "3");
		if (!reviews.isEmpty()) {
			float sum = 0;
			for (JSONObject review : reviews) {
				sum += Float.parseFloat(review.optString("f_mark"));
			}
			mark = String.format(Locale.US, "%.1f", sum / reviews.size());
		}
		return new JSONObject().put("f_id", album.optString("f_id")).put("f_name", album.optString("f_name"))
				.put("f_desc", album.optString("f_desc")).put("f_picurl", state.out(r, album.optString("f_picurl")))
				.put("f_num", String.valueOf(songsOf(album).size())).put("f_mark", mark)
				.put("f_reviews", String.valueOf(reviews.size()));
	}

	private List<JSONObject> songsOf(JSONObject album) throws JSONException {
		List<JSONObject> songs = new ArrayList<JSONObject>();
		for (JSONObject song : state.rows("songs")) {
			if (song.optString("f_album_id").equals(album.optString("f_id"))) {
				songs.add(song);
			}
		}
		return songs;
	}

	/** An album's reviews, newest first. */
	private List<JSONObject> reviewsOf(JSONObject album) throws JSONException {
		List<JSONObject> reviews = new ArrayList<JSONObject>();
		for (JSONObject review : state.rows("specialreviews")) {
			if (review.optString("f_special_id").equals(album.optString("f_id"))) {
				reviews.add(review);
			}
		}
		Collections.reverse(reviews);
		Collections.sort(reviews, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("f_timefield"), a.optLong("f_timefield"));
			}
		});
		return reviews;
	}

	private static JSONArray reviewPage(List<JSONObject> reviews, int page) throws JSONException {
		JSONArray out = new JSONArray();
		for (Object o : State.page(reviews, page, REVIEW_PAGE)) {
			JSONObject review = (JSONObject) o;
			out.put(new JSONObject().put("f_uname", review.optString("f_uname"))
					.put("f_comment", review.optString("f_comment")).put("f_timefield", review.optString("f_timefield"))
					.put("f_mark", review.optString("f_mark")));
		}
		return out;
	}
}
