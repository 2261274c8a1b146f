package com.alibaba.baichuan.android.trade.adapter.login;

import android.app.Activity;

import com.ali.auth.third.login.callback.LogoutCallback;

/**
 * Stand-in for Alibaba Baichuan's Taobao account (com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin).
 * No Taobao account is ever signed in here, so a logout always succeeds.
 */
public class AlibcLogin {

	private static final AlibcLogin instance = new AlibcLogin();

	public static AlibcLogin getInstance() {
		return instance;
	}

	public void logout(Activity activity, LogoutCallback callback) {
		callback.onSuccess();
	}
}
