/*
 * Vertical layout that stacks a TabIndicatorView above a ViewPager and keeps the two in step.
 * setupLayout turns a title-to-view map into tab labels and pager pages in the map's iteration
 * order, so tab i and page i come from the same entry. Tapping a tab scrolls the pager through
 * onIndicatorSelected. A selected page moves the tab highlight through onPageSelected.
 */
package cn.jaldator.framework.library.frame;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 标签切换控件
 */
public class ViewPagerIndicatorView extends LinearLayout implements ViewPager.OnPageChangeListener, TabIndicatorView.OnIndicateChangeListener {

    private TabIndicatorView indicator;

    private ViewPager viewPager;

    public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ViewPagerIndicatorView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Both constructors call this, so the child views exist before setupLayout runs. The indicator
     * takes its own height and the pager fills the rest.
     */
    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        // initialize it
        indicator = new TabIndicatorView(getContext());
        viewPager = new ViewPager(getContext());
        // add it
        LinearLayout.LayoutParams indicatorLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(indicator, indicatorLP);
        LinearLayout.LayoutParams pagerLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(viewPager, pagerLP);
        // register listener
        indicator.setOnIndicateChangeListener(this);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * builds the tabs and pages from the given title-to-view map
     */
    public void setupLayout(Map<String, View> pages) {
        // A null or empty map is rejected with a NullPointerException rather than producing an
        // empty pager.
        if (pages == null || pages.size() == 0) {
            throw new NullPointerException();
        }
        // setup pager
        viewPager.setOffscreenPageLimit(1);
        // prepare
        List<String> labels = new ArrayList<String>();
        List<View> contents = new ArrayList<View>();
        // Labels and views are collected in one pass, so their indexes match. A HashMap gives no
        // fixed tab order, while a LinkedHashMap keeps insertion order.
        for (Map.Entry<String, View> entry : pages.entrySet()) {
            labels.add(entry.getKey());
            contents.add(entry.getValue());
        }
        // setup indicator
        indicator.setupLayout(labels);
        // setup pager
        viewPager.setAdapter(new TabPagerAdapter(contents));
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onIndicatorSelected(int index) {
        // The true flag animates the scroll. When the index differs from the current page, the
        // resulting onPageSelected call sets the indicator to the same index again.
        viewPager.setCurrentItem(index, true);
    }

    /**
     * Adapter over a fixed list of views that are already built. Each view serves as its own page
     * key, which is why isViewFromObject compares by identity.
     */
    private class TabPagerAdapter extends PagerAdapter {

        private List<View> pages = new ArrayList<View>();

        public TabPagerAdapter(List<View> p) {
            pages = p;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int index, Object view) {
            ((ViewPager)container).removeView(pages.get(index));
        }

        /**
         * Adds the stored view to the pager and returns that same view as the key. destroyItem
         * removes it again, so the views are reused rather than recreated.
         */
        @Override
        public Object instantiateItem(View container, int index) {
            ((ViewPager)container).addView(pages.get(index));
            return pages.get(index);
        }
    }

    @Override
    public void onPageSelected(int index) {
        indicator.setCurrentTab(index, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}
}
