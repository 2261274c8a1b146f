/*
 * Shows the checkout screen: a fixed ten-row order list plus three clickable areas. The address
 * and coupon rows open their screens with startActivityForResult, and onActivityResult shows a
 * toast for each returned result. The checkout button goes straight to the payment-success screen.
 * Everything is wired once in onLoader, which sets up the list before the click listeners.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

/**
 * 淘宝购物车结算
 * 
 */
public class ToolActivityToBuy extends BasicActivity {

	private ListView itemList;
	/**
	 * Declared final with constant initializers so they count as compile-time constants, which
	 * Java requires before they can be used as case labels in onActivityResult.
	 */
	private final int addressRequestCode = 100;
	private final int couponRequestCode = 102;

	@Override
	public int getLayout() {
		return R.layout.tobuy_main_view;
	}

	@Override
	public void onLoader() {
		// 初始化商品列表
		initItemList();
		// 初始化页面控件的点击事件
		setupClickListeners();
	}

	/**
	 * 设置页面控件的点击事件监听函数
	 */
	private void setupClickListeners() {

		// 地址
		RelativeLayout addressLayout = (RelativeLayout) thisActivity.findViewById(R.id.address_layout);
		addressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Launched for a result, so closing the address screen comes back through
				// onActivityResult carrying this code.
				thisActivity.startActivityForResult(new Intent(thisActivity, ToolActivityAddress.class), addressRequestCode);
			}
		});
		// 优惠券
		RelativeLayout quanLayout = (RelativeLayout) thisActivity.findViewById(R.id.Quan);
		quanLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thisActivity.startActivityForResult(new Intent(thisActivity, ToolActivityQuan.class), couponRequestCode);
			}
		});

		// 去结算
		TextView goJiesuan = (TextView) thisActivity.findViewById(R.id.goJiesuan);
		goJiesuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到支付成功页面
				thisActivity.startActivity(new Intent(thisActivity, ToolActivityPaySuccess.class));
			}
		});
	}

	/**
	 * 接收从其他页面回传的参数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch compares the returned resultCode with 100 and 102 and shows a toast only on a
		// match; any other value shows nothing. The call is then passed on to the base class.
		switch (resultCode) {
		case addressRequestCode:
			AppUtils.showToast(this.thisActivity, "您点击了地址");
			break;
		case couponRequestCode:
			AppUtils.showToast(this.thisActivity, "您点击了优惠券");
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 初始化订单列表
	 */
	private void initItemList() {
		itemList = (ListView) thisActivity.findViewById(R.id.listView);
		itemList.setDividerHeight(0);
		// Dividers are set to zero so rows sit edge to edge; each row comes from OrderItemAdapter.
		itemList.setAdapter(new OrderItemAdapter());
	}

	/**
	 * 订单列表适配器
	 */
	private class OrderItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Always ten rows, each a fresh tobuy_list_item with no bound data; convertView is not
			// reused.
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
			return LayoutInflater.from(thisActivity).inflate(R.layout.tobuy_list_item, null);
		}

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
		topWidget.setTitle("结算");
		return topWidget;
	}
}
