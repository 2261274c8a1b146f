/*
 * Hosts either a user's published topics or the topics they replied to, chosen by the "title"
 * extra. onLoader reads the title and "userid" extras, sets the title, and then opens the matching
 * fragment with the user id in its bundle.
 */
package cn.jaldator.music.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicFragmentAcitivity;
import cn.jaldator.music.R;

public class UserPostandReview extends BasicFragmentAcitivity {

	private String title;
	private String userId;
	private TopWidget titleWidget;

	private void openFragment() {
		Bundle bundle = new Bundle();
		bundle.putString("userid", userId);
		// Only these two titles open a fragment; any other title leaves the container empty.
		if (title.equals("发表的帖子")) {
			UserOtherTopicOfPublished fragment = new UserOtherTopicOfPublished(
					LayoutInflater.from(UserPostandReview.this),
					UserPostandReview.this, bundle);
			FragmentTransaction transaction = this.getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.frgment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
			
		} else if (title.equals("回复的帖子")) {
			UserOtherTopicOfReplied fragment = new UserOtherTopicOfReplied(
					bundle, LayoutInflater.from(UserPostandReview.this),
					UserPostandReview.this);
			// Builds the replied-topics view and starts its first load now, before the
			// transaction; the fragment builds its view again when it is attached.
			fragment.createView(LayoutInflater.from(UserPostandReview.this),
					UserPostandReview.this, bundle);
			FragmentTransaction transaction = this.getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.frgment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	private void initData() {

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		userId = intent.getStringExtra("userid");

		titleWidget.setTitle(title);
	}

	@Override
	public int getLayout() {

		return R.layout.user_postandreview;
	}

	@Override
	public TopWidget getTopWidget() {
		titleWidget = new TopWidget(thisActivity);
		titleWidget.hideEdit();
		// Placeholder title; initData replaces it with the title extra.
		titleWidget.setTitle("发表的帖子");
		return titleWidget;
	}

	@Override
	public void onLoader() {

		initData();
		openFragment();
	}
	
	 @Override  
	 public void onBackPressed() {
		 // Finishes the activity directly, so back never pops the fragment transaction added
		 // above.
		 thisActivity.finish();
	 }

}
