/*
 * A TextView whose three constructors pass straight to TextView and which reports itself focused
 * at all times, so a marquee set in its layout keeps running without real focus.
 */
package cn.jaldator.music.More;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
  public MarqueeTextView(Context context) {
    super(context);
  }

  public MarqueeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  // Always reports focus so the marquee keeps scrolling
  public boolean isFocused() {
    return true;
  }
}
