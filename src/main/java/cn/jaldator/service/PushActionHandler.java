/*
 * Turns push payloads into app actions. saveChannelAndNotify stores the push user and channel ids,
 * broadcasts a "province" message on the app's shared action, and asks a live MainActivity to send
 * user info. dispatchPushAction reads the payload's "type"; because every branch compares it
 * against a distinct string, at most one branch runs. Most branches build an explicit intent
 * carrying the push title and an id from the payload. They start it through
 * startActivityEnsuringMain, which first launches MainActivity when no instance is recorded, so
 * the target opens after it.
 */
package cn.jaldator.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.Adv.AdvActivity;
import cn.jaldator.music.BBS.BBSWebInfoActivity;
import cn.jaldator.music.BBS.BBSWebInfoHFActivity;
import cn.jaldator.music.Ibox.GiftActivity;
import cn.jaldator.music.Knowledge.KnowledgeActivityInfo;
import cn.jaldator.music.MainActivity;
import cn.jaldator.music.User.UserLoginActivity;
import cn.jaldator.music.User.UserMsgBoxListActivity;
import cn.jaldator.music.User.UserSystemMsgListActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every method is static and works only on the context and data it is given.
 */
public class PushActionHandler {

    /**
     * The value comes first in putString, so the ids are kept under the keys "userId" and
     * "channelId". Receivers of the "cn.jaldator.music" action are then told "province". When
     * MainActivity.instance is null, the user-info push is skipped.
     */
    public static void saveChannelAndNotify(Context context, String userId, String channelId) {
        UserDataStore store = new UserDataStore(context);
        store.putString(userId, "userId");
        store.putString(channelId, "channelId");

        Intent pageActionIntent = new Intent();
        pageActionIntent.setAction("cn.jaldator.music");
        pageActionIntent.putExtra("msg", "province");
        context.sendBroadcast(pageActionIntent);

        if (MainActivity.instance != null) {
            MainActivity.instance.pushUserInfo();
        }
    }

    /**
     * "type" is read with optString, so a missing key gives an empty string that matches no
     * branch, and nothing happens. Branches that read ids with getInt throw JSONException when the
     * key is absent or not numeric; the catch only prints the trace, so no screen opens for that
     * push.
     */
    public static void dispatchPushAction(Context context, JSONObject actionObj, String title) {
        String type = actionObj.optString("type");
        if (type.equals("open")) {
            // Relaunches the app's own launcher entry; CLEAR_TOP removes activities above an
            // existing instance of it rather than stacking a new copy.
            Intent app_start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            app_start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(app_start);
        }
        if (type.equals("activity")) {
            try {
                // The numeric id becomes a string extra under "aid"; for example, 42 becomes "42".
                String mActivityId = actionObj.getInt("id") + "";
                Intent mIntent = new Intent("bccsclient.action.RESPONSE");
                mIntent.putExtra("title", title);
                mIntent.putExtra("aid", mActivityId);
                // NEW_TASK is needed because the context may not be an activity, such as a service
                // or a receiver.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setClass(context, BBSWebInfoActivity.class);
                startActivityEnsuringMain(context, mIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (type.equals("article")) {
            try {
                String mKnowledgeId = actionObj.getInt("id") + "";
                Intent mIntent = new Intent("bccsclient.action.RESPONSE");
                mIntent.putExtra("title", title);
                mIntent.putExtra("aid", mKnowledgeId);
                // The article screen also gets isWeekly=false alongside the id.
                mIntent.putExtra("isWeekly", false);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setClass(context, KnowledgeActivityInfo.class);
                startActivityEnsuringMain(context, mIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // "adment3g" and "appdownh5" both open AdvActivity with the id as "aid"; only appdownh5
        // adds isAPPDown=true.
        if (type.equals("adment3g")) {
            try {
                String mAdmentId = actionObj.getInt("id") + "";
                Intent mIntent = new Intent("bccsclient.action.RESPONSE");
                mIntent.putExtra("title", title);
                mIntent.putExtra("aid", mAdmentId);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setClass(context, AdvActivity.class);
                startActivityEnsuringMain(context, mIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (type.equals("adment")) {
            try {
                // Opens the payload URL with ACTION_VIEW, so whichever app handles its scheme
                // answers; a missing "url" key throws and is caught.
                String url = actionObj.getString("url") + "";
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityEnsuringMain(context, intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // No payload field is read here; GiftActivity gets only the title and isPush=true.
        if (type.equals("ibox")) {
            Intent mIntent = new Intent("bccsclient.action.RESPONSE");
            mIntent.putExtra("title", title);
            mIntent.putExtra("isPush", true);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.setClass(context, GiftActivity.class);
            startActivityEnsuringMain(context, mIntent);
        }
        if (type.equals("appdown")) {
            // DownAppService is started only when a service with that class name is not already
            // running.
            if (!AppUtils.isServiceRunning(context, "cn.jaldator.service.DownAppService")) {
                Intent intent = new Intent();
                intent.setClass(context, DownAppService.class);
                context.startService(intent);
            }

            // optInt gives 0 when "id" is missing, so unlike the other branches this one still
            // broadcasts "DOWNLOAD", with id "0".
            String aid = actionObj.optInt("id") + "";
            Intent pageActionIntent = new Intent();
            pageActionIntent.setAction("cn.jaldator.music");
            pageActionIntent.putExtra("msg", "DOWNLOAD");
            pageActionIntent.putExtra("id", aid);
            context.sendBroadcast(pageActionIntent);
        }
        if (type.equals("appdownh5")) {
            try {
                String mAdmentId = actionObj.getInt("id") + "";
                Intent mIntent = new Intent("bccsclient.action.RESPONSE");
                mIntent.putExtra("title", title);
                mIntent.putExtra("aid", mAdmentId);
                mIntent.putExtra("isAPPDown", true);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setClass(context, AdvActivity.class);
                startActivityEnsuringMain(context, mIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Topic pushes use the "tid" key rather than "id" and pass no title.
        if (type.equals("topic")) {
            try {
                String mTopicId = actionObj.getInt("tid") + "";
                Intent mIntent = new Intent("bccsclient.action.RESPONSE");
                mIntent.putExtra("aid", mTopicId);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setClass(context, BBSWebInfoActivity.class);
                startActivityEnsuringMain(context, mIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (type.equals("inbox")) {
            try {
                // The id is read before the login check, so a missing id stops both paths.
                // Logged-in users get the inbox list with the message id under "mid". Others are
                // sent to the login screen and shown a long toast asking them to log in first.
                String messageID = actionObj.getInt("id") + "";
                if (AppUtils.isLoggedIn(context)) {
                    Intent mIntent = new Intent("bccsclient.action.RESPONSE");
                    mIntent.putExtra("mid", messageID);
                    mIntent.putExtra("type", "inBox");
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.setClass(context, UserMsgBoxListActivity.class);
                    startActivityEnsuringMain(context, mIntent);
                } else {
                    Intent pushIntent = new Intent("bccsclient.action.RESPONSE");
                    pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pushIntent.setClass(context, UserLoginActivity.class);
                    startActivityEnsuringMain(context, pushIntent);
                    Toast.makeText(context, "请登录后再查看站内信", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (type.equals("review")) {
            try {
                // Both "tid" and "rid" must be present; if either is missing, the branch stops
                // before any intent is built.
                String mTopicId = actionObj.getInt("tid") + "";
                String rid = actionObj.getInt("rid") + "";
                Intent mIntent = new Intent("bccsclient.action.RESPONSE");
                mIntent.putExtra("aid", mTopicId);
                mIntent.putExtra("rid", rid);
                mIntent.putExtra("nIsRead", 1);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setClass(context, BBSWebInfoHFActivity.class);
                startActivityEnsuringMain(context, mIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (type.equals("sys")) {
            // The system message list needs no payload fields.
            Intent pushIntent = new Intent("bccsclient.action.RESPONSE");
            pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pushIntent.setClass(context, UserSystemMsgListActivity.class);
            startActivityEnsuringMain(context, pushIntent);
        }
    }

    /**
     * When no MainActivity instance is recorded, the main screen is started first and the target
     * second, so the target is launched after it.
     */
    private static void startActivityEnsuringMain(Context context, Intent target) {
        if (MainActivity.instance == null) {
            Intent mainIntent = new Intent("bccsclient.action.RESPONSE");
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setClass(context, MainActivity.class);
            context.startActivity(mainIntent);
        }
        context.startActivity(target);
    }
}
