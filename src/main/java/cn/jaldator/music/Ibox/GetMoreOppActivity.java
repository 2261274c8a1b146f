/*
 * Fetches an HTML fragment from the server for the current user and shows it in a WebView.
 * onCreate inflates the layout, then loadData looks up the WebView and starts LotteryFetchTask.
 * The task shows a loading dialog, then posts the stored uid as "userid" to "iBoxConfigLottery" on
 * a background thread and keeps the parsed reply in its result field. Back on the main thread it
 * dismisses the dialog and loads info.sHTML into the WebView.
 */
package cn.jaldator.music.Ibox;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMoreOppActivity extends Activity{
    private Activity activity;
    private WebView webView;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_get_moreopp_view);
        activity = this;
        AppUtils.setFullScreen(this);
        AppUtils.applyTheme(this,0);
        loadData();
    }

    private void loadData() {
        webView = (WebView) findViewById(R.id.more_wv);
        // The WebView must be looked up before the task starts because showResult writes to it;
        // the single empty string is passed through, but fetchInfo never reads its arguments.
        new LotteryFetchTask().execute(new String[]{""});
    }

    private class LotteryFetchTask extends AsyncTask{
        /**
         * Written by fetchInfo on the worker thread and read by showResult afterwards; it stays
         * null when the request throws, which showResult treats as nothing to display.
         */
        JSONObject result;

        @Override
        protected void onPreExecute() {
            loadingDialog  = AppUtils.showLoadingDialog(activity);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchInfo((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object msg) {
            showResult((String) msg);
        }

        /**
         * Always returns null, so the reply reaches showResult only through the result field,
         * never through msg.
         */
        protected String fetchInfo(String...aurl){
            ApiClient client = new ApiClient(activity);
            MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
            try{
                UserDataStore store = new UserDataStore(activity);
                mpe.addPart("userid", new StringBody(store.getString("uid"), Charset.forName("UTF-8")));
                result = client.post("iBoxConfigLottery", mpe);
            }catch (ClientProtocolException e){
                e.printStackTrace();
            }catch (JSONException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            }
            return null;
        }

        protected void showResult(String msg){
            super.onPostExecute(msg);
            AppUtils.dismissLoadingDialog(activity,loadingDialog);
            // the request failed, nothing to show
            if (result == null) {
                return;
            }
            try {
                JSONObject info = result.getJSONObject("info");
                String sHtml = info.getString("sHTML");
                webView.loadDataWithBaseURL("about:blank",sHtml, "text/html", "utf-8", null);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
