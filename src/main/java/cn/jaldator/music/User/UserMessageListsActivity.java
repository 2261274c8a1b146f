/*
 * Shows the inbox and the outbox as two pages of a ViewPagerIndicatorView. Each page is built by
 * its fragment's createView and passed in through a title-to-view map.
 */
package cn.jaldator.music.User;

import android.os.Bundle;
import android.view.View;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.frame.ViewPagerIndicatorView;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.util.Map;
import java.util.TreeMap;

public class UserMessageListsActivity extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTabs();
	}
	
	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget titleWidget = new TopWidget( UserMessageListsActivity.this );
        titleWidget.setTitle("站内信");
        titleWidget.hideEdit();
        return titleWidget;
	}

	@Override
	public int getLayout() {
		return R.layout.user_mine_topic;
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
	
	
	private ViewPagerIndicatorView tabIndicator;
	
	public void initTabs() {
		tabIndicator = (ViewPagerIndicatorView) this.findViewById(R.id.viewpager_indicator_view);
		
		// A TreeMap orders its keys by String.compareTo. The leading space (code 32) in the inbox
		// key places it ahead of 发件箱, so any iteration over views meets the inbox first.
		Map<String, View> views = new TreeMap<String, View>();
		
		UserInboxFragment inbox = new UserInboxFragment(); // 收件箱
		UserOutboxFragment outbox = new UserOutboxFragment(); // 发件箱
		
		views.put( " 收件箱", inbox.createView( this.getLayoutInflater(), this, null ));
		views.put( "发件箱", outbox.createView( this.getLayoutInflater(), this, null) );
		
		// setupLayout receives both views together, and the fragment objects are not kept after
		// this method returns.
		tabIndicator.setupLayout( views );
	}
}
