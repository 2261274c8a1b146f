/*
 * Turns each message delivered to this handler into a refresh of the indicator view it was given,
 * so posting messages drives the indicator's updates.
 */
package cn.jaldator.framework.library.frame;

import android.os.Handler;
import android.os.Message;

/**
 * <p>
 * 程序指示器控件轮巡
 * </p>
 */

class TabIndicatorHandler extends Handler {

	private TabIndicatorView indicatorView;
	
	public TabIndicatorHandler(TabIndicatorView indicatorView) {
		this.indicatorView = indicatorView;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (indicatorView != null) {
			indicatorView.refresh();
		}
	}

}
