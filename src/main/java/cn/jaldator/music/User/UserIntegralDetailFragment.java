/*
 * Shows the signed-in user's points history as a paged pull-to-refresh list. Every page request
 * goes through loadIntegralList, which posts the stored session values and a zero-based page
 * number. The reply arrives in onResponse with a tag saying what to do with it: tag 0 replaces the
 * list and tag 1 appends to it. currentPage and totalPages are shared between the list listener
 * and onResponse, so a failed load-more can roll the page counter back. IntegralAdapter draws each
 * JSON row as a description, a signed amount and a date.
 */
package cn.jaldator.music.User;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIntegralDetailFragment extends Fragment implements ApiRequestTask.ResponseCallback{
	private XListView listView;
	private View rootView;		
	private JSONArray integralList;
	private IntegralAdapter adapter;
	private Activity activity;
	/**
	 * Zero-based index of the last page requested; it is incremented before a load-more request
	 * and reset to 0 on refresh.
	 */
	private int currentPage = 0;
	/**
	 * Page count read from the "total" field of every response, whether or not the response
	 * reports an error.
	 */
	private int totalPages;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		activity = getActivity();
		rootView = inflater.inflate(R.layout.user_integral_detailfragment, null);
		
       listView = (XListView) rootView.findViewById(R.id.xlistview);

        // Requests page 0 with tag 0, so the reply replaces the list and attaches the adapter to
        // the list view.
        loadIntegralList(currentPage, 0);
        integralList = new JSONArray();
        adapter = new IntegralAdapter(integralList);
        
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        
        listView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				currentPage = 0;
                loadIntegralList(currentPage, 0);

			}
			
			@Override
			public void onLoadMore() {
				// Pages are zero-based, so with a total of 3 the last page is 2: at currentPage 2
				// the check 3 >= 3 holds and no request is sent.
				if(currentPage + 1 >= totalPages) {
					new AlertDialog.Builder(activity)
					.setMessage("已经达到最后一页")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					}
					}).show();
					
					// The footer's loading state is cleared here because no response will arrive
					// to clear it.
					listView.stopLoadMore();
					return;
				}
				
				// Without a network the page counter is left unchanged, so a later attempt asks
				// for the same page.
				if(AppUtils.isNetworkAvailable(activity)){
					currentPage++;
                    loadIntegralList(currentPage, 1);
				} else {
					listView.stopLoadMore();
				}
																				
			}
		});

		return rootView;
	}

	/**
	 * Posts uid, sid, code and btime from the app's preference store, plus the page as "p". The
	 * tag is handed back unchanged to onResponse, where it chooses between replacing (0) and
	 * appending (1).
	 */
	private void loadIntegralList(int page,int tag) {
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		UserDataStore userDataStore = MusicApplication.getInstance().getPrefStore(getActivity()); 	
		try {
			multipartEntity.addPart("uid",
					new StringBody(userDataStore.getString("uid"), Charset.forName("UTF-8")));
			multipartEntity.addPart("sid",
					new StringBody(userDataStore.getString("sid"), Charset.forName("UTF-8")));
			multipartEntity.addPart("code",
					new StringBody(userDataStore.getString("code"),Charset.forName("UTF-8")));
			multipartEntity.addPart("btime",
					new StringBody(userDataStore.getString("btime"), Charset.forName("UTF-8")));			
			multipartEntity.addPart("p", new StringBody(page+""));
			
		} catch (UnsupportedEncodingException e) {
		}
		ApiRequestTask task = new ApiRequestTask(getActivity(), "GetMyJifenList", multipartEntity, tag);
		task.setCallback(this);
		task.setRequestAction("music");
		task.setDialogMode(1);
		task.execute();
	}

	@Override
	public void onResponse(JSONObject result, int tag) {
		
		int error = result.optInt("error");

		// Both the refresh and load-more indicators are stopped on every reply, because either one
		// may be running.
		totalPages = result.optInt("total");
		listView.stopLoadMore();	
		listView.stopRefresh();
		
		if(error == 1) {
			if(tag == 1) {
				// Undoes the increment made in onLoadMore, so a retry requests the same page
				// again.
				currentPage--;
			}
			AppUtils.showToast(getActivity(), result.optString("msg"));
		} else {
			switch (tag) {
				case 0:
					// If "list" is missing, the adapter keeps its previous array, because setData
					// ignores null.
					integralList = result.optJSONArray("list");
                    adapter.setData(integralList);
                    listView.setAdapter(adapter);
					break;
				
				case 1:
					JSONArray newList = result.optJSONArray("list");	
					if (newList == null) {
						newList = new JSONArray();
					}
					if (integralList == null) {
						integralList = new JSONArray();
					}
					// New rows are written at indices n, n+1 and so on, which appends them; with
					// 20 rows already held, the first new row goes to index 20.
					int n = integralList.length();  

					for (int i = 0; i < newList.length(); i++){ 					    
					           try {
									integralList.put(n + i,newList.get(i));
								} catch (JSONException e) {
								}    
					}  					
					adapter.setData(integralList);
					adapter.notifyDataSetChanged();
					break;
					
				default:
					break;
			}						
		}
	}	
	    @SuppressLint("SimpleDateFormat")
		private String formatDate(Long timestamp) {
	    	
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd"); 
	    	
	        // The timestamp is in seconds and is scaled to milliseconds; 86400 becomes 1970/01/02
	        // in a UTC time zone.
	        return sdf.format(new Date(timestamp*1000L));
	    }
		
	class IntegralAdapter extends BaseAdapter {
		
		private JSONArray data = new JSONArray();
				
        public IntegralAdapter(JSONArray data) {
        	if(data != null) {
        		this.data = data;
        	}     	
		}

        public void setData(JSONArray data) {
            if (data != null) {
                this.data = data;
            }

        }

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
            try {
                item = data.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.user_integralfragment_listitem, null);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView num = (TextView) view.findViewById(R.id.num);
			TextView time = (TextView) view.findViewById(R.id.time);
			View item = view.findViewById(R.id.item);
			
			name.setText(data.optJSONObject(position).optString("f_desc"));
			
			String scoreNum = data.optJSONObject(position).optString("f_amount");
			// f_amount must parse as an int, or parseInt throws. Negative amounts are drawn in
			// blue as they are, and other amounts get a plus sign, so "20" shows as "+20" and "-5"
			// as "-5".
			if(Integer.parseInt(scoreNum)<0){
				num.setTextColor(activity.getResources().getColor(R.color.blue));
				num.setText(scoreNum);
			}else{
				num.setText("+"+scoreNum);
			}
			
			String timeStamp = data.optJSONObject(position).optString("f_timefield");
			
			time.setText(formatDate(Long.parseLong(timeStamp)));
												
			// Even rows get a white background and odd rows the item_bg colour, which gives
			// alternating stripes.
			if(position % 2 == 0){
				item.setBackgroundResource(R.color.white);
			}else{
				item.setBackgroundColor(activity.getResources().getColor(R.color.item_bg));
			}

			
			return view;
		}
		
	}

	
}
