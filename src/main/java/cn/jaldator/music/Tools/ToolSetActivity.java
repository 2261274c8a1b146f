/*
 * Lists every tool title from ToolsIndexFragment.instance.titles, each with a CheckBox saved per
 * title in UserDataStore. A stored 1 marks a tool as unchecked. Checking a box removes the record,
 * and unchecking it stores 1. Any toggle also sets ToolsIndexFragment.initialized. onLoader must
 * create the store before setting the adapter, and each bound row's CheckBox is collected in the
 * static checkBoxes list.
 */
package cn.jaldator.music.Tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;
import cn.jaldator.music.index.ToolsIndexFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：工具设置页面
 */
public class ToolSetActivity extends BasicActivity {
	/**
	 * Static list; each row's CheckBox is added once, and the list is emptied when the page
	 * loads or finishes.
	 */
	public static List<CheckBox> checkBoxes = new ArrayList<CheckBox>();    //保存checkBox
	private ListView listView;
	private UserDataStore toolSettings; 								   //本地存储
	
	@Override
	public int getLayout() {
		return R.layout.activity_toolset_view;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget view = new TopWidget(thisActivity);
		view.hideRightLayout();
		view.hideEdit();
		view.setTitle("\u5de5\u5177\u8bbe\u7f6e");
		return view;
	}

	@Override
	public void onLoader() {
		// Cleared first so a reloaded page does not keep CheckBoxes from an earlier list.
		checkBoxes.clear();
		initListView();
		// The store is created before setAdapter because getView reads it for every row.
		toolSettings = new UserDataStore(thisActivity);
		ToolSetListAdapter listAdapter = new ToolSetListAdapter();
		listView.setAdapter(listAdapter);
	}
	
	/**
	 * 作用：初始化list
	 */
	private void initListView(){
		listView = (ListView)thisActivity.findViewById(R.id.tool_set_listview);
		listView.setDividerHeight(0);
	}
	
	/**
	 * 描述：ListView的适配器类
	 */
	class ToolSetListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// There is one row per title, so ToolsIndexFragment.instance must be set before this
			// page loads.
			return ToolsIndexFragment.instance.titles.length;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ToolSetItemHolder holder;
			if(convertView == null){
				holder = new ToolSetItemHolder();
				convertView = LayoutInflater.from(thisActivity).inflate(R.layout.tool_set_listview_item, null);
				holder.nameText = (TextView)convertView.findViewById(R.id.tool_set_list_item_name);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.tool_set_list_item_checkBox);
				convertView.setTag(holder); 
			}
			else{
				holder = (ToolSetItemHolder) convertView.getTag();
			}
			
			// A recycled row returns the same CheckBox, so the contains check keeps each box in
			// the list only once.
			if (!checkBoxes.contains(holder.checkBox)) {
				checkBoxes.add(holder.checkBox);
			}
			holder.nameText.setText(ToolsIndexFragment.instance.titles[position]);
			// Only a stored 1 shows the row unchecked; any other value shows it checked.
			if( toolSettings.getInt(ToolsIndexFragment.instance.titles[position]) == 1){   //判断是否被勾选
				holder.checkBox.setChecked(false);
			}else{
				holder.checkBox.setChecked(true);
			}
			final ToolSetItemHolder clickHolder = holder;
			// The listener is replaced on every bind, so a recycled row writes to the title of its
			// current position, not the one it first showed.
			holder.checkBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ToolsIndexFragment.initialized = true;
					// isChecked already holds the new state when onClick runs. Checking clears the
					// record and unchecking stores 1, matching the read in getView.
					if (clickHolder.checkBox.isChecked()) { //如果被选中，清除未勾选记录
						toolSettings.clearString(ToolsIndexFragment.instance.titles[position]);
					}else{
						toolSettings.putInt(1, ToolsIndexFragment.instance.titles[position]);
					}
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * 描述：Item布局文件中的组件
	 */
	class ToolSetItemHolder{
		
		TextView nameText ;
		CheckBox checkBox;
	}
	
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void finish() {
		// The static list is emptied before closing so it does not hold this page's CheckBoxes
		// afterwards.
		checkBoxes.clear();
		super.finish();
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}
	

}
