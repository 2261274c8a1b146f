/*
 * Shows the forum index: a list of modules under a header holding an auto-scrolling banner pager
 * and buttons for posting, the online activity and adding modules. onCreateView first fills
 * moduleData and flashData from JSON cached in UserDataStore, so rows can show before any network
 * call. A pull-to-refresh runs LoadIndexTask, which posts the user id to "MusicGetDisplayList" and
 * then, on the UI thread, replaces both arrays, rewrites the caches and redraws the pager and
 * list. ModuleAdapter keeps no items of its own and reads the outer moduleData on every call.
 * Replacing that field and calling notifyDataSetChanged is how every path updates the list,
 * including the reload after the add-module screen returns.
 */
package cn.jaldator.music.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.Rounded.RoundedImageView;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.jaldator.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.jaldator.music.shop.ImagePagerAdapter;
import cn.jaldator.music.BBS.BBSAddModuleActivity;
import cn.jaldator.music.BBS.BBSListContentActivity;
import cn.jaldator.music.BBS.BBSListProductActivity;
import cn.jaldator.music.BBS.BBSOnLineActivity;
import cn.jaldator.music.BBS.BBSPostingActivity;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import com.baidu.mobstat.StatService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSIndexFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Taken from MainActivity.instance, not from getActivity(). Every intent, inflater, store and
	 * toast in this class uses it.
	 */
	private Activity activity;
	/**
	 * Source of the list rows, indexed by row position; getCount treats null as an empty list.
	 * Each update replaces the whole array rather than editing it.
	 */
	private JSONArray moduleData;
	/**
	 * Banner items. A successful load resets this to a new empty array and refills it from the
	 * response's "flash" array.
	 */
	private JSONArray flashData;
	private boolean firstLoad = true;
	/**
	 * Stays true until setupFlashPager runs and is set back to true in onDestroyView. applyResult
	 * uses it to choose between a full setup and refreshFlashPager.
	 */
	private boolean flashFirstShow = true;

	private View headerView;
	private XListView listView;
	private ModuleAdapter adapter;

	private AutoScrollViewPager viewPager;
	private CirclePage indicator;
	private ImagePagerAdapter pagerAdapter;
	/**
	 * Set both in the constructor and in onCreateView.
	 */
	public static BBSIndexFragment instance;

	/**
	 * Set when the add-module screen is opened and consumed by onResume.
	 */
	private boolean shouldRefresh = false;
	private long lastRefreshTime;
	/**
	 * True from the start of onRefresh until the load finishes or the network check fails.
	 */
	public boolean refreshing = false;

	public BBSIndexFragment() {
		super();
		instance = this;
		activity = MainActivity.instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bbs_list_activity, container, false);
		instance = this;
		activity = MainActivity.instance;
		listView = (XListView) rootView.findViewById(R.id.listView);
     
		// Inflated with no parent because it is attached later as a list header.
		headerView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.flash_view, null);
		RelativeLayout rl_posttiezi = (RelativeLayout) headerView.findViewById(R.id.rl_posttiezi);
		RelativeLayout rl_activonline = (RelativeLayout) headerView.findViewById(R.id.rl_activonline);
		TextView moreTextView = (TextView) headerView
				.findViewById(R.id.add_bankuai);
		rl_posttiezi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (AppUtils.isLoggedIn(activity)) {
					intent.setClass(activity, BBSPostingActivity.class);
				} else {
					// When logged out, the login screen receives the posting screen's class name
					// in the "activity" extra.
					intent.putExtra("activity",
							"cn.jaldator.music.BBS.BBSPostingActivity");
					intent.setClass(activity, UserLoginActivity.class);
				}
				activity.startActivity(intent);
			}
		});
		
		rl_activonline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				intent = new Intent(activity, BBSOnLineActivity.class);
				startActivity(intent);
				
			}
		});
		
		moreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, BBSAddModuleActivity.class);
				// Set before launching so that onResume, on return, can trigger a refresh. Request
				// code 200 is matched in onActivityResult.
				shouldRefresh = true;
				startActivityForResult(intent, 200);

			}
		});

		viewPager = (AutoScrollViewPager) headerView
				.findViewById(R.id.index_viewpager);
		WindowManager wm = activity.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		// The banner height is three eighths of the screen width; for example, a 1080-pixel-wide
		// display gives 1080*3/8 = 405 pixels.
		viewPager.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, width * 3 / 8));
		indicator = (CirclePage) headerView.findViewById(R.id.indicator);

		// Only pull-to-refresh is used; onLoadMore does nothing.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Because the header wraps the adapter, id is the row's index in moduleData
				// (position minus the one header), while a click on the header gives a negative id
				// and returns before moduleObj is used.
				JSONObject moduleObj = moduleData.optJSONObject((int) id);
				if (id < 0)
					return;
				Intent intent;
				// The product list opens only for a top-level module (istop 1) whose f_sp is
				// "tefufen"; every other module opens the content list.
				if(moduleObj.optString("f_sp").equals("tefufen")&&moduleObj.optInt("istop")==1){
					intent = new Intent(activity,
							BBSListProductActivity.class);
				}else{
					intent = new Intent(activity,
							BBSListContentActivity.class);
				}
				intent.putExtra("istop", moduleObj.optInt("istop"));
				// A top-level module passes its own f_id as cid and a child passes its parent id,
				// while eid is always the module's own f_id.
				if (moduleObj.optInt("istop") == 1) {
					intent.putExtra("cid", moduleObj.optString("f_id"));
				} else {
					intent.putExtra("cid", moduleObj.optString("f_parent_id"));
				}
				intent.putExtra("eid", moduleObj.optString("f_id"));
				startActivity(intent);
			}
		});

		UserDataStore userDataStore = new UserDataStore(activity);
		// If either cached string fails to parse, the field keeps its earlier value, which is null
		// on first creation; both later uses check for null.
		String bbsDataJson = userDataStore.getString("bbsIndex");
		String flashDataJson = userDataStore.getString("flashIndex");

		if (flashDataJson != null) {
			try {
				flashData = new JSONArray(flashDataJson);
			} catch (JSONException e) {
			}
		} else {
			flashData = new JSONArray();
		}

		if (bbsDataJson != null) {
			try {
				moduleData = new JSONArray(bbsDataJson);
			} catch (JSONException e) {
			}
		} else {
			moduleData = new JSONArray();
		}

		// Built with no items and resource 0; getView and getCount work straight from moduleData.
		adapter = new ModuleAdapter(activity, listView);
		listView.setHeaderDividersEnabled(false);
		listView.setAdapter(adapter);

		// The header is added only once per created view; firstLoad is reset when the view is destroyed.
		if (firstLoad) {
			firstLoad = false;
			listView.setHeaderDividersEnabled(false);
			listView.addHeaderView(headerView, null, true);
		}

		// The pager is set up only when cached banners exist; otherwise the first refresh sets it
		// up.
		if (flashData != null && flashData.length() > 0) {
			setupFlashPager();
		}
		return rootView;
	}

	@Override
	public void onRefresh() {
		refreshing = true;
		if (AppUtils.isNetworkAvailable(activity)) {
			// refreshing is cleared in applyResult once the task ends; the else branch clears it
			// right away and stops the pull header.
			new LoadIndexTask().execute("");
		} else {
			AppUtils.showToast(activity, "网络连接错误，请打开wifi或数据网络");
			refreshing = false;
			listView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Marks the first show done, builds an adapter over the current flashData and sizes the
	 * indicator to match. It then starts cycling every 5000 ms and attaches the page listener,
	 * which refreshFlashPager does not attach again.
	 */
	public void setupFlashPager() {
		flashFirstShow = false;
		pagerAdapter = new ImagePagerAdapter(activity, true, flashData);
		viewPager.setAdapter(pagerAdapter);
		indicator.setCount(flashData.length());
		viewPager.setCycle(true);
		viewPager.setInterval(5000L);
		viewPager.startAutoScroll();
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void refreshFlashPager(JSONArray flashData) {
		pagerAdapter = new ImagePagerAdapter(activity, true, flashData);
		viewPager.setAdapter(pagerAdapter);
		indicator.setCount(flashData.length());
		viewPager.setCycle(true);
		viewPager.setInterval(5000L);
		viewPager.startAutoScroll();
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			if (flashData.length() == 0) {

				indicator.setCurrentPage(0);
			} else
				indicator.setCurrentPage(position % flashData.length());
		}

		@Override
		public void onPageScrolled(int i, float v, int i1) {

		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	}

	/**
	 * doInBackground always returns null. The response is kept in the result field and read by
	 * applyResult on the UI thread.
	 */
	private class LoadIndexTask extends AsyncTask<String, Void, String> {

		JSONObject result;
		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			return requestData(params);
		}

		protected String requestData(String... params) {

			ApiClient apiClient = new ApiClient(activity);
			UserDataStore userDataStore = new UserDataStore(activity);

			try {
				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				String userID = "0";
				if (AppUtils.isLoggedIn(activity)) {
					userID = userDataStore.getString("uid");
				}
				// Sends "0" when logged out or when the stored uid is null or empty.
				if (userID == null || userID.length() < 1) {
					userID = "0";
				}
				multipartEntity.addPart("userid", new StringBody(userID));

				// If the post throws, the exception is printed and result stays null, so
				// applyResult shows the failure toast.
				result = apiClient.post("MusicGetDisplayList", multipartEntity);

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
		protected void onPostExecute(String pResult) {
			applyResult(pResult);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void applyResult(String s) {
			// The dialog and the refreshing flag are cleared before the listView check, so both
			// happen even when the view is gone.
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			refreshing = false;

			if (listView != null) {
				listView.stopRefresh();
				listView.stopLoadMore();
				UserDataStore userDataStore = new UserDataStore(activity);
				// Reset before result is checked, so a failed load also leaves flashData empty.
				flashData = new JSONArray();
				if (result != null) {
					JSONArray moduleData = result.optJSONArray("module");
					JSONArray hideModuleData = result.optJSONArray("hidemodule");
					String likedModulesJson = userDataStore.getString("pLikeModule");
					JSONArray pLikeModuleData;

					try {
						pLikeModuleData = new JSONArray(likedModulesJson);
					} catch (JSONException e) {
						e.printStackTrace();
						pLikeModuleData = null;
					}
					
					// The stored value "none" means the server's module list is shown unchanged;
					// any other value merges liked hidden modules into it.
					if (!userDataStore.getString("pLikeModule").equals("none")) { 
						     BBSIndexFragment.this.moduleData= new JSONArray(); 
						     BBSIndexFragment.this.moduleData=mergeModules(moduleData, hideModuleData, pLikeModuleData);
	
					} else {						
						BBSIndexFragment.this.moduleData= new JSONArray();
						for (int k = 0; k < moduleData.length(); k++) {
							try {
								BBSIndexFragment.this.moduleData.put(moduleData.get(k));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					JSONArray flashData = result.optJSONArray("flash");
					for (int j = 0; j < flashData.length(); j++) {
						try {
							BBSIndexFragment.this.flashData.put(flashData.get(j));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Caches the merged list under "bbsIndex", which the next onCreateView reads.
					// The server's raw banner, module and hidden-module arrays go under
					// "flashIndex", "defaultmodule" and "hidemodule".
					userDataStore.putString(BBSIndexFragment.this.moduleData.toString(),
							"bbsIndex");
					userDataStore.putString(flashData.toString(), "flashIndex");
					userDataStore.putString(moduleData.toString(),
							"defaultmodule");
					userDataStore.putString(hideModuleData.toString(),
							"hidemodule");

					// Hides the pager when there are no banners; otherwise flashFirstShow picks a
					// full setup or a rebuilt adapter.
					if (BBSIndexFragment.this.flashData==null||BBSIndexFragment.this.flashData.length()==0) {
						viewPager.setVisibility(View.GONE);

					} else {
						BBSIndexFragment.this.viewPager.setVisibility(View.VISIBLE);
						if (BBSIndexFragment.this.flashData.length() > 0) {
							if (flashFirstShow)
								setupFlashPager();
							else
								refreshFlashPager(BBSIndexFragment.this.flashData);
						}
					}
					adapter.notifyDataSetChanged();
				} else {
					AppUtils.showToast(activity, "加载失败，请稍后重试");
				}
			}
		}
	}

	/**
	 * Keeps each hidden module whose f_id appears in the liked list, in hidden-list order, and
	 * joins them to the default modules with AppUtils.mergeJsonArrays. The merged array is stored
	 * under "pLikeModule" and returned. For example, hidden [A,B,C] with liked B and C gives
	 * [B,C]; the break stops the inner loop, so each hidden module is added at most once.
	 */
	private JSONArray mergeModules(JSONArray defaultModule,
			JSONArray hideModule, JSONArray pLikeModule) {

		JSONArray resultJSONArray = new JSONArray();
		// keep the hidden modules that are also in the user's liked list
		int keptCount = 0;
		for (int i = 0; i < hideModule.length(); i++) {
			for (int j = 0; j < pLikeModule.length(); j++) {

				JSONObject likeModuleObj = pLikeModule.optJSONObject(j);
				JSONObject hideModuleObj = hideModule.optJSONObject(i);

				if (hideModuleObj.optString("f_id").equals(
						likeModuleObj.optString("f_id"))) {
				
					try {
						resultJSONArray.put(keptCount, hideModuleObj);
						keptCount += 1;
						break;
						
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}

				
			}
		}

		JSONArray mergedJSONArray = new JSONArray();
		mergedJSONArray = AppUtils.mergeJsonArrays(defaultModule, resultJSONArray);

		UserDataStore userDataStore = new UserDataStore(
				activity);
		userDataStore.putString(mergedJSONArray.toString(), "pLikeModule");

		return mergedJSONArray;
	}

	/**
	 * Holds no items itself; both getView and getCount read the enclosing fragment's moduleData.
	 */
	public class ModuleAdapter extends ArrayAdapter<Object> {

		private final Activity activity;

		public ModuleAdapter(final Activity activity, ListView listView) {
			super(activity, 0);
			this.activity = activity;
		}

		@Override
		public View getView(final int position, View itemView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) activity.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = null;
			// A new row is inflated on every call, and the recycled itemView is ignored.
			rowView = inflater.inflate(R.layout.bbs_list_item, null);

			RoundedImageView img = (RoundedImageView) rowView
					.findViewById(R.id.iv_community_item_pic);
			TextView community_name = (TextView) rowView
					.findViewById(R.id.tv_community_name);
			TextView community_people_num = (TextView) rowView
					.findViewById(R.id.tv_community_people_num);
			TextView community_news_num = (TextView) rowView
					.findViewById(R.id.tv_community_news_num);
			TextView community_news_content = (TextView) rowView
					.findViewById(R.id.tv_community_news_content);
			TextView community_todaynews_num = (TextView) rowView
					.findViewById(R.id.tv_community_todaynews_num);
			JSONObject moduleJsonObject = null;
			moduleJsonObject = moduleData.optJSONObject(position);

			community_name.setText(moduleJsonObject.optString("f_description"));
			community_people_num.setText("  "
					+ moduleJsonObject.optString("f_threads"));
			community_news_num.setText("  "
					+ moduleJsonObject.optString("f_reviews"));
			community_news_content.setText(" "
					+ moduleJsonObject.optString("f_rule"));
			community_todaynews_num.setText("今日 : "
					+ moduleJsonObject.optString("f_todayreviews"));
			String picUrl = moduleJsonObject.optString("f_picurl");

			img.setCornerRadius(3.0F);

			UserDataStore userDataStore = new UserDataStore(
					BBSIndexFragment.this.activity);
			// The wifi-only setting is stored as the int 1. An empty picUrl also skips the image.
			boolean isWifi = userDataStore.getInt("isWifi") == 1 ? true : false;
			// images are skipped on mobile data when the wifi-only setting is on
			if ((!isWifi || !AppUtils.getNetworkType(BBSIndexFragment.this.activity).equals("mobile"))
					&& picUrl.length() != 0) {
				// A drawable named "bbs_" plus the module's f_id is used when
				// AppUtils.getDrawableByName finds one; otherwise the image is loaded from picUrl.
				String drawableName = "bbs_" + moduleJsonObject.optString("f_id");
				Drawable drawable = AppUtils.getDrawableByName(BBSIndexFragment.this.activity, drawableName);
				if (drawable != null) {
					img.setImageDrawable(drawable);
				} else
					AppUtils.loadImage(picUrl, img, null, 0);
			}

			return rowView;
		}

		@Override
		public int getCount() {

			return moduleData == null ? 0 : moduleData.length();

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);
		// Restarts the scrolling that onPause stopped.
		viewPager.startAutoScroll();
		// Refreshes only when shouldRefresh was set and more than 3600 milliseconds have passed
		// since lastRefreshTime.
		if (System.currentTimeMillis() - lastRefreshTime > 3600L && shouldRefresh) {
			onRefresh();
			shouldRefresh = false;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the add-module launch; resultCode is not checked. moduleData is reloaded from
		// "pLikeModule" through the application's preference store. If parsing fails it stays null
		// and the list shows no rows.
		if (requestCode == 200) {
			moduleData = null;

			String likedModulesJson = MusicApplication.getInstance().getPrefStore(activity)
					.getString("pLikeModule");
			try {
				moduleData = new JSONArray(likedModulesJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
		// Pairs with the restart in onResume so the banner does not scroll while the fragment is
		// paused.
		viewPager.stopAutoScroll();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Resetting both flags lets the next onCreateView add the header to its new list and lets
		// setupFlashPager attach the page listener again.
		firstLoad = true;
		flashFirstShow = true;
	}

}
