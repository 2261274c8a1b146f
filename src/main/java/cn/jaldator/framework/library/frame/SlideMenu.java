package cn.jaldator.framework.library.frame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 侧滑菜单: holds the menu (first child) and the content (second child). The menu lies left of
 * the content and slides in when the menu is opened, by openMenu() or by dragging from the left
 * edge of the content; closeMenu(), a drag back or a tap on the content slides it out. The menu
 * is as wide as its layout_width, or four fifths of the view when that is not a size.
 */
public class SlideMenu extends ViewGroup {

	private Scroller scroller;
	private int touchSlop;
	private int edgeSize;
	private int menuWidth;
	private boolean menuOpen;
	private boolean dragging;
	private float downX, downY, lastX;

	public SlideMenu(Context context) {
		super(context);
		init(context);
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edgeSize = (int) (20 * getResources().getDisplayMetrics().density);
	}

	public void openMenu() {
		menuOpen = true;
		smoothScrollTo(-menuWidth);
	}

	public void closeMenu() {
		menuOpen = false;
		smoothScrollTo(0);
	}

	public boolean isMenuOpen() {
		return menuOpen;
	}

	private void smoothScrollTo(int x) {
		scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 300);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		View menu = getChildAt(0);
		int menuSpec = menu.getLayoutParams().width;
		menuWidth = menuSpec > 0 ? menuSpec : width * 4 / 5;
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		menu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), heightSpec);
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		getChildAt(0).layout(-menuWidth, 0, 0, b - t);
		getChildAt(1).layout(0, 0, r - l, b - t);
		if (!dragging) {
			scroller.abortAnimation();
			scrollTo(menuOpen ? -menuWidth : 0, 0);
		}
	}

	/** A sideways drag that opens (from the left edge) or closes the menu. */
	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
			return false;
		}
		return menuOpen || (downX < edgeSize && dx > 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// while the menu is open the content only takes the touches that close it
			return menuOpen && downX > menuWidth;
		case MotionEvent.ACTION_MOVE:
			if (startsDrag(ev)) {
				dragging = true;
				lastX = ev.getX();
			}
			return dragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && !startsDrag(ev)) {
				break;
			}
			dragging = true;
			int x = getScrollX() - (int) (ev.getX() - lastX);
			scrollTo(Math.max(-menuWidth, Math.min(0, x)), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				if (getScrollX() < -menuWidth / 2) {
					openMenu();
				} else {
					closeMenu();
				}
			} else if (menuOpen && downX > menuWidth) {
				closeMenu();
			}
			break;
		}
		return true;
	}
}
