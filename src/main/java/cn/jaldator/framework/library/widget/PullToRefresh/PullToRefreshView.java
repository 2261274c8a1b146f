/*
 * Every movement is done through one value, the header's top margin: -barHeight at rest, rising to
 * 0 to show the header, or falling to -2·barHeight to shift the content up and show the footer.
 * onInterceptTouchEvent records the touch-down and takes over the gesture once startPull sees a
 * pull towards an edge the content cannot scroll past. onTouchEvent then moves the margin with the
 * finger and, on release, either starts a refresh and holds the bar in view or snaps back to rest.
 * While a refresh runs, no new pull can start until the matching complete method is called.
 */
package cn.jaldator.framework.library.widget.PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps one content view (a WebView, a list...) between a header and a footer that it makes
 * itself. Pulling down with the content at its top and releasing once the header shows in full
 * calls onHeaderRefresh; pulling up with the content at its end until the footer shows calls
 * onFooterRefresh. onHeaderRefreshComplete/onFooterRefreshComplete hide them again.
 */
public class PullToRefreshView extends LinearLayout {

	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private LinearLayout headerView;
	private TextView headerHint;
	private ProgressBar headerProgress;
	private LinearLayout footerView;
	private TextView footerHint;
	private ProgressBar footerProgress;
	/**
	 * Height of the header and footer in pixels, and the unit for every margin threshold below.
	 */
	private int barHeight;
	private int touchSlop;
	private int lastY;
	/**
	 * 0 while no pull is under way; startPull sets it, and release or cancel clears it.
	 */
	private int pullState;
	private boolean headerRefreshing;
	private boolean footerRefreshing;
	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 60dp, so 180px at density 3.
		barHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// The header sits above the top edge (negative top margin) until pulled down.
		headerView = new LinearLayout(context);
		headerView.setGravity(Gravity.CENTER);
		headerProgress = addProgress(headerView);
		headerHint = addHint(headerView, "下拉刷新");
		LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
		// The negative margin hides the header above the view's top edge.
		headerParams.topMargin = -barHeight;
		addView(headerView, headerParams);

		// The footer follows the content, below the bottom edge, until pulled up.
		footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		footerProgress = addProgress(footerView);
		footerHint = addHint(footerView, "上拉加载更多");
		// Goes straight to super to skip the redirect in addView, so the footer is appended after
		// the header.
		super.addView(footerView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
	}

	private ProgressBar addProgress(LinearLayout bar) {
		ProgressBar progress = new ProgressBar(getContext());
		progress.setVisibility(View.GONE);
		bar.addView(progress, new LayoutParams(barHeight / 2, barHeight / 2));
		return progress;
	}

	private TextView addHint(LinearLayout bar, String text) {
		TextView hint = new TextView(getContext());
		hint.setText(text);
		bar.addView(hint);
		return hint;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Views from the layout go between the header and the footer.
		if (footerView != null && (index < 0 || index > indexOfChild(footerView))) {
			index = indexOfChild(footerView);
		}
		super.addView(child, index, params);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}

	public void onHeaderRefreshComplete() {
		headerRefreshing = false;
		headerHint.setText("下拉刷新");
		headerProgress.setVisibility(View.GONE);
		setHeaderTopMargin(-barHeight);
	}

	public void onFooterRefreshComplete() {
		footerRefreshing = false;
		footerHint.setText("上拉加载更多");
		footerProgress.setVisibility(View.GONE);
		// The footer is revealed by moving the header margin further up, so resetting that same
		// margin also hides the footer.
		setHeaderTopMargin(-barHeight);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Screen coordinates are used because this view's children shift as the margin changes,
		// which would skew view-local positions.
		int y = (int) e.getRawY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = y;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Returning true takes the gesture from the content; lastY is not updated here, so the
			// first move in onTouchEvent includes the distance already travelled.
			return startPull(y - lastY);
		}
		return false;
	}

	/**
	 * A pull starts when the finger has moved past the touch slop towards an edge that the
	 * content cannot scroll past.
	 */
	private boolean startPull(int deltaY) {
		// With fewer than three children there is no content between the header and the footer.
		View content = getChildCount() > 2 ? getChildAt(1) : null;
		if (headerRefreshing || footerRefreshing || content == null) {
			return false;
		}
		// With a touch slop of 24px, a 30px move down while the content is at its top starts a
		// pull-down.
		if (deltaY > touchSlop && !content.canScrollVertically(-1)) {
			pullState = PULL_DOWN;
		} else if (deltaY < -touchSlop && !content.canScrollVertically(1)) {
			pullState = PULL_UP;
		}
		return pullState != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Handles the case where the content did not take the touch-down, so the moves arrive
			// here without being intercepted first.
			if (pullState == 0 && !startPull(y - lastY)) {
				break;
			}
			// The bar moves by half the finger's travel: with a margin of -180, a 40px move down
			// gives -160.
			int topMargin = headerTopMargin() + (y - lastY) / 2;
			lastY = y;
			if (pullState == PULL_DOWN) {
				// This clamp stops a pull-down from hiding the header past its rest position.
				topMargin = Math.max(topMargin, -barHeight);
				headerHint.setText(topMargin >= 0 ? "松开后刷新" : "下拉刷新");
			} else {
				// This clamp stops a pull-up, when reversed, from uncovering the header.
				topMargin = Math.min(topMargin, -barHeight);
				// With barHeight 180, the footer is fully in view at -360.
				footerHint.setText(topMargin <= -2 * barHeight ? "松开后加载" : "上拉加载更多");
			}
			setHeaderTopMargin(topMargin);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int top = headerTopMargin();
			if (pullState == PULL_DOWN && top >= 0) {
				headerRefreshing = true;
				headerHint.setText("正在刷新...");
				headerProgress.setVisibility(View.VISIBLE);
				// The header stays fully shown until onHeaderRefreshComplete moves it back.
				setHeaderTopMargin(0);
				if (onHeaderRefreshListener != null) {
					onHeaderRefreshListener.onHeaderRefresh(this);
				}
			} else if (pullState == PULL_UP && top <= -2 * barHeight) {
				footerRefreshing = true;
				footerHint.setText("正在加载...");
				footerProgress.setVisibility(View.VISIBLE);
				setHeaderTopMargin(-2 * barHeight);
				if (onFooterRefreshListener != null) {
					onFooterRefreshListener.onFooterRefresh(this);
				}
			} else if (pullState != 0) {
				setHeaderTopMargin(-barHeight);
			}
			pullState = 0;
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private int headerTopMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again asks for a new layout, which is what makes the new margin take
		// effect.
		headerView.setLayoutParams(params);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
