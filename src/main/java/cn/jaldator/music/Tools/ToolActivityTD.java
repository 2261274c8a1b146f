/*
 * Runs a one-hour counting session in which the user taps to log movements, keeping two tallies:
 * every tap, and taps spaced at least five minutes apart. Each finished session is uploaded to a
 * server, and the paged list of past records is then reloaded; the help text in the popup explains
 * fetal movement counting. onLoader restores any session saved in UserDataStore, looks up the
 * views, loads the list, starts the Handler-driven countdown and binds listeners, in that order,
 * because the later steps use views found by initUIComponent. The timer Runnable, the stop button,
 * onBackPressed and finish all share the session fields, and finish writes them back so a session
 * left running resumes on the next launch. Three AsyncTask subclasses post multipart forms through
 * ApiClient to list, save and delete records, and save and delete both reload the list on success.
 */
package cn.jaldator.music.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.ConfirmDialog;
import cn.jaldator.customview.ConfirmDialog.ConfirmListener;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.MyTagHandler;
import cn.jaldator.music.Album.MyScrollView;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolActivityTD extends BasicActivity implements MyScrollView.OnScrollListener {

    /**
     * Holds the keys TD_BEGIN, TD_END, TD_COUNT, TD_REALLY and TD_lastClickTime, which carry a
     * running session across launches. td_first marks that the login prompt has been shown, and
     * uid and userId supply the credentials for each request.
     */
    private UserDataStore prefs;

    private RecordAdapter adapter;

    /**
     * Shows the explanation HTML below warnView. Each warnView click toggles it, and onDestroy
     * dismisses it if it is still showing.
     */
    private PopupWindow popupWindow;
    private TextView lookMoreView;
    /**
     * Menu row first added to middleView; onScroll moves it between middleView and topView. It is
     * hidden whenever the list has no records to show.
     */
    private View menuView;
    private LinearLayout jlLayout;
    private TextView startCountView;
    private RelativeLayout countLayout;
    private TextView timeView;
    private TextView countView;
    private TextView stopView;
    private TextView jlCountView;
    /**
     * Wall-clock start of the session in ms; 0 means no session. finish persists it, so a zero
     * value stops the next launch from resuming.
     */
    private long beginTime;
    /**
     * Always beginTime plus one hour; the countdown is recomputed from it, so time keeps running
     * while the activity is closed.
     */
    private long endTime;
    /**
     * Elapsed time as of the previous tick. It gates the spaced count and is zeroed when a session
     * ends.
     */
    private double elapsedMillis;
    /**
     * Milliseconds left, recomputed on each tick from endTime; a value at or below zero ends the
     * session. SaveRecordTask derives the uploaded length from it.
     */
    private long remainingMillis;
    /**
     * Bottom edge of topLayout in pixels, set in onWindowFocusChanged. It stays 0 until then, so
     * any onScroll call before that moves the menu into topView.
     */
    private int scrollThreshold;
    private TextView popText;
    private ImageView warnView;
    private ImageView animImageView;
    private TextView tipsView;
    private ListView listView;
    private ApiClient netClient;
    private final String explainHtml = "<p><font color = black>什么是胎动：</font></p><p>胎动是胎儿在子宫腔的活动冲击到子宫壁的动作。一般怀孕5个月左右母体开始明显的感受到胎儿的活动，胎儿在子宫内伸手、踢腿、冲击子宫壁。胎动的次数多少、快慢强弱等表示胎儿的安危。</p><p><font color = black>为什么要数胎动：</font></p><p>胎动正常，表示胎盘功能良好，输送给胎儿的氧气充足，胎儿在子宫内生长发育健全，很愉快地活动着。观察早期妊娠的胎动，有利于对妊娠预后情况的估计。据报道，妊娠7周时，有胎动者其流产率仅3%；而无胎动者流产率可高达98%。中期和晚期的胎动观察，超声也较敏感。有时较小的胎动未被孕妇所察觉，但超声检查可以看到。</p><p><font color = black>异常胎动：</font></p><p>如果12小时胎动少于20次，则为异常；少于10次，则表明胎儿有危险，在子宫内有缺氧现象。如果在一段时间内胎动超过正常次数，胎动频繁，或无间歇地躁动，也是宫内缺氧的表现。胎动次数明显减少直至停止，是胎儿在宫内重度窒息的信号。异常胎动是因病理情况和功能障碍，如脐带绕颈较紧、胎盘功能障碍，或孕妇不正常用药及外界的不良刺激等，导致胎儿在子宫内缺氧。当胎儿的生命受到威胁时，胎儿便出现异常的胎动，不仅表现在次数上，而且还体现在性质上，如强烈的、持续不停的推扭样的胎动或踢动，甚或是微弱的胎动，这些都是不祥之兆。异常胎动，应及时就诊。在妊娠28周后，胎动部位多在中上腹，很少出现小腹下部。如果小腹下部经常出现胎动，则可视为异常，表明胎位不正常，多为臀位或横位，容易造成分娩困难，应及时就诊。</p>";
    private final String tipsHtml = "<span>Tips:</span>当宝宝动时，可点击开始计数可记录胎动次数在本列表</span>";
    private int pageIndex;
    /**
     * Rows shown by RecordAdapter; a page-0 response replaces it and later pages are appended.
     */
    private JSONArray records;
    /**
     * Spaced count, shown in countView. It starts at 1 and grows only under the interval rule in
     * the countLayout click handler.
     */
    private int clickCount;
    /**
     * Counts every tap, starting at 1, and is shown as "N次".
     */
    private int realClickCount;
    private RelativeLayout topView;
    /**
     * True only after the first-launch login dialog; the next start tap shows the dialog once more
     * instead of starting a session.
     */
    private boolean promptLogin;
    /**
     * Page count from the server's "total" field; it stays 1 until the first list response
     * arrives.
     */
    private int totalPages;
    /**
     * Static copy of this activity, used by LoadRecordsTask to show and dismiss its loading
     * dialog.
     */
    private static Activity activity;
    private RelativeLayout middleView;
    private RelativeLayout topLayout;

    private SimpleDateFormat timeFormat;
    private Runnable timerTask;
    private Handler handler;
    /**
     * True while a countdown runs; it decides whether back asks about running in the background
     * and whether a save resets the counts.
     */
    private boolean timing;

    /**
     * 3,600,000 ms, the fixed session length.
     */
    private final long hourMillis = 60 * 60 * 1000;// 小时
    /**
     * 300,000 ms, the minimum gap for the spaced count.
     */
    private final long clickIntervalMillis = 5 * 60 * 1000;// 间隔为5分钟
    /**
     * 0 means no spaced tap yet, so the first tap always passes the gap check.
     */
    private long lastClickTime;
    /**
     * Set by onBackPressed. finish reads it to decide between persisting the state and routing
     * through onBackPressed first.
     */
    private boolean exitRequested;
    private MyScrollView scrollView;



    @Override
    public int getLayout() {
        return R.layout.activity_tool_taidong_view;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        topWidget.setTitle("胎动计算器");
        return topWidget;
    }

    @Override
    public void onLoader() {
        handler = new Handler();
        pageIndex = 0;
        records = new JSONArray();
        promptLogin = false;

        clickCount = 1;
        realClickCount = 1;
        timing = true;
        totalPages = 1;
        lastClickTime = 0;
        exitRequested = false;

        /**
         * 初始化
         */
        prefs = new UserDataStore(thisActivity);
        netClient = new ApiClient(thisActivity);
        activity = this;

        /**
         * 恢复之前状态
         */
        beginTime = prefs.getLong("TD_BEGIN");

        if (beginTime == 0) {
            timing = false;
            remainingMillis = hourMillis;
        } else {

            endTime = prefs.getLong("TD_END");
            // If the saved end has already passed, this is negative. The first tick then ends the
            // session and uploads it with a full hour as its length.
            remainingMillis = endTime - System.currentTimeMillis();
            clickCount = prefs.getInt("TD_COUNT");
            realClickCount = prefs.getInt("TD_REALLY");
            lastClickTime = prefs.getLong("TD_lastClickTime");

            timing = true;
        }

        // These views must be looked up before initMenuComponent, initListComponent and
        // initTimerStuff touch them.
        initUIComponent();

        initMenuComponent();

        if (!AppUtils.isLoggedIn(thisActivity)) {
            // A td_first of 0 means the prompt was never shown. Storing 1 limits this automatic
            // dialog to the first launch without a login.
            if (prefs.getInt("td_first") == 0) {
                promptLogin = true;
                prefs.putInt(1, "td_first");

                new ConfirmDialog(thisActivity, "提示",
                        "您好，登录后您的胎动数据可以保存在云服务器，是否登录？",
                        "取消", "去登陆", false, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent();
                        intent.setClass(thisActivity,
                                UserLoginActivity.class);
                        thisActivity.startActivity(intent);
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
            }
        }

        /**
         * 初始化列表
         */
        initListComponent();

        /**
         * 倒计时逻辑
         */
        initTimerStuff();

        /**
         * 绑定事件
         */
        initBindListener();

    }

    /**
     * Inflates the menu row into middleView and builds the explanation popup. It must run before
     * initListComponent, which may hide menuView.
     */
    private void initMenuComponent() {
        View menuViews = LayoutInflater.from(thisActivity).inflate(
                R.layout.tools_td_menu_view, null);
        middleView.addView(menuViews);

        menuView = menuViews;

        View contentView = LayoutInflater.from(thisActivity).inflate(
                R.layout.tool_td_popwin_view, null);
        popText = (TextView) contentView.findViewById(R.id.pop_text);
        popText.setText(Html.fromHtml(explainHtml, null, new MyTagHandler(
                thisActivity)));

        // The popup is as wide as the screen and as tall as the rendered HTML. The white
        // background drawable gives it an opaque surface.
        popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // 设置PopupWindow的View点击区域外是否可触摸
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

    }

    /**
     * Online, it sets the adapter and requests page 0. Offline, it shows the tips text, hides the
     * menu and shows a toast, and no adapter is created.
     */
    private void initListComponent() {


        if (AppUtils.isNetworkAvailable(thisActivity)) {
            adapter = new RecordAdapter();
            listView.setAdapter(adapter);

            AppUtils.setListViewHeight(listView);

            // The string argument passes through doInBackground, but requestList does not read it;
            // the same holds for the save and delete tasks.
            new LoadRecordsTask().execute("");

        } else {
            tipsView.setText(Html.fromHtml(tipsHtml, null, new MyTagHandler(
                    thisActivity)));

            tipsView.setVisibility(View.VISIBLE);

            menuView.setVisibility(View.GONE);

            AppUtils.showToast(thisActivity, "请检查您的网络连接后重试~");
        }

    }

    /**
     * Builds the one-second tick Runnable. If onLoader restored a session, it puts the counting UI
     * back and schedules the first tick.
     */
    private void initTimerStuff() {

        // Formatting a millisecond count as a GMT date yields that duration's minutes and seconds
        // with the hours dropped. Exactly 3,600,000 ms would show "00:00", which is why the start
        // click writes "01:00:00" itself.
        timeFormat = new SimpleDateFormat("mm:ss");// 只显示分和秒
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        timerTask = new Runnable() {

            @Override
            public void run() {
                // End of session: the Runnable is not reposted, the record is uploaded, and the UI
                // returns to the start button showing the final tap total.
                if (remainingMillis <= 0) {

                    timing = false;
                    // SaveRecordTask takes its counts and length when it is constructed, here with
                    // remaining at or below 0, so the uploaded length is exactly 3,600,000 ms.
                    new SaveRecordTask().execute("");

                    // Clears the stored start so a relaunch does not restore a finished session.
                    prefs.putLong((long) 0, "TD_BEGIN");


                    // Removes any other pending post of this Runnable, such as one from a repeated
                    // start.
                    handler.removeCallbacks(this);

                    animImageView.clearAnimation();

                    timeView.setText("00:00");
                    elapsedMillis = 0;


                    startCountView.setVisibility(View.VISIBLE);
                    countLayout.setVisibility(View.GONE);
                    stopView.setVisibility(View.GONE);
                    jlLayout.setVisibility(View.GONE);

                    jlCountView.setText(realClickCount
                            + "次");


                } else {
                    // Elapsed time is taken before remaining time is updated, so it lags the
                    // display by one tick. Example: with 3,540,000 ms remaining, elapsed becomes
                    // 60,000 and the display shows 58:59.
                    elapsedMillis = hourMillis - remainingMillis;
                    remainingMillis = endTime - System.currentTimeMillis();
                    String timeStr = timeFormat.format(remainingMillis);
                    timeView.setText(timeStr);

                    // Reposts itself every second. Because each tick reads the clock, a delayed
                    // tick still shows the true remaining time.
                    handler.postDelayed(this, 1000);
                }
            }
        };

        // Restored session: it shows the counts, restarts the spin and ticks from endTime, so the
        // display jumps to the real remaining time on the first tick.
        if (timing) {
            handler.postDelayed(timerTask, 1000);
            jlLayout.setVisibility(View.VISIBLE);
            jlCountView.setText(realClickCount
                    + "次");

            countView.setText("" + clickCount);
            countLayout.setVisibility(View.VISIBLE);
            startCountView.setVisibility(View.GONE);

            startRotation(animImageView);

            stopView.setVisibility(View.VISIBLE);
        }

    }

    private void initUIComponent() {

        scrollView = (MyScrollView) thisActivity.findViewById(R.id.MyScrollId);
        scrollView.setOnScrollListener(this);
        topView = (RelativeLayout) thisActivity.findViewById(R.id.top_view);
        middleView = (RelativeLayout) thisActivity.findViewById(R.id.middle_view);
        topLayout = (RelativeLayout) thisActivity.findViewById(R.id.top_layout);
        // topLayout takes focus when the screen opens.
        topLayout.setFocusable(true);
        topLayout.setFocusableInTouchMode(true);
        topLayout.requestFocus();

        listView = (ListView) thisActivity.findViewById(R.id.td_list_top);
        listView.setDividerHeight(0);

        startCountView = (TextView) thisActivity
                .findViewById(R.id.td_start_count);
        timeView = (TextView) thisActivity.findViewById(R.id.td_time);
        countView = (TextView) thisActivity.findViewById(R.id.tv_count);
        stopView = (TextView) thisActivity.findViewById(R.id.td_stopJL);
        countLayout = (RelativeLayout) thisActivity.findViewById(R.id.rl_count);
        warnView = (ImageView) thisActivity.findViewById(R.id.td_warn);
        animImageView = (ImageView) thisActivity.findViewById(R.id.td_animImg);
        tipsView = (TextView) thisActivity.findViewById(R.id.td_tips);

        // Keeps topView drawn above the scrolled content, so the menu moved into it stays visible.
        topView.bringToFront();

        jlLayout = (LinearLayout) thisActivity.findViewById(R.id.td_JLLayout);
        jlCountView = (TextView) thisActivity
                .findViewById(R.id.td_JL_count);

        lookMoreView = (TextView) thisActivity.findViewById(R.id.look_more);


    }

    private void initBindListener() {

        // The first tap after the login prompt shows the prompt again and clears promptLogin. Any
        // other tap starts a fresh hour from now.
        startCountView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (promptLogin && !AppUtils.isLoggedIn(thisActivity)) {
                    new ConfirmDialog(thisActivity, "提示",
                            "您好，登录后您的胎动数据可以保存在云服务器，是否登录？",
                            "取消", "去登陆", false, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent();
                            intent.setClass(thisActivity,
                                    UserLoginActivity.class);
                            thisActivity.startActivity(intent);
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show();

                    promptLogin = false;
                } else {
                    timing = true;
                    beginTime = System.currentTimeMillis();
                    endTime = beginTime + hourMillis;
                    // The counts are not reset here. They keep whatever onLoader or a successful
                    // save left, normally 1.
                    remainingMillis = hourMillis;

                    jlLayout.setVisibility(View.VISIBLE);
                    jlCountView.setText(realClickCount
                            + "次");

                    countView.setText("" + clickCount);
                    countLayout.setVisibility(View.VISIBLE);
                    startCountView.setVisibility(View.GONE);

                    startRotation(animImageView);

                    stopView.setVisibility(View.VISIBLE);

                    // Set directly because the mm:ss formatter cannot show a full hour.
                    timeView.setText("01:00:00");

                    handler.postDelayed(timerTask, 1000);
                }

            }
        });

        countLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap counts as spaced only if elapsed time reaches clickCount times five
                // minutes and five minutes have passed since the last spaced tap. For example,
                // from 1, a tap at 6 min gives 2; a tap at 8 min fails because 8 < 10; a tap at 11
                // min gives 3.
                if (elapsedMillis
                        >= clickCount * clickIntervalMillis
                        && System.currentTimeMillis() - lastClickTime >= clickIntervalMillis) {
                    clickCount++;
                    lastClickTime = System.currentTimeMillis();
                    // Saved at once, because finish does not persist lastClickTime.
                    prefs.putLong(lastClickTime, "TD_lastClickTime");
                    countView.setText("" + clickCount);
                }

                // Every tap counts here, whether or not the spaced count moved.
                realClickCount++;
                jlCountView.setText(realClickCount
                        + "次");

            }
        });

        // Ends the session early: it uploads, stops the ticks and the spin, and shows the start
        // button again. TD_BEGIN is not cleared here; onBackPressed zeroes beginTime later because
        // timing is false.
        stopView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                timing = false;
                pageIndex = 0;
                // The save task takes the current remaining time when constructed. Stopping with
                // 2,400,000 ms left uploads a length of 1,200,000.
                new SaveRecordTask().execute("");// 保存记录

                handler.removeCallbacks(timerTask);// 结束任务
                animImageView.clearAnimation();

                elapsedMillis = 0;

                timeView.setText("00:00");


                startCountView.setVisibility(View.VISIBLE);
                countLayout.setVisibility(View.GONE);
                stopView.setVisibility(View.GONE);
                jlLayout.setVisibility(View.GONE);

                jlCountView.setText(realClickCount
                        + "次");

            }
        });


        // Toggles the explanation popup and swaps the icon, so the icon always matches whether the
        // popup is open.
        warnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    warnView.setImageResource(R.drawable.tool_care);

                } else {

                    popupWindow.showAsDropDown(warnView);
                    warnView.setImageResource(R.drawable.tool_delete);

                }
            }
        });


        lookMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Page indexes start at 0. With total 3, taps load pages 1 and 2, then 3 < 3 fails
                // and a toast says this is the last page.
                if (pageIndex + 1 < totalPages) {
                    pageIndex++;
                    new LoadRecordsTask().execute("");

                } else {
                    AppUtils.showToast(thisActivity, "已经是最后一页了~");
                }
            }
        });

    }

    /**
     * Spins the image about its center once per 60 s. A repeat count of 60 gives 61 runs, about 61
     * minutes, which outlasts the one-hour countdown; callers clear it when a session ends.
     */
    private void startRotation(ImageView imageView) {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // 设置动画保持动画结束时的状态
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(60000);
        rotateAnimation.setRepeatCount(60);

        imageView.startAnimation(rotateAnimation);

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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // 窗口获得焦点后布局坐标才有值
            scrollThreshold = topLayout.getBottom();

        }
    }

    @Override
    public void onScroll(int scrollY) {

        if (scrollY >= scrollThreshold) {
            // The parent checks keep the view from being added while it still has a parent, which
            // addView rejects with IllegalStateException.
            if (menuView.getParent() != topView) {
                middleView.removeView(menuView);
                topView.addView(menuView);
            }

        } else if (menuView.getParent() != middleView) {
            topView.removeView(menuView);
            middleView.addView(menuView);
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the popup before the window goes away.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onDestroy();
        // Stops further ticks touching this activity's views; a running session survives through
        // the values finish saved.
        handler.removeCallbacks(timerTask);
    }

    @Override
    public void onBackPressed() {
        // Set before any finish call, so finish persists the state instead of calling back into
        // this method.
        exitRequested = true;

        if (timing) {

            new ConfirmDialog(thisActivity, "提示", "是否需要在后台运行？",
                    "取消", "确定", false, new ConfirmListener() {
                // Confirming keeps beginTime nonzero, so finish saves the session and the next
                // onLoader resumes it against the wall clock.
                @Override
                public void onConfirm() {
                    thisActivity.finish();

                }

                @Override
                public void onCancel() {
                    // Cancelling abandons the session: with beginTime 0 saved, the next launch
                    // starts idle.
                    beginTime = 0;
                    thisActivity.finish();

                }
            }).show();

        } else {
            beginTime = 0;
            thisActivity.finish();

        }
    }

    @Override
    public void finish() {
        if (!exitRequested) {
            onBackPressed();
        } else {
            prefs.putLong(beginTime, "TD_BEGIN");
            prefs.putLong(endTime, "TD_END");
            prefs.putInt(clickCount, "TD_COUNT");
            prefs.putInt(realClickCount, "TD_REALLY");

            super.finish();
        }
    }

    /**
     * Fetches one page of records for pageIndex and merges it into records, showing a loading
     * dialog while the request runs.
     */
    class LoadRecordsTask extends AsyncTask {


        LoadingDialog dialog;
        JSONObject result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = AppUtils.showLoadingDialog(activity);

        }

        @Override
        protected Object doInBackground(Object... params) {
            return requestList((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object taskResult) {
            handleListResult((String) taskResult);
        }

        /**
         * Posts the user id, token and page to "QuickGet". It always returns null; the response is
         * left in result for handleListResult.
         */
        protected String requestList(String... args) {
            MultipartEntity multipartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            String userid = prefs.getString("uid");
            String userToken = prefs.getString("userId");

            // A stored uid of "none" is sent as "0".
            if (userid.equals("none")) {
                userid = "0";
            }

            try {
                multipartEntity.addPart("userid",
                        new StringBody(userid, Charset.forName("UTF-8")));

                multipartEntity.addPart("token",
                        new StringBody(userToken, Charset.forName("UTF-8")));
                multipartEntity.addPart("page",
                        new StringBody("" + pageIndex));

                // Any exception leaves result null, which handleListResult treats like an empty
                // list.
                result = netClient.post("QuickGet", multipartEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleListResult(String taskResult) {
            super.onPostExecute(taskResult);

            AppUtils.dismissLoadingDialog(activity, dialog);

            // Rows are shown only when the response has a non-empty "list". Any other outcome,
            // including an empty later page, hides the list and shows the tips.
            if (result != null && result.optJSONArray("list") != null
                    && result.optJSONArray("list").length() >= 1) {
                listView.setVisibility(View.VISIBLE);
                totalPages = result.optInt("total");
                if (totalPages > 1) {
                    lookMoreView.setVisibility(View.VISIBLE);
                }

                // Later pages are appended at the end: with 10 rows held, the next 10 go to
                // indexes 10 to 19.
                if (pageIndex != 0) {

                    JSONArray nextArray = result.optJSONArray("list");

                    int lastIndex = records.length();

                    for (int i = 0; i < nextArray.length(); i++) {
                        try {
                            records.put(lastIndex + i, nextArray.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    records = result.optJSONArray("list");
                }

                // The adapter is null when the screen opened offline, so the first successful load
                // creates it.
                if (adapter == null) {
                    adapter = new RecordAdapter();
                    listView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();

                /**
                 * 设置listview高度
                 */
                AppUtils.setListViewHeight(listView);

                tipsView.setVisibility(View.GONE);

                menuView.setVisibility(View.VISIBLE);
            } else {

                listView.setVisibility(View.GONE);

                tipsView.setText(Html.fromHtml(tipsHtml, null,
                        new MyTagHandler(thisActivity)));

                tipsView.setVisibility(View.VISIBLE);

                menuView.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Uploads one finished session. The counts, length and start time are read in field
     * initializers, so they reflect the moment of construction, not of the request.
     */
    class SaveRecordTask extends AsyncTask {

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

        /**
         * Negative remaining is clamped to 0, so the length never exceeds 3,600,000 ms.
         */
        private long lengthMillis = hourMillis - Math.max(remainingMillis, 0);
        private final int clicks = clickCount;
        private final int realClicks = realClickCount;

        private JSONObject result;
        /**
         * Start clock time as HH:mm:ss in the device's default time zone.
         */
        private String startTimeText = timeFormat.format(new Date(beginTime));

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            return requestSave((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object taskResult) {
            handleSaveResult((String) taskResult);
        }

        /**
         * Posts the ids, both counts, the start time and the length in ms to "QuickSave", storing
         * the response in result and returning null.
         */
        protected String requestSave(String... args) {
            MultipartEntity multipartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            String userid = prefs.getString("uid");
            String userToken = prefs.getString("userId");

            if (userid.equals("none")) {
                userid = "0";
            }

            try {
                multipartEntity.addPart("userid",
                        new StringBody("" + userid, Charset.forName("UTF-8")));
                multipartEntity.addPart("token",
                        new StringBody("" + userToken, Charset.forName("UTF-8")));
                multipartEntity.addPart("click",
                        new StringBody("" + clicks, Charset.forName("UTF-8")));
                multipartEntity.addPart("realclick",
                        new StringBody("" + realClicks, Charset.forName("UTF-8")));
                multipartEntity.addPart("start",
                        new StringBody(startTimeText, Charset.forName("UTF-8")));
                multipartEntity.addPart("length",
                        new StringBody("" + lengthMillis, Charset.forName("UTF-8")));

                result = netClient.post("QuickSave",
                        multipartEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleSaveResult(String taskResult) {
            super.onPostExecute(taskResult);

            // A missing "error" field defaults to 1, so only an explicit 0 counts as success.
            if (result == null || result.optInt("error", 1) != 0) {
                AppUtils.showToast(thisActivity, "保存记录失败，请检查您的网络");
            } else {
                AppUtils.showToast(thisActivity, "保存成功");

                // If a new session started before this response arrived, its counts are left
                // alone.
                if (!timing) {
                    realClickCount = 1;
                    clickCount = 1;
                    remainingMillis = hourMillis;
                }
                // Reloads from page 0 so the new record shows up, replacing any extra pages
                // already loaded.
                pageIndex = 0;

                new LoadRecordsTask().execute("");
            }

        }

    }

    /**
     * Deletes one record by its server id, then reloads the list from page 0 on success.
     */
    class DeleteRecordTask extends AsyncTask {

        private JSONObject result;
        private int recordId;

        public DeleteRecordTask(int id) {
            recordId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            return requestDelete((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object taskResult) {
            handleDeleteResult((String) taskResult);
        }

        /**
         * Posts the ids and the record id to "QuickDelete"; failures leave result null.
         */
        protected String requestDelete(String... args) {
            MultipartEntity multipartEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            String userid = prefs.getString("uid");
            String userToken = prefs.getString("userId");

            if (userid.equals("none")) {
                userid = "0";
            }

            try {
                multipartEntity.addPart("userid",
                        new StringBody(userid + "", Charset.forName("UTF-8")));
                multipartEntity.addPart("token",
                        new StringBody(userToken + "", Charset.forName("UTF-8")));
                multipartEntity.addPart("id",
                        new StringBody(recordId + "", Charset.forName("UTF-8")));

                result = netClient.post("QuickDelete",
                        multipartEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleDeleteResult(String taskResult) {
            super.onPostExecute(taskResult);

            if (result != null) {
                // Unlike a save, a missing "error" field reads as 0 here and counts as success.
                // Otherwise the server's "msg" is shown.
                if (result.optInt("error") == 0) {
                    AppUtils.showToast(thisActivity, "删除成功~");

                    pageIndex = 0;
                    new LoadRecordsTask().execute("");

                } else {
                    AppUtils.showToast(thisActivity, result.optString("msg"));

                }
            } else {
                AppUtils.showToast(thisActivity, "连接服务器失败，请重试~");

            }

        }

    }

    /**
     * Renders records, one row per entry, reading the JSONArray field at each call so it sees
     * replaced or extended arrays after notifyDataSetChanged.
     */
    class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.length();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns no item; getView reads records directly.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            RecordViewHolder holder;
            // New rows cache their TextViews in a holder stored as the view tag, and recycled rows
            // reuse it.
            if (view == null) {

                holder = new RecordViewHolder();

                view = LayoutInflater.from(thisActivity).inflate(
                        R.layout.tool_item_taidong, parent, false);

                holder.dateView = (TextView) view.findViewById(R.id.date);
                holder.startTimeView = (TextView) view
                        .findViewById(R.id.starttime);

                holder.countView = (TextView) view
                        .findViewById(R.id.taidong_count);
                holder.realCountView = (TextView) view
                        .findViewById(R.id.realy_count);

                holder.keepView = (TextView) view.findViewById(R.id.taidong_keep);

                view.setTag(holder);

            } else {
                holder = (RecordViewHolder) view.getTag();
            }

            final JSONObject record = records.optJSONObject(position);

            String tempdate = record.optString("f_date");

            // Drops the first two characters of f_date, so f_date must have at least two; for
            // example "abcdef" shows as "cdef".
            String dates = tempdate.substring(2, tempdate.length());

            holder.dateView.setText(dates);

            holder.startTimeView.setText(record.optString("f_time"));
            holder.keepView.setText(AppUtils.formatTime(record.optInt("f_length")));
            holder.countView.setText(record.optInt("f_click")
                    + "次");
            holder.realCountView.setText(record.optInt("f_realclick")
                    + "次");

            // 在view上设置长按事件
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    new ConfirmDialog(thisActivity, "提示", "确实要删除这条记录吗？",
                            "取消", "确定", false, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            new DeleteRecordTask(record.optInt("f_id"))
                                    .execute("");
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show();

                    return true;
                }
            });

            return view;
        }
    }

    /**
     * Caches a row's five TextViews so they are looked up only when the row is first inflated.
     */
    class RecordViewHolder {
        TextView dateView, startTimeView, countView, keepView, realCountView;
    }

}
