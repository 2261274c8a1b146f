/*
 * Hosts the followed-users list and the followers list as two tabbed pages. onCreate calls
 * setupViewPager. That method builds each fragment's view directly with createView, which also
 * starts the fragment's first network load, and passes both views to the indicator keyed by tab
 * title.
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

public class UserFocusAndFans extends BasicActivity{
	
	private ViewPagerIndicatorView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViewPager();
	}
	
	@Override
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget widget = new TopWidget(this);
		widget.hideEdit();
		widget.setTitle("关注与粉丝");
		return widget;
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
	
	public void setupViewPager(){
		indicator = (ViewPagerIndicatorView) findViewById(R.id.viewpager_indicator_view);
		// A TreeMap orders the tabs by String.compareTo on the titles, not by the order of the put
		// calls.
		Map<String,View> map = new TreeMap<String, View>();
		UserFocusFragment userFocus = new UserFocusFragment();
		UserFansFragment userFans = new UserFansFragment();
		
		//创建标签栏和各自标签对应的页面具体内容
		View focus = userFocus.createView(getLayoutInflater(), this, null);
		View fans = userFans.createView(getLayoutInflater(), this, null);
		map.put("我的关注", focus);
		map.put("我的粉丝", fans);
		//传入
		indicator.setupLayout(map);
	}
}
