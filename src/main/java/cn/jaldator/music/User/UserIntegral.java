/*
 * Hosts a UserIntegralFragment and a UserIntegralDetailFragment behind two radio-button tabs in
 * one container, and adds edge-swipe back navigation. onLoader highlights the first tab, shows a
 * UserIntegralFragment, then creates the gesture helper that findViewById, getGestureBackLayout
 * and onPostCreate depend on. AllTouch restyles both tabs and replaces the container's fragment on
 * each tab click.
 */
package cn.jaldator.music.User;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicFragmentAcitivity;
import cn.jaldator.framework.activity.gesture.GestureBackHelper;
import cn.jaldator.framework.activity.gesture.GestureBackLayout;
import cn.jaldator.music.R;

public class UserIntegral extends BasicFragmentAcitivity {
	
	private UserIntegralDetailFragment detailFragment;
	private UserIntegralFragment jifenFragment;
	private RadioButton jifenRadio, detailRadio;
	 public GestureBackHelper gestureHelper;
	 public GestureBackLayout gestureBackLayout;


	@Override
	public TopWidget getTopWidget() {
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.user_integral;
	}

	@Override
	public void onLoader() {
		jifenRadio = (RadioButton) findViewById(R.id.title_jifen);
		detailRadio = (RadioButton) findViewById(R.id.title_detail);
		// The first tab starts highlighted to match the fragment shown below.
		jifenRadio.setTextColor(getResources().getColor(R.color.statusbar_bg));
		jifenFragment = new UserIntegralFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The container gets its own new UserIntegralFragment; jifenFragment is a separate
		// instance that AllTouch uses later.
		fragmentTransaction.replace(R.id.fragment_container, new UserIntegralFragment());
		fragmentTransaction.addToBackStack(null);
		// commitAllowingStateLoss does not throw if the activity state is already saved, but such
		// a transaction can be lost on restore.
		fragmentTransaction.commitAllowingStateLoss();
		// The helper must exist before getGestureBackLayout, which reads it. Until then,
		// findViewById has no fallback, so the lookups above search only the activity.
		gestureHelper = new GestureBackHelper(this);
		gestureHelper.onActivityCreate();	
		gestureBackLayout = getGestureBackLayout();
	    gestureBackLayout.setEdgeTrackingEnabled(1);
		
	}
	
	
	  @Override
	 protected void onPostCreate(Bundle paramBundle) {
	  // Requires gestureHelper to have been set by onLoader before this runs.
	  super.onPostCreate(paramBundle);
	  gestureHelper.onPostCreate();
	 }

	 // Falls back to the gesture helper's views when the activity does not find the id
	 @Override 
	 public View findViewById(int id) {
	  View v = super.findViewById(id);
	  if (v == null && gestureHelper != null)
	   return gestureHelper.findViewById(id);
	  return v;
	 }

	 public GestureBackLayout getGestureBackLayout() {
	  return gestureHelper.getGestureBackLayout();
	 }


	/**
	 * Handles clicks by view id. Back closes the screen. Each tab creates its fragment on first
	 * use, restyles both buttons, then replaces the container and adds the switch to the back
	 * stack.
	 */
	public void AllTouch(View view) {
		switch (view.getId()) {
		case R.id.img_back:
			finish();
			break;
		case R.id.title_detail:
			if(detailFragment == null)
			detailFragment = new UserIntegralDetailFragment();
			
			detailRadio.setBackgroundResource(R.drawable.home_title_right);
			detailRadio.setTextColor(getResources().getColor(R.color.statusbar_bg));
			jifenRadio.setBackgroundResource(R.drawable.home_title_left_lose);
			jifenRadio.setTextColor(getResources().getColor(R.color.white));
			
			FragmentManager detailFragmentManager = getSupportFragmentManager();
			FragmentTransaction detailFragmentTransaction = detailFragmentManager.beginTransaction();
			detailFragmentTransaction.replace(R.id.fragment_container, detailFragment);
			detailFragmentTransaction.addToBackStack(null);
			detailFragmentTransaction.commitAllowingStateLoss();
			
			break;
		case R.id.title_jifen:
			if(jifenFragment == null)
				jifenFragment = new UserIntegralFragment();
			
			jifenRadio.setBackgroundResource(R.drawable.home_title_left);
			jifenRadio.setTextColor(getResources().getColor(R.color.statusbar_bg));
			detailRadio.setBackgroundResource(R.drawable.home_title_right_lose);
			detailRadio.setTextColor(getResources().getColor(R.color.white));
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, jifenFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commitAllowingStateLoss();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}



}
