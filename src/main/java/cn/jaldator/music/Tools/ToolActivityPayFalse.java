/*
 * Shows a static payment-failed page: the layout from getLayout, a title bar reading "支付失败" with
 * its edit control hidden, and no loading, refresh or paging work.
 */
package cn.jaldator.music.Tools;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

public class ToolActivityPayFalse extends BasicActivity{

	@Override
	public int getLayout() {
		return R.layout.pay_false_main_view;
	}

	@Override
	public void onLoader() {
		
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
		// A new title bar is built on each call.
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("支付失败");
		return topWidget;
	}
	
	
}
