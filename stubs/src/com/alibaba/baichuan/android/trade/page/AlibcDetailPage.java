package com.alibaba.baichuan.android.trade.page;

/** Stand-in for Alibaba Baichuan's item detail page (com.alibaba.baichuan.android.trade.page.AlibcDetailPage). */
public class AlibcDetailPage extends AlibcBasePage {

	public AlibcDetailPage(String itemId) {
	}
}
