/*
 * Shows three guessing pages in a ViewPager, one fragment each, with three tab icons kept in step.
 * Swiping updates the icons through onPageSelected, and tapping an icon updates them and moves the
 * pager. onLoader runs bindViews, setListeners, setupPager and initBabyLayout in that order,
 * because the listeners need the bound views. A static instance lets other code call
 * showBabyResult, which fills an overlay with a boy or girl message and image. The back key and
 * the overlay's button hide that overlay before back can close the screen.
 */
package cn.jaldator.music.Tools;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicFragmentAcitivity;
import cn.jaldator.music.R;

/**
 * 生男生女
 *
 */
public class ToolActivityBaby extends BasicFragmentAcitivity {

    /**
     * Assigned in onLoader, so code that holds no reference to this activity can still call
     * showBabyResult.
     */
    public static ToolActivityBaby instance;
    private TextView babyText;
    private ImageView qingGongIcon,minJianIcon,tangShiIcon;
    private ImageView babyImage,babyButton;
    private RelativeLayout babyLayout;
    private ViewPager pager;
    @Override
    public int getLayout() {
        return R.layout.tool_getbaby_view;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        topWidget.setTitle("生男生女");
        return topWidget;
    }


    @Override
    public void onLoader() {
        instance = this;
        bindViews();
        setListeners();
        setupPager();
        initBabyLayout();
    }

    //绑定控件
    private void bindViews() {
        qingGongIcon = (ImageView) thisActivity.findViewById(R.id.qinggong_img);
        minJianIcon = (ImageView) thisActivity.findViewById(R.id.minjian_img);
        tangShiIcon = (ImageView) thisActivity.findViewById(R.id.tangshi_Img);
        pager = (ViewPager) thisActivity.findViewById(R.id.getBaby_viewPager);
    }

    //设置监听器
    private void setListeners() {
        // Swiping fires onPageSelected, which keeps the icons in step with the page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        qingGongIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateTabs is called directly because selecting the page already shown does not
                // fire onPageSelected.
                updateTabs(0);
                pager.setCurrentItem(0);
            }
        });

        minJianIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabs(1);
                pager.setCurrentItem(1);
            }
        });

        tangShiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabs(2);
                pager.setCurrentItem(2);
            }
        });
    }

    //设置ViewPager
    private void setupPager() {
        pager.setAdapter(new BabyPagerAdapter(getSupportFragmentManager()));
        // With three pages, a limit of 3 keeps every fragment alive, so a page keeps its state
        // when the user moves to another.
        pager.setOffscreenPageLimit(3);
    }

    //选择不同的tag
    private void updateTabs(int position) {
        // Gives the selected icon its _s image and the other two their _uns images; positions
        // outside 0 to 2 change nothing.
        switch (position) {
            case 0:
                qingGongIcon.setImageResource(R.drawable.qinggong_s);
                minJianIcon.setImageResource(R.drawable.minjian_uns);
                tangShiIcon.setImageResource(R.drawable.tangshi_uns);
                break;
            case 1:
                qingGongIcon.setImageResource(R.drawable.qinggong_uns);
                minJianIcon.setImageResource(R.drawable.minjian_s);
                tangShiIcon.setImageResource(R.drawable.tangshi_uns);
                break;
            case 2:
                qingGongIcon.setImageResource(R.drawable.qinggong_uns);
                minJianIcon.setImageResource(R.drawable.minjian_uns);
                tangShiIcon.setImageResource(R.drawable.tangshi_s);
                break;

            default:
                break;
        }
    }

    private class BabyPagerAdapter extends FragmentPagerAdapter {
        public BabyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Positions 0, 1 and 2 follow the same order as the three icons, and the count of 3 keeps
         * any other position from being requested.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;

            switch (position) {
                case 0:
                    f = new ToolQGFragment();
                    break;
                case 1:
                    f = new ToolMJFragment();
                    break;
                case 2:
                    f = new ToolActivityTSFragment();
                    break;

                default:
                    break;
            }

            return f;
        }
    }

    @Override
    public void onBackPressed() {
        // A visible result overlay is closed first, so back finishes the activity only when no
        // result is shown; babyLayout is bound in onLoader, so this needs onLoader to have run.
        if(babyLayout.getVisibility()==View.VISIBLE){
            babyLayout.setVisibility(View.GONE);
        }else{
            thisActivity.finish();
        }
    }


    /**
     * 结果展示界面初始化
     * */
    private void initBabyLayout(){
        babyLayout = (RelativeLayout) thisActivity.findViewById(R.id.showBabyLayout);
        babyText = (TextView) thisActivity.findViewById(R.id.baby_text);

        babyImage = (ImageView) thisActivity.findViewById(R.id.baby_Img);
        babyButton = (ImageView) thisActivity.findViewById(R.id.baby_btn);

        babyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                babyLayout.setVisibility(View.GONE);
            }
        });
    }
    /**
     * 设置显示
     *
     * */
    public void showBabyResult(int babySex){
        // 0 does nothing; 1 and 2 set the boy or girl text and image; any other nonzero value
        // shows the overlay with whatever it held before.
        if(babySex != 0){
            switch (babySex) {
                case 1:
                    babyText.setText("您怀的可能是男宝宝");
                    babyImage.setImageResource(R.drawable.baby_boy);
                    break;

                case 2:
                    babyText.setText("您怀的可能是女宝宝");
                    babyImage.setImageResource(R.drawable.baby_girl);
                    break;
                default:
                    break;
            }
            babyLayout.setVisibility(View.VISIBLE);

        }
    }
}
