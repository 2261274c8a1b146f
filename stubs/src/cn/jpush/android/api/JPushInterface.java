package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface), which is not available here.
 * There is no push service: nothing registers, so the registration id and the udid are empty.
 */
public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	/** No push registration: "" (the app then keeps its stored "none"). */
	public static String getRegistrationID(Context context) {
		return "";
	}

	public static String getUdid(Context context) {
		return "";
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
