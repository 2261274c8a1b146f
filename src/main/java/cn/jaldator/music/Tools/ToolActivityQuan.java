/*
 * Shows five placeholder coupon rows with pull-to-refresh and load-more switched off. Tapping any
 * row records result code 102 for the activity that started this screen, without closing it.
 */
package cn.jaldator.music.Tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

public class ToolActivityQuan extends BasicActivity{
	private XListView quanListView;
	
	/**
	 * Result code reported by a row tap. ToolActivityNewAddress uses 101.
	 */
	private final int resultCode = 102;
	
	@Override
	public int getLayout() {
		return R.layout.tool_quan_main_view;
	}

	@Override
	public void onLoader() {
		initList();
	}

	private void initList() {
		quanListView = (XListView)thisActivity.findViewById(R.id.quan_xlistview);
		quanListView.setDividerHeight(0);
		// Both pull gestures are turned off, since the row set is fixed at five.
		quanListView.setPullLoadEnable(false);
		quanListView.setPullRefreshEnable(false);
		quanListView.setAdapter(new QuanListAdapter());
		quanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    // Every row reports the same code. The position and id are not passed back.
			    thisActivity.setResult(resultCode);	
			}
		
		});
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

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("优惠券");
		return topWidget;
	}
	
	/**
	 * Fixed five rows, each a newly inflated item view. convertView is not reused, and rows have
	 * no data item or id.
	 */
	private class QuanListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 5;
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
			return LayoutInflater.from(thisActivity).inflate(R.layout.tool_quan_list_item, null);
		}
		
	}
}
