/*
 * Hosts a four-tab pager of article lists. onLoader requests the category list, and onResponse
 * fills the static typeNames, typeIds and icon arrays: a fixed "全部" slot 0 plus up to three server
 * categories. onResponse then builds the tabs and the pager. TabFragmentPagerAdapter reads those
 * static arrays to create one PCPEFragment per page, so they must be filled before the adapter is
 * set. Tab taps move the pager through AllTouch, and page changes repaint the tab icons through
 * selectTab. A gesture-back helper is created in onLoader and used by onPostCreate, findViewById
 * and getGestureBackLayout.
 */
package cn.jaldator.music.prenataledu;

import android.os.Bundle;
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

public class PCPEducation extends BasicFragmentAcitivity implements ApiRequestTask.ResponseCallback {
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	private JSONArray categories;
	/**
	 * Static so the static pager adapter can read them; slot 0 is "全部" and slots 1 to 3 hold
	 * server categories.
	 */
	public static String[] typeNames;
	/**
	 * Holds one id per page; its length sets the pager's page count.
	 */
	public static String[] typeIds;
	public static int[] selectedIcons;
	public static int[]  normalIcons;
	private IconTextView tabOne;
	private IconTextView tabTwo;
	private IconTextView tabThree;
	private IconTextView tabFour;
	private TopWidget titleWidget;

	public GestureBackHelper gestureHelper;
	public GestureBackLayout gestureBackLayout;

	/**
	 * 请求文章类型
	 */
	private void loadCategories() {
		// Sent with no form fields; the reply's arrCat array lists the categories.
		ApiRequestTask task = new ApiRequestTask(this, "GetQZTaijiaoList", null, 0);
		task.setDialogMode(1);
		task.setRequestAction("music");
		task.setResultMode(100);
		task.setCallback(this);
		task.execute();
	}

	/**
	 * Tab按钮点击事件
	 */
	public void AllTouch(View view) {
		// Maps each tab's view id to its page index, 0 to 3; other ids are ignored.
		switch (view.getId()) {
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

	private void initPageListener() {

		// Only page selection is handled, so both swipes and tab taps update the tab icons.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void initTabs() {
		// Must run after onResponse fills the arrays. Tab one shows "全部" with the selected icon
		// because page 0 is shown first; the other tabs start with normal icons and the server
		// category names.
		tabOne = (IconTextView) findViewById(R.id.it_type_one);
		tabOne.setImageResource(selectedIcons[0]);
		tabOne.setText("全部");

		tabTwo = (IconTextView) findViewById(R.id.it_type_two);
		tabTwo.setImageResource(normalIcons[1]);
		tabTwo.setText(typeNames[1]);

		tabThree = (IconTextView) findViewById(R.id.it_type_three);
		tabThree.setImageResource(normalIcons[2]);
		tabThree.setText(typeNames[2]);

		tabFour = (IconTextView) findViewById(R.id.it_type_four);
		tabFour.setImageResource(normalIcons[3]);
		tabFour.setText(typeNames[3]);
	}
	@Override
	public void onResponse(JSONObject json, int resultMode) {
		// Error 0 builds the tabs and pager; 1 and any other code only show the server's msg.
		switch (json.optInt("error")) {
			case 0 :
				try {
					categories = json.getJSONArray("arrCat");
					if (categories.length() > 0) {
						int length = categories.length();
						// With three or more categories, only the first three are used. Slot 0 is
						// kept for the "全部" tab. The four tabs read four slots; typeIds holds one
						// slot per page.
						if (length > 3 || length == 3) {
							length = 3;
						}
						typeNames 		= new String[4];
						// typeIds gets length+1 entries. For example, 5 categories give length 3,
						// four ids and four pages; 2 categories give three ids and three pages.
						typeIds   		= new String[length + 1];
						selectedIcons 	= new int[4];
						normalIcons  	= new int[4];
						typeNames[0] = "全部";
						// Slot 0's id is fixed; PCPEFragment sends no catid for "全部", so this id
						// never reaches its requests.
						typeIds[0] = "11";
						selectedIcons[0] = R.drawable.pcpe_type_all_selected;
						normalIcons[0] = R.drawable.pcpe_type_all;
						for (int i = 0; i < length; i++) {
							// Each known f_code picks an icon pair, and yundongtj and qzqita share
							// the "other" icons. An unknown code leaves that slot's name and id
							// null and its icons 0.
							if(categories.getJSONObject(i).getString("f_code").equals("yuyan")) {
							typeNames[i + 1] = categories.
									getJSONObject(i).getString("f_description");
							typeIds[i + 1] = categories.getJSONObject(i).getString("f_id");
							selectedIcons[i + 1] = R.drawable.pcpe_type_yuyan_selected;
							normalIcons[i + 1] = R.drawable.pcpe_type_yuyan;
							} else if (categories.getJSONObject(i).getString("f_code")
									.equals("fumo")) {
								typeNames[i + 1] = categories.
										getJSONObject(i).getString("f_description");
								typeIds[i + 1] = categories.getJSONObject(i).getString("f_id");
								selectedIcons[i + 1] = R.drawable.pcpe_type_fumo_selected;
								normalIcons[i + 1] = R.drawable.pcpe_type_fumo;

							}else if (categories.getJSONObject(i).getString("f_code")
									.equals("yundongtj")) {
								typeNames[i + 1] = categories.
										getJSONObject(i).getString("f_description");
								typeIds[i + 1] = categories.getJSONObject(i).getString("f_id");
								selectedIcons[i + 1] = R.drawable.pcpe_type_other_selected;
								normalIcons[i + 1] = R.drawable.pcpe_type_other;
							}else if (categories.getJSONObject(i).getString("f_code")
									.equals("qzqita")) {
								typeNames[i + 1] = categories.
										getJSONObject(i).getString("f_description");
								typeIds[i + 1] = categories.getJSONObject(i).getString("f_id");
								selectedIcons[i + 1] = R.drawable.pcpe_type_other_selected;
								normalIcons[i + 1] = R.drawable.pcpe_type_other;
							}
						}
					} else {
						// An empty category list returns before the tabs and pager are set up.
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure returns before initTabs, so no pager is created from partly
					// filled arrays.
					return;
				}
				initTabs();
				pagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
				viewPager.setAdapter(pagerAdapter);
				// The limit equals the tab count, four, so none of the pages has its view
				// destroyed when moving between them.
				viewPager.setOffscreenPageLimit(typeNames.length);
				break;
			case 1:
				AppUtils.showToast(thisActivity, json.optString("msg"));
				// other non-zero errors show the message below
				break;
			default:
				AppUtils.showToast(this, json.optString("msg"));
				break;
		}

	}
	/**
	 * Tab被选中的效果实现
	 */
	private void selectTab(int tabPosition) {
		// Highlights the tab at tabPosition and resets the other three to their normal icons;
		// positions outside 0 to 3 change nothing.
		switch (tabPosition) {
			case 0 :
				tabOne.setImageResource(selectedIcons[tabPosition]);
				tabTwo.setImageResource(normalIcons[1]);
				tabThree.setImageResource(normalIcons[2]);
				tabFour.setImageResource(normalIcons[3]);

				break;
			case 1 :
				tabOne.setImageResource(normalIcons[0]);
				tabTwo.setImageResource(selectedIcons[tabPosition]);
				tabThree.setImageResource(normalIcons[2]);
				tabFour.setImageResource(normalIcons[3]);

				break;
			case 2 :
				tabOne.setImageResource(normalIcons[0]);
				tabTwo.setImageResource(normalIcons[1]);
				tabThree.setImageResource(selectedIcons[tabPosition]);
				tabFour.setImageResource(normalIcons[3]);

				break;
			case 3 :
				tabOne.setImageResource(normalIcons[0]);
				tabTwo.setImageResource(normalIcons[1]);
				tabThree.setImageResource(normalIcons[2]);
				tabFour.setImageResource(selectedIcons[tabPosition]);
				break;
			default:
				break;
		}
	}

	/**
	 * onDestory动作回调
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// titleWidget is created in getTopWidget. Errors from unregisterReceiver, such as for a
		// receiver that was never registered, are swallowed.
		if (titleWidget.receiver != null) {
			try {
				unregisterReceiver(titleWidget.receiver);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 布局
	 */
	@Override
	public int getLayout() {
		return R.layout.pcpe_layout;
	}

	@Override
	public TopWidget getTopWidget() {
		titleWidget = new TopWidget(this);
		titleWidget.setTitle("亲子胎教");
		titleWidget.hideEdit();
		return titleWidget;
	}
	/**
	 * 加载处理
	 */
	@Override
	public void onLoader() {
		// gestureHelper is created in this method; onPostCreate and getGestureBackLayout call into
		// it, so both rely on onLoader having run.
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		initPageListener();
		loadCategories();

		gestureHelper = new GestureBackHelper(this);
		gestureHelper.onActivityCreate();
		gestureBackLayout = getGestureBackLayout();
		gestureBackLayout.setEdgeTrackingEnabled(1);

	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		gestureHelper.onPostCreate();
	}
	@Override
	public View findViewById(int viewId) {
		View view = super.findViewById(viewId);
		// Views not found in the activity's own hierarchy are looked up through the gesture
		// helper; before onLoader creates it, only the normal lookup runs.
		if (view == null && gestureHelper != null) {
			return gestureHelper.findViewById(viewId);
		}
		return view;
	}

	public GestureBackLayout getGestureBackLayout() {
		return gestureHelper.getGestureBackLayout();
	}

	public static class TabFragmentPagerAdapter extends FragmentPagerAdapter {
		private FragmentManager fragmentManager;
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}

		@Override
		public Fragment getItem(int position) {
			// Creates a new fragment for each page, passing that page's name and id as "type" and
			// "typeid" for PCPEFragment to read.
			PCPEFragment fragment = new PCPEFragment();

			Bundle bundle = new Bundle();
			bundle.putString("type", PCPEducation.typeNames[position]);
			bundle.putString("typeid", PCPEducation.typeIds[position]);
			fragment.setArguments(bundle);

			return fragment;
		}

		@Override
		public int getCount() {
			// The page count follows typeIds, not the four tabs.
			return PCPEducation.typeIds.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

	}
}
