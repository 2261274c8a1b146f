/*
 * Shows a centered single-field edit dialog, prefilled with the text given to the constructor.
 * Each button first reports to the EditDialogListener and then cancels the dialog: cancel calls
 * onCancel, and confirm calls onSubmit with the field's current contents. The listener therefore
 * runs while the dialog is still showing.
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

public class EditTextDialog extends Dialog implements View.OnClickListener{

	private Context context;
	private String text;
	
	private View rootView;
	private EditText editText;
	
	public EditTextDialog(Context context, EditDialogListener listener , String text) {
		super(context, R.style.Progress);
		// Only the buttons or the back key can close the dialog, and the back key skips onCancel.
		this.setCanceledOnTouchOutside(false);
		this.context = context;
		this.listener = listener;
		this.text = text;
	}
	
	/** Called when the dialog is being first created.
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		try {
			rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_activity_layout, null);
			this.setContentView(rootView);
			
			WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
			layoutParams.gravity = Gravity.CENTER;
			
			((Button)rootView.findViewById(R.id.sure)).setOnClickListener(this);
			((Button)rootView.findViewById(R.id.cancel)).setOnClickListener(this);
			
			editText = (EditText)rootView.findViewById(R.id.edit_post);
			// The prefill is applied once, when the dialog is created on its first show.
			editText.setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private EditDialogListener listener;
	public interface EditDialogListener{
		public void onCancel();
		public void onSubmit(String text);
	}

	/**
	 * Plain delegation to Dialog: cancel, show and dismiss add no behavior of their own.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			listener.onCancel();
			cancel();
			break;
		case R.id.sure:
			listener.onSubmit(editText.getText().toString());
			cancel();
			break;
		default:
			break;
		}
	}
	
}
