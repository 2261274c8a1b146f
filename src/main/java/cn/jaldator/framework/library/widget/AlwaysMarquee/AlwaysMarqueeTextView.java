/*
 * TextView that always reports itself as focused, so marquee scrolling runs without real focus.
 */
package cn.jaldator.framework.library.widget.AlwaysMarquee;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context) {
		super(context);
	}
	
	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * TextView starts marquee scrolling for focused views; returning true keeps the text moving
	 * even while another view holds focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
