/*
 * Runs a three-page swipe-through intro in a ViewPager, where each page plays a chain of four
 * image animations the first time it is shown and then fills its background layout with stars that
 * keep appearing and disappearing. The three pages are inflated once, kept in pageViews and handed
 * to the inner adapter. The initPageN methods look up a page's views into fields, then start the
 * chain. In the chain, each step's AnimationListener starts the next step with the same page index
 * (1 to 3). The guide ends in three ways: a drag on the last page that never settles, the next
 * button on the last page, or a confirmed back dialog. Each calls putInt(2, "guide") on
 * UserDataStore, may open ActCityActivity, and then finishes.
 */
package cn.jaldator.music.Guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.music.ActCity.ActCityActivity;
import cn.jaldator.music.R;

import java.util.ArrayList;
import java.util.List;

public class GuideAnimActivity extends Activity {
	
	/**
	 * Holds this activity so the anonymous listeners below can use it as a Context and call finish
	 * on it.
	 */
	private Activity activity;
	/**
	 * Set false when a drag starts and true once the pager settles or goes idle, so the idle
	 * handler can tell a drag that ended without any settling from a normal page change.
	 */
	protected boolean pageSettled;
	private ViewPager pager;
	
	private LayoutInflater inflater;
	private List<View>pageViews;
	private View page1View;
	private View page2View;
	private View page3View;
	
	private RelativeLayout page1StepBg;
	private RelativeLayout page2StepBg;
	private RelativeLayout page3StepBg;
	
	/**
	 * In milliseconds; steps one to three use 1000 ms (this minus 1000), while step four and both
	 * star animations use the full 2000 ms.
	 */
	private int animationDuration=2000;

	private ImageView page1Step1;
	private ImageView page1Step2;
	private ImageView page1Step3;
	private ImageView page1Step4;
	
	private ImageView page2Step1;
	private ImageView page2Step2;
	private ImageView page2Step3;
	private ImageView page2Step4;
	
	private ImageView page3Step1;
	private ImageView page3Step2;
	private ImageView page3Step3;
	private ImageView page3Step4;
	
	private int currentStep=0;
	
	/**
	 * Page 1 needs no flag because setupPager starts its animation directly.
	 */
	private boolean page2Pending=true;
	private boolean page3Pending=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_anim);
		
		activity=this;
		
		//初始化
		setupPager();
	}
	
	/**
	 * @功能描述 初始化引导页
	 */
	private void setupPager(){
		pageViews=new ArrayList<View>();
		pager=(ViewPager)activity.findViewById(R.id.guide_viewpager);
		// A limit of 3 covers both neighbours of every page, so all three pages stay attached and
		// keep their running animations and stars when swiped away.
		pager.setOffscreenPageLimit(3);
		inflater=LayoutInflater.from(activity);
		
		// Inflated without a parent; the adapter attaches each view to the pager in
		// instantiateItem.
		page1View=inflater.inflate(R.layout.guide_anim_s1, null);
		page2View=inflater.inflate(R.layout.guide_anim_s2, null);
		page3View=inflater.inflate(R.layout.guide_anim_s3, null);
		
		pageViews.add(0,page1View);
		pageViews.add(1,page2View);
		pageViews.add(2,page3View);
		
		GuidePagerAdapter adapter=new GuidePagerAdapter();
		pager.setAdapter(adapter);
		
		// Page 1 is shown first and the page listener is installed only afterwards, so its
		// animation has to be started here rather than from onPageSelected.
		initPage1();

		pager.setOnPageChangeListener(new OnPageChangeListener() {
			
			public void onPageSelected(int index) {
				// page2Pending and page3Pending start as true and are cleared once used, so each
				// page's animation runs only the first time that page is selected.
				if(index==1&&page2Pending){
					initPage2();
					page2Pending=false;
				}
				else if(index==2&&page3Pending){
					initPage3();
					page3Pending=false;
				} 
			}
			
			
			public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {}
			
			public void onPageScrollStateChanged(int scroll) {
				switch(scroll){
					case ViewPager.SCROLL_STATE_DRAGGING:
						pageSettled=false;
						break;
					case ViewPager.SCROLL_STATE_IDLE:
						//pager页面滚动结束
						if (pager.getCurrentItem()==pager.getAdapter().getCount()-1&&!pageSettled) {
							// This exit always opens the city screen, unlike the button and back
							// exits, which check the stored province and city first.
							new UserDataStore(activity).putInt(2, "guide");
					        Intent intent=new Intent();
					        intent.setClass(activity, ActCityActivity.class);
					        intent.putExtra("back", false);
					        activity.startActivity(intent);
					        activity.finish();
						}
						pageSettled =true;
						break;
					case ViewPager.SCROLL_STATE_SETTLING:
						pageSettled =true;
						break;
				}
				
			}
		});
	}
	
	/**
	 * @功能描述 初始化第一个步骤
	 */
	public void initPage1(){
		// The three page layouts share the same view ids, so each lookup is scoped to its own page
		// view. These fields must be filled before the step methods and addStar use them for this
		// index.
		page1StepBg=(RelativeLayout)page1View.findViewById(R.id.Layout_step_bg);
		page1Step1=(ImageView)page1View.findViewById(R.id.imageView_step1);
		page1Step2=(ImageView)page1View.findViewById(R.id.imageView_step2);
		page1Step3=(ImageView)page1View.findViewById(R.id.imageView_step3);
		page1Step4=(ImageView)page1View.findViewById(R.id.imageView_step4);
		
		startFirstStep(1);
	}
	
	/**
	 * @功能描述 初始化第二个步骤
	 */
	public void initPage2(){
		page2StepBg=(RelativeLayout)page2View.findViewById(R.id.Layout_step_bg);
		page2Step1=(ImageView)page2View.findViewById(R.id.imageView_step1);
		page2Step2=(ImageView)page2View.findViewById(R.id.imageView_step2);
		page2Step3=(ImageView)page2View.findViewById(R.id.imageView_step3);
		page2Step4=(ImageView)page2View.findViewById(R.id.imageView_step4);
		
		startFirstStep(2);
	}
	
	/**
	 * @功能描述 初始化第三个步骤
	 */
	public void initPage3(){
		page3StepBg=(RelativeLayout)page3View.findViewById(R.id.Layout_step_bg);
		page3Step1=(ImageView)page3View.findViewById(R.id.imageView_step1);
		page3Step2=(ImageView)page3View.findViewById(R.id.imageView_step2);
		page3Step3=(ImageView)page3View.findViewById(R.id.imageView_step3);
		page3Step4=(ImageView)page3View.findViewById(R.id.imageView_step4);
		
		startFirstStep(3);
	}
	
	/**
	 * @功能描述 第一步动画
	 * @param index
	 */
	public void startFirstStep(final int index){
		// Fades step one from 0.1 to full opacity over 1000 ms, and fillAfter keeps it there. Its
		// end starts step two, so each page runs 1000 + 1000 + 1000 ms before the 2000 ms step
		// four.
		Animation animation1=new AlphaAnimation(0.1f, 1.0f);
		animation1.setFillAfter(true);
		animation1.setDuration(animationDuration-1000);
		animation1.setAnimationListener(new AnimationListener() {
			
			
			public void onAnimationStart(Animation animation) {}
			
			
			public void onAnimationRepeat(Animation animation) {}
			
			
			public void onAnimationEnd(Animation animation) {
				startSecondStep(index);
			}
		});
		setFirstStepAnimation(index,animation1);
		
	}
	
	/**
	 * @功能描述 第一步动画设置
	 * @param index
	 * @param animation
	 */
	private void setFirstStepAnimation(int index,Animation animation){
		// An index outside 1 to 3 matches no case, so no animation is attached and the chain stops
		// here.
		switch(index){
		case 1:
			page1Step1.setVisibility(View.VISIBLE);
			page1Step1.setAnimation(animation);
			break;
		case 2:
			page2Step1.setVisibility(View.VISIBLE);
			page2Step1.setAnimation(animation);
			break;
		case 3:
			page3Step1.setVisibility(View.VISIBLE);
			page3Step1.setAnimation(animation);
			break;
		}
	}
	
	/**
	 * @功能描述 第二步动画
	 * @param index
	 */
	public void startSecondStep(final int index){
		Animation animation2=new AlphaAnimation(0.1f, 1.0f);
		animation2.setFillAfter(true);
		animation2.setDuration(animationDuration-1000);
		animation2.setAnimationListener(new AnimationListener() {
			
			
			public void onAnimationStart(Animation animation) {}
			
			
			public void onAnimationRepeat(Animation animation) {}
			
			
			public void onAnimationEnd(Animation animation) {
				startThirdStep(index);
			}
		});
		
		// Same per-page choice as setFirstStepAnimation: the view is made visible before its
		// fade-in animation is attached.
		switch(index){
		case 1:
			page1Step2.setVisibility(View.VISIBLE);
			page1Step2.setAnimation(animation2);
			break;
		case 2:
			page2Step2.setVisibility(View.VISIBLE);
			page2Step2.setAnimation(animation2);
			break;
		case 3:
			page3Step2.setVisibility(View.VISIBLE);
			page3Step2.setAnimation(animation2);
			break;
		}
	}
	
	/**
	 * @功能描述 第三步动画
	 * @param index
	 */
	public void startThirdStep(final int index){
		// Moves step three vertically from 50 px above its laid-out spot to 50 px below it over
		// 1000 ms; fillAfter leaves it drawn 50 px lower.
		Animation animation3=new TranslateAnimation(0, 0, -50, 50);
		animation3.setFillAfter(true);
		animation3.setDuration(animationDuration-1000);
		animation3.setAnimationListener(new AnimationListener() {
			
			
			public void onAnimationStart(Animation animation) {}
			
			
			public void onAnimationRepeat(Animation animation) {}
			
			
			public void onAnimationEnd(Animation animation) {
				startFourthStep(index);
			}
		});
		switch(index){
		case 1:
			page1Step3.setVisibility(View.VISIBLE);
			page1Step3.setAnimation(animation3);
			break;
		case 2:
			page2Step3.setVisibility(View.VISIBLE);
			page2Step3.setAnimation(animation3);
			break;
		case 3:
			page3Step3.setVisibility(View.VISIBLE);
			page3Step3.setAnimation(animation3);
			break;
		}
	}
	
	/**
	 * @功能描述 第四步动画
	 * @param index
	 */
	public void startFourthStep(final int index){
		// One full turn about the view's own centre over 2000 ms.
		Animation animation4=new RotateAnimation(0f, 360f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		animation4.setFillAfter(true);
		animation4.setDuration(animationDuration);
		
		Animation animation5=new AlphaAnimation(0.1f, 1.0f);
		animation5.setFillAfter(true);
		animation5.setDuration(animationDuration);
		
		animation4.setAnimationListener(new AnimationListener() {
			
			
			public void onAnimationStart(Animation animation) {}
			
			
			public void onAnimationRepeat(Animation animation) {}
			
			
			// Starts five stars at 0, 500, 1500, 2000 and 2500 ms after the spin ends. Each star
			// replaces itself when it vanishes, so the page then keeps five stars cycling.
			public void onAnimationEnd(Animation animation) {
				addStar(index);
				
				new Handler().postDelayed(new Runnable() {
					public void run() {
						addStar(index);
					}
				}, 500);
				
				new Handler().postDelayed(new Runnable() {
					public void run() {
						addStar(index);
					}
				}, 1500);
				
				new Handler().postDelayed(new Runnable() {
					public void run() {
						addStar(index);
					}
				}, 2000);
				
				new Handler().postDelayed(new Runnable() {
					public void run() {
						addStar(index);
					}
				}, 2500);
			}
		});
		
		AnimationSet animationset=new AnimationSet(true);
		animationset.addAnimation(animation4);
		animationset.addAnimation(animation5);
		Button button;
		switch(index){
		case 1:
			page1Step4.setVisibility(View.VISIBLE);
			page1Step4.setAnimation(animation4);
			button=(Button)page1View.findViewById(R.id.btn_next);
			break;
		case 2:
			page2Step4.setVisibility(View.VISIBLE);
			page2Step4.setAnimation(animation4);
			button=(Button)page2View.findViewById(R.id.btn_next);
			break;
		case 3:
			page3Step4.setVisibility(View.VISIBLE);
			page3Step4.setAnimation(animation4);
			button=(Button)page3View.findViewById(R.id.btn_next);
			break;
		default:
			button=null;
			break;
		}
		// The next button appears as soon as step four begins, about 3000 ms after the page's
		// animation started.
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Uses the pager's current page, not the index captured for this button, so a
				// press always advances from whichever page is showing.
				int index=pager.getCurrentItem();
				if(index==0){
					pager.setCurrentItem(1);
				} else if(index==1){
					pager.setCurrentItem(2);
				} else if(index==2){
					UserDataStore ds = new UserDataStore(activity);
					ds.putInt(2, "guide");
					int province=ds.getInt("province");
					int city=ds.getInt("city");
					
					// The city screen opens only when the stored province or city is 0. Otherwise
					// the guide simply finishes.
					if(province==0||city==0){
						Intent intent = new Intent();
						intent.setClass(activity, ActCityActivity.class);
						intent.putExtra("back", false);
						activity.startActivity(intent);
					}
					activity.finish();
				}
			}
		});
	}
	
	/**
	 * @功能描述 随机生成星星 
	 * @param index
	 */
	public void addStar(int index){
		ImageView star=new ImageView(activity);
		
		LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		// Uses the height declared in the background's layout params, not a measured height, as
		// the vertical range for star positions.
		int stepHeight=0;
		switch(index){
		case 1:
			stepHeight=page1StepBg.getLayoutParams().height;
			break;
		case 2:
			stepHeight=page2StepBg.getLayoutParams().height;
			break;
		case 3:
			stepHeight=page3StepBg.getLayoutParams().height;
			break;
		}
		
		// The default display's width in pixels serves as the horizontal range.
		int stepWidth=this.getWindowManager().getDefaultDisplay().getWidth();
		
		// A uniformly random margin from 0 to the full range. For example, a width of 1080 gives a
		// left margin from 0 to 1080, so a star may start at the very right edge.
		params.leftMargin=(int)Math.round(0+Math.random()*(stepWidth-0)+0);
		params.topMargin=(int)Math.round(0+Math.random()*(stepHeight-0)+0);
		star.setLayoutParams(params);
		star.setImageResource(R.drawable.guide_star);
		
		switch(index){
		case 1:
			page1StepBg.addView(star);
			break;
		case 2:
			page2StepBg.addView(star);
			break;
		case 3:
			page3StepBg.addView(star);
			break;
		}
		// The star is attached first so the grow animation has a parent to draw in.
		scaleStarIn(star, index);
	}
	
	/**
	 * @功能描述 星星放大出现动画
	 * @param star
	 * @param index
	 */
	public void scaleStarIn(final ImageView star,final int index){
		// Grows the star from zero to full size about its centre while fading it from 0.1 to 1,
		// both over 2000 ms. The set shares one interpolator.
		Animation scaleAnim=new ScaleAnimation(0f,1f,0f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnim.setFillAfter(true);
		scaleAnim.setDuration(animationDuration);
		scaleAnim.setAnimationListener(new AnimationListener() {
			
			
			public void onAnimationStart(Animation animation) {}
			
			
			public void onAnimationRepeat(Animation animation) {}
			
			
			public void onAnimationEnd(Animation animation) {
				// When the grow finishes, the star's animation is cleared before the shrink
				// starts, so the two sets are not attached at once.
				star.clearAnimation();
				scaleStarOut(star, index);
			}
		});
		
		Animation alphaAnim=new AlphaAnimation(0.1f,1.0f);
		alphaAnim.setFillAfter(true);
		alphaAnim.setDuration(animationDuration);
		
		AnimationSet animationSet=new AnimationSet(true);
		animationSet.addAnimation(scaleAnim);
		animationSet.addAnimation(alphaAnim);
		star.setAnimation(animationSet);
	}
	
	/**
	 * @功能描述 缩小消失动画
	 * @param star
	 * @param index
	 */
	public void scaleStarOut(final ImageView star,final int index){
		// The mirror of scaleStarIn: shrinks to nothing and fades from 1 to 0.1 over 2000 ms.
		Animation scaleAnim=new ScaleAnimation(1f, 0f,1f,0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnim.setFillAfter(true);
		scaleAnim.setDuration(animationDuration);
		scaleAnim.setAnimationListener(new AnimationListener() {
			
			
			public void onAnimationStart(Animation animation) {}
			
			
			public void onAnimationRepeat(Animation animation) {}
			
			
			public void onAnimationEnd(Animation animation) {
				star.clearAnimation();
				switch(index){
				case 1:
					page1StepBg.removeView(star);
					break;
				case 2:
					page2StepBg.removeView(star);
					break;
				case 3:
					page3StepBg.removeView(star);
					break;
				}
				
				// Each star is removed and replaced by a new one at a fresh random position. A
				// star slot therefore cycles every 4000 ms with no end, and the star count stays
				// the same.
				addStar(index);
			}
		});
		
		Animation alphaAnim=new AlphaAnimation(1.0f, 0.1f);
		alphaAnim.setFillAfter(true);
		alphaAnim.setDuration(animationDuration);
		
		AnimationSet animationSet=new AnimationSet(true);
		animationSet.addAnimation(scaleAnim);
		animationSet.addAnimation(alphaAnim);
		star.setAnimation(animationSet);
	}
	
	/**
	 * pager适配器
	 *
	 */
	class GuidePagerAdapter extends PagerAdapter{
		
		public int getCount() {
			// Fixed at three to match the three views in pageViews.
			return 3;
		}
		
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view==object;
		}
		
		/**
		 * Detaches the page so instantiateItem can add the same view again later; otherwise
		 * addView would find it already has a parent.
		 */
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
		
		public Object instantiateItem(ViewGroup container, int position) {
			// Reuses the prebuilt view rather than inflating a new one, so animations and stars
			// started on it persist.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour with a confirmation. "Yes" ends the guide the same
		// way as the last-page button, and "No" closes the dialog and leaves the animations
		// running.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("跳过开场动画？")
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface arg0, int arg1) {
					UserDataStore ds = new UserDataStore(activity);
					ds.putInt(2, "guide");
					int province=ds.getInt("province");
					int city=ds.getInt("city");
					
					if(province==0||city==0){
						Intent intent = new Intent();
						intent.setClass(activity, ActCityActivity.class);
						intent.putExtra("back", false);
						activity.startActivity(intent);
					}
					activity.finish();
				}
			})
			.setNegativeButton("否", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.cancel();
				}
			})
			.show();
	}
	

	/**
	 * Only delegates to Activity.finish; every exit path in this class goes through it.
	 */
	@Override
	public void finish() {
		super.finish();
	}
	
}
