/*
 * Lists the user's saved favorites and opens one when tapped. onLoader sets up the list and calls
 * onRefresh, which runs FavoriteTask when the network is up. The task asks for the list by the
 * token stored under "userId", adding the user id when logged in, then replaces favorites and
 * rebuilds the adapter from it in the same order, so a row's position is also its index in
 * favorites. A tap passes the entry's f_from and f_art_id to AppUtils.openTarget.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏夹：用 SetFavoriteBy 收藏的条目（按设备 token 保存，登录后按用户 id），点一条按它的 from 打开。
 */
public class SettingActivitySCJ extends BasicActivity {

	private Activity activity;
	private ArrayAdapter<String> adapter;
	/**
	 * Holds the entries in the same order as the adapter's titles; it starts empty so taps before
	 * the first load have nothing to look up.
	 */
	private JSONArray favorites = new JSONArray();

	@Override
	public int getLayout() {
		return R.layout.more_app_view;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this);
		topWidget.hideEdit();
		topWidget.setTitle("我的收藏");
		return topWidget;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public void onLoader() {
		activity = this;
		ListView listView = (ListView) findViewById(R.id.tool_listView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes favorites directly, which works because both are rebuilt
				// together in onPostExecute.
				JSONObject item = favorites.optJSONObject(position);
				AppUtils.openTarget(activity, item.optString("f_from"), item.optString("f_art_id"), item);
			}
		});
		onRefresh();
	}

	@Override
	public void onRefresh() {
		if (AppUtils.isNetworkAvailable(activity)) {
			new FavoriteTask().execute();
		} else {
			AppUtils.showNetworkError(activity, false);
		}
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	private class FavoriteTask extends AsyncTask<Void, Void, JSONObject> {
		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				UserDataStore store = new UserDataStore(activity);
				// The parameters ride on the action string; "&userid=" is added only when logged
				// in.
				return new ApiClient(activity).post("GetFavoriteList&token=" + store.getString("userId")
						+ (AppUtils.isLoggedIn(activity) ? "&userid=" + store.getString("uid") : ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			// On failure the previous list and favorites stay as they were, and the server's
			// message or a network message is shown.
			if (result == null || result.optInt("error") != 0) {
				AppUtils.showToast(activity, result == null ? "亲，网络中断啦！" : result.optString("msg"));
				return;
			}
			// A missing "list" counts as an empty list, so the adapter is cleared and the empty
			// notice below is shown.
			favorites = result.optJSONArray("list") == null ? new JSONArray() : result.optJSONArray("list");
			adapter.clear();
			for (int i = 0; i < favorites.length(); i++) {
				adapter.add(favorites.optJSONObject(i).optString("f_title"));
			}
			if (favorites.length() == 0) {
				AppUtils.showToast(activity, "还没有收藏");
			}
		}
	}
}
