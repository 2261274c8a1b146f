package com.alibaba.baichuan.android.trade.page;

/** Stand-in for Alibaba Baichuan's "my orders" page (com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage). */
public class AlibcMyOrdersPage extends AlibcBasePage {

	public AlibcMyOrdersPage(int status, boolean allOrder) {
	}
}
