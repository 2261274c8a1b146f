/*
 * A screen built on BasicActivity's template methods: it loads the open_photo_view layout without
 * a top widget or account, and onLoader makes the empty view close the screen. Refresh and
 * load-more do nothing.
 */
package cn.jaldator.music.More;

import android.view.View;
import android.widget.LinearLayout;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

public class OpenLocalPhoto extends BasicActivity{

	private LinearLayout emptyView;
	
	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.open_photo_view;
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	@Override
	public void onLoader() {
		//设置空view
		setupEmptyView();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		
	}
	/**
	 * 设置点击空view退出
	 */
	private void setupEmptyView() {
		// thisActivity is provided by BasicActivity; the layout must contain empty_view, or the
		// cast result is null.
		emptyView = (LinearLayout) thisActivity.findViewById(R.id.empty_view);
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish() runs first, and the custom open and close animations then replace the
				// default exit transition.
				thisActivity.finish();
				
				thisActivity.overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
			}
		});
	}

	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

}
