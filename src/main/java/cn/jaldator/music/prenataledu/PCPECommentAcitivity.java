/*
 * A plain activity that shows the pcpe_comment layout with a top bar and swipe-back support. It
 * keeps the soft keyboard visible and closes when the bar's back action fires; the post action
 * does nothing.
 */
package cn.jaldator.music.prenataledu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.jaldator.customview.TopBar;
import cn.jaldator.framework.activity.gesture.GestureBackHelper;
import cn.jaldator.framework.activity.gesture.GestureBackLayout;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

public class PCPECommentAcitivity extends Activity implements TopBar.TopBarListener {

	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		 // The gesture helper is created and the theme applied before super.onCreate. onPostCreate
		 // and the findViewById fallback both rely on this helper.
		 gestureHelper= new GestureBackHelper(this);
		 gestureHelper.onActivityCreate();
		 AppUtils.applyTheme(this, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pcpe_comment);
		gestureLayout = getGestureBackLayout();
	    gestureLayout.setEdgeTrackingEnabled(1);
		new TopBar(this).setListener(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
	}
	 
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		gestureHelper.onPostCreate();
		}
	     
	@Override
	public View findViewById(int id) {
		// Views not found in the activity's own tree are looked up through the gesture helper.
		View v = super.findViewById(id);
		if (v == null && gestureHelper != null)
		    return gestureHelper.findViewById(id);
		    return v; 
		}
	    	
	public GestureBackHelper gestureHelper;  
	public GestureBackLayout gestureLayout;
			
	public GestureBackLayout getGestureBackLayout() {
		return gestureHelper.getGestureBackLayout();
		}

	@Override
	public void onPostClick() {
		
	}

	@Override
	public void onBackClick() {
		finish();
		
	}

}
