/*
 * Shows a modal two-button prompt. The constructor only stores the title, message, button labels,
 * style-swap flag and listener, and onCreate later inflates R.layout.confirm_box and applies them
 * to its views. A click on either button first reports to the optional ConfirmListener and then
 * cancels the dialog. A null label hides its button, so a one-button notice is built by passing
 * null for the other text.
 */
package cn.jaldator.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.music.R;

public class ConfirmDialog extends Dialog implements android.view.View.OnClickListener{

	private View contentView;// 提示框体
	private TextView titleView;// 顶部标题
	private TextView messageView;// 提示文字
	private Button cancelButton;// 取消按钮
	private Button confirmButton;// 确定按钮
	private ConfirmListener listener;// 事件监听器
	private String cancelText;// 取消文字
	private String confirmText;// 确定文字
	private String title;// 标题文字
	private String message;// 提示文字
	private boolean swapButtonStyle;// 确认与取消按钮样式对换
	private RelativeLayout confirmLayout;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param title
	 *            标题文字
	 * @param message
	 *            提示文字
	 * @param cancelText
	 *            取消文字
	 * @param confirmText
	 *            确定文字
	 * @param swapButtonStyle
	 *            确认与取消按钮样式对换
	 * @param listener
	 *            事件监听器
	 */
	public ConfirmDialog(Context context, String title, String message, String cancelText,
						 String confirmText, boolean swapButtonStyle, ConfirmListener listener) {
		// Uses the R.style.Progress theme. No views exist yet, so the texts wait in fields until
		// onCreate runs on the first show() or create().
		super(context, R.style.Progress);
		this.cancelText = cancelText;
		this.confirmText = confirmText;
		this.title = title;
		this.message = message;
		this.listener = listener;
		this.swapButtonStyle = swapButtonStyle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception while inflating or binding views is only printed, and the dialog keeps
		// whatever views were set up before it.
		try {
			this.contentView = LayoutInflater.from(this.getContext()).inflate(
					R.layout.confirm_box, null);
			this.setContentView(this.contentView);
			// 获得布局组件的引用
			this.confirmLayout = (RelativeLayout) this.contentView
					.findViewById(R.id.confirm_box_lay);
			// Forces the root layout's background to transparent, overriding any background the
			// layout file sets.
			this.confirmLayout.setBackgroundColor(Color.TRANSPARENT);
			this.titleView = (TextView) this.contentView.findViewById(R.id.text_c_title);
			this.messageView = (TextView) this.contentView.findViewById(R.id.text_c_msg);
			this.cancelButton = (Button) this.contentView
					.findViewById(R.id.btn_cancel);
			this.cancelButton.setOnClickListener(this);
			this.confirmButton = (Button) this.contentView
					.findViewById(R.id.btn_conflrm);
			this.confirmButton.setOnClickListener(this);
			// When swapButtonStyle is true the two buttons exchange background drawables. Labels
			// and click actions stay with their own buttons.
			if (this.swapButtonStyle) {
				this.cancelButton
						.setBackgroundResource(R.drawable.btn_sure_dialog_shape);
				this.confirmButton
						.setBackgroundResource(R.drawable.btn_cancel_dialogshape);
			}else{
				this.cancelButton
				.setBackgroundResource(R.drawable.btn_cancel_dialogshape);
				this.confirmButton
						.setBackgroundResource(R.drawable.btn_sure_dialog_shape);
			}
			// A null text hides the button with GONE so it takes no space. An empty string still
			// shows a blank button.
			if (this.cancelText == null) {
				this.cancelButton.setVisibility(View.GONE);
			} else {
				this.cancelButton.setText(this.cancelText);
			}
			if (this.confirmText == null) {
				this.confirmButton.setVisibility(View.GONE);
			} else {
				this.confirmButton.setText(this.confirmText);
			}
			this.titleView.setText(this.title);
			this.messageView.setText(this.message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. The listener runs before cancel(), so its callback
		// sees the dialog still showing, and a null listener just closes the dialog.
		switch (v.getId()) {
		case R.id.btn_cancel:
			if(listener!=null){
				listener.onCancel();
			}
			// Calls cancel() rather than dismiss(), so an OnCancelListener set on the dialog fires
			// for both buttons.
			this.cancel();
			break;
		case R.id.btn_conflrm:
			if(listener!=null){
				listener.onConfirm();
			}
			this.cancel();
			break;
		}
	}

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

	/**
	 * 回调接口使用者必须实现该接口
	 * 
	 */
	public interface ConfirmListener {
		/**
		 * onCancel maps to btn_cancel and onConfirm to btn_conflrm. Only onClick calls them, so
		 * closing the dialog by other means reports to neither.
		 */
		public abstract void onCancel();

		public abstract void onConfirm();
	}
}
