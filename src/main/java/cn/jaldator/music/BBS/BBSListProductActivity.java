/*
 * Shows a paged forum topic list for one category, with pull-to-refresh and pull-up loading. The
 * list header holds an auto-scrolling image pager, a follow button and a horizontal row of tabs.
 * onLoader wires the views, reads the "cid" and "eid" extras, builds the header and starts
 * loadTopics. The first response that has content also supplies the header title, the four bottom
 * link URLs, the pager images and the child categories that become the tabs. Tab 0 loads through
 * loadTopics and every other tab through loadTopicsByType; both share currentPage, totalPages and
 * topicList, which TopicAdapter renders, and a failed request steps currentPage back.
 */
package cn.jaldator.music.BBS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.framework.library.widget.XListView.XListView.IXListViewListener;
import cn.jaldator.framework.library.widget.autoscrollviewpager.AutoScrollViewPager;
import cn.jaldator.framework.library.widget.autoscrollviewpager.CirclePage;
import cn.jaldator.music.shop.ImagePagerAdapter;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IXListViewListener so that the list's pull-down and pull-up gestures call onRefresh
 * and onLoadMore below.
 */
public class BBSListProductActivity extends BasicActivity implements IXListViewListener {
    private XListView listView;

    private TopicAdapter adapter;
    /**
     * Rows read directly by TopicAdapter. On page 0 it is replaced by the pinned topics followed
     * by the normal topics. On later pages the new page is appended to it.
     */
    private JSONArray topicList;

    private TextView websiteButton, freeButton, catWebButton, moreButton;
    private Activity activity;

    private ImageView topEditView;

    /**
     * Read from the "cid" extra and sent as the "id" part by loadTopics; also forwarded as "cid"
     * to the posting and detail screens.
     */
    private String categoryId;
    private String refreshTimeText;
    /**
     * Read from the "eid" extra. The first load parses it with Integer.parseInt into tabIds[0], so
     * it must be a numeric string by then.
     */
    private String entryId;
    /**
     * Time of the last accepted refresh. onRefresh ignores pulls made less than 5000 ms after it.
     */
    private long lastRefreshTime;
    /**
     * The "total" value from the latest response. It starts at 1, and onLoadMore asks for another
     * page only while currentPage + 1 is below it; with a total of 3, pages 0, 1 and 2 can be
     * loaded.
     */
    private int totalPages = 1;
    private JSONArray flashList;
    private JSONObject bottomUrls;
    private TextView productNameView;
    /**
     * Set in onLoader. FollowUserTask shows its failure toast through it.
     */
    public static BBSListProductActivity instance;
    /**
     * Becomes 1 when the response's "firend" value is 1 or when a follow succeeds. The follow
     * button starts FollowUserTask only while this is 0.
     */
    private int isFollowed;
    private Button addFocusButton;
    private List<String> tabTitles;
    private List<Integer> tabIdList;
    /**
     * Parallel to tabNames and indexed by tab id. Index 0 holds entryId and index i + 1 holds the
     * "f_id" of the i-th child category.
     */
    private int[] tabIds;

    /**
     * Stays true until a response with content has built the header. While true, loadTopics shows
     * a loading dialog and the tab listener loads nothing, so buildTabs' click on tab 0 does not
     * start a second request.
     */
    private boolean firstLoad = true;

    /**
     * Filled from "childs" of the first response and forwarded as "cateStr" when tab 0 is
     * selected.
     */
    private JSONObject categoryMap;//“篇”页签映射集合
    private AutoScrollViewPager autoScrollPager;
    private ImagePagerAdapter pagerAdapter;
    private CirclePage pageIndicator;

    /**
     * The "userid" from the response's "info" object, sent as "frienduid" when following.
     */
    private int authorUserId;

    private TimerTask timerTask = null;
    /**
     * True until initFlashPager runs. After that, new image lists go through updateFlashPager
     * instead of building a new adapter.
     */
    private boolean usePagerAdapter = true;

    /**
     * Made GONE once a page with content arrives, and INVISIBLE when the server reports error 1.
     */
    private LinearLayout waitingLayout;

    /**
     * Caches one row's views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView avatarView;
        TextView contentView;
        TextView userNameView;
        TextView postTimeView;
        TextView newsNumView;
    }

    /**
     * Each instance keeps its own page counter. It is zero-based and is reset on start,
     * on tab change and on refresh.
     */
    private int currentPage = 0;


    private HorizontalScrollView tabScrollView;
    private RadioGroup tabGroup;
    /**
     * Id of the checked tab. buildTabs gives each tab its own index as id, so this value indexes
     * tabIds directly.
     */
    private int selectedTab;
    private LayoutInflater inflater;
    /**
     * Built by the first response. Index 0 is a fixed label and the rest are the child category
     * descriptions.
     */
    public static String[] tabNames;
    /**
     * A third of the screen width, so exactly three tabs fill the visible strip.
     */
    private int tabWidth;

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(this);
        topWidget.setTitle("德国安和专区");
        return topWidget;
    }

    @Override
    public int getLayout() {
        return R.layout.bbs_list_productor;
    }

    /**
     * The order matters. findViews must run before initHeaderView, because the header is added to
     * listView. initHeaderView must run before bindListeners, because addFocusButton and tabGroup
     * come from the header. setupListView runs last because it starts the first request.
     */
    @Override
    public void onLoader() {
        instance=this;
        findViews();
        initParams();
        initHeaderView();
        bindListeners();

        setupListView();
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }


    /**
     * Besides reading the extras, sizes the tabs. A 1080-pixel-wide screen gives a tabWidth of
     * 360.
     */
    private void initParams() {
        activity = this;
        currentPage = 0;

        categoryId = activity.getIntent().getStringExtra("cid");

        entryId = activity.getIntent().getStringExtra("eid");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        tabWidth = metrics.widthPixels / 3;
    }

    /**
     * Rebuilds the tab row from tabNames. Each RadioButton's id equals its index, which the check
     * listener relies on when it indexes tabIds.
     */
    private void buildTabs() {
        if (tabGroup.getChildCount() > 0) {
            tabGroup.removeAllViews();
        }
        for (int i = 0; i < tabNames.length; i++) {
            RadioButton tabItem = (RadioButton) inflater.inflate(
                    R.layout.bbs_nav_radiogroup_item, null);
            tabItem.setId(i);
            tabItem.setText(tabNames[i]);
            tabItem.setLayoutParams(new LayoutParams(tabWidth,
                    LayoutParams.MATCH_PARENT));
            tabGroup.addView(tabItem);
        }

        // Checking the first tab fires the check listener. On the first build firstLoad is still
        // true, so this only sets selectedTab to 0 and scrolls, and loads nothing.
        if (tabGroup.getChildCount() > 0) {
            tabGroup.getChildAt(0).performClick();
        }
    }

    private void findViews() {

        topEditView = (ImageView) findViewById(R.id.top_edit);
        listView = (XListView) findViewById(R.id.lv_products_news);


        websiteButton = (TextView) findViewById(R.id.rb_website);
        freeButton = (TextView) findViewById(R.id.rb_usefree);
        catWebButton = (TextView) findViewById(R.id.rb_catweb);
        moreButton = (TextView) findViewById(R.id.rb_more);

        waitingLayout = (LinearLayout) findViewById(R.id.waiting_layout);

        inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Enables both list gestures, stamps the initial refresh time used by the 5000 ms throttle,
     * and starts the first load.
     */
    private void setupListView() {
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        lastRefreshTime = System.currentTimeMillis();
        refreshTimeText = AppUtils.formatTime(lastRefreshTime);
        listView.setRefreshTime(refreshTimeText);
        loadTopics();
    }

    /**
     * Loads one page of the main category for tab 0. The request runs on a background thread, and
     * onPostExecute updates the list on the UI thread. result stays null when the request throws
     * or is skipped.
     */
    private void loadTopics() {
        new AsyncTask<Void, JSONObject, Void>() {
            private LoadingDialog loadingDialog;

            private JSONObject result;
            private JSONArray topics;
            private JSONArray topTopics;

            @Override
            protected void onPreExecute() {
                if (firstLoad) {
                    loadingDialog = AppUtils.showLoadingDialog(activity);
                }
            }


            @Override
            protected Void doInBackground(Void... params) {
                // Page 0 is always requested. Later pages are requested
                // only while currentPage is below the last reported total.
                if (currentPage == 0 || currentPage + 1 <= totalPages) {
                    ApiClient client = new ApiClient(activity);
                    UserDataStore store = new UserDataStore(activity);
                    try {
                        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                        entity.addPart("id", new StringBody(categoryId + ""));
                        entity.addPart("page", new StringBody(currentPage + ""));
                        if (AppUtils.isLoggedIn(activity)) {
                            entity.addPart("userid", new StringBody(store.getString("uid")));
                        }

                        // The posted user id falls back to "0" when nobody is logged in or the
                        // stored uid is null or empty.
                        String userId = "0";
                        if (AppUtils.isLoggedIn(activity)) {
                            userId = store.getString("uid");
                        }

                        if (userId == null || userId.length() < 1) {
                            userId = "0";
                        }

                        entity.addPart("userid", new StringBody(userId));

                        // Any ClientProtocolException, JSONException or IOException is only
                        // printed, which leaves result null.
                        result = client.post("MusicGetShowDisplaySP", entity);

                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                // A failed or skipped request stops both list indicators, closes the dialog and
                // undoes the page increment made by onLoadMore, so the next pull asks for the same
                // page again. For example, currentPage goes from 2 back to 1.
                if (result == null) {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    AppUtils.dismissLoadingDialog(activity, loadingDialog);
                    if (currentPage > 0) currentPage--;
                }
                if (result != null) {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    try {
                        // Read from the "info" object. A missing "info" throws JSONException,
                        // which skips only the follow state; the rest of the response is still
                        // handled.
                        isFollowed = result.getJSONObject("info").optInt("firend");
                        authorUserId = result.getJSONObject("info").optInt("userid");

                        if (isFollowed == 1) {
                            addFocusButton.setBackgroundResource(R.drawable.bbs_product_hasfocus);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    topTopics = result.optJSONArray("topTopic");
                    topics = result.optJSONArray("topicList");

                    // Updated before the branches below, so onLoadMore checks against the newest
                    // total even when nothing is shown.
                    totalPages = result.optInt("total");

                    AppUtils.dismissLoadingDialog(activity, loadingDialog);
                    // A total of zero ends handling here: the list and the waiting layout are
                    // left as they are.
                    if (totalPages == 0) {
                    } else if (result.optInt("error") == 1) {
                        // Error 1 shows the server message and hides the waiting layout, but
                        // leaves the list unchanged.
                        AppUtils.showToast(activity, result.optString("msg"));
                        waitingLayout.setVisibility(View.INVISIBLE);
                    } else if ((topTopics == null || topTopics.length() == 0) && topics.length() == 0) {
                        AppUtils.showToast(activity, "您没有更多信息了!");
                    } else {

                        // Any other nonzero error still shows its message, and the page is
                        // rendered anyway.
                        if (result.optInt("error") != 0) {
                            AppUtils.showToast(activity, result.optString("msg"));
                        }

                        waitingLayout.setVisibility(View.GONE);

                        // Runs once: fills the header, the bottom links, the image pager and the
                        // tabs from this response.
                        if (firstLoad) {
                            try {
                                productNameView.setText(result.getJSONObject("info").optString("title"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            bottomUrls = result.optJSONObject("bottom_urls");
                            categoryMap = result.optJSONObject("childs");
                            flashList = result.optJSONArray("flash");

                            //-------bbs Tabs
                            tabTitles = new ArrayList<String>();
                            tabIdList = new ArrayList<Integer>();
                            // The tabs follow the order in which categoryMap.keys() returns the
                            // keys.
                            for (Iterator iterator = categoryMap.keys(); iterator.hasNext(); ) {
                                String key = (String) iterator.next();
                                JSONObject value = categoryMap.optJSONObject(key);
                                tabTitles.add(value.optString("f_description"));
                                tabIdList.add(value.optInt("f_id"));
                            }

                            // One extra slot for the fixed first tab. Three child categories give
                            // four tabs, with tabIds[0] taken from entryId.
                            tabNames = new String[tabTitles.size() + 1];

                            tabIds = new int[tabTitles.size() + 1];

                            tabNames[0] = "安和专区";
                            tabIds[0] = Integer.parseInt(entryId);
                            for (int i = 0; i < tabTitles.size(); i++) {
                                tabNames[i + 1] = tabTitles.get(i);
                                tabIds[i + 1] = tabIdList.get(i);
                            }

                            //智能切换Flash Pager
                            if (flashList.length() > 0) {
                                if (usePagerAdapter) {
                                    initFlashPager();
                                } else {
                                    updateFlashPager(flashList);
                                }
                            }

                            // Runs after tabNames and tabIds are filled and before firstLoad turns
                            // false, so the click on tab 0 inside buildTabs triggers no reload.
                            buildTabs();

                            firstLoad = false;
                        }

                        // Page 0 replaces the rows with the pinned topics merged ahead of the
                        // normal ones, and sets a fresh adapter.
                        if (currentPage == 0) {
                            topicList = new JSONArray();
                            if (topTopics != null && topTopics.length() > 0) {
                                topicList = AppUtils.mergeJsonArrays(topTopics, topics);
                            } else {
                                topicList = topics;
                            }

                            adapter = new TopicAdapter();
                            listView.setAdapter(adapter);
                        }
                        // Later pages append to the existing rows. Twenty rows plus a page of
                        // twenty give forty, and notifyDataSetChanged redraws them.
                        if (currentPage > 0) {

                            JSONArray tempTopics = topicList;
                            topicList = new JSONArray();
                            topicList = AppUtils.mergeJsonArrays(tempTopics, topics);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Loads one page of a child-category tab: eid is the tab's id from tabIds, and page is passed
     * in rather than read. Unlike loadTopics, it shows no loading dialog, always sends the
     * request, and takes the user id from the stored "userinfo" object's "f_user_id".
     */
    private void loadTopicsByType(final int eid, final int page) {
        new AsyncTask<Void, JSONObject, Void>() {
            private JSONObject result;
            private JSONArray topics;
            private JSONArray topTopics;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }


            @Override
            protected Void doInBackground(Void... params) {

                ApiClient client = new ApiClient(activity);
                UserDataStore store = new UserDataStore(activity);
                try {
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    entity.addPart("eid", new StringBody(eid + ""));
                    entity.addPart("page", new StringBody(page + ""));
                    String userId = "0";
                    if (AppUtils.isLoggedIn(activity)) {
                        userId = store.getJsonObject("userinfo").optString("f_user_id");
                    }

                    if (userId == null || userId.length() < 1) {
                        userId = "0";
                    }

                    entity.addPart("userid", new StringBody(userId));

                    result = client.post("MusicGetShowTypeSP", entity);
                    // Set on the background thread before onPostExecute runs, so onLoadMore
                    // compares against this tab's total.
                    totalPages = result.optInt("total");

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
            protected void onPostExecute(Void aVoid) {
                // Both indicators stop first, so the list never stays in a loading state, even on
                // failure.
                listView.stopRefresh();
                listView.stopLoadMore();
                if (result == null) {
                    // A failed request steps back the increment made by onLoadMore.
                    if (currentPage > 0) currentPage--;
                    return;
                }
                topics = result.optJSONArray("topicList");
                // On page 0 the rows are rebuilt, but a new adapter is set only when the merged
                // list has rows.
                if (page == 0) {
                    topTopics = result.optJSONArray("topTopic");

                    topicList = new JSONArray();
                    if (topTopics != null && topTopics.length() > 0) {
                        topicList = AppUtils.mergeJsonArrays(topTopics, topics);
                    } else {
                        topicList = topics;
                    }

                    if (topicList != null && topicList.length() > 0) {
                        adapter = new TopicAdapter();
                        listView.setAdapter(adapter);
                    }
                } else if (page > 0) {
                    JSONArray tempTopics = topicList;
                    topicList = new JSONArray();
                    topicList = AppUtils.mergeJsonArrays(tempTopics, topics);
                    adapter.notifyDataSetChanged();
                    if (topicList != null && topicList.length() < 1) {

                    }
                }
            }
        }.execute();
    }

    /**
     * 初始化listvie头布局
     */
    private void initHeaderView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerFlashView = inflater.inflate(R.layout.bbs_produce_flash_view, null);
        productNameView = (TextView) headerFlashView.findViewById(R.id.tv_product_name);
        addFocusButton = (Button) headerFlashView.findViewById(R.id.ib_product_addfocus);
        autoScrollPager = (AutoScrollViewPager) headerFlashView.findViewById(R.id.product_viewpager);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, width * 3 / 8);
        autoScrollPager.setLayoutParams(pagerParams);

        tabGroup = (RadioGroup) headerFlashView.findViewById(R.id.rg_nav_content);

        tabScrollView = (HorizontalScrollView) headerFlashView.findViewById(
                R.id.hs_bbs_product);

        autoScrollPager = (AutoScrollViewPager) headerFlashView.findViewById(R.id.product_viewpager);
        pageIndicator = (CirclePage) headerFlashView.findViewById(R.id.product_indicator);

        // Added while no adapter is set yet; loadTopics sets the adapter later. Header rows come
        // before the topic rows in the list positions.
        listView.addHeaderView(headerFlashView, null, true);
    }

    /**
     * Builds the pager from flashList, sets the dot count to the number of images, and cycles the
     * pages every 5000 ms. It also clears usePagerAdapter, so a later image list goes through
     * updateFlashPager.
     */
    private void initFlashPager() {
        usePagerAdapter = false;
        pagerAdapter = new ImagePagerAdapter(activity, true, flashList);
        autoScrollPager.setAdapter(pagerAdapter);

        pageIndicator.setCount(flashList.length());

        autoScrollPager.setCycle(true);
        autoScrollPager.setInterval(5000L);
        autoScrollPager.startAutoScroll();

        autoScrollPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    /**
     * Swaps the image list into the existing adapter instead of building a new one.
     */
    private void updateFlashPager(JSONArray flashList) {

        //重新加载图片进行播放
        pagerAdapter.setData(flashList);

        pagerAdapter.notifyDataSetChanged();
    }


    /**
     * Keeps the dot indicator in step with the pager. The modulo maps any position onto an image
     * index; with 3 images, position 7 lights dot 1.
     */
    public class MyOnPageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            int newPosition = position % flashList.length();
            pageIndicator.setCurrentPage(newPosition);
        }

        @Override
        public void onPageScrolled(int state, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    /**
     * Appends a marker word for each flag above zero, then covers each marker, without its leading
     * space, with an icon ImageSpan. Example: title "Hi" with the classic and top flags gives "Hi
     * f_digest f_help". indexOf(" f_digest") is 2, so the span covers characters 3 to 11. Each
     * flag must be an integer string, because Integer.parseInt is applied to it.
     */
    private void setTitleWithIcons(String title, TextView titleView, String isClassic, String isTop, String isPic, String isNew) {
        StringBuilder titleBuilder = new StringBuilder(title);
        //Create images
        Drawable classicImage = getResources().getDrawable(R.drawable.bbs_list_ico_classic_doubledx);
        classicImage.setBounds(0, 0, classicImage.getIntrinsicWidth(), classicImage.getIntrinsicHeight());
        Drawable zdImage = getResources().getDrawable(R.drawable.bbs_list_ico_zd_doubledx);
        zdImage.setBounds(0, 0, zdImage.getIntrinsicWidth(), zdImage.getIntrinsicHeight());
        Drawable picImage = getResources().getDrawable(R.drawable.bbs_list_ico_pic_doubledx);
        picImage.setBounds(0, 0, picImage.getIntrinsicWidth(), picImage.getIntrinsicHeight());
        Drawable newIcon = getResources().getDrawable(R.drawable.bbs_list_ico_new_doubledx);
        newIcon.setBounds(0, 0, newIcon.getIntrinsicWidth(), newIcon.getIntrinsicHeight());

        // The markers are appended in the order attachment, digest, help, new. The spans find them
        // with indexOf, so the order in which the spans are set does not matter.
        if (Integer.parseInt(isPic) > 0) {
            titleBuilder.append(" f_attachment");
        }
        if (Integer.parseInt(isClassic) > 0) {
            titleBuilder.append(" f_digest");
        }
        if (Integer.parseInt(isTop) > 0) {
            titleBuilder.append(" f_help");
        }
        if (Integer.parseInt(isNew) > 0) {
            titleBuilder.append(" f_is_new");
        }

        SpannableString spannedTitle = new SpannableString(titleBuilder);
        if (Integer.parseInt(isClassic) > 0) {
            spannedTitle.setSpan(new ImageSpan(classicImage, DynamicDrawableSpan.ALIGN_BASELINE),
                    titleBuilder.indexOf(" f_digest") + 1,
                    titleBuilder.indexOf(" f_digest") + ("f_digest").length() + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (Integer.parseInt(isTop) > 0) {
            spannedTitle.setSpan(new ImageSpan(zdImage, DynamicDrawableSpan.ALIGN_BASELINE),
                    titleBuilder.indexOf(" f_help") + 1,
                    titleBuilder.indexOf(" f_help") + ("f_help").length() + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (Integer.parseInt(isPic) > 0) {
            spannedTitle.setSpan(new ImageSpan(picImage, DynamicDrawableSpan.ALIGN_BASELINE),
                    titleBuilder.indexOf(" f_attachment") + 1,
                    titleBuilder.indexOf(" f_attachment") + ("f_attachment").length() + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (Integer.parseInt(isNew) > 0) {
            spannedTitle.setSpan(new ImageSpan(newIcon, DynamicDrawableSpan.ALIGN_BASELINE),
                    titleBuilder.indexOf(" f_is_new") + 1,
                    titleBuilder.indexOf(" f_is_new") + ("f_is_new").length() + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        titleView.setText(spannedTitle);
    }

    /**
     * Wires the posting, follow, bottom-link, list-row and tab listeners. All of their views must
     * already exist.
     */
    private void bindListeners() {
        topEditView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("title", "");

                // The category map is forwarded only from tab 0 once it has loaded. Otherwise
                // "eid" is the selected tab's id, or entryId before the tabs exist.
                String cateStr = categoryMap == null ? "" : categoryMap.toString();
                if (selectedTab == 0 && cateStr != null && cateStr.length() > 0) {
                    intent.putExtra("cateStr", cateStr);
                    intent.putExtra("cid", categoryId + "");
                    intent.putExtra("eid", entryId + "");
                } else {
                    intent.putExtra("cid", categoryId);
                    intent.putExtra("eid", (tabIds == null ? entryId : tabIds[selectedTab] + ""));
                }

                if (AppUtils.isLoggedIn(activity)) {
                    intent.setClass(activity, BBSPostingActivity.class);
                } else {
                    intent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
                    intent.setClass(activity, UserLoginActivity.class);
                }
                activity.startActivity(intent);
            }
        });

        addFocusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows only when logged in and not already following; a logged-out user is sent
                // to the login screen instead.
                if (AppUtils.isLoggedIn(activity)) {
                    if (isFollowed == 0) {
                        new FollowUserTask().execute();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, UserLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Each of the four bottom buttons opens its own URL from bottomUrls with ACTION_VIEW, and
        // does nothing until the first response has set bottomUrls.
        websiteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomUrls == null)
                    return;
                Uri uri = Uri.parse(bottomUrls.optString("www"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        freeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomUrls == null)
                    return;
                Uri uri = Uri.parse(bottomUrls.optString("try"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        catWebButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomUrls == null)
                    return;
                Uri uri = Uri.parse(bottomUrls.optString("tmall"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomUrls == null)
                    return;
                Uri uri = Uri.parse(bottomUrls.optString("more"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent();
                // The id is the adapter position from TopicAdapter.getItemId for topic rows and
                // negative for the header rows, which the check below ignores.
                JSONObject topic = topicList.optJSONObject((int) id);
                if (id < 0)
                    return;
                intent.putExtra("aid", topic.optInt("f_id") + "");
                if (topic.optInt("f_digest") != 0) {
                    intent.putExtra("isJP", true);
                }
                // Only tab 0 forwards the category map to the detail screen.
                if (selectedTab == 0) {
                    intent.putExtra("cateStr", categoryMap.toString());
                }
                intent.putExtra("eid", entryId + "");
                intent.putExtra("cid", categoryId + "");
                intent.setClass(activity, BBSWebInfoActivity.class);
                activity.startActivity(intent);
            }
        });

        listView.setXListViewListener(this);


        //-----------bbs tab---------------
        tabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A tab change always restarts at page 0 and records the tab that is used by
                // refresh and load-more.
                currentPage = 0;
                selectedTab = checkedId;

                if (tabGroup.getChildAt(checkedId) != null && tabGroup.getChildAt(2) != null) {
                    // With equal-width tabs, tab i starts at i*tabWidth, so this scrolls to
                    // (i-2)*tabWidth and the chosen tab becomes the third visible one. Example:
                    // tabWidth 360 and tab 4 give 1440 - 720 = 720. Tabs 0 and 1 give a negative
                    // target, which HorizontalScrollView clamps to 0. The offset is read from the
                    // third tab, so the scroll is skipped with fewer than three tabs.
                    tabScrollView.smoothScrollTo(((checkedId > 1) ? ((RadioButton) tabGroup
                            .getChildAt(checkedId)).getLeft() : 0)
                            - ((RadioButton) tabGroup.getChildAt(2)).getLeft(), 0);
                }

                // Loads nothing until the first load has built the tabs. After that, tab 0 reloads
                // the main category and any other tab loads its own id from tabIds.
                if (checkedId > 0 && !firstLoad ) {
                    loadTopicsByType(tabIds[checkedId], 0);
                }
                if (checkedId == 0 && !firstLoad) {
                    loadTopics();
                }
            }
        });
    }

    /**
     * Reloads page 0 of the selected tab without the 5000 ms throttle. It also updates the stored
     * refresh time but does not change the list's refresh label.
     */
    public void reloadData() {
        lastRefreshTime = System.currentTimeMillis();
        refreshTimeText = AppUtils.formatTime(lastRefreshTime);

        if (selectedTab == 0) {
            currentPage = 0;
            loadTopics();
        }
        if (selectedTab > 0) {
            currentPage = 0;
            loadTopicsByType(tabIds[selectedTab], currentPage);
        }
    }

    @Override
    public void onRefresh() {
        // A pull less than 5000 ms after the last accepted one only stops the spinner; for
        // example, a pull 3 s later is ignored.
        if (System.currentTimeMillis() - lastRefreshTime < 5000) {
            listView.stopRefresh();
            return;
        }
        // The label is set to the previous refresh time before the new one is stamped, so it shows
        // when the list was last refreshed.
        listView.setRefreshTime(refreshTimeText);
        lastRefreshTime = System.currentTimeMillis();
        refreshTimeText = AppUtils.formatTime(lastRefreshTime);

        if (selectedTab == 0) {
            currentPage = 0;
            loadTopics();
        }
        if (selectedTab > 0) {
            currentPage = 0;
            loadTopicsByType(tabIds[selectedTab], currentPage);
        }

    }


    @Override
    public void onLoadMore() {
        // This is the last-page guard. With a total of 3, pulling at currentPage 2 gives 3 >= 3
        // and shows the dialog instead of loading. A total of 0 also lands here.
        if (currentPage + 1 >= totalPages) {
            new AlertDialog.Builder(activity).setMessage("已经达到最后一页")
                    .setNegativeButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            }).show();
            listView.stopLoadMore();
        } else if (AppUtils.isNetworkAvailable(activity)) {

            // The page is incremented before the request, and the load methods step it back when
            // the request fails.
            currentPage = currentPage + 1;
            if (selectedTab == 0) {
                loadTopics();
            }
            if (selectedTab > 0) {
                loadTopicsByType(tabIds[selectedTab], currentPage);
            }
        } else {
            // Without a network, the pull only stops the indicator and the page is unchanged.
            listView.stopLoadMore();
        }
    }

    /**
     * Reads the activity's topicList field on every call, so replacing that field and calling
     * notifyDataSetChanged is enough to redraw. getItem and getItemId both return the position.
     */
    private class TopicAdapter extends BaseAdapter {
        /**
         * Reassigned on each getView call, either to a new holder or to the recycled row's tag.
         */
        private ViewHolder holder;

        private JSONObject topic;

        @Override
        public int getCount() {
            return topicList.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.bbs_product_list_item,
                        null);

                holder = new ViewHolder();
                holder.avatarView = (ImageView) convertView
                        .findViewById(R.id.iv_topic_userphoto);
                holder.contentView = (TextView) convertView
                        .findViewById(R.id.tv_topic_content);
                holder.userNameView = (TextView) convertView
                        .findViewById(R.id.tv_topic_username);
                holder.postTimeView = (TextView) convertView
                        .findViewById(R.id.tv_topic_post_times);
                holder.newsNumView = (TextView) convertView
                        .findViewById(R.id.tv_topic_news_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                // A JSONException here is only printed, and the row is returned with whatever it
                // showed before.
                topic = topicList.getJSONObject(position);
                setTitleWithIcons(topic.optString("f_title"), holder.contentView, topic.optString("f_digest"),
                        topic.optString("f_help"), topic.optString("f_attachment"), topic.optString("f_is_new"));

                holder.userNameView.setText(" " + topic.optString("f_uname"));
                holder.postTimeView.setText(" " + AppUtils.formatTime(topic.optString("f_lasttime")));
                holder.newsNumView.setText(" "
                        + topic.optString("f_reviews"));

                // && binds tighter than ||, so the placeholder is shown when the stored "isWifi"
                // setting is 1 and the network type is "mobile", or whenever the avatar URL is
                // empty.
                if (new UserDataStore(activity).getInt("isWifi") == 1
                        && AppUtils.getNetworkType(activity).equals(
                        "mobile")
                        || TextUtils.isEmpty(topic.optString("f_avatar"))) {
                    holder.avatarView.setImageResource(R.drawable.no_pic);
                } else {
                    AppUtils.loadImage(topic.optString("f_avatar"), holder.avatarView, null, 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }


    /**
     * Posts the stored session values together with authorUserId to "FollowUser", and updates the
     * button from the reply.
     */
    class FollowUserTask extends AsyncTask<Object, Object, Object> {

        private JSONObject followResult;

        @Override
        protected Object doInBackground(Object... arg0) {
            try {

                ApiClient client = new ApiClient(activity);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                UserDataStore store = new UserDataStore(activity);
                entity.addPart("token", new StringBody(store
                        .getString("userId")));
                entity.addPart("userid",
                        new StringBody(store.getString("uid")));
                entity.addPart("frienduid", new StringBody(authorUserId + ""));
                entity.addPart("sid", new StringBody(store
                        .getString("sid")));
                entity.addPart("code", new StringBody(store
                        .getString("code")));
                entity.addPart("btime", new StringBody(store
                        .getString("btime")));
                followResult = client.post("FollowUser", entity);

                AppUtils.log("js", followResult.toString());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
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
        protected void onPostExecute(Object result) {
            // A request that threw leaves followResult null, and nothing changes.
            if (followResult == null) {
                return;
            }
            // An "error" of 1 switches the button to the followed background, sets isFollowed and
            // writes the returned sid, uid, code and btime through store.putString.
            if (followResult.optInt("error") == 1) {
                addFocusButton.setBackgroundResource(R.drawable.bbs_product_hasfocus);
                isFollowed = 1;

                UserDataStore store = new UserDataStore(activity);
                store.putString(followResult.optString("sid"),
                        "sid");
                store.putString(followResult.optString("uid"),
                        "uid");
                store.putString(followResult.optString("code"),
                        "code");
                store.putString(followResult.optString("btime"),
                        "btime");


            } else {
                // Any other reply shows the server message through the static instance.
                AppUtils.showToast(BBSListProductActivity.instance, followResult.optString("msg"));
            }

        }
    }

    @Override
    public void onDestroy() {
        // Cancels timerTask when one is set, before the base teardown runs.
        if (timerTask != null) {
            timerTask.cancel();
        }
        super.onDestroy();
    }


}
