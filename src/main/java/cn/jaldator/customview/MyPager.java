package cn.jaldator.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the points exchange screen, a plain ViewPager named in its layout.
 */
public class MyPager extends ViewPager {

	public MyPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
