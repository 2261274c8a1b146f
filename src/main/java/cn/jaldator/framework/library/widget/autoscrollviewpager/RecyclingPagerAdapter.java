package cn.jaldator.framework.library.widget.autoscrollviewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter whose pages are plain views, like a list adapter: a page that leaves the pager
 * is kept and handed back to getView as its convertView for the next page.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

	private final List<View> scrapViews = new ArrayList<View>();

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = scrapViews.isEmpty() ? null : scrapViews.remove(scrapViews.size() - 1);
		View view = getView(position, convertView, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		scrapViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Pages are rebuilt on notifyDataSetChanged, so new data shows at once.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public abstract View getView(int position, View convertView, ViewGroup container);
}
