/*
 * Colors the text inside span tags pink when passed as the tag handler to Html.fromHtml, which
 * calls handleTag for each tag it does not handle itself, once on opening and once on closing.
 */
package cn.jaldator.framework.library.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import org.xml.sax.XMLReader;

/**
 * 自定义HTML标签处理类
 * 	暂时只做了span标签的处理.把跟随标签的文字设置为粉色.
 */
public class MyTagHandler implements Html.TagHandler {
	
	private final Context context;
    
    //  span标签开始位置
    private int spanStart = 0;
    //  span标签结束位置
    private int spanEnd = 0;
	
	public MyTagHandler(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * The tag name is compared case-insensitively, and any tag other than span is ignored here.
	 */
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		//  开始处理
        if (tag.toLowerCase().equals("span")) {
            // The opening tag records the current output length; the closing tag colors from there
            // to the new end, so the span covers exactly the text emitted between the two tags.
            if (opening) {
                //  先把开始标签的位置记下来
                spanStart = output.length();
            //  若为结束标签则对之间的文本进行处理
            } else {
                //  把结束标签的位置记下来
                spanEnd = output.length();
                //  在指定范围内进行修改
                output.setSpan(new MyTagTextColorSpan(Color.parseColor("#f26685")), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } 
	}
	
	private class MyTagColorSpan extends BackgroundColorSpan {

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
		}

		protected MyTagColorSpan() {
			super(0);
		}
		
	}
	
	private class MyTagTextColorSpan extends ForegroundColorSpan {

		/**
		 * Passes the color straight to ForegroundColorSpan; handleTag supplies #f26685.
		 */
		public MyTagTextColorSpan(int color) {
			super(color);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
		}
		
	}
}
