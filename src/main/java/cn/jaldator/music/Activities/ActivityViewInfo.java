/*
 * Shows one activity item: it takes the "aid" extra, checks the network and fetches the item
 * through ApiClient in a background LoadInfoTask, then renders its HTML in a WebView and wires the
 * share-link and sign-up buttons. A "more" panel offers share, favorite and back. Share and
 * favorite each start their own AsyncTask, and their click handlers return early until the load
 * task has set the shared info field. Each of those tasks stores its JSON reply in its own result
 * field on the background thread and reads it in onPostExecute. onDestroy cancels only the load
 * task.
 */
package cn.jaldator.music.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.model.ActivityItem;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @Description 活动的webview详情
 */
public class ActivityViewInfo extends Activity {
	/**
	 * Holds this activity so the inner tasks and listeners can use it as their Context.
	 */
	private Activity activity; // app上下文
	private ApiClient client; // 请求对象
	private LinearLayout moreLayout; // 更多按钮的选项区域

	private ActivityItem info; // 活动对象
	private WebView webView; // 文本内容展示区域
	private String aid; // 显示的活动id
	private String title; // 显示的活动标题
	/**
	 * Kept so onDestroy can cancel it; it stays null when loadInfo found no network.
	 */
	private LoadInfoTask loadTask; // 异步加载数据装配页面
	private BackButtonBinder webHelper; // 网页回退监听器

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_info);
		AppUtils.applyTheme(this, 0);
		activity = this;
		client = new ApiClient(activity);
		/* adview */
		new AdvView(this).showAdv();
		TextView titleTv = (TextView) activity.findViewById(R.id.album_title);
		webView = (WebView) activity.findViewById(R.id.webView_info);
		webHelper = new BackButtonBinder(this);
		webHelper.bindGoBack(webView);
		aid = getIntent().getStringExtra("aid");
		titleTv.setText("活动");
		title = getIntent().getStringExtra("title");
		// The task is started before the buttons below are wired, but its onPostExecute is posted
		// to the main thread, which is still busy in onCreate, so those listeners exist before
		// showInfo can run.
		loadInfo();
		/* 最右部按钮多功能接口 */
		moreLayout = (LinearLayout) activity.findViewById(R.id.layout_box);
		Button go_more = (Button) findViewById(R.id.button_go_more);
		go_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moreLayout.setVisibility(View.VISIBLE);
			}
		});
		Button go_more_select = (Button) activity
				.findViewById(R.id.button_go_more_select);
		go_more_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moreLayout.setVisibility(View.GONE);
			}
		});
		Button go_more_share = (Button) activity
				.findViewById(R.id.button_go_more_share);
		go_more_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 活动内容加载完成前不能分享、收藏
				if (info == null) {
					return;
				}
				// A new task is made on every click because an AsyncTask instance may be executed
				// only once.
				ShareTask shareTask = new ShareTask();
				shareTask.execute("");
			}
		});
		Button go_more_sc = (Button) activity
				.findViewById(R.id.button_go_more_sc);
		go_more_sc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (info == null) {
					return;
				}
				FavoriteTask ft = new FavoriteTask();
				ft.execute("");
				// Favorite hides the panel at once, while share hides it only in its failure
				// branch.
				moreLayout.setVisibility(View.GONE);
			}
		});
		Button go_more_back = (Button) activity
				.findViewById(R.id.button_go_more_back);
		go_more_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moreLayout.setVisibility(View.GONE);
				activity.finish();
			}
		});
	}

	/**
	 * @Description 开启另一个后台线程去加载活动内容
	 */
	public void loadInfo() {
		// With no active connection no task is created, which is why loadTask can still be null in
		// onDestroy.
		if (isNetworkAvailable(activity)) {
			loadTask = new LoadInfoTask();
			loadTask.execute("");
		} else {
			AppUtils.showNetworkError(activity, false);
		}
	}

	/**
	 * @Description 网络加载活动详情内容到APP
	 */
	public ActivityItem requestInfo(String methName, String id) {
		// Any caught failure returns null, so callers can tell a failed request from a
		// successful one.
		ActivityItem item = null;
		try {
			// The reply is read back from the client after request returns, so a failure in either
			// call skips the assignment and leaves item null.
			client.request(methName, id);
			item = client.getActivityItem();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * @Description 内部类：异步下载展示活动详情内容
	 */
	private class LoadInfoTask extends AsyncTask<String, Void, String> {
		private LoadingDialog dialog;

		@Override
		protected String doInBackground(String... arg0) {
			return loadInfoInBackground(arg0);
		}

		@Override
		protected void onPostExecute(String result) {
			showInfo(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground; the dialog is dismissed either in
			// showInfo or in onCancelled.
			dialog = AppUtils.showLoadingDialog(activity);
		}

		protected String loadInfoInBackground(String... arg0) {
			// Runs on the background thread but writes the activity field info, which showInfo and
			// the share and favorite tasks read later; it is null after this line if the request failed.
			info = requestInfo("GetHDinfoById", aid);
			UserDataStore userDataStore = MusicApplication.getInstance()
					.getPrefStore(activity);
			// Overwrites the sharefrom and shareid entries, the same keys ShareTask writes before
			// it posts.
			userDataStore.putString("", "sharefrom");
			userDataStore.putString("", "shareid");
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task gets onCancelled instead of onPostExecute, so the dialog must be
			// dismissed here as well.
			AppUtils.dismissLoadingDialog(activity, dialog);
		}

		protected void showInfo(String s) {
			AppUtils.dismissLoadingDialog(activity, dialog);
			// A null info here means requestInfo caught an exception.
			if (info == null) {
				AppUtils.showNetworkError(activity, false);
				return;
			}
			// The item content is loaded as a UTF-8 HTML string with about:blank as its base URL
			// and no history URL.
			webView.loadDataWithBaseURL("about:blank", info.getContent(), "text/html",
					"utf-8", null);
			Button fenxiang = (Button) activity.findViewById(R.id.button_fenxiang);
			Button bm = (Button) activity.findViewById(R.id.button_bm);

			fenxiang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					UserDataStore userDataStore = MusicApplication
							.getInstance().getPrefStore(activity);
					userDataStore.putString("", "sharefrom");
					userDataStore.putString("", "shareid");
					// The shared link ends with the item id, so an id of 42 gives a link ending in
					// showtopic-42.html.
					AppUtils.shareLink(
							activity,
							"我在星月音乐报名参加了一个不错的活动，推荐给大家", "http://bbs.forum.example/showtopic-"+info.getId()+".html");
				}
			});

			bm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The id and address flag are joined with "" so that they are passed as String
					// extras to the sign-up screen.
					Intent intent = new Intent();
					intent.putExtra("title", info.getTitle());
					intent.putExtra("aid", ""+info.getId());
					intent.putExtra("f_is_address", ""+info.getIsAddress());
					intent.setClass(activity, ActivityViewInfoReg.class);
					activity.startActivity(intent);
				}
			});
		}
	}

	/* 分享内容抓取后台数据 */
	private class ShareTask extends AsyncTask<String, Void, String> {
		JSONObject result;
		private LoadingDialog progressDialog;

		@Override
		protected String doInBackground(String... arg0) {
			return requestShareInfo(arg0);
		}

		@Override
		protected void onPostExecute(String result) {
			showShareResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = AppUtils.showLoadingDialog(activity);
		}

		protected String requestShareInfo(String... arg0) {
			ApiClient client = new ApiClient(activity);
			UserDataStore userDataStore = MusicApplication.getInstance()
					.getPrefStore(activity);
			// The source and id are saved in preferences before the request, so they are written
			// even if the post fails.
			userDataStore.putString(info.getFrom(), "sharefrom");
			userDataStore.putString(aid, "shareid");
			try {
				// The query is built by string concatenation, so from "x" and aid "7" give
				// "GetShareInfo&from=x&id=7".
				result = client.post("GetShareInfo" + "&from=" + info.getFrom()
						+ "&id=" + aid);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showShareResult(String str) {
			AppUtils.dismissLoadingDialog(activity, progressDialog);
			// result is still null when the post threw one of the caught exceptions.
			if (result == null) {
				AppUtils.showToast(activity, "分享失败您的网络状态似乎不太好");
				moreLayout.setVisibility(View.GONE);
				return;
			}
			// optInt returns 0 for a missing "error" key, so a reply without it takes the success
			// branch.
			int error = result.optInt("error");
			if (error == 0) {
				JSONObject shareinfo = result.optJSONObject("info");
				AppUtils.shareContent(activity,
						shareinfo.optString("content"),
						shareinfo.optString("url"),
						shareinfo.optString("picurl"));
			} else {
				AppUtils.showToast(activity, result.optString("msg"));
			}
		}
	}

	/* 异步支进收藏 */
	private class FavoriteTask extends AsyncTask<String, Void, String> {
		JSONObject result;

		@Override
		protected String doInBackground(String... arg0) {
			return requestFavorite(arg0);
		}

		@Override
		protected void onPostExecute(String result) {
			showFavoriteResult(result);
		}

		@Override
		protected void onPreExecute() {

		}

		protected String requestFavorite(String... arg0) {
			String token; // 用户的token
			// The token is whatever is stored under the "userId" key, read through a new
			// UserDataStore rather than the application's pref store.
			UserDataStore userDataStore = new UserDataStore(activity); // 存储用户信息的xml文件
			ApiClient client = new ApiClient(activity); // 网络请求者
			token = userDataStore.getString("userId");
			try {
				result = client.post(
						"SetFavoriteBy" + "&token=" + token + "&from="
								+ info.getFrom() + "&aid=" + aid);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showFavoriteResult(String str) {
			// 请求失败时没有返回数据
			if (result == null) {
				return;
			}
			// As in ShareTask, a missing "error" key reads as 0 and is treated as success.
			int error = result.optInt("error"); // 是否出错
			if (error == 0) {
				AppUtils.showToast(activity, "添加收藏成功");
			} else {
				AppUtils.showToast(activity, result.optString("msg"));
			}

		}
	}

	/**
	 * @Description 判断当前网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		// 获得网络状态管理器
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(CONNECTIVITY_SERVICE);
		// 检查网络连接，如果无网络可用，就不需要进行连网操作等
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// unavailable.
		return (mNetworkInfo != null && mNetworkInfo.isConnected());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the statistics service can track this page's
		// visible time.
		StatService.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	@Override
	public void onDestroy() {
		if (loadTask != null) {
			// cancel(true) may interrupt the background thread and routes the task to onCancelled,
			// which dismisses the loading dialog; share and favorite tasks are not cancelled here.
			loadTask.cancel(true);
		}
		super.onDestroy();
	}
}
