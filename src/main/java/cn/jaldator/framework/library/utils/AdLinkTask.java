/*
 * Fetches an ad by id from the server and opens its link in whichever app handles a view intent.
 * onPreExecute shows a loading dialog. doInBackground posts a multipart "GetAdById" request and
 * stores the parsed reply in the response field. onPostExecute then hands off to showResult, which
 * dismisses the dialog, reads the link, fills session placeholders for the site's own URLs and
 * starts the intent. The reply travels through the field rather than the task's return value, so
 * the String passed to onPostExecute is always null.
 */
package cn.jaldator.framework.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import cn.jaldator.customview.LoadingDialog;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.net.ApiClient;
import cn.jaldator.music.MusicApplication;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @title 点击广告跳转到外链
 */

public class AdLinkTask extends AsyncTask<String,String,String> {

    Activity activity;
    /**
     * Written on the background thread and read in showResult on the UI thread; it stays null when
     * the request throws.
     */
    JSONObject response;

    private LoadingDialog loadingDialog;

    public AdLinkTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        loadingDialog = AppUtils.showLoadingDialog(activity);
    }

    @Override
    protected String doInBackground(String... args) {
        ApiClient apiClient =new ApiClient(activity);
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            // The ad id must be the first execute argument; calling execute() with no arguments
            // throws ArrayIndexOutOfBoundsException, which neither catch clause handles.
            String id=args[0];
            reqEntity.addPart("id", new StringBody(id, Charset.forName("UTF-8")));
            UserDataStore userData=new UserDataStore(activity);
            String storedUserId=userData.getString("userId");
            // Session fields are added when the user is logged in or the stored userId equals
            // "none"; otherwise only the id is sent.
            if(AppUtils.isLoggedIn(activity) || storedUserId.equals("none")){
                String uid =userData.getString("uid");
                String sid =userData.getString("sid");
                String btime = userData.getString("btime");
                String code = userData.getString("code");
                reqEntity.addPart("userid", new StringBody(uid, Charset.forName("UTF-8")));
                reqEntity.addPart("sid", new StringBody(sid, Charset.forName("UTF-8")));
                reqEntity.addPart("btime", new StringBody(btime, Charset.forName("UTF-8")));
                reqEntity.addPart("code", new StringBody(code, Charset.forName("UTF-8")));
            }
            // If a JSONException or IOException is thrown, response stays null and showResult only
            // dismisses the dialog.
            response = apiClient.post("GetAdById",reqEntity);
        } catch (JSONException e) {
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        showResult(s);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    protected void showResult(String result) {
		// Dismissed before anything else so the dialog closes on every outcome, including a null
		// reply.
		AppUtils.dismissLoadingDialog(activity, loadingDialog);
        if(response!=null){
            int error = response.optInt("error");//获取状态，0成功
            // optInt returns 0 when "error" is absent, so a reply without that key is treated as
            // success.
            if(error==0){
                JSONObject info = response.optJSONObject("info");
                String url = info == null ? "" : info.optString("f_url");
                // Runs before the empty check; for an empty url its contains test fails and ""
                // comes back unchanged, leading to the toast.
                url=fillUrlParams(url);
                if(url==null || url.length()==0){
                    AppUtils.showToast(activity,"无法获取url");
                }else{
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }else{
                AppUtils.showToast(activity,"无法获取url");
            }
        }
    }

    private String fillUrlParams(String url) {
        if (AppUtils.isLoggedIn(activity)
                && url.contains("uid=@&sid=@&btime=@&code=@")
                && isOwnSiteUrl(url)) {
            UserDataStore userData = MusicApplication.getInstance().getPrefStore(activity);
            url = url.replace(
                    "uid=@&sid=@&btime=@&code=@",
                    "uid="+userData.getString("uid") +
                            "&sid=" + userData.getString("sid") +
                            "&btime=" + userData.getString("btime") +
                            "&code=" + userData.getString("code")
            );
        }
		return url;
    }

    /**
     * True only for http/https URLs whose host ends in the labels "jaldator" and "com", the site's
     * own domain. "m.jaldator.com" passes. "jaldator.com.cn" (second-to-last is "com"),
     * "jaldator.ru" and "jaldator.example.org" fail.
     */
    private boolean isOwnSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String[] labels = host.toLowerCase().split("\\.");
        return labels.length >= 2 && "jaldator".equals(labels[labels.length - 2])
                && "com".equals(labels[labels.length - 1]);
    }
}
