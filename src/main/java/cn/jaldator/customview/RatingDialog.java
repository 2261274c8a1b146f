/*
 * Offers a three-choice rating prompt and records the answer in the user data store. Rating well
 * stores 1 under score1, may set the logged-out play count as the review dialog does, and opens
 * the app's store page. Rating poorly stores 1 under score, and the third button only closes the
 * dialog.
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

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

public class RatingDialog extends Dialog implements View.OnClickListener {

	private Button goodButton;
	private Button badButton;
	private Button nextButton;
	private View rootView;
	private Activity activity;

	public RatingDialog(Activity activity) {
		super(activity, R.style.Progress);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(activity).inflate(R.layout.diaog_haoping,
				null);
		setContentView(rootView);

		goodButton = (Button) rootView.findViewById(R.id.good);
		badButton = (Button) rootView.findViewById(R.id.bed);
		nextButton = (Button) rootView.findViewById(R.id.next);

		goodButton.setOnClickListener(this);
		badButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.good:
			try {
				// The dialog closes first, so if no installed app can open the market link, the
				// toast appears over the activity.
				cancel();
				UserDataStore userDataStore = new UserDataStore(activity);
				userDataStore.putInt(1, "score1");
				int isLock = userDataStore.getInt("is_lock");
				// With is_lock at 1 and no login, notloginplaynumber becomes 999; any other
				// combination leaves it alone.
				if (!AppUtils.isLoggedIn(activity) && isLock == 1) {
					userDataStore.putInt(999, "notloginplaynumber");
				}
				Uri uri = Uri
						.parse("market://details?id=cn.jaldator.music");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AppUtils.showToast(activity, "亲，您的应用商店暂时不支持胎教盒子的好评！~");
			}
			break;
		case R.id.bed:
			cancel();
			// This branch only records score and does not open any store.
			UserDataStore userDataStore = new UserDataStore(activity);
			userDataStore.putInt(1, "score");
			break;
		case R.id.next:
			cancel();
			break;
		default:
			break;
		}
	}
}
