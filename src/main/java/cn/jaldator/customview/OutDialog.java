/*
 * Presents an exit choice with three buttons (minimize, exit and cancel), whose labels and message
 * come from the constructor. onCreate writes those texts into the inflated views. Each click calls
 * the matching OutDialogListener method and then cancels the dialog, so the listener runs while
 * the dialog is still showing.
 */
package cn.jaldator.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jaldator.music.R;

public class OutDialog extends Dialog implements View.OnClickListener {

	private Button smallButton;
	private Button outButton;
	private Button cancelButton;
	private View rootView;
	private String message;
	private String smallText;
	private String outText;
	private String cancelText;
	private TextView messageView;

	public OutDialog(Context context, String message, String smallText,
			String outText, String cancelText, OutDialogListener listener) {
		super(context, R.style.Progress);
		this.message = message;
		this.smallText = smallText;
		this.outText = outText;
		this.cancelText = cancelText;
		// The listener must be non-null, since every button calls it without a check.
		this.listener = listener;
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
				R.layout.dialog_systemout_layout, null);
		this.setContentView(rootView);
		smallButton = (Button) rootView.findViewById(R.id.btn_small);
		outButton = (Button) rootView.findViewById(R.id.btn_out);
		cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
		messageView = (TextView) rootView.findViewById(R.id.tx);
		// The texts are applied once, at creation; a null label or message shows as empty text.
		smallButton.setText(smallText);
		outButton.setText(outText);
		cancelButton.setText(cancelText);
		messageView.setText(message);
		smallButton.setOnClickListener(this);
		outButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private OutDialogListener listener;

	/**
	 * 3个按钮点击
	 **/
	public interface OutDialogListener {
		/** 最小化 **/
		public void onSmall();

		/** 退出 **/
		public void onOut();

		/** 取消 **/
		public void onCancel();
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id; a click from any other view falls through and leaves the dialog
		// open.
		switch (v.getId()) {
		case R.id.btn_cancel:
			listener.onCancel();
			cancel();
			break;
		case R.id.btn_small:
			listener.onSmall();
			cancel();
			break;
		case R.id.btn_out:
			listener.onOut();
			cancel();
			break;
		default:
			break;
		}
	}
}
