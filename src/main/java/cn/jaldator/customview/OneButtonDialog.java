/*
 * Shows an informational dialog with a title, styled content and a single button that closes it.
 * The texts are kept from the constructor and written into the views in onCreate.
 */
package cn.jaldator.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jaldator.music.R;

public class OneButtonDialog extends Dialog {

	private View rootView;
	private TextView titleView, contentView;
	private Button okButton;
	private String title;
	private Spanned content;

	public OneButtonDialog(Context context, String title, Spanned content) {
		super(context, R.style.Progress);
		this.title = title;
		this.content = content;
	}

	/**
	 * Called when the dialog is being first created.
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = LayoutInflater.from(getContext()).inflate(
				R.layout.onebtn_dialog_view, null);
		this.setContentView(rootView);
		// Outside touches are ignored, so only the button or the back key can close the dialog.
		this.setCanceledOnTouchOutside(false);

		okButton = (Button) rootView.findViewById(R.id.yseButton);
		titleView = (TextView) rootView.findViewById(R.id.title);
		contentView = (TextView) rootView.findViewById(R.id.content);
		titleView.setText(title);
		// Because the content is a Spanned, its spans are kept when it is displayed, not flattened
		// to plain text.
		contentView.setText(content);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * These overrides only delegate to Dialog and add no behavior.
	 */
	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
