/*
 * Handles two JPush broadcasts. On registration it passes the registration id and the device udid
 * to PushActionHandler.saveChannelAndNotify. When the user opens a notification, it parses the
 * notification's extra JSON and passes it, with the title, to
 * PushActionHandler.dispatchPushAction. Intents without extras and other actions are ignored.
 */
package cn.jaldator.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送的广播：注册成功时保存推送 id 并上报，用户点开通知时打开通知附带的 extras 指向的界面。
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			PushActionHandler.saveChannelAndNotify(context, bundle.getString("cn.jpush.android.REGISTRATION_ID"), JPushInterface.getUdid(context));
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			try {
				// Extras that are not valid JSON are only logged, so tapping such a notification
				// dispatches nothing.
				PushActionHandler.dispatchPushAction(context, new JSONObject(bundle.getString("cn.jpush.android.EXTRA")),
						bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
