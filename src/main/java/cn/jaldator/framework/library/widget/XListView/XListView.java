/*
 * Each move event's raw y change, divided by OFFSET_RATIO, goes to the header when the first row
 * shows, or to the footer when the last row shows. The header is a container starting at height 0
 * whose height is the pull; the footer content grows a bottom margin. On release, the pulled size
 * decides between starting a refresh or load and springing back. pullRefreshing and pullLoading
 * block new calls until stopRefresh or stopLoadMore, and the footer only joins the list on the
 * first setAdapter.
 */
package cn.jaldator.framework.library.widget.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with pull-to-refresh and load-more. Pulling the header (position 0) past its height
 * and releasing calls onRefresh; pulling up at the bottom past the footer threshold, or tapping
 * the footer, calls onLoadMore while loading is enabled. stopRefresh/stopLoadMore end them.
 */
public class XListView extends ListView {

	// Pulls move the header and footer by the finger distance divided by this.
	private static final float OFFSET_RATIO = 1.8f;

	/**
	 * -1 means no previous y is known; it is reset on release and cancel.
	 */
	private float lastY = -1;
	/**
	 * Kept so invokeOnScrolling can reach an OnXScrollListener.
	 */
	private OnScrollListener scrollListener;
	private IXListViewListener listViewListener;

	// The height of the header's container is the pulled distance (a list takes a header's own height
	// of 0 as unspecified); its content keeps a fixed height at the bottom.
	private LinearLayout headerView;
	private View headerContent;
	private TextView headerHint;
	private TextView headerTime;
	private ProgressBar headerProgress;
	/**
	 * Also the release threshold: a header pulled taller than this starts a refresh, and while
	 * refreshing it stays at this height.
	 */
	private int headerContentHeight;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;

	// Pulling up grows the bottom margin of the footer's content.
	private LinearLayout footerView;
	private LinearLayout footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;
	/**
	 * Release threshold for the footer margin; it also sizes the footer's padding and spinner.
	 */
	private int pullLoadDelta;
	/**
	 * Starts false, so the footer stays hidden until setPullLoadEnable(true).
	 */
	private boolean enablePullLoad;
	private boolean pullLoading;
	private boolean footerAdded = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// 60 dp and 50 dp in pixels, e.g. 120 and 100 at density 2.
		headerContentHeight = (int) (60 * density);
		pullLoadDelta = (int) (50 * density);

		headerView = new LinearLayout(context);
		// Bottom gravity makes the content appear from its lower edge first as the container
		// grows.
		headerView.setGravity(Gravity.BOTTOM);
		LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context);
		headerProgress.setVisibility(View.GONE);
		content.addView(headerProgress, new LinearLayout.LayoutParams(headerContentHeight / 2, headerContentHeight / 2));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		headerHint = new TextView(context);
		headerHint.setText("下拉刷新");
		texts.addView(headerHint);
		headerTime = new TextView(context);
		texts.addView(headerTime);
		content.addView(texts);
		headerContent = content;
		headerView.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerContentHeight));
		LinearLayout header = new LinearLayout(context);
		header.addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Added as a non-selectable header, so it is list position 0 and taps on it are not
		// treated as item clicks.
		addHeaderView(header, null, false);

		footerView = new LinearLayout(context);
		footerView.setOrientation(LinearLayout.VERTICAL);
		footerContent = new LinearLayout(context);
		footerContent.setGravity(Gravity.CENTER);
		// Padding is a fifth of the threshold, e.g. 20 px for 100.
		footerContent.setPadding(0, pullLoadDelta / 5, 0, pullLoadDelta / 5);
		footerProgress = new ProgressBar(context);
		footerProgress.setVisibility(View.GONE);
		footerContent.addView(footerProgress, new LinearLayout.LayoutParams(pullLoadDelta / 2, pullLoadDelta / 2));
		footerHint = new TextView(context);
		footerHint.setText("查看更多");
		footerContent.addView(footerHint);
		footerView.addView(footerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		footerContent.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, after the caller's own footers.
		if (!footerAdded) {
			// The flag keeps repeated setAdapter calls from adding the footer twice.
			footerAdded = true;
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
		super.setOnScrollListener(l);
	}

	public void setXListViewListener(IXListViewListener l) {
		listViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// Only the content is hidden; the container keeps its height.
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			// Enabling also resets any load state and the hint.
			pullLoading = false;
			footerHint.setText("查看更多");
			footerProgress.setVisibility(View.GONE);
			footerContent.setVisibility(View.VISIBLE);
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps during a running load are ignored.
					if (!pullLoading) {
						startLoadMore();
					}
				}
			});
		} else {
			footerContent.setVisibility(View.GONE);
			footerView.setOnClickListener(null);
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void stopRefresh() {
		// Does nothing when no refresh runs; otherwise collapses the header to 0.
		if (pullRefreshing) {
			pullRefreshing = false;
			headerHint.setText("下拉刷新");
			headerProgress.setVisibility(View.GONE);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		// The footer margin is left alone; it was already reset on release.
		if (pullLoading) {
			pullLoading = false;
			footerHint.setText("查看更多");
			footerProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A row may take the down event; the pull is still measured from it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The list's own onTouchEvent may not see the down when a row takes it, so lastY is
			// recorded here too.
			lastY = ev.getRawY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no known previous y starts measuring here, so its delta is 0.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			final float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header follows only while it is open or the finger moves down, so pushing up
			// first closes it. A 90 px pull grows it by 90 / 1.8 = 50.
			if (enablePullRefresh && getFirstVisiblePosition() == 0
					&& (headerView.getLayoutParams().height > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RATIO);
			} else if (enablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (footerBottomMargin() > 0 || deltaY < 0)) {
				// An upward move has a negative deltaY, so negating it grows the margin.
				updateFooterHeight(-deltaY / OFFSET_RATIO);
			}
			break;
		default:
			// Up, cancel and any other action end the pull.
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (enablePullRefresh && !pullRefreshing
						&& headerView.getLayoutParams().height > headerContentHeight) {
					startRefresh();
				} else {
					// Otherwise it returns to the content height while refreshing, or closes.
					setHeaderHeight(pullRefreshing ? headerContentHeight : 0);
				}
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// The decision is taken before the margin reset, which would lose the pulled size.
				boolean load = enablePullLoad && !pullLoading && footerBottomMargin() > pullLoadDelta;
				setFooterBottomMargin(0);
				if (load) {
					startLoadMore();
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void updateHeaderHeight(float delta) {
		// The cast drops fractions toward zero, so a step of 0.8 px changes nothing.
		int height = (int) delta + headerView.getLayoutParams().height;
		setHeaderHeight(height);
		if (!pullRefreshing) {
			headerHint.setText(height > headerContentHeight ? "松开刷新数据" : "下拉刷新");
		}
		// Keeps the list pinned at its top while the header grows.
		setSelection(0);
		invokeOnScrolling();
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerView.getLayoutParams();
		lp.height = Math.max(height, 0);
		headerView.setLayoutParams(lp);
	}

	private void startRefresh() {
		pullRefreshing = true;
		headerHint.setText("正在加载...");
		headerProgress.setVisibility(View.VISIBLE);
		// A refresh holds the header open at exactly the content height.
		setHeaderHeight(headerContentHeight);
		if (listViewListener != null) {
			listViewListener.onRefresh();
		}
	}

	private int footerBottomMargin() {
		// The cast holds because footerContent was added with LinearLayout.LayoutParams.
		return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		lp.bottomMargin = Math.max(margin, 0);
		footerContent.setLayoutParams(lp);
	}

	private void updateFooterHeight(float delta) {
		int margin = footerBottomMargin() + (int) delta;
		setFooterBottomMargin(margin);
		if (!pullLoading) {
			footerHint.setText(margin > pullLoadDelta ? "松开载入更多" : "查看更多");
		}
		invokeOnScrolling();
	}

	private void startLoadMore() {
		// The flag is set before the listener runs, so taps and pulls during the callback start
		// nothing new.
		pullLoading = true;
		footerHint.setText("正在加载...");
		footerProgress.setVisibility(View.VISIBLE);
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	private void invokeOnScrolling() {
		// Pulls are reported only to a listener that implements OnXScrollListener.
		if (scrollListener instanceof OnXScrollListener) {
			((OnXScrollListener) scrollListener).onXScrolling(this);
		}
	}

	/**
	 * A scroll listener that is also told while the header or footer is being pulled.
	 */
	public interface OnXScrollListener extends OnScrollListener {
		void onXScrolling(View view);
	}

	public interface IXListViewListener {
		/**
		 * Called once per refresh; no other refresh starts until stopRefresh.
		 */
		void onRefresh();

		/**
		 * Called once per load; no other load starts until stopLoadMore.
		 */
		void onLoadMore();
	}
}
