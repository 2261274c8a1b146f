package cn.jpush.android.api;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface), which is not available here.
 * There is no push service, but the registration hands out what JPush would: a registration id and
 * a udid made once per install and kept in the app's own preferences (file "jpush"), so they stay
 * the same across starts.
 */
public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	/** This install's registration id. */
	public static String getRegistrationID(Context context) {
		return kept(context, "registration_id");
	}

	public static String getUdid(Context context) {
		return kept(context, "udid");
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/** The id kept under the key, made the first time it is asked for. */
	private static String kept(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
