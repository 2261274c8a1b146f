/*
 * Shows three swipeable pages under a Tabs strip, one fragment per title. FragmentAdapter supplies
 * the pages and also listens for page changes to move the tab highlight. A tab click posts
 * pageSwitcher to move the pager, so tabs and pager stay in step in both directions.
 */
package cn.jaldator.music.User;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.jaldator.customview.MyPager;
import cn.jaldator.customview.Tabs;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicFragmentAcitivity;
import cn.jaldator.music.R;

public class UserIntegralBuy extends BasicFragmentAcitivity {

	private Tabs tabs;
	private MyPager viewPager;

	@Override
	public int getLayout() {
		return R.layout.user_integralbuy;
	}

	@Override
	public TopWidget getTopWidget() {
		TopWidget tw = new TopWidget(this);
		tw.setTitle("积分兑换");
		tw.hideEdit();
		return tw;
	}

	private int[] titleResIds;

	@Override
	public void onLoader() {
		// The array length sets the page count, and its order must match the cases in getItem().
		titleResIds = new int[] { R.string.exchangegift,
				 R.string.exchangerule,
				R.string.exchangerecord };

		pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
		viewPager = (MyPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pagerAdapter);

		tabs = (Tabs) findViewById(R.id.tabs_sliding);
		tabs.setOnTabClickListener(new Tabs.OnTabClickListener() {

					@Override
					public void onTabClick(int index) {
						selectedIndex = index;
						// Removing any pending switch first means rapid clicks end on the last
						// tapped index.
						handler.removeCallbacks(pageSwitcher);
						handler.post(pageSwitcher);
					}
				});
		tabs.setTitles(titleResIds);
		viewPager.setCurrentItem(0);
	}

	/**
	 * Bound to the thread that constructs the activity, so pageSwitcher runs on that thread.
	 */
	Handler handler = new Handler();
	private int selectedIndex;

	Runnable pageSwitcher = new Runnable() {
		public void run() {
			int index = selectedIndex;
			if (viewPager != null) {
				viewPager.setCurrentItem(index);
			}
		}
	};

	protected class FragmentAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return titleResIds.length;
		}

		/**
		 * Builds a new fragment for each index; an index outside 0 to 2 returns null.
		 */
		@Override
		public Fragment getItem(int index) {
			Fragment fragment = null;
			switch (index) {
			case 0:
				fragment = new UserIntegralExchangeGiftFragment();
				break;
			case 1:
				fragment = new UserIntegralGiftRuleFragment();
				break;
			case 2:
				fragment = new UserIntegralRecordFragment();
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			tabs.setItemSelected(pos);
		}
	}
	private FragmentAdapter pagerAdapter;

}
