/*
 * Shows a list of wishes fetched from the server, and opens a detail screen or a send screen from
 * it. onCreate creates the ApiClient and the list, then loadWishes starts a WishViewLoadTask and
 * binds the adapter to the shared wishes list at once, so the list starts empty. The task runs
 * fetchWishes off the main thread, which records success in lastFetchFailed, then on the main
 * thread copies the result into wishes and notifies the adapter. onResume may start another load
 * based on lastLoadTime, and onDestroy cancels the latest task and closes its loading dialog.
 */
package cn.jaldator.music.Wish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class WishView extends Activity {

	private ApiClient requester;
	private WishViewAdapter adapter;
	private Activity activity;
	private ListView listView;
	private ArrayList<WishItem> wishes;
	private WishViewLoadTask loadTask;
	/**
	 * Set from the task's background thread at the start of each load and read in onResume.
	 */
	private long lastLoadTime;
	/**
	 * Written by fetchWishes; each load task copies it into its own failed flag right after the
	 * call.
	 */
	private boolean lastFetchFailed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wish_view);
		
		AppUtils.applyTheme(this,0);
	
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
		// Without a connection no task starts here, and the adapter stays unset until a later load
		// started from onResume succeeds.
		if (isNetworkAvailable(activity)) {
			loadTask = new WishViewLoadTask();
			loadTask.execute("");

			// Binds the adapter to the same wishes list that the task later fills, so the task
			// only has to notify it.
			showWishList(wishes);
		} else {
			AppUtils.showNetworkError(activity,true);
		}
	}

	public void showWishList(final ArrayList<WishItem> wishList) {
		listView = (ListView) activity.findViewById(R.id.activity_listView);
		adapter = new WishViewAdapter(activity, wishList, listView);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// ArrayAdapter reports each row's position as its id, so id indexes wishList
				// directly; the wish id is passed as a string extra under aid.
				intent.putExtra("aid", "" + wishList.get((int)id).getId());
				// 指定intent要启动的类
				intent.setClass(activity, WishInfoActivity.class);
				// 启动一个新的Activity
				activity.startActivity(intent);

			}

		});
	}


	/**
	 * Runs on the load task's background thread. lastFetchFailed is set true first and cleared
	 * only after both request and getWishList return, so any of the three caught exceptions leaves
	 * it true and returns the empty list instead of null.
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
		// A null active network counts as no connection.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(activity);

		// 距上次加载超过3600毫秒则重新加载
		if ((System.currentTimeMillis() - lastLoadTime) > 1 * 60 * 60) {
			loadTask = new WishViewLoadTask();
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
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so refreshList does
		// not run after destruction; the dialog is closed here as well.
		if (loadTask != null) {
			loadTask.cancel(true);
			AppUtils.dismissLoadingDialog(activity, loadTask.progressDialog);
		}
		super.onDestroy();
	}

	private class WishViewLoadTask extends
			AsyncTask<String, Void, String> {
		private ArrayList<WishItem> fetched;
		private boolean failed;
		/**
		 * Created in onPreExecute on the main thread and closed in refreshList, onCancelled or the
		 * activity's onDestroy.
		 */
		private LoadingDialog progressDialog;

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
			progressDialog = AppUtils.showLoadingDialog(activity);
		}

		protected String loadWishes(String... params) {
			// Stamped before the fetch, so the time marks when loading began, not when it ended.
			lastLoadTime = System.currentTimeMillis();

			fetched = fetchWishes("wishget", "NO");
			// Copied at once because lastFetchFailed belongs to the activity and another task
			// could overwrite it.
			failed = lastFetchFailed;

			// The String result carries nothing; fetched and failed pass the outcome to
			// refreshList.
			return null;
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();

			AppUtils.dismissLoadingDialog(activity, progressDialog);
		}

		protected void refreshList(String result) {

			AppUtils.dismissLoadingDialog(activity, progressDialog);

			// On failure the previous wishes stay on screen and only an error is shown.
			if (failed) {
				AppUtils.showNetworkError(activity,false);
				return;
			}
			// Each successful load replaces the list on the main thread.
			wishes.clear();
			wishes.addAll(fetched);
			// The adapter is still unset when no earlier loadWishes call bound it, such as a load
			// started from onResume after starting offline.
			if (adapter == null) {
				showWishList(wishes);
			}
			adapter.notifyDataSetChanged();
		}

	}

	public class WishViewAdapter extends ArrayAdapter<WishItem> {
		private Activity activity;
		int cellIndex = 0;

		public WishViewAdapter(Activity activity, List<WishItem> wishList,ListView listView) {
			super(activity, 0, wishList);
			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// inflate the list item layout
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.wish_view_cell, null);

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
			// The time field is always cleared rather than filled from the item.
			timeTextView.setText("");

			// return the view
			return view;
		}
	}

	//返回处理
	
	@Override
	public void onBackPressed() {
			// Replaces the default back behaviour with a three-button dialog; the activity is only
			// left through the positive or neutral button.
			new AlertDialog.Builder(this)
			.setMessage("\u662f\u5426\u9000\u51fa")
			.setPositiveButton("\u6700\u5c0f\u5316", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int which) {
					// The positive button goes to the home screen without finishing this activity.
					Intent homeIntent = new Intent(Intent.ACTION_MAIN); 
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					WishView.this.startActivity(homeIntent);	
				}
			})
			.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int which) {
					dialoginterface.cancel();
				}
			})
			.setNeutralButton("\u9000\u51fa", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The neutral button stops the music service if an instance is registered,
					// then ends the whole process.
					if (MusicService.instance != null) {
						MusicService.instance.stopSelf();
					}
					System.exit(0);
				}
			}).show();
		}

}
