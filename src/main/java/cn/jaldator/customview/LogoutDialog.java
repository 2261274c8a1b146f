/*
 * Confirms a logout, using the same layout and text-setter scheme as the review dialog. Each of
 * the four setters stores its value and updates its view if the view exists, and onCreate
 * reapplies the stored values once the views are found. Accepting cancels the dialog and asks
 * AlibcLogin to log out, reporting the result in a toast; refusing only cancels.
 */
package cn.jaldator.customview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldator.music.R;

import com.ali.auth.third.login.callback.LogoutCallback;
import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;

public class LogoutDialog extends Dialog implements View.OnClickListener {

	private Button goodButton;
	private Button refuseButton;
	private TextView titleView;
	private TextView contentView;
	private View rootView;
	private Activity activity;
	private String goodText;
	private String refuseText;
	private String titleText;
	private String contentText;

	public LogoutDialog(Activity activity) {
		super(activity, R.style.Progress);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the review dialog's layout, so here good_bt acts as the confirm button and
		// refuse_bt as the dismiss button.
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.diaog_good_comment, null);
		setContentView(rootView);
		goodButton = (Button) rootView.findViewById(R.id.good_bt);
		refuseButton = (Button) rootView.findViewById(R.id.refuse_bt);
		titleView = (TextView) rootView.findViewById(R.id.tx_title);
		contentView = (TextView) rootView.findViewById(R.id.tx_content);
		// Texts set before show() are applied here; a null title or button text leaves the
		// layout's default.
		setTitle(titleText);
		setContent(contentText);
		setGoodText(goodText);
		setRefuseText(refuseText);
		goodButton.setOnClickListener(this);
		refuseButton.setOnClickListener(this);
	}

	public LogoutDialog setTitle(String title) {
		this.titleText = title;
		if (titleView != null) {
			if (titleText != null) {
				titleView.setText(titleText);
			}
		}
		return this;
	}

	public LogoutDialog setContent(String content) {
		this.contentText = content;
		if (contentView != null) {
			if (contentView != null) {
				contentView.setText(contentText);
			}
		}
		return this;
	}

	public LogoutDialog setGoodText(String good) {
		this.goodText = good;
		if (goodButton != null) {
			if (goodText != null) {
				goodButton.setText(goodText);
			}
		}
		return this;
	}

	public LogoutDialog setRefuseText(String refuse) {
		this.refuseText = refuse;
		if (refuseButton != null) {
			if (refuseText != null) {
				refuseButton.setText(refuseText);
			}
		}
		return this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.good_bt:
			// The dialog is cancelled first, so the logout callbacks run after it is gone and
			// toast through the held activity instead.
			cancel();
			AlibcLogin alibcLogin = AlibcLogin.getInstance();
			alibcLogin.logout(activity, new LogoutCallback() {
				@Override
				public void onFailure(int code, String msg) {
					// The code and message are joined with no separator, e.g. code 10 with message
					// "timeout" shows as 10timeout after the prefix.
					Toast.makeText(activity, "退出登录失败 " + code + msg,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess() {
					Toast.makeText(activity, "退出登录成功", Toast.LENGTH_SHORT)
							.show();
				}
			});
			break;
		case R.id.refuse_bt:
			cancel();
			break;
		default:
			break;
		}
	}

}
