/*
 * setCount and setCurrentPage keep the state and redraw; setCount also asks for a new layout.
 * onMeasure and onDraw use the same four-radii slot per dot.
 */
package cn.jaldator.framework.library.widget.autoscrollviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot filled white.
 */
public class CirclePage extends View {

	private int count;
	private int currentPage;
	/**
	 * 3 dp in pixels, fixed at construction.
	 */
	private final float radius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 3 * context.getResources().getDisplayMetrics().density;
	}

	public void setCount(int count) {
		this.count = count;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes four radii: its diameter and as much space again.
		setMeasuredDimension(resolveSize((int) (count * 4 * radius), widthMeasureSpec),
				resolveSize((int) (4 * radius), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centres the row of dots in the view: 3 dots of radius 6 take 72 px, so in a 100 px view
		// the left edge is 14.
		float left = (getWidth() - count * 4 * radius) / 2;
		for (int i = 0; i < count; i++) {
			// currentPage is not checked against count; an index outside it leaves every dot grey.
			paint.setColor(i == currentPage ? Color.WHITE : 0x80CCCCCC);
			// Each centre sits two radii into its slot: at left 14 with radius 6, the centres are
			// 26, 50 and 74.
			canvas.drawCircle(left + (4 * i + 2) * radius, getHeight() / 2f, radius, paint);
		}
	}
}
