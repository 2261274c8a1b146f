/*
 * Shows a cart list of ten placeholder rows and a checkout text that opens ToolActivityToBuy.
 * onLoader must call initViews before bindCheckout, because checkoutText is only looked up in
 * initViews and would still be null when the listener is set.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.R;

public class ToolActivityShopCar extends BasicActivity{
	private XListView shopCarList;
	private TextView checkoutText;

	@Override
	public int getLayout() {
		return R.layout.shopcar_main_view;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("购物车");
		return topWidget;
	}

	@Override
	public void onLoader() {
		initViews();
		bindCheckout();
	}

	private void bindCheckout() {
		checkoutText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new ToolActivityToBuy. The cart activity is not finished, so
				// it stays beneath it.
				Intent intent = new Intent(thisActivity,ToolActivityToBuy.class);
				thisActivity.startActivity(intent);
			}
		});
	}

	@Override
	public void onRefresh() {
		
	}

	private void initViews() {
		shopCarList = (XListView)thisActivity.findViewById(R.id.shopcar_xlistview);
		// Pull-to-load and pull-to-refresh are off, so the list shows only the rows the adapter
		// reports.
		shopCarList.setPullLoadEnable(false);
		shopCarList.setPullRefreshEnable(false);
		shopCarList.setDividerHeight(0);
		shopCarList.setAdapter(new ShopCarListAdapter());
		checkoutText = (TextView)thisActivity.findViewById(R.id.goJiesuan);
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
	
	/**
	 * Ten rows, each inflated fresh without reusing convertView. getItem returns null and every id
	 * is 0.
	 */
	private class ShopCarListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 10;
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
			return LayoutInflater.from(thisActivity).inflate(R.layout.shopcar_list_item, null);
		}
	}
}
