/*
 * Shows a centered password-change dialog with a new-password field and a confirmation field. The
 * confirm button hands both raw strings to the PwdConfirmListener without comparing them and
 * leaves the dialog open, so the listener decides whether to dismiss it; the cancel button only
 * cancels.
 */
package cn.jaldator.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.jaldator.music.R;

public class ChangePwdDialog extends Dialog implements View.OnClickListener {

	private Context context;

	private View rootView;
	private EditText newPwdEdit, surePwdEdit;

	public ChangePwdDialog(Context context, PwdConfirmListener listener) {
		super(context, R.style.Progress);
		// Outside touches do not close the dialog, but the back key still cancels it.
		setCanceledOnTouchOutside(false);
		this.context = context;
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
		// Any exception during view setup is printed, not rethrown.
		try {
			rootView = LayoutInflater.from(getContext()).inflate(
					R.layout.dialog_changepwd, null);
			setContentView(rootView);
			WindowManager.LayoutParams layoutParams = getWindow()
					.getAttributes();
			layoutParams.gravity = Gravity.CENTER;
			((Button) rootView.findViewById(R.id.sure))
					.setOnClickListener(this);
			((Button) rootView.findViewById(R.id.cancel))
					.setOnClickListener(this);
			newPwdEdit = (EditText) rootView.findViewById(R.id.newpwd);
			surePwdEdit = (EditText) rootView.findViewById(R.id.surepwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PwdConfirmListener listener;

	public interface PwdConfirmListener {
		public void onConfirm(String newPwd, String surePwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			cancel();
			break;
		case R.id.sure:
			// Both texts are passed exactly as typed, empty strings included; checking that they
			// match is left to the listener.
			listener.onConfirm(newPwdEdit.getText().toString(), surePwdEdit
					.getText().toString());
			break;
		default:
			break;
		}
	}
}
