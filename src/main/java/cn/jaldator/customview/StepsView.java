package cn.jaldator.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress line of steps: one dot per step joined by a line, each labelled below. The steps up
 * to the current one are drawn in the done colour. Set up by one chain, as in
 * setLabels, setDoneColor, setTodoColor, setLabelColor, setCurrent and setCurrentLabelColor,
 * where the last one draws.
 */
public class StepsView extends View {

	private String[] labels = new String[0];// 步骤文字
	private int doneColor;// 已完成步骤的颜色
	private int todoColor;// 未完成步骤的颜色
	private int labelColor;// 文字颜色
	private int currentLabelColor;// 当前步骤文字的颜色
	private int current = -1;// 当前步骤，-1表示还没有
	private Paint paint;
	private float density;

	public StepsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(12 * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** 设置步骤文字 */
	public StepsView setLabels(String[] labels) {
		this.labels = labels;
		return this;
	}

	/** 设置已完成步骤的颜色 */
	public StepsView setDoneColor(int color) {
		this.doneColor = color;
		return this;
	}

	/** 设置未完成步骤的颜色 */
	public StepsView setTodoColor(int color) {
		this.todoColor = color;
		return this;
	}

	/** 设置文字颜色 */
	public StepsView setLabelColor(int color) {
		this.labelColor = color;
		return this;
	}

	/** 设置当前步骤（从0开始） */
	public StepsView setCurrent(int current) {
		this.current = current;
		return this;
	}

	/** 设置当前步骤文字的颜色并重画 */
	public void setCurrentLabelColor(int color) {
		this.currentLabelColor = color;
		requestLayout();
		invalidate();
	}

	private float radius() {
		return 6 * density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (getPaddingTop() + radius() * 2 + 8 * density + paint.getFontSpacing() + getPaddingBottom());
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = labels.length;
		if (count == 0) {
			return;
		}
		float radius = radius();
		float stepWidth = (float) getWidth() / count;
		float y = getPaddingTop() + radius;
		// the line from each dot to the next takes the colour of the step it leads to
		paint.setStrokeWidth(2 * density);
		for (int i = 0; i + 1 < count; i++) {
			paint.setColor(i + 1 <= current ? doneColor : todoColor);
			canvas.drawLine(stepWidth * (i + 0.5f), y, stepWidth * (i + 1.5f), y, paint);
		}
		float textY = y + radius + 8 * density - paint.ascent();
		for (int i = 0; i < count; i++) {
			float x = stepWidth * (i + 0.5f);
			paint.setColor(i <= current ? doneColor : todoColor);
			canvas.drawCircle(x, y, radius, paint);
			paint.setColor(i == current ? currentLabelColor : labelColor);
			canvas.drawText(labels[i], x, textY, paint);
		}
	}
}
