/*
 * Shows HTML fetched from the "GetWechat" API inside a WebView by filling in the WebViewActivity
 * hooks. doRequest posts the request, parseResult passes the answer through unchanged, and
 * showData loads its "sHTML" field. A long press on an image opens a context menu whose save item
 * runs SaveImageTask. That task downloads the image into DCIM/jaldator on external storage and
 * toasts the outcome.
 */
package cn.jaldator.music.weixin;

import android.os.AsyncTask;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.WebViewActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.PullToRefresh.PullToRefreshView;
import cn.jaldator.music.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinActivity extends WebViewActivity {

    /**
     * URL of the image last long-pressed, set in onCreateContextMenu and read when the save item
     * is chosen.
     */
    private String imageUrl;
    @Override

    public String getUrl() {
        return null;
    }

    @Override
    public WebView getWebView() {

        ((Button)thisActivity.findViewById(R.id.button_go_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        WebView webView=(WebView)thisActivity.findViewById(R.id.webView_info);
        //设置webview支持js
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Registering the activity as the context-menu listener sends long presses on the WebView
        // to onCreateContextMenu below.
        webView.setOnCreateContextMenuListener(thisActivity);

        ((Button)thisActivity.findViewById(R.id.button_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the inherited onRefresh.
                onRefresh();

            }
        });

        return  webView;
    }

    @Override
    public PullToRefreshView getRefreshView() {
        return null;
    }

    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        return false;
    }

    @Override
    public JSONObject doRequest(ApiClient apiClient, MultipartEntity content, UserDataStore helper) throws ClientProtocolException, JSONException, IOException {
        // Posts the prepared form to the "GetWechat" endpoint; any network or JSON exception is
        // passed up to the caller.
        return apiClient.post("GetWechat",content);

    }

    @Override
    public JSONObject parseResult(JSONObject result) {
        // Returned unchanged, so showData gets the whole answer.
        return result;
    }

    @Override
    public int parsePageCount(JSONObject result) {
        return 0;
    }

    @Override
    public void showData(JSONObject result) {
        // optString gives "" when "sHTML" is missing, which loads an empty page; about:blank
        // serves as the base URL.
        webView.loadDataWithBaseURL("about:blank", result.optString("sHTML"),"text/html", "utf-8",null);

    }

    @Override
    public int getLayout() {
        return R.layout.weixin_view;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        BackButtonBinder backButtonBinder=new BackButtonBinder(this);
        // getPublicWidgets runs before onLoader assigns webView, so the page's WebView is looked up here.
        backButtonBinder.bindGoBack((WebView) findViewById(R.id.webView_info));
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        return null;
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Handles only the save item: it starts a SaveImageTask with the stored imageUrl and
        // returns true to consume the click. For any other item it returns false.
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (item.getTitle() == "保存到手机") {
                    SaveImageTask saveImageTask=new SaveImageTask();
                    saveImageTask.execute(imageUrl);
                    return true;

                }
                return false;
            }

        };

        if (v instanceof WebView) {
            WebView pressedWebView = (WebView) v;
            WebView.HitTestResult result = pressedWebView.getHitTestResult();

            // Without a hit-test result nothing is added to the menu.
            if (result == null) {
                return;
            }

            int type = result.getType();
            // Only a plain image or an image inside a link gets the save menu; for other hits the
            // menu stays empty.
            if (type == android.webkit.WebView.HitTestResult.IMAGE_TYPE
                    || type == android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // Kept in a field until the save item is chosen, when it is handed to
                // SaveImageTask. A long press on another image replaces it before that.
                imageUrl = result.getExtra();// 点击图片的网址
                menu.setHeaderTitle("提示");
                // Group 0, the view's id as item id, and order 0.
                MenuItem aMenuItem = menu.add(0, v.getId(), 0, "保存到手机");
                aMenuItem.setOnMenuItemClickListener(handler);
            }


        }
    }

    /**
     * Downloads one image on a worker thread and returns a message, which is shown as a toast on
     * the UI thread.
     */
    private class SaveImageTask extends AsyncTask<String,String,String> {
        @Override
        protected String doInBackground(String... params) {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showSaveResult(s);
        }

        protected String downloadImage(String... params) {

            // Only the first argument is used.
            String imageUrl = params[0];
            try {
                // Files go under DCIM/jaldator on the external storage root; mkdirs creates any
                // missing parent folders as well.
                String sdCard = Environment.getExternalStorageDirectory()
                        .toString();
                File path = new File(sdCard + "/DCIM/jaldator");
                if (!path.exists()) {
                    path.mkdirs();
                }



                int dotIndex = imageUrl.lastIndexOf(".");
                // Throws when the URL has no extension, which ends in the failure message
                String ext = imageUrl.substring(dotIndex);
                // Each save gets its own file, named by the time, so no image is overwritten.
                File file = new File(sdCard + "/DCIM/jaldator/" + new Date().getTime() + ext);
                URL url = new URL(imageUrl);

                HttpURLConnection httpConnection = (HttpURLConnection) url
                        .openConnection();
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                httpConnection.setRequestMethod("GET");
                // Connect timeout of 20000 ms, that is 20 seconds.
                httpConnection.setConnectTimeout(20000);
                // Without a 200 response there is no stream and reading it ends in the failure message
                is = httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK ? httpConnection.getInputStream() : null;

                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                byte[] array = new byte[4 * 1024];
                int len;
                fos = new FileOutputStream(file);
                while ((len = is.read(array)) != -1) {
                    fos.write(array, 0, len);
                }
                } finally {
                    // The finally block closes the file and the stream and disconnects even when
                    // the copy throws; the exception then reaches the outer catch.
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    httpConnection.disconnect();
                }


                return "图片已保存至：SD卡的DCIM的mamashouce目录中";

            } catch (Exception e) {
                // Any exception, from the URL, the connection, the file or the copy, becomes a
                // failure message followed by its localized text.
                return "保存失败！" + e.getLocalizedMessage();
            }


        }

        protected void showSaveResult(String result) {

            // Runs on the UI thread with the message from downloadImage.
            AppUtils.showToast(thisActivity, result);
        }
    }
}
