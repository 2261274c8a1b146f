package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng's platform list (com.umeng.socialize.bean.SHARE_MEDIA): the platforms the app
 * shares to and signs in with.
 */
public enum SHARE_MEDIA {
	QQ, QZONE, SINA, WEIXIN, WEIXIN_CIRCLE
}
