package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for Tencent Bugly's crash reporter (com.tencent.bugly.crashreport.CrashReport). The
 * real 4.1.9.3 SDK, once initialised, loads its native library and posts to android.bugly.qq.com
 * from a background thread, so it is not used here: crashes are not reported anywhere.
 */
public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}

	public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
	}

	public static void setUserId(Context context, String userId) {
	}

	/** The report settings; with no reporter they go nowhere. */
	public static class UserStrategy {

		public UserStrategy(Context context) {
		}

		public void setAppChannel(String appChannel) {
		}

		public void setAppVersion(String appVersion) {
		}

		public void setAppReportDelay(long appReportDelay) {
		}
	}
}
