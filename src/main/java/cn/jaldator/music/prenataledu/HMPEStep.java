/*
 * Shows one article as a pager with one page per step, plus like, favorite, share and comment
 * actions on it. onLoader reads the "aid" extra and posts GetSGByID. onResponse stores the
 * returned "articlelist" in the static steps array, which StepFragmentAdapter reads to build one
 * HMPEStepFragment per step, and the page listener reads to update the title and description under
 * the pager. AllTouch sends like, favorite and share taps to AsyncTasks that post off the UI
 * thread and report through toasts or a share dialog, and opens the comment screen for the fourth
 * icon. onPostCreate calls gestureHelper, so onLoader must have created it first.
 */
package cn.jaldator.music.prenataledu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.jaldator.customview.IconTextView;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicFragmentAcitivity;
import cn.jaldator.framework.activity.gesture.GestureBackHelper;
import cn.jaldator.framework.activity.gesture.GestureBackLayout;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMPEStep extends BasicFragmentAcitivity implements ApiRequestTask.ResponseCallback {
	/**
	 * Static so the static StepFragmentAdapter can read it. onLoader resets it to an empty array,
	 * and onResponse replaces it when the reply arrives.
	 */
	static JSONArray steps;
	private ViewPager viewPager;
	private Activity activity;
	StepFragmentAdapter pagerAdapter;
	public GestureBackHelper gestureHelper;
	public GestureBackLayout gestureBackLayout;
	private TopWidget titleWidget;
	private TextView titleView;
	private TextView contentView;
	private String articleId;

	@Override
	public int getLayout() {
		return R.layout.pcpe_hmpestep;
	}

	@Override
	public TopWidget getTopWidget() {
		// The widget is kept in a field because onDestroy unregisters its receiver.
		titleWidget = new TopWidget(this);
		titleWidget.hideEdit();
		titleWidget.setTitle("步骤");
		return titleWidget;
	}

	@Override
	public void onLoader() {

		// While gestureHelper is still null, the overridden findViewById searches only the
		// activity's own views.
		viewPager = (ViewPager) findViewById(R.id.mViewPager);

		activity = this;

		initIconButtons();

		titleView = (TextView) findViewById(R.id.step_title);
		contentView = (TextView) findViewById(R.id.step_content);

		Intent intent = getIntent();
		articleId = intent.getStringExtra("aid");
		String uid = articleId;

		MultipartEntity entity = new MultipartEntity();
		try {
			// The concatenation turns a missing "aid" extra into the text "null" instead of
			// failing.
			entity.addPart("id", new StringBody("" + articleId));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Same dialog mode, action and result mode 100 as the list's first-page request; only
		// ResponseCallback is set, so onResponse handles the reply.
		ApiRequestTask task = new ApiRequestTask(this,
				"GetSGByID", entity, 0);
		task.setDialogMode(1);
		task.setCallback(this);
		task.setRequestAction("music");
		task.setResultMode(100);
		task.execute();

		// steps starts empty, so the adapter's getCount and the page listener always have an array
		// to read.
		steps = new JSONArray();

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				try {
					int currentIndex = position + 1;
					// Title and description follow the selected page, and the description is
					// indented with leading spaces. A position missing from steps throws, which is
					// caught, and the previous text stays.
					titleView.setText(steps.getJSONObject(position).optString(
							"f_title"));
					contentView.setText("         "
							+ steps.getJSONObject(position).optString(
									"f_description"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The gesture helper is created after the views above are found; from here on,
		// findViewById falls back to it.
		gestureHelper = new GestureBackHelper(this);
		gestureHelper.onActivityCreate();
		gestureBackLayout = getGestureBackLayout();
		gestureBackLayout
				.setEdgeTrackingEnabled(1);

	}

	private void initIconButtons() {
		IconTextView btnLike = (IconTextView) findViewById(R.id.point_icontext);
		btnLike.setText("喜欢");
		btnLike.setImageResource(R.drawable.pcpe_pointzan);

		IconTextView btnFavorite = (IconTextView) findViewById(R.id.collect_icontext);
		btnFavorite.setText("收藏");
		btnFavorite.setImageResource(R.drawable.bbs_idetail_collect);

		IconTextView btnShare = (IconTextView) findViewById(R.id.share_icontext);
		btnShare.setText("分享");
		btnShare.setImageResource(R.drawable.bbs_idetail_share);

		IconTextView btnComment = (IconTextView) findViewById(R.id.comment_icontext);
		btnComment.setText("评论");
		btnComment.setImageResource(R.drawable.bbs_idetail_reply);
	}

	/**
	 * Routes taps on the four icon views by id. Each of the three network actions runs a fresh
	 * AsyncTask, since an AsyncTask instance can be executed only once.
	 */
	public void AllTouch(View v) {
		switch (v.getId()) {
		case R.id.point_icontext:
			new LikeTask().execute("");
			break;
		case R.id.collect_icontext:
			new FavoriteTask().execute("");
			break;
		case R.id.share_icontext:
			new ShareTask().execute("");
			break;
		case R.id.comment_icontext:
			// The comment screen gets the article id and the action names it uses to post and list
			// reviews.
			Intent intent = new Intent();
			intent.putExtra("action", "ReviewManual");
			intent.putExtra("id", articleId);// 文章操作需要传入文章id
			intent.putExtra("ListAction", "GetManualReviews");
			intent.setClass(this, PCHMCommentAcitivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private class LikeTask extends AsyncTask<String, Void, String> {
		private LoadingDialog loadingDialog;
		private UserDataStore prefs;
		private JSONObject result;

		@Override
		protected void onPreExecute() {
			// The dialog and prefs are set up on the UI thread before doInBackground reads prefs.
			loadingDialog = AppUtils.showLoadingDialog(activity);
			prefs = new UserDataStore(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			// Always returns null; the outcome travels in the result field, which onPostExecute
			// reads on the UI thread.
			return requestLike(params);
		}

		protected String requestLike(String... params) {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			ApiClient client = new ApiClient(activity);
			try {
				// Only the token part names UTF-8 explicitly; the id and from parts use
				// StringBody's default charset.
				entity.addPart(
						"token",
						new StringBody(prefs.getString("userId"), Charset
								.forName("UTF-8")));
				entity.addPart("id", new StringBody(articleId));
				entity.addPart("from", new StringBody("K"));
				// Any of the caught exceptions leaves result null, which showLikeResult reports as
				// a failure.
				result = client.post("SetLike", entity);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String t) {
			showLikeResult(t);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task never reaches onPostExecute, so the loading dialog is dismissed
			// here instead.
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
		}

		protected void showLikeResult(String t) {
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			// result stays null when the post threw, and in that case a failure message is
			// shown.
			if (result != null) {
				// The server's "msg" is shown whatever the "error" code is.
				AppUtils.showToast(activity, result.optString("msg"));
			} else {
				AppUtils.showToast(activity, "喜欢失败您的网络状态似乎不太好");
			}
		}

	}

	/**
	 * Unlike the like and share tasks, this one shows no loading dialog.
	 */
	private class FavoriteTask extends AsyncTask<String, Void, String> {
		JSONObject result;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			return requestFavorite(params);
		}

		protected String requestFavorite(String... params) {
			UserDataStore userStorage = new UserDataStore(activity);
			ApiClient client = new ApiClient(activity);
			try {
				// Parameters are appended to the action name as a query string instead of a form
				// body. A stored uid of "none" or "" drops userid, giving
				// SetFavoriteBy&token=<userId>&from=K&aid=<articleId>.
				if (userStorage.getString("uid").equals("none")
						|| "".equals(userStorage.getString("uid"))) {
					result = client.post("SetFavoriteBy" + "&token="
							+ userStorage.getString("userId")
							+ "&from=K" + "&aid=" + articleId);
				} else {
					result = client.post("SetFavoriteBy" + "&token="
							+ userStorage.getString("userId") + "&userid="
							+ userStorage.getString("uid") + "&from=K"
							+ "&aid=" + articleId);
				}
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(String t) {
			showFavoriteResult(t);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showFavoriteResult(String t) {
			if (result != null) {
				// Error code 0 gives a fixed success toast; any other code shows the server's
				// "msg".
				int code = result.optInt("error");
				if (code == 0) {
					AppUtils.showToast(activity, "添加收藏成功");
				} else {
					String msg = result.optString("msg");
					AppUtils.showToast(activity, msg);
				}
			} else {
				AppUtils.showToast(activity, "收藏失败您的网络状态似乎不太好");
			}

		}

	}

	private class ShareTask extends AsyncTask<String, Void, String> {
		JSONObject result;
		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			return requestShareInfo(params);
		}

		protected String requestShareInfo(String... params) {
			ApiClient client = new ApiClient(activity);
			// The values "K" and articleId are written to the application's pref store before
			// posting, so they are stored even when the request fails.
			UserDataStore userStorage = MusicApplication.getInstance()
					.getPrefStore(activity);
			userStorage.putString("K", "sharefrom");
			userStorage.putString(articleId, "shareid");
			try {
				// As with favorites, the id travels in the action string and no form body is sent.
				result = client.post("GetShareInfo" + "&from=K"
						+ "&id=" + articleId);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(String t) {
			showShareResult(t);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void showShareResult(String t) {
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			if (result == null) {
				AppUtils.showToast(activity, "分享失败您的网络状态似乎不太好");
			} else {
				int code = result.optInt("error");
				if (code == 0) {
					// A success reply without an "info" object shows nothing at all.
					JSONObject info = result.optJSONObject("info");
					if (info != null) {
						AppUtils.showShareDialog(activity, info.optString("title"),
								info.optString("content"), info.optString("url"),
								info.optString("picurl"));
					}
				} else {
					String msg = result.optString("msg");
					AppUtils.showToast(activity, msg);
				}
			}

		}

	}

	@Override
	public void onResponse(JSONObject response, int resultMode) {
		// Only error code 0 fills the pager; any other code shows the server's "msg".
		if (response.optInt("error") == 0) {
			try {
				// A missing "articlelist" throws, and the catch below swallows it, so the pager
				// stays empty with no message.
				steps = response.getJSONArray("articlelist");
				// An empty list shows a toast and sets no adapter.
				if (steps.length() < 1) {
					AppUtils.showToast(activity, "没有您想看的数据~");
				} else {
					// A new adapter is made for each reply. Its getCount reads steps, so steps has
					// to be assigned before setAdapter, as it is here.
					pagerAdapter = new StepFragmentAdapter(
							getSupportFragmentManager());
					viewPager.setAdapter(pagerAdapter);

					// The first step's text is filled in here directly rather than being left to
					// the page listener.
					titleView.setText(steps.getJSONObject(0).optString(
							"f_title"));
					contentView.setText("         "
							+ steps.getJSONObject(0).optString("f_description"));

				}
			} catch (Exception e) {
			}

		} else {
			AppUtils.showToast(this, response.optString("msg"));
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver was never registered, and the empty catch
		// ignores that.
		if (titleWidget.receiver != null) {
			try {
				unregisterReceiver(titleWidget.receiver);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This dereferences gestureHelper, so onLoader must already have run.
		gestureHelper.onPostCreate();
	}

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		// Views missing from the activity's own hierarchy are searched for through the gesture
		// helper once it exists.
		if (v == null && gestureHelper != null)
			return gestureHelper.findViewById(id);
		return v;
	}

	public GestureBackLayout getGestureBackLayout() {
		return gestureHelper.getGestureBackLayout();
	}

	private static int[] stepIndexes = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11, 12 };

	public static class StepFragmentAdapter extends FragmentPagerAdapter {
		public StepFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Positions are 0-based, but the fragment gets a 1-based step number; position 0 of 5
		 * steps gives step 1 and stepnum 5. If the step object is missing, f_picurl is left unset.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new HMPEStepFragment();
			Bundle args = new Bundle();
			args.putInt("step",  position + 1);
			args.putInt("stepnum", steps.length());  
			try {
				args.putString("f_picurl", steps.getJSONObject(position).optString("f_picurl"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// The page count follows steps, so it is 0 until a non-empty reply arrives.
			return steps.length(); // 步骤数
		}
	}



}
