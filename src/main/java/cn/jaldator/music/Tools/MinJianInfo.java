/*
 * Shows a static screen from minjian_info_view with a fixed title in the top bar and the edit
 * control hidden. It loads no data, its loading, refresh and paging hooks do nothing, and it uses
 * no account.
 */
package cn.jaldator.music.Tools;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

public class MinJianInfo extends BasicActivity{
	
	@Override
	public int getLayout() {
		return R.layout.minjian_info_view;
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(thisActivity);
		topWidget.hideEdit();
		topWidget.setTitle("民间预测");
		return topWidget;
	}

	@Override
	public void onLoader() {}

	@Override
	public void onRefresh() {}

	@Override
	public void onLoadMore() {}

	@Override
	public boolean isUseAccount() {
		return false;
	}
}
