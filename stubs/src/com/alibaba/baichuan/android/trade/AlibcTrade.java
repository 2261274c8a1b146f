package com.alibaba.baichuan.android.trade;

import android.app.Activity;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;

import java.util.Map;

/**
 * Stand-in for Alibaba Baichuan's trade pages (com.alibaba.baichuan.android.trade.AlibcTrade). No
 * Taobao page can be opened here, so nothing is bought: every show answers unpaid, through the
 * callback's onFailure.
 */
public class AlibcTrade {

	public static void show(Activity activity, AlibcBasePage page, AlibcShowParams showParams,
			Object taokeParams, Map<String, String> exParams, AlibcTradeCallback callback) {
		callback.onFailure(-1, "未支付");
	}
}
