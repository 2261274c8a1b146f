package com.alibaba.baichuan.android.trade.callback;

import com.alibaba.baichuan.android.trade.model.TradeResult;

/** Stand-in for Alibaba Baichuan's trade callback (com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback). */
public interface AlibcTradeCallback {

	void onTradeSuccess(TradeResult tradeResult);

	void onFailure(int code, String msg);
}
