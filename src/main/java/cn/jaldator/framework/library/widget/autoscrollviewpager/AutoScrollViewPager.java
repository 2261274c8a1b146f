package cn.jaldator.framework.library.widget.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that, once startAutoScroll is called, moves to the next page every interval
 * milliseconds; past the last page it goes back to the first when cycling is on.
 */
public class AutoScrollViewPager extends ViewPager {

	private long interval = 1500;
	private boolean cycle = true;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			scrollOnce();
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAutoScroll() {
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, interval);
	}

	public void stopAutoScroll() {
		handler.removeCallbacks(scrollTask);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next < count) {
			setCurrentItem(next, true);
		} else if (cycle) {
			setCurrentItem(0, false);
		}
	}
}
