/*
 * Shows one forum topic and its replies in a WebView, built from HTML templates in the assets
 * folder and filled with JSON from the "GetTopicByIdNew" API call. getWebView wires the toolbar
 * buttons and reads the intent extras. doRequest builds the request for the zero-based pageIndex.
 * parsePageCount rebuilds the page picker, and showData hands the topic and replies to renderPage.
 * For page 0, or after a jump to another page, the whole document is assembled in pageHtml and
 * loaded at once. Each other page is pushed reply by reply into the existing page through a
 * JavaScript insertCell call. Share, favorite and image-save requests run in AsyncTasks and report
 * back with toasts.
 */
package cn.jaldator.music.BBS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jaldator.customview.IconTextView;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.WebViewPullActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.PullToRefresh.CustomerFooter;
import cn.jaldator.music.Activities.ActivityViewInfoReg;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import com.andview.refreshview.XRefreshView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSWebInfoActivity extends WebViewPullActivity {
    /**
     * Static, so all instances share one value; getRefreshView hands it to restoreLastRefreshTime
     * on the pull view.
     */
    public static long refreshTimeMillis;

    /**
     * The "adment" object from the latest showData; buildTopicHtml reads its f_picurl and f_url,
     * and skips the ad block when it is null or either key is missing.
     */
    private JSONObject advertisement;

    /**
     * When true and authorId is known, doRequest adds an authorid field to the request. The
     * landlord button flips it and shows "全部" while it is true and "只看楼主" while it is false.
     */
    private boolean loadAllFlag = false;
    private ImageView landlordImage;

    /**
     * When viewActivityType is 1, buildTopicHtml substitutes this server-supplied HTML into the
     * read3.html template instead of building the read.html topic block.
     */
    private String activityHtml;
    private int viewActivityType;

    private IconTextView favoriteButton;
    private IconTextView signupButton;
    private TextView homePageView;
    private TextView lastPageView;
    private IconTextView pagingButton;
    private RadioGroup pageRadioGroup;
    /**
     * One label per page: index i holds i + 1, so with 3 pages the buttons read 1, 2, 3 while
     * their view ids are 0, 1, 2.
     */
    private int[] pageNumbers;

    private LinearLayout pageMenuLayout;
    private HorizontalScrollView pageScrollView;

    private View replyView;

    /**
     * Source URL of the last long-pressed image, set in onCreateContextMenu and read when "保存到手机"
     * starts SaveImageTask.
     */
    private String imageUrl;

    /**
     * Title and user name from the intent extras; when non-null they replace the server's f_title
     * and f_uname for display.
     */
    private String passedTitle;
    private String passedUserName;

    /**
     * Total page count from the response's "total" field; the last-page button jumps to
     * topicPageCount - 1.
     */
    public int topicPageCount;

    /**
     * Zero-based page chosen by the user; every navigation path copies it into the inherited
     * pageIndex before reloading.
     */
    public int currentPage;

    /**
     * The four ids come from the intent extras; buildTopicHtml later overwrites forumId and
     * eventId with the topic's own f_forum_id and f_eid.
     */
    private String activityId;
    private String forumId;
    private String eventId;
    private String userId;

    private String categoryName;

    private WebView infoWebView;

    /**
     * Pin and featured flags from the intent; buildTopicHtml turns each into a 20x20 icon or an
     * empty string.
     */
    private boolean isTop;
    private boolean isJp;

    /**
     * The topic's f_type; a value of 3 makes the signup button visible.
     */
    private int forumType;
    /**
     * Set from the first reply on page 0 and compared with each later reply's f_uname to mark the
     * author's posts. Any render of a non-zero page needs it to have been set by an earlier page-0
     * render.
     */
    private String landlordName;

    private View pagingLayout;

    /**
     * Static reference set in getWebView so the static copyToClipboard can show its toast.
     */
    public static BBSWebInfoActivity instance;

    private String copyUrl;

    /**
     * The topic author's f_user_id, captured in showData and sent by doRequest as authorid while
     * loadAllFlag is true.
     */
    private String authorId;

    /**
     * Text form of the topic's f_is_address integer, forwarded to the signup screen.
     */
    private String addressFlag;

    private String topicTitle;

    /**
     * True while a jump to a non-zero page is pending. It makes renderPage and appendReplies build
     * a full document instead of pushing cells through insertCell. renderPage clears it after that
     * build.
     */
    private boolean reloadFlag = false;

    private boolean autoLoad = true;

    /**
     * Builds the whole screen: enables JavaScript and DOM storage, reads the topic ids and display
     * overrides from the intent, and attaches click handlers to every toolbar and menu control. It
     * returns the configured WebView.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public WebView getWebView() {
        // Must run before any copy action, because copyToClipboard shows its toast through this
        // static reference.
        instance = this;

        infoWebView = (WebView) thisActivity.findViewById(R.id.webView_info);
        infoWebView.getSettings().setJavaScriptEnabled(true);
        infoWebView.getSettings().setDomStorageEnabled(true);
        // Registers the activity for long presses on the WebView so onCreateContextMenu can offer
        // to save images.
        infoWebView.setOnCreateContextMenuListener(thisActivity);
        // Needs infoWebView assigned above, since it adds the JavaScript interface and
        // WebViewClient to that view.
        setupWebView();

        activityId = getIntent().getStringExtra("aid");
        eventId = getIntent().getStringExtra("eid");
        forumId = getIntent().getStringExtra("cid");
        userId = getIntent().getStringExtra("f_user_id");
        isTop = getIntent().getBooleanExtra("isTop", false);
        isJp = getIntent().getBooleanExtra("isJP", false);
        categoryName = getIntent().getStringExtra("cateStr");
        passedUserName = getIntent().getStringExtra("f_uname");
        passedTitle = getIntent().getStringExtra("f_title");

        // Placed before the other buttons; it only captures fields such as activityId and
        // topicTitle, which the click handler reads when tapped.
        setupReplyButton();

        pageScrollView = (HorizontalScrollView) findViewById(R.id.hs_page);

        replyView = findViewById(R.id.fatie_view);

        pagingLayout = findViewById(R.id.rl_paging);

        pageMenuLayout = (LinearLayout) thisActivity.findViewById(R.id.layout_box);
        Button pageMenuBtn = (Button) findViewById(R.id.button_go_more);
        pageMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageMenuLayout.setVisibility(View.VISIBLE);
            }
        });

        Button pageMenuCloseBtn = (Button) thisActivity.findViewById(R.id.button_go_more_select);
        pageMenuCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageMenuLayout.setVisibility(View.GONE);
            }
        });

        landlordImage = (ImageView) thisActivity.findViewById(R.id.img_landlord);
        landlordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the filter and swaps the icon and label together. onRefresh then asks for
                // new data, and doRequest reads the new loadAllFlag when it builds the next
                // request.
                if (loadAllFlag) {
                    loadAllFlag = false;
                    landlordImage.setImageResource(R.drawable.bbs_img_landlord);
                    ((TextView) thisActivity.findViewById(R.id.txt_landlord)).setText("只看楼主");
                } else {
                    loadAllFlag = true;
                    landlordImage.setImageResource(R.drawable.bbs_img_loadall);
                    ((TextView) thisActivity.findViewById(R.id.txt_landlord)).setText("全部");
                }
                onRefresh();
                pageMenuLayout.setVisibility(View.GONE);
            }
        });

        IconTextView shareButton = (IconTextView) findViewById(R.id.it_detail_share);
        shareButton.setImageResource(R.drawable.bbs_idetail_share);
        shareButton.setText("分享");
        shareButton.setImageMargins(0, 10, 0, 0);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty-string argument is only a placeholder; fetchShareInfo ignores its
                // parameters and posts activityId.
                ShareTask bgTask = new ShareTask();
                bgTask.execute(new String[]{""});
            }
        });

        favoriteButton = (IconTextView) findViewById(R.id.it_detail_collect);
        favoriteButton.setImageResource(R.drawable.bbs_idetail_collect);
        favoriteButton.setText("收藏");
        favoriteButton.setImageMargins(0, 10, 0, 0);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favoriting needs a logged-in user; otherwise the login screen opens and no
                // request is sent.
                if (AppUtils.isLoggedIn(thisActivity)) {
                    FavoriteTask task = new FavoriteTask();
                    task.execute(new String[]{""});
                } else {
                    AppUtils.openActivity(thisActivity, UserLoginActivity.class);
                }
            }
        });

        signupButton = (IconTextView) findViewById(R.id.it_detail_bm);
        signupButton.setImageResource(R.drawable.bbs_new_baoming);
        signupButton.setText("报名");
        signupButton.setImageMargins(0, 10, 0, 0);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // topicTitle and addressFlag are only filled after the first successful load.
                // Before that the extras carry null and the text "null".
                Intent intent = new Intent();
                intent.putExtra("title", topicTitle);
                intent.putExtra("aid", activityId);
                intent.putExtra("f_is_address","" + addressFlag);
                intent.setClass(thisActivity, ActivityViewInfoReg.class);
                thisActivity.startActivity(intent);
            }
        });

        pagingButton = (IconTextView) findViewById(R.id.txt_paging);
        pagingButton.setImageResource(R.drawable.bbs_idetail_paging);
        pagingButton.setImageMargins(0, 10, 0, 0);
        pagingButton.setText("翻页");
        pagingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                // Opening the panel highlights the radio button at pageIndex. This relies on
                // loadPageNumbers having built at least pageIndex + 1 buttons; pageRadioGroup is
                // null until parsePageCount runs.
                if (pagingLayout.getVisibility() == View.GONE) {
                    pagingLayout.setVisibility(View.VISIBLE);
                    pageRadioGroup.getChildAt(pageIndex).setBackgroundResource(R.drawable.bbs_paging_selected_shape);
                    RadioButton curRadioButton = (RadioButton) pageRadioGroup.getChildAt(pageIndex);
                    curRadioButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    pagingLayout.setVisibility(View.GONE);
                }
            }
        });

        homePageView = (TextView) findViewById(R.id.txt_home_page);
        homePageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 resets reloadFlag inside reloadPage, so renderPage takes the full
                // topic-plus-replies path.
                currentPage = 0;
                pageIndex = currentPage;
                reloadPage();
            }
        });

        lastPageView = (TextView) findViewById(R.id.txt_last_page);
        lastPageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero-based: with a total of 5 pages this selects index 4, the fifth page.
                currentPage = topicPageCount - 1;
                pageIndex = currentPage;
                reloadPage();
            }
        });

        Button backBtn = (Button) thisActivity.findViewById(R.id.button_go_more_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageMenuLayout.setVisibility(View.GONE);
                // The pop-up menu is hidden before finishing so it is not left open.
                thisActivity.finish();
            }
        });

        ImageView imgCopyAdd = (ImageView) findViewById(R.id.img_copy_addr);
        imgCopyAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // copyUrl stays null until showData reads "copy_url"; copyToClipboard then returns
                // without copying or showing a toast.
                copyToClipboard(copyUrl, thisActivity);
                pageMenuLayout.setVisibility(View.GONE);
            }
        });

        // Default posting handler; showData replaces it after each load, adding f_id when the
        // viewer wrote the topic.
        Button goPostingBtn = (Button) thisActivity.findViewById(R.id.button_go_posting);
        goPostingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("title", "");
                intent.putExtra("cid", forumId);
                intent.putExtra("eid", eventId);
                intent.putExtra("cateStr", categoryName);

                if (AppUtils.isLoggedIn(thisActivity)) {
                    intent.setClass(thisActivity, BBSPostingActivity.class);
                } else {
                    // When the user is not logged in, the posting screen's class name is passed as
                    // "activity" together with the other extras to the login screen.
                    intent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
                    intent.setClass(thisActivity, UserLoginActivity.class);
                }

                thisActivity.startActivity(intent);
            }
        });

        return infoWebView;
    }

    /**
     * Copies the trimmed text with the legacy android.text ClipboardManager. A null url leaves the
     * clipboard untouched and shows no toast. The toast goes through the static instance, not
     * through the context argument.
     */
    public static void copyToClipboard(String url, Context context) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (url == null) {
            return;
        }
        cmb.setText(url.trim());

        AppUtils.showToast(instance, "复制成功！");
    }

    /**
     * Rebuilds the page picker from scratch each time a response reports its page count. Each
     * RadioButton's id is its zero-based page index, which the change listener uses directly as
     * the new page.
     */
    private void loadPageNumbers(int pageCount) {
        pageRadioGroup = (RadioGroup) findViewById(R.id.rg_paging);

        pageNumbers = new int[pageCount];
        for (int i = 0; i < pageNumbers.length; i++) {
            pageNumbers[i] = i + 1;
        }
        int marginValue = 5;
        // The 5dp margin is turned into pixels with the screen density, e.g. density 2.0 gives
        // 10px on each side.
        float scale = getResources().getDisplayMetrics().density;
        if (pageRadioGroup.getChildCount() > 0) {
            // Removes the old buttons so a repeated load does not duplicate them, and so ids stay
            // equal to child positions.
            pageRadioGroup.removeAllViews();
        }

        //动态添加多个RadioButton到RadioGroup中
        for (int i = 0; i < pageNumbers.length; i++) {
            RadioButton radio = (RadioButton) LayoutInflater.from(this).inflate(R.layout.bbs_rg_item_page, null);
            radio.setId(i);
            radio.setText("" + pageNumbers[i]);

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(this,null);
            params.setMargins((int)(scale * marginValue), 0, (int)(scale * marginValue), 0);
            radio.setLayoutParams(params);

            pageRadioGroup.addView(radio);
        }

        if (pageRadioGroup.getChildCount() > 0) {
            // Marks the first button as selected (not checked), so it does not trigger the change
            // listener.
            pageRadioGroup.getChildAt(0).setSelected(true);
        }


        // Attached after the buttons are added, so building the group starts no reload. checkId is
        // the id set above and so equals the zero-based page.
        pageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                currentPage = checkId;
                pageIndex = currentPage;

                reloadPage();
            }
        });
    }

    /**
     * 重新加载
     */
    private void reloadPage() {
        // Any non-zero page needs a fresh full document: the view is blanked below, so appending
        // cells would have nothing to attach to.
        if (currentPage != 0) {
            reloadFlag = true;
        } else {
            reloadFlag = false;
        }

        waitdialog = AppUtils.showLoadingDialog(thisActivity);

        // Clearing pageHtml and loading a blank document drops the old topic before the new page
        // arrives.
        pageHtml = null;

        webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        webView.clearCache(true);

        // Without network no request starts, so the loading dialog is dismissed at once and the
        // view stays blank.
        if (AppUtils.isNetworkAvailable(thisActivity)) {
            PageLoadTask bgTask = new PageLoadTask();
            bgTask.execute(new String[]{""});
        } else {
            AppUtils.dismissLoadingDialog(thisActivity, waitdialog);
        }

        // The paging panel closes whether or not the load began.
        pagingLayout.setVisibility(View.GONE);
    }

    @Override
    public String getUrl() {
        return null;
    }

    /**
     * Builds the multipart form for one page of the topic: id, zero-based page, the optional
     * authorid filter, the viewer's uid (or "0" when logged out), and vid. The form is posted to
     * "GetTopicByIdNew" and the parsed JSON reply is returned.
     */
    @Override
    public JSONObject doRequest(ApiClient httpClient, MultipartEntity multiPart, UserDataStore dataStore)
            throws org.apache.http.client.ClientProtocolException, org.json.JSONException, java.io.IOException {
        multiPart.addPart("id", new StringBody("" + activityId,
                Charset.forName("UTF-8")));

        multiPart.addPart("page", new StringBody("" + pageIndex,
                Charset.forName("UTF-8")));

        // The authorid filter is only added once authorId has been read from an earlier response,
        // so the first load is never filtered.
        if (loadAllFlag && authorId != null) {
            multiPart.addPart("authorid", new StringBody("" + authorId,
                    Charset.forName("UTF-8")));
        }

        if (AppUtils.isLoggedIn(thisActivity)) {
            multiPart.addPart("userid", new StringBody(dataStore.getString("uid"), Charset.forName("UTF-8")));
        } else {
            multiPart.addPart("userid", new StringBody("0", Charset.forName("UTF-8")));
        }
        multiPart.addPart("vid", new StringBody("301", Charset.forName("UTF-8")));

        return httpClient.post("GetTopicByIdNew", multiPart);
    }

    /**
     * Stores "total" and rebuilds the page buttons as a side effect; a missing "total" gives 0 and
     * an empty picker.
     */
    @Override
    public int parsePageCount(JSONObject data) {
        topicPageCount = data.optInt("total");
        loadPageNumbers(topicPageCount);
        return data.optInt("total");
    }

    @Override
    public JSONObject parseResult(JSONObject result) {
        return result;
    }

    /**
     * Reads the topic-level values into fields, then rebinds the posting button. Rendering starts
     * only when both "topic" and "review" exist; a missing topic returns early before any field
     * changes.
     */
    @Override
    public void showData(JSONObject data) {
        JSONObject topic = data.optJSONObject("topic");

        JSONArray review = data.optJSONArray("review");
        if (topic == null) {
            AppUtils.showToast(thisActivity, "无效的帖子数据");
            return;
        }

        copyUrl = data.optString("copy_url");

        authorId = topic.optString("f_user_id");

        viewActivityType = topic.optInt("isViewActivity");
        activityHtml = data.optString("sActivityHtml");
        forumType = topic.optInt("f_type");

        addressFlag = "" + topic.optInt("f_is_address");

        advertisement = data.optJSONObject("adment");

        // optString yields an empty string when the key is absent, so a missing author never
        // matches the stored uid.
        String f_user_id = topic.optString("f_user_id");
        Button btnGoPosting = (Button) thisActivity.findViewById(R.id.button_go_posting);
        UserDataStore dataStore = new UserDataStore(thisActivity);
        // When the viewer wrote the topic, the posting handler adds the topic's f_id. The other
        // branch builds the same intent without it.
        if (f_user_id.equals(dataStore.getString("uid"))) {
            btnGoPosting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("f_id", topic.optString("f_id"));
                    intent.putExtra("title", "");
                    intent.putExtra("cid", forumId);
                    intent.putExtra("eid", eventId);
                    intent.putExtra("cateStr", categoryName);

                    if (AppUtils.isLoggedIn(thisActivity)) {
                        intent.setClass(thisActivity, BBSPostingActivity.class);
                    } else {
                        intent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
                        intent.setClass(thisActivity, UserLoginActivity.class);
                    }

                    thisActivity.startActivity(intent);
                }
            });
        } else {
            btnGoPosting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("title", "");
                    intent.putExtra("cid", forumId);
                    intent.putExtra("eid", eventId);
                    intent.putExtra("cateStr", categoryName);

                    if (AppUtils.isLoggedIn(thisActivity)) {
                        intent.setClass(thisActivity, BBSPostingActivity.class);
                    } else {
                        intent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
                        intent.setClass(thisActivity, UserLoginActivity.class);
                    }

                    thisActivity.startActivity(intent);
                }
            });
        }
        // A missing "review" array still leaves the fields and the posting handler updated, but
        // renders nothing and shows the invalid-data toast.
        if (topic != null && review != null) {
            renderPage(topic, review);
        } else {
            AppUtils.showToast(thisActivity, "无效的帖子数据");
        }
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        return AppUtils.overrideUrlLoading(thisActivity, null, url, activityId, null);
    }

    @Override
    public int getLayout() {
        return R.layout.bbs_web_info;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        BackButtonBinder backButtonBinder = new BackButtonBinder(this);

        backButtonBinder.bindGoBack();

        return backButtonBinder;
    }

    @Override
    public TopWidget getTopWidget() {
        return null;
    }

    /**
     * Configures pull-down refresh and pull-up loading. The footer spinner stops after a fixed
     * 2000 ms, whether or not the new page has arrived.
     */
    @Override
    public XRefreshView getRefreshView() {
        XRefreshView refreshView = (XRefreshView) thisActivity.findViewById(R.id.main_pull_refresh_view);
        // Enables pull-up; onLoadMore goes to the inherited onLoadMore.
        refreshView.setPullLoadEnable(true);
        refreshView.setPinnedTime(1000);

        CustomerFooter customerFooter = new CustomerFooter(this);
        refreshView.setCustomFooterView(customerFooter);

        refreshView.setXRefreshViewListener(new com.andview.refreshview.XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh(boolean b) {
                BBSWebInfoActivity.this.onRefresh();
            }

            @Override
            public void onLoadMore(boolean b) {
                BBSWebInfoActivity.this.onLoadMore();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.stopLoadMore();
                    }
                }, 2000);
            }
        });
        // Restores the shared static timestamp so the header shows the last refresh time across
        // instances.
        refreshView.restoreLastRefreshTime(refreshTimeMillis);

        return refreshView;
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    /**
     * Reply opens the posting screen with the topic id and title, or the login screen when the
     * user is logged out. The login screen gets the posting screen's class name.
     */
    private void setupReplyButton() {
        IconTextView replyButton = (IconTextView) thisActivity.findViewById(R.id.it_detail_reply);
        replyButton.setImageResource(R.drawable.bbs_idetail_reply);
        replyButton.setText("回帖");
        replyButton.setImageMargins(0, 10, 0, 0);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("aid", activityId);
                intent.putExtra("title", topicTitle);

                if (AppUtils.isLoggedIn(thisActivity)) {
                    intent.setClass(thisActivity, BBSPostingActivity.class);
                } else {
                    intent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
                    intent.setClass(thisActivity, UserLoginActivity.class);
                }

                thisActivity.startActivity(intent);
            }
        });
    }

    /**
     * 装载并显示帖子详情
     */
    public void renderPage(JSONObject topic, JSONArray review) {
        // Chooses how a fetched page becomes HTML. Page 0 always builds a fresh document: header,
        // topic block, then replies. A jump to another page builds a fresh document of replies
        // only. Otherwise replies are appended through insertCell. A JSONException is only
        // printed, so rendering stops and the document is never finished or loaded.
        if (pageIndex == 0) {
            try {
                loadHeaderHtml();
                buildTopicHtml(topic);
                appendReplies(review);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (reloadFlag) {
                    loadHeaderHtml();
                }
                appendReplies(review);
                // Reset so the following load-more pages go back to appending cells.
                reloadFlag = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取HTML头
     */
    public void loadHeaderHtml() {
        pageHtml = readAssetFile("bbsHtml/head.html");
    }

    /**
     * 生成帖子信息
     */
    public void buildTopicHtml(JSONObject topic) throws JSONException {
        // Overwrites the ids taken from the intent, so later posting intents use the topic's own
        // forum and event.
        forumId = topic.optString("f_forum_id");
        eventId = topic.optString("f_eid");
        String read = readAssetFile("bbsHtml/read.html");

        String title = topic.getString("f_title");
        topicTitle = topic.getString("f_title");

        if (passedTitle != null) {
            title = passedTitle;
            topicTitle = passedTitle;
        }

        // Only the displayed title is shortened: a 35-character title becomes its first 28
        // characters plus "……", 30 in all. topicTitle keeps the full text.
        if (title.length() > 30) {
            title = title.substring(0, 28) + "……";
        }

        read = read.replace("{title}", title);
        read = read.replace("{uid}", "" + topic.getInt("f_user_id"));
        read = read.replace("{reply}", "" + topic.getInt("f_reviews"));
        read = read.replace("{read}", "" + topic.getInt("f_views"));

        String imgStr = "<img src='file:///android_asset/bbsHtml/bbs_tz_ico_top.png' width='20' height='20'>";
        if (isTop) {
            read = read.replace("{isTop}", imgStr);
        } else {
            read = read.replace("{isTop}", "");
        }

        String jhStr = "<img src='file:///android_asset/bbsHtml/bbs_tz_ico_jh.png' width='20' height='20'>";
        if (isJp) {
            read = read.replace("{isJH}", jhStr);
        } else {
            read = read.replace("{isJH}", "");
        }


        //如果是活动，加入活动内容
        if (viewActivityType == 1) {
            // The read3.html template replaces the read.html result entirely, so the title, counts
            // and icons filled in above are not carried into it.
            String input = readAssetFile("bbsHtml/read3.html");
            read = input.replace("{hd_content}", activityHtml);
            signupButton.setVisibility(View.VISIBLE);
        }
        // Signup also appears for forum type 3, independently of the activity check above.
        if (forumType == 3) {
            signupButton.setVisibility(View.VISIBLE);
        }

        String advertisementImageUrl = null;
        String advertisementHref = null;
        // The catch covers a null advertisement as well as missing keys; in both cases
        // advertisementImageUrl ends up null and no ad is added.
        try {
            advertisementImageUrl = advertisement.getString("f_picurl");
            advertisementHref = advertisement.getString("f_url");
        } catch (Exception e) {
            advertisementImageUrl = null;
        }
        if (advertisementImageUrl != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float widthPx = dm.widthPixels;
            float density = dm.density;
            // Sizes the ad to the screen width in dp, e.g. 1080px at density 3.0 gives
            // width='360.0px'.
            float widthDp = widthPx / density;

            String advertisementHtml = "<div style='float:left;border-bottom-width: 1px;border-bottom-style: solid;border-bottom-color: #ede7e9;'>" +
                    "<a href=" + advertisementHref + ">" +
                    "<img width='" + widthDp + "px' src=" + advertisementImageUrl + " style='max-width=320px;'>" +
                    "</a>" +
                    "</div>";
            read = read + advertisementHtml;
        }

        pageHtml = pageHtml + read;
    }

    /**
     * 生成回帖信息
     */
    public void appendReplies(JSONArray review) throws JSONException {
        for (int i = 0; i < review.length(); i++) {
            JSONObject jObj = review.getJSONObject(i);
            // The first entry of page 0 is the opening post; it fills the placeholders left in the
            // header and topic templates instead of adding a new block.
            if (pageIndex == 0 && i == 0) {
                pageHtml = pageHtml.replace("{faceImg}", jObj.getString("f_avatar"));
                if (passedUserName != null) {
                    pageHtml = pageHtml.replace("{username}", passedUserName);
                } else {
                    pageHtml = pageHtml.replace("{username}", jObj.getString("f_uname"));
                }
                pageHtml = pageHtml.replace("{sendTime}", AppUtils.formatTime(jObj.getString("timefield")));

                pageHtml = pageHtml.replace("{content}", jObj.getString("f_content"));

                // Read from the server's name even when passedUserName was displayed, so author
                // matching uses the real name.
                landlordName = jObj.getString("f_uname");

                JSONArray fPointArray = jObj.optJSONArray("f_point");

                // Score records are rendered from jf.html items wrapped in jfdiv.html, with {jnum}
                // set to their count. An absent or empty array blanks the {jfdiv} placeholder.
                if (fPointArray != null && fPointArray.length() != 0) {
                    String jfdivStr = readAssetFile("bbsHtml/jfdiv.html");

                    String jfxx = "";
                    for (int j = 0; j < fPointArray.length(); j++) {
                        String jfStr = readAssetFile("bbsHtml/jf.html");

                        JSONObject itemOBJ = fPointArray.optJSONObject(j);
                        // Each record fills both {sendtime1} and {sendtime2} with the same
                        // formatted time, and {context1} and {context2} with the same text.
                        jfxx += jfStr.replace("{juser}", itemOBJ.getString("f_username"))
                                .replace("{jfnum}", itemOBJ.getString("f_point"))
                                .replace("{hhnum}", itemOBJ.getString("f_prestige"))
                                .replace("{sendtime1}", AppUtils.formatTime(itemOBJ.getString("f_timefield")))
                                .replace("{sendtime2}", AppUtils.formatTime(itemOBJ.getString("f_timefield")))
                                .replace("{context1}", itemOBJ.getString("f_record"))
                                .replace("{context2}", itemOBJ.getString("f_record"));
                    }
                    jfdivStr = jfdivStr.replace("{jflist}", jfxx);
                    jfdivStr = jfdivStr.replace("{jnum}", "" + fPointArray.length());

                    pageHtml = pageHtml.replace("{jfdiv}", "" + jfdivStr);
                } else {
                    pageHtml = pageHtml.replace("{jfdiv}", "");
                }
            } else if ((pageIndex == 0 && i == 1) || reloadFlag) {
                String hf = readAssetFile("bbsHtml/hf.html");

                // Marks the block as the author's when the reply's name equals landlordName; a
                // null landlordName throws here.
                if (landlordName.equals(jObj.getString("f_uname"))) {
                    hf = hf.replace("{isLZ}", "visible");
                } else {
                    hf = hf.replace("{isLZ}", "none");
                }
                hf = hf.replace("{uid}", jObj.getString("f_user_id"));
                hf = hf.replace("{faceImg}", jObj.getString("f_avatar"));
                hf = hf.replace("{username}", jObj.getString("f_uname"));
                hf = hf.replace("{sendTime}", AppUtils.formatTime(jObj.getString("timefield")));
                hf = hf.replace("{content}", jObj.getString("f_content"));
                hf = hf.replace("{yhf}", "" + jObj.getInt("f_id"));
                hf = hf.replace("{level}", jObj.getString("f_level"));
                // Floor number assumes ten entries per page: page index 2, entry 3 gives floor 24;
                // page 0, entry 1 gives floor 2.
                hf = hf.replace("{lou}", "" + (pageIndex * 10 + i + 1));

                pageHtml += hf;

                JSONArray f_replay = jObj.optJSONArray("f_replay");
                String hf_nei = "";
                if (f_replay != null) {
                    for (int j = 0; j < f_replay.length(); j++) {
                        String hf_neiTemp = readAssetFile("bbsHtml/hf_nei.html");

                        JSONObject itemOBJ = f_replay.optJSONObject(j);
                        // Each nested reply template is appended and then filled. Earlier items no
                        // longer contain the placeholders, so only the newest copy changes.
                        hf_nei = (hf_nei + hf_neiTemp).replace("{username}", itemOBJ.getString("name"))
                                .replace("{content}", itemOBJ.getString("replay"))
                                .replace("{sendTime}", AppUtils.formatTime(itemOBJ.getString("time")));
                    }
                }

                if (hf_nei.length() == 0) {
                    // replace acts on the whole pageHtml. Blocks appended earlier have already
                    // lost their placeholders, so only the block just added is affected.
                    pageHtml = pageHtml.replace("{isShowNei}", "none");
                } else {
                    pageHtml = pageHtml.replace("{isShowNei}", "visible");
                }
                pageHtml = pageHtml.replace("{hf-nei}", hf_nei);

                JSONArray fPointArray = jObj.optJSONArray("f_point");
                if (fPointArray != null && fPointArray.length() != 0) {
                    String jfdivStr = readAssetFile("bbsHtml/jfdiv.html");

                    String jfxx = "";
                    for (int j = 0; j < fPointArray.length(); j++) {
                        String jfStr = readAssetFile("bbsHtml/jf.html");

                        JSONObject itemOBJ = fPointArray.optJSONObject(j);
                        jfxx += jfStr.replace("{juser}", itemOBJ.getString("f_username"))
                                .replace("{jfnum}", itemOBJ.getString("f_point"))
                                .replace("{hhnum}", itemOBJ.getString("f_prestige"))
                                .replace("{sendtime1}", AppUtils.formatTime(itemOBJ.getString("f_timefield")))
                                .replace("{sendtime2}", AppUtils.formatTime(itemOBJ.getString("f_timefield")))
                                .replace("{context1}", itemOBJ.getString("f_record"))
                                .replace("{context2}", itemOBJ.getString("f_record"));
                    }
                    jfdivStr = jfdivStr.replace("{jflist}", jfxx);
                    jfdivStr = jfdivStr.replace("{jnum}", fPointArray.length() + "");

                    pageHtml = pageHtml.replace("{jfdiv}", "" + jfdivStr);
                } else {
                    pageHtml = pageHtml.replace("{jfdiv}", "");
                }
            } else {
                // Further entries of page 0 take the same path as entry 1, adding each block to
                // the document being built.
                if (pageIndex == 0) {
                    String hf = readAssetFile("bbsHtml/hf.html");

                    if (landlordName.equals(jObj.getString("f_uname"))) {
                        hf = hf.replace("{isLZ}", "visible");
                    } else {
                        hf = hf.replace("{isLZ}", "none");
                    }
                    hf = hf.replace("{uid}", jObj.getString("f_user_id"));
                    hf = hf.replace("{faceImg}", jObj.getString("f_avatar"));
                    hf = hf.replace("{username}", jObj.getString("f_uname"));
                    hf = hf.replace("{sendTime}", AppUtils.formatTime(jObj.getString("timefield")));
                    hf = hf.replace("{content}", jObj.getString("f_content"));
                    hf = hf.replace("{yhf}", "" + jObj.getInt("f_id"));
                    hf = hf.replace("{level}", jObj.getString("f_level"));
                    hf = hf.replace("{lou}", "" + (pageIndex * 10 + i + 1));

                    pageHtml += hf;

                    JSONArray f_replay = jObj.optJSONArray("f_replay");
                    String hf_nei = "";
                    if (f_replay != null) {
                        for (int j = 0; j < f_replay.length(); j++) {
                            String hf_neiTemp = readAssetFile("bbsHtml/hf_nei.html");

                            JSONObject itemOBJ = f_replay.optJSONObject(j);
                            hf_nei = (hf_nei + hf_neiTemp).replace("{username}", itemOBJ.getString("name"))
                                    .replace("{content}", itemOBJ.getString("replay"))
                                    .replace("{sendTime}", AppUtils.formatTime(itemOBJ.getString("time")));
                        }
                    }

                    if (hf_nei.length() == 0) {
                        pageHtml = pageHtml.replace("{isShowNei}", "none");
                    } else {
                        pageHtml = pageHtml.replace("{isShowNei}", "visible");
                    }
                    pageHtml = pageHtml.replace("{hf-nei}", hf_nei);

                    JSONArray fPointArray = jObj.optJSONArray("f_point");
                    if (fPointArray != null && fPointArray.length() != 0) {
                        String jfdivStr = readAssetFile("bbsHtml/jfdiv.html");

                        String jfxx = "";
                        for (int j = 0; j < fPointArray.length(); j++) {
                            String jfStr = readAssetFile("bbsHtml/jf.html");

                            JSONObject itemOBJ = fPointArray.optJSONObject(j);
                            jfxx += jfStr.replace("{juser}", itemOBJ.getString("f_username"))
                                    .replace("{jfnum}", itemOBJ.getString("f_point"))
                                    .replace("{hhnum}", itemOBJ.getString("f_prestige"))
                                    .replace("{sendtime1}", AppUtils.formatTime(itemOBJ.getString("f_timefield")))
                                    .replace("{sendtime2}", AppUtils.formatTime(itemOBJ.getString("f_timefield")))
                                    .replace("{context1}", itemOBJ.getString("f_record"))
                                    .replace("{context2}", itemOBJ.getString("f_record"));
                        }
                        jfdivStr = jfdivStr.replace("{jflist}", jfxx);
                        jfdivStr = jfdivStr.replace("{jnum}", fPointArray.length() + "");

                        pageHtml = pageHtml.replace("{jfdiv}", "" + jfdivStr);
                    } else {
                        pageHtml = pageHtml.replace("{jfdiv}", "");
                    }
                } else {
                    // A plain later page: the block is filled in its own string so that only it is
                    // escaped and sent to the page through appendCell.
                    String cellHtml = readAssetFile("bbsHtml/hf.html");

                    if (landlordName.equals(jObj.getString("f_uname"))) {
                        cellHtml = cellHtml.replace("{isLZ}", "visible");
                    } else {
                        cellHtml = cellHtml.replace("{isLZ}", "none");
                    }
                    cellHtml = cellHtml.replace("{uid}", jObj.getString("f_user_id"));
                    cellHtml = cellHtml.replace("{faceImg}", jObj.getString("f_avatar"));
                    cellHtml = cellHtml.replace("{username}", jObj.getString("f_uname"));
                    cellHtml = cellHtml.replace("{sendTime}", AppUtils.formatTime(jObj.getString("timefield")));
                    cellHtml = cellHtml.replace("{content}", jObj.getString("f_content"));
                    cellHtml = cellHtml.replace("{yhf}", "" + jObj.getInt("f_id"));
                    cellHtml = cellHtml.replace("{level}", jObj.getString("f_level"));
                    cellHtml = cellHtml.replace("{lou}", "" + (pageIndex * 10 + i + 1));

                    JSONArray f_replay = jObj.optJSONArray("f_replay");
                    String hf_nei = "";
                    if (f_replay != null) {
                        for (int j = 0; j < f_replay.length(); j++) {
                            String hf_neiTemp = readAssetFile("bbsHtml/hf_nei.html");

                            JSONObject itemOBJ = f_replay.optJSONObject(j);
                            hf_nei = (hf_nei + hf_neiTemp).replace("{username}", itemOBJ.getString("name"))
                                    .replace("{content}", itemOBJ.getString("replay"))
                                    .replace("{sendTime}", AppUtils.formatTime(itemOBJ.getString("time")));
                        }
                    }

                    if (hf_nei.length() == 0) {
                        cellHtml = cellHtml.replace("{isShowNei}", "none");
                    } else {
                        cellHtml = cellHtml.replace("{isShowNei}", "visible");
                    }
                    cellHtml = cellHtml.replace("{hf-nei}", hf_nei);

					JSONArray fPointArray = jObj.optJSONArray("f_point");
					if (fPointArray != null && fPointArray.length() != 0) {
						String jfdivStr = readAssetFile("bbsHtml/jfdiv.html");

                        String jfxx = "";
                        for (int j = 0; j < fPointArray.length(); j++) {
                            String jfStr = readAssetFile("bbsHtml/jf.html");

                            JSONObject itemOBJ = fPointArray.optJSONObject(j);
                            jfxx += jfStr.replace("{juser}", itemOBJ.getString("f_username"))
                                    .replace("{jfnum}", itemOBJ.getString("f_point"))
                                    .replace("{hhnum}", itemOBJ.getString("f_prestige"))
                                    .replace("{sendtime1}", AppUtils.formatTime(itemOBJ.getString("f_timefield")))
                                    .replace("{sendtime2}", AppUtils.formatTime(itemOBJ.getString("f_timefield")))
                                    .replace("{context1}", itemOBJ.getString("f_record"))
                                    .replace("{context2}", itemOBJ.getString("f_record"));
                        }
                        jfdivStr = jfdivStr.replace("{jflist}", jfxx);
                        jfdivStr = jfdivStr.replace("{jnum}", fPointArray.length() + "");

                        cellHtml = cellHtml.replace("{jfdiv}", "" + jfdivStr);
                    } else {
                        cellHtml = cellHtml.replace("{jfdiv}", "");
                    }

                    appendCell(cellHtml);
                }
            }
        }

        // Only full-document builds need closing and loading; cell-appended pages are already live
        // in the view.
        if (pageIndex == 0 || reloadFlag) {
            finishHtml();
        }
    }

    /**
     * Escapes backslashes, single quotes and line breaks so the block stays one single-quoted
     * JavaScript string: it's becomes it\'s. It then calls insertCell in the loaded page and
     * scrolls down 8px.
     */
    public void appendCell(String html) {
        // Escape the HTML so it stays inside the single-quoted JavaScript string argument
        String escaped = html == null ? null : html.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        webView.loadUrl("javascript:insertCell('" + escaped + "')");
        int contentY = webView.getScrollY();
        webView.scrollTo(webView.getScrollX(), contentY + 8);
    }

    /**
     * 结束HTML编辑并显示
     */
    public void finishHtml() {
        pageHtml = pageHtml + "</body></html>";
        pageHtml = pageHtml.trim();
        pageHtml = pageHtml.replaceAll("\n", "");
        pageHtml = pageHtml.replaceAll("\r", "");

        if (AppUtils.getDeviceType(thisActivity) == 1) {
            pageHtml = pageHtml.replace("{css}", "style_pad.css");
        } else {
            pageHtml = pageHtml.replace("{css}", "style.css");
        }

        loadHtml(pageHtml);
    }

    /**
     * 载入HTML
     */
    public void loadHtml(String html) {
        int screenSize = (int) (getWindowManager().getDefaultDisplay().getWidth() / 640.0 * 100);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    }

    /**
     * 读取asset下的HTML文件
     */
    public String readAssetFile(String filePath) {
        AssetManager assets = getResources().getAssets();
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(assets.open(filePath));
            bufReader = new BufferedReader(inputReader);
            String line = "";
            String result = "";
            while ((line = bufReader.readLine()) != null) {
                result += line;
            }
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(bufReader);
        }

    }

    /**
     * Closes a stream and only prints any IOException, so cleanup in finally blocks cannot throw.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers "保存到手机" only when the long press hits an image or an image link. It stores the image
     * URL in imageUrl, which the menu listener passes to SaveImageTask.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            // 监听菜单项单击事件
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    default:
                        if (item.getTitle() == "保存到手机") {
                            SaveImageTask saveImage = new SaveImageTask();
                            saveImage.execute(new String[]{imageUrl});
                            return true;
                        }
                        return false;
                }
            }
        };

        // 通过HitTestResult获取图片的url
        if (v instanceof WebView) {
            WebView webview = (WebView) v;
            // The hit test describes the element under the long press; getExtra holds the image
            // source for image types.
            WebView.HitTestResult hTR = webview.getHitTestResult();
            if (hTR != null) {
                int type = hTR.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // 获取图片地址
                    imageUrl = hTR.getExtra();

                    menu.setHeaderTitle("提示");

                    // 添加菜单项
                    menu.add(0, v.getId(), 0, "保存到手机").setOnMenuItemClickListener(listener);
                }
            }
        }
    }

    /**
     * 设置WebView
     */
    public void setupWebView() {
        infoWebView.addJavascriptInterface(new JsImageListener(thisActivity), "imagelistner");

        infoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return AppUtils.overrideUrlLoading(thisActivity, null, url, activityId, null);
            }
        });
    }

    // js通信接口
    public class JsImageListener {
        private Context context;

        public JsImageListener(Context context) {
            this.context = context;
        }
    }

    /**
     * Downloads an image URL on a background thread and saves it under DCIM/demoapp. The result
     * text is shown as a toast on the main thread.
     */
    private class SaveImageTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return saveImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSaveResult((String) result);
        }

        /**
         * Names the file from the current time plus everything from the URL's last dot, e.g.
         * ".../a.jpg" gives ".jpg". A URL without a dot makes substring(-1) throw, and the failure
         * message is returned instead.
         */
        protected String saveImage(String... strings) {
            String imageUrl = strings[0];
            String result = "";
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            FileOutputStream outStream = null;
            try {
                String sdCardDir = Environment.getExternalStorageDirectory().toString();

                File dir = new File(sdCardDir + "/DCIM/demoapp");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                int index = imageUrl.lastIndexOf(".");
                String suffix = imageUrl.substring(index);

                File file = new File(sdCardDir + "/DCIM/demoapp/" + (new Date().getTime()) + suffix);

                conn = (HttpURLConnection) new URL(imageUrl).openConnection();
                conn.setRequestMethod("GET");
                // Waits at most 20 seconds to connect; no read timeout is set.
                conn.setConnectTimeout(20000);
                // On any non-200 status inputStream stays null; the read below then throws, and
                // the catch returns the failure message.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();
                }
                byte[] buffer = new byte[4096];
                int len = 0;
                outStream = new FileOutputStream(file);
                while ((len = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                outStream.close();

                result = "图片已保存至：SD卡的DCIM的demoapp目录中";
            } catch (Exception ex) {
                result = "保存失败！" + ex.getLocalizedMessage();
            } finally {
                closeQuietly(outStream);
                closeQuietly(inputStream);
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return result;
        }

        protected void showSaveResult(String result) {
            AppUtils.showToast(thisActivity, result);
        }
    }

    /**
     * Fetches share data for the topic behind a loading dialog and opens the share dialog. The
     * result travels in the shareInfo field, not through the task's return value.
     */
    private class ShareTask extends AsyncTask {
        private LoadingDialog progressDialog;

        JSONObject shareInfo;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchShareInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showShareResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        /**
         * Writes two values to the preference store, one of them the topic id, before posting
         * "GetShareInfo". Exceptions leave shareInfo null.
         */
        protected String fetchShareInfo(String... strings) {
            ApiClient httpClient = new ApiClient(thisActivity);

            UserDataStore dataStore = MusicApplication.getInstance().getPrefStore(thisActivity);
            dataStore.putString("T", "sharefrom");
            dataStore.putString(activityId, "shareid");

            try {
                shareInfo = httpClient.post("GetShareInfo&from=T&id=" + activityId);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Null shareInfo means the request failed. An error code other than 0 shows the server's
         * msg. A success without an "info" object shows nothing.
         */
        protected void showShareResult(String result) {
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);

            if (shareInfo == null) {
                AppUtils.showToast(thisActivity, "分享失败您的网络状态似乎不太好");
            } else {
                if (shareInfo.optInt("error") == 0) {
                    JSONObject info = shareInfo.optJSONObject("info");
                    if (info != null) {
                        AppUtils.showShareDialog(thisActivity, info.optString("title"), info.optString("content"), info.optString("url"), info.optString("picurl"));
                    }
                } else {
                    AppUtils.showToast(thisActivity, shareInfo.optString("msg"));
                }
            }
        }
    }

    /**
     * Posts a favorite for this topic. As in ShareTask, the reply is kept in a field and reported
     * in onPostExecute.
     */
    private class FavoriteTask extends AsyncTask {
        JSONObject favoriteResult;

        @Override
        protected Object doInBackground(Object[] params) {
            return submitFavorite((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFavoriteResult((String) result);
        }

        @Override
        protected void onPreExecute() {
        }

        protected String submitFavorite(String... strings) {
            UserDataStore dataStore = new UserDataStore(thisActivity);

            ApiClient httpClient = new ApiClient(thisActivity);


            try {
                // The request is sent unless the stored uid is "none". When it is not sent,
                // favoriteResult stays null and the network-error toast is shown.
                if (!dataStore.getString("uid").equals("none") || "".equals(dataStore.getString("uid"))) {
                    favoriteResult = httpClient.post("SetFavoriteBy&token=" + dataStore.getString("userId") + "&userid=" + dataStore.getString("uid") + "&from=T&aid=" + activityId);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Null means no reply; error 0 means the favorite was added; any other code shows the
         * server's msg.
         */
        protected void showFavoriteResult(String result) {
            if (favoriteResult != null) {
                if (favoriteResult.optInt("error") == 0) {
                    AppUtils.showToast(thisActivity, "添加收藏成功");
                } else {
                    AppUtils.showToast(thisActivity, favoriteResult.optString("msg"));
                }
            } else {
                AppUtils.showToast(thisActivity, "网络连接错误，请稍后重试");
            }
        }
    }
}
