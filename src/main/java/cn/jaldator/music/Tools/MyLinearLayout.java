/*
 * A LinearLayout that reports its bottom edge to a ScrollListener on every touch and keeps
 * reporting while that edge moves after a finger lifts. On ACTION_UP, onTouchEvent posts a message
 * to the handler 20 ms later. The handler reports on each poll and re-posts every 5 ms until two
 * reads of getBottom match.
 */
package cn.jaldator.music.Tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

	public MyLinearLayout(Context context) {
		super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Receives the value of getBottom, the layout's bottom coordinate, not a scroll offset.
	 */
	public interface ScrollListener {
		public void onScroll(int toTop);
	}

	private ScrollListener scrollListener;

	public void setOnScrollListener(ScrollListener sl) {
		scrollListener = sl;
	}

	private int lastBottom;

	// Keeps polling the bottom position until it stops changing
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int currentBottom = getBottom();
			if (lastBottom != currentBottom) {
				lastBottom = currentBottom;
				handler.sendMessageDelayed(handler.obtainMessage(), 5);
			}

			if (scrollListener != null)
				scrollListener.onScroll(currentBottom);
		}

	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (scrollListener != null) {
			lastBottom = getBottom();
			scrollListener.onScroll(lastBottom);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			handler.sendMessageDelayed(handler.obtainMessage(), 20);
			break;
		default:
			break;
		}

		// Touch handling still passes to LinearLayout, and its result is returned.
		return super.onTouchEvent(ev);
	}
}
