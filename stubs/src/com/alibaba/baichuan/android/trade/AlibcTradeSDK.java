package com.alibaba.baichuan.android.trade;

import android.content.Context;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;

/** Stand-in for Alibaba Baichuan's set-up (com.alibaba.baichuan.android.trade.AlibcTradeSDK): the init succeeds. */
public class AlibcTradeSDK {

	public static void asyncInit(Context context, AlibcTradeInitCallback callback) {
		callback.onSuccess();
	}
}
