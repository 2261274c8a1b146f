/*
 * Drags call doScroll straight from the gesture detector. A fling starts a Scroller, and
 * computeScroll drains it into doScroll once per frame. doScroll turns every whole item height of
 * scrollingOffset into a change of currentItem and keeps the remainder for drawing. justify snaps
 * to the nearest item when a drag or fling ends. Listeners are told through changeCurrentItem, and
 * only when the index really differs.
 */
package cn.jaldator.framework.library.widget.Wheel;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 滚轮选择控件: shows the adapter's items in a column, the current one in the middle between two
 * lines. Dragging or flinging turns it; every change of the current item is told to the
 * changing listeners.
 */
public class WheelView extends View {

	private ArrayWheelAdapter<?> adapter;
	/**
	 * Rows shown in the height; it sets both the measured height and, through getItemHeight, the
	 * row pitch.
	 */
	private int visibleItems = 5;
	private int currentItem = 0;
	/** How far the items are dragged from their resting place, downwards positive. */
	private int scrollingOffset;
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	private Paint itemPaint;
	private Paint valuePaint;
	private Paint linePaint;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * Scroller position already applied, so each frame passes only the step made since the last
	 * one.
	 */
	private int lastScrollY;
	/**
	 * True while a fling runs; computeScroll does nothing otherwise, and onTouchEvent leaves
	 * snapping to the fling's end.
	 */
	private boolean flinging;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = getResources().getDisplayMetrics().density;
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(18 * density);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(0xFF999999);
		// The copy keeps the size and centre alignment, with only a darker colour for the current
		// item.
		valuePaint = new Paint(itemPaint);
		valuePaint.setColor(0xFF333333);
		linePaint = new Paint();
		linePaint.setColor(0xFFCCCCCC);
		linePaint.setStrokeWidth(density);
		gestureDetector = new GestureDetector(context, gestureListener);
		// With long press on, holding still before dragging would stop the detector's scroll
		// callbacks.
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
	}

	public void setAdapter(ArrayWheelAdapter<String> adapter) {
		this.adapter = adapter;
		scrollingOffset = 0;
		// Clamps the current index into the new items; an empty adapter gives index 0.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			changeCurrentItem(Math.max(0, adapter.getItemsCount() - 1));
		}
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	/**
	 * Makes the item at index current; an index outside the items is ignored.
	 */
	public void setCurrentItem(int index) {
		// With no adapter every index is ignored.
		if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
			return;
		}
		scrollingOffset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	private void changeCurrentItem(int index) {
		// Re-selecting the same index calls no listener.
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	private int getItemHeight() {
		// The row pitch is height divided by rows, e.g. 250 / 5 = 50; before layout (height 0) it
		// falls back to twice the text size, the same row height onMeasure uses.
		int height = visibleItems > 0 ? getHeight() / visibleItems : 0;
		return height > 0 ? height : (int) (itemPaint.getTextSize() * 2);
	}

	/**
	 * Moves the items by delta pixels; each whole item passed makes the next one current.
	 */
	private void doScroll(int delta) {
		if (adapter == null) {
			return;
		}
		int itemHeight = getItemHeight();
		int last = adapter.getItemsCount() - 1;
		scrollingOffset += delta;
		// Integer division counts whole items passed. Example with itemHeight 50, currentItem 3
		// and offset 0: delta +120 gives 120 / 50 = 2, so pos 1 and offset 120 - 2*50 = 20.
		// Dragging down brings earlier items.
		int pos = currentItem - scrollingOffset / itemHeight;
		pos = Math.max(0, Math.min(pos, last));
		int offset = scrollingOffset - (currentItem - pos) * itemHeight;
		// At the ends the wheel may not be pulled further: at item 0 a +30 drag gives pos 0,
		// offset 30, reset to 0.
		if ((pos == 0 && offset > 0) || (pos == last && offset < 0)) {
			offset = 0;
		}
		changeCurrentItem(pos);
		// From here the offset is always smaller than one item height in size.
		scrollingOffset = offset;
		invalidate();
	}

	/** Settles on the item nearest the middle. */
	private void justify() {
		int itemHeight = getItemHeight();
		// Past half an item down the rest is scrolled: offset 30 of 50 gives doScroll(20), so the
		// previous item becomes current with offset 0.
		if (scrollingOffset > itemHeight / 2) {
			doScroll(itemHeight - scrollingOffset);
		} else if (scrollingOffset < -itemHeight / 2) {
			doScroll(-itemHeight - scrollingOffset);
		}
		// Under half an item the wheel springs back; after a doScroll this is already 0.
		scrollingOffset = 0;
		invalidate();
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling, and clearing the flag keeps computeScroll from
			// applying its leftovers.
			scroller.forceFinished(true);
			flinging = false;
			// Returning true from down is what makes the detector deliver the rest of the gesture.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceY is the previous y minus the current y, so negating it matches the
			// downward-positive scrollingOffset.
			doScroll(Math.round(-distanceY));
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The fling may travel the whole list height either way; doScroll still stops it at
			// the ends.
			int range = adapter.getItemsCount() * getItemHeight();
			lastScrollY = 0;
			flinging = true;
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -range, range);
			// Invalidating makes the next draw call computeScroll; doScroll invalidates again,
			// which keeps the per-frame loop running.
			invalidate();
			return true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Keeps a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// The detector reports true on up only for a fling (or a handled tap), so a slow drag or a
		// cancel snaps here instead.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !handled && !flinging) {
			justify();
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (!flinging) {
			return;
		}
		// When the scroller reports it is done, the fling ends and the wheel snaps.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
		} else {
			flinging = false;
			justify();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
			width = Math.max(width, valuePaint.measureText(adapter.getItem(i)));
		}
		// Width is the widest item plus one row height; height is visibleItems rows of twice the
		// text size, e.g. 36 px text gives 72 * 5 = 360.
		int itemHeight = (int) (itemPaint.getTextSize() * 2);
		setMeasuredDimension(resolveSize((int) width + itemHeight, widthMeasureSpec),
				resolveSize(itemHeight * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		if (adapter != null) {
			float x = getWidth() / 2f;
			// Moves the baseline so the glyphs sit centred on the row's middle.
			float textOffset = -(itemPaint.descent() + itemPaint.ascent()) / 2;
			// One extra row at each end is drawn, so a row sliding in during a drag shows: 5
			// visible gives i from -3 to 3.
			int half = visibleItems / 2 + 1;
			for (int i = -half; i <= half; i++) {
				// getItem returns null outside the items, so rows past either end are skipped.
				String text = adapter.getItem(currentItem + i);
				if (text != null) {
					canvas.drawText(text, x, centerY + i * itemHeight + scrollingOffset + textOffset,
							i == 0 ? valuePaint : itemPaint);
				}
			}
		}
		// The two lines are one item height apart around the centre, framing the current row.
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
	}
}
