/*
 * Shows one forum reply in a WebView by fetching it from the server and filling HTML templates
 * from the app's assets. On load, FetchReplyTask posts two requests in the background: the first
 * finds which page the reply sits on, and the second fetches that one reply. The task's UI-thread
 * callback passes the parsed object to renderReply, and buildPage fills the templates. The page is
 * built up in the shared html field, then finishHtml and showHtml close it and display it. Pulling
 * down repeats the fetch, and pulling up only reports that there are no more pages.
 */
package cn.jaldator.music.BBS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.widget.PullToRefresh.PullToRefreshView;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复详情页
 */
public class BBSWebInfoHFActivity extends BasicActivity
        implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    /**
     * Set in onLoader and cleared in onDestroy only while it still points at this activity, so a
     * closing older screen never clears a newer one.
     */
    public static BBSWebInfoHFActivity instance;
    private Activity activity;
    private String articleId;
    private String replyId;
    private String html;
    private String title;
    private WebView webView;
    private PullToRefreshView refreshView;
    private LoadingDialog loadingDialog;
    /**
     * Read from the "nIsRead" extra with a default of 0 and sent unchanged as the nIsRead field of
     * the second request.
     */
    private int readFlag;
    private BackButtonBinder publicWidget;

    @Override
    public int getLayout() {
        return R.layout.bbs_web_hf_info;
    }

    @Override
    public TopWidget getTopWidget() {
        return null;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public void onLoader() {
        setContentView(R.layout.bbs_web_hf_info);
        this.activity = this;
        instance = this;
        this.readFlag = getIntent().getIntExtra("nIsRead", 0);
        publicWidget = new BackButtonBinder(this);
        publicWidget.bindGoBack();
        webView = (WebView) activity.findViewById(R.id.webView_info);
        refreshView = (PullToRefreshView) activity.findViewById(R.id.main_pull_refresh_view);
        if (refreshView != null) {
            refreshView.setOnHeaderRefreshListener(this);
            refreshView.setOnFooterRefreshListener(this);
        }
        // Shown before the first fetch and dismissed in showResult, whether or not the fetch
        // produced data.
        loadingDialog = AppUtils.showLoadingDialog(activity);
        this.articleId = getIntent().getStringExtra("aid");
        this.replyId = getIntent().getStringExtra("rid");
        //跳转至内容详情页
        ((Button) findViewById(R.id.button_go_info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("aid", articleId);
                intent.putExtra("title", "");
                intent.setClass(activity, BBSWebInfoActivity.class);
                activity.startActivity(intent);
            }
        });
        //设置回复按钮的动作
        initReplyButton();
        //获取当前楼层数据
        new FetchReplyTask().execute(new String[]{""});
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
    public void onDestroy() {
        // Only clears the static reference if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    //设置回复按钮的动作
    private void initReplyButton() {
        //跳转至回复页
        Button button = (Button) activity.findViewById(R.id.button_hf);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("aid", articleId);
                intent.putExtra("yid", replyId);
                intent.putExtra("title", title);
                //判断用户是否已登录
                if (AppUtils.isLoggedIn(activity)) {
                    intent.setClass(activity, BBSPostingActivity.class);
                } else {
                    // A user who is not logged in is sent to the login screen with the same extras
                    // plus the posting screen's class name under "activity".
                    intent.putExtra("activity", "cn.jaldator.music.BBS.BBSPostingActivity");
                    intent.setClass(activity, UserLoginActivity.class);
                }
                activity.startActivity(intent);
            }
        });
    }

    //呈现楼中楼的内容
    public void renderReply(JSONObject info) {
        try {
            buildPage(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void buildPage(JSONObject info) throws JSONException {
        // Each build starts from a fresh copy of the template, so a refresh never stacks new
        // content on top of old content.
        this.html = readAsset("bbsHtml/read2.html");
        AppUtils.log(info.toString());
        html = html.replace("{faceImg}", TextUtils.htmlEncode(info.getString("f_avatar")));
        html = html.replace("{username}", TextUtils.htmlEncode(info.getString("f_uname")));
        // The send-time placeholder is always filled with an empty string.
        String sendTime = "";
        html = html.replace("{sendTime}", sendTime);
        // Content is inserted without htmlEncode, so markup in f_content renders as HTML, while
        // name, avatar and uid are escaped.
        html = html.replace("{content}", info.getString("f_content"));
        html = html.replace("{uid}", TextUtils.htmlEncode(info.getString("f_user_id")));

        //构造楼中楼
        JSONArray nei = info.optJSONArray("f_replay");
        String replyString = "";
        // Each nested reply appends a fresh copy of the hf_nei template and then replaces
        // placeholders across the whole accumulated string. Earlier copies have already had their
        // placeholders filled, so only the newly appended copy changes. A missing f_replay array
        // skips the loop.
        for (int n = 0; nei != null && n < nei.length(); n++) {
            String nstr = readAsset("bbsHtml/hf_nei.html");
            JSONObject neii = nei.optJSONObject(n);
            replyString = replyString + nstr;
            replyString = replyString.replace("{username}", TextUtils.htmlEncode(neii.getString("name")));
            replyString = replyString.replace("{content}", neii.getString("replay"));
            replyString = replyString.replace("{sendTime}", AppUtils.formatTime(neii.getString("time")));
        }

        // With no nested replies, whether the array is missing or empty, the block is hidden with
        // "none"; otherwise it is set to "visible".
        if (replyString.length() == 0) {
            html = html.replace("{isShowNei}", "none");
        } else {
            html = html.replace("{isShowNei}", "visible");
        }

        html = html.replace("{hf-nei}", replyString);

        //积分展开内容
        JSONArray jInfo = info.optJSONArray("f_point");
        // A missing or empty f_point array removes the placeholder entirely.
        if (jInfo == null || jInfo.length() == 0) {
            html = html.replace("{jfdiv}", "");
        } else {
            String jfdiv = readAsset("bbsHtml/jfdiv.html");
            String jfdivString = "";
            // Each record gets its own jf.html copy, and its time and record text each fill two
            // placeholders. For example, three records give three copies joined in order, and jnum
            // becomes "3".
            for (int j = 0; j < jInfo.length(); j++) {
                String jstr = readAsset("bbsHtml/jf.html");
                JSONObject jObject = jInfo.optJSONObject(j);
                jstr = jstr.replace("{juser}", TextUtils.htmlEncode(jObject.getString("f_username")));
                jstr = jstr.replace("{jfnum}", TextUtils.htmlEncode(jObject.getString("f_point")));
                jstr = jstr.replace("{hhnum}", TextUtils.htmlEncode(jObject.getString("f_prestige")));
                jstr = jstr.replace("{sendtime1}", AppUtils.formatTime(jObject.getString("f_timefield")));
                jstr = jstr.replace("{sendtime2}", AppUtils.formatTime(jObject.getString("f_timefield")));
                jstr = jstr.replace("{context1}", TextUtils.htmlEncode(jObject.getString("f_record")));
                jstr = jstr.replace("{context2}", TextUtils.htmlEncode(jObject.getString("f_record")));
                jfdivString = jfdivString + jstr;
            }
            jfdiv = jfdiv.replace("{jflist}", jfdivString);
            jfdiv = jfdiv.replace("{jnum}", jInfo.length() + "");
            html = html.replace("{jfdiv}", jfdiv + "");
        }
        this.finishHtml();
    }

    public void finishHtml() {
        // readAsset already drops the template line breaks, so stripping \n and \r here mostly
        // removes line breaks that came from the JSON values.
        html = html + "</body></html>";
        html = html.trim();
        html = html.replaceAll("\n", "");
        html = html.replaceAll("\r", "");
        this.showHtml(html);
    }

    //html 在网页上基于webview 呈现出来
    public void showHtml(String html) {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The page is loaded with an about:blank base URL. Link taps are passed to
        // AppUtils.overrideUrlLoading together with this activity and articleId, and its boolean
        // result tells the WebView whether the app handled the URL.
        webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return AppUtils.overrideUrlLoading(BBSWebInfoHFActivity.this.activity, null, url, articleId, null);
            }
        });
        // Both indicators are completed because rendering may follow either the first load or a
        // pull-down refresh.
        refreshView.onFooterRefreshComplete();
        refreshView.onHeaderRefreshComplete();
    }

    /**
     * Returns the asset's lines joined with no separator, or null if opening or reading throws.
     * The reader is closed in finally in both cases.
     */
    public String readAsset(String asset) {
        String totalStr = null;
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(asset));
            bufReader = new BufferedReader(inputReader);
            totalStr = "";
            String line = "";
            while ((line = bufReader.readLine()) != null)
                totalStr += line;
        } catch (Exception e) {
            e.printStackTrace();
            totalStr = null;
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return totalStr;
    }

    /**
     * Blanks the WebView and fetches again only when a network is available; otherwise the page
     * stays empty. Returns early if the WebView is not yet bound.
     */
    public void reload() {
        this.html = null;
        if (webView == null) {
            return;
        }
        webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        webView.clearCache(true);
        FetchReplyTask fetchTask = new FetchReplyTask();
        if (AppUtils.isNetworkAvailable(activity)) {
            fetchTask.execute(new String[]{""});
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        this.html = null;
        webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        webView.clearCache(true);
        FetchReplyTask fetchTask = new FetchReplyTask();
        if (AppUtils.isNetworkAvailable(activity)) {
            fetchTask.execute(new String[]{""});
        } else {
            // When offline no task will run to end the refresh, so the header indicator is stopped
            // here.
            view.onHeaderRefreshComplete();
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The second request asks for a single reply, so pulling up always shows the last-page
        // dialog and ends the footer indicator at once.
        new AlertDialog.Builder(activity)
                .setMessage("已经达到最后一页")
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        refreshView.onFooterRefreshComplete();
    }

    //从服务器获取当前楼层的内容
    private class FetchReplyTask extends AsyncTask {
        JSONObject info;
        JSONObject response;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchReply((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background requests.
            webView.clearCache(true);
        }

        protected String fetchReply(String... p) {
            ApiClient apiClient = new ApiClient(activity);
            try {
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("topicid", new StringBody(articleId, Charset.forName("UTF-8")));
                reqEntity.addPart("reviewid", new StringBody(replyId, Charset.forName("UTF-8")));
                // The "page" from this response becomes the "start" of the second request; if the
                // key is missing, optString sends an empty string.
                JSONObject postPosition = apiClient.post("findpost", reqEntity);

                reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("rid", new StringBody(replyId, Charset.forName("UTF-8")));
                reqEntity.addPart("start", new StringBody(postPosition.optString("page"), Charset.forName("UTF-8")));
                // Only one reply is requested.
                reqEntity.addPart("limit", new StringBody("1", Charset.forName("UTF-8")));
                reqEntity.addPart("nIsRead", new StringBody(readFlag + "", Charset.forName("UTF-8")));

                response = apiClient.post("GetReviewById", reqEntity);

                // If "info" is missing or any request fails, the exception is caught and info
                // stays null, which showResult reports with a toast.
                info = response.getJSONObject("info");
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

        protected void showResult(String result) {
            AppUtils.dismissLoadingDialog(
                    BBSWebInfoHFActivity.this.activity,
                    BBSWebInfoHFActivity.this.loadingDialog
            );
            // Without data, only the header indicator is completed, because no page is rendered.
            if (info != null) {
                renderReply(info);
            } else {
                AppUtils.showToast(activity, "无效的帖子数据");
                refreshView.onHeaderRefreshComplete();
            }
        }
    }
}
