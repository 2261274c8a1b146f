/*
 * Overlays a three-button confirmation panel on the activity's existing content instead of opening
 * a Dialog window. The panel is inflated and added once in the constructor, then shown or hidden
 * by toggling its visibility. Each button forwards to the ConfirmBoxListener, so setListener must
 * be called before any button is pressed.
 */
package cn.jaldator.customview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.music.R;

public class ConfirmBox {

	private View rootView;

	public ConfirmBox(Activity activity, String title, String message,
			String hint) {
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.confirm_box_three_btn, null);
		// The lookups below go through the activity because the inflated panel is now part of its
		// content hierarchy.
		activity.addContentView(rootView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// 拦截点击事件，不让它落到下面的界面
		rootView.setClickable(true);

		((RelativeLayout) activity.findViewById(R.id.confirm_box_lay))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// 拦截点击事件
					}
				});
		((Button) activity.findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						listener.onCancel();
					}
				});
		((Button) activity.findViewById(R.id.btn_save))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						listener.onSave();
					}
				});
		((Button) activity.findViewById(R.id.btn_conflrm))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						listener.onConfirm();
					}
				});

		TextView titleView = (TextView) activity.findViewById(R.id.text_c_title);
		TextView messageView = (TextView) activity.findViewById(R.id.text_c_msg);
		titleView.setText("提示");
		messageView.setText("你确定要退出编辑吗？");
	}

	/**
	 * Hiding uses GONE rather than INVISIBLE, so the full-screen overlay stops taking space and
	 * stops catching touches.
	 */
	public void show() {
		rootView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		rootView.setVisibility(View.GONE);
	}

	public void setListener(ConfirmBoxListener listener) {
		this.listener = listener;
	}

	private ConfirmBoxListener listener;

	public interface ConfirmBoxListener {
		public void onCancel();

		public void onSave();

		public void onConfirm();
	}

}
