package cn.jaldator.framework.library.frame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 标签指示器: one label per tab in a row, with a bar under the current tab. The bar slides to a
 * newly chosen tab step by step through TabIndicatorHandler.
 */
public class TabIndicatorView extends LinearLayout {

	public interface OnIndicateChangeListener {
		void onIndicatorSelected(int index);
	}

	private static final int COLOR_SELECTED = 0xFFFF6E97;
	private static final int COLOR_NORMAL = 0xFF666666;

	private OnIndicateChangeListener onIndicateChangeListener;
	private TabIndicatorHandler handler = new TabIndicatorHandler(this);
	private Paint barPaint = new Paint();
	private int barHeight;
	private int currentTab;
	/** Where the bar is, counted in tabs. */
	private float barPosition;

	public TabIndicatorView(Context context) {
		super(context);
		init();
	}

	public TabIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		setWillNotDraw(false);
		barPaint.setColor(COLOR_SELECTED);
		barHeight = (int) (3 * getResources().getDisplayMetrics().density);
	}

	public void setOnIndicateChangeListener(OnIndicateChangeListener listener) {
		onIndicateChangeListener = listener;
	}

	/**
	 * builds one tab per label; the first is current
	 */
	public void setupLayout(List<String> labels) {
		removeAllViews();
		int padding = barHeight * 4;
		for (int i = 0; i < labels.size(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(labels.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, padding, 0, padding);
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index, true);
				}
			});
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		currentTab = 0;
		barPosition = 0;
		updateLabels();
	}

	/**
	 * makes the tab at index current; notify tells the listener, as a tap on a tab does
	 */
	public void setCurrentTab(int index, boolean notify) {
		currentTab = index;
		updateLabels();
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
		if (notify && onIndicateChangeListener != null) {
			onIndicateChangeListener.onIndicatorSelected(index);
		}
	}

	private void updateLabels() {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == currentTab ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}

	/**
	 * moves the bar one step towards the current tab, and asks for the next step until it is there
	 */
	void refresh() {
		float distance = currentTab - barPosition;
		if (Math.abs(distance) < 0.05f) {
			barPosition = currentTab;
		} else {
			barPosition += distance / 3;
			handler.sendEmptyMessageDelayed(0, 16);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		float tabWidth = (float) getWidth() / getChildCount();
		float left = barPosition * tabWidth;
		canvas.drawRect(left, getHeight() - barHeight, left + tabWidth, getHeight(), barPaint);
	}
}
