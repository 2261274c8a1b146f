/*
 * Shows one album: it reads the album id from the launching intent's "f_id" extra, fetches the
 * album with ApiClient on AsyncTasks and fills a header, a track list and a review list with a
 * star-distribution panel. onCreate must run initViews and initIntentData before it starts the two
 * loads, because their result handlers write straight into those views and use albumId. The
 * handlers replace shared fields such as albumInfo, musicArray, reviewArray and reviewStarStats,
 * and the adapters read these fields directly. A tab bar switches between tracks and reviews, and
 * onScroll moves that bar between a middle and a top container. Track rows and the album menu send
 * broadcasts with action "cn.jaldator.music" to add, play or download tracks, and they start tasks
 * for favoriting, sharing and reviewing.
 */
package cn.jaldator.music.Album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicFragmentAcitivity;
import cn.jaldator.framework.activity.gesture.GestureBackHelper;
import cn.jaldator.framework.activity.gesture.GestureBackLayout;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.XListView.XListView;
import cn.jaldator.music.Music.MusicPost;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MyScrollView.OnScrollListener so onScroll receives each scroll offset and can dock
 * the tab bar.
 */
public class AlbumInfoActivity
        extends	BasicFragmentAcitivity
        implements MyScrollView.OnScrollListener {
    /**
     * Bottom edge of headView in pixels, captured in onWindowFocusChanged. Until focus arrives it
     * is 0, so any onScroll call moves the tab bar to the top container.
     */
    private int headBottom;
    private ProgressBar oneStarBar;
    /**
     * Created only in handleAlbumResult. handleReviewsResult and LoadMoreReviewsTask only notify
     * it, so reviews loaded before the album response have no adapter to refresh.
     */
    private ReviewAdapter reviewAdapter;
    /**
     * Taken from the response's "total" and used by onLoadMore as a page count. With total 3,
     * pages 1 and 2 can be requested after page 0, and page 3 cannot.
     */
    private int reviewTotal = 0;
    private RelativeLayout headView;
    private TextView titleView;
    private RatingBar ratingBar;

    private ShareMusicTask shareMusicTask;
    private MyScrollView scrollView;
    /**
     * Tracks from "arrMusicList". They are read by the music tab listener, setupMusicList and
     * PlayAllTask, and stay null until the album loads.
     */
    public JSONArray musicArray;
    private FavoriteTask favoriteTask;
    /**
     * Review objects shown by ReviewAdapter, which reads this field on every call. Both load
     * handlers replace it, and LoadMoreReviewsTask appends to it in place.
     */
    public JSONArray reviewArray;
    /**
     * The track row whose second menu is open. The row click handler collapses it before opening
     * another row, so at most one is open through that handler.
     */
    private View expandedRow;
    private LinearLayout adLayout;
    private TextView adTitle;
    private ImageView adImage;
    /**
     * Track id written by a row's share button just before ShareWebTask starts and reads it on its
     * background thread.
     */
    private String shareId;
    private TextView collectView;
    private JSONObject shareInfo;
    private TextView bigScoreView;
    /**
     * The pressed and normal variants of each tab are shown and hidden in pairs by the tab
     * handlers to mark which tab is selected.
     */
    private RelativeLayout musicTabPressed;
    private RelativeLayout musicTabNormal;
    private RelativeLayout reviewTabPressed;
    private RelativeLayout reviewTabNormal;
    private ImageView albumImage;
    private ImageView emptyImage;
    private String albumId;
    private TextView fiveStarText, fourStarText, threeStarText, twoStarText;
    /**
     * Star-distribution object from "reviewStar". Its five percent strings drive the texts and
     * bars in pingjiaHeadView.
     */
    private JSONObject reviewStarStats;

    private LoadAlbumTask albumTask;
    private Intent intent;
    private ProgressBar twoStarBar;
    private TextView oneStarText;
    private JSONObject adInfo;
    private ProgressBar fourStarBar;

    public GestureBackHelper gestureHelper;
    public GestureBackLayout gestureLayout;

    /**
     * Inflated header holding the large score, the review count and the five star text and bar
     * pairs. It is attached to ratingPanel only when the album response has star stats.
     */
    private View pingjiaHeadView;
    /**
     * Tab bar inflated in initViews. At any time it is a child of either middleContainer or
     * topContainer, as chosen by onScroll.
     */
    private View menuView;
    private JSONObject albumInfo;
    private UserDataStore prefs;
    private RelativeLayout ratingPanel;
    private RelativeLayout reviewTab;
    private RelativeLayout musicTab;
    private ListView musicList;
    private XListView reviewList;
    private ProgressBar threeStarBar;
    private LinearLayout topContainer;
    private ProgressBar fiveStarBar;
    private LinearLayout middleContainer;
    private TextView descView;
    private TextView scoreView,musicTabText,reviewTabText;
    private ApiClient apiClient;
    private boolean showMusicTab = true;
    /**
     * 1 means the track tab is selected and 2 the review tab. handleReviewsResult uses it to
     * decide which list to show when reviews arrive.
     */
    private int tabIndex = 1;      //slide标签

    /**
     * Read by handleReviewsResult, while the track tab is selected, to choose between the empty
     * image and the track list.
     */
    private boolean showEmptyState = false;  //是否显示空页面
    /**
     * Index of the last review page requested, starting at 0. measureListHeight also adds extra
     * height once it is above 0.
     */
    private int reviewPage = 0;             //评价页号

    private LoadReviewsTask reviewsTask;
    private LoadReviewsTask refreshTask;
    private TextView reviewCountView;
    private TextView numView;
    private TopWidget albumTopWidget;

    /**
     * Sets up the screen and starts the album and review loads in parallel. Their handlers may
     * finish in either order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is created before super.onCreate so that getGestureBackLayout, called right
        // after, and the findViewById fallback have a helper to use.
        gestureHelper = new GestureBackHelper(this);
        gestureHelper.onActivityCreate();
        super.onCreate(savedInstanceState);
        gestureLayout = getGestureBackLayout();
        gestureLayout.setEdgeTrackingEnabled(1);

        // One client shared by LoadReviewsTask, LoadAlbumTask and LoadMoreReviewsTask. The
        // favorite and share tasks build their own clients.
        apiClient = new ApiClient(thisActivity);
        prefs = new UserDataStore(thisActivity);

        intent = getIntent();

        // initViews must come first: initIntentData hides collectView, and setupTabListeners
        // attaches to tab views found here.
        initViews();

        // The rating panel stays hidden until the review tab is selected with at least one review.
        ratingPanel.setVisibility(View.GONE);

        // Sets albumId, which both load tasks post as "id". It must run before loadAlbumDetail and
        // loadReviews.
        initIntentData();
        setupTabListeners();
        // The track tab starts selected, so its label gets the highlight color also used for the
        // selected tab in the listeners.
        musicTabText.setTextColor(Color.rgb(242, 102, 133));
        loadAlbumDetail();
        loadReviews();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        gestureHelper.onPostCreate();
    }


    /**
     * Falls back to the gesture helper's view tree when the activity's own tree has no view with
     * this id. The null check covers calls made before onCreate creates the helper.
     */
    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        if (v == null && gestureHelper != null)
            return gestureHelper.findViewById(id);
        return v;
    }

    public GestureBackLayout getGestureBackLayout() {
        return gestureHelper.getGestureBackLayout();
    }
    /**
     * The two tab handlers mirror each other. Each shows its own pressed variant, makes its own
     * tab unclickable so repeat taps do nothing, sets tabIndex and recolors both labels.
     */
    private void setupTabListeners() {
        reviewTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showReviewTab();
            }
        });

        musicTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewTabPressed.setVisibility(View.INVISIBLE);
                reviewTabNormal.setVisibility(View.VISIBLE);
                musicTabPressed.setVisibility(View.VISIBLE);
                musicTabNormal.setVisibility(View.INVISIBLE);
                musicTab.setClickable(false);
                reviewTab.setClickable(true);
                tabIndex = 1;

                // The track tab hides the rating panel and review list no matter what data is
                // loaded. Only the empty image depends on musicArray.
                ratingPanel.setVisibility(View.GONE);
                musicList.setVisibility(View.VISIBLE);
                reviewList.setVisibility(View.GONE);

                // A missing or empty musicArray shows the empty image here.
                if (musicArray == null || musicArray.length() == 0) {
                    emptyImage.setVisibility(View.VISIBLE);
                } else {
                    // Clearing the flag here lets a later handleReviewsResult show the track list
                    // instead of the empty image.
                    showEmptyState = false;
                    emptyImage.setVisibility(View.GONE);
                }
                musicTabText.setTextColor(Color.rgb(242, 102, 133));
                reviewTabText.setTextColor(Color.rgb(51, 51, 51));
            }
        });
    }


    /**
     * Switches to reviews. The review list and rating panel are made visible only when reviewArray
     * has entries; otherwise only the empty image shows, since the list was already hidden by the
     * track tab.
     */
    private void showReviewTab() {
        reviewTabPressed.setVisibility(View.VISIBLE);
        reviewTabNormal.setVisibility(View.GONE);
        musicTabPressed.setVisibility(View.GONE);
        musicTabNormal.setVisibility(View.VISIBLE);
        musicTab.setClickable(true);
        reviewTab.setClickable(false);
        // handleReviewsResult reads this to keep the review list visible when a reload finishes.
        tabIndex = 2;
        reviewTabText.setTextColor(Color.rgb(242, 102, 133));
        musicTabText.setTextColor(Color.rgb(51, 51, 51));

        musicList.setVisibility(View.GONE);

        if (reviewArray == null || reviewArray.length() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.GONE);
            reviewList.setVisibility(View.VISIBLE);
            ratingPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a review reload only when the network is available. Offline, nothing is started and
     * no message is shown.
     */
    private void loadReviews() {

        if (AppUtils.isNetworkAvailable(thisActivity)) {
            reviewsTask = new LoadReviewsTask();
            reviewsTask.execute(new String[]{""});
        }
    }

    /**
     * Raw AsyncTask whose background step returns null. The response travels in the result field,
     * which the UI-thread handler reads after doInBackground has finished.
     */
    class LoadReviewsTask extends AsyncTask {
        JSONObject result;

        protected Object doInBackground(Object[] params) {
            return fetchReviews((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleReviewsResult((String)result);
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }
        /**
         * Posts the album id as a multipart "id" part to the "GetSpecialById" action. Protocol,
         * JSON and IO errors are printed and swallowed, leaving result null.
         */
        protected String fetchReviews(String...  arg0) {


            try {
                MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipart.addPart("id", new StringBody(albumId));
                result = apiClient.post("GetSpecialById", multipart);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * An empty or missing response returns at once and leaves every view as it was. Otherwise
         * it overwrites albumInfo and reviewArray from this response, refreshes the star panel,
         * the review count and the tab label, and then restores list visibility for the current
         * tab.
         */
        protected void handleReviewsResult(String result) {
            super.onPostExecute(result);
            if (this.result == null || this.result.length() == 0) return;

            albumInfo = this.result.optJSONObject("info");
            reviewArray  = this.result.optJSONArray("reviews");
            // An empty array keeps ReviewAdapter.getCount working when the response has no
            // "reviews" key.
            if (reviewArray == null) reviewArray = new JSONArray();
            reviewTotal = this.result.optInt("total");
            reviewStarStats = this.result.optJSONObject("reviewStar");
            // The star panel is refreshed only when the response has a non-empty "reviewStar"
            // object. Otherwise the previous texts and bars stay.
            if (reviewStarStats != null && reviewStarStats.length() != 0) {
                String one = reviewStarStats.optString("oneStar");
                String two = reviewStarStats.optString("twoStar");
                String three = reviewStarStats.optString("threeStar");
                String four = reviewStarStats.optString("fourStar");
                String five = reviewStarStats.optString("fiveStar");
                fiveStarText.setText(five);
                fourStarText.setText(four);
                threeStarText.setText(three);
                twoStarText.setText(two);
                oneStarText.setText(one);

                // Percent strings are shown as received and then stripped for the bars. For
                // example "40%" is displayed as is, becomes "40", and sets a bar's progress to 40.
                // Each value must be an integer once the "%" is removed, or parseInt throws.
                one = one.replace("%", "");
                two = two.replace("%","");
                three = three.replace("%","");
                four = four.replace("%","");
                five = five.replace("%","");

                Integer i = Integer.parseInt(one); oneStarBar.setProgress(i);
                i = Integer.parseInt(two); twoStarBar.setProgress(i);
                i = Integer.parseInt(three);threeStarBar.setProgress(i);
                i = Integer.parseInt(four); fourStarBar.setProgress(i);
                i = Integer.parseInt(five); fiveStarBar.setProgress(i);

            }
            // The count comes from "f_reviews" in this response's "info" object. The same text
            // also goes into the review tab label.
            reviewCountView.setText(albumInfo.optString("f_reviews") + "人评论");
            reviewTabText.setText("评价(" + albumInfo.optString("f_reviews") + ")");


            // With no reviews it stops before touching the adapter or list visibility.
            if (reviewArray == null || reviewArray == null || reviewArray.length() == 0) {

                return;
            }

            // The adapter reads reviewArray directly, so notifying it is enough to show the array
            // just assigned.
            if (reviewAdapter != null) {

                reviewAdapter.notifyDataSetChanged();
            }
            // Sets the list's height to the summed height of its rows, plus the page-dependent
            // extra added in measureListHeight.
            measureListHeight(reviewList);

            // Visibility follows the selected tab. Review tab: show the reviews and rating panel.
            // Track tab: show either the empty image or the track list, depending on
            // showEmptyState.
            if (tabIndex == 2) {
                emptyImage.setVisibility(View.GONE);
                musicList.setVisibility(View.GONE);
                reviewList.setVisibility(View.VISIBLE);
                ratingPanel.setVisibility(View.VISIBLE);
            } else if (tabIndex == 1 && showEmptyState ) {
                emptyImage.setVisibility(View.VISIBLE);
                musicList.setVisibility(View.GONE);
                reviewList.setVisibility(View.GONE);
                ratingPanel.setVisibility(View.GONE);
            }  else if (tabIndex == 1 && showEmptyState == false) {
                emptyImage.setVisibility(View.GONE);
                musicList.setVisibility(View.VISIBLE);
                reviewList.setVisibility(View.GONE);
                ratingPanel.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Starts the album load only when the network is available. Offline, no dialog or message
     * appears and the screen stays empty.
     */
    private void loadAlbumDetail() {
        if (AppUtils.isNetworkAvailable(thisActivity)) {
            albumTask = new LoadAlbumTask();
            albumTask.execute(new String[]{""});
        }
    }

    /**
     * Loads the full album under a loading dialog and builds every list adapter from the response.
     */
    class LoadAlbumTask extends AsyncTask {
        private LoadingDialog progressDialog;
        /**
         * Starts as an empty object, so a request that throws before assigning leaves length 0.
         * The handler then only dismisses the dialog.
         */
        JSONObject result = new JSONObject();


        protected Object doInBackground(Object[] params) {
            return fetchAlbum((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleAlbumResult((String)result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is dismissed on both exits of handleAlbumResult.
            progressDialog = AppUtils.showLoadingDialog(thisActivity);

        }
        /**
         * Same "GetSpecialById" request as LoadReviewsTask. Errors are printed and leave result as
         * it was.
         */
        protected String fetchAlbum(String...  arg0) {
            try {
                MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipart.addPart("id", new StringBody(albumId));
                result = apiClient.post("GetSpecialById", multipart);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Copies the share info, album info, tracks, reviews, total and ad info into activity
         * fields, then fills the ad block, star panel, header, track list and review adapter.
         */
        protected void handleAlbumResult(String result) {
            super.onPostExecute(result);
            if (this.result == null || this.result.length() == 0) {
                AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
                return;
            }
            shareInfo = this.result.optJSONObject("share");
            albumInfo = this.result.optJSONObject("info");
            musicArray  = this.result.optJSONArray("arrMusicList");
            reviewArray  = this.result.optJSONArray("reviews");
            reviewTotal = this.result.optInt("total");
            adInfo = this.result.optJSONObject("adment");
            // The ad block appears only for a non-empty "adment" object. Tapping it opens the
            // target named by its "f_from" and "f_art_id" values.
            if (adInfo != null && adInfo.length() != 0) {
                adLayout.setVisibility(View.VISIBLE);
                // The ad icon is a bundled drawable; only the title comes from the response.
                adImage.setImageResource(R.drawable.album_ad_ico);
                adTitle.setText(adInfo.optString("f_title"));
                adLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AppUtils.openTarget(thisActivity, adInfo.optString("f_from"), adInfo.optString("f_art_id"), null );
                    }
                });
            } else {
                adLayout.setVisibility(View.GONE);
            }
            reviewStarStats = this.result.optJSONObject("reviewStar");
            if (reviewStarStats != null && reviewStarStats.length() != 0) {

                // The star header is attached only here, so the rating panel has content only when
                // this response carried star stats.
                ratingPanel.addView(pingjiaHeadView);
                String one = reviewStarStats.optString("oneStar");
                String two = reviewStarStats.optString("twoStar");
                String three = reviewStarStats.optString("threeStar");
                String four = reviewStarStats.optString("fourStar");
                String five = reviewStarStats.optString("fiveStar");
                fiveStarText.setText(five);
                fourStarText.setText(four);
                threeStarText.setText(three);
                twoStarText.setText(two);
                oneStarText.setText(one);

                one = one.replace("%", "");
                two = two.replace("%","");
                three = three.replace("%","");
                four = four.replace("%","");
                five = five.replace("%","");

                Integer i = Integer.parseInt(one); oneStarBar.setProgress(i);
                i = Integer.parseInt(two); twoStarBar.setProgress(i);
                i = Integer.parseInt(three);threeStarBar.setProgress(i);
                i = Integer.parseInt(four); fourStarBar.setProgress(i);
                i = Integer.parseInt(five); fiveStarBar.setProgress(i);

            }
            // Needs albumInfo. bindAlbumInfo reads it without a null check and uses the header
            // views found in initIntentData.
            bindAlbumInfo();
            // With no tracks no adapter is set on musicList, and the empty image is shown.
            if (musicArray == null || musicArray.length() == 0) {
                emptyImage.setVisibility(View.VISIBLE);
            } else {
                setupMusicList(musicArray);
            }

            // Both branches install a new ReviewAdapter and size the list. The only difference is
            // that an empty array is substituted first, so getCount works when there are no
            // reviews.
            if (reviewArray == null || reviewArray == null || reviewArray.length() == 0) {
                reviewArray = new JSONArray();
                reviewAdapter = new ReviewAdapter(thisActivity);
                reviewList.setAdapter(reviewAdapter);
                measureListHeight(reviewList);
            } else {
                reviewAdapter = new ReviewAdapter(thisActivity);
                reviewList.setAdapter(reviewAdapter);
                measureListHeight(reviewList);
            }

            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
        }

    }


    /**
     * Review rows bound straight from the activity's reviewArray field. getItem and getItemId
     * return placeholders, so callers must not rely on them.
     */
    class ReviewAdapter extends BaseAdapter {
        private Activity activity;

        public ReviewAdapter(Activity activity) {
            this.activity = activity;
        }
        @Override
        public int getCount() {
            return reviewArray.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PingjiaViewHolder holder;
            // Row views are recycled through a PingjiaViewHolder stored as the view's tag, so the
            // lookups by id run only when a row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.activity).inflate(R.layout.music_pingjia_list_itme, null);
                holder = new PingjiaViewHolder();
                holder.unameView = (TextView) convertView.findViewById(R.id.pingjia_item_f_uname);
                holder.commentView = (TextView) convertView.findViewById(R.id.pingjia_item_f_comment);
                holder.timeView = (TextView) convertView.findViewById(R.id.pingjia_item_f_timefield);
                holder.ratingBar = (RatingBar) convertView.findViewById(R.id.pingjia_item_ratingbar);
                convertView.setTag(holder);
            } else {
                holder = (PingjiaViewHolder) convertView.getTag();
            }
            holder.unameView.setText(reviewArray.optJSONObject(position).optString("f_uname") );
            String f_comment = reviewArray.optJSONObject(position).optString("f_comment");
            // Comments longer than 17 characters get a single line break after the 17th. A
            // 40-character comment becomes 17 characters, a newline and the other 23; any further
            // text is not broken again.
            if (f_comment.length() > 17) {
                f_comment = f_comment.substring(0, 17) + "\n" + f_comment.substring(17, f_comment.length());
            }
            holder.commentView.setText(f_comment);
            // The raw "f_timefield" value goes through AppUtils.formatTime before display.
            String date = AppUtils.formatTime(reviewArray.optJSONObject(position).optString("f_timefield"));
            holder.timeView.setText(date);
            // "f_mark" must be a numeric string; Float.parseFloat throws on anything else,
            // including an empty string.
            holder.ratingBar.setRating(Float.parseFloat(reviewArray.optJSONObject(position).optString("f_mark")));

            return convertView;
        }
    }

    /**
     * Looks up activity views, inflates the tab bar and star header, wires the scroll listener and
     * sets up review pagination on the XListView.
     */
    private void initViews() {
        collectView = (TextView) findViewById(R.id.album_collect);
        emptyImage = (ImageView) findViewById(R.id.empty_img);
        ratingPanel = (RelativeLayout) findViewById(R.id.pingfenView);
        middleContainer = (LinearLayout) findViewById(R.id.middleView);
        // Both views are inflated without a parent. menuView is added to middleContainer below;
        // pingjiaHeadView waits for handleAlbumResult.
        menuView = LayoutInflater.from(thisActivity).inflate(R.layout.music_menuview, null);
        pingjiaHeadView = LayoutInflater.from(thisActivity).inflate(R.layout.music_pingjia_headview, null);
        bigScoreView = (TextView) pingjiaHeadView.findViewById(R.id.pingfe_fenshu);
        reviewCountView = (TextView) pingjiaHeadView.findViewById(R.id.pingfen_renshu);
        fiveStarText = (TextView) pingjiaHeadView.findViewById(R.id.pingfenTxt1);
        fourStarText  = (TextView) pingjiaHeadView.findViewById(R.id.pingfenTxt2);
        threeStarText = (TextView) pingjiaHeadView.findViewById(R.id.pingfenTxt3);
        twoStarText  = (TextView) pingjiaHeadView.findViewById(R.id.pingfenTxt4);
        oneStarText  = (TextView) pingjiaHeadView.findViewById(R.id.pingfenTxt5);
        fiveStarBar = (ProgressBar) pingjiaHeadView.findViewById(R.id.pingfen_progress1);
        fourStarBar = (ProgressBar) pingjiaHeadView.findViewById(R.id.pingfen_progress2);
        threeStarBar = (ProgressBar) pingjiaHeadView.findViewById(R.id.pingfen_progress3);
        twoStarBar = (ProgressBar) pingjiaHeadView.findViewById(R.id.pingfen_progress4);
        oneStarBar = (ProgressBar) pingjiaHeadView.findViewById(R.id.pingfen_progress5);
        adLayout  = (LinearLayout) findViewById(R.id.adment_layout);
        adImage  = (ImageView) findViewById(R.id.adment_Img);
        adTitle  = (TextView) findViewById(R.id.adment_title);

        topContainer = (LinearLayout) findViewById(R.id.topView);
        // Raising the top container in drawing order lets the tab bar, once docked there, appear
        // above the scrolled content.
        topContainer.bringToFront();
        headView = (RelativeLayout) findViewById(R.id.headView);
        // Giving the header focus means it, not one of the lists, holds initial focus when the
        // screen opens.
        headView.setFocusable(true);
        headView.setFocusableInTouchMode(true);
        headView.requestFocus();

        scrollView = (MyScrollView) findViewById(R.id.MyScrollViewId);
        scrollView.setOnScrollListener(this);

        musicTab = (RelativeLayout) menuView.findViewById(R.id.vPagerTitle_music);
        reviewTab = (RelativeLayout) menuView.findViewById(R.id.vPagerTitle_pingjia);
        musicTabPressed = (RelativeLayout) menuView.findViewById(R.id.zhuanji_pressed1);
        reviewTabPressed = (RelativeLayout) menuView.findViewById(R.id.zhuanji_pressed2);
        musicTabNormal = (RelativeLayout) menuView.findViewById(R.id.zhuanji_NoPressed1);
        reviewTabNormal = (RelativeLayout) menuView.findViewById(R.id.zhuanji_NoPressed2);
        musicTabText = (TextView)  menuView.findViewById(R.id.music_text);
        reviewTabText = (TextView)  menuView.findViewById(R.id.pingjia_text);
        musicTab.setClickable(false);
        musicTab.setClickable(true);

        // The tab bar starts in the middle container; onScroll moves it from there.
        middleContainer.addView(menuView);

        musicList = (ListView) findViewById(R.id.info_ListView);
        reviewList = (XListView) findViewById(R.id.ping_ListView);
        reviewList.setDividerHeight(0); // 去除ListView边界
        // Pull-to-refresh is turned off and only load-more at the bottom is enabled, so onRefresh
        // is reached only if another caller triggers it.
        reviewList.setPullRefreshEnable(false);
        reviewList.setPullLoadEnable(true);
        reviewList.setXListViewListener(new XListView.IXListViewListener() {
            private LoadMoreReviewsTask loadMoreTask;
            // Reloads reviews from page 0. execute returns at once, so stopRefresh runs while the
            // request is still pending, and the list updates later in handleReviewsResult.
            @Override
            public void onRefresh() {

                refreshTask = new LoadReviewsTask();
                reviewPage = 0; // 从第一页重新加载
                refreshTask.execute(new String[]{""});

                // 刷新完成，停止刷新操作。
                reviewList.stopRefresh();

            }

            @Override
            public void onLoadMore() {
                // Checks the next page index against reviewTotal. With reviewPage 0 and total 3, p
                // is 1, so page 1 is fetched; at reviewPage 2, p is 3 and the last-page toast
                // shows instead.
                int p = reviewPage + 1;
                if (p < reviewTotal) {
                    // The page is incremented before the task starts because the task posts
                    // reviewPage as "page". A failed load decrements it again.
                    reviewPage++;
                    loadMoreTask = new LoadMoreReviewsTask();
                    loadMoreTask.execute(new String[]{""});
                } else {
                    AppUtils.showToast(thisActivity, "已经是最后一页了");

                    // 加载完成，停止加载操作
                    reviewList.stopLoadMore();
                }

            }
        });

    }


    /**
     * Requires the "f_id" extra to be a decimal integer string; Integer.valueOf throws otherwise.
     */
    private void initIntentData() {
        albumId = intent.getStringExtra("f_id");

        int id = Integer.valueOf(albumId);

        // Album ids from 1001 to 1010 inclusive get no collect button.
        if (id >= 1001 && id <= 1010) {
            collectView.setVisibility(View.GONE);
        }
        // Stores the album id in UserDataStore alongside the name "pingjiaId".
        prefs.putString(albumId, "pingjiaId");
        // The header views are looked up here, so bindAlbumInfo depends on this method having run.
        titleView = (TextView) findViewById(R.id.music_item_titleId);
        numView = (TextView) findViewById(R.id.music_item_numId);
        descView = (TextView) findViewById(R.id.music_item_contentId);
        scoreView = (TextView) findViewById(R.id.music_item_scoreId);
        albumImage = (ImageView) findViewById(R.id.music_item_imgId);
        ratingBar  = (RatingBar) findViewById(R.id.music_item_starId);

    }

    /**
     * Binds the tracks to a new AlbumMusicAdapter and sizes the list to its rows plus 50 dp.
     */
    private void setupMusicList(JSONArray array) {
        AlbumMusicAdapter adapter = new AlbumMusicAdapter(thisActivity, array);
        musicList.setAdapter(adapter);
        musicList.setDividerHeight(0); // 去除ListView边界
        measureListHeightWithPadding(musicList, thisActivity);
    }
    /**
     * Fills the header from albumInfo and chooses the cover source. A bundled drawable named
     * "special_" plus "f_picurl" wins. Otherwise the image loads from the network when on wifi or
     * when the stored "isWifi" value is not 1, and in the remaining case the default image is
     * used.
     */
    private void bindAlbumInfo() {
        titleView.setText(albumInfo.optString("f_name"));
        numView.setText(albumInfo.optString("f_num") + "首");
        descView.setText(albumInfo.optString("f_desc"));
        scoreView.setText(albumInfo.optString("f_mark"));
        bigScoreView.setText(albumInfo.optString("f_mark"));
        reviewCountView.setText(albumInfo.optString("f_reviews") + "人评论");
        reviewTabText.setText("评价(" + albumInfo.optString("f_reviews") + ")");
        int wifi = prefs.getInt("isWifi");
        String resourceName = "special_" + albumInfo.optString("f_picurl");
        // getIdentifier returns 0 when no drawable has that name. For "f_picurl" of "abc" it looks
        // up "special_abc".
        int resId  = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        if (resId !=0) {
            albumImage.setImageResource(resId);
        } else if (AppUtils.isWifiConnected(thisActivity) || wifi != 1) {
            AppUtils.loadImage(albumInfo.optString("f_picurl"), albumImage, null, 0);
        } else {
            albumImage.setImageResource(R.drawable.default_squre);
        }

        // The album's "f_mark" must parse as a float or the rating bar update throws.
        ratingBar.setRating(Float.parseFloat(albumInfo.optString("f_mark")));
    }

    /**
     * headView's bottom is known only after layout. It is read each time the window regains focus,
     * so onScroll compares against the current layout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            headBottom=headView.getBottom();
        }
    }

    /**
     * Docks the tab bar. For example, with headBottom 600, scrollY 650 moves it into topContainer
     * and scrollY 300 moves it back into middleContainer.
     */
    @Override
    public void onScroll(int scrollY) {

        if (scrollY >= headBottom) {
            // The parent checks keep the bar from being re-added to the container that already
            // holds it, since a view can have only one parent.
            if (menuView.getParent()!=topContainer) {
                middleContainer.removeView(menuView);
                topContainer.addView(menuView);
            }
        } else {
            if (menuView.getParent()!=middleContainer) {
                topContainer.removeView(menuView);
                middleContainer.addView(menuView);
            }
        }
    }

    /**
     * Sums the measured height of every row, each built fresh through getView with no recycled
     * view and measured with unspecified specs, and sets that as the list height. Three 120 px
     * rows give 360 at page 0 and 460 once reviewPage is above 0.
     */
    public void measureListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            final int count = adapter.getCount();
            int totalHeight = 0;
            for (int i = 0; i < count; i++) {
                View item = adapter.getView(i, null, listView);
                item.measure(0, 0);
                totalHeight += item.getMeasuredHeight();

            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            if (reviewPage == 0) {
                params.height = totalHeight ;
            } else {
                params.height = totalHeight + 100;
            }

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            listView.setLayoutParams(params);
        }
    }

    /**
     * Like measureListHeight, but adds 50 dp scaled by screen density. At density 2.0, rows
     * totalling 400 px give a height of 500 px.
     */
    public static void measureListHeightWithPadding(
            ListView listView, Activity activity) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(
                    metrics);
            float density = metrics.density;

            final int count = adapter.getCount();
            int totalHeight = 0;
            for (int i = 0; i < count; i++) {
                View item = adapter.getView(i, null, listView);
                item.measure(0, 0);
                totalHeight += item.getMeasuredHeight();

            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = (int) (totalHeight + 50.0f * density);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            listView.setLayoutParams(params);
        }
    }

    /**
     * Track rows bound from the array passed in at construction. Every getView call re-attaches
     * all button listeners, so a recycled row acts on its current position.
     */
    class AlbumMusicAdapter extends BaseAdapter {

        private Activity activity;
        private JSONArray items;
        private View currentRow;

        public AlbumMusicAdapter(Activity activity, JSONArray items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // currentRow is one field for the whole adapter and is reassigned on every getView
            // call; the row listener below keeps the row it was bound with.
            currentRow = null;

            final AlbumItemViewHolder holder;
            if (convertView == null) {
                currentRow = LayoutInflater.from(this.activity).inflate(R.layout.album_music_list_item, null);
                holder = new AlbumItemViewHolder();
                holder.titleView = (TextView) currentRow.findViewById(R.id.music_nameId);
                holder.coverImage = (ImageView) currentRow.findViewById(R.id.music_imgId);
                holder.downloadButton = (ImageView) currentRow.findViewById(R.id.music_item_xiazai);
                holder.shareButton = (ImageView) currentRow.findViewById(R.id.music_item_fenxiang);

                holder.addButton = (ImageView) currentRow.findViewById(R.id.music_item_tianjia);
                holder.secondMenu = (LinearLayout) currentRow.findViewById(R.id.music_secondMenu);
                holder.rowLayout = (RelativeLayout) currentRow.findViewById(R.id.music_rlayoutId);
                currentRow.setTag(holder);
            } else {
                currentRow = convertView;
                holder = (AlbumItemViewHolder) currentRow.getTag();
            }

            // Hands the row's track object to downloadMusic, which decides between a confirmation
            // dialog and an immediate broadcast.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadMusic(items.optJSONObject(position));
                }
            });

            final AlbumItemViewHolder rowHolder = holder;
            final View currentRow = this.currentRow;
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accordion behavior: opening a row first collapses the row stored in
                    // expandedRow and restores its icon and title color, then opens this row.
                    // Closing a row clears expandedRow.
                    if (rowHolder.secondMenu.getVisibility() == View.GONE) {
                        if (expandedRow != null && expandedRow.getTag() != null) {
                            AlbumItemViewHolder expandedHolder = (AlbumItemViewHolder) expandedRow.getTag();
                            expandedHolder.secondMenu.setVisibility(View.GONE);
                            // Setting the same layout params again requests a new layout, so the
                            // row's height follows the menu's visibility change.
                            ViewGroup.LayoutParams lParams = expandedRow.getLayoutParams();
                            expandedRow.setLayoutParams(lParams);
                            expandedHolder.coverImage.setImageResource(R.drawable.zhuanji_threewhite);
                            expandedHolder.titleView.setTextColor(Color.rgb(119, 119, 119));
                        }
                        rowHolder.secondMenu.setVisibility(View.VISIBLE);
                        rowHolder.coverImage.setImageResource(R.drawable.zhuanji_threered);
                        rowHolder.titleView.setTextColor(Color.rgb(242, 102, 133));
                        ViewGroup.LayoutParams lParams = currentRow.getLayoutParams();
                        currentRow.setLayoutParams(lParams);
                        expandedRow = currentRow;
                        // The holder is stored on the expanded row again so a later click can find
                        // its menu through getTag.
                        expandedRow.setTag(rowHolder);
                    } else if (rowHolder.secondMenu.getVisibility() == View.VISIBLE) {
                        rowHolder.secondMenu.setVisibility(View.GONE);
                        ViewGroup.LayoutParams lParams = currentRow.getLayoutParams();
                        currentRow.setLayoutParams(lParams);
                        rowHolder.coverImage.setImageResource(R.drawable.zhuanji_threewhite);
                        rowHolder.titleView.setTextColor(Color.rgb(119, 119, 119));
                        expandedRow = null;
                    }
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // shareId must be set before the task starts, since ShareWebTask reads it in
                    // its background step.
                    shareId = items.optJSONObject(position).optString("f_id");
                    new ShareWebTask().execute(new String[]{""});
                }
            });

            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Queues the track through the "addMusic" broadcast without starting playback,
                    // then names it in a toast.
                    addMusicBroadcast(items.optJSONObject(position));
                    AppUtils.showToast(activity, items.optJSONObject(position).optString("f_name") + "已添加到播放列表");
                }
            });
            holder.titleView.setText(items.optJSONObject(position).optString("f_name"));
            // Tapping the title sends "addAndPlayMusic" with the track's id, name and size, an
            // empty "f_file" and "isOnline" set to true.
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject music = items.optJSONObject(position);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("cn.jaldator.music");
                    broadcastIntent.putExtra("msg", "addAndPlayMusic");

                    broadcastIntent.putExtra("f_id", music.optString("f_id"));
                    broadcastIntent.putExtra("f_name", music.optString("f_name"));
                    broadcastIntent.putExtra("f_music_size", music.optString("f_music_size"));
                    broadcastIntent.putExtra("f_file", "");
                    broadcastIntent.putExtra("isOnline", true);

                    activity.sendBroadcast(broadcastIntent);
                    AppUtils.showToast(activity, "已经添加到播放器");

                }
            });

            return currentRow;
        }
    }

    /**
     * Broadcast that adds one track to the player's list. It carries the same extras as the play
     * broadcast but has no "isOnline" flag. It is used by the add button and by PlayAllTask.
     */
    public void addMusicBroadcast(JSONObject music) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("cn.jaldator.music");
        broadcastIntent.putExtra("msg", "addMusic");

        broadcastIntent.putExtra("f_id", music.optString("f_id"));
        broadcastIntent.putExtra("f_name", music.optString("f_name"));
        broadcastIntent.putExtra("f_music_size", music.optString("f_music_size"));
        broadcastIntent.putExtra("f_file", "");

        thisActivity.sendBroadcast(broadcastIntent);
    }
    /**
     * Off wifi it shows a confirmation dialog, and the confirm button sends the "download"
     * broadcast and closes the dialog. On wifi it sends the same broadcast at once. Both paths
     * show the same success toast.
     */
    public void downloadMusic(final JSONObject music) {
        if (!AppUtils.isWifiConnected(thisActivity)) {
            // The dialog comes back as a View, and its confirm and cancel buttons are found by id
            // inside it.
            final View dialog = AppUtils.showConfirmDialog(thisActivity, "提示", "当前网络处在非wifi环境，" + music.optString("f_name") + "是否允许下载？", false);
            Button confirmButton = (Button) dialog.findViewById(R.id.btn_conflrm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("cn.jaldator.music");
                    broadcastIntent.putExtra("msg", "download");

                    broadcastIntent.putExtra("f_id", music.optString("f_id"));
                    broadcastIntent.putExtra("f_name", music.optString("f_name"));
                    broadcastIntent.putExtra("f_music_size", music.optString("f_music_size"));
                    broadcastIntent.putExtra("f_file", "");

                    thisActivity.sendBroadcast(broadcastIntent);
                    showToast(thisActivity, music.optString("f_name") + " 添加离线播放列表成功");
                    AppUtils.dismissDialog(thisActivity, dialog);
                }
            });
            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.dismissDialog(thisActivity, dialog);
                }
            });
        } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("cn.jaldator.music");
            broadcastIntent.putExtra("msg", "download");

            broadcastIntent.putExtra("f_id", music.optString("f_id"));
            broadcastIntent.putExtra("f_name", music.optString("f_name"));
            broadcastIntent.putExtra("f_music_size", music.optString("f_music_size"));
            broadcastIntent.putExtra("f_file", "");

            thisActivity.sendBroadcast(broadcastIntent);
            showToast(thisActivity, music.optString("f_name")  + " 添加离线播放列表成功");
        }
    }

    /**
     * Unregisters the receiver held by the top widget. Any exception from unregisterReceiver is
     * swallowed, such as the one raised when the receiver was never registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (albumTopWidget.receiver != null) {
            try {
                unregisterReceiver(albumTopWidget.receiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds every track with one "addMusic" broadcast per non-null object, then sends
     * "playZDMusicById" with the first track's id. The broadcasts are sent from the background
     * thread.
     */
    private class PlayAllTask extends AsyncTask {
        private LoadingDialog progressDialog;

        protected Object doInBackground(Object[] params) {
            return addAllToPlaylist((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleAddResult((String)result);
        }

        protected void onPreExecute() {
            progressDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        protected String addAllToPlaylist(String... params) {
            if (musicArray != null) {
                int length = musicArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = musicArray.optJSONObject(i);
                    if (item != null) {
                        addMusicBroadcast(item);
                    }
                }
                // play from the first track, if there is one
                if (length > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("cn.jaldator.music");
                    broadcastIntent.putExtra("msg", "playZDMusicById");
                    broadcastIntent.putExtra("id", musicArray.optJSONObject(0).optString("f_id"));
                    thisActivity.sendBroadcast(broadcastIntent);
                }
            }
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
            // Cancellation must also dismiss the dialog, because onPostExecute does not run for a
            // cancelled task.
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
        }

        /**
         * The success toast shows even when musicArray was null and nothing was added.
         */
        protected void handleAddResult(String result) {
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
            showToast(thisActivity, "添加播放列表成功，正在准备播放");
        }

    }
    /**
     * Short-duration toast helper used by the download and play-all paths.
     */
    public static void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    class PingjiaViewHolder {
        TextView unameView, commentView, timeView;
        RatingBar ratingBar;
    }
    class AlbumItemViewHolder {
        TextView titleView;
    ImageView coverImage, downloadButton, shareButton, addButton;
            LinearLayout secondMenu;
    RelativeLayout rowLayout;
    }

    /**
     * Dispatches album menu clicks by view id: favorite, post a review, share the album or play
     * all tracks.
     */
    public void albumMenu(View v) {
        switch (v.getId()) {
            case R.id.album_collect:
                if (AppUtils.isLoggedIn(thisActivity)) {
                    favoriteTask = new FavoriteTask();
                    favoriteTask.execute(new String[]{""});
                } else {
                    // Not logged in: the activity's own launch intent is retargeted to the login
                    // screen and started, so it still carries the original extras.
                    intent.setClass(thisActivity, UserLoginActivity.class);
                    thisActivity.startActivity(intent);
                }
                break;
            case R.id.album_pingjia:
                Intent postIntent = new Intent();

                // Request code 0 pairs with the check in onActivityResult that reloads reviews
                // after a post.
                postIntent.putExtra("f_id", albumId);
                postIntent.setClass(thisActivity, MusicPost.class);
                startActivityForResult(postIntent, 0);
                break;
            case R.id.album_share:
                // Only a share object that is present but empty blocks sharing. A null one, before
                // the album loads, still lets the request run.
                if (shareInfo != null && shareInfo.length() == 0) {
                    AppUtils.showToast(thisActivity, "分享失败您的网络状态似乎不太好");
                    break;
                }

                shareMusicTask = new ShareMusicTask();
                shareMusicTask.execute(new String[]{""});
                break;
            case R.id.album_playAll:
                new PlayAllTask().execute(new String[]{""});// 播放专辑
                break;
            default:
                break;
        }

    }


    /**
     * Posts a favorite request for the album and reports the server's answer in a toast.
     */
    private class FavoriteTask extends AsyncTask {
        JSONObject result;

        protected Object doInBackground(Object[] params) {
            return requestFavorite((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleFavoriteResult((String)result);
        }

        protected void onPreExecute() {

        }

        /**
         * With "uid" stored as "none" or empty, the token is the stored "userId". Otherwise the
         * token is "sid" and "uid" is sent as "userid". Both forms append "from=S" and the album
         * id to the action string.
         */
        protected String requestFavorite(String... params) {
            ApiClient client = new ApiClient(thisActivity);
            UserDataStore prefs = new UserDataStore(thisActivity);
            try {
                if (prefs.getString("uid").equals("none") || "".equals(prefs.getString("uid"))) {
                    result = client.post("SetFavoriteBy&token=" + prefs.getString("userId") + "&from=S&aid=" +  albumId);
                } else {
                    result = client.post("SetFavoriteBy&token=" + prefs.getString("sid") + "&userid=" + prefs.getString("uid") + "&from=S&aid=" + albumId);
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

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void handleFavoriteResult(String result) {

            // Any caught exception leaves result null, which is reported as a failed request.
            if (this.result != null ) {
                // An "error" value of 0, or a missing key since optInt defaults to 0, counts as
                // success; otherwise the server's "msg" is shown.
                if (this.result.optInt("error") == 0) {
                    AppUtils.showToast(thisActivity, "添加收藏成功");
                } else {
                    AppUtils.showToast(thisActivity, this.result.optString("msg"));
                }
            } else {
                AppUtils.showToast(thisActivity, "收藏失败，请检查网络");
            }

        }

    }
    /**
     * Only request code 0 with an "ISTRUE" extra of 0 triggers a reload; a missing extra defaults
     * to 1 and is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && data != null) {
            if (data.getIntExtra("ISTRUE", 1) == 0) {
                // Resets paging so the reload and later load-more calls start from the first page.
                reviewPage = 0;
                loadReviews();
            }
        }
    }

    /**
     * Fetches share data for the whole album and opens the share dialog. Its shareInfo field
     * shadows the activity's field of the same name.
     */
    private class ShareMusicTask extends AsyncTask {
        JSONObject shareInfo;
        private LoadingDialog progressDialog;

        protected Object doInBackground(Object[] params) {
            return requestShareInfo((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleShareResult((String)result);
        }

        protected void onPreExecute() {
            progressDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        protected String requestShareInfo(String... params) {
            ApiClient client = new ApiClient(thisActivity);
            UserDataStore prefs = MusicApplication.getInstance().getPrefStore(thisActivity);
            // Records "M" and the album id in the application's pref store with the names
            // "sharefrom" and "shareid" before the request goes out.
            prefs.putString("M", "sharefrom");
            prefs.putString(albumId, "shareid");
            try {
                shareInfo = client.post("GetShareInfo&from=M&id=" + albumId);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * With "error" 0, the dialog opens only when an "info" object is present; otherwise
         * nothing is shown. A non-zero error shows the server's "msg", and a null response shows
         * the network failure toast.
         */
        protected void handleShareResult(String result) {
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog) ;
            if (shareInfo == null) {

                AppUtils.showToast(thisActivity, "分享失败您的网络状态似乎不太好");
            } else {
                if (shareInfo.optInt("error") == 0) {
                    JSONObject info = shareInfo.optJSONObject("info");
                    if (info != null) {
                        AppUtils.showShareDialog(thisActivity, info.optString("title"), info.optString("content"),
                                info.optString("url"), info.optString("picurl"));
                    }

                } else {
                    AppUtils.showToast(thisActivity, shareInfo.optString("msg"));
                }
            }
        }

    }


    /**
     * Same flow as ShareMusicTask, but for one track. It records "Y" and shareId instead of "M"
     * and the album id.
     */
    private class ShareWebTask extends AsyncTask {
        JSONObject shareInfo;
        private LoadingDialog progressDialog;

        protected Object doInBackground(Object[] params) {
            return requestShareInfo((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleShareResult((String)result);
        }

        protected void onPreExecute() {
            progressDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        protected String requestShareInfo(String... params) {
            ApiClient client = new ApiClient(thisActivity);
            UserDataStore prefs = MusicApplication.getInstance().getPrefStore(thisActivity);
            prefs.putString("Y", "sharefrom");
            prefs.putString(shareId, "shareid");
            try {
                shareInfo = client.post("GetShareInfo&from=Y&id=" + shareId);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void handleShareResult(String result) {
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog)  ;
            if (shareInfo == null) {

                AppUtils.showToast(thisActivity, "分享失败您的网络状态似乎不太好");
            } else {
                if (shareInfo.optInt("error") == 0) {
                    JSONObject info = shareInfo.optJSONObject("info");
                    if (info != null) {
                        AppUtils.showShareDialog(thisActivity, info.optString("title"), info.optString("content"),
                                info.optString("url"), info.optString("picurl"));
                    }

                } else {
                    AppUtils.showToast(thisActivity, shareInfo.optString("msg"));
                }
            }
        }
    }

    /**
     * Layout resource supplied to BasicFragmentAcitivity for this screen.
     */
    @Override
    public int getLayout() {
        return R.layout.album_main_info;
    }

    @Override
    public void onLoader() {

    }

    /**
     * Keeps the widget in albumTopWidget so onDestroy can unregister its receiver.
     */
    @Override
    public TopWidget getTopWidget() {
        albumTopWidget = new TopWidget(this);
        albumTopWidget.setTitle("专辑详情");
        albumTopWidget.hideEdit();
        albumTopWidget.setSearchCode(2);
        return albumTopWidget;
    }

    /**
     * 上拉加载评价
     *
     */
    class LoadMoreReviewsTask extends AsyncTask {
        /**
         * Response for the next page. It stays null when any exception is caught in
         * loadMoreReviews.
         */
        JSONObject result;

        protected Object doInBackground(Object[] params) {
            return loadMoreReviews((String[]) params);
        }

        protected void onPostExecute(Object result) {
            handleLoadMoreResult((String)result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the album id and the current reviewPage as multipart "id" and "page" to
         * "GetSpecialReviews". Every exception is printed and swallowed.
         */
        protected String loadMoreReviews(String... params) {
            MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                multipart.addPart("id", new StringBody(albumId));
                multipart.addPart("page", new StringBody(reviewPage + ""));
                result = apiClient.post("GetSpecialReviews", multipart);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleLoadMoreResult(String result) {
            super.onPostExecute(result);
            // A failed page rolls reviewPage back, so the next load-more asks for the same page
            // again.
            if (this.result == null || this.result.length() == 0) {
                reviewPage--;
                reviewList.stopLoadMore();
                return;
            }

            JSONArray arrayMore = this.result.optJSONArray("reviews");
            // New reviews are appended after the existing ones. With 10 loaded and 5 new, they go
            // to indices 10 to 14.
            int oldSize = reviewArray.length();
            for (int i = 0; i < arrayMore.length(); i++) {
                try {
                    reviewArray.put(oldSize + i, arrayMore.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The adapter reads reviewArray directly, so notifying and resizing shows the appended
            // rows.
            reviewAdapter.notifyDataSetChanged();
            measureListHeight(reviewList);

            // 加载完成，停止加载操作
            reviewList.stopLoadMore();

        }
    }



}
