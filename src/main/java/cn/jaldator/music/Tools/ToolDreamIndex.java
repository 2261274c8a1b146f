/*
 * Shows one dream's interpretation. The dream id comes from the launching Intent, and a background
 * task posts it to the DreamGet API. The returned info object fills a title, a verdict icon, a
 * text view and two WebViews. onLoader calls loadDream, which checks the id and the network before
 * running DreamLoadTask. The task keeps the response in its own field and reads it in
 * onPostExecute, instead of passing it as the result string. Failures end in a toast, and the
 * views stay unfilled.
 */
package cn.jaldator.music.Tools;

import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * 工具箱-->>胎梦解析
 *
 */
public class ToolDreamIndex extends BasicActivity {
    //梦ID
    private int dreamId;

    @Override
    public int getLayout() {
        return R.layout.tool_dreamindex_view;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        topWidget.setTitle("胎梦解析");
        return topWidget;
    }

    @Override
    public void onLoader() {
        loadDream();
    }

    /**
     * 加载梦的数据
     */
    private void loadDream() {
        // A missing extra yields 0, which counts as invalid, so no request is made and only a
        // toast is shown.
        dreamId = this.getIntent().getIntExtra("id", 0);
        if (dreamId == 0) {
            AppUtils.showToast(thisActivity, "无效的类型！", true);
        } else {
            if (AppUtils.isNetworkAvailable(thisActivity)) {
                // The string argument is not read by the task; the id is taken from the dreamId
                // field.
                new DreamLoadTask().execute("");
            } else {
                AppUtils.showToast(thisActivity, "请先检查您的网络");
            }
        }
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 加载梦详情数据的异步任务
     *
     */
    private class DreamLoadTask extends AsyncTask<String, String, String> {

        private ApiClient httpClient;
        // 加载的对话框
        private LoadingDialog progressDialog;
        // 梦的数据
        private JSONObject dreamInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppUtils.showLoadingDialog(thisActivity);
            httpClient = new ApiClient(thisActivity);
        }

        @Override
        protected String doInBackground(String... params) {
            // requestDream always returns null; the useful output is stored in dreamInfo for
            // onPostExecute to read.
            return requestDream(params);
        }

        /**
         * 请求梦的详情的数据
         */
        protected String requestDream(String... params) {
            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            // Any exception, including a failed post, is only printed, which leaves dreamInfo null
            // so showResult shows the generic failure toast.
            try {
                // 添加参数ID
                entity.addPart("id", new StringBody("" + dreamId, Charset
                        .forName("UTF-8")));
                // 返回数据
                dreamInfo = httpClient.post("DreamGet", entity);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * 显示数据
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any branch, so it closes on success and failure
            // alike.
            AppUtils.dismissLoadingDialog(thisActivity, progressDialog);
            if (dreamInfo == null) {
                AppUtils.showToast(thisActivity, "获取数据失败");
            } else if (dreamInfo.optInt("error") != 0) {
                AppUtils.showToast(thisActivity, dreamInfo.optString("msg"));
            } else {
                showDreamInfo();
            }

        }

        /**
         * 显示梦的详细信息
         */
        private void showDreamInfo() {
            JSONObject info = dreamInfo.optJSONObject("info");
            //显示标题
            ((TextView) ToolDreamIndex.this.findViewById(R.id.dream_title))
                    .setText(info.optString("f_name") + " ");
            WebView summaryWebView = (WebView) ToolDreamIndex.this
                    .findViewById(R.id.dream_subtitle);
            ImageView imageView = (ImageView) ToolDreamIndex.this
                    .findViewById(R.id.dream_img);
            //显示对号，错号，问号
            int isGood = info.optInt("f_is_good");
            // Values 0, 1 and 2 select the right, wrong and question icons; any other value leaves
            // the image as the layout set it.
            if (isGood == 0) {
                imageView.setImageResource(R.drawable.tool_dream_right);
            } else if (isGood == 1) {
                imageView.setImageResource(R.drawable.tool_dream_wrong);
            } else if (isGood == 2) {
                imageView.setImageResource(R.drawable.tool_dream_question);
            }
            //显示梦摘要
            String summaryHtml = info.optString("f_summary");
            // f_summary is rendered as HTML markup with a null base URL and UTF-8 encoding; a
            // missing field loads an empty page.
            summaryWebView.loadDataWithBaseURL(null, summaryHtml, "text/html", "utf-8", null);
            //显示详情标题
            ((TextView) ToolDreamIndex.this.findViewById(R.id.dream_name))
                    .setText(info.optString("f_subtitle"));
            //显示详情文章
            WebView descriptionWebView = (WebView) ToolDreamIndex.this
                    .findViewById(R.id.dream_content);
            String descriptionHtml = info.optString("f_description");
            // The description is rendered the same way as the summary, as HTML in its own WebView.
            descriptionWebView.loadDataWithBaseURL(null, descriptionHtml, "text/html", "utf-8",
                    null);
        }

    }
}
