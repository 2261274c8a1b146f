/*
 * A ScrollView that reports its vertical offset to a listener on every touch event, and keeps
 * reporting after the finger lifts while the content is still moving. On ACTION_UP it posts a
 * delayed message; the handler reads getScrollY, reports it, and posts again after 5 ms as long as
 * the position keeps changing. Polling ends when two reads in a row match.
 */
package cn.jaldator.music.Album;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	public interface OnScrollListener {
		public void onScroll(int scrollY);
	}

	private OnScrollListener scrollListener;
	private int lastScrollY;
	// 手指抬起后持续检测滚动位置，直到停止滚动
	private Handler scrollHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int scrollY = MyScrollView.this.getScrollY();

			// The message is re-posted only while the offset differs from the last read, so the
			// final resting offset is reported once more before polling stops.
			if (MyScrollView.this.lastScrollY != scrollY) {
				MyScrollView.this.lastScrollY = scrollY;
				MyScrollView.this.scrollHandler.sendMessageDelayed(
						MyScrollView.this.scrollHandler.obtainMessage(), 5);
			}

			if (MyScrollView.this.scrollListener != null) {
				MyScrollView.this.scrollListener.onScroll(scrollY);
			}
		}

	};

	public MyScrollView(Context context) {
		super(context, null);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (this.scrollListener != null) {
			// lastScrollY is refreshed here only when a listener is set; it becomes the baseline
			// for the handler's first comparison after the finger lifts.
			this.lastScrollY = getScrollY();
			this.scrollListener.onScroll(this.lastScrollY);
		}

		switch (ev.getAction()) {

		case MotionEvent.ACTION_UP:

			// The first check runs 20 ms after lift, and later checks run every 5 ms.
			this.scrollHandler.sendMessageDelayed(
					this.scrollHandler.obtainMessage(), 20);
			break;
		}

		return super.onTouchEvent(ev);
	}
}
