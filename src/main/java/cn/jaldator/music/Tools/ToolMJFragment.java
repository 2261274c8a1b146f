/*
 * Lazily loads a list of folk items from the GetMinjian API the first time the fragment is both
 * visible and has a view. Each item's title is shown in a ListView row that opens the item through
 * AppUtils.openTarget. onCreateView and setUserVisibleHint can each start the load, depending on
 * which one finds both conditions true. isFirstLoad stays true until a list is received, so a
 * failed load is tried again on the next such call. A loaded list survives view recreation and is
 * reattached in onCreateView.
 */
package cn.jaldator.music.Tools;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolMJFragment extends Fragment {
//	 民间列表数据
	private JSONArray minjianList;
//	 界面布局文件
	private View rootView;
//	 是否尚未加载过数据
	private boolean isFirstLoad = true;
//	 民间列表的视图
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mingjian_view, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.getbaby_listview);
		listView.setDividerHeight(0);
		// A list kept from an earlier load is reattached when the view is recreated, without a new
		// request.
		if (minjianList != null) {
			listView.setAdapter(new MJAdapter());
		} else if (getUserVisibleHint() && isFirstLoad) {
			loadData();
		}
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before onCreateView. Then getView() is null and loading is skipped,
		// and onCreateView starts it once the view exists if the fragment is still visible.
		if (isVisibleToUser && isFirstLoad && getView() != null) {
			loadData();
		}
	}

	private void loadData() {
		// Without network nothing happens and no message is shown; the load runs again on a later
		// visibility change or view creation while isFirstLoad is true.
		if (AppUtils.isNetworkAvailable(getActivity())) {
			new MJLoadTask().execute();
		}
	}

	/**
	 * 民间listview列表的适配器
	 */
	class MJAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Adapters are only created after minjianList has been checked to be non-null.
			return minjianList.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.getbaby_list_item, parent, false);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.minjian_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is replaced on every call and captures this position's item, so a
			// recycled row opens the item it currently shows.
			final JSONObject item = minjianList.optJSONObject(position);
			holder.titleView.setText(item.optString("f_title"));
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AppUtils.openTarget(getActivity(), item.optString("f_from"), item.optString("f_art_id"), item);
				}
			});
			return convertView;
		}
	}

	class ViewHolder {
		TextView titleView;
	}

	/**
	 * 加载民间数据
	 */
	class MJLoadTask extends AsyncTask<String, String, String> {
//		 返回的数据
		private JSONObject response;
//		 网络请求
		private ApiClient httpClient;
//		 数据加载框
		private LoadingDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			return requestData(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			httpClient = new ApiClient(getActivity());
			progressDialog = AppUtils.showLoadingDialog(getActivity());
		}

		protected String requestData(String... params) {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				// An empty multipart body is posted; this request sends no parameters.
				response = httpClient.post("GetMinjian", entity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showResult(String result) {
			super.onPostExecute(result);
			AppUtils.dismissLoadingDialog(getActivity(), progressDialog);
			// A null response, left by a caught exception, closes the dialog with no toast.
			if (response != null) {
				if (response.optInt("error") != 0) {
					AppUtils.showToast(getActivity(), response.optString("msg"));
				} else {
					minjianList = response.optJSONArray("list");
					if (minjianList != null) {
						// 显示数据
						MJAdapter adapter = new MJAdapter();
						listView.setAdapter(adapter);
						isFirstLoad = false;
					}
				}
			}
		}
	}
}
