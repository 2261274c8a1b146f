/*
 * Shows a web page from ApiUrls.getMuyingUrl in a WebView, with a title read from stored user
 * data, a refresh button, a close button and a back-button binding. A loading dialog is shown
 * whenever a load starts and dismissed in onPageFinished. The refresh button and link handling
 * first dismiss the current dialog and then open a new one. Mail, map and phone links are handed
 * to other apps by intent, and every other link loads in the same WebView.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.net.ApiUrls;
import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;
import cn.jaldator.service.MusicService;

import com.baidu.mobstat.StatService;

public class SettingActivityYsfw extends BasicActivity {

    private ApiClient netHelper;
    private Activity activity;

    /**
     * Set in onLoader and cleared in onDestroy only while it still points at this object, so
     * destroying an older screen never clears a newer one.
     */
    public static SettingActivityYsfw instance;
    private BackButtonBinder publicWidgets;

    private LoadingDialog progressDialog;
    public WebView webView;

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen to the statistics service; paired with the call in onPause.
        StatService.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen. It opens a three-button dialog: the positive button
        // sends the user to the home screen and leaves this activity in its task, the negative one
        // only closes the dialog, and the neutral one stops the music service if it is running and
        // ends the process.
        new AlertDialog.Builder(this).setMessage("是否退出").setPositiveButton("最小化", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface paramDialogInterface, int paramInt) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int paramInt) {
                dialog.cancel();
            }
        }).setNeutralButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface paramDialogInterface, int paramInt) {
                if (MusicService.instance != null) {
                    MusicService.instance.stopSelf();
                }
                // Ends the whole process, not just this activity, so any other open screens go
                // too.
                System.exit(0);
            }
        }).show();
    }

    @Override
    public int getLayout() {
        return R.layout.setting_ysfw;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        // Returns null because onLoader builds its own BackButtonBinder for the WebView.
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        return null;
    }

    @Override
    public void onLoader() {

        // Runs as the setup hook. activity is assigned first because every listener below uses it.
        activity = this;
        instance = this;
        netHelper = new ApiClient(activity);

        AdvView advView = new AdvView(this);
        advView.showAdv();

        TextView title = (TextView) activity.findViewById(R.id.album_title);
        webView = (WebView) activity.findViewById(R.id.webView_info);
        UserDataStore dataStore = new UserDataStore(this);
        String name = dataStore.getString("yuesaoname");
        // The stored value "none" marks a missing name, and the fixed title is used in that case.
        if (!name.equals("none")) {
            title.setText(name);
        } else {
            title.setText("月嫂服务");
        }
        progressDialog = AppUtils.showLoadingDialog(activity);

        Button refresh = (Button) activity.findViewById(R.id.button_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the old dialog before replacing the field. Otherwise the old dialog
                // would lose its only reference and stay on screen.
                AppUtils.dismissLoadingDialog(activity, progressDialog);
                progressDialog = AppUtils.showLoadingDialog(activity);
                webView.reload();
            }
        });

        // 根据屏幕宽度计算缩放比例
        int w = getWindowManager().getDefaultDisplay().getWidth();
        // Ratio of screen width to 660 pixels. For example, a width of 1080 gives f of about 1.636
        // and a scale of 163.
        double f = w / 660.0;

        WebSettings settings = webView.getSettings();
        int scale = (int) (f * 100.0);
        settings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                AppUtils.dismissLoadingDialog(activity, progressDialog);
                progressDialog = AppUtils.showLoadingDialog(activity);
                // These schemes are not web pages, so they are opened by whatever app handles
                // ACTION_VIEW for them.
                if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // No page load follows here, so onPageFinished will not dismiss the dialog
                    // just opened.
                    AppUtils.dismissLoadingDialog(activity, progressDialog);
                } else {
                    view.loadUrl(url);
                }
                // Returning true tells the WebView the URL was handled; ordinary links are loaded
                // explicitly by loadUrl above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AppUtils.dismissLoadingDialog(activity, progressDialog);
            }
        });

        webView.loadUrl(ApiUrls.getMuyingUrl());

        // 初始化后退按钮绑定
        publicWidgets = new BackButtonBinder(this);
        publicWidgets.bindGoBack(webView);

        Button goClose = (Button) activity.findViewById(R.id.button_go_close);
        goClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this activity, unlike the exit choice in the back dialog.
                activity.finish();
            }
        });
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

}
