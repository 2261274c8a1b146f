/*
 * Fetches and lists wishes from the server like WishView, setting up the ad banner and back button
 * in onCreate before the list. loadWishes starts a WishView2LoadTask and binds the adapter to the
 * shared wishes list immediately; the task fetches in the background through fetchWishes and, on
 * success, replaces the list contents on the main thread. onPreExecute is empty and cancelling
 * needs no cleanup. onResume may start another load depending on lastLoadTime.
 */
package cn.jaldator.music.Wish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.model.WishItem;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Same wish list as WishView, plus an ad banner and a back button bound through BackButtonBinder. No
 * loading dialog is shown while fetching.
 */
public class WishView2 extends Activity {

	private ApiClient requester;
	private WishView2Adapter adapter;
	private Activity activity;
	private ListView listView;
	private ArrayList<WishItem> wishes;
	private WishView2LoadTask loadTask;
	/**
	 * Set from the task's background thread when each load starts and compared in onResume.
	 */
	private long lastLoadTime;
	private BackButtonBinder backButtonBinder;
	/**
	 * Written by fetchWishes and copied into the running task's failed flag right after the call.
	 */
	private boolean lastFetchFailed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wish_view2);	
		AppUtils.applyTheme(this,0);
		
		//adv
		AdvView advManger = new AdvView(this);
		advManger.showAdv();
		
		backButtonBinder = new BackButtonBinder(this);
		backButtonBinder.bindGoBack();
		
		activity = this;

		requester = new ApiClient(activity);

		if (wishes == null) {
			wishes = new ArrayList<WishItem>();
		}

		Button btnFB = (Button) activity.findViewById(R.id.fb_button);
		btnFB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Activity页面跳转
				Intent intent = new Intent();
				intent.setClass(activity, WishSendActivity.class);
				activity.startActivity(intent);
			}

		});

		loadWishes();
	}

	public void loadWishes() {
		// Without a connection no task starts and the adapter stays unset until a load from
		// onResume succeeds.
		if (isNetworkAvailable(activity)) {
			loadTask = new WishView2LoadTask();
			loadTask.execute("");

			// The adapter wraps the same wishes list the task fills later, so a successful load
			// only has to notify it.
			showWishList(wishes);
		} else {
			AppUtils.showNetworkError(activity,false);
		}
	}

	public void showWishList(final ArrayList<WishItem> wishList) {
		listView = (ListView) activity.findViewById(R.id.activity_listView);
		adapter = new WishView2Adapter(activity, wishList,listView);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// ArrayAdapter uses the row position as its id, so id indexes wishList; the wish
				// id goes out as a string extra named aid.
				intent.putExtra("aid", "" + wishList.get((int)id).getId());
				// 指定intent要启动的类
				intent.setClass(activity, WishInfoActivity.class);
				// 启动一个新的Activity
				activity.startActivity(intent);

			}

		});
	}


	/**
	 * Called on the background thread. lastFetchFailed starts true and is cleared only once
	 * request and getWishList both return, so any caught exception leaves it true and the empty
	 * list is returned rather than null.
	 */
	public ArrayList<WishItem> fetchWishes(String action, String params)
	{
		ArrayList<WishItem> fetched = new ArrayList<WishItem>();
		lastFetchFailed = true;
		try {
			requester.request(action, params);// wishget
			fetched = requester.getWishList();
			lastFetchFailed = false;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fetched;
	}

	/**
	 * 判断是否有网络连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// No active network is treated the same as a disconnected one.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);

		// 距上次加载超过3600毫秒则重新加载
		if ((System.currentTimeMillis() - lastLoadTime) > 1 * 60 * 60) {
			loadTask = new WishView2LoadTask();
			loadTask.execute("");
		}
	}

	@Override
    public void onPause() {
    	super.onPause();
    	StatService.onPause(activity);
    }
	
	@Override
    public void onDestroy() {
    	if (loadTask != null) {
    		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the list is
    		// not touched after destruction.
    		loadTask.cancel(true);
    	}
    	super.onDestroy();
    }

	private class WishView2LoadTask extends
			AsyncTask<String, Void, String> {
		private ArrayList<WishItem> fetched;
		private boolean failed;

		@Override
		protected String doInBackground(String... params) {
			return loadWishes(params);
		}

		@Override
		protected void onPostExecute(String result) {
			refreshList(result);
		}

		@Override
		protected void onPreExecute() {

		}

		protected String loadWishes(String... params) {
			// Recorded before fetching, so it marks the start of the load.
			lastLoadTime = System.currentTimeMillis();

			fetched = fetchWishes("wishget", "NO");
			// Taken at once since lastFetchFailed is shared with any other task.
			failed = lastFetchFailed;

			// The return value is unused; fetched and failed carry the result to refreshList.
			return null;
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();

		}

		protected void refreshList(String result) {

			// A failed load keeps the old wishes and only shows an error.
			if (failed) {
				AppUtils.showNetworkError(activity,false);
				return;
			}
			// Each successful load replaces the list on the main thread, and the adapter is told.
			wishes.clear();
			wishes.addAll(fetched);
			// Still unset when loadWishes never bound an adapter, such as after starting offline
			// and then loading from onResume.
			if (adapter == null) {
				showWishList(wishes);
			}
			adapter.notifyDataSetChanged();
		}

	}

	public class WishView2Adapter extends ArrayAdapter<WishItem> {
		private Activity activity;
		int cellIndex = 0;

		public WishView2Adapter(Activity activity, List<WishItem> wishList,ListView listView) {
			super(activity, 0, wishList);
			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// inflate the list item layout
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a fresh activity_view_cell row, ignoring convertView.
			View view = inflater.inflate(R.layout.activity_view_cell, null);

			TextView titleTextView = (TextView) view
					.findViewById(R.id.activity_title);
			TextView addressTextView = (TextView) view
					.findViewById(R.id.activity_address);
			TextView timeTextView = (TextView) view
					.findViewById(R.id.activity_time);

			// get the current item to display in a row
			WishItem wish = getItem(position);

			// set this row's text
			titleTextView.setText(wish.getTitle());
			addressTextView.setText(wish.getAddress());
			// The time field is always left empty.
			timeTextView.setText("");

			// return the view
			return view;
		}
	}

}
