package cn.jaldator.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of equal-width text tabs with a bar under the selected one. A tap only reports the index;
 * the owner moves the highlight with setItemSelected.
 */
public class Tabs extends LinearLayout {

	private static final int SELECTED_COLOR = 0xFFF26685;
	private static final int NORMAL_COLOR = 0xFF6E6E6E;

	private OnTabClickListener listener;
	private int selectedIndex = 0;
	private Paint indicatorPaint;

	public Tabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		indicatorPaint = new Paint();
		indicatorPaint.setColor(SELECTED_COLOR);
	}

	public interface OnTabClickListener {
		void onTabClick(int index);
	}

	public void setOnTabClickListener(OnTabClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Makes one tab for each string resource, in order, and highlights the selected one (the first
	 * at the start).
	 */
	public void setTitles(int[] titleResIds) {
		removeAllViews();
		for (int i = 0; i < titleResIds.length; i++) {
			TextView tab = new TextView(getContext());
			tab.setText(titleResIds[i]);
			tab.setGravity(Gravity.CENTER);
			int padding = (int) (10 * getResources().getDisplayMetrics().density);
			tab.setPadding(0, padding, 0, padding);
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onTabClick(index);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		setItemSelected(selectedIndex);
	}

	public void setItemSelected(int index) {
		selectedIndex = index;
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == index ? SELECTED_COLOR : NORMAL_COLOR);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View tab = getChildAt(selectedIndex);
		if (tab != null) {
			float height = 2 * getResources().getDisplayMetrics().density;
			canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), indicatorPaint);
		}
	}
}
