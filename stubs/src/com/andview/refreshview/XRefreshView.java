package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Replacement for the XRefreshView library's pull-to-refresh layout (com.andview.refreshview.XRefreshView).
 * It holds the content view given in the layout, a header above it and an optional footer below it.
 * A downward drag at the top past a threshold refreshes (listener.onRefresh) until stopRefresh; with
 * load-more enabled, an upward drag at the bottom past the threshold, or the content scrolling to
 * its bottom, loads more (listener.onLoadMore) until stopLoadMore.
 */
public class XRefreshView extends LinearLayout {

	public interface XRefreshViewListener {
		void onRefresh(boolean isPullDown);

		void onLoadMore(boolean isSilence);
	}

	private final TextView header;
	private final int threshold;
	private final int touchSlop;
	private View footer;
	private XRefreshViewListener listener;
	private boolean pullLoadEnable;
	private int pinnedTime;
	private long lastRefreshTime;
	private boolean refreshing;
	private boolean loadingMore;
	private float downY;
	/** 1 while dragging down at the top, -1 while dragging up at the bottom, 0 otherwise. */
	private int dragging;

	public XRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		threshold = (int) (60 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	/** The view given in the layout: the child that is neither header nor footer. */
	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != header && getChildAt(i) != footer) {
				return getChildAt(i);
			}
		}
		return null;
	}

	/** Loads more when the content is scrolled to its bottom. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		View content = content();
		if (content != null) {
			content.setOnScrollChangeListener(new OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					if (dragging == 0 && scrollY > oldScrollY && !v.canScrollVertically(1)) {
						startLoadMore();
					}
				}
			});
		}
	}

	public void setXRefreshViewListener(XRefreshViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
	}

	/** How long (ms) the header stays after a refresh ends. */
	public void setPinnedTime(int pinnedTime) {
		this.pinnedTime = pinnedTime;
	}

	/** The view shown below the content while more is loading. */
	public void setCustomFooterView(View footerView) {
		if (footer != null) {
			removeView(footer);
		}
		footer = footerView;
		footer.setVisibility(GONE);
		addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** The time of the last refresh (ms since 1970, 0 for none), shown in the header while pulling. */
	public void restoreLastRefreshTime(long lastRefreshTime) {
		this.lastRefreshTime = lastRefreshTime;
	}

	public void stopRefresh() {
		if (!refreshing) {
			return;
		}
		refreshing = false;
		lastRefreshTime = System.currentTimeMillis();
		header.setText("刷新完成");
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!refreshing && dragging == 0) {
					setHeaderHeight(0);
				}
			}
		}, pinnedTime);
	}

	public void stopLoadMore() {
		loadingMore = false;
		if (footer != null) {
			footer.setVisibility(GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			if (dy > touchSlop && canRefresh()) {
				dragging = 1;
			} else if (dy < -touchSlop && canLoadMore()) {
				dragging = -1;
			} else if (dy > 0 ? !canRefresh() : !canLoadMore()) {
				// the content scrolls: a pull counts from where it reaches its edge
				downY = ev.getY();
			}
			return dragging != 0;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging == 0) {
				dragging = dy > touchSlop && canRefresh() ? 1 : dy < -touchSlop && canLoadMore() ? -1 : 0;
			}
			if (dragging == 1) {
				setHeaderHeight((int) Math.max(0, dy / 2));
				header.setText((dy > threshold ? "松开刷新" : "下拉刷新") + lastTimeText());
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging == 1) {
				if (dy > threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			} else if (dragging == -1 && -dy > threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				startLoadMore();
			}
			dragging = 0;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean canRefresh() {
		View content = content();
		return !refreshing && !loadingMore && (content == null || !content.canScrollVertically(-1));
	}

	private boolean canLoadMore() {
		View content = content();
		return pullLoadEnable && !refreshing && !loadingMore && (content == null || !content.canScrollVertically(1));
	}

	private void startRefresh() {
		refreshing = true;
		setHeaderHeight(threshold);
		header.setText("正在刷新...");
		if (listener != null) {
			listener.onRefresh(true);
		}
	}

	private void startLoadMore() {
		if (!pullLoadEnable || refreshing || loadingMore) {
			return;
		}
		loadingMore = true;
		if (footer != null) {
			footer.setVisibility(VISIBLE);
		}
		if (listener != null) {
			listener.onLoadMore(false);
		}
	}

	private String lastTimeText() {
		if (lastRefreshTime <= 0) {
			return "";
		}
		return "\n上次刷新 " + new SimpleDateFormat("MM-dd HH:mm").format(new Date(lastRefreshTime));
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		params.height = height;
		header.setLayoutParams(params);
	}
}
