package com.ali.auth.third.login.callback;

/** Stand-in for the Taobao account SDK's logout callback (com.ali.auth.third.login.callback.LogoutCallback). */
public interface LogoutCallback {

	void onSuccess();

	void onFailure(int code, String msg);
}
