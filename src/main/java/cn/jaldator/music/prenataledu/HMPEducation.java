/*
 * Shows a pager of craft-category pages under a row of up to four icon tabs. onLoader finds the
 * pager, attaches the page listener and requests the category list. onResponse then fills the
 * static name, id and icon arrays, binds the tabs and only then installs the adapter, whose page
 * count is the length of those arrays. Tapping a tab moves the pager, and the page listener
 * repaints the tab icons so that only the current tab shows its selected drawable. The arrays are
 * static so that the nested adapter, which holds no reference to the activity, can read them.
 */
package cn.jaldator.music.prenataledu;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.jaldator.customview.IconTextView;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicFragmentAcitivity;
import cn.jaldator.framework.activity.gesture.GestureBackHelper;
import cn.jaldator.framework.activity.gesture.GestureBackLayout;
import cn.jaldator.framework.library.net.ApiRequestTask;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HMPEducation extends BasicFragmentAcitivity implements ApiRequestTask.ResponseCallback {

    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Parallel arrays indexed by tab and page position, with slot 0 always the fixed "all" entry.
     * After onResponse has run, each array holds between one and four elements. Because they are
     * static, they keep the previous screen's values until a new response overwrites them.
     */
    public static String[] typeNames;
    public static String[] typeIds;
     
    public static int[] selectedIcons;
    public static int[] normalIcons;
    
    private JSONArray categories;
    private TopWidget titleWidget;
    private IconTextView typeOneView;
    private IconTextView typeTwoView;
    private IconTextView typeThreeView;
    private IconTextView typeFourView;
    
    
    private void loadCategories() {
        // Dialog mode, action and result mode are passed to ApiRequestTask as given. The reply
        // arrives in onResponse because this activity is registered as the callback.
        ApiRequestTask rt = new ApiRequestTask(this, "GetSGTaijiaoList", null, 0);
        rt.setDialogMode(1);
        rt.setRequestAction("music");
        rt.setResultMode(100);
        rt.setCallback(this);
        rt.execute();
    }
    
    
    
    
    /**
     * Handles clicks on the four tabs by mapping each tab id to a fixed page index from 0 to 3.
     * Any other id is ignored. The icon update comes through the page-change listener, not from
     * here.
     */
    public void AllTouch(View v)
    {
    	switch(v.getId())
    	{
    	 case R.id.it_type_one :
    		 viewPager.setCurrentItem(0);
    	 break;
    	 case R.id.it_type_two :
    		 viewPager.setCurrentItem(1);
    	 break;
    	 case R.id.it_type_three :
    		 viewPager.setCurrentItem(2);
    	 break;
    	 case R.id.it_type_four :
    		 viewPager.setCurrentItem(3);
    	 break;
    	}
    }
    
    
    // 监听页面切换，更新标签图标
    private void setupPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // ViewPager fires this both for swipes and for setCurrentItem calls from AllTouch,
                // so the tab icons follow either way of changing pages.
                updateTabIcons(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }
    
    // 绑定各类型的IconTextView并设置图标和文字
    private void bindTypeViews() {
        // Tabs past the end of the arrays are hidden. Tab one starts selected because the
        // pager opens on page 0.
        typeOneView = (IconTextView) findViewById(R.id.it_type_one);
        // Tab one is set directly, not through bindTab, because slot 0 always exists.
        typeOneView.setImageResource(selectedIcons[0]);
        typeOneView.setText("全部");
        
        typeTwoView = (IconTextView) findViewById(R.id.it_type_two);
        bindTab(typeTwoView, 1);
        
        typeThreeView = (IconTextView) findViewById(R.id.it_type_three);
        bindTab(typeThreeView, 2);
        
        typeFourView = (IconTextView) findViewById(R.id.it_type_four);
        bindTab(typeFourView, 3);
        
        
    }
    
    /**
     * When the arrays reach the index, shows the tab and gives it its normal icon and name.
     * Example: with two categories the arrays have three slots, so tab four (index 3) is hidden.
     */
    private void bindTab(IconTextView view, int index) {
        if (index < typeNames.length) {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(normalIcons[index]);
            view.setText(typeNames[index]);
        } else {
            view.setVisibility(View.GONE);
        }
    }
    
    private void updateTabIcons(int position) {
        // With fewer than four tabs, the switch below would read normalIcons[3] past the end of
        // the array. The loop therefore repaints only the tabs that have slots and leaves hidden
        // tabs untouched.
        if (normalIcons.length < 4) {
            IconTextView[] tabs = {typeOneView, typeTwoView, typeThreeView, typeFourView};
            for (int i = 0; i < normalIcons.length; i++) {
                tabs[i].setImageResource(i == position ? selectedIcons[i] : normalIcons[i]);
            }
            return;
        }
        // With all four tabs present, exactly one tab gets its selected drawable and the other
        // three get their normal ones. Positions outside 0 to 3 change nothing.
        switch (position) { 
        case 0:
        	typeOneView.setImageResource(selectedIcons[position]);
        	typeTwoView.setImageResource(normalIcons[1]);
        	typeThreeView.setImageResource(normalIcons[2]);
            typeFourView.setImageResource(normalIcons[3]);
	       break;
        case 1:
        	typeOneView.setImageResource(normalIcons[0]);
        	typeTwoView.setImageResource(selectedIcons[position]);
        	typeThreeView.setImageResource(normalIcons[2]);
            typeFourView.setImageResource(normalIcons[3]);
	       break;
       case 2:
    	    typeOneView.setImageResource(normalIcons[0]);
    	    typeTwoView.setImageResource(normalIcons[1]);
    	    typeThreeView.setImageResource(selectedIcons[position]);
    	    typeFourView.setImageResource(normalIcons[3]);
    	   break;
       case 3 :
    	    typeOneView.setImageResource(normalIcons[0]);
    	    typeTwoView.setImageResource(normalIcons[1]);
    	    typeThreeView.setImageResource(normalIcons[2]);
          typeFourView.setImageResource(selectedIcons[position]);
 	   break;
       }
     }
    
    
    @Override
    public void onDestroy() { 
    	super.onDestroy();
    	// The receiver belongs to the title widget. Any exception from unregistering it, such as
    	// when it was never registered, is ignored so teardown continues.
    	if (titleWidget.receiver != null) {
			try { 
				   HMPEducation.this.unregisterReceiver(titleWidget.receiver); 
			}catch (Exception e) {
			}

		}
    } 

    /**
     * A static nested class, so it reads the static arrays directly. It must only be created after
     * onResponse has filled them.
     */
    private static class TypePagerAdapter extends FragmentPagerAdapter {

        public TypePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment for each position and passes its category name and id in the
            // arguments bundle under "type" and "typeid".
            Fragment commonFragment = new HMPEFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", typeNames[position]);
            bundle.putString("typeid", typeIds[position]);
 
            commonFragment.setArguments(bundle);
            return commonFragment;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

            super.restoreState(state, loader);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return typeNames.length;
        }

    }

    @Override
    public void onResponse(JSONObject object, int type) {
        // A non-zero "error" means the request failed. In that case the server's "msg" is shown in
        // a toast, and the tabs and pager are left unset.
        if (object.optInt("error") == 0) {
            try {
                categories = object.getJSONArray("arrCat");
                // The arrays are rebuilt when the reply has categories or when no arrays exist
                // yet. An empty reply after an earlier load keeps the previous arrays.
                if (categories.length() > 0 || typeNames == null) {
                	int size = categories.length();
                	// At most three categories are used, one per tab after "all". Example: 2
                	// categories give arrays of length 3. With 5 categories the arrays have length
                	// 4 and size is clamped to 3, so only the first three are read.
                	if (size < 3) {
                        typeNames = new String[size + 1];
                        typeIds = new String[size + 1];
                        selectedIcons = new int[size + 1];
                        normalIcons = new int[size + 1];
                	} else {
                        typeNames = new String[4];
                        typeIds = new String[4];
                        selectedIcons = new int[4];
                        normalIcons = new int[4];
                        size = 3;
                	}
                    typeNames[0] = "全部";
                    typeIds[0] = "11";
                    selectedIcons[0] = R.drawable.pcpe_type_all_selected;
                    normalIcons[0] = R.drawable.pcpe_type_all;
                    for (int j = 0; j < size; j++) {  
                       // A slot is filled only for a recognised f_code. Any other code leaves that
                       // slot's name and id null and its icons 0.
                       if (categories.getJSONObject(j).getString("f_code").equals("bianzhi")) {
                        	typeNames[j+1] = "编织";
                        	typeIds[j+1] = categories.getJSONObject(j).getString("f_id");
                        	selectedIcons[j+1] = R.drawable.pcpe_type_buyi_selected;
                        	normalIcons[j+1] = R.drawable.pcpe_type_buyi;
                        }else if(categories.getJSONObject(j).getString("f_code").equals("zhiyi")){
                        	typeNames[j+1] = "纸艺";
                        	typeIds[j+1] = categories.getJSONObject(j).getString("f_id");
                        	selectedIcons[j+1] = R.drawable.pcpe_type_zhiyi_selected;
                        	normalIcons[j+1] = R.drawable.pcpe_type_zhiyi;
                        }else if(categories.getJSONObject(j).getString("f_code").equals("sgqita")){
                        	typeNames[j+1] = "其它";
                        	typeIds[j+1] = categories.getJSONObject(j).getString("f_id");
                        	selectedIcons[j+1] = R.drawable.pcpe_type_other_selected;
                        	normalIcons[j+1] = R.drawable.pcpe_type_other;
                        }
                        
                    }
                }
            } catch (JSONException e) { 
                e.printStackTrace();
            }

            // Runs after the try block whether or not parsing succeeded, binding whatever the
            // arrays hold at that point.
            bindTypeViews();

            pagerAdapter = new TypePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // Setting the offscreen limit to the page count keeps every category fragment alive
            // while the user switches tabs.
            viewPager.setOffscreenPageLimit(typeNames.length);

        } else {
            AppUtils.showToast(this, object.optString("msg"));
        }

    }
    
    @Override
	public int getLayout() { 
		return R.layout.pcpe_layout;
	}

    @Override
	public TopWidget getTopWidget() { 
		// Kept in a field so onDestroy can unregister its receiver.
		titleWidget = new TopWidget(this);
		titleWidget.setTitle("手工胎教");
		titleWidget.hideEdit();
		return titleWidget;
    }
    

	@Override
	public void onLoader() { 
		// The pager must be found before loadCategories, because the response handler installs the
		// adapter on it.
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		setupPageListener();
		loadCategories();
		// The gesture helper is created here, after the load request has started. Both
		// onPostCreate and the findViewById fallback use it.
		gestureHelper = new GestureBackHelper(this);
		gestureHelper.onActivityCreate(); 
	    gestureLayout = getGestureBackLayout();
	    gestureLayout.setEdgeTrackingEnabled(1);
	} 
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		gestureHelper.onPostCreate();
	} 
	
	@Override
	public View findViewById(int id) {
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
    
}
