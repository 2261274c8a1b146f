/*
 * Shows the album index list: it restores the album list and an optional ad entry from the
 * UserDataStore cache, then refreshes both from the GetSpecialList API in an AsyncTask and writes
 * the new results back to the cache. The albumList and adList fields are shared by AlbumAdapter
 * and the item click handler. Both map rows the same way: the first ad's f_key is the row where
 * the ad sits, and album rows after it move down by one. A refresh runs on create, on
 * pull-to-refresh, and on resume once enough time has passed. The back button offers minimize,
 * cancel or exit.
 */
package cn.jaldator.music.Album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.UpdateChecker;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumIndexActivity extends Activity implements
		XListView.IXListViewListener {

	private Activity activity;
	private XListView listView;
	private AlbumAdapter adapter;
	/**
	 * Holds the album objects taken from the response's "special" array; the field is replaced,
	 * not cleared, on each successful refresh.
	 */
	private JSONArray albumList;
	/**
	 * Only the first element is ever read; a refresh fills it with zero or one "adment" object.
	 */
	private JSONArray adList;
	/**
	 * Set in milliseconds at the start of each fetch; it is 0 until then, so the first onResume
	 * always sees a large elapsed time.
	 */
	private long lastRefreshTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_view);
		AppUtils.applyTheme(this, 0);
		this.activity = this;
		// 获取缓存
		UserDataStore store = new UserDataStore(this);
		String albumArrayCache = store.getString("albumArray");
		String albumAdCache = store.getString("AlbumAdment");
		// A missing or unparsable cache falls back to an empty array, so getCount and the click
		// lookup never work on a null array.
		if (albumArrayCache != null) {
			try {
				albumList = new JSONArray(albumArrayCache);
			} catch (JSONException e) {
				albumList = new JSONArray();
			}
		} else {
			albumList = new JSONArray();
		}

		if (albumAdCache != null) {
			try {
				adList = new JSONArray(albumAdCache);
			} catch (JSONException e) {
				adList = new JSONArray();
			}
		} else {
			adList = new JSONArray();
		}
		// 检测更新
		UpdateChecker checker = new UpdateChecker(this);
		checker.checkUpdate();

		// Must run before onRefresh, because onRefresh calls listView.stopRefresh when offline.
		initListView();

		onRefresh();// 刷新
	}

	public void initListView() {

		listView = (XListView) activity.findViewById(R.id.index_listView);
		// Pull-to-load-more is off, which matches the empty onLoadMore.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		adapter = new AlbumAdapter(activity, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked id is compared with the ad's f_key as a row index. For example, with
				// f_key 2, id 2 opens the ad's target, and id 3 reads albumList index 2.
				Intent intent = new Intent();
				JSONObject album;
				// 点击在广告上处理
				if (adList.length() > 0
						&& adList.optJSONObject(0).optInt("f_key") == (int) id) {

					album = adList.optJSONObject(0);
					AppUtils.openTarget(activity, album.optString("f_from"),
							album.optString("f_art_id"), null);

				} else {
					if (adList.length() > 0
							&& adList.optJSONObject(0).optInt("f_key") < (int) id) {
						// Rows after the ad row are shifted back by one; with f_key 2, id 5
						// becomes albumList index 4.
						id--;
					}
					album = albumList.optJSONObject((int) id);
					intent.putExtra("title", album.optString("f_name"));
					// The f_id value is passed on as a string extra, next to the album name as the
					// title.
					intent.putExtra("f_id", "" + album.optString("f_id"));
					intent.setClass(activity, AlbumInfoActivity.class);
					activity.startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// 加载网络数据
		if (AppUtils.isNetworkAvailable(activity)) {
			// A new task is created per refresh, because an AsyncTask instance can only be
			// executed once.
			LoadAlbumsTask task = new LoadAlbumsTask();
			task.execute("");
		} else {
			AppUtils.showToast(activity, "网络连接错误，请打开wifi或数据网络");
			// Without a network the pull-to-refresh header is stopped here, since no task will do
			// it.
			listView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onResume() {
		super.onResume();
		//统计
		StatService.onResume(activity);
		// 距上次刷新超过 3600 毫秒时刷新
		long elapsed = System.currentTimeMillis() - lastRefreshTime;
		// The threshold is 3600 milliseconds (3.6 seconds), compared against the time the last
		// fetch started.
		if (elapsed > 3600) {
			onRefresh();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(activity);
	}

	/**
	 * 加载专辑列表Task
	 * 
	 */
	private class LoadAlbumsTask extends AsyncTask<String, Integer, String> {
		/**
		 * Shown in onPreExecute and dismissed in applyResult, on both the success and the failure
		 * path.
		 */
		private LoadingDialog loadingDialog;
		/**
		 * Written on the background thread and read in onPostExecute; AsyncTask orders these two
		 * steps. A null value at the end means no request succeeded.
		 */
		JSONObject response;


		@Override
		protected void onPreExecute() {
			loadingDialog = AppUtils.showLoadingDialog(activity);

		}

		@Override
		protected String doInBackground(String... params) {

			return fetchAlbumList(params);
		}

		;

		/**
		 * Records the refresh time first. It then posts once with no body, and again with date,
		 * province and city. The second response overwrites the first unless it throws, in which
		 * case the first result, or null, remains. The returned string is always null, so the
		 * result travels only through the response field.
		 */
		protected String fetchAlbumList(String... param) {
			lastRefreshTime = System.currentTimeMillis();
			ApiClient api = new ApiClient(activity);
			UserDataStore store = new UserDataStore(activity);
			// Province and city are read once here and sent as strings in the second request.
			int province = store.getInt("province");
			int city = store.getInt("city");
			store.getString("bithdayText");

			try {
				response = api.post("GetSpecialList", (MultipartEntity) null);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 按日期及地区请求专辑信息
			try {
				// When isRewrite is 1, the String[][] overload of post is used with all three
				// fields. Any other value sends the multipart entity, which carries only the date.
				int isRewrite = store.getInt("isRewrite");
				String birthText = store.getString("bithdayText");
				
				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addPart("date", new StringBody(birthText,
						Charset.forName("UTF-8")));

				// Each row is a key/value pair: date, province, city.
				String[][] params = new String[3][2];
				params[0][0] = "date";
				params[0][1] = birthText;
				params[1][0] = "province";
				params[1][1] = province + "";
				params[2][0] = "city";
				params[2][1] = city + "";
				if (isRewrite == 1) {
					response = api.post("GetSpecialList", params);
				} else {
					response = api.post("GetSpecialList", multipartEntity);
				}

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

		@Override
		protected void onPostExecute(String result) {
			applyResult(result);
		}

		/**
		 * Dismisses the dialog and stops both list headers before the null check, so a failed
		 * request still ends the loading UI.
		 */
		protected void applyResult(String result) {
			AppUtils.dismissLoadingDialog(activity, loadingDialog);
			listView.stopRefresh();
			listView.stopLoadMore();
			// 请求失败时保留原有数据
			if (response == null) {
				return;
			}
			
			// New arrays are assigned rather than cleared in place; the adapter and click handler
			// read the fields, so they pick them up.
			albumList = new JSONArray();
			adList = new JSONArray();
			// 从请求的结果得到专辑列表集合
			JSONArray array = response.optJSONArray("special");
			// A missing "special" array leaves the album list empty; entries that fail get() are
			// skipped.
			for (int i = 0; array != null && i < array.length(); i++) {
				try {
					albumList.put(array.get(i));
				} catch (JSONException e) {
				}
			}

			// 广告
			JSONObject object = response.optJSONObject("adment");
			// An absent or empty "adment" object leaves adList empty, so no row is reserved for an
			// ad.
			if (object != null && object.length() != 0) {
				adList.put(response.optJSONObject("adment"));
			}

			// 保存缓存
			UserDataStore store = new UserDataStore(activity);
			// putString takes the value first and the key second; the keys match those read in
			// onCreate.
			store.putString(albumList.toString(), "albumArray");
			store.putString(adList.toString(), "AlbumAdment");
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 专辑列表Adapter
	 */
	public class AlbumAdapter extends ArrayAdapter<Object> {
		private Activity context;
		int offset = 0;

		public AlbumAdapter(Activity ctx, ListView listview) {
			// Resource id 0 is passed because getView inflates its own layouts, and the adapter
			// stores no items of its own.
			super(ctx, 0);
			context = ctx;
		}

		@Override
		public int getCount() {
			// The row count is albums plus ads; 10 albums and one ad give 11 rows.
			return albumList.length() + adList.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject album;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.index_listview_cell, null);

			// 当有广告数据时，取第一条广告，f_key 是广告的显示位置
			if (adList.length() > 0
					&& adList.optJSONObject(0).optInt("f_key") == position) {
				// The ad row uses its own layout and returns early, so the album field lookups
				// below are skipped.
				view = inflater.inflate(R.layout.index_adv_cell, null);
				ProgressBar waitingBar = (ProgressBar) view
						.findViewById(R.id.waiting_bar);
				ImageView advImageView = (ImageView) view
						.findViewById(R.id.adv_image);

				String advImageUrl = adList.optJSONObject(0).optString(
						"f_picurl");
				if (advImageUrl.length() != 0) {
					AppUtils.loadImage(advImageUrl, advImageView, waitingBar, 0);
				}
				return view;
			} else if (adList.length() > 0
					&& adList.optJSONObject(0).optInt("f_key") < position) {
				// This applies the same shift as the click handler, so rows after the ad read the
				// preceding album index.
				position--;
			}

			TextView albumName = (TextView) view.findViewById(R.id.albumName);
			TextView albumSubName = (TextView) view.findViewById(R.id.albumDis);
			TextView albumNumText = (TextView) view.findViewById(R.id.albumNum);
			ImageView albumImage = (ImageView) view
					.findViewById(R.id.album_imageView);
			ProgressBar waitingBar = (ProgressBar) view
					.findViewById(R.id.waiting_bar);

			album = albumList.optJSONObject(position);

			albumName.setText(album.optString("f_name"));
			albumSubName.setText(album.optString("f_desc"));
			albumNumText.setText("歌曲共" + album.optString("f_num") + "首");

			// 载入图片
			String imageUrl = album.optString("f_picurl");
			// An empty picture URL shows the no_pic placeholder and hides the progress bar, which
			// would otherwise stay visible.
			if (imageUrl.length() != 0) {
				AppUtils.loadImage(imageUrl, albumImage, waitingBar, 0);
			} else {
				albumImage.setImageResource(R.drawable.no_pic);// 配置默认图片
				waitingBar.setVisibility(ProgressBar.GONE); // 隐藏进度条
			}
			return view;
		}

	}
	
	@Override
    public void onBackPressed() {
         new AlertDialog.Builder(this).setMessage("是否退出")
         .setPositiveButton("最小化", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {            
                 // Minimize launches the home screen, so this activity stays alive in the
                 // background.
                 Intent home = new Intent(Intent.ACTION_MAIN);
                 home.addCategory(Intent.CATEGORY_HOME);
                 startActivity(home);
             }
         })
         .setNegativeButton("取消", new DialogInterface.OnClickListener() {            
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.cancel();
             }
         })
         .setNeutralButton("退出", new DialogInterface.OnClickListener() {            
             @Override
             public void onClick(DialogInterface dialog, int which) {
            	 // Stops the music service if an instance exists, then System.exit ends the whole
            	 // process.
            	 if(MusicService.instance!=null){
            		 MusicService.instance.stopSelf();
            	 }
            	 System.exit(0);
             }
         })
         .show();
    }
}
