package cn.jaldator.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An icon above a label, used for the main tabs, the article action bars and the share targets.
 * Both views are made here, so a layout only names the class.
 */
public class IconTextView extends LinearLayout {

	/** 选中的标签文字颜色 */
	private static final int SELECTED_COLOR = 0xFFF26685;
	/** 未选中的标签文字颜色，与MainActivity切换标签时所用相同 */
	private static final int NORMAL_COLOR = 0xFF6E6E6E;

	private ImageView imageView;// 图标
	private TextView textView;// 文字
	private boolean badgeShown;// 是否显示未读红点
	private Paint badgePaint;

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		imageView = new ImageView(context);
		addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		textView = new TextView(context);
		textView.setTextColor(NORMAL_COLOR);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		badgePaint.setColor(Color.RED);
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}

	public void setImageMargins(int left, int top, int right, int bottom) {
		LayoutParams params = (LayoutParams) imageView.getLayoutParams();
		params.setMargins(left, top, right, bottom);
		imageView.setLayoutParams(params);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public String getText() {
		return textView.getText().toString();
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	/**
	 * Sets the label with its size in sp and its colour.
	 */
	public void setLabel(String text, int size, int color) {
		textView.setText(text);
		textView.setTextSize(size);
		textView.setTextColor(color);
	}

	public TextView getTextView() {
		return textView;
	}

	/**
	 * Gives the label the selected tab colour. The caller sets the selected icon and greys the
	 * other tabs itself.
	 */
	public void select() {
		textView.setTextColor(SELECTED_COLOR);
	}

	public void showBadge() {
		badgeShown = true;
		invalidate();
	}

	public void hideBadge() {
		badgeShown = false;
		invalidate();
	}

	/**
	 * The badge is a red dot on the icon's top right corner.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (badgeShown) {
			float radius = 4 * getResources().getDisplayMetrics().density;
			canvas.drawCircle(imageView.getRight(), imageView.getTop() + radius, radius, badgePaint);
		}
	}
}
