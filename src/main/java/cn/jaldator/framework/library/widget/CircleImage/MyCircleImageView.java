/*
 * Rebuilds a circle from the current width and height on every draw and clips to it before the
 * ImageView draws, so a size change needs no extra handling.
 */
package cn.jaldator.framework.library.widget.CircleImage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像: an ImageView whose picture is cut to the largest circle that fits the view.
 */
public class MyCircleImageView extends ImageView {

	private final Path clipPath = new Path();

	public MyCircleImageView(Context context) {
		super(context);
	}

	public MyCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		clipPath.reset();
		// A 200×100 view gets a circle centred at (100, 50) with radius 50, and the sides beyond
		// it are cut off.
		clipPath.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		// Restoring drops the clip, so later drawing on the same canvas is not cut to the circle.
		canvas.restore();
	}
}
