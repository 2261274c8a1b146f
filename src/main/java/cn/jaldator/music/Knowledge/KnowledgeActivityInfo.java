/*
 * Shows one knowledge article or weekly item in a WebView and lets the user step to neighboring
 * articles, favorite or share it, and save images from it. onLoader reads the article id, weekly
 * flag and title from the launching intent and calls loadArticle, which runs ArticleTask; that
 * task posts the id to one of two endpoints, then loads the returned HTML and the previous/next
 * ids on the main thread. The fields articleId, isWeekly, previousId, nextId and imageUrl are
 * shared state that the buttons, the link handler and the tasks read and rewrite. Each AsyncTask
 * stores its JSON reply in its own result field in the background and reads it back in
 * onPostExecute, since doInBackground returns null. Links tapped in the page are intercepted and
 * routed by their last two path parts to other screens, a download service, an ad lookup or a
 * reload of this screen.
 */
package cn.jaldator.music.Knowledge;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.Adv.AdvActivity;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.Ibox.GiftActivity;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.Tools.ToolActivityBuyCate;
import cn.jaldator.music.User.UserLoginActivity;
import cn.jaldator.service.DownAppService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeActivityInfo extends BasicActivity {

    /**
     * Holds the most recent ArticleTask; each loadArticle call replaces it with a new task,
     * because an AsyncTask instance can be executed only once.
     */
    private ArticleTask articleTask;

    private WebView webView;

    /**
     * Only read when a share fails, where it is hidden; the null check there keeps that step
     * harmless while this field is unset.
     */
    private LinearLayout contentLayout;
    /**
     * Id of the article being shown, kept as a string because it goes into request bodies and
     * query strings; the navigation buttons and the link handler overwrite it before calling
     * loadArticle.
     */
    private String articleId;
    /**
     * Title from the launching intent, passed on unchanged when an ibox link opens GiftActivity.
     */
    private String title;
    private String imageUrl;
    /**
     * Chooses both the endpoint ArticleTask posts to and which HTML field showArticle reads; the
     * link handler sets it true for weekly links and false for the default reload.
     */
    private boolean isWeekly;
    /**
     * Neighbor ids from the last non-weekly reply; optInt yields 0 when "pre" or "next" is absent,
     * and 0 is what the buttons treat as no neighbor.
     */
    private int nextId;
    private int previousId;
    /**
     * Shared client used only by ArticleTask; the other tasks build their own ApiClient per
     * request.
     */
    private ApiClient apiClient;

    private TopWidget topWidget;

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    /**
     * Builds the header and keeps it in topWidget, because onLoader later retitles it when the
     * intent carries "newtitle"; if onLoader ran first, topWidget would still be null there.
     */
    @Override
    public TopWidget getTopWidget() {
        topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        topWidget.setTitle("知识");
        topWidget.setSearchCode(0);
        return topWidget;
    }

    @Override
    public int getLayout() {
        return R.layout.knowledge_view_info;
    }

    @Override
    public void onLoader() {

        apiClient = new ApiClient(thisActivity);

        webView = (WebView) thisActivity.findViewById(R.id.webView_info);
        // Registering the activity as the WebView's context-menu listener is what routes long
        // presses to onCreateContextMenu below.
        webView.setOnCreateContextMenuListener(thisActivity);
        // The "aid" extra becomes the request id; the article links below open this same screen
        // with the same extra.
        articleId = getIntent().getStringExtra("aid");
        isWeekly = getIntent().getBooleanExtra("isWeekly", false);
        title = getIntent().getStringExtra("title");
        // Only the presence of "newtitle" matters; its value is ignored and the header gets the
        // fixed weekly title.
        if (getIntent().getStringExtra("newtitle") != null){
            topWidget.setTitle("每周变化");
        }
        // Starting the load before the listeners are set does not race with them, since
        // showArticle runs later on the main thread.
        loadArticle();

        TextView selectButton = (TextView) findViewById(R.id.button_go_more_select);
        TextView shareButton = (TextView) findViewById(R.id.button_go_more_share);
        TextView previousButton = (TextView) findViewById(R.id.knowledge_lastId);
        TextView nextButton = (TextView) findViewById(R.id.knowledge_next);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favoriting needs a login; otherwise the login screen opens and the favorite is
                // not retried when the user returns.
                if (AppUtils.isLoggedIn(thisActivity)) {
                    // The one-element String array is passed straight through as the varargs
                    // array, so the cast to String[] in doInBackground succeeds; its empty value
                    // is not read.
                    new FavoriteTask().execute(new String[]{""});
                } else {
                    Intent intent = new Intent(thisActivity,
                            UserLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs no login; the task reads the current articleId when it runs.
                new ShareTask().execute(new String[]{""});
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A previousId of 0 means the last reply had no "pre" value. Otherwise, for
                // example, previousId 42 becomes articleId "42" and the same screen reloads in
                // place, with isWeekly left as it is.
                if (previousId == 0) {
                    AppUtils.showToast(thisActivity, "没有上一篇了");
                } else {
                    articleId = "" + previousId;
                    loadArticle();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the previous button, using the "next" id.
                if (nextId == 0) {
                    AppUtils.showToast(thisActivity, "没有下一篇了");
                } else {
                    articleId = "" + nextId;
                    loadArticle();
                }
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

    public void loadArticle() {
        // Without an active, connected network no task starts and the current page stays as it is.
        if (isNetworkAvailable(thisActivity)) {
            // 启动任务获取文章内容
            articleTask = new ArticleTask();
            articleTask.execute(new String[]{""});
        } else {
            AppUtils.showToast(thisActivity, "网络请求数据失败，请打开wifi或移动数据连接");
        }

    }

    // 创建菜单
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                if (item.getTitle() == "保存到手机") {
                    new SaveImageTask().execute(new String[]{imageUrl});
                    result = true;
                }
                return result;
            }
        };
        // The save item is only added for image hits. imageUrl is stored here until the
        // save item hands it to SaveImageTask.
        if (v instanceof WebView) {
            WebView.HitTestResult result = ((WebView) v).getHitTestResult();
            if (result != null) {
                int type = result.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // For both image hit types, getExtra returns the image's URL.
                    imageUrl = result.getExtra();
                    menu.setHeaderTitle("提示");
                    // The item id reuses the WebView's view id; the click listener matches on the
                    // item title, not on this id.
                    menu.add(0, v.getId(), 0, "保存到手机").setOnMenuItemClickListener(
                            menuItemClickListener);
                }
            }
        }
    }

    /**
     * Static so any context can call it; true only when an active network exists and reports
     * itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null) && networkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts a favorite for the current articleId. result and failed are written on the background
     * thread and read by showFavoriteResult on the main thread after onPostExecute.
     */
    private class FavoriteTask extends AsyncTask {
        JSONObject result;
        boolean failed;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestFavorite((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFavoriteResult((String) result);
        }

        @Override
        protected void onPreExecute() {
        }

        protected String requestFavorite(String... params) {
            UserDataStore dataStore = new UserDataStore(thisActivity);
            ApiClient client = new ApiClient(thisActivity);
            try {
                // A uid of "none" or empty sends only the token; otherwise the userid parameter is
                // added. Both request strings use from=A and the current articleId.
                if (dataStore.getString("uid").equals("none")
                        || "".equals(dataStore.getString("uid"))) {
                    result = client.post("SetFavoriteBy" + "&token="
                            + dataStore.getString("userId")+ "&from="
                            + "A" + "&"
                            + "aid=" + articleId);

                } else {
                    result = client.post("SetFavoriteBy" + "&token="
                            + dataStore.getString("userId") + "&userid="
                            + dataStore.getString("uid") + "&from="
                            + "A" + "&"
                            + "aid=" + articleId);

                }
            } catch (ClientProtocolException e) {
                failed = true;
                e.printStackTrace();
            } catch (JSONException e) {
                failed = true;
                e.printStackTrace();
            } catch (IOException e) {
                failed = true;
                e.printStackTrace();
            }
            // The return value is always null; the outcome travels through the result and failed
            // fields.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * A null result field from a thrown exception shows a network error. A null response
         * shows the "already favorited" toast.
         */
        protected void showFavoriteResult(String result) {
            if (this.result != null) {
                if (this.result.optInt("error") == 0) {
                    AppUtils.showToast(thisActivity, "添加收藏成功");
                } else {
                    AppUtils.showToast(thisActivity, this.result.optString("msg"));
                }
            } else if (failed) {
                AppUtils.showToast(thisActivity, "收藏失败，您的网络状态似乎不太好");
            } else {
                AppUtils.showToast(thisActivity, "已经收藏过此篇文章");
            }

        }
    }

    /**
     * Fetches the share title, text, link and picture for the current article and opens the share
     * dialog with them, with a loading dialog covering the request.
     */
    private class ShareTask extends AsyncTask {
        JSONObject result;
        private LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestShare((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showShareResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        protected String requestShare(String... params) {
            ApiClient client = new ApiClient(thisActivity);
            UserDataStore prefStore = MusicApplication.getInstance()
                    .getPrefStore(thisActivity);
            // These two entries record that the pending share came from an article ("A") with this
            // id; the musicbox:share link branch below writes empty strings under the same names.
            prefStore.putString("A", "sharefrom");
            prefStore.putString(articleId, "shareid");
            try {
                // Exceptions are only logged here, leaving result null, which showShareResult
                // reports as a network failure.
                result = client.post("GetShareInfo" + "&" + "from="
                        + "A" + "&id=" + articleId);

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

        protected void showShareResult(String result) {
            // The loading dialog is dismissed first on every path, so a failed or error reply does
            // not leave it showing.
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
            if (this.result == null) {
                AppUtils.showToast(thisActivity, "分享失败"
                        + "您的网络状态似乎不太好");
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.GONE);
                }
            } else {
                // error 0 without an "info" object shows nothing at all; a nonzero error shows the
                // server's "msg".
                if (this.result.optInt("error") == 0) {
                    JSONObject info = this.result.optJSONObject("info");
                    if (info != null) {
                        AppUtils.showShareDialog(thisActivity,
                               info.optString("title"),
                               info.optString("content"),
                               info.optString("url"),
                               info.optString("picurl"));
                    }
                } else {
                    AppUtils.showToast(thisActivity, this.result
                            .optString("msg"));
                }
            }
        }
    }

    /**
     * Loads articleId from the weekly or the article endpoint, chosen by isWeekly at the moment
     * the background request runs.
     */
    private class ArticleTask extends AsyncTask {
        JSONObject result;
        private LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestArticle((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showArticle((String) result);
        }

        @Override
        protected void onPreExecute() {

            progressDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        protected String requestArticle(String... params) {
            // The id is sent as a multipart form field, not in the query string the favorite and
            // share requests use.
            MultipartEntity entity = new MultipartEntity();
            try {
                entity.addPart("id", new StringBody(articleId));
                if (isWeekly) {
                    result = apiClient.post("GetWeeklyById", entity);

                } else {
                    result = apiClient.post("GetZSInfoByIdNew", entity);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelling dismisses the loading dialog here, because onPostExecute does not run for
            // a cancelled task.
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
        }

        protected void showArticle(String result) {
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
            // A missing or empty reply means no article, and the screen closes. Since network
            // errors also leave result null, a failed reload from a link or button closes the
            // whole screen.
            if (this.result == null || this.result.length() == 0) {
                AppUtils.showToast(thisActivity, "该文章不存在");
                thisActivity.finish();
            } else {
                // A nonzero error code shows the server message and closes the screen as well.
                if (this.result.optInt("error") != 0) {
                    AppUtils.showToast(thisActivity, this.result
                            .optString("msg"));
                    thisActivity.finish();
                } else {
                    if (isWeekly) {
                        // Weekly replies carry their markup in "html" and set no neighbor ids, so
                        // previousId and nextId keep the values from the last article.
                        webView.loadDataWithBaseURL("about:blank", this.result.optString("html"), "text/html", "utf-8", null);
                    } else {
                        // 如果是文章的话就设置上下页
                        webView.loadDataWithBaseURL("about:blank", this.result.optString("sHTML"), "text/html", "utf-8", null);
                        previousId = this.result.optInt("pre");
                        nextId = this.result.optInt("next");
                    }

                }
            }

            // The client is set again after every load. It claims every link (it returns true), so
            // the WebView never opens a link itself. The last two path parts of the URL pick the
            // action. For example, ".../article/123" gives linkType "article" and id "123".
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // If the URL has no slash, lastSlash is -1: id is the whole URL and linkType
                    // is empty. For example, "tel:12345" gives linkType "" and falls through to
                    // the tel: check below, which opens it with ACTION_VIEW.
                    int lastSlash = url.lastIndexOf("/");
                    final String id = url.substring(lastSlash + 1, url.length());
                    String parentPath = url.substring(0, Math.max(lastSlash, 0));
                    int parentSlash = parentPath.lastIndexOf("/");
                    String linkType = parentPath
                            .substring(parentSlash + 1, parentPath.length());
                    // Only id 1 opens a screen here. The id must be numeric, because it goes
                    // through Integer.parseInt.
                    if (linkType.equals("module")) {
                        Intent intent = new Intent();
                        if (Integer.parseInt(id) == 1) {
                            intent.setClass(thisActivity,
                                    ToolActivityBuyCate.class);
                            thisActivity.startActivity(intent);
                        }
                    } else if (linkType.equals("article")) {
                        // Article links open a new copy of this screen on top, with an empty
                        // title, instead of reloading in place as the default branch does.
                        Intent intent = new Intent();
                        intent.putExtra("title", "");
                        intent.putExtra("aid", id);
                        intent.setClass(thisActivity,
                                KnowledgeActivityInfo.class);
                        thisActivity.startActivity(intent);
                    } else if (linkType.equals("activity")) {
                        Intent intent = new Intent();
                        intent.putExtra("title", "");
                        intent.putExtra("aid", id);
                        // activity and adment3g links pass the id as "aid" to their own screens in
                        // the same way.
                        intent.setClass(thisActivity, BBSWebInfoActivity.class);
                        thisActivity.startActivity(intent);
                    } else if (linkType.equals("adment3g")) {
                        Intent intent = new Intent();
                        intent.putExtra("title", "");
                        intent.putExtra("aid", id);
                        intent.setClass(thisActivity, AdvActivity.class);
                        thisActivity.startActivity(intent);
                    } else if (linkType.equals("adment")) { // 广告类
                        // Ad links need a server lookup first; AdTask resolves the id to the URL
                        // that is opened.
                        new AdTask().execute(new String[]{id});

                    } else if (linkType.equals("appdown")) {
                        // The confirm dialog's view is returned so its buttons can be wired here;
                        // the download starts only from the OK button.
                        final View dialogView = AppUtils.showConfirmDialog(thisActivity, "软件下载",
                                "是否开始下载应用软件？", false);
                        final Button btnOK = (Button) dialogView
                                .findViewById(R.id.btn_conflrm);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The service is started only when the running check by class name
                                // fails, so repeated downloads do not start it again; the
                                // broadcast below is sent either way.
                                if (!AppUtils
                                        .isServiceRunning(thisActivity,
                                                "cn.jaldator.service.DownAppService")) {
                                    Intent intent = new Intent();
                                    intent.setClass(thisActivity,
                                            DownAppService.class);
                                    startService(intent);
                                }
                                Intent intent = new Intent();
                                // The download request goes out as a broadcast with action
                                // "cn.jaldator.music", msg "DOWNLOAD" and the app id, not as a
                                // service extra.
                                intent.setAction("cn.jaldator.music");
                                intent.putExtra("msg", "DOWNLOAD");
                                intent.putExtra("id", id);
                                thisActivity.sendBroadcast(intent);
                                AppUtils.dismissDialog(thisActivity, dialogView);
                            }
                        });
                        Button btnCancel = (Button) dialogView
                                .findViewById(R.id.btn_cancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppUtils.dismissDialog(thisActivity, dialogView);
                            }
                        });
                    } else {
                        // ibox links open the gift screen with the box id plus this article's id
                        // and title, then close this screen.
                        if (linkType.equals("ibox")) {
                            Intent intent = new Intent(thisActivity,
                                    GiftActivity.class);
                            intent.putExtra("iboxId", id);
                            intent.putExtra("aid", articleId);
                            intent.putExtra("title", title);
                            thisActivity.startActivity(intent);
                            finish();
                            return true;
                        }

                        // Weekly links reload this screen in place; the blank page clears the old
                        // content while the request runs.
                        if (linkType.equals("weekly")) {
                            isWeekly = true;
                            articleId = id;
                            webView.loadDataWithBaseURL("about:blank", " ", "text/html", "utf-8", null);
                            loadArticle();
                        } else if (url.length() != url.replace("musicbox:share", "")
                                .length()) {
                            UserDataStore prefStore = MusicApplication
                                    .getInstance().getPrefStore(thisActivity);
                            prefStore.putString("", "sharefrom");
                            prefStore.putString("", "shareid");
                            AppUtils.shareLink(thisActivity, "分享", url);
                        } else if (url.length() != url.replace("tel:", "").length()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            thisActivity.startActivity(intent);
                        } else {
                            // Any other link reloads in place as a regular article. For example,
                            // ".../topic/88" has linkType "topic" and loads article "88", with
                            // isWeekly reset to false.
                            isWeekly = false;
                            articleId = id;
                            webView.loadDataWithBaseURL("about:blank", " ", "text/html", "utf-8", null);
                            loadArticle();
                        }
                    }
                    return true;
                }
            });
        }

    }

    /**
     * Looks up an ad by the id from an adment link and opens its target URL outside the app.
     */
    private class AdTask extends AsyncTask {
        JSONObject result;
        private LoadingDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestAd((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            openAdUrl((String) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = AppUtils.showLoadingDialog(thisActivity);
        }

        protected String requestAd(String... params) {
            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            ApiClient client = new ApiClient(thisActivity);
            try {
                // params[0] is the id passed to execute, not a field, so each ad link resolves its
                // own id.
                entity.addPart("id", new StringBody(params[0]));
                result = client.post("GetAdById", entity);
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
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
        }

        protected void openAdUrl(String result) {
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
            // A null reply only closes the dialog; a missing "info" object or an empty "f_url"
            // likewise opens nothing.
            if (this.result != null) {
                JSONObject info = this.result.optJSONObject("info");
                String openUrl = info == null ? "" : info.optString(
                        "f_url");
                if (openUrl.length() > 0) {
                    Uri uri = Uri.parse(openUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    thisActivity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Downloads one image into DCIM/jaldator on external storage and reports the outcome as a
     * toast; no loading dialog is shown.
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
         * Saves the imageUrl that the save item hands on from a long press. It returns the toast
         * text for showSaveResult. Any exception, including a URL without a dot (substring(-1)),
         * ends in the "保存失败！" message.
         */
        protected String saveImage(String... params) {
            String imageUrl = params[0];
            String result = "";
            try {
                String filePath = Environment.getExternalStorageDirectory()
                        .toString();
                // If the folder cannot be created, opening the output stream fails later and the
                // outer catch reports it.
                File file = new File(filePath + "/DCIM/jaldator");
                if (!file.exists()){
                    file.mkdirs();
                }
                int dotIndex = imageUrl.lastIndexOf(".");
                String type = imageUrl.substring(dotIndex);
                File imageFile = new File(filePath + "/DCIM/jaldator/"
                        + new Date().getTime() + type);
                // The extension comes from the URL and can contain "/" or "..". Resolving the
                // canonical parent and comparing it with the DCIM/jaldator folder makes sure the
                // file is written only inside that folder.
                File imageDir = imageFile.getCanonicalFile().getParentFile();
                if (imageDir == null
                        || !imageDir.equals(file.getCanonicalFile())) {
                    throw new IOException("无效的文件名");
                }
                URL url = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);
                InputStream inStream = null;
                // inStream is only set on HTTP 200. On any other status an IOException is thrown,
                // and the catch reports the failure.
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    inStream = conn.getInputStream();
                } else {
                    conn.disconnect();
                    throw new IOException("HTTP " + code);
                }
                // Bytes are copied in 4096-byte chunks until read returns -1.
                byte[] buffer = new byte[4096];
                int len = 0;
                FileOutputStream outStream = null;
                boolean saved = false;
                try {
                    outStream = new FileOutputStream(imageFile);
                    while ((len = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                    outStream.close();
                    // saved is set only after close succeeds, so a failed write or close leaves it
                    // false.
                    saved = true;
                } finally {
                    // On failure the partial file is closed and deleted so no truncated image is
                    // left behind; the input stream and the connection are released on both paths.
                    if (!saved) {
                        if (outStream != null) {
                            try {
                                outStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        imageFile.delete();
                    }
                    try {
                        inStream.close();
                    } catch (IOException ignored) {
                    }
                    conn.disconnect();
                }
                // This message is set only when the copy completes, since any exception above
                // jumps to the catch.
                result = "图片已保存至：SD卡的DCIM的jaldator目录中";
            } catch (Exception e) {
                // getLocalizedMessage can return null, which then appears as the text "null" after
                // the prefix.
                result = "保存失败！" + e.getLocalizedMessage();
            }
            return result;
        }

        /**
         * Runs on the main thread with the text that saveImage returned.
         */
        protected void showSaveResult(String result) {
            AppUtils.showToast(thisActivity, result);
        }
    }
}
