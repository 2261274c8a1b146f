package com.umeng.socialize;

/**
 * Stand-in for Umeng's platform keys (com.umeng.socialize.PlatformConfig). The stand-in share and
 * sign-in need no keys, so they are not kept.
 */
public class PlatformConfig {

	public static void setWeixin(String appId, String appSecret) {
	}

	public static void setQQZone(String appId, String appKey) {
	}

	public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
	}
}
