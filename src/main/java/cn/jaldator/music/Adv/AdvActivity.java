/*
 * Shows an ad or web page in a WebView, reached either from a "url" intent extra or by asking the
 * server for the ad named by the "aid" extra. onLoader configures the WebView and registers a
 * login broadcast receiver, then calls onRefresh, which loads the URL or starts LoadAdTask. OAuth
 * URLs are sent to the login screen when no user is signed in, and MessageReceiver resumes them
 * after a "loginOK" broadcast. Pages talk back through the "nxhapp" JavaScript bridge: they pass a
 * signature that AppCheckTask verifies, which sets shareReady, and share data that share() uses.
 * Otherwise share() falls back to ShareInfoTask.
 */
package cn.jaldator.music.Adv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.net.ApiUrls;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.ProgressWebView.ProgressWebView;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.User.UserLoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvActivity extends BasicActivity {

    /**
     * Static handle to the most recent instance, set in onLoader and never cleared here.
     */
    public static AdvActivity instance = null;

    private Activity activity = null;
    private ProgressWebView webView = null;
    private BackButtonBinder webHelper = null;
    private String imageUrl = null;
    private ApiClient apiClient = null;
    private LoadAdTask adTask = null;
    /**
     * When true, the server is asked for an HTML download page, which is rendered inline instead
     * of being loaded from a URL.
     */
    private boolean appDown = false;
    /**
     * Only consulted in showAd: the ad's f_url is opened in the system browser and this activity
     * finishes.
     */
    private boolean openInBrowser = false;
    /**
     * Direct page address from the "url" extra; when null, onRefresh falls back to loadAd. Also
     * handed to AppUtils.overrideUrlLoading.
     */
    private String url = null;

    /**
     * OAuth address remembered while the login screen is open, replayed by MessageReceiver through
     * interceptLoginUrl.
     */
    private String pendingUrl = null; // 因要登用户录单独定义
    private boolean needLogin = false;

    /**
     * File chooser callback for requestCode 1; it is answered once and then set to null so a stale
     * result is not delivered twice.
     */
    private ValueCallback<Uri> uploadCallback = null;
    /**
     * Request code whose result is turned into a file name and pushed to the page's
     * MusicSetFilename function.
     */
    private final int requestType = 2;
    private String filePath = null;
    private String adId=null;

    /**
     * Share payload (title, desc, linkurl, imgUrl, platform) posted by the page through
     * NXHMusicBoxNXHShare.
     */
    private JSONObject shareData = null;
    /**
     * Set only after the server accepts the page's H5APPCheck signature; until then share() always
     * asks the server for share info.
     */
    private boolean shareReady = false;

    /**
     * Replaces the literal placeholder "uid=@&sid=@&btime=@&code=@" with the stored session
     * values, but only when the user is logged in and the URL also contains the required marker
     * text. In any other case the URL is returned unchanged.
     */
    private String fillUserParams(String _url) {
        if (AppUtils.isLoggedIn(activity)
                && _url.contains("uid=@&sid=@&btime=@&code=@") && _url.contains("examplebrand")) {
            UserDataStore prefs = MusicApplication.getInstance().getPrefStore(activity);
            // Example: "...?uid=@&sid=@&btime=@&code=@" becomes
            // "...?uid=7&sid=ab&btime=123&code=x" when the store holds uid 7, sid ab, btime 123
            // and code x.
            _url = _url.replace("uid=@&sid=@&btime=@&code=@", "uid="
                    + prefs.getString("uid") + "&sid="
                    + prefs.getString("sid") + "&btime="
                    + prefs.getString("btime") + "&code="
                    + prefs.getString("code"));
        }
        return _url;
    }

    /**
     * Offers a single "save to phone" item when an image is long-pressed inside the WebView. The
     * tapped image URL is kept in imageUrl so the menu listener can hand it to SaveImageTask.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getTitle() == "保存到手机") {
                    new SaveImageTask().execute(new String[]{imageUrl});
                    return true;
                }

                return false;
            }
        };
        // Only a WebView can report what was pressed; for any other view the result stays null and
        // no menu is built.
        WebView.HitTestResult result = null;
        if (v instanceof WebView) {
            result = ((WebView) v).getHitTestResult();
        }

        if (null == result)
            return;

        int type = result.getType();
        // Plain images and images wrapped in links both qualify; any other hit type, such as text
        // or a bare link, leaves the menu empty.
        if (type == WebView.HitTestResult.IMAGE_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
        }
        else {
            return;
        }

        // Menu菜单上标题栏设置
        menu.setHeaderTitle("提示");

        // For image hits, getExtra holds the image source URL.
        imageUrl = result.getExtra();
        menu.add(0, v.getId(), 0, "保存到手机").setOnMenuItemClickListener(listener);

    }

    /**
     * Downloads an image off the UI thread into DCIM/examplebrand on external storage, then
     * reports the outcome in a toast.
     */
    private class SaveImageTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return saveImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showSaveResult((String) s);
        }

        /**
         * Works out the extension from the last "." in the URL, names the file after the current
         * epoch milliseconds, and streams the response into it. Every exception is turned into a
         * failure message rather than thrown, so onPostExecute always receives a string.
         */
        protected String saveImage(String... params) {
            String imageUrl = params[0];
            try {
                String imgSave = Environment.getExternalStorageDirectory()
                        .toString();
                File f = new File(imgSave + "/DCIM/examplebrand");
                if (!f.exists()) {
                    f.mkdirs();
                }
                int pos = imageUrl.lastIndexOf(".");
                String ext = imageUrl.substring(pos);
                long nowTime = new Date().getTime();
                f = new File(imgSave + "/DCIM/examplebrand/" + nowTime + ext);

                URL url = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20 * 1000);
                InputStream is = null;
                // Any status other than 200 leaves the stream null, and the read loop below then
                // fails into the catch block.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    is = conn.getInputStream();
                // 4 << 10 is a 4096-byte copy buffer.
                byte[] tempbyte = new byte[4 << 10];
                int i = 0;
                FileOutputStream fs = null;
                try {
                    fs = new FileOutputStream(f);
                    while ((i = is.read(tempbyte)) != -1) {
                        fs.write(tempbyte, 0, i);
                    }
                } finally {
                    // Both streams and the connection are released even when the copy fails part
                    // way.
                    if (fs != null)
                        fs.close();
                    if (is != null)
                        is.close();
                    conn.disconnect();
                }

                return "图片已保存至：SD卡的DCIM的examplebrand目录中";
            }
            catch (Exception e) {
                return "保存失败！" + e.getLocalizedMessage();
            }
        }

        protected void showSaveResult(String s) {
            AppUtils.showToast(activity, s);
        }

    }

    /**
     * With a server-verified page (shareReady) and page-supplied shareData, shares directly: to
     * specifyPlatform if one is given, otherwise to the platform named in shareData. Any other
     * state, including shareReady without shareData, falls through to ShareInfoTask, which fetches
     * share text from the server and shows a share dialog.
     */
    private void share( String specifyPlatform) {
        if(shareReady){
            // Used by NXHMusicBoxAppShare, where the page names the target platform.
            if(specifyPlatform!=null && shareData!=null){
                String title = shareData.optString("title"); // title从H5要过来
                String desc = shareData.optString("desc");  // desc 从H5要过来
                String linkUrl = shareData.optString("linkurl");  // 链接从H5要过来

                String imgUrl = shareData.optString("imgUrl"); // 图片要从H5要过来
                AppUtils.shareToPlatform(activity, title, desc, linkUrl, imgUrl,specifyPlatform);
                return;
            }
            // Used by the share button, which calls share(null), so the platform comes from the
            // page's own data.
            if(shareData!=null){
                String title = shareData.optString("title"); // title从H5要过来
                String desc = shareData.optString("desc");  // desc 从H5要过来
                String linkUrl = shareData.optString("linkurl");  // 链接从H5要过来

                String imgUrl = shareData.optString("imgUrl"); // 图片要从H5要过来
                String platform = shareData.optString("platform");
                AppUtils.shareToPlatform(activity, title, desc, linkUrl, imgUrl,platform);
                return;
            }
        }
        // The empty string array is a placeholder; ShareInfoTask reads its id from the preference
        // store.
        new ShareInfoTask().execute(new String[]{""});
    }

    /**
     * 加载广告
     */
    public void loadAd() {
        // Without an active connection no request is made and a network error is shown.
        if (isNetworkConnected(activity)) {
            adTask = new LoadAdTask();
            adTask.execute(new String[]{""});
        }
        else {
            AppUtils.showNetworkError(activity, false);
        }
    }

    // 系统Intent返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Request code 1 belongs to the WebView file chooser. A cancelled or empty result still
        // calls back with null, so the page is not left waiting.
        if (requestCode == 1) {
            if (null == uploadCallback) {
                return;
            }
            Uri uri = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                uri = intent.getData();
            }
            // The callback is answered and then dropped, so a later result with the same code
            // returns early.
            uploadCallback.onReceiveValue(uri);
            uploadCallback = null;
        }

        // A picked file is resolved to a path, and only its last segment is passed to the page.
        if (requestCode == requestType) {
            Uri uri = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                uri = intent.getData();
            }
            if (uri != null) {
                filePath = AppUtils.getFilePath(activity, uri);
                if (filePath != null) {
                    // Example: "/storage/music/it's.mp3" gives position at the last "/", so the
                    // name is "it's.mp3", escaped to "it\'s.mp3" for the single-quoted JS literal.
                    int position = filePath.lastIndexOf("/");
                    int endIndex = filePath.length();

                    // 文件名放进JS字符串前转义
                    String fileName = filePath.substring(position + 1, endIndex)
                            .replace("\\", "\\\\").replace("'", "\\'");

                    // The page must define MusicSetFilename for this call to have any effect.
                    String javascript = "javascript:MusicSetFilename('" + fileName + "')"; // 调用Js函数
                    webView.loadUrl(javascript); // 加载JS代码
                }
            }
        }
    }

    /**
     * Back steps through WebView history and closes the activity only when there is none left.
     * Every key, Back included, returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 捕获返回键
            // 能后退就后退
            if (webView.canGoBack()) {
                webView.goBack(); // 后退
            }
            else { // 否则关闭页面
                activity.finish();
            }
            return false;
        }
        return false;
    }

    /**
     * 监测网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        // Reports whether the active network is present and connected; being connected does not
        // guarantee that the server can be reached.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * 请求广告
     */
    private class LoadAdTask extends AsyncTask {

        /**
         * Shown in onPreExecute and dismissed either in showAd or in onCancelled, because
         * onPostExecute does not run for a cancelled task.
         */
        private LoadingDialog loadingDialog;
        /**
         * Written on the background thread and read in showAd; it stays null when the request
         * throws.
         */
        JSONObject result;

        @Override
        protected void onPreExecute() {
            // The cache is cleared so the ad page is fetched fresh.
            loadingDialog = AppUtils.showLoadingDialog(activity);
            webView.clearCache(true); // 清除缓存
        }

        @Override
        protected Object doInBackground(Object... params) {
            return requestAd((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showAd((String) s);
        }

        /**
         * Builds a multipart form with the ad id and posts it to one of two endpoints depending on
         * appDown. The parsed reply is kept in the result field, and the method always returns
         * null, so showAd relies on that field rather than its argument.
         */
        protected String requestAd(String... params) {
            ApiClient apiClient = new ApiClient(activity);

            try {
                // 创建表单数据提交到服务器
                MultipartEntity entity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);
                StringBody body = new StringBody(adId, Charset.forName("UTF-8"));
                entity.addPart("id", body);

                // For download pages the id is sent twice: in the query of the endpoint name and
                // as the "id" form part.
                if (appDown) { // 下载的网页广告
                    result = apiClient.post("GetAppDownHtml&id=" + adId, entity);
                }
                else {
                    UserDataStore prefs = new UserDataStore(activity);
                    String userId = prefs.getString("userId");

                    // Session fields are attached when the user is logged in or the stored userId
                    // is "none"; otherwise the ad is requested with the id alone.
                    if (AppUtils.isLoggedIn(activity) || userId.equals("none")) {
                        String uid = prefs.getString("uid");
                        String sid = prefs.getString("sid");
                        String btime = prefs.getString("btime");
                        String code = prefs.getString("code");

                        StringBody uidStringBody = new StringBody(uid, Charset.forName("UTF-8"));
                        StringBody sidStringBody = new StringBody(sid, Charset.forName("UTF-8"));
                        StringBody btimeStringBody = new StringBody(btime, Charset.forName("UTF-8"));
                        StringBody codeStringBody = new StringBody(code, Charset.forName("UTF-8"));

                        entity.addPart("userid", uidStringBody);
                        entity.addPart("sid", sidStringBody);
                        entity.addPart("btime", btimeStringBody);
                        entity.addPart("code", codeStringBody);
                    }

                    // All three exception types are only logged, leaving result null, which showAd
                    // treats as "nothing to show".
                    result = apiClient.post("GetAdById", entity);
                }
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Closes the loading dialog on cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppUtils.dismissLoadingDialog(activity, loadingDialog);
        }

        /**
         * Chooses among three outcomes: inline HTML for download pages, the system browser, or the
         * in-app WebView. A null result only closes the dialog.
         */
        protected void showAd(String s) {
            AppUtils.dismissLoadingDialog(activity, loadingDialog);

            if (result != null) {
                if (appDown) {

                    String html = result.optString("sHTML");
                    // File downloads triggered inside the page are passed to an external
                    // ACTION_VIEW handler; only http and https links are accepted.
                    webView.setDownloadListener(new DownloadListener() {

                        @Override
                        public void onDownloadStart(String url, String userAgent,
                                                    String contentDisposition, String mimetype,
                                                    long contentLength) {
                            if (url == null || !(url.startsWith("http://") || url.startsWith("https://")))
                                return;

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    // The HTML comes from the server's sHTML field, with about:blank as its base,
                    // so relative links in it have no site to resolve against.
                    webView.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null); // 加载HTML页面
                }
                else if (openInBrowser) { // 用系统浏览器
                    JSONObject jInfo = result.optJSONObject("info");
                    if (jInfo == null) {
                        AppUtils.showToast(activity, "返回数据为空");
                    }
                    else {
                        // f_url gets the same session placeholder filling as the intent URL before
                        // use.
                        String url = jInfo.optString("f_url");
                        url = fillUserParams(url);
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent); // 用系统流览器
                        }
                        // The activity finishes even when the URL was not http(s) and nothing was
                        // opened.
                        finish();
                    }
                }
                else {
                    // 要用APP浏览器
                    JSONObject jInfo = result.optJSONObject("info");
                    if (jInfo == null) {
                        AppUtils.showToast(activity, "返回数据为空");
                    }
                    else {
                        String url = jInfo.optString("f_url");
                        url = fillUserParams(url);
                        webView.setDownloadListener(new DownloadListener() {

                            @Override
                            public void onDownloadStart(String url, String userAgent,
                                                        String contentDisposition, String mimetype,
                                                        long contentLength) {
                                if (url == null || !(url.startsWith("http://") || url.startsWith("https://")))
                                    return;

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        });
                        // Loads through the WebView, so the WebViewClient set in onRefresh still
                        // intercepts OAuth and other links.
                        webView.loadUrl(url);
                    }
                }
            }
        }
    }

    /**
     * 分享准备
     */
    private class ShareInfoTask extends AsyncTask {

        /**
         * Opened in onPreExecute and always dismissed in showShareResult.
         */
        private LoadingDialog loadingDialog;
        JSONObject result;
        private UserDataStore prefs;
        private String shareId;
        /**
         * Created in onPreExecute, which runs on the UI thread before the background post.
         */
        private ApiClient apiClient;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestShareInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showShareResult((String) s);
        }

        @Override
        protected void onPreExecute() {
            // The share id is read from the store where onLoader saved adId under "share_aid".
            loadingDialog = AppUtils.showLoadingDialog(activity);
            prefs = new UserDataStore(activity);
            apiClient = new ApiClient(activity);
            shareId = prefs.getString("share_aid");
        }

        protected String requestShareInfo(String... params) {
            try {
                // 创建表单数据提交到服务器
                MultipartEntity entity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);

                // The "from" part is the fixed value "D"; "id" carries the saved share id.
                StringBody body = new StringBody("D");
                entity.addPart("from", body);

                body = new StringBody(shareId);
                entity.addPart("id", body);

                result = apiClient.post("GetShareInfo", entity);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showShareResult(String s) {
            AppUtils.dismissLoadingDialog(activity, loadingDialog);
            // Repeats the store call that onLoader uses for "share_aid", this time with an empty
            // string, after each share attempt, whether it succeeded or not.
            prefs.putString("", "share_aid");

            if (result != null) {
                // An error code of 0 means success; any other code shows the server's msg text.
                if (result.optInt("error") == 0) {
                    try {
                        JSONObject jInfo = result.getJSONObject("info");
                        String title = jInfo.optString("title");
                        String msg = jInfo.optString("content");
                        String imageUrl = jInfo.optString("picurl");
                        // The page's own sign-in values are not handed on in the shared link.
                        String url = webView.getUrl();
                        if (url != null) url = url.replaceAll("([?&](uid|userid|sid|btime|code)=)[^&#]*", "$1@");

                        AppUtils.showShareDialog(activity, title, msg, url, imageUrl);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                else {
                    // 返回有错误信息
                    AppUtils.showToast(activity, result.optString("msg"));
                }
            }
            else {
                // 请求失败
                AppUtils.showToast(activity, "分享失败您的网络状态似乎不太好");
            }
        }
    }

    // 退出
    @Override
    public void onDestroy() {
        // The receiver registered in onLoader is removed here; unregisterMessageReceiver skips the
        // call when none is registered.
        super.onDestroy();
        // 解除广播
        unregisterMessageReceiver();
    }

    /**
     * Layout hook for BasicActivity; adv_view has to supply the close, share, refresh, title and
     * progress WebView ids used in onLoader.
     */
    @Override
    public int getLayout() {
        return R.layout.adv_view;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        return null;
    }

    /**
     * Set-up path run by BasicActivity. Order matters: the receiver is registered before any login
     * can be started, adId is saved before a share can run, and onRefresh comes last so every
     * setting and client is already in place.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onLoader() {

        // Both fields point at this activity so the inner tasks and listeners can use it as a
        // Context.
        instance = this;
        activity = this;
        apiClient = new ApiClient(activity);

        // 注册广播
        registerMessageReceiver();
        // "gologin" only opens the login screen after loading starts; the broadcast that follows
        // still goes to MessageReceiver.
        url = getIntent().getStringExtra("url");
        needLogin = getIntent().getBooleanExtra("gologin", false);

        Button btnClose = (Button) activity.findViewById(R.id.button_go_close);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        TextView textTitle = (TextView) activity.findViewById(R.id.album_title);
        webView = (ProgressWebView) activity.findViewById(R.id.ProgresswebView_info);

        WebSettings settings = webView.getSettings();
        // Password and form-data saving are turned off, while JavaScript and window.open are
        // turned on for the bridge pages.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false); // 不能放大缩小
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // 启用JS的window.open操作

        // The UA suffix lets pages tell they are running inside this app.
        settings.setUserAgentString(settings.getUserAgentString() + " NXHMusicBox");
        settings.setLoadWithOverviewMode(true);

        // 动态设置缩放的参数
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mDensity = dm.densityDpi; // 取得屏幕的密度

        // High, extra-high and TV densities zoom out (FAR), low density zooms in (CLOSE), and
        // medium and every other density use MEDIUM.
        if (mDensity == DisplayMetrics.DENSITY_HIGH) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }
        else if (mDensity == DisplayMetrics.DENSITY_LOW) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        }
        else if (mDensity == DisplayMetrics.DENSITY_XHIGH) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        else if (mDensity == DisplayMetrics.DENSITY_TV) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        else {
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }

        // Narrow columns with a wide viewport make desktop-width pages fit the screen width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);

        // 暴露JS接口
        webView.addJavascriptInterface(new NXHJavaScriptInterface(), "nxhapp");
        // Besides the "nxhapp" bridge added just above, this client takes over JS alerts and
        // drives the progress bar built into ProgressWebView.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Replaces the stock alert with a titled dialog holding one confirm button.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()).setTitle("对话框").setMessage(message).setPositiveButton("确定", null);

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Swallowing every key, Back included, means only the button can close the
                        // dialog, together with setCancelable(false).
                        return true;
                    }
                });

                builder.setCancelable(false);
                builder.create().show();
                // The alert is confirmed at once, so page scripts carry on without waiting for the
                // user to tap the button.
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                ProgressBar progressBar;
                progressBar = webView.getProgressBar();

                // The bar hides at 100% and reappears on the next load's first lower value.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }

        });

        // Routes long presses to onCreateContextMenu for the image save menu.
        webView.setOnCreateContextMenuListener(activity);

        webView.getSettings().setDomStorageEnabled(true); // 启用HTML5数据存储
        webView.getSettings().setJavaScriptEnabled(true);

        // BackButtonBinder is attached to this WebView so its back handling follows the WebView's
        // history.
        webHelper = new BackButtonBinder(this);
        webHelper.bindGoBack(webView);

        adId = getIntent().getStringExtra("aid");
        // 将adId保存
        UserDataStore userDataStore=new UserDataStore(activity);
        // Saved so ShareInfoTask can later look up the share id by "share_aid".
        userDataStore.putString(adId,"share_aid");

        appDown = getIntent().getBooleanExtra("isAPPDown", false);
        openInBrowser = getIntent().getBooleanExtra("isBrowser", false);

        // Only non-download pages get a working refresh button; in download mode its listener is
        // not set.
        if (appDown) {
            textTitle.setText("热门推荐");
        }
        else {
            textTitle.setText("网页");

            Button button = (Button) activity.findViewById(R.id.button_refresh);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    webView.reload();
                }
            });
        }

        Button btnShare = (Button) activity.findViewById(R.id.button_share);
        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                share(null);
            }
        });

        // Starts the first load; it also installs the WebViewClient, so it must run before any
        // page is loaded.
        onRefresh();

        // Login opens after the load has started, so the page shows up behind it.
        if (needLogin)
            startActivity(new Intent(this, UserLoginActivity.class));

    }

    /**
     * Installs the URL-intercepting client on every call, then either loads url or requests the
     * ad.
     */
    @Override
    public void onRefresh() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView only when interceptLoginUrl sent the user to
                // log in; every other link is decided by AppUtils.overrideUrlLoading.
                if (interceptLoginUrl(url))
                    return true;

                return AppUtils.overrideUrlLoading(activity, webView, url, adId, AdvActivity.this.url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page gets a call to NXHMusicBoxAppInitConfig; pages that reply
                // through the bridge start the signature check and share setup.
                view.loadUrl("javascript:NXHMusicBoxAppInitConfig()");
            }
        });

        // The return below means a page address always wins over the ad request.
        if (url != null) {
            // 如果有网址就加载
            url = fillUserParams(url);
            if (isOAuthUrl(url)) {

                if (AppUtils.isLoggedIn(activity)) {
                    // 已经登录
                    UserDataStore prefs = MusicApplication.getInstance().getPrefStore(activity);
                    // Session values are appended with a leading "&", so the OAuth URL is expected
                    // to already hold a query string. The same suffix is built in
                    // interceptLoginUrl.
                    String _url = url + "&appId=123&userid=" + prefs.getString("uid") + "&sid=" + prefs.getString("sid") + "&code=" + prefs.getString("code") + "&btime=" + prefs.getString("btime");
                    webView.loadUrl(_url);
                }
                else {
                    // The OAuth URL is parked until MessageReceiver hears "loginOK" or
                    // "loginCancel".
                    pendingUrl = url;
                    // 启动登录
                    AppUtils.openActivity(activity, UserLoginActivity.class);
                }
            }
            else {
                webView.loadUrl(url);
            }
            return;
        }

        // Reached only when no "url" extra was given.
        loadAd();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    // ////////////////////////////////
    // 截断处理
    // ////////////////////////////////

    private boolean isOAuthUrl(String url) {
        // A URL counts as OAuth when it starts with the configured OAuth URL and, if that URL has
        // a host, its host matches case-insensitively. Null or empty inputs return false.
        String oauthUrl = ApiUrls.getOAuthUrl();
        if (url == null || oauthUrl == null || oauthUrl.length() == 0 || !url.startsWith(oauthUrl))
            return false;
        String oauthHost = Uri.parse(oauthUrl).getHost();
        return oauthHost == null || oauthHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * Returns true only when the user is not logged in and the login screen was opened. For a
     * logged-in user the URL is reloaded with session values, and false is returned.
     */
    private boolean interceptLoginUrl(String url) {
        boolean result = false;
        if (isOAuthUrl(url)) {
            if (AppUtils.isLoggedIn(activity)) {
                // 已经登录
                UserDataStore prefs = MusicApplication.getInstance().getPrefStore(activity);
                String _url = url + "&appId=123&userid=" + prefs.getString("uid") + "&sid=" + prefs.getString("sid") + "&code=" + prefs.getString("code") + "&btime=" + prefs.getString("btime");
                webView.loadUrl(_url);
            }
            else {
                pendingUrl = url;
                // 启动登录
                AppUtils.openActivity(activity, UserLoginActivity.class);
                // With the load blocked, the WebView keeps its current page while login is shown.
                result = true;
            }
        }
        return result;
    }

    // ////////////////////////////////
    // 广播处理
    // ////////////////////////////////

    // 注册广播接收器
    public void registerMessageReceiver() {
        // Listens for the app-wide "cn.jaldator.music" action, through which the login screen
        // reports its outcome.
        receiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.jaldator.music");
        registerReceiver(receiver, filter);
    }

    // 退出广播
    public void unregisterMessageReceiver() {
        // A null receiver means nothing is registered, so repeated calls do nothing.
        if (receiver == null)
            return;
        unregisterReceiver(receiver);
        receiver = null;
    }

    // 广播接收器
    private MessageReceiver receiver;

    // 广播
    class MessageReceiver extends BroadcastReceiver {

        public MessageReceiver() {

        }

        /**
         * "loginOK" replays pendingUrl, which is now loaded with session values; with no pending
         * URL, isOAuthUrl returns false and nothing happens. "loginCancel" closes the activity,
         * and any other message is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getExtras().getString("msg");
            if (msg.equals("loginOK")) {
                interceptLoginUrl(pendingUrl);
            }
            else {
                if (msg.equals("loginCancel")) {
                    activity.finish();
                }
            }
        }
    }
    // ////////////////////////////////
    // 与H5通讯接口
    // ////////////////////////////////

    final class NXHJavaScriptInterface {

        NXHJavaScriptInterface() {
        }

        /**
         * Not called on the UI thread.
         */
        @JavascriptInterface
        public void NXHMusicBoxCallAPP(String inFunctionName, final String inJsonString) {
            // Dispatches on the function name sent by the page: config starts the server signature
            // check, NXHShare stores share data, and AppShare shares to a named platform. Unknown
            // names and JSON that fails to parse are ignored.
            if (inFunctionName.equals("NXHMusicBoxNXHConfig")) {
                try {// 直接现在就认证
                    JSONObject jsonObject = new JSONObject(inJsonString);
                    final String appId = jsonObject.optString("appId");
                    final String timestamp = jsonObject.optString("timestamp");
                    final String nonceStr = jsonObject.optString("nonceStr");
                    final String signature = jsonObject.optString("signature");
                    // The AsyncTask is started from the UI thread because this bridge method runs
                    // on a WebView background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AppCheckTask(appId, timestamp, nonceStr, signature).execute(new String[]{""});
                        }
                    });
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (inFunctionName.equals("NXHMusicBoxNXHShare")) {
                try {
                    // Replaces any earlier share data; a parse failure keeps the old value.
                    shareData = new JSONObject(inJsonString);
                }
                catch (JSONException e) {
                }
            }
            else if (inFunctionName.equals("NXHMusicBoxAppShare")) {
                try {
                    JSONObject jsonObject = new JSONObject(inJsonString);
                    final String platform = jsonObject.optString("platform");
                    // share() is also moved to the UI thread, since it may start ShareInfoTask and
                    // show UI.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            share(platform);
                        }
                    });
                }
                catch (JSONException e) {
                }
            }

        }
    }

    /**
     * Posts the page's appId, timestamp, nonceStr and signature to H5APPCheck, and turns on direct
     * sharing when the server accepts them.
     */
    private class AppCheckTask extends AsyncTask {
        JSONObject result;
        private LoadingDialog loadingDialog;
        private String appId;
        private String timestamp;
        private String nonceStr;
        private String signature;

        public AppCheckTask(String appId, String timestamp, String nonceStr, String signature) {
            this.appId = appId;
            this.timestamp = timestamp;
            this.nonceStr = nonceStr;
            this.signature = signature;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = AppUtils.showLoadingDialog(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestCheck((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            showResult((String) s);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppUtils.dismissLoadingDialog(activity, loadingDialog);
        }

        /**
         * Any exception only leaves result null, so showResult then keeps shareReady unchanged.
         */
        protected String requestCheck(String... params) {
            ApiClient apiClient = new ApiClient(activity);

            try {
                // 创建表单数据提交到服务器
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                StringBody body = new StringBody(appId, Charset.forName("UTF-8"));
                entity.addPart("appId", body);

                body = new StringBody(timestamp, Charset.forName("UTF-8"));
                entity.addPart("timestamp", body);

                body = new StringBody(nonceStr, Charset.forName("UTF-8"));
                entity.addPart("nonceStr", body);

                body = new StringBody(signature, Charset.forName("UTF-8"));
                entity.addPart("signature", body);

                result = apiClient.post("H5APPCheck", entity);
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showResult(String s) {
            AppUtils.dismissLoadingDialog(activity, loadingDialog);

            // Only a reply with error 0 enables direct sharing; a failed check does not reset an
            // earlier success.
            if (result != null && result.optInt("error") == 0) {
                shareReady = true;
            }
        }
    }
}
