/*
 * Asks the user for a store review and, if they accept, opens the app's store page. Title, content
 * and both button labels can be set before or after creation. Each setter stores its value and
 * also writes it to its view when that view already exists, and onCreate replays all four stored
 * values once the views are found. Before the store launches, the accept path may also write a
 * play-count value for users who are locked and logged out.
 */
package cn.jaldator.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

public class GoodCommentDialog extends Dialog implements View.OnClickListener {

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

	public GoodCommentDialog(Activity activity) {
		super(activity, R.style.Progress);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(activity).inflate(
				R.layout.diaog_good_comment, null);
		setContentView(rootView);
		goodButton = (Button) rootView.findViewById(R.id.good_bt);
		refuseButton = (Button) rootView.findViewById(R.id.refuse_bt);
		titleView = (TextView) rootView.findViewById(R.id.tx_title);// 好评 文本
		contentView = (TextView) rootView.findViewById(R.id.tx_content);// 好评 文本
		// Replaying the setters here applies any text set before show(); a null title, good or
		// refuse text leaves the layout's own text in place.
		setTitle(titleText);
		setContent(contentText);
		setGoodText(goodText);
		setRefuseText(refuseText);
		goodButton.setOnClickListener(this);
		refuseButton.setOnClickListener(this);
	}

	/**
	 * Returns this so calls can be chained, e.g. new
	 * GoodCommentDialog(a).setTitle(t).setGoodText(g).show().
	 */
	public GoodCommentDialog setTitle(String title) {
		this.titleText = title;
		if (titleView != null) {
			if (titleText != null) {
				titleView.setText(titleText);
			}
		}
		return this;
	}

	public GoodCommentDialog setContent(String content) {
		this.contentText = content;
		if (contentView != null) {
			if (contentView != null) {
				contentView.setText(contentText);
			}
		}
		return this;
	}

	public GoodCommentDialog setGoodText(String good) {
		this.goodText = good;
		if (goodButton != null) {
			if (goodText != null) {
				goodButton.setText(goodText);
			}
		}
		return this;
	}

	public GoodCommentDialog setRefuseText(String refuse) {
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
			try {
				// The dialog is cancelled before the store is launched, so it is already gone if
				// the launch fails and the toast appears.
				cancel();
				UserDataStore userDataStore = new UserDataStore(activity);
				int isLock = userDataStore.getInt("is_lock");
				// notloginplaynumber is set to 999 only when the user is not logged in and is_lock
				// reads 1; in every other case the store is left untouched.
				if (!AppUtils.isLoggedIn(activity) && isLock == 1) {
					userDataStore.putInt(999, "notloginplaynumber");
				}
				Uri uri = Uri.parse("market://details?id=cn.jaldator.music");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AppUtils.showToast(activity, "亲，您的应用商店暂时不支持胎教盒子的好评！~");
			}
			break;
		case R.id.refuse_bt:
			cancel();
			break;
		default:
			break;
		}
	}

}
