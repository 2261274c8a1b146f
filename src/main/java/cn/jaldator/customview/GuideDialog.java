/*
 * Shows a guide overlay whose button stores 1 under guide2 in the app's preference store and then
 * closes the dialog.
 */
package cn.jaldator.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;

public class GuideDialog extends Dialog {
	
	private Context context;

	public GuideDialog(Context context) {
		super(context, R.style.Progress);
		this.context = context;
		// Outside touches are ignored, but the back key can still cancel the dialog without
		// writing the guide2 flag.
		this.setCanceledOnTouchOutside(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.maindialog_guide, null);
		setContentView(rootView);
		
		((ImageView)rootView.findViewById(R.id.guide_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MusicApplication.getInstance().getPrefStore(context).putInt(1,"guide2");
				cancel();
			}
		});
	}

}
