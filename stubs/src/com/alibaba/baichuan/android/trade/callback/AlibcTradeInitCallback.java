package com.alibaba.baichuan.android.trade.callback;

/** Stand-in for Alibaba Baichuan's init callback (com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback). */
public interface AlibcTradeInitCallback {

	void onSuccess();

	void onFailure(int code, String msg);
}
