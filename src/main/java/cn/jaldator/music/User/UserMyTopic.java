/*
 * Builds a four-tab topic screen. The views come from UserTopicOfPublished, UserTopicOfReplied,
 * UserTopicOfEssence and UserTopicdraft, keyed by tab title in a map that is handed to the pager
 * indicator. The tabs are built once in onCreate, and onResume forwards to the draft tab.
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

public class UserMyTopic extends BasicActivity {

	private UserTopicdraft draftTab;
	private ViewPagerIndicatorView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupTabs();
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
	public BackButtonBinder getPublicWidgets() {
		return null;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget topWidget = new TopWidget(this);
		topWidget.hideEdit();
		topWidget.setTitle("我的话题");
		return topWidget;
	}

	@Override
	public boolean isUseAccount() {
		return false;
	}

	public void setupTabs() {
		indicator = (ViewPagerIndicatorView) this
				.findViewById(R.id.viewpager_indicator_view);
		// TreeMap orders entries by the natural order of the title strings, not by the order they
		// are put in, so the map iterates in that sorted order.
		Map<String, View> data = new TreeMap<String, View>();
		UserTopicOfPublished publishedTab = new UserTopicOfPublished(this);
		UserTopicOfReplied repliedTab = new UserTopicOfReplied(this);
		UserTopicOfEssence essenceTab = new UserTopicOfEssence(this);
		// Kept in a field because onResume forwards to it; the other tabs are only needed while
		// the map is built.
		draftTab = new UserTopicdraft(this);

		data.put("发表", publishedTab.createView(getLayoutInflater(), this, null));
		data.put("回复", repliedTab.createView(getLayoutInflater(), this, null));
		data.put("精华", essenceTab.createView(getLayoutInflater(), this, null));
		data.put("草稿", draftTab.createView(getLayoutInflater(), this, null));

		indicator.setupLayout(data);

	}

	@Override
	public void onResume() {
		super.onResume();
		// draftTab is set by setupTabs in onCreate, which runs before onResume, so it is never
		// null here.
		draftTab.onResume();
	}

	@Override
	public int getLayout() {

		return R.layout.user_mine_topic;
	}
}
