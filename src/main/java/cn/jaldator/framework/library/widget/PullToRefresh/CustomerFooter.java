/*
 * Builds a centred row with one fixed hint label and vertical padding, all in code, so no layout
 * file or attributes are needed.
 */
package cn.jaldator.framework.library.widget.PullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The load-more footer that BBSWebInfoActivity hands to its XRefreshView: one line of text.
 */
public class CustomerFooter extends LinearLayout {

	public CustomerFooter(Context context) {
		// Both constructors end in the two-argument one, which builds the content.
		this(context, null);
	}

	public CustomerFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		// 10dp in pixels, for example 20px at density 2, applied to the top and bottom only.
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		setPadding(0, padding, 0, padding);
		TextView hint = new TextView(context);
		hint.setText("上拉加载更多");
		addView(hint);
	}
}
