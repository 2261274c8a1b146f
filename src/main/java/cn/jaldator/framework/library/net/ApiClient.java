package cn.jaldator.framework.library.net;

import android.content.Context;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.model.ActivityItem;
import cn.jaldator.model.AppInfo;
import cn.jaldator.model.FlashItem;
import cn.jaldator.model.MusicItem;
import cn.jaldator.model.ToolItem;
import cn.jaldator.model.WishItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *  接口调用类：按接口名称向服务器提交参数，返回解析后的json
 * </p>
 */

public class ApiClient {

	private Context context;
	private String response;
	private JSONObject result;

	public ApiClient(Context context) {
		this.context = context;
	}

	/**
	 * 提交表单字段（multipart）调用接口
	 * @param action	接口名称，可带"&key=value"参数
	 * @param params	接口参数，可为null
	 */
	public JSONObject post(String action, MultipartEntity params) throws ClientProtocolException, IOException, JSONException {
		String contentType = null;
		byte[] body = null;
		if (params != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			params.writeTo(out);
			contentType = params.getContentType().getValue();
			body = out.toByteArray();
		}
		return new JSONObject(send(ApiUrls.getApiUrl() + action, contentType, body));
	}

	/**
	 * 以地址参数调用接口，如 "GetShareInfo&from=Y&id=1"
	 */
	public JSONObject post(String action) throws ClientProtocolException, IOException, JSONException {
		return post(action, (MultipartEntity) null);
	}

	/**
	 * 提交普通表单字段调用接口
	 * @param fields	{名称, 值} 数组
	 */
	public JSONObject post(String action, String[][] fields) throws ClientProtocolException, IOException, JSONException {
		StringBuilder form = new StringBuilder();
		for (String[] field : fields) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(field[0], "UTF-8")).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
		}
		return new JSONObject(send(ApiUrls.getApiUrl() + action, "application/x-www-form-urlencoded",
				form.toString().getBytes("UTF-8")));
	}

	/**
	 * 调用返回json数组的接口
	 */
	public JSONArray postForJsonArray(String action, MultipartEntity params) throws ClientProtocolException, IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		params.writeTo(out);
		return new JSONArray(send(ApiUrls.getApiUrl() + action, params.getContentType().getValue(), out.toByteArray()));
	}

	/**
	 * 调用接口并保存结果，之后由getResponse、getString及各列表方法读取
	 * @param params	"&key=value"参数；单独的值按id提交；"NO"表示无参数
	 */
	public void request(String action, String params) throws ClientProtocolException, IOException, JSONException {
		String url = ApiUrls.getApiUrl() + action;
		if (!"NO".equals(params)) {
			url += params.startsWith("&") ? params : "&id=" + params;
		}
		response = send(url, null, null);
		try {
			result = new JSONObject(response);
		} catch (JSONException e) {
			// 非json结果（如html）只由getResponse读取
			result = new JSONObject();
		}
	}

	/**
	 * 上次request返回的原始内容
	 */
	public String getResponse() {
		return response;
	}

	/**
	 * 上次request结果中的字段
	 */
	public String getString(String key) {
		return result.optString(key);
	}

	public ActivityItem getActivityItem() {
		return toActivityItem(result.optJSONObject("info"));
	}

	public ArrayList<ActivityItem> getActivityList() {
		JSONArray list = result.optJSONArray("list");
		new UserDataStore(context).putJsonArray(list, "ActivityInfoList");
		return toActivityList(list);
	}

	public ArrayList<ActivityItem> getCachedActivityList() {
		return toActivityList(new UserDataStore(context).getJsonArray("ActivityInfoList"));
	}

	public ArrayList<FlashItem> getFlashList() {
		JSONArray list = result.optJSONArray("flash");
		new UserDataStore(context).putJsonArray(list, "ActivityFlashInfoList");
		return toFlashList(list);
	}

	public ArrayList<FlashItem> getCachedFlashList() {
		return toFlashList(new UserDataStore(context).getJsonArray("ActivityFlashInfoList"));
	}

	public ArrayList<AppInfo> getAppList() {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		JSONArray list = result.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			AppInfo app = new AppInfo();
			app.setTitle(item.optString("f_title"));
			app.setDescription(item.optString("f_description"));
			app.setImageUrl(item.optString("f_picurl"));
			app.setLink(item.optString("f_link"));
			apps.add(app);
		}
		return apps;
	}

	public ArrayList<ToolItem> getToolList() {
		ArrayList<ToolItem> tools = new ArrayList<ToolItem>();
		JSONArray list = result.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			ToolItem tool = new ToolItem();
			tool.setType(item.optInt("f_type"));
			tool.setName(item.optString("f_title"));
			tool.setSummary(item.optString("f_description"));
			tool.setImageUrl(item.optString("f_picurl"));
			tools.add(tool);
		}
		return tools;
	}

	public ArrayList<WishItem> getWishList() {
		ArrayList<WishItem> wishes = new ArrayList<WishItem>();
		JSONArray list = result.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			WishItem wish = new WishItem();
			wish.setId(item.optString("f_id"));
			wish.setTitle(item.optString("f_title"));
			wish.setAddress(item.optString("f_address"));
			wishes.add(wish);
		}
		return wishes;
	}

	/**
	 * 保存当前播放列表
	 */
	public void savePlaylist(ArrayList<MusicItem> songs) {
		new UserDataStore(context).putJsonArray(toJson(songs), "playlist");
	}

	public void saveLocalSongs(ArrayList<MusicItem> songs, Context context) {
		new UserDataStore(context).putJsonArray(toJson(songs), "localSongs");
	}

	public void saveOnlineSongs(ArrayList<MusicItem> songs, Context context) {
		new UserDataStore(context).putJsonArray(toJson(songs), "onlineSongs");
	}

	/**
	 * 未保存过时返回null
	 */
	public ArrayList<MusicItem> loadLocalSongs(Context context) {
		return toSongs(new UserDataStore(context).getJsonArray("localSongs"));
	}

	public ArrayList<MusicItem> loadOnlineSongs(Context context) {
		return toSongs(new UserDataStore(context).getJsonArray("onlineSongs"));
	}

	private String send(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (contentType != null) {
				conn.setRequestProperty("Content-Type", contentType);
			}
			OutputStream out = conn.getOutputStream();
			if (body != null) {
				out.write(body);
			}
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ClientProtocolException("HTTP " + conn.getResponseCode() + ": " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				text.write(buffer, 0, length);
			}
			in.close();
			return text.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private ActivityItem toActivityItem(JSONObject item) {
		ActivityItem activity = new ActivityItem();
		if (item != null) {
			activity.setId(item.optString("f_id"));
			activity.setTitle(item.optString("f_title"));
			activity.setAddress(item.optString("f_address"));
			activity.setTime(item.optString("f_time"));
			activity.setType(item.optString("f_type"));
			activity.setContent(item.optString("f_content"));
			activity.setIsAddress(item.optString("f_isaddress"));
			activity.setFrom(item.optString("f_from"));
		}
		return activity;
	}

	private ArrayList<ActivityItem> toActivityList(JSONArray list) {
		ArrayList<ActivityItem> items = new ArrayList<ActivityItem>();
		for (int i = 0; list != null && i < list.length(); i++) {
			items.add(toActivityItem(list.optJSONObject(i)));
		}
		return items;
	}

	private ArrayList<FlashItem> toFlashList(JSONArray list) {
		ArrayList<FlashItem> items = new ArrayList<FlashItem>();
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			FlashItem flash = new FlashItem();
			flash.setId(item.optString("f_id"));
			flash.setTitle(item.optString("f_title"));
			flash.setImageUrl(item.optString("f_picurl"));
			items.add(flash);
		}
		return items;
	}

	private JSONArray toJson(ArrayList<MusicItem> songs) {
		JSONArray list = new JSONArray();
		for (MusicItem song : songs) {
			JSONObject item = new JSONObject();
			try {
				item.put("id", song.getId());
				item.put("name", song.getName());
				item.put("musicSize", song.getMusicSize());
				item.put("file", song.getFile());
				item.put("url", song.getUrl());
				item.put("downloaded", song.isDownloaded());
				item.put("downloadId", song.getDownloadId());
			} catch (JSONException e) {
			}
			list.put(item);
		}
		return list;
	}

	private ArrayList<MusicItem> toSongs(JSONArray list) {
		if (list == null) {
			return null;
		}
		ArrayList<MusicItem> songs = new ArrayList<MusicItem>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			MusicItem song = new MusicItem();
			song.setId(item.optString("id", null));
			song.setName(item.optString("name", null));
			song.setMusicSize(item.optString("musicSize", null));
			song.setFile(item.optString("file", null));
			song.setUrl(item.optString("url", null));
			song.setDownloaded(item.optBoolean("downloaded"));
			song.setDownloadId(item.optInt("downloadId"));
			songs.add(song);
		}
		return songs;
	}
}
