/*
 * Wires an activity's back-style buttons so that a tap finishes the activity, or, in the WebView
 * variant, first steps back through page history. Each bind method looks up its button in the
 * activity's current layout, so it must be called after the content view is set.
 */
package cn.jaldator.framework.library.utils;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import cn.jaldator.music.R;

public class BackButtonBinder {
	public Activity activity;
	public BackButtonBinder(Activity activity){
		this.activity=activity;
	}
	public void bindGoBack(){
		((Button)this.activity.findViewById(R.id.button_go_back)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				activity.finish();
			}
			
		});
	}
	/**
	 * With a null webView this behaves like bindGoBack(); otherwise each tap goes back one page,
	 * and finishes only once history is exhausted.
	 */
	public void bindGoBack(final WebView webView){
		((Button)this.activity.findViewById(R.id.button_go_back)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                if(webView == null){
                    activity.finish();
                } else {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        activity.finish();
                    }
                }

			}
			
		});		
	}
	/**
	 * Shares the button_back id with bindBackButton but casts to ImageButton; call the one
	 * matching the layout's widget type, since the wrong cast throws ClassCastException.
	 */
	public void bindBackImageButton(){
		((ImageButton)this.activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				activity.finish();
			}
			
		});		
	}
	public void bindBackButton(){
		((Button)this.activity.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				activity.finish();
			}

		});
	}

}
