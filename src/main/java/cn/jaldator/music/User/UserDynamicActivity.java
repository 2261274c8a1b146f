/*
 * Hosts UserDynamicFragment in fragment_container and adds swipe-back gesture support through
 * GestureBackHelper. onLoader creates the helper, and onPostCreate, findViewById and
 * getGestureBackLayout all depend on it.
 */
package cn.jaldator.music.User;

import android.os.Bundle;
import android.view.View;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicFragmentAcitivity;
import cn.jaldator.framework.activity.gesture.GestureBackHelper;
import cn.jaldator.framework.activity.gesture.GestureBackLayout;
import cn.jaldator.music.R;

public class UserDynamicActivity extends BasicFragmentAcitivity  {
		
		public GestureBackHelper gestureHelper;
	    public GestureBackLayout gestureBackLayout;

	    
		@Override
		public int getLayout() {
			return R.layout.user_dynamic_layout;
		}
		
		@Override
		public TopWidget getTopWidget() {
			TopWidget topWidget = new TopWidget(this);
			topWidget.setTitle("好友动态");
			topWidget.hideEdit();
			return topWidget;
		}
		
		@Override
		public void onLoader() {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, new UserDynamicFragment(), "dynamic")
					.commit();
			
			gestureHelper = new GestureBackHelper(this);
			gestureHelper.onActivityCreate();
			
			// Reads the layout through the helper, so it must come after onActivityCreate above.
			gestureBackLayout = getGestureBackLayout();
			gestureBackLayout.setEdgeTrackingEnabled(1);
		}

		
		@Override
	    protected void onPostCreate(Bundle savedInstanceState) {
	        super.onPostCreate(savedInstanceState);
	        // Uses gestureHelper without a null check, so onLoader must have created it before
	        // this callback.
	        gestureHelper.onPostCreate();
	    }
	  
	    @Override
	    public View findViewById(int id) {
	        View v = super.findViewById(id);
	        // Views missing from the activity's own tree are looked up in the helper's layout. The
	        // null check covers calls made before onLoader.
	        if (v == null && gestureHelper != null)
	            return gestureHelper.findViewById(id);
	        return v;
	    }

	    public GestureBackLayout getGestureBackLayout() {
	        return gestureHelper.getGestureBackLayout();
	    }
}
