/*
 * Shows a four-page nutrient calculator screen: a ViewPager of ToolYYFragment pages, each with its
 * own set of text arguments, under four tab buttons and four cursor images. onLoader binds the
 * views, wires tab clicks and page swipes to a shared highlight state (selectedCursor and
 * selectedButton), then builds the pager and the gesture-back helper. Both tab clicks and page
 * changes move the highlight the same way. They hide the old cursor and grey the old button, then
 * mark the pair at the same index in cursorImages and tabButtons. The gesture helper created in
 * onLoader is later used by onPostCreate and by findViewById.
 */
package cn.jaldator.music.Tools;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicFragmentAcitivity;
import cn.jaldator.framework.activity.gesture.GestureBackHelper;
import cn.jaldator.framework.activity.gesture.GestureBackLayout;
import cn.jaldator.music.R;

import java.util.ArrayList;
import java.util.List;

public class ToolActivityYingyang extends BasicFragmentAcitivity {

	private Button gaiButton, tieButton, xinButton, dbzButton;
	private ViewPager viewPager;
	private ImageView cursorImage1, cursorImage2, cursorImage3, cursorImage4,
			selectedCursor;
	/**
	 * selectedCursor and selectedButton point at the pair for the current tab. bindViews starts
	 * them at index 0, and every highlight change replaces both together.
	 */
	private Button selectedButton;
	/**
	 * Both lists are filled in tab order by bindViews, so an index here matches the page index and
	 * the TabClickListener position.
	 */
	private List<ImageView> cursorImages = new ArrayList<ImageView>();
	private List<Button> tabButtons = new ArrayList<Button>();
	/**
	 * Static reference assigned in getTopWidget and onLoader. bindViews looks up views through it,
	 * so it must be assigned before bindViews runs.
	 */
	public static ToolActivityYingyang activity;

	@Override
	public int getLayout() {
		return R.layout.activity_tool_yingyang_view;
	}

	@Override
	public TopWidget getTopWidget() {
		activity = this;
		TopWidget topWidget = new TopWidget(activity);
		topWidget.hideEdit();
		topWidget.setTitle("营养计算器");
		return topWidget;
	}

	@Override
	public void onLoader() {
		// Assigned here as well because bindViews, called next, reads views through activity.
		activity = this;
		bindViews();
		setupListeners();
		// Order matters: setupListeners uses the buttons and pager that bindViews fills in, and
		// setupViewPager needs viewPager already bound.
		setupViewPager();
		// Created after bindViews, so the findViewById fallback below is not yet active while the
		// views are being bound.
		gestureHelper = new GestureBackHelper(this);
		gestureHelper.onActivityCreate();
		gestureBackLayout = getGestureBackLayout();
		gestureBackLayout.setEdgeTrackingEnabled(1);
	}

	public GestureBackHelper gestureHelper;
	public GestureBackLayout gestureBackLayout;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Depends on onLoader having already created gestureHelper.
		gestureHelper.onPostCreate();
	}

	@Override
	public View findViewById(int id) {
		// Falls back to the gesture helper only when the normal lookup finds nothing and the
		// helper exists. Before onLoader creates the helper, a missing id simply returns null.
		View v = super.findViewById(id);
		if (v == null && gestureHelper != null)
			return gestureHelper.findViewById(id);
		return v;
	}

	public GestureBackLayout getGestureBackLayout() {
		return gestureHelper.getGestureBackLayout();
	}

	private void setupViewPager() {
		FragmentPagerAdapter adapter = new YingyangPagerAdapter(
				getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// With four pages, a limit of 4 keeps every created page alive, so swiping between tabs
		// does not destroy and recreate their fragments.
		viewPager.setOffscreenPageLimit(4);
	}

	private void setupListeners() {
		gaiButton.setOnClickListener(new TabClickListener(0));
		tieButton.setOnClickListener(new TabClickListener(1));
		xinButton.setOnClickListener(new TabClickListener(2));
		dbzButton.setOnClickListener(new TabClickListener(3));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Clear the old highlight before showing the new one. If position is already selected,
				// the reverse order would leave its cursor hidden.
				selectedCursor.setVisibility(View.INVISIBLE);
				cursorImages.get(position).setVisibility(View.VISIBLE);
				// The previous button is greyed before the new one is coloured, so when position
				// is already the current tab its button still ends up coloured.
				selectedButton.setTextColor(Color.parseColor("#515151"));
				tabButtons.get(position).setTextColor(Color.parseColor("#f26685"));
				cursorImages.get(position).setVisibility(View.VISIBLE);
				selectedCursor = cursorImages.get(position);
				selectedButton = tabButtons.get(position);
			}
		});
	}

	private void bindViews() {
		viewPager = (ViewPager) activity.findViewById(R.id.tool_yy_viewpager);
		gaiButton = (Button) activity.findViewById(R.id.btn_gai);
		tieButton = (Button) activity.findViewById(R.id.btn_tie);
		xinButton = (Button) activity.findViewById(R.id.btn_xin);
		dbzButton = (Button) activity.findViewById(R.id.btn_dbz);
		tabButtons.add(gaiButton);
		tabButtons.add(tieButton);
		tabButtons.add(xinButton);
		tabButtons.add(dbzButton);
		cursorImage1 = (ImageView) activity.findViewById(R.id.cursor1);
		cursorImage2 = (ImageView) activity.findViewById(R.id.cursor2);
		cursorImage3 = (ImageView) activity.findViewById(R.id.cursor3);
		cursorImage4 = (ImageView) activity.findViewById(R.id.cursor4);
		cursorImages.add(cursorImage1);
		cursorImages.add(cursorImage2);
		cursorImages.add(cursorImage3);
		cursorImages.add(cursorImage4);
		selectedCursor = cursorImage1;
		selectedCursor.setVisibility(View.VISIBLE);
		selectedButton = gaiButton;
		selectedButton.setTextColor(Color.parseColor("#f26685"));
	}

	public class TabClickListener implements View.OnClickListener {

		/**
		 * Fixed tab index given at construction, 0 to 3 as wired in setupListeners.
		 */
		private int position = 0;

		public TabClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View arg0) {
			// Moves the pager, then updates the highlight directly from this listener's fixed
			// position, in the same hide-then-show order as onPageSelected.
			viewPager.setCurrentItem(position);
			selectedCursor.setVisibility(View.INVISIBLE);
			selectedButton.setTextColor(Color.parseColor("#515151"));
			tabButtons.get(position).setTextColor(Color.parseColor("#f26685"));
			cursorImages.get(position).setVisibility(View.VISIBLE);
			selectedCursor = cursorImages.get(position);
			selectedButton = tabButtons.get(position);
		}
	}

	class YingyangPagerAdapter extends FragmentPagerAdapter {

		private ToolYYFragment currentFragment;

		public YingyangPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Matches the four tab buttons and cursor images; positions 0 to 3 choose the nutrient
			// in getItem.
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			// Only called when no fragment exists yet for position, so this field holds the last page
			// created, not the visible one.
			currentFragment = new ToolYYFragment();
			// Every page gets the same keys (textview1, code, mainTitle, title, jieshao, jianyi)
			// as fragment arguments; only the values differ per nutrient, e.g. position 1 sets
			// code to tie.
			Bundle bundle = new Bundle();
			switch (position) {
			case 0:
				bundle.putString("textview1", "您的钙摄入量为：");
				bundle.putString("code", "gai");
				bundle.putString("mainTitle", "钙摄入计算器");
				bundle.putString("title", "孕期钙摄入计算器");
				bundle.putString("jieshao",
						"    钙是你在孕期和哺乳期以及宝宝生长发育过程中重要的营养物质之一，想知道含钙高的食物有哪些，你每天吃的食物能满足自己需要的钙吗？钙营养计算器可以帮你方便地计算你吃的食物含钙量是多少。");
				bundle.putString(
						"jianyi",
						"0～6个月宝宝每天钙的摄入量：300毫克\n"
								+ "6～12个月宝宝每天钙的摄入量：400毫克\n"
								+ "1～4岁的宝宝每天钙的摄入量：600毫克\n"
								+ "4～10岁的宝宝每天钙的摄入量：800毫克 ");
				break;
			case 1:
				bundle.putString("textview1", "您的铁摄入量为：");
				bundle.putString("code", "tie");
				bundle.putString("mainTitle", "铁摄入计算器");
				bundle.putString("title", "孕期铁摄入重要性");
				bundle.putString("jieshao",
						"    铁是你在孕期和哺乳期以及宝宝生长发育过程中重要的营养物质之一，想知道含铁高的食物有哪些，你每天吃的食物能满足自己需要的铁吗？铁营养计算器可以帮你方便计算每天吃的食物中含铁量是多少。");
				bundle.putString("jianyi", "6~12个月的宝宝每天铁的摄入量：10毫克\n"
						+ "1~10岁的宝宝每天铁的摄入量：12毫克");
				break;
			case 2:
				bundle.putString("textview1", "您的锌摄入量为：");
				bundle.putString("code", "xin");
				bundle.putString("mainTitle", "锌摄入计算器");
				bundle.putString("title", "孕期锌摄入计算器");
				bundle.putString("jieshao",
						"    锌是你在孕期和哺乳期以及宝宝生长发育过程中重要的营养物质之一，想知道含锌高的食物有哪些，你每天吃的食物能满足自己需要的锌吗？锌营养计算器可以帮你方便地计算你吃的食物中含锌量是多少。");
				bundle.putString("jianyi", "准备怀孕期每天锌的摄入量：11.5毫克\n"
						+ "孕早期每天锌的摄入量：11.5毫克\n" + "孕中期每天锌的摄入量：16.5毫克\n"
						+ "孕晚期每天锌的摄入量：16.5毫克\n" + "哺乳期每天锌的摄入量：21.5毫克");
				break;
			case 3:
				bundle.putString("textview1", "蛋白质摄入量为：");
				bundle.putString("code", "danbaizhi");
				bundle.putString("mainTitle", "蛋白质摄入计算器");
				bundle.putString("title", "孕期蛋白质摄入计算器");
				bundle.putString("jieshao",
						"    蛋白质是你在孕期和哺乳期以及宝宝生长发育过程中重要的营养物质之一，想知道含蛋 白质高的食物有哪些，你每天吃的食物能满足自己需要的蛋白质吗？蛋白质营养计算器可以帮你方便地计算你吃的食物中蛋白质含量是多少。");
				bundle.putString(
						"jianyi",
						"1岁以下宝宝每天蛋白质的摄入量：1.5～3克/公斤\n"
								+ "1～2岁宝宝每天蛋白质的摄入量：35克\n"
								+ "2～3岁宝宝每天蛋白质的摄入量：40克\n"
								+ "3～4岁宝宝每天蛋白质的摄入量：45克 \n"
								+ "4～5岁宝宝每天蛋白质的摄入量：50克 \n"
								+ "5～7岁宝宝每天蛋白质的摄入量：55克");
				break;
			// Not reached while getCount returns 4; any other position would get a fragment with
			// an empty argument bundle.
			default:
				break;
			}
			currentFragment.setArguments(bundle);
			return currentFragment;
		}
	}

}
