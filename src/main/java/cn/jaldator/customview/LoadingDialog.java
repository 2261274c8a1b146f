package cn.jaldator.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import cn.jaldator.music.R;

/**
 * Waiting spinner shown while a request runs. AppUtils makes, shows and dismisses it; the screens
 * only keep it to hand back.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.Progress);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(new ProgressBar(getContext()));
		// Only the back key cancels it, a touch outside does not.
		this.setCanceledOnTouchOutside(false);
	}
}
