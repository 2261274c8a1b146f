/*
 * Shows a titled message with cancel, save and confirm buttons, all texts supplied to the
 * constructor. onCreate writes the five texts into the inflated views. Each click calls the
 * matching ThreeBtnListener method before cancelling, so the listener runs while the dialog is
 * still showing and can, for example, start a save before the dialog goes away.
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

/**3个按钮的dialog**/
public class ThreeBtnDialog extends Dialog implements View.OnClickListener {

	private Button cancelButton;
	private Button saveButton;
	private Button confirmButton;
	private View rootView;
	private String message;
	private String title;
	private String cancelText;
	private String saveText;
	private String confirmText;
	private TextView titleView, messageView;

	public ThreeBtnDialog(Context context, String title, String message,
			String cancelText, String saveText, String confirmText,
			ThreeBtnListener listener) {
		// The listener must be non-null, because every button invokes it without a check.
		super(context, R.style.Progress);
		this.title = title;
		this.message = message;
		this.cancelText = cancelText;
		this.saveText = saveText;
		this.confirmText = confirmText;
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
				R.layout.three_btn_dialog_view, null);
		this.setContentView(rootView);
		cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
		saveButton = (Button) rootView.findViewById(R.id.btn_save);
		confirmButton = (Button) rootView.findViewById(R.id.btn_conflrm);
		titleView = (TextView) rootView.findViewById(R.id.text_c_title);
		messageView = (TextView) rootView.findViewById(R.id.text_c_msg);
		// The texts are applied once, at creation; a null text shows as empty.
		cancelButton.setText(cancelText);
		saveButton.setText(saveText);
		confirmButton.setText(confirmText);
		titleView.setText(title);
		messageView.setText(message);
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	private ThreeBtnListener listener;

	/**
	 * 3个按钮点击
	 **/
	public interface ThreeBtnListener {
		/** 取消 **/
		public void onCancel();

		/** 保存 **/
		public void onSave();

		/** 确认 **/
		public void onConfirm();
	}

	@Override
	public void onClick(View v) {
		// An id other than the three buttons is ignored and leaves the dialog open.
		switch (v.getId()) {
		case R.id.btn_cancel:
			listener.onCancel();
			cancel();
			break;
		case R.id.btn_save:
			listener.onSave();
			cancel();
			break;
		case R.id.btn_conflrm:
			listener.onConfirm();
			cancel();
			break;
		default:
			break;
		}
	}

}
