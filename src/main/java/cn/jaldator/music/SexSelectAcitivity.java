/*
 * A screen that requires a choice between two options. Tapping an option toggles the matching
 * check image and records a code, "2" or "1". OK stores that code under "sex", sets "guide" to 2,
 * then refreshes other screens and closes. The other screens are reached through their static
 * instance fields, each checked for null, along with a broadcast on action cn.jaldator.bbsclient.
 * Until a choice is made, OK and Back only show a toast.
 */
package cn.jaldator.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.More.MoreYJTXActivity;
import cn.jaldator.music.Tools.ToolActivityBC;
import cn.jaldator.music.index.PregnancyIndexFragment;
import cn.jaldator.music.index.UserIndexFragment;

public class SexSelectAcitivity extends BasicActivity {
    /**
     * "none" means nothing has been chosen yet; both OK and Back test for it.
     */
    private String selectedSex = "none";
    private ImageView manImage;
    private ImageView womanImage;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are the check images for the two options; AllTouch shows one and hides the other.
        manImage = (ImageView)findViewById(R.id.man_selecet);
        womanImage = (ImageView)findViewById(R.id.women_selecet);
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }


    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(this);
        // The title bar shows no back, edit or right-side controls.
        topWidget.hideBack();
        topWidget.hideEdit();
        topWidget.hideRightLayout();
        topWidget.setTitle("设置身份");
        return topWidget;
    }

    @Override
    public int getLayout() {
        return R.layout.act_sex_select;
    }

    @Override
    public void onLoader() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    /**
     * Dispatches clicks by view id, and ignores any other id.
     */
    public void AllTouch(View v) {
        switch (v.getId()) {
            case R.id.man:
                manImage.setVisibility(View.VISIBLE);
                womanImage.setVisibility(View.GONE);
                // R.id.man records "2" and R.id.women records "1". Tapping the same option again
                // just sets the same state once more.
                selectedSex = "2";
                break;
            case R.id.women:
                womanImage.setVisibility(View.VISIBLE);
                manImage.setVisibility(View.GONE);
                selectedSex = "1";
                break;
            case R.id.button_ok:
                // Pressing OK with nothing chosen only shows a toast and keeps the screen open.
                if (selectedSex.equals("none")) {
                    AppUtils.showToast(this, "请选择您的身份");
                } else {
                    //提交保存
                    UserDataStore pref = new UserDataStore(this);
                    // The choice is saved before any screen is refreshed, so a screen that reads
                    // these keys during its refresh gets the new values.
                    pref.putString(selectedSex, "sex");
                    pref.putInt(2, "guide");

                    // The broadcast carries msg=province and is sent after MainActivity's refresh
                    // calls.
                    Intent intent = new Intent();
                    intent.setAction("cn.jaldator.bbsclient");
                    intent.putExtra("msg", "province");
                    // 刷新用户详情
                    if (MainActivity.instance != null) {
                        //刷新推送服务
                        MainActivity.instance.pushUserInfo();
                        //重新请求用户配置
                        MainActivity.instance.loadConfig();
                    }

                    sendBroadcast(intent);

                    // 刷新懷孕首頁
                    if (PregnancyIndexFragment.instance != null) {
                        // Each screen below is refreshed and has its hint view hidden, and a null
                        // instance is skipped.
                        PregnancyIndexFragment.instance.refreshData();
                        if (PregnancyIndexFragment.instance.hintView != null) {
                            PregnancyIndexFragment.instance.hintView.setVisibility(View.GONE);
                        }
                    }

                    // 刷新工具箱
                    if (ToolActivityBC.instance != null) {
                        ToolActivityBC.instance.taggedView.setTag(null);
                        ToolActivityBC.instance.refresh();
                        if (ToolActivityBC.instance.hintView != null) {
                            ToolActivityBC.instance.hintView.setVisibility(View.GONE);
                        }
                    }

                    //设置页
                    if (MoreYJTXActivity.instance != null) {
                        MoreYJTXActivity.instance.refreshData();
                        if (MoreYJTXActivity.instance.hintView != null) {
                            MoreYJTXActivity.instance.hintView.setVisibility(View.GONE);
                        }
                    }

                    // 刷新個人首頁
                    if (UserIndexFragment.instance != null) {
                        UserIndexFragment.instance.onRefresh();
                    }

                    // This is the only place in this class that closes the screen.
                    SexSelectAcitivity.this.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so it never closes the screen. With nothing chosen it shows the
        // toast; otherwise it does nothing.
        if (selectedSex.equals("none")) {
            AppUtils.showToast(this, "请选择您的身份");
        }
    }


}
