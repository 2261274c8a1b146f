/*
 * Two-pane category browser: a parent list of top-level categories beside a child list of the
 * selected category's sub-categories. CategoryLoadTask posts an empty request to "TbCategory",
 * stores the "info" array in categories, installs a new ParentAdapter and preselects the first
 * category's "child" array in childItems. Tapping a parent row repoints childItems at that
 * category's children and refreshes ChildAdapter. Tapping a child row starts ToolActivityBuy with
 * that child's "cate_id" and "cate_name". The adapters share state only through categories,
 * childItems and parentHolders.
 */
package cn.jaldator.music.Tools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolActivityBuyCate extends BasicActivity {

	private ListView parentList, childList;
	private ChildAdapter childAdapter;
	
	private JSONArray categories;
	private JSONArray childItems;
	/**
	 * Holder of each bound parent row by position, so a click can reset every other row's
	 * highlight; padded with nulls up to the position being bound.
	 */
	private List<ParentViewHolder> parentHolders = new ArrayList<ParentViewHolder>();
	
	@Override
	public int getLayout() {
		return R.layout.activiyt_buycate_view;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("妈妈必备");
		return topWidget;
	}

	@Override
	public void onLoader() {
		initViews();
		setupListeners();
		
		new CategoryLoadTask().execute();
	}

	private void initViews(){
		parentList = (ListView) thisActivity.findViewById(R.id.parent_list);
		childList = (ListView) thisActivity.findViewById(R.id.child_list);
		parentList.setDividerHeight(0);
		childList.setDividerHeight(0);
	}
	
	private void setupListeners(){
		
	}
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}
	
	private class ParentAdapter extends BaseAdapter{

		/**
		 * A single white drawable, used as the background of whichever parent row is selected.
		 */
		private ColorDrawable selectedBackground;
		
		public ParentAdapter() {
			selectedBackground = new ColorDrawable(Color.WHITE);
		}
		
		@Override
		public int getCount() {
			return categories != null ? categories.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// No view recycling here: each call inflates a fresh row and overwrites the holder
			// stored for that position.
			final ParentViewHolder holder = new ParentViewHolder();
			View rootView = LayoutInflater.from(thisActivity).inflate(R.layout.buycate_parent_item, null);
			holder.name = (TextView) rootView.findViewById(R.id.buycate_name);
			final JSONObject category = categories.optJSONObject(position);
			holder.name.setText(category.optString("cate_name"));
			
			// Binding position 3 while the list holds one entry adds nulls at 1, 2 and 3, then
			// sets index 3.
			while (parentHolders.size() <= position) {
				parentHolders.add(null);
			}
			parentHolders.set(position, holder);
			// The row whose children the child list shows is highlighted (category 0 at first).
			if (category.optJSONArray("child") == childItems) {
				holder.name.setBackground(selectedBackground);
				holder.name.setTextColor(Color.parseColor("#f26685"));
			}else {
				holder.name.setBackgroundResource(R.drawable.buycate_unchose_img);
				holder.name.setTextColor(Color.parseColor("#525252"));
			}
			
			holder.name.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clears the highlight on every row bound so far, skipping the null gaps,
					// before marking the tapped row.
					for (int i = 0; i < parentHolders.size() ; i++) { 
						ParentViewHolder vh = parentHolders.get(i);
						if (vh == null) {
							continue;
						}
						vh.name.setBackgroundResource(R.drawable.buycate_unchose_img);
						vh.name.setTextColor(Color.parseColor("#525252"));
					}
					holder.name.setBackground(selectedBackground);
					holder.name.setTextColor(Color.parseColor("#f26685"));
					// The child list switches categories by replacing this shared field and then
					// notifying or creating its adapter.
					childItems = category.optJSONArray("child");
					if ( childAdapter == null) {
						childAdapter = new ChildAdapter();
						childList.setAdapter(childAdapter);
					}else {
						childAdapter.notifyDataSetChanged();
					}
				}
			});
			
			return rootView;
		}
		
	}
	private class ChildAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Null and empty arrays both give zero rows.
			if ( childItems == null || childItems.length() < 1) {
				return 0;
			}else {
				return childItems.length();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChildViewHolder holder ;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = LayoutInflater.from(thisActivity).inflate(R.layout.buycate_child_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.buycate_child_img);
				holder.name = (TextView) convertView.findViewById(R.id.buycate_child_name);
				holder.number = (TextView) convertView.findViewById(R.id.buycate_child_number);
				convertView.setTag(holder);
			}else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			final JSONObject category = childItems.optJSONObject(position);
			holder.name.setText(category.optString("cate_name"));
			// A missing "count" is shown as 0.
			holder.number.setText("共" + category.optString("count", "0") + "件");
			AppUtils.loadImage(category.optString("cate_img"), holder.img, null, 0);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A missing cate_id sends 0, which ToolActivityBuy answers with a toast; a
					// missing name falls back to the same default title.
					int id = category.optInt("cate_id", 0);
					String name = category.optString("cate_name", "妈妈必备");
					Intent intent = new Intent(thisActivity, ToolActivityBuy.class);
					intent.putExtra("name", name);
					intent.putExtra("id", id);
					startActivity(intent);
				}
			});
			return convertView;
		}
		
	}
	class ParentViewHolder{
		TextView name ;
	}
	class ChildViewHolder{
		TextView name;
		TextView number;
		ImageView img;
	}
	private class CategoryLoadTask extends AsyncTask<Void, Void, Void>{
		LoadingDialog dialog;
		JSONObject result;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = AppUtils.showLoadingDialog(thisActivity);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			ApiClient client = new ApiClient(thisActivity);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				// No parts are added, so the request carries an empty multipart body; any caught
				// exception leaves result null.
				result = client.post("TbCategory", entity);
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
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissLoadingDialog(thisActivity, dialog);
			// A failed request ends here with only the dialog dismissed and no message.
			if ( this.result == null) {
				return ;
			}
			if ( this.result.optInt("error", 0) != 0 ) {
				AppUtils.showToast(thisActivity, this.result.optString("msg", ""));
			}else {
				categories = this.result.optJSONArray("info");
				// A new ParentAdapter is set on each successful load; parentHolders is not
				// cleared, and its entries are overwritten as rows are bound.
				parentList.setAdapter(new ParentAdapter());
				
				// A missing "info" array or an empty one leaves childItems null, so the child list
				// shows nothing.
				JSONObject first = categories != null ? categories.optJSONObject(0) : null;
				childItems = first != null ? first.optJSONArray("child") : null;
				if ( childAdapter == null) {
					childAdapter = new ChildAdapter();
					childList.setAdapter(childAdapter);
				}else {
					childAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
